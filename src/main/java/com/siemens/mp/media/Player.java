/*
 * Declares a media player's life cycle: five state constants, the calls that move between them,
 * and its media time, loop count, listeners, time base and controls.
 */
package com.siemens.mp.media;

/**
 * Plays media. Its states: CLOSED, UNREALIZED, REALIZED, PREFETCHED and STARTED.
 */
public interface Player {

    /**
     * States rise by 100 from UNREALIZED to STARTED, with CLOSED below them at 0.
     */
    int CLOSED = 0;
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop();

    void deallocate();

    void close();

    long setMediaTime(long now) throws MediaException;

    long getMediaTime();

    int getState();

    long getDuration();

    String getContentType();

    void setLoopCount(int count);

    void addPlayerListener(PlayerListener playerListener);

    void removePlayerListener(PlayerListener playerListener);

    void setTimeBase(TimeBase master) throws MediaException;

    TimeBase getTimeBase();

    Control[] getControls();

    Control getControl(String controlType);
}
