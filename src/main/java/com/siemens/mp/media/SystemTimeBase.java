package com.siemens.mp.media;

/**
 * The system's clock as a TimeBase.
 */
final class SystemTimeBase implements TimeBase {

    /**
     * Converts milliseconds to microseconds, so the resolution is 1000 us; 1500 ms gives
     * 1,500,000.
     */
    public long getTime() {
        return System.currentTimeMillis() * 1000;
    }
}
