package com.sun.cldc.io;

import java.io.IOException;

/**
 * Stand-in for the phone's CLDC internals: the base of a protocol's connection, which the
 * protocol opens by name.
 */
public abstract class ConnectionBase {

    public abstract void open(String name, int mode, boolean timeouts) throws IOException;
}
