/*
 * Wraps a single String in a LockableDatabase.DbCallback. doDbWork sends it, with the
 * SQLiteDatabase it receives, to the static ChatLocalStore._lambda$getChatAttachmentByMD5$13 and
 * returns that result; no store instance is held.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$14 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ChatLocalStore$$Lambda$14(String str) {
        this.arg$1 = str;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str) {
        return new ChatLocalStore$$Lambda$14(str);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$getChatAttachmentByMD5$13(this.arg$1, database);
    }
}
