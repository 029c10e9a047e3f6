package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

/**
 * Binds the store, a boolean option and a caller-owned list; the list is held by reference, not
 * copied.
 */
final class ListLocalConversationCallback implements LockableDatabase.DbCallback {
    private final ChatLocalStore store;
    private final boolean flag;
    private final List list;

    private ListLocalConversationCallback(ChatLocalStore store, boolean flag, List list) {
        this.store = store;
        this.flag = flag;
        this.list = list;
    }

    public static LockableDatabase.DbCallback create(ChatLocalStore store, boolean flag, List list) {
        return new ListLocalConversationCallback(store, flag, list);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The parameter order, store then flag then list, matches the store method's signature.
        return ChatLocalStore._lambda$listLocalConversation$6(store, flag, list, db);
    }
}
