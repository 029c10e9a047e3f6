/*
 * Parses a mailto: URI (RFC 6068): recipients before '?', then to, cc, bcc, subject and body
 * header fields.
 */
package cn.lormerel.ares.mail.util;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MailToUtil {
    private static final String MAILTO_SCHEME = "mailto";

    /**
     * These lists are filled only by parse, the one way to get an instance since the constructor
     * is private.
     */
    private final List<String> mTos = new ArrayList<>();
    private final List<String> mCcs = new ArrayList<>();
    private final List<String> mBccs = new ArrayList<>();
    private String mSubject;
    private String mBody;

    private MailToUtil() {
    }

    public static boolean isMailTo(Uri uri) {
        return uri != null && MAILTO_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static MailToUtil parse(Uri uri) {
        MailToUtil mailTo = new MailToUtil();
        // The encoded form is split on '?', '&' and '=' before decoding, so an escaped %26 inside
        // a subject stays in its field.
        String spec = uri.getEncodedSchemeSpecificPart();
        if (spec == null) {
            return mailTo;
        }
        int question = spec.indexOf('?');
        String recipients = question == -1 ? spec : spec.substring(0, question);
        addAddresses(mailTo.mTos, recipients);
        if (question != -1) {
            for (String field : spec.substring(question + 1).split("&")) {
                int eq = field.indexOf('=');
                // Fields without '=' or with an empty name are skipped and unknown names are
                // ignored; repeated to, cc and bcc fields add up, while a repeated subject or body
                // keeps the last.
                if (eq <= 0) {
                    continue;
                }
                String name = field.substring(0, eq).toLowerCase();
                String value = field.substring(eq + 1);
                if (name.equals("to")) {
                    addAddresses(mailTo.mTos, value);
                } else if (name.equals("cc")) {
                    addAddresses(mailTo.mCcs, value);
                } else if (name.equals("bcc")) {
                    addAddresses(mailTo.mBccs, value);
                } else if (name.equals("subject")) {
                    mailTo.mSubject = decode(value);
                } else if (name.equals("body")) {
                    mailTo.mBody = decode(value);
                }
            }
        }
        return mailTo;
    }

    private static void addAddresses(List<String> list, String encoded) {
        // Decoding comes before the comma split, so an escaped %2C also separates addresses; each
        // entry is trimmed and blanks are dropped.
        for (String address : decode(encoded).split(",")) {
            if (address.trim().length() > 0) {
                list.add(address.trim());
            }
        }
    }

    private static String decode(String encoded) {
        try {
            // '+' stays a plus sign in a mailto URI; only %XX escapes are decoded.
            return URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed % escape makes URLDecoder throw IllegalArgumentException, and the text
            // is then returned undecoded.
            return encoded;
        }
    }

    /**
     * Each getter builds a new array, empty when no address was given; subject and body stay null
     * when absent.
     */
    public String[] getTos() {
        return mTos.toArray(new String[0]);
    }

    public String[] getCcs() {
        return mCcs.toArray(new String[0]);
    }

    public String[] getBccs() {
        return mBccs.toArray(new String[0]);
    }

    public String getSubject() {
        return mSubject;
    }

    public String getBody() {
        return mBody;
    }
}
