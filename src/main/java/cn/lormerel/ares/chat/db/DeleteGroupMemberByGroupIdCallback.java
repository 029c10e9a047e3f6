/*
 * Carries an id array and a group id and forwards both, with the database, to
 * ChatLocalStore._lambda$deleteGroupMemberByGroupId$54.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class DeleteGroupMemberByGroupIdCallback implements DbCallback {
    /**
     * This is the caller's array itself, not a copy, so edits made to it before doDbWork runs are
     * seen by the target.
     */
    private final String[] ids;
    private final String groupId;

    private DeleteGroupMemberByGroupIdCallback(String[] ids, String groupId) {
        this.ids = ids;
        this.groupId = groupId;
    }

    public static DbCallback create(String[] ids, String groupId) {
        return new DeleteGroupMemberByGroupIdCallback(ids, groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$deleteGroupMemberByGroupId$54(ids, groupId, db);
    }
}
