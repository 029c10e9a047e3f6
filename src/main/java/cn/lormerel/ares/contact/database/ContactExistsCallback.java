/*
 * Holds one string and, when doDbWork runs, asks ContactRepository's contact-exists helper about
 * it using the supplied SQLiteDatabase, returning the helper's result as an Object.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ContactExistsCallback implements LockableDatabase.DbCallback{
    private final String value;

    private ContactExistsCallback(String value) {
        this.value = value;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String value) {
        return new ContactExistsCallback(value);
    }

    /**
     * No repository is involved; the string and the database are the helper's only inputs.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$contactExists$23(value, database);
    }
}
