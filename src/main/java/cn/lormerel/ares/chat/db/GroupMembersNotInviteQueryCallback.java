package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a group id to the not-invite member query; the work runs later, whenever LockableDatabase
 * invokes doDbWork with its open database.
 */
final class GroupMembersNotInviteQueryCallback implements LockableDatabase.DbCallback {
    private final String groupId;

    private GroupMembersNotInviteQueryCallback(String groupId) {
        this.groupId = groupId;
    }

    public static LockableDatabase.DbCallback create(String groupId) {
        return new GroupMembersNotInviteQueryCallback(groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The result and any LormeRelException come straight from the store method, with nothing
        // added here.
        return ChatLocalStore._lambda$listGroupMembersNotInvite$56(groupId, db);
    }
}
