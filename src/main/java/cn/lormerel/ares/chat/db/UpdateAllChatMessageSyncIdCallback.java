package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds two sync ids and a conversation id; both longs are forwarded without any ordering or range
 * check.
 */
final class UpdateAllChatMessageSyncIdCallback implements LockableDatabase.DbCallback {
    private final long syncId;
    private final String conversationId;
    private final long newSyncId;

    private UpdateAllChatMessageSyncIdCallback(long syncId, String conversationId, long newSyncId) {
        this.syncId = syncId;
        this.conversationId = conversationId;
        this.newSyncId = newSyncId;
    }

    public static LockableDatabase.DbCallback create(long syncId, String conversationId, long newSyncId) {
        return new UpdateAllChatMessageSyncIdCallback(syncId, conversationId, newSyncId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The argument order is syncId, conversationId, then newSyncId, and swapping the two longs
        // would still compile silently.
        return ChatLocalStore._lambda$updataAllChatMessageSyncIdByConversationId$76(syncId, conversationId, newSyncId, db);
    }
}
