package cn.lormerel.chat.keyboard.interfaces;

import android.content.Context;
import android.text.Spannable;

/**
 * Implementers decide how emoji_text, spanning emoji_start to emoji_end of spannable, is shown at
 * the given size.
 */
public interface EmojiDisplayListener {
    /**
     * The display switches between text and emoji
     *
     *
     * @param ctx
     * @param spannable
     * @param emoji_text
     * @param emoji_start
     * @param emoji_end
     * @param size
     */
    public void onEmojiDisplay(Context ctx, final Spannable spannable, String emoji_text, int emoji_start, int emoji_end, int size);
}
