/*
 * Wraps one String in a LockableDatabase.DbCallback. doDbWork forwards it and the supplied
 * SQLiteDatabase to the static ChatLocalStore._lambda$markConversationAsRead$23 and returns the
 * result unchanged, holding no other state.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$24 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ChatLocalStore$$Lambda$24(String str) {
        this.arg$1 = str;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str) {
        return new ChatLocalStore$$Lambda$24(str);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$markConversationAsRead$23(this.arg$1, database);
    }
}
