package com.zensarel.utility;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Credit card input text watcher to format input in groups of four separated by a hyphen
 */
public class FourDigitCardFormatWatcher implements TextWatcher {

    private static final char DIVIDER = '-';
    private static final int DIVIDER_MODULO = 5; // means divider position is every 5th symbol beginning with 1
    private static final int DIVIDER_POSITION = DIVIDER_MODULO - 1; // means divider position is every 4th symbol beginning with 0
    /**
     * Twenty digits in five groups of four, plus four hyphens.
     */
    private static final int TOTAL_SYMBOLS = 24; // maximum symbols in credit card
    private static final int TOTAL_DIGITS = 20;

    @Override
    public void afterTextChanged(Editable editable) {
        if (!isInputCorrect(editable, TOTAL_SYMBOLS, DIVIDER_MODULO, DIVIDER)) {
            // Replacing the text triggers afterTextChanged again, and the cycle ends once the
            // rebuilt text passes isInputCorrect. Misplaced hyphens and other characters are
            // dropped, so "12-345" becomes "1234-5", and digits past the twentieth are dropped.
            editable.replace(0, editable.length(), buildCorrectString(getDigitArray(editable, Math.min(editable.length(), TOTAL_DIGITS)), DIVIDER_POSITION, DIVIDER));
        }
    }

    /**
     * Check that input only contains digits and dividers in required positions
     *
     * @param editable       source of input
     * @param totalSymbols   maximum symbols in input
     * @param dividerModulo  means divider position is every 5th symbol beginning with 1
     * @param divider        divider char
     * @return correct input or not
     */
    private boolean isInputCorrect(Editable editable, int totalSymbols, int dividerModulo, char divider) {
        boolean isCorrectInput = editable.length() <= totalSymbols; // check size of entered string
        for (int i = 0; i < editable.length(); i++) { // check that every element is right
            // Indices 4, 9, 14 and 19 must be hyphens and every other index a digit. A trailing
            // hyphen, as in "1234-", still passes.
            if (i > 0 && (i + 1) % dividerModulo == 0) {
                isCorrectInput &= divider == editable.charAt(i);
            } else {
                isCorrectInput &= Character.isDigit(editable.charAt(i));
            }
        }

        return isCorrectInput;
    }

    /**
     * @param digits         array of digits
     * @param dividerPosition divider position in resulted string
     * @param divider        divider char
     * @return correct string concatenated from input digits separated by divider in required positions
     */
    private String buildCorrectString(char[] digits, int dividerPosition, char divider) {
        final StringBuilder formatted = new StringBuilder();

        for (int i = 0; i < digits.length; ++i) {
            if (digits[i] != 0) {
                formatted.append(digits[i]);
                // i counts digits, not output positions, so a hyphen follows every fourth digit:
                // "12345678" gives "1234-5678". No hyphen is added after the last array slot.
                if (i > 0 && (i < (digits.length - 1)) && (((i + 1) % dividerPosition) == 0)) {
                    formatted.append(divider);
                }
            }
        }

        return formatted.toString();
    }

    /**
     * @param editable input
     * @param maxSize  maximum size of array
     * @return array of digits which are in input
     */
    private char[] getDigitArray(final Editable editable, final int maxSize) {
        // Sized by the caller to the input length, capped at TOTAL_DIGITS; each character yields at
        // most one digit.
        char[] digits = new char[maxSize];
        int index = 0;
        for (int i = 0; i < editable.length() && index < maxSize; i++) {
            char current = editable.charAt(i);
            if (Character.isDigit(current)) {
                digits[index] = current;
                index++;
            }
        }

        return digits;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // noop
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // noop
    }
}
