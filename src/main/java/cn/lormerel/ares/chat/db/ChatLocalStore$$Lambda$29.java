/*
 * Wraps two Strings in a LockableDatabase.DbCallback. doDbWork passes them, then the
 * SQLiteDatabase, to the static ChatLocalStore._lambda$updateChatDraft$28 and returns its result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$29 implements LockableDatabase.DbCallback {
    /**
     * Same type, so order alone decides the mapping: arg$1 is the first argument and arg$2 the
     * second.
     */
    private final String arg$1;
    private final String arg$2;

    private ChatLocalStore$$Lambda$29(String str, String str2) {
        this.arg$1 = str;
        this.arg$2 = str2;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str, String str2) {
        return new ChatLocalStore$$Lambda$29(str, str2);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$updateChatDraft$28(this.arg$1, this.arg$2, database);
    }
}
