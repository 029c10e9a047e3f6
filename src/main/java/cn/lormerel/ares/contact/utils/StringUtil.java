package cn.lormerel.ares.contact.utils;

import cn.lormerel.ares.framework.util.StringUtils;

/**
 * String helpers of the contact module; they hand on to {@link StringUtils}.
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static String getEmailPrefix(String email) {
        return StringUtils.getEmailPrefix(email);
    }

    public static boolean isValidEmailAddress(String address) {
        return StringUtils.isValidEmailAddress(address);
    }
}
