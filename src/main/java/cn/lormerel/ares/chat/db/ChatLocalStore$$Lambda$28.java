/*
 * Wraps a single String in a LockableDatabase.DbCallback. doDbWork forwards it and the supplied
 * SQLiteDatabase to the static ChatLocalStore._lambda$getDraftParam$27 and returns that result
 * unchanged, without a store instance.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$28 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ChatLocalStore$$Lambda$28(String str) {
        this.arg$1 = str;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str) {
        return new ChatLocalStore$$Lambda$28(str);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$getDraftParam$27(this.arg$1, database);
    }
}
