/*
 * Walks text one code point at a time and puts a fixed-size span over each code point in the emoji
 * ranges, leaving all other characters unchanged.
 */
package cn.lormerel.chat.keyboard.view;

import android.content.Context;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;

/**
 * Shows the system (Unicode) emoji of a text at fontSize, so they fit the line.
 */
public class EmojiDisplay {

    public static Spannable spannableFilter(Context context, Spannable spannable, CharSequence text, int fontSize) {
        int i = 0;
        while (i < text.length()) {
            int codePoint = Character.codePointAt(text, i);
            // A code point above 0xFFFF takes two chars, so the span covers both halves and the
            // walk moves past the pair.
            int count = Character.charCount(codePoint);
            if (isEmoji(codePoint)) {
                spannable.setSpan(new AbsoluteSizeSpan(fontSize), i, i + count, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += count;
        }
        return spannable;
    }

    private static boolean isEmoji(int codePoint) {
        // Both ranges include their end points.
        return (codePoint >= 0x1F300 && codePoint <= 0x1FAFF) || (codePoint >= 0x2600 && codePoint <= 0x27BF);
    }
}
