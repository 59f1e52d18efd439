package com.siemens.mp.misc;

/**
 * Memory that the native side of a class keeps its data in; Java code only hands it on.
 */
public class NativeMem {

    /**
     * Has no fields; an instance only serves as a handle for native code.
     */
    public NativeMem() {
    }
}
