package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Has no state, so a single shared instance serves every call and create never allocates.
 */
final class ConversationTotalUnreadCountCallback implements LockableDatabase.DbCallback {
    private static final ConversationTotalUnreadCountCallback INSTANCE = new ConversationTotalUnreadCountCallback();

    private ConversationTotalUnreadCountCallback() {
    }

    public static LockableDatabase.DbCallback create() {
        return INSTANCE;
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Only the database handle is passed, so each call reflects the current stored data.
        return ChatLocalStore._lambda$getConversationTotalUnreadCount$64(db);
    }
}
