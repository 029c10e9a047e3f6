/*
 * Carries a raw List of members and a group id, passing them and the database to
 * ChatLocalStore._lambda$saveOrUpdateGroupMembers$44 from doDbWork.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

import java.util.List;

final class SaveOrUpdateGroupMembersCallback implements DbCallback {
    /**
     * This is the caller's list itself, not a copy; an empty or null list is stored unchecked and
     * handed on as is.
     */
    private final List members;
    private final String groupId;

    private SaveOrUpdateGroupMembersCallback(List members, String groupId) {
        this.members = members;
        this.groupId = groupId;
    }

    public static DbCallback create(List members, String groupId) {
        return new SaveOrUpdateGroupMembersCallback(members, groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$saveOrUpdateGroupMembers$44(members, groupId, db);
    }
}
