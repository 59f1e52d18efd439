package com.siemens.mp.io;

/**
 * Receives the messages that reach a Connection.
 */
public interface ConnectionListener {

    /**
     * @param data the message received
     */
    void receiveData(byte[] data);
}
