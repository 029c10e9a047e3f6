/*
 * Captures a repository and two strings, then forwards them with the supplied SQLiteDatabase to
 * ContactRepository's single-contact helper when doDbWork runs, returning the helper's result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class GetContactCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final String value1;
    private final String value2;

    /**
     * value1 and value2 keep their order all the way to the helper, so the factory arguments must
     * be given in the order the helper expects.
     */
    private GetContactCallback(ContactRepository repository, String value1, String value2) {
        this.repository = repository;
        this.value1 = value1;
        this.value2 = value2;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, String value1, String value2) {
        return new GetContactCallback(repository, value1, value2);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getContact$24(repository, value1, value2, database);
    }
}
