package cn.lormerel.ares.framework.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String and e-mail address helpers.
 */
public class StringUtils {

    /**
     * 35.cn addresses are also delivered under the China Channel domain.
     */
    private static final String DOMAIN_35CN = "35.cn";
    private static final String DOMAIN_CHINA_CHANNEL = "china-channel.com";

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+\\-']+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern FROM_PATTERN = Pattern.compile("^\\s*\"?([^\"<]*?)\"?\\s*<([^>]+)>\\s*$");
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL_PATTERN.matcher(str.trim()).matches();
    }

    public static boolean isValidEmailAddress(String address) {
        return !isEmpty(address) && EMAIL_PATTERN.matcher(address).matches();
    }

    /**
     * The part before '@', or the whole string when it has none.
     */
    public static String getEmailPrefix(String email) {
        if (email == null) {
            return "";
        }
        int index = email.indexOf('@');
        return index < 0 ? email : email.substring(0, index);
    }

    /**
     * The part after '@' (the domain), or "" when there is none.
     */
    public static String getEmailSuffix(String email) {
        if (email == null) {
            return "";
        }
        int index = email.lastIndexOf('@');
        return index < 0 ? "" : email.substring(index + 1);
    }

    public static String getEmailDomain(String email) {
        return getEmailSuffix(email);
    }

    /**
     * The shown part of a sender: the text before '@' of an address.
     */
    public static String getPrefixStr(String str) {
        return getEmailPrefix(str);
    }

    /**
     * Cuts {@code str} to its first {@code keepLength} characters plus "..." when it is longer
     * than {@code maxLength}.
     */
    public static String stringEllipsize(String str, int maxLength, int keepLength) {
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, keepLength) + "...";
    }

    /**
     * The first character of a user name, for a letter avatar; "" for an empty name.
     */
    public static String getUserFirstChat(String userName) {
        if (isEmpty(userName)) {
            return "";
        }
        return userName.substring(0, userName.offsetByCodePoints(0, 1));
    }

    /**
     * Full-width characters to their half-width forms (the ideographic space to a space).
     */
    public static String qj2bj(String src) {
        if (src == null) {
            return null;
        }
        char[] chars = src.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
                chars[i] = (char) (chars[i] - 0xFEE0);
            }
        }
        return new String(chars);
    }

    public static String replaceChinaChannelto35cn(String email) {
        return replaceDomain(email, DOMAIN_CHINA_CHANNEL, DOMAIN_35CN);
    }

    public static String replace35cnToChinaChannel(String email) {
        return replaceDomain(email, DOMAIN_35CN, DOMAIN_CHINA_CHANNEL);
    }

    private static String replaceDomain(String email, String from, String to) {
        if (email == null) {
            return null;
        }
        if (getEmailSuffix(email).equalsIgnoreCase(from)) {
            return getEmailPrefix(email) + "@" + to;
        }
        return email;
    }

    /**
     * Splits a sender such as {@code "Name" <a@b.c>} or {@code a@b.c} into {name, address};
     * null when there is no address.
     */
    public static String[] getFromAddressList(String from) {
        if (isEmpty(from)) {
            return null;
        }
        Matcher matcher = FROM_PATTERN.matcher(from);
        if (matcher.matches()) {
            return new String[]{matcher.group(1).trim(), matcher.group(2).trim()};
        }
        String address = from.trim();
        if (!isEmail(address)) {
            return null;
        }
        return new String[]{getEmailPrefix(address), address};
    }

    /**
     * Whether the text is a mainland mobile number that can receive an SMS notice.
     */
    public static boolean isSendSmsSuitPhoneNum(String num) {
        return num != null && MOBILE_PATTERN.matcher(num.trim()).matches();
    }

    /**
     * Only the digits of the text.
     */
    public static String fetchNumberChars(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
