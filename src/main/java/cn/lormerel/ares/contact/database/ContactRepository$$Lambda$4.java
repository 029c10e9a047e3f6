/*
 * Defers a call to ContactRepository._lambda$getImportantContact$3 by storing the repository and
 * one String in a LockableDatabase.DbCallback, to be run once a SQLiteDatabase is supplied through
 * doDbWork.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ContactRepository$$Lambda$4 implements LockableDatabase.DbCallback {
    private final ContactRepository arg$1;
    private final String arg$2;

    private ContactRepository$$Lambda$4(ContactRepository contactRepository, String value) {
        this.arg$1 = contactRepository;
        this.arg$2 = value;
    }

    /**
     * Builds a new instance per call; the bound fields are final, so one callback always forwards
     * the same pair.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository contactRepository, String value) {
        return new ContactRepository$$Lambda$4(contactRepository, value);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getImportantContact$3(this.arg$1, this.arg$2, database);
    }
}
