package cn.lormerel.ares.framework.db;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.lormerel.ares.framework.LormeRelException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An account database is created, upgraded on open, works in transactions and can be deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LockableDatabaseTest {

    /** Version 1 creates the table; version 2 adds a column to what is there. */
    private static class Schema implements LockableDatabase.SchemaDefinition {
        final int version;
        int upgrades;

        Schema(int version) {
            this.version = version;
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public void doDbUpgrade(SQLiteDatabase db) {
            upgrades++;
            if (db.getVersion() < 1) {
                db.execSQL("CREATE TABLE mail (subject TEXT)");
            }
            if (db.getVersion() < 2 && version >= 2) {
                db.execSQL("ALTER TABLE mail ADD COLUMN flagged INTEGER DEFAULT 0");
            }
            db.setVersion(version);
        }
    }

    private static LockableDatabase open(Schema schema) throws LormeRelException {
        LockableDatabase db = new LockableDatabase(RuntimeEnvironment.getApplication(), "acc.mail", schema);
        db.setStorageProviderId(StorageManager.INTERNAL_STORAGE);
        db.open();
        return db;
    }

    private static long count(LockableDatabase db, final String where) throws LormeRelException {
        return db.execute(false, new LockableDatabase.DbCallback<Long>() {
            @Override
            public Long doDbWork(SQLiteDatabase sdb) {
                Cursor c = sdb.rawQuery("SELECT COUNT(*) FROM mail WHERE " + where, null);
                try {
                    c.moveToFirst();
                    return c.getLong(0);
                } finally {
                    c.close();
                }
            }
        });
    }

    @Test
    public void createThenUpgradeKeepsRowsAndFailedWorkRollsBack() throws Exception {
        Schema v1 = new Schema(1);
        LockableDatabase db = open(v1);
        db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase sdb) {
                ContentValues cv = new ContentValues();
                cv.put("subject", "hello");
                sdb.insert("mail", null, cv);
                return null;
            }
        });
        open(v1);
        assertEquals(1, v1.upgrades);

        Schema v2 = new Schema(2);
        db = open(v2);
        assertEquals(1, v2.upgrades);
        assertEquals(1, count(db, "subject = 'hello' AND flagged = 0"));

        try {
            db.execute(true, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase sdb) throws LormeRelException {
                    sdb.execSQL("DELETE FROM mail");
                    throw new LormeRelException("disk full");
                }
            });
            fail();
        } catch (LormeRelException expected) {
            assertEquals("disk full", expected.getMessage());
        }
        assertEquals(1, count(db, "1"));

        assertTrue(db.getStorageFile().exists());
        db.delete();
        assertFalse(db.getStorageFile().exists());
    }
}
