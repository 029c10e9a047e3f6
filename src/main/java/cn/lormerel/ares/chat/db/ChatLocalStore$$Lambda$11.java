/*
 * Holds a ChatLocalStore, an int, a String and a raw List as a LockableDatabase.DbCallback.
 * doDbWork forwards them in that order, with the SQLiteDatabase last, to
 * ChatLocalStore._lambda$listLocalChatMessage$10 and returns its result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

final class ChatLocalStore$$Lambda$11 implements LockableDatabase.DbCallback {
    private final ChatLocalStore arg$1;
    private final int arg$2;
    private final String arg$3;
    /**
     * Raw List, so element types are not checked here; the reference is stored as given, not
     * copied, so changes the caller makes before doDbWork runs are seen by the target.
     */
    private final List arg$4;

    private ChatLocalStore$$Lambda$11(ChatLocalStore chatLocalStore, int i, String str, List list) {
        this.arg$1 = chatLocalStore;
        this.arg$2 = i;
        this.arg$3 = str;
        this.arg$4 = list;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ChatLocalStore chatLocalStore, int i, String str, List list) {
        return new ChatLocalStore$$Lambda$11(chatLocalStore, i, str, list);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$listLocalChatMessage$10(this.arg$1, this.arg$2, this.arg$3, this.arg$4, database);
    }
}
