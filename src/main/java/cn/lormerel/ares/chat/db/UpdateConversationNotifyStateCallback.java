package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a notify state and conversation id for a later update; the int state is forwarded without
 * any range check.
 */
final class UpdateConversationNotifyStateCallback implements LockableDatabase.DbCallback {
    private final int state;
    private final String conversationId;

    private UpdateConversationNotifyStateCallback(int state, String conversationId) {
        this.state = state;
        this.conversationId = conversationId;
    }

    public static LockableDatabase.DbCallback create(int state, String conversationId) {
        return new UpdateConversationNotifyStateCallback(state, conversationId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The result and any LormeRelException come straight from the store method.
        return ChatLocalStore._lambda$updateConversationNotifyState$62(state, conversationId, db);
    }
}
