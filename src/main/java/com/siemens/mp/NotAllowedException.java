package com.siemens.mp;

/**
 * Thrown when the user or the phone does not allow an action.
 */
public class NotAllowedException extends Exception {

    /**
     * The reason returned later by getMessage.
     */
    public NotAllowedException(String s) {
        super(s);
    }
}
