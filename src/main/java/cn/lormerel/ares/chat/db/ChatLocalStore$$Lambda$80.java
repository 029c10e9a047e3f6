/*
 * Supplies a stateless LockableDatabase.DbCallback whose doDbWork hands the given SQLiteDatabase
 * to ChatLocalStore._lambda$cleanAllData$79 and returns its result; lambdaFactory$ always returns
 * the one shared instance created when the class initializes.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$80 implements LockableDatabase.DbCallback {
    private static final ChatLocalStore$$Lambda$80 instance = new ChatLocalStore$$Lambda$80();

    private ChatLocalStore$$Lambda$80() {
    }

    public static LockableDatabase.DbCallback lambdaFactory$() {
        return instance;
    }

    @Override
    public Object doDbWork(SQLiteDatabase sQLiteDatabase) throws LormeRelException {
        return ChatLocalStore._lambda$cleanAllData$79(sQLiteDatabase);
    }
}
