package com.siemens.mp.game;

/**
 * Plays tones on the phone's tone generator.
 */
public class Sound {

    /**
     * Plays a tone
     * @param note     the note, 0 to 127
     * @param duration the duration in ms
     */
    public static native void playTone(int note, int duration);
}
