package com.cysavia.main.android;

import android.content.Context;
import android.widget.EditText;

/**
 * The EditText of the game's chat message and whisper recipient fields.
 */
final class ChatEditText extends EditText {
    ChatEditText(Context context) {
        super(context);
    }
}
