package com.siemens.mp.ui;

/**
 * Checks of the formats that the phone accepts.
 */
public class Constraints {

    /**
     * A phone number is an optional leading '+' followed by one or more digits.
     */
    public static boolean isPhoneNumber(String number) {
        if (number == null) {
            return false;
        }
        // Skips one leading '+'. "" and "+" are rejected, "+49" passes, and "4-9" fails. Only
        // ASCII digits count.
        int start = number.startsWith("+") ? 1 : 0;
        if (number.length() == start) {
            return false;
        }
        for (int i = start; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
