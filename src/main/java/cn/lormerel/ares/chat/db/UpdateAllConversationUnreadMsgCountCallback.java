package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds one count to apply across conversations; any int, including zero or a negative value, is
 * forwarded as given.
 */
final class UpdateAllConversationUnreadMsgCountCallback implements LockableDatabase.DbCallback {
    private final int count;

    private UpdateAllConversationUnreadMsgCountCallback(int count) {
        this.count = count;
    }

    public static LockableDatabase.DbCallback create(int count) {
        return new UpdateAllConversationUnreadMsgCountCallback(count);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The result comes straight from the store method, with nothing added here.
        return ChatLocalStore._lambda$updateAllConversationUnreadMsgCount$70(count, db);
    }
}
