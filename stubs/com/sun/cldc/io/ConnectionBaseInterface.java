package com.sun.cldc.io;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the phone's CLDC internals: what the phone's Connector calls to open a protocol's
 * connection.
 */
public interface ConnectionBaseInterface {

    Connection openPrim(String name, int mode, boolean timeouts) throws IOException;
}
