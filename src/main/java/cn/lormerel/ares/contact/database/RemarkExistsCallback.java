/*
 * Holds one string and, on doDbWork, asks ContactRepository's remark-exists helper about it using
 * the supplied SQLiteDatabase.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class RemarkExistsCallback implements LockableDatabase.DbCallback{
    private final String value;

    private RemarkExistsCallback(String value) {
        this.value = value;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String value) {
        return new RemarkExistsCallback(value);
    }

    /**
     * The helper receives no repository, only the string and the database, and its result is
     * returned unchanged.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$remarkExists$22(value, database);
    }
}
