package cn.lormerel.ares.framework.util;

import java.lang.reflect.Method;

/**
 * Detects Xiaomi's MIUI by its system property.
 */
public class MiuiRomUtils {

    public static boolean isMIUI() {
        return !StringUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    /**
     * A system property read through the hidden android.os.SystemProperties; "" when unknown.
     */
    static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
