package com.neusoft.snap.utils;

import android.content.Context;
import android.text.SpannableString;

/**
 * Message text made ready for display with its emoji. Emoji travel as Unicode characters, which
 * the system font draws, so the text is kept as it is; callers add their link spans to the result.
 */
public class EmojiUtils {

    public static SpannableString parseEmoji(Context context, String text) {
        return new SpannableString(text == null ? "" : text);
    }
}
