package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a sync id, a conversation id and a time window; nothing here enforces that startTime is
 * not greater than endTime.
 */
final class UpdateAllChatMessageByConversationIdWithDuringTimeCallback implements LockableDatabase.DbCallback {
    private final long syncId;
    private final String conversationId;
    private final long startTime;
    private final long endTime;

    private UpdateAllChatMessageByConversationIdWithDuringTimeCallback(long syncId, String conversationId, long startTime, long endTime) {
        this.syncId = syncId;
        this.conversationId = conversationId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public static LockableDatabase.DbCallback create(long syncId, String conversationId, long startTime, long endTime) {
        return new UpdateAllChatMessageByConversationIdWithDuringTimeCallback(syncId, conversationId, startTime, endTime);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Both times are longs in the order startTime then endTime, so swapping them compiles
        // silently and changes the window.
        return ChatLocalStore._lambda$updataAllChatMessageByConversationIdWithDuringTime$77(syncId, conversationId, startTime, endTime, db);
    }
}
