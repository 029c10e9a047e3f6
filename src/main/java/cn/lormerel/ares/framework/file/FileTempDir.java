package cn.lormerel.ares.framework.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Files in the app's temporary directory (a "temp" folder in the cache): on mounted external
 * storage, as PathUtil's folders are, where the screens and apps they are handed to may read them
 * (the compose screen takes no file of the app's private data); otherwise in the private cache.
 */
public class FileTempDir {

    /**
     * A file named {@code fileName} in the temporary directory; the directory is created when
     * missing.
     */
    public static File getFileForWriting(Context context, String fileName) {
        File cache = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : null;
        File dir = new File(cache != null ? cache : context.getCacheDir(), "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        return file;
    }
}
