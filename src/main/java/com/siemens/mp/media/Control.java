package com.siemens.mp.media;

/**
 * A control of a Player, got through getControl or getControls.
 */
public interface Control {
}
