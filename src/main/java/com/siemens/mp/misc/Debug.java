package com.siemens.mp.misc;

/**
 * This class provides a debug interface for java applications
 *
 */
public class Debug {

    public static final boolean on = false;

    /**
     * Messages are logged only when their level is strictly greater than this value. At -1 every
     * level from 0 up is logged; at 101 nothing in 0..100 is.
     */
    private static int threshold = -1;

    /**
     * This constructor is private to prevent this class from being instantiated
     */
    private Debug() {
    }

    /**
     * Turns logging of debug messages on
     */
    public static void on() {
        threshold = -1;
    }

    /**
     * Turns logging of debug messages off
     */
    public static void off() {
        // 101 is above the largest valid level, 100, so regular messages are suppressed too.
        threshold = 101;
    }

    /**
     * Sets the threshold for logging of debug messages
     * @param level the new threshold (100 is regular, 0 is verbose)
     */
    public static void set(int level) {
        // An out-of-range level is reported on stderr and leaves the threshold unchanged.
        if (level > 100 || level < 0) {
            System.err.println(
                level + " is outside regular range (0 - 100)");
        } else {
            threshold = level;
        }
    }

    /**
     * Sends a string to the debugging interface. Implicitly adds a newline
     *
     * @param		msg The message to be sent
     */
    public static void outln(String msg) {
        outln(100, msg);
    }

    /**
     * Sends a string to the debugging interface.
     *
     * @param		msg The message to be sent
     */
    public static void out(String msg) {
        out(100, msg);
    }

    /**
     * Sends a string to the debugging interface. Implicitly adds a newline
     *
     * @param		level The verbosity level of the message to be sent
     * @param		msg The message to be sent
     */
    public static void outln(int level, String msg) {
        // The newline is added before out() adds its "JJJ> " prefix, so the prefix appears once
        // per call and not once per line.
        out(level, new StringBuffer().append(msg).append("\n").toString());
    }

    /**
     * Sends a string to the debugging interface.
     *
     * @param		level The verbosity level of the message to be sent
     * @param		msg The message to be sent
     */
    public static void out(int level, String msg) {
        if (level > threshold) {
            // Output goes only to the native log, never to System.out or System.err.
            log2file(new StringBuffer().append("JJJ> ").append(msg).toString());
        }
    }

    /**
     * Calls the native breakpoint function to allow the debugger to stop at a
     * specified point
     */
    public static native void breakpoint();

    /**
     * This is an assert method with string as message. If condition is false
     * the message is printed
     *
     * @param		condition The condition to be asserted
     * @param		message	  The message in case the condition is false
     */
    public static void assert_(boolean condition, String message) {
        if (!condition) {
            System.out.println(
                new StringBuffer().append("ASSERTION FAILURE: ").
                    append(message).toString());
        }
    }

    private static native void log2file(String msg);
}
