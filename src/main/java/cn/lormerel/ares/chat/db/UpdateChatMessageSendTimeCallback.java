package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a send time and message id for a later update; the long time is forwarded without checks.
 */
final class UpdateChatMessageSendTimeCallback implements LockableDatabase.DbCallback {
    private final long time;
    private final String messageId;

    private UpdateChatMessageSendTimeCallback(long time, String messageId) {
        this.time = time;
        this.messageId = messageId;
    }

    public static LockableDatabase.DbCallback create(long time, String messageId) {
        return new UpdateChatMessageSendTimeCallback(time, messageId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The argument order is time then message id, matching the store method.
        return ChatLocalStore._lambda$updateChatMessageSendTime$72(time, messageId, db);
    }
}
