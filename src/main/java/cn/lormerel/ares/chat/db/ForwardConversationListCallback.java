package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Stateless, so one shared instance is reused and is safe to hand to concurrent callers.
 */
final class ForwardConversationListCallback implements LockableDatabase.DbCallback {
    private static final ForwardConversationListCallback INSTANCE = new ForwardConversationListCallback();

    private ForwardConversationListCallback() {
    }

    public static LockableDatabase.DbCallback create() {
        return INSTANCE;
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The query depends only on the database passed in by LockableDatabase.
        return ChatLocalStore._lambda$listForwardConversation$65(db);
    }
}
