package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a source and target send status for a bulk status change; neither value is null-checked
 * here.
 */
final class UpdateAllChatMessageSendStateCallback implements LockableDatabase.DbCallback {
    private final ChatSendStatusEnum fromStatus;
    private final ChatSendStatusEnum toStatus;

    private UpdateAllChatMessageSendStateCallback(ChatSendStatusEnum fromStatus, ChatSendStatusEnum toStatus) {
        this.fromStatus = fromStatus;
        this.toStatus = toStatus;
    }

    public static LockableDatabase.DbCallback create(ChatSendStatusEnum fromStatus, ChatSendStatusEnum toStatus) {
        return new UpdateAllChatMessageSendStateCallback(fromStatus, toStatus);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The order matters: fromStatus comes before toStatus, and swapping them would reverse the
        // transition.
        return ChatLocalStore._lambda$updateAllChatMessageSendState$68(fromStatus, toStatus, db);
    }
}
