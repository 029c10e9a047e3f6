package cn.lormerel.ares.framework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import cn.lormerel.ares.framework.LormeRelException;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One SQLite file per account on a chosen storage provider. Work runs under a lock (re-entrant
 * from the same thread), optionally in a transaction; opening the file brings its schema to the
 * definition's version.
 */
public class LockableDatabase {

    private static final String TAG = "LockableDatabase";

    /**
     * Work to run on the open database.
     */
    public interface DbCallback<T> {
        T doDbWork(SQLiteDatabase db) throws WrappedException, LormeRelException;
    }

    /**
     * Creates or upgrades the schema of a database whose stored version differs from
     * {@link #getVersion()}.
     */
    public interface SchemaDefinition {
        int getVersion();

        void doDbUpgrade(SQLiteDatabase db);
    }

    /**
     * Carries a checked exception out of code that cannot throw it.
     */
    public static class WrappedException extends RuntimeException {
        public WrappedException(LormeRelException cause) {
            super(cause);
        }

        @Override
        public synchronized LormeRelException getCause() {
            return (LormeRelException) super.getCause();
        }
    }

    private final Context mContext;
    private final String mUuid;
    private final SchemaDefinition mSchemaDefinition;
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock(true);
    private String mStorageProviderId;
    private SQLiteDatabase mDb;

    public LockableDatabase(Context context, String uuid, SchemaDefinition schemaDefinition) {
        mContext = context;
        mUuid = uuid;
        mSchemaDefinition = schemaDefinition;
    }

    public void setStorageProviderId(String storageProviderId) {
        mStorageProviderId = storageProviderId;
    }

    public String getStorageProviderId() {
        return mStorageProviderId;
    }

    public String getUuid() {
        return mUuid;
    }

    public File getStorageFile() {
        return StorageManager.getInstance(mContext).getDatabase(mUuid, mStorageProviderId);
    }

    /**
     * Opens (creating if needed) the database file and upgrades its schema.
     */
    public void open() throws UnavailableStorageException {
        mLock.writeLock().lock();
        try {
            openOrCreateDataspace();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    private void openOrCreateDataspace() throws UnavailableStorageException {
        StorageManager storageManager = StorageManager.getInstance(mContext);
        if (!storageManager.isReady(mStorageProviderId)) {
            throw new UnavailableStorageException("Storage not ready: " + mStorageProviderId);
        }
        File databaseFile = getStorageFile();
        try {
            File parent = databaseFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The data space is the database and its attachment directory beside it.
            storageManager.getAttachmentDirectory(mUuid, mStorageProviderId).mkdirs();
            mDb = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        } catch (SQLiteException e) {
            // A damaged file is dropped and created again.
            Log.w(TAG, "Unable to open database " + databaseFile + ", recreating", e);
            databaseFile.delete();
            try {
                mDb = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
            } catch (SQLiteException e2) {
                throw new UnavailableStorageException("Unable to open database " + databaseFile, e2);
            }
        }
        if (mDb.getVersion() != mSchemaDefinition.getVersion()) {
            mSchemaDefinition.doDbUpgrade(mDb);
        }
    }

    /**
     * Runs the callback on the open database under the lock and returns its result. With
     * {@code transactional} the work runs in a transaction that is committed only when the callback
     * returns normally; a callback run inside another one joins the outer transaction.
     */
    public <T> T execute(boolean transactional, DbCallback<T> callback) throws LormeRelException {
        mLock.readLock().lock();
        try {
            if (mDb == null) {
                throw new UnavailableStorageException("Database not open: " + mUuid);
            }
            SQLiteDatabase db = mDb;
            boolean doTransaction = transactional && !db.inTransaction();
            if (doTransaction) {
                db.beginTransaction();
            }
            try {
                T result = callback.doDbWork(db);
                if (doTransaction) {
                    db.setTransactionSuccessful();
                }
                return result;
            } finally {
                if (doTransaction) {
                    db.endTransaction();
                }
            }
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Moves the database file and the attachment directory to another storage provider.
     */
    public void switchProvider(String newProviderId) throws LormeRelException {
        if (newProviderId == null || newProviderId.equals(mStorageProviderId)) {
            return;
        }
        StorageManager storageManager = StorageManager.getInstance(mContext);
        if (!storageManager.isReady(newProviderId)) {
            throw new UnavailableStorageException("Storage not ready: " + newProviderId);
        }
        mLock.writeLock().lock();
        try {
            closeDb();
            File oldDb = storageManager.getDatabase(mUuid, mStorageProviderId);
            File newDb = storageManager.getDatabase(mUuid, newProviderId);
            File oldAttachments = storageManager.getAttachmentDirectory(mUuid, mStorageProviderId);
            File newAttachments = storageManager.getAttachmentDirectory(mUuid, newProviderId);
            File parent = newDb.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean dbMoved = oldDb.exists();
            if (dbMoved && !oldDb.renameTo(newDb)) {
                openOrCreateDataspace();
                throw new LormeRelException("Unable to move database to " + newDb);
            }
            if (oldAttachments.exists() && !oldAttachments.renameTo(newAttachments)) {
                if (dbMoved) {
                    newDb.renameTo(oldDb);
                }
                openOrCreateDataspace();
                throw new LormeRelException("Unable to move attachments to " + newAttachments);
            }
            mStorageProviderId = newProviderId;
            openOrCreateDataspace();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Closes and deletes the database file and the attachment directory.
     */
    public void delete() throws UnavailableStorageException {
        delete(false);
    }

    /**
     * Deletes the database and opens an empty one with a fresh schema.
     */
    public void recreate() throws UnavailableStorageException {
        delete(true);
    }

    private void delete(boolean recreate) throws UnavailableStorageException {
        mLock.writeLock().lock();
        try {
            closeDb();
            StorageManager storageManager = StorageManager.getInstance(mContext);
            deleteRecursive(storageManager.getAttachmentDirectory(mUuid, mStorageProviderId));
            File databaseFile = getStorageFile();
            SQLiteDatabase.deleteDatabase(databaseFile);
            if (recreate) {
                openOrCreateDataspace();
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    private void closeDb() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
