package cn.lormerel.ares.framework.image;

import cn.lormerel.ares.framework.util.StringUtils;

/**
 * String helpers of the image package; they hand on to {@link StringUtils}.
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }
}
