package com.siemens.mp.media;

/**
 * Receives the events of the Players it is added to.
 */
public interface PlayerListener {

    /**
     * The only event strings that NativePlayerListener hands to playerUpdate.
     */
    String STOPPED = "stopped";
    String VOLUME_CHANGED = "volumeChanged";
    String CLOSED = "closed";

    void playerUpdate(Player player, String event, Object eventData);
}
