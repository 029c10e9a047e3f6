/*
 * Captures a repository and a list when built, then on doDbWork forwards them with the supplied
 * SQLiteDatabase to ContactRepository's group-contact insert helper, returning whatever that
 * helper returns.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

final class BatchInsertGroupContactsIgnoreConflictCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final List list;

    private BatchInsertGroupContactsIgnoreConflictCallback(ContactRepository repository, List list) {
        this.repository = repository;
        this.list = list;
    }

    /**
     * Each call builds a new callback; the list is kept by reference, so later changes to it
     * before doDbWork runs reach the helper.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, List list) {
        return new BatchInsertGroupContactsIgnoreConflictCallback(repository, list);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$batchInsertGroupContactsIgnoreConflict$12(repository, list, database);
    }
}
