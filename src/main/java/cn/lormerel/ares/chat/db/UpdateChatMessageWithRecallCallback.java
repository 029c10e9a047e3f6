/*
 * Wraps one ChatMessage and, when doDbWork runs, returns the result of
 * ChatLocalStore._lambda$updateChatMessageWithRecall$35 for that message and the database.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateChatMessageWithRecallCallback implements DbCallback {
    /**
     * The caller's own object is kept, so the target sees its state as of doDbWork, not as of
     * create.
     */
    private final ChatMessage message;

    private UpdateChatMessageWithRecallCallback(ChatMessage message) {
        this.message = message;
    }

    public static DbCallback create(ChatMessage message) {
        return new UpdateChatMessageWithRecallCallback(message);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$updateChatMessageWithRecall$35(message, db);
    }
}
