package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a peer id for a maximum sync id lookup; the id is passed as given.
 */
final class ChatMessageMaxSyncIdCallback implements LockableDatabase.DbCallback {
    private final String peerId;

    private ChatMessageMaxSyncIdCallback(String peerId) {
        this.peerId = peerId;
    }

    public static LockableDatabase.DbCallback create(String peerId) {
        return new ChatMessageMaxSyncIdCallback(peerId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The returned object is whatever the store method produces, including null.
        return ChatLocalStore._lambda$getChatMessageMaxSyncIdByPeerId$74(peerId, db);
    }
}
