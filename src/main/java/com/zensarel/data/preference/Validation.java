/*
 * Reports whether an EditText holds any non-whitespace text, and clears the field's error message
 * as a side effect.
 */
package com.zensarel.data.preference;

import android.widget.EditText;

public class Validation {

    public static boolean hasText(EditText editText) {
        String text = editText.getText().toString().trim();
        editText.setError(null);

        // length 0 means there is no text
        if (text.length() == 0) {
            return false;
        }

        return true;
    }
}
