package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a group id to the admin query; the constructor is private, so instances come only from
 * create.
 */
final class GroupAdminQueryCallback implements LockableDatabase.DbCallback {
    private final String groupId;

    private GroupAdminQueryCallback(String groupId) {
        this.groupId = groupId;
    }

    public static LockableDatabase.DbCallback create(String groupId) {
        return new GroupAdminQueryCallback(groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The result is returned as the store method gives it, with no cast or check here.
        return ChatLocalStore._lambda$listGroupAdmin$57(groupId, db);
    }
}
