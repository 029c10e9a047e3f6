/*
 * Captures a repository and a string so that a later doDbWork call can run ContactRepository's
 * group-contact-to-EIS-node helper on the supplied SQLiteDatabase, returning its result unchanged.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class GetGroupContactToEisNodesCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final String value;

    /**
     * Fields are final and set only here, and both are immutable types, so a callback's inputs
     * cannot change between construction and doDbWork.
     */
    private GetGroupContactToEisNodesCallback(ContactRepository repository, String value) {
        this.repository = repository;
        this.value = value;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, String value) {
        return new GetGroupContactToEisNodesCallback(repository, value);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getGroupContactToEISNodes$1(repository, value, database);
    }
}
