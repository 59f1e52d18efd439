package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the phone's vibrator is a device that this
 * machine lacks; MIDP's Display.vibrate, which the game calls beside it, is what shows.
 */
public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }
}
