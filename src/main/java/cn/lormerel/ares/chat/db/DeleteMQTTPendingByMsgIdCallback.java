/*
 * Keeps one message id for ChatLocalStore._lambda$deleteMQTTPendingByMsgId$3, which doDbWork calls
 * with that id and the database it is given.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class DeleteMQTTPendingByMsgIdCallback implements DbCallback {
    private final String msgId;

    private DeleteMQTTPendingByMsgIdCallback(String msgId) {
        this.msgId = msgId;
    }

    public static DbCallback create(String msgId) {
        return new DeleteMQTTPendingByMsgIdCallback(msgId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Nothing is caught here, so a LormeRelException from the target propagates out of
        // doDbWork.
        return ChatLocalStore._lambda$deleteMQTTPendingByMsgId$3(msgId, db);
    }
}
