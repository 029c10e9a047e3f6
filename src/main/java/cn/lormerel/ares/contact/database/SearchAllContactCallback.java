/*
 * Captures a repository and a search string, then on doDbWork forwards them with the supplied
 * SQLiteDatabase to ContactRepository's search helper and returns its result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class SearchAllContactCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final String value;

    /**
     * The string is stored as given; no trimming or null check happens before the helper sees it.
     */
    private SearchAllContactCallback(ContactRepository repository, String value) {
        this.repository = repository;
        this.value = value;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, String value) {
        return new SearchAllContactCallback(repository, value);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$searchAllContact$27(repository, value, database);
    }
}
