package com.siemens.mp.ui;

/**
 * The phone's native form of an image, as the native paint methods take it.
 */
public class Image {

    private javax.microedition.lcdui.Image image;

    /**
     * Private, so instances come only from getNativeImage, which never wraps null.
     */
    private Image(javax.microedition.lcdui.Image image) {
        this.image = image;
    }

    /**
     * @param image an image; null gives null
     * @return the native form of the image
     */
    public static Image getNativeImage(javax.microedition.lcdui.Image image) {
        return image == null ? null : new Image(image);
    }
}
