package com.cysavia.main.android;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * The chat line's length rule: what is typed or pasted is cut so the message never grows past
 * MAX_LENGTH characters, and a surrogate pair is never split.
 */
final class ChatTextLimit {
    static final int MAX_LENGTH = 60;
    private static final InputFilter.LengthFilter LIMIT = new InputFilter.LengthFilter(MAX_LENGTH);

    private ChatTextLimit() {}

    /**
     * Returns what InputFilter.filter returns: null to keep the input, or the part that fits.
     */
    static CharSequence filter(CharSequence source, int start, int end, Spanned destination,
                               int destinationStart, int destinationEnd) {
        return LIMIT.filter(source, start, end, destination, destinationStart, destinationEnd);
    }
}
