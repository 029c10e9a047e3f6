/*
 * Wraps one String in a LockableDatabase.DbCallback that, when run, hands it and the supplied
 * SQLiteDatabase to ContactRepository._lambda$deleteContact$6; no repository instance is captured,
 * because the target call takes none.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ContactRepository$$Lambda$7 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ContactRepository$$Lambda$7(String value) {
        this.arg$1 = value;
    }

    /**
     * A new callback is created on every call.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(String value) {
        return new ContactRepository$$Lambda$7(value);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        // Any LormeRelException from the body propagates unchanged to the database caller.
        return ContactRepository._lambda$deleteContact$6(this.arg$1, database);
    }
}
