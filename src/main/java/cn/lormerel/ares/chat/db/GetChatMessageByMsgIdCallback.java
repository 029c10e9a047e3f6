/*
 * Holds a message id and returns, from doDbWork, the result of
 * ChatLocalStore._lambda$getChatMessageByMsgId$38 called with that id and the database.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class GetChatMessageByMsgIdCallback implements DbCallback {
    private final String msgId;

    private GetChatMessageByMsgIdCallback(String msgId) {
        this.msgId = msgId;
    }

    /**
     * This is the sole factory; the private constructor forces every instance to be built through
     * this method.
     */
    public static DbCallback create(String msgId) {
        return new GetChatMessageByMsgIdCallback(msgId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$getChatMessageByMsgId$38(msgId, db);
    }
}
