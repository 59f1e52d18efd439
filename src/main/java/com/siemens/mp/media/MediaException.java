package com.siemens.mp.media;

/**
 * Thrown when a media operation fails.
 */
public class MediaException extends Exception {

    /**
     * With no reason given, getMessage returns null.
     */
    public MediaException() {
    }

    public MediaException(String reason) {
        super(reason);
    }
}
