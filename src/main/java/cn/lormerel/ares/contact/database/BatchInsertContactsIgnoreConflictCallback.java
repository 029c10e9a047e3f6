/*
 * Defers a batch contact insert until a database is supplied: the factory captures a repository
 * and a list, and doDbWork hands both, plus the given SQLiteDatabase, to a static
 * ContactRepository helper and returns its result unchanged.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

final class BatchInsertContactsIgnoreConflictCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final List list;

    /**
     * Private, so the factory is the only way to build one.
     */
    private BatchInsertContactsIgnoreConflictCallback(ContactRepository repository, List list) {
        this.repository = repository;
        this.list = list;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, List list) {
        return new BatchInsertContactsIgnoreConflictCallback(repository, list);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$batchInsertContactsIgnoreConflict$11(repository, list, database);
    }
}
