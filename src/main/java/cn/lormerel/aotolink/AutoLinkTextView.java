/*
 * Scans plain text with each added mode's regex and turns every match into a clickable, underlined
 * span, so callers get a callback with the mode and matched text instead of opening links
 * themselves. setAutoLinkText does all the work in one pass: it matches the modes in the order
 * they were added and keeps a per-character ownership array so a later mode cannot overlap an
 * earlier one. It then layers emoji rendering over the linked text and installs the touch
 * handling. Colors and the mode list must be set before setAutoLinkText, since spans capture them
 * when they are built.
 */
package cn.lormerel.aotolink;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.aotolink.model.AutoLinkMode;
import cn.lormerel.chat.keyboard.TouchableMovementMethod;
import cn.lormerel.chat.keyboard.TouchableSpan;
import cn.lormerel.chat.keyboard.filter.FilterDefaultEmojiIcon;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;
import cn.lormerel.chat.keyboard.view.EmojiDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Text view that marks the links of the added modes in its text; a tap on one reports the mode
 * and matched text, a long press reports the view; touches off the links are the parent's. Where
 * matches overlap, the first added mode wins.
 */
public class AutoLinkTextView extends TextView {

    /**
     * Order is priority: a mode added earlier claims its characters first. Adding the same mode
     * twice changes nothing, because its second pass finds every match already taken.
     */
    private final List<AutoLinkMode> autoLinkModes = new ArrayList<>();
    private AutoLinkOnClickListener autoLinkOnClickListener;
    private AutoLinkOnLongClickListener autoLinkOnLongClickListener;
    /**
     * The mode colors are read only while spans are built, so changing one later has no effect
     * until setAutoLinkText runs again.
     */
    private int urlModeColor = Color.BLUE;
    private int emailModeColor = Color.BLUE;
    private int phoneModeColor = Color.BLUE;
    private int mentionModeColor = Color.BLUE;

    public AutoLinkTextView(Context context) {
        super(context);
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... modes) {
        autoLinkModes.addAll(Arrays.asList(modes));
    }

    public void setAutoLinkText(String text) {
        if (text == null) {
            text = "";
        }
        SpannableString spannableString = new SpannableString(text);
        boolean[] taken = new boolean[text.length()];
        for (final AutoLinkMode mode : autoLinkModes) {
            Matcher matcher = mode.getPattern().matcher(text);
            while (matcher.find()) {
                if (isTaken(taken, matcher.start(), matcher.end())) {
                    continue;
                }
                Arrays.fill(taken, matcher.start(), matcher.end(), true);
                // Copied into a final local so each span reports its own text.
                final String matchedText = matcher.group();
                int color = getColor(mode);
                TouchableSpan span = new TouchableSpan(color, color) {
                    @Override
                    public void onClick(View widget) {
                        // The listener field is read at tap time, so a listener set after the text
                        // still receives clicks.
                        if (autoLinkOnClickListener != null) {
                            autoLinkOnClickListener.onAutoLinkTextClick(mode, matchedText);
                        }
                    }

                    @Override
                    public void onLongClick(View view) {
                        if (autoLinkOnLongClickListener != null) {
                            autoLinkOnLongClickListener.onAutoLinkTextLongClick(view);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Underline is forced after the parent's styling, whatever that styling
                        // sets.
                        ds.setUnderlineText(true);
                    }
                };
                // With exclusive bounds, text later inserted at either edge of the match does not
                // join the link.
                spannableString.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Emoji are drawn as the quotes draw them: system emoji sized to the line, then the face panel's codes as images.
        int fontHeight = KeyboardUtils.getFontHeight(this);
        Spannable spannable = EmojiDisplay.spannableFilter(getContext(), spannableString, text, fontHeight);
        setText(FilterDefaultEmojiIcon.spannableFilter(getContext(), spannable, text, fontHeight, null));
        // Routes touches on the text to the spans' click and long-click handlers.
        setMovementMethod(new TouchableMovementMethod());
        // The movement method made the view clickable: a touch off the links goes on to the parent
        // (a chat row's bubble, whose long press opens the message menu).
        setClickable(false);
        setLongClickable(false);
    }

    /**
     * True if any character in start to end is owned, so even a one-character overlap rejects the
     * whole match.
     */
    private static boolean isTaken(boolean[] taken, int start, int end) {
        for (int i = start; i < end; i++) {
            if (taken[i]) {
                return true;
            }
        }
        return false;
    }

    private int getColor(AutoLinkMode mode) {
        switch (mode) {
            case MODE_EMAIL:
                return emailModeColor;
            case MODE_PHONE:
                return phoneModeColor;
            case MODE_MENTION:
                return mentionModeColor;
            default:
                // Also covers MODE_URL; a mode without its own color falls back to the URL color.
                return urlModeColor;
        }
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener autoLinkOnClickListener) {
        this.autoLinkOnClickListener = autoLinkOnClickListener;
    }

    public void setAutoLinkOnLongClickListener(AutoLinkOnLongClickListener autoLinkOnLongClickListener) {
        this.autoLinkOnLongClickListener = autoLinkOnLongClickListener;
    }

    public void setUrlModeColor(int urlModeColor) {
        this.urlModeColor = urlModeColor;
    }

    public void setEmailModeColor(int emailModeColor) {
        this.emailModeColor = emailModeColor;
    }

    public void setPhoneModeColor(int phoneModeColor) {
        this.phoneModeColor = phoneModeColor;
    }

    public void setMentionModeColor(int mentionModeColor) {
        this.mentionModeColor = mentionModeColor;
    }
}
