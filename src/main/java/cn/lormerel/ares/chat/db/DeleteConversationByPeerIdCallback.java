/*
 * Captures a peer id when created and forwards it, with the database passed to doDbWork, to
 * ChatLocalStore._lambda$deleteConversationByPeerId$40.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class DeleteConversationByPeerIdCallback implements DbCallback {
    private final String peerId;

    private DeleteConversationByPeerIdCallback(String peerId) {
        this.peerId = peerId;
    }

    /**
     * This is the only factory, because the constructor is private; a null peerId is stored as
     * given, with no check.
     */
    public static DbCallback create(String peerId) {
        return new DeleteConversationByPeerIdCallback(peerId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$deleteConversationByPeerId$40(peerId, db);
    }
}
