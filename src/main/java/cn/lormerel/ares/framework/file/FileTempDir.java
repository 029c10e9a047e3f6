package cn.lormerel.ares.framework.file;

import android.content.Context;

import java.io.File;

/**
 * Files in the app's temporary directory (a "temp" folder in the cache).
 */
public class FileTempDir {

    /**
     * A file named {@code fileName} in the temporary directory; the directory is created when
     * missing.
     */
    public static File getFileForWriting(Context context, String fileName) {
        File dir = new File(context.getCacheDir(), "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        return file;
    }
}
