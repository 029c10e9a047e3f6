/*
 * Holds one message id and, when doDbWork runs, hands that id and the given SQLiteDatabase to
 * ChatLocalStore._lambda$deleteChatMessageByMsgId$37.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class DeleteChatMessageByMsgIdCallback implements DbCallback {
    private final String msgId;

    private DeleteChatMessageByMsgIdCallback(String msgId) {
        this.msgId = msgId;
    }

    public static DbCallback create(String msgId) {
        return new DeleteChatMessageByMsgIdCallback(msgId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Returns the target's result unchanged; a LormeRelException it throws is not caught here
        // and reaches whoever ran the callback.
        return ChatLocalStore._lambda$deleteChatMessageByMsgId$37(msgId, db);
    }
}
