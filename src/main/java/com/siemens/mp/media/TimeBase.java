package com.siemens.mp.media;

/**
 * A source of time, in microseconds.
 */
public interface TimeBase {

    /**
     * In microseconds; SystemTimeBase counts from the epoch of System.currentTimeMillis.
     */
    long getTime();
}
