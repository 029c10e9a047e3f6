package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a notify state and conversation id for an update of the group unread notify setting;
 * neither value is checked here.
 */
final class UpdateConversationGroupUnreadNotifyStateCallback implements LockableDatabase.DbCallback {
    private final int state;
    private final String conversationId;

    private UpdateConversationGroupUnreadNotifyStateCallback(int state, String conversationId) {
        this.state = state;
        this.conversationId = conversationId;
    }

    public static LockableDatabase.DbCallback create(int state, String conversationId) {
        return new UpdateConversationGroupUnreadNotifyStateCallback(state, conversationId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The argument order is state then conversation id; swapping the parameters in create
        // would still compile only if the types were changed.
        return ChatLocalStore._lambda$updateConversationGroupUnreadNotifyState$61(state, conversationId, db);
    }
}
