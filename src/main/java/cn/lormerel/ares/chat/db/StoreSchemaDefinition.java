/*
 * Supplies the schema version and migration routine that LockableDatabase calls for the chat
 * store. doDbUpgrade runs upgradeDatabase, which in a single transaction creates tables through
 * DbHelper when the stored version is below 1, applies DbHelper.onUpgrade, and stamps version 32.
 * If any step throws, the version is set to 0 and the upgrade runs once more along the
 * from-scratch path; a second failure is not caught.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.lormerel.ares.framework.db.LockableDatabase;
import cn.lormerel.ares.framework.log.MLog;

import java.util.Locale;

class StoreSchemaDefinition implements LockableDatabase.SchemaDefinition {
    private static final String TAG = "StoreSchemaDefinition";
    private final ChatLocalStore localStore;
    private DbHelper mDbHelper;

    StoreSchemaDefinition(ChatLocalStore localStore) {
        this.localStore = localStore;
        mDbHelper = new DbHelper() ;
    }

    @Override
    public int getVersion() {
        // Must stay equal to the literal 32 used in upgradeDatabase, or the final version check
        // there throws.
        return 32;
    }

    @Override
    public void doDbUpgrade(SQLiteDatabase db) {
        try {
            upgradeDatabase(db);
        } catch (Exception e) {
            MLog.e(TAG, "Exception while upgrading database. Resetting the DB to v0", e);
            db.setVersion(0);
            upgradeDatabase(db);
        }
    }

    private void upgradeDatabase(SQLiteDatabase db) {
        Log.i(TAG, String.format(Locale.US, "Upgrading database from version %d to version %d", db.getVersion(), 32));
        db.beginTransaction();
        try {
            // a fresh database gets all tables created first
            if (db.getVersion() < 1) {
                dbCreateDatabaseFromScratch(db);
            }
            mDbHelper.onUpgrade(db);
            db.setVersion(32);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (db.getVersion() != 32) {
            throw new RuntimeException("Database upgrade failed!");
        }
    }

    private void dbCreateDatabaseFromScratch(SQLiteDatabase db) {
        mDbHelper.onCreateTable(db);
    }
}
