/*
 * Packages a ContactRepository and two Strings as a LockableDatabase.DbCallback, whose doDbWork
 * forwards them with the caller's SQLiteDatabase to
 * ContactRepository._lambda$getContactsExcludeDomain$5 and returns that result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ContactRepository$$Lambda$6 implements LockableDatabase.DbCallback {
    private final ContactRepository arg$1;
    private final String arg$2;
    private final String arg$3;

    private ContactRepository$$Lambda$6(ContactRepository contactRepository, String first, String second) {
        this.arg$1 = contactRepository;
        this.arg$2 = first;
        this.arg$3 = second;
    }

    /**
     * The two Strings are stored as arg$2 and arg$3 in parameter order, which doDbWork keeps when
     * forwarding, so swapping the arguments here swaps them at the target.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository contactRepository, String first, String second) {
        return new ContactRepository$$Lambda$6(contactRepository, first, second);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getContactsExcludeDomain$5(this.arg$1, this.arg$2, this.arg$3, database);
    }
}
