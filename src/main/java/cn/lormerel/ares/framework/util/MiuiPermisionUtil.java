/*
 * Checks through AppOpsManager whether this app's operations are allowed, calling the int-based
 * checkOpNoThrow(op, uid, package) by reflection. isAllowed returns true below API 19 or when the
 * mode is 0. It returns false for any other mode, a non-Integer result or a reflection failure.
 */
package cn.lormerel.ares.framework.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class MiuiPermisionUtil {

    private static final int OP_SYSTEM_RECORD_VOICE = 27;
    private static final int OP_SYSTEM_LOCATION = 0;

    public static boolean isAllowFRecordVoice(Context context) {
        return isAllowed(context, OP_SYSTEM_RECORD_VOICE);
    }

    //是否允许获取地理位置
    public static boolean isAllowGetLocationInfo(Context context) {
        return isAllowed(context, OP_SYSTEM_LOCATION);
    }

    public static boolean isAllowed(Context context, int operate) {
        boolean result = true;
        Log.d("GifHeaderParser", "api level: " + Build.VERSION.SDK_INT);
        // AppOpsManager exists from API 19, so older devices skip the check and report allowed.
        if (Build.VERSION.SDK_INT >= 19) {
            Log.d("GifHeaderParser", "op is " + operate);
            String packageName = context.getApplicationContext().getPackageName();
            AppOpsManager aom = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?>[] types = new Class<?>[]{Integer.TYPE, Integer.TYPE, String.class};
            // Outside an incoming binder call, Binder.getCallingUid() returns this process's own
            // uid.
            Object[] args = new Object[]{operate, Binder.getCallingUid(), packageName};

            try {
                Method method = aom.getClass().getDeclaredMethod("checkOpNoThrow", types);
                Object mode = method.invoke(aom, args);
                Log.d("GifHeaderParser", "invoke checkOpNoThrow: " + mode);

                // Mode 0 is AppOpsManager.MODE_ALLOWED; ignored, errored and default modes all
                // count as denied.
                if (!(mode instanceof Integer) || ((Integer) mode).intValue() != 0) {
                    result = false;
                } else {
                    Log.d("GifHeaderParser", "allowed");
                }
            } catch (Exception e) {
                Log.e("GifHeaderParser", "invoke error: " + e);
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }
}
