/*
 * Holds a message id and an attachment id and forwards both, with the database, to
 * ChatLocalStore._lambda$updateChatMessageAttachmentId$33 when doDbWork runs.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateChatMessageAttachmentIdCallback implements DbCallback {
    private final String messageId;
    private final String attachmentId;

    private UpdateChatMessageAttachmentIdCallback(String messageId, String attachmentId) {
        this.messageId = messageId;
        this.attachmentId = attachmentId;
    }

    /**
     * Both parameters are String, so the compiler would not flag them if swapped; pass messageId
     * first and attachmentId second, as the forwarded call does too.
     */
    public static DbCallback create(String messageId, String attachmentId) {
        return new UpdateChatMessageAttachmentIdCallback(messageId, attachmentId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$updateChatMessageAttachmentId$33(messageId, attachmentId, db);
    }
}
