/*
 * Lists the link kinds, each holding the regex AutoLinkTextView runs, some from Android's
 * Patterns.
 */
package cn.lormerel.aotolink.model;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Kinds of links AutoLinkTextView finds, each with its pattern.
 */
public enum AutoLinkMode {

    MODE_URL(Patterns.WEB_URL),
    MODE_EMAIL(Patterns.EMAIL_ADDRESS),
    /**
     * Needs at least seven characters, starting and ending on a digit, for example "555-1234".
     */
    MODE_PHONE(Pattern.compile("\\+?\\d[\\d\\- ]{5,}\\d")),
    MODE_MENTION(Pattern.compile("@[^\\s@]+"));

    private final Pattern pattern;

    AutoLinkMode(Pattern pattern) {
        this.pattern = pattern;
    }

    public Pattern getPattern() {
        return pattern;
    }
}
