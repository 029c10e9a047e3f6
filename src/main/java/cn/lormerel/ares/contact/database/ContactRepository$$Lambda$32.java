/*
 * Carries a ContactRepository and one String into a LockableDatabase.DbCallback, so that whoever
 * runs the callback with a SQLiteDatabase reaches ContactRepository._lambda$getFrequentContact$31
 * with both bound values.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ContactRepository$$Lambda$32 implements LockableDatabase.DbCallback {
    private final ContactRepository arg$1;
    private final String arg$2;

    private ContactRepository$$Lambda$32(ContactRepository contactRepository, String value) {
        this.arg$1 = contactRepository;
        this.arg$2 = value;
    }

    /**
     * Returns a fresh callback on each call; the private constructor leaves this as the only way
     * to create one from outside the class.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository contactRepository, String value) {
        return new ContactRepository$$Lambda$32(contactRepository, value);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getFrequentContact$31(this.arg$1, this.arg$2, database);
    }
}
