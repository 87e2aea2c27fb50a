package com.cysavia.main.android;

/**
 * Places the keyboard popup's row of fields, in pixels of the popup host: one row just above the
 * input method, between the side insets. In whisper mode the recipient field comes first.
 */
final class KeyboardAccessoryLayout {
    private static final int ROW_HEIGHT_DP = 48;
    private static final int MARGIN_DP = 8;
    /**
     * Room for a character name of at most 15 characters.
     */
    private static final int RECIPIENT_WIDTH_DP = 160;

    final int top;
    final int height;
    final int messageLeft;
    final int messageWidth;
    final int recipientLeft;
    final int recipientWidth;

    private KeyboardAccessoryLayout(int top, int height, int messageLeft, int messageWidth,
                                    int recipientLeft, int recipientWidth) {
        this.top = top;
        this.height = height;
        this.messageLeft = messageLeft;
        this.messageWidth = messageWidth;
        this.recipientLeft = recipientLeft;
        this.recipientWidth = recipientWidth;
    }

    /**
     * The row is 48 dp high, less when the room between topSceneInset and inputBottom is smaller,
     * and no width or height is below 1. Without whisper mode the message field takes the row.
     */
    static KeyboardAccessoryLayout calculate(int width, int height, int inputBottom, int leftInset,
                                             int topSceneInset, int rightInset, float density,
                                             boolean whisperMode) {
        int margin = Math.round(MARGIN_DP * density);
        int rowHeight = Math.max(1, Math.min(Math.round(ROW_HEIGHT_DP * density),
                inputBottom - topSceneInset - margin));
        int top = Math.max(0, inputBottom - margin - rowHeight);
        int left = leftInset + margin;
        int room = Math.max(1, width - rightInset - margin - left);
        if (!whisperMode) return new KeyboardAccessoryLayout(top, rowHeight, left, room, left, 1);
        // The recipient field is narrow: at most a third of the row.
        int recipientWidth = Math.max(1, Math.min(Math.round(RECIPIENT_WIDTH_DP * density),
                (room - margin) / 3));
        int messageLeft = left + recipientWidth + margin;
        return new KeyboardAccessoryLayout(top, rowHeight, messageLeft,
                Math.max(1, left + room - messageLeft), left, recipientWidth);
    }
}
