package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

/**
 * Holds the caller's list by reference, not a copy, so changes the caller makes before doDbWork
 * runs are seen by the query.
 */
final class AllLocalConversationCallback implements LockableDatabase.DbCallback {
    private final List list;

    private AllLocalConversationCallback(List list) {
        this.list = list;
    }

    public static LockableDatabase.DbCallback create(List list) {
        return new AllLocalConversationCallback(list);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The same list object goes to the store method, which may read or fill it.
        return ChatLocalStore._lambda$getAllLocalConversation$5(list, db);
    }
}
