/* Stand-in for the Google Play services utility class NumberUtils: tells whether a string is a number. */
package com.google.android.gms.common.util;

public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * True when the string is a decimal number such as "12" or "-3.14".
     */
    public static boolean isNumeric(String value) {
        return value.matches("-?\\d+(\\.\\d+)?");
    }
}
