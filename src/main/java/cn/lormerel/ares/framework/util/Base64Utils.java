/*
 * Decodes standard Base64 text to bytes; malformed input throws IllegalArgumentException.
 */
package cn.lormerel.ares.framework.util;

import android.util.Base64;

public class Base64Utils {

    public static byte[] decode(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
