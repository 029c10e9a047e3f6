/*
 * Stores a message id with new content text, then passes both and the database to
 * ChatLocalStore._lambda$updateChatMessageContent$34 in doDbWork.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateChatMessageContentCallback implements DbCallback {
    private final String messageId;
    private final String content;

    private UpdateChatMessageContentCallback(String messageId, String content) {
        this.messageId = messageId;
        this.content = content;
    }

    /**
     * The order is messageId, then content; both are String, so a swap would compile unnoticed and
     * reach the target reversed.
     */
    public static DbCallback create(String messageId, String content) {
        return new UpdateChatMessageContentCallback(messageId, content);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$updateChatMessageContent$34(messageId, content, db);
    }
}
