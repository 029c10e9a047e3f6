/*
 * Defers a same-domain contact lookup: the factory stores a repository and two strings, and
 * doDbWork forwards them with the supplied SQLiteDatabase to a static ContactRepository helper,
 * returning its result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class GetSameDomainContactsCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final String value1;
    private final String value2;

    private GetSameDomainContactsCallback(ContactRepository repository, String value1, String value2) {
        this.repository = repository;
        this.value1 = value1;
        this.value2 = value2;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, String value1, String value2) {
        return new GetSameDomainContactsCallback(repository, value1, value2);
    }

    /**
     * The two strings reach the helper in the order they were given to the factory, value1 before
     * value2.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getSameDomainContacts$2(repository, value1, value2, database);
    }
}
