/*
 * Binds a repository and one string to a callback whose doDbWork passes them, with the supplied
 * SQLiteDatabase, to ContactRepository's EIS-node helper and returns its result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class GetEisNodesCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final String value;

    private GetEisNodesCallback(ContactRepository repository, String value) {
        this.repository = repository;
        this.value = value;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, String value) {
        return new GetEisNodesCallback(repository, value);
    }

    /**
     * A LormeRelException raised by the helper is not caught here and reaches the caller of
     * doDbWork.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getEISNodes$0(repository, value, database);
    }
}
