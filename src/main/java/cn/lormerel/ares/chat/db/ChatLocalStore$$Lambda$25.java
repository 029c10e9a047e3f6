/*
 * Keeps a single String as a LockableDatabase.DbCallback. On doDbWork it calls the static
 * ChatLocalStore._lambda$cleanConversationAtNotify$24 with that String and the passed
 * SQLiteDatabase, returning its result as an Object.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$25 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ChatLocalStore$$Lambda$25(String str) {
        this.arg$1 = str;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str) {
        return new ChatLocalStore$$Lambda$25(str);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$cleanConversationAtNotify$24(this.arg$1, database);
    }
}
