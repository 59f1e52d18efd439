package com.siemens.mp.media.control;

import com.siemens.mp.media.Control;

/**
 * Controls the volume of a Player, from 0 to 100.
 */
public interface VolumeControl extends Control {

    void setMute(boolean mute);

    boolean isMuted();

    /**
     * @return the level set, clamped to 0..100
     */
    int setLevel(int level);

    /**
     * Within 0..100, because setLevel clamps; setting 120 gives 100.
     */
    int getLevel();
}
