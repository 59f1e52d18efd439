package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

/**
 * An image that GraphicObjectManager can paint into.
 */
public class ExtendedImage {

    private Image image;

    /**
     * Keeps the given reference, not a copy, so painting changes the caller's image.
     */
    public ExtendedImage(Image image) {
        this.image = image;
    }

    /**
     * @return the image painted into
     */
    public Image getImage() {
        return image;
    }
}
