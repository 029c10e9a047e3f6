package cn.lormerel.ares.chat.util;

import android.content.Context;

/**
 * Toasts of the chat module; they hand on to the framework's ToastUtil.
 */
public class ToastUtil {

    public static void showToast(Context context, String text) {
        cn.lormerel.ares.framework.util.ToastUtil.show(context, text);
    }

    public static void showToast(Context context, int resId) {
        cn.lormerel.ares.framework.util.ToastUtil.show(context, context.getString(resId));
    }

    /**
     * A toast naming a user by nick name and address.
     */
    public static void showCoustomToast(Context context, String nickName, String email) {
        cn.lormerel.ares.framework.util.ToastUtil.show(context, nickName + "\n" + email);
    }
}
