package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a page index and group id for a paged member query; no range check is made on index here.
 */
final class GroupMembersPagedCallback implements LockableDatabase.DbCallback {
    private final int index;
    private final String groupId;

    private GroupMembersPagedCallback(int index, String groupId) {
        this.index = index;
        this.groupId = groupId;
    }

    public static LockableDatabase.DbCallback create(int index, String groupId) {
        return new GroupMembersPagedCallback(index, groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The argument order, index first and then groupId, must match the store method's
        // signature.
        return ChatLocalStore._lambda$listGroupMembers$59(index, groupId, db);
    }
}
