/*
 * Holds a repository, a string and a string array, then on doDbWork passes all three with the
 * supplied SQLiteDatabase to ContactRepository's multi-contact helper and returns its result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class GetContactsCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final String value;
    private final String[] values;

    /**
     * The array is kept by reference, so writing to it after the factory call changes what the
     * helper later receives.
     */
    private GetContactsCallback(ContactRepository repository, String value, String[] values) {
        this.repository = repository;
        this.value = value;
        this.values = values;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, String value, String[] values) {
        return new GetContactsCallback(repository, value, values);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getContacts$25(repository, value, values, database);
    }
}
