/*
 * Captures an int sticked state and a peer id and forwards both, with the database, to
 * ChatLocalStore._lambda$updateConversationStickedState$42 from doDbWork.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateConversationStickedStateCallback implements DbCallback {
    private final int stickedState;
    private final String peerId;

    private UpdateConversationStickedStateCallback(int stickedState, String peerId) {
        this.stickedState = stickedState;
        this.peerId = peerId;
    }

    /**
     * There is no range check on stickedState: whatever int is given, say 0 or 1, reaches the
     * target as is, ahead of peerId.
     */
    public static DbCallback create(int stickedState, String peerId) {
        return new UpdateConversationStickedStateCallback(stickedState, peerId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$updateConversationStickedState$42(stickedState, peerId, db);
    }
}
