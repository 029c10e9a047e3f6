package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a source and target send status for a bulk update of each conversation's last send state.
 */
final class UpdateAllChatConversationLastSendStateCallback implements LockableDatabase.DbCallback {
    private final ChatSendStatusEnum fromStatus;
    private final ChatSendStatusEnum toStatus;

    private UpdateAllChatConversationLastSendStateCallback(ChatSendStatusEnum fromStatus, ChatSendStatusEnum toStatus) {
        this.fromStatus = fromStatus;
        this.toStatus = toStatus;
    }

    public static LockableDatabase.DbCallback create(ChatSendStatusEnum fromStatus, ChatSendStatusEnum toStatus) {
        return new UpdateAllChatConversationLastSendStateCallback(fromStatus, toStatus);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The order matters: fromStatus comes before toStatus, and reversing them inverts the
        // update.
        return ChatLocalStore._lambda$updateAllChatConversationLastSendState$69(fromStatus, toStatus, db);
    }
}
