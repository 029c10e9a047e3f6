/*
 * Holds an unread count and a peer id, passing both and the database to
 * ChatLocalStore._lambda$updateConversationUnreadMsgCount$43 when doDbWork runs.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateConversationUnreadMsgCountCallback implements DbCallback {
    private final int unreadMsgCount;
    private final String peerId;

    private UpdateConversationUnreadMsgCountCallback(int unreadMsgCount, String peerId) {
        this.unreadMsgCount = unreadMsgCount;
        this.peerId = peerId;
    }

    /**
     * The count is not checked here, so zero or a negative int is forwarded unchanged; for
     * example, create(0, peerId) hands 0 to the target.
     */
    public static DbCallback create(int unreadMsgCount, String peerId) {
        return new UpdateConversationUnreadMsgCountCallback(unreadMsgCount, peerId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$updateConversationUnreadMsgCount$43(unreadMsgCount, peerId, db);
    }
}
