package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the phone's vibrator is a device, so this only
 * keeps what was last asked of it.
 */
public class DeviceControl {

    static int vibraFrequency;
    static long vibraDuration;

    public static void startVibra(int frequency, long duration) {
        vibraFrequency = frequency;
        vibraDuration = duration;
    }
}
