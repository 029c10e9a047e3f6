/*
 * Defers a contact-info read: a repository and two strings are stored by the factory and handed,
 * with the SQLiteDatabase passed to doDbWork, to a static ContactRepository helper whose result is
 * returned unchanged.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class GetContactInfoCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final String value1;
    private final String value2;

    private GetContactInfoCallback(ContactRepository repository, String value1, String value2) {
        this.repository = repository;
        this.value1 = value1;
        this.value2 = value2;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, String value1, String value2) {
        return new GetContactInfoCallback(repository, value1, value2);
    }

    /**
     * The strings are forwarded without any null or emptiness check in this class.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getContactInfo$18(repository, value1, value2, database);
    }
}
