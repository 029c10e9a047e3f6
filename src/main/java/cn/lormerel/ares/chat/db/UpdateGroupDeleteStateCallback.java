package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a delete state and group id for a later update; any int is accepted and passed on without
 * validation.
 */
final class UpdateGroupDeleteStateCallback implements LockableDatabase.DbCallback {
    private final int state;
    private final String groupId;

    private UpdateGroupDeleteStateCallback(int state, String groupId) {
        this.state = state;
        this.groupId = groupId;
    }

    public static LockableDatabase.DbCallback create(int state, String groupId) {
        return new UpdateGroupDeleteStateCallback(state, groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The argument order is state first and then group id, matching the store method's
        // parameters.
        return ChatLocalStore._lambda$updateGroupDeleteStateById$60(state, groupId, db);
    }
}
