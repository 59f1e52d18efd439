package com.siemens.mp.game;

/**
 * An object that a GraphicObjectManager orders and paints.
 * @see GraphicObjectManager
 */
public abstract class GraphicObject {
}
