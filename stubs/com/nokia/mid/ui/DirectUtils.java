package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils: a DirectGraphics that fills through a MIDP 2.0 RGB
 * image with alpha, which drawImage blends onto the screen inside the clip (MicroEmulator's
 * drawRGB overwrites the pixels instead of blending them).
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argbColor) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < count; i++) {
                    left = Math.min(left, xs[xOffset + i]);
                    right = Math.max(right, xs[xOffset + i]);
                    top = Math.min(top, ys[yOffset + i]);
                    bottom = Math.max(bottom, ys[yOffset + i]);
                }
                int width = right - left;
                int height = bottom - top;
                if (width <= 0 || height <= 0) {
                    return;
                }
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // a pixel is filled when its centre lies inside (even-odd rule)
                        double px = left + x + 0.5, py = top + y + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = count - 1; i < count; j = i++) {
                            int xi = xs[xOffset + i], yi = ys[yOffset + i];
                            int xj = xs[xOffset + j], yj = ys[yOffset + j];
                            if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
                                inside = !inside;
                            }
                        }
                        pixels[y * width + x] = inside ? argbColor : 0;
                    }
                }
                graphics.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
