/*
 * An InputFilter for numeric fields that refuses any edit whose result falls outside a fixed
 * integer range.
 */
package com.fendavel.justeuncalendrier.common.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting text is a number between min and max.
 */
public class InputRangeFilter implements InputFilter {
    private int min;
    private int max;

    public InputRangeFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Rebuilds the text as it would read after the edit: what precedes dstart, the
            // inserted slice, then what follows dend. Returning null keeps the edit as typed.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
        }
        // Text that is not an integer is refused like an out-of-range value, including the empty
        // text left by deleting every digit.
        return "";
    }
}
