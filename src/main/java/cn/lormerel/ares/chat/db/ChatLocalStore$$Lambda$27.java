/*
 * Holds one String as a LockableDatabase.DbCallback. doDbWork passes it and the given
 * SQLiteDatabase to the static ChatLocalStore._lambda$getAllMessagesCount$26 and returns the
 * result as an Object, with nothing else captured.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$27 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ChatLocalStore$$Lambda$27(String str) {
        this.arg$1 = str;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str) {
        return new ChatLocalStore$$Lambda$27(str);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$getAllMessagesCount$26(this.arg$1, database);
    }
}
