package cn.lormerel.ares.framework.db;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Maps a storage provider id to the directories that hold the databases and attachments of an
 * account. "Internal Storage" is the app's private database directory and is always ready;
 * "External Storage" is the app's directory on the external storage and is ready while it is
 * mounted.
 */
public class StorageManager {

    public static final String INTERNAL_STORAGE = "Internal Storage";
    public static final String EXTERNAL_STORAGE = "External Storage";

    private static StorageManager sInstance;

    private final Context mContext;

    public static synchronized StorageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StorageManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private StorageManager(Context context) {
        mContext = context;
    }

    /**
     * The database file of {@code uuid}: {@code <root>/<uuid>.db}.
     */
    public File getDatabase(String uuid, String providerId) {
        return new File(getRoot(providerId), uuid + ".db");
    }

    /**
     * The attachment directory of {@code uuid}: {@code <root>/<uuid>.db_att}.
     */
    public File getAttachmentDirectory(String uuid, String providerId) {
        return new File(getRoot(providerId), uuid + ".db_att");
    }

    public boolean isReady(String providerId) {
        if (EXTERNAL_STORAGE.equals(providerId)) {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
        return true;
    }

    private File getRoot(String providerId) {
        if (EXTERNAL_STORAGE.equals(providerId)) {
            File dir = mContext.getExternalFilesDir(null);
            if (dir != null) {
                return dir;
            }
        }
        // getDatabasePath gives <data>/databases/<name>; its parent is the databases directory.
        return mContext.getDatabasePath("lormerel").getParentFile();
    }
}
