/*
 * Captures an int delete state and a peer id and forwards both, with the database, to
 * ChatLocalStore._lambda$updateConversationDeleteState$41 from doDbWork.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateConversationDeleteStateCallback implements DbCallback {
    private final int deleteState;
    private final String peerId;

    private UpdateConversationDeleteStateCallback(int deleteState, String peerId) {
        this.deleteState = deleteState;
        this.peerId = peerId;
    }

    /**
     * The int is stored and passed on with no range check; create(1, "p") forwards 1 and "p"
     * unchanged, in that order.
     */
    public static DbCallback create(int deleteState, String peerId) {
        return new UpdateConversationDeleteStateCallback(deleteState, peerId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$updateConversationDeleteState$41(deleteState, peerId, db);
    }
}
