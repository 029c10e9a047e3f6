/*
 * Holds one process-wide instance that wraps the Storage obtained from the application context and
 * creates it lazily on the first getInstance call.
 */
package cn.lormerel.ares.framework.db.preferences;

import android.content.Context;

/**
 * Description :  基本设置DBOpenHelper
 */
public class PreferencesDBOpenHelper {
    private static String LOG_TAG = "PreferencesOpenHelper";

    private Context mContext;
    private Storage mStorage;
    private StorageEditor editor;
    private static PreferencesDBOpenHelper preferencesDBOpenHelper;

    public static synchronized PreferencesDBOpenHelper getInstance(Context context){
         // Using the application context stops the singleton from holding an Activity, and later
         // calls with a different context get the first instance.
         context = context.getApplicationContext();
         if ( preferencesDBOpenHelper == null){
             preferencesDBOpenHelper = new PreferencesDBOpenHelper(context);
         }
        return preferencesDBOpenHelper;
    }

    private PreferencesDBOpenHelper(Context context) {
        mStorage = Storage.getStorage(context);
    }

    public Storage getStorage() {
        return mStorage;
    }

    public StorageEditor getEditor() {
        return editor;
    }

}
