/*
 * Wraps one String in a LockableDatabase.DbCallback whose doDbWork passes it, with the
 * SQLiteDatabase given by the caller, to ContactRepository._lambda$deleteContactReal$7 and returns
 * whatever that yields; no ContactRepository is bound.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ContactRepository$$Lambda$8 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ContactRepository$$Lambda$8(String value) {
        this.arg$1 = value;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String value) {
        return new ContactRepository$$Lambda$8(value);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$deleteContactReal$7(this.arg$1, database);
    }
}
