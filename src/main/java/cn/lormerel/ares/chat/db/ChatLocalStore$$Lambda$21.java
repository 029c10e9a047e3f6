/*
 * Wraps two Strings in a LockableDatabase.DbCallback. doDbWork passes them and the SQLiteDatabase
 * to the static ChatLocalStore._lambda$updateConversationLastMessageContent$20 and returns that
 * result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$21 implements LockableDatabase.DbCallback {
    /**
     * Both fields are Strings, so only position keeps them apart: arg$1 goes first and arg$2
     * second to the target method.
     */
    private final String arg$1;
    private final String arg$2;

    private ChatLocalStore$$Lambda$21(String str, String str2) {
        this.arg$1 = str;
        this.arg$2 = str2;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str, String str2) {
        return new ChatLocalStore$$Lambda$21(str, str2);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$updateConversationLastMessageContent$20(this.arg$1, this.arg$2, database);
    }
}
