/*
 * Holds a repository and two lists until doDbWork is called, then passes all three with the
 * supplied SQLiteDatabase to ContactRepository's send-count helper and returns its result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

final class BatchUpgradeSendCountCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final List list1;
    private final List list2;

    /**
     * list1 and list2 are positional: they reach the helper in constructor order, so swapping the
     * factory arguments swaps them in the helper call too.
     */
    private BatchUpgradeSendCountCallback(ContactRepository repository, List list1, List list2) {
        this.repository = repository;
        this.list1 = list1;
        this.list2 = list2;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, List list1, List list2) {
        return new BatchUpgradeSendCountCallback(repository, list1, list2);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$batchUpgradeSendCount$17(repository, list1, list2, database);
    }
}
