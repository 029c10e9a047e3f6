package cn.lormerel.ares.framework.util;

import android.os.Environment;

public class CommonUtil {

    /**
     * Whether the external storage (SD card) is mounted.
     */
    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
