/*
 * Stores a group id and, in doDbWork, passes it and the database to
 * ChatLocalStore._lambda$deleteGroupMemberRelationByGroupId$47, returning that method's result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class DeleteGroupMemberRelationByGroupIdCallback implements DbCallback {
    private final String groupId;

    private DeleteGroupMemberRelationByGroupIdCallback(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Instances come only from here, since the constructor is private; callers see the result only
     * as a DbCallback.
     */
    public static DbCallback create(String groupId) {
        return new DeleteGroupMemberRelationByGroupIdCallback(groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$deleteGroupMemberRelationByGroupId$47(groupId, db);
    }
}
