/*
 * Holds a captured string as a LockableDatabase.DbCallback; when doDbWork is called with a
 * SQLiteDatabase, it passes that string and the database to
 * ChatLocalStore._lambda$getChatConversationByPeerId$7 and returns its result unchanged.
 * lambdaFactory$ makes a new instance on every call.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$8 implements LockableDatabase.DbCallback {
    private final String arg$1;

    private ChatLocalStore$$Lambda$8(String str) {
        this.arg$1 = str;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str) {
        return new ChatLocalStore$$Lambda$8(str);
    }

    @Override
    public Object doDbWork(SQLiteDatabase sQLiteDatabase) throws LormeRelException {
        return ChatLocalStore._lambda$getChatConversationByPeerId$7(this.arg$1, sQLiteDatabase);
    }
}
