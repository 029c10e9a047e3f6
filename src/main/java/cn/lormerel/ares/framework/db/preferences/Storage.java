/*
 * Keeps one Storage per process and loads every row of the table into a concurrent map when it is
 * built. All getters then read only that map and parse the stored text, so reads never touch the
 * disk. StorageEditor gathers edits and passes them to doInTransaction, which writes them in one
 * SQLite transaction and then updates the map in the same order. Each load or write opens its own
 * database handle and closes it when done.
 */
package cn.lormerel.ares.framework.db.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Key/value settings kept in the SQLite database "preferences_storage.mc" (table
 * "preferences_storage": primkey, value). All values are loaded into memory once and are read from
 * there; {@link StorageEditor#commit()} writes changes to the database and to the memory copy.
 */
public class Storage {

    private static final String TAG = "Storage";
    static final String DB_NAME = "preferences_storage.mc";
    static final String TABLE_NAME = "preferences_storage";
    /**
     * openDB compares this with the database's stored version; a new database reports 0, so the
     * table is created on its first open.
     */
    private static final int DB_VERSION = 1;

    private static Storage sStorage;

    private final Context mContext;
    /**
     * A concurrent map lets getters read without a lock while the synchronized doInTransaction
     * updates it; getAll hands out this same live map.
     */
    private final ConcurrentHashMap<String, String> mStorage = new ConcurrentHashMap<>();

    /**
     * Synchronized so two threads cannot both build an instance; the application context is kept
     * so that no Activity is held.
     */
    public static synchronized Storage getStorage(Context context) {
        if (sStorage == null) {
            sStorage = new Storage(context.getApplicationContext());
        }
        return sStorage;
    }

    private Storage(Context context) {
        mContext = context;
        // The first getStorage call therefore reads the whole table on the calling thread.
        loadValues();
    }

    /**
     * Returns a fresh handle on every call, and each caller closes it in a finally block.
     */
    private SQLiteDatabase openDB() {
        SQLiteDatabase db = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        if (db.getVersion() != DB_VERSION) {
            // ON CONFLICT REPLACE makes a plain insert of an existing key replace that row, which
            // is how doInTransaction updates values; IF NOT EXISTS keeps an existing table intact.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                    + " (primkey TEXT PRIMARY KEY ON CONFLICT REPLACE, value TEXT)");
            db.setVersion(DB_VERSION);
        }
        return db;
    }

    private void loadValues() {
        SQLiteDatabase db = openDB();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, new String[]{"primkey", "value"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                String value = cursor.getString(1);
                // ConcurrentHashMap rejects null keys and values, so rows with either one null are
                // skipped rather than thrown on.
                if (key != null && value != null) {
                    mStorage.put(key, value);
                }
            }
        } finally {
            // Runs even when the query throws, so neither the cursor nor the database handle is
            // left open.
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Writes the changes in one transaction, then applies them to the memory copy.
     */
    synchronized void doInTransaction(Map<String, String> changes, Iterable<String> removals) {
        // Deletes run before inserts, so a key that is listed in both ends up with the new value,
        // in the database as well as in memory.
        SQLiteDatabase db = openDB();
        db.beginTransaction();
        try {
            for (String key : removals) {
                db.delete(TABLE_NAME, "primkey = ?", new String[]{key});
            }
            // One ContentValues is reused and cleared on every pass, so no column from the
            // previous row carries over.
            ContentValues cv = new ContentValues();
            for (Map.Entry<String, String> entry : changes.entrySet()) {
                cv.clear();
                cv.put("primkey", entry.getKey());
                cv.put("value", entry.getValue());
                db.insert(TABLE_NAME, null, cv);
            }
            // Without this mark, endTransaction rolls back every delete and insert made above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        // Reached only when nothing threw above, so a failed write leaves the memory copy as it
        // was.
        for (String key : removals) {
            mStorage.remove(key);
        }
        mStorage.putAll(changes);
    }

    /**
     * The live map is returned, not a copy; iterating it is weakly consistent and never throws
     * ConcurrentModificationException.
     */
    Map<String, String> getAll() {
        return mStorage;
    }

    public StorageEditor edit() {
        return new StorageEditor(this);
    }

    public boolean contains(String key) {
        return mStorage.containsKey(key);
    }

    public String getString(String key, String defValue) {
        String val = mStorage.get(key);
        // Nulls are never stored, so null here means the key is absent.
        return val == null ? defValue : val;
    }

    public boolean getBoolean(String key, boolean defValue) {
        String val = mStorage.get(key);
        if (val == null) {
            return defValue;
        }
        // Only "true" (in any case) gives true; any other stored text, for example "yes", gives
        // false rather than defValue.
        return Boolean.parseBoolean(val);
    }

    public int getInt(String key, int defValue) {
        String val = mStorage.get(key);
        if (val == null) {
            return defValue;
        }
        // Text that does not parse, for example "12a", is logged and defValue is returned instead
        // of an exception escaping.
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not parse int " + key + "=" + val, e);
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        String val = mStorage.get(key);
        if (val == null) {
            return defValue;
        }
        // Same fallback as getInt: a value such as "9.5" logs and yields defValue.
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not parse long " + key + "=" + val, e);
            return defValue;
        }
    }

    public double getDouble(String key, double defValue) {
        String val = mStorage.get(key);
        if (val == null) {
            return defValue;
        }
        // Same fallback as getInt for any text Double.parseDouble rejects.
        try {
            return Double.parseDouble(val);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Could not parse double " + key + "=" + val, e);
            return defValue;
        }
    }
}
