package com.siemens.mp.io;

/**
 * The phone's flat file store.
 */
public class File {

    /**
     * @param fileName the name of a file
     * @return 1 when the file exists, else 0
     */
    public static native int exists(String fileName);

    /**
     * @return the free space of the file store in bytes
     */
    public static native int spaceAvailable();
}
