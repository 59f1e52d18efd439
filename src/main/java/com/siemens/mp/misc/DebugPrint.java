package com.siemens.mp.misc;

/**
 * The class DebugPrint provides convenience methods for debugging
 * applications. In this implementation the methods print nothing; they
 * only pause for the given time.
 *
 */
public class DebugPrint {

    /**
     * Default pause of 125 ms, used by the overloads that take no time argument.
     */
    private static final int DEFAULT_PAUSE = 125;
    private static final int DEFAULT_X_COORD = 0;
    private static final int DEFAULT_Y_COORD = 0;

    /**
     * Meant to print text at the specified x- and y-coordinates followed by
     * a pause.
     * <P>
     * <B>Please note that despite this method's name, the text will not
     * actually be printed anywhere; the method only pauses for the given
     * number of ms.</B>
     *
     */
    public static void print(String s, int x, int y, int time) {

        // do nothing besides pausing

        try {
            // A negative time makes Thread.sleep throw IllegalArgumentException, which is not
            // caught here. An interrupt ends the pause early without restoring the interrupt flag.
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * @see #print(String, int, int, int)
     * Pausing time is set to DEFAULT_PAUSE ms
     */
    public static void print(String s, int x, int y) {
        print(s, x, y, DEFAULT_PAUSE);
    }

    /**
     * @see #print(String, int, int, int)
     * Position is set to (DEFAULT_X_COORD, DEFAULT_Y_COORD)
     */
    public static void print(String s, int time) {
        print(s, DEFAULT_X_COORD, DEFAULT_Y_COORD, time);
    }

    /**
     * @see #print(String, int, int, int)
     * Position is set to (DEFAULT_X_COORD, DEFAULT_Y_COORD)
     * Pausing time is set to DEFAULT_PAUSE ms
     */
    public static void print(String s) {
        print(s, DEFAULT_X_COORD, DEFAULT_Y_COORD, DEFAULT_PAUSE);
    }
}
