package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a peer id for message cleanup; the id is forwarded as given, including null or empty
 * values.
 */
final class CleanChatMessageByPeerIdCallback implements LockableDatabase.DbCallback {
    private final String peerId;

    private CleanChatMessageByPeerIdCallback(String peerId) {
        this.peerId = peerId;
    }

    public static LockableDatabase.DbCallback create(String peerId) {
        return new CleanChatMessageByPeerIdCallback(peerId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Whatever the store method returns, such as a count or null, is returned untouched.
        return ChatLocalStore._lambda$cleanChatMessageByPeerId$63(peerId, db);
    }
}
