/*
 * Wraps an EIS batch update as a database callback: the repository and list captured by the
 * factory are passed, together with the SQLiteDatabase given to doDbWork, to a static
 * ContactRepository helper.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

final class BatchUpdateContactEisCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final List list;

    private BatchUpdateContactEisCallback(ContactRepository repository, List list) {
        this.repository = repository;
        this.list = list;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, List list) {
        return new BatchUpdateContactEisCallback(repository, list);
    }

    /**
     * The helper's return value and any LormeRelException it throws pass straight through to the
     * caller.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$batchUpdateContactEIS$10(repository, list, database);
    }
}
