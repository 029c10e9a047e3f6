/*
 * Converts text to pinyin through the Pinyin library, either as full readings or as one initial
 * per character. The vararg variants convert only the first non-empty argument, so callers can
 * pass fallbacks in order, and they return null when all arguments are empty.
 */
package cn.lormerel.ares.contact.utils;

import android.text.TextUtils;

import com.github.promeg.pinyinhelper.Pinyin;

public class PinYinUtils {
    public static String getPinYinFulls(String... targetStrs) {
        for (String targetStr : targetStrs) {
            if (!TextUtils.isEmpty(targetStr)) {
                return getPinYinFull(targetStr);
            }
        }
        return null;
    }


    public static String getPinYinFull(String targetStr) {
        if (TextUtils.isEmpty(targetStr)) {
            return null;
        }
        StringBuffer pyBuffer = new StringBuffer();
        try {
            // Each character is converted on its own and the results are joined with no separator;
            // if an exception is thrown, the text built so far is returned.
            for (int i = 0; i < targetStr.length(); i++) {
                pyBuffer.append(Pinyin.toPinyin(targetStr.charAt(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pyBuffer.toString();
    }


    public static String getPinYinSimples(String... targetStrs) {
        for (String targetStr : targetStrs) {
            if (!TextUtils.isEmpty(targetStr)) {
                return getPinYinSimple(targetStr);
            }
        }
        return null;
    }


    public static String getPinYinSimple(String targetStr) {
        if (TextUtils.isEmpty(targetStr)) {
            return null;
        }
        StringBuffer pyBuffer = new StringBuffer();
        try {
            for (int i = 0; i < targetStr.length(); i++) {
                // Only the first character of each character's conversion is kept, which gives an
                // initials string the same length as the input.
                pyBuffer.append(Pinyin.toPinyin(targetStr.charAt(i)).charAt(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pyBuffer.toString();
    }
}
