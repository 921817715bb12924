/*
 * Static helpers that validate user input and convert MAC addresses between the colon form and a
 * 64-bit number.
 */
package com.pelmerio.pitrackbike.utility;

import android.util.Patterns;

public class StringManager {

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The first password must be non-empty and equal to the second, so two empty strings give
     * false.
     */
    public static boolean arePasswordsValid(String passwordOne, String passwordTwo) {
        return (passwordOne.length() > 0) &&
                passwordOne.equals(passwordTwo);
    }

    /**
     * Example: 00:00:00:00:01:00 loses its colons, parses as hex 100 and returns "256".
     */
    public static String macToLongToString(String mac) {

        String macWithoutColon = mac.replaceAll(":", "");
        long macLong = Long.parseLong(macWithoutColon, 16);

        return String.valueOf(macLong);
    }

    public static long macToLong(String mac) {
        return Long.parseLong(mac.replaceAll(":", ""), 16);
    }

    /**
     * Inverse of macToLong. For example, 256 becomes hex 100 and is left-padded to twelve digits.
     * Colons then go in at 2, 5, 8, 11 and 14, each position counting the earlier inserts, which
     * gives 00:00:00:00:01:00.
     */
    public static String macToString(long mac) {
        StringBuilder stringAddress = new StringBuilder(Long.toHexString(mac).toUpperCase());

        int offset = 12 - stringAddress.length();
        for (int i = 0; i < offset; i++) {
            stringAddress.insert(0,"0");
        }

        stringAddress.insert(2,":");
        stringAddress.insert(5,":");
        stringAddress.insert(8,":");
        stringAddress.insert(11,":");
        stringAddress.insert(14,":");

        return stringAddress.toString();
    }

    /**
     * True when any character falls outside letters, digits, underscore, dot and hyphen; an empty
     * string gives false.
     */
    public static boolean doesContainSpecialCharacters(String text) {
        return !text.matches("^[a-zA-Z0-9_.-]*$");
    }
}
