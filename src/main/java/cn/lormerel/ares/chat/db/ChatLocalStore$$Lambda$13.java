/*
 * Wraps one String in a LockableDatabase.DbCallback. doDbWork passes it and the supplied
 * SQLiteDatabase to the static ChatLocalStore._lambda$getChatAttachmentById$12 and returns that
 * result, so no ChatLocalStore instance is captured.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$13 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ChatLocalStore$$Lambda$13(String str) {
        this.arg$1 = str;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str) {
        return new ChatLocalStore$$Lambda$13(str);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$getChatAttachmentById$12(this.arg$1, database);
    }
}
