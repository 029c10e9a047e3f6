/*
 * Runs ContactRepository's EIS-data existence helper against whatever SQLiteDatabase doDbWork is
 * given, with no other input.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ExistsEisDataCallback implements LockableDatabase.DbCallback{
    /**
     * With no fields to vary, one shared instance serves every factory call instead of a new
     * object each time.
     */
    private static final ExistsEisDataCallback instance = new ExistsEisDataCallback();

    private ExistsEisDataCallback() {
    }

    public static LockableDatabase.DbCallback lambdaFactory$() {
        return instance;
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$existsEisData$28(database);
    }
}
