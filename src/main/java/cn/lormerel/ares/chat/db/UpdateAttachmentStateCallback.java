/*
 * Binds a ChatAttachmentStateEnum value to an attachment id and, on doDbWork, passes state, id and
 * database in that order to ChatLocalStore._lambda$updateAttachmentStateByAttchmentId$31.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateAttachmentStateCallback implements DbCallback {
    /**
     * The field is typed as the enum, so only its constants or null can be stored; no other state
     * value can reach the target through this class.
     */
    private final ChatAttachmentStateEnum attachmentState;
    private final String attachmentId;

    private UpdateAttachmentStateCallback(ChatAttachmentStateEnum attachmentState, String attachmentId) {
        this.attachmentState = attachmentState;
        this.attachmentId = attachmentId;
    }

    public static DbCallback create(ChatAttachmentStateEnum attachmentState, String attachmentId) {
        return new UpdateAttachmentStateCallback(attachmentState, attachmentId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$updateAttachmentStateByAttchmentId$31(attachmentState, attachmentId, db);
    }
}
