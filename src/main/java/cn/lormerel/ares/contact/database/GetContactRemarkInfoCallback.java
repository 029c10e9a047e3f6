/*
 * Stores a repository and one string, and on doDbWork passes them with the supplied SQLiteDatabase
 * to ContactRepository's remark-info helper, returning that helper's result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class GetContactRemarkInfoCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final String value;

    private GetContactRemarkInfoCallback(ContactRepository repository, String value) {
        this.repository = repository;
        this.value = value;
    }

    /**
     * Each call yields a new callback, so callbacks made for different strings do not share state.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, String value) {
        return new GetContactRemarkInfoCallback(repository, value);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getContactRemarkInfo$26(repository, value, database);
    }
}
