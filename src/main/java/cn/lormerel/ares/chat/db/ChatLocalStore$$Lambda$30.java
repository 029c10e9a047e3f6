/*
 * Wraps two Strings in a LockableDatabase.DbCallback. doDbWork hands them, with the SQLiteDatabase
 * last, to the static ChatLocalStore._lambda$updateDraftAtParam$29 and returns its result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$30 implements LockableDatabase.DbCallback {
    /**
     * Both are Strings, so only position keeps them apart: arg$1 goes first and arg$2 second.
     */
    private final String arg$1;
    private final String arg$2;

    private ChatLocalStore$$Lambda$30(String str, String str2) {
        this.arg$1 = str;
        this.arg$2 = str2;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str, String str2) {
        return new ChatLocalStore$$Lambda$30(str, str2);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$updateDraftAtParam$29(this.arg$1, this.arg$2, database);
    }
}
