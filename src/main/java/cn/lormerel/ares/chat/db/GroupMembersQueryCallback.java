package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a group id to a member query so it can run inside a LockableDatabase callback; the id is
 * passed through unchanged, including null.
 */
final class GroupMembersQueryCallback implements LockableDatabase.DbCallback {
    private final String groupId;

    private GroupMembersQueryCallback(String groupId) {
        this.groupId = groupId;
    }

    public static LockableDatabase.DbCallback create(String groupId) {
        return new GroupMembersQueryCallback(groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Whatever the store method returns or throws goes straight back to the caller of the
        // database work.
        return ChatLocalStore._lambda$listGroupMembers$55(groupId, db);
    }
}
