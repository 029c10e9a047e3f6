/*
 * Captures one String in a LockableDatabase.DbCallback. doDbWork forwards it and the supplied
 * SQLiteDatabase to the static ChatLocalStore._lambda$isChatMessageExists$15 and returns that
 * result unchanged; nothing else is kept.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$16 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ChatLocalStore$$Lambda$16(String str) {
        this.arg$1 = str;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str) {
        return new ChatLocalStore$$Lambda$16(str);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$isChatMessageExists$15(this.arg$1, database);
    }
}
