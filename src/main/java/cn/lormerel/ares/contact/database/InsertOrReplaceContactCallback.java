/*
 * Stores a repository and a ContactInfo and, when doDbWork runs, hands them with the supplied
 * SQLiteDatabase to ContactRepository's insert-or-replace helper, returning its result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class InsertOrReplaceContactCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final ContactInfo info;

    /**
     * The ContactInfo is held by reference, so edits made to it before doDbWork runs are what the
     * helper sees.
     */
    private InsertOrReplaceContactCallback(ContactRepository repository, ContactInfo info) {
        this.repository = repository;
        this.info = info;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, ContactInfo info) {
        return new InsertOrReplaceContactCallback(repository, info);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$insertOrReplaceContact$19(repository, info, database);
    }
}
