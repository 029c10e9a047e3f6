/*
 * Wraps a single contact insert: the factory stores a repository and a ContactInfo, and doDbWork
 * passes them with the supplied SQLiteDatabase to a static ContactRepository helper.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class InsertContactCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final ContactInfo info;

    private InsertContactCallback(ContactRepository repository, ContactInfo info) {
        this.repository = repository;
        this.info = info;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, ContactInfo info) {
        return new InsertContactCallback(repository, info);
    }

    /**
     * The helper's result is returned as is, and any LormeRelException it throws is left to
     * propagate.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$insertContact$20(repository, info, database);
    }
}
