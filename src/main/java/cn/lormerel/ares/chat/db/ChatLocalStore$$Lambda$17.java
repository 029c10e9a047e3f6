/*
 * Keeps one String as a LockableDatabase.DbCallback. doDbWork hands it and the passed
 * SQLiteDatabase to the static ChatLocalStore._lambda$isConversationDelete$16 and returns the
 * result as an Object, without any store instance.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$17 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ChatLocalStore$$Lambda$17(String str) {
        this.arg$1 = str;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str) {
        return new ChatLocalStore$$Lambda$17(str);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$isConversationDelete$16(this.arg$1, database);
    }
}
