/*
 * Carries a ChatLocalStore, an int, a String, a long and a raw List as a
 * LockableDatabase.DbCallback. doDbWork passes them, then the SQLiteDatabase, to
 * ChatLocalStore._lambda$listLocalChatMessage$11 and returns its result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

final class ChatLocalStore$$Lambda$12 implements LockableDatabase.DbCallback {
    private final ChatLocalStore arg$1;
    private final int arg$2;
    private final String arg$3;
    /**
     * doDbWork passes fields by position, so this order must stay in step with the parameter list
     * of _lambda$listLocalChatMessage$11.
     */
    private final long arg$4;
    private final List arg$5;

    private ChatLocalStore$$Lambda$12(ChatLocalStore chatLocalStore, int i, String str, long j, List list) {
        this.arg$1 = chatLocalStore;
        this.arg$2 = i;
        this.arg$3 = str;
        this.arg$4 = j;
        this.arg$5 = list;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ChatLocalStore chatLocalStore, int i, String str, long j, List list) {
        return new ChatLocalStore$$Lambda$12(chatLocalStore, i, str, j, list);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$listLocalChatMessage$11(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, database);
    }
}
