/*
 * Finds bracketed tokens in text and looks each up in the shared emoji map. A known token is
 * either handed to the display listener, or its mapped name is resolved to an image resource that
 * is spanned over the match. Offsets come from text but are applied to spannable, so both must
 * hold the same characters.
 */
package cn.lormerel.chat.keyboard.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.ImageSpan;

import cn.lormerel.chat.keyboard.interfaces.EmojiDisplayListener;
import cn.lormerel.chat.keyboard.util.EmojiParse;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows each "[name]" of the emoji set in text as its image, fontSize high.
 */
public class FilterDefaultEmojiIcon {

    /**
     * A bracket, one or more non-bracket characters, then a bracket: in "a[b[smile]" the match is
     * "[smile]", because the inner bracket breaks "[b[".
     */
    private static final Pattern EMOJI_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

    /**
     * With a listener, the listener shows each emoji; otherwise an image span is set on spannable.
     */
    public static Spannable spannableFilter(Context context, Spannable spannable, CharSequence text, int fontSize, EmojiDisplayListener emojiDisplayListener) {
        HashMap<String, String> emojiMap = EmojiParse.getInstance().getEmojiMap();
        Matcher m = EMOJI_PATTERN.matcher(text);
        while (m.find()) {
            // The whole token, brackets included, is the map key; unknown tokens stay as plain
            // text.
            String resourceName = emojiMap.get(m.group());
            if (resourceName == null) {
                continue;
            }
            if (emojiDisplayListener != null) {
                emojiDisplayListener.onEmojiDisplay(context, spannable, m.group(), m.start(), m.end(), fontSize);
                continue;
            }
            // getIdentifier returns 0 when no resource has the name, so mipmap is tried first and
            // drawable second, and a token with neither is skipped.
            int resId = context.getResources().getIdentifier(resourceName, "mipmap", context.getPackageName());
            if (resId <= 0) {
                resId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            }
            if (resId <= 0) {
                continue;
            }
            Drawable drawable = ContextCompat.getDrawable(context, resId);
            // Square bounds of fontSize pixels keep the image the height of the text.
            drawable.setBounds(0, 0, fontSize, fontSize);
            spannable.setSpan(new ImageSpan(drawable), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
