package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils: a DirectGraphics that draws through MIDP 2.0's
 * Graphics.drawRGB, which blends each pixel by its alpha.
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
                graphics.drawRGB(pixels, 0, width, left, top, width, height, true);
            }
        };
    }
}
