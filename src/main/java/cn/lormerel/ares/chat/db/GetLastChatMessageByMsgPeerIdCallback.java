/*
 * Captures a peer id and, in doDbWork, returns the value of
 * ChatLocalStore._lambda$getLastChatMessageByMsgPeerId$39 for that id and the given database.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class GetLastChatMessageByMsgPeerIdCallback implements DbCallback {
    /**
     * Set once, so every doDbWork call on this instance forwards the same id.
     */
    private final String peerId;

    private GetLastChatMessageByMsgPeerIdCallback(String peerId) {
        this.peerId = peerId;
    }

    public static DbCallback create(String peerId) {
        return new GetLastChatMessageByMsgPeerIdCallback(peerId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$getLastChatMessageByMsgPeerId$39(peerId, db);
    }
}
