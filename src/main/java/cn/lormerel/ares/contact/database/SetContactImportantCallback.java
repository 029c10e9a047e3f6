/*
 * Holds a string and a boolean and, when doDbWork runs, passes both with the supplied
 * SQLiteDatabase to ContactRepository's set-important helper, returning its result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class SetContactImportantCallback implements LockableDatabase.DbCallback{
    private final String value;
    private final boolean flag;

    /**
     * The boolean is captured by value at construction, so each callback keeps the flag it was
     * built with.
     */
    private SetContactImportantCallback(String value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String value, boolean flag) {
        return new SetContactImportantCallback(value, flag);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$setContactImportant$16(value, flag, database);
    }
}
