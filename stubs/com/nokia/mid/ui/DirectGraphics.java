package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: the one drawing call the game makes.
 */
public interface DirectGraphics {

    /**
     * Fills the polygon of count corners (xs[xOffset + i], ys[yOffset + i]) with argbColor,
     * blended by its alpha.
     */
    void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argbColor);
}
