/*
 * Keeps a GroupMember and a group id and forwards them, with the database, to
 * ChatLocalStore._lambda$saveOrUpdateGroupMember$48 when doDbWork runs.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class SaveOrUpdateGroupMemberCallback implements DbCallback {
    private final GroupMember member;
    private final String groupId;

    private SaveOrUpdateGroupMemberCallback(GroupMember member, String groupId) {
        this.member = member;
        this.groupId = groupId;
    }

    /**
     * The member comes first and groupId second, both here and in the forwarded call; keep both
     * orders matched if either changes.
     */
    public static DbCallback create(GroupMember member, String groupId) {
        return new SaveOrUpdateGroupMemberCallback(member, groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$saveOrUpdateGroupMember$48(member, groupId, db);
    }
}
