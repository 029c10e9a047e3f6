package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Binds a group id to the admin email query for deferred execution inside a LockableDatabase
 * callback.
 */
final class GroupAdminEmailQueryCallback implements LockableDatabase.DbCallback {
    private final String groupId;

    private GroupAdminEmailQueryCallback(String groupId) {
        this.groupId = groupId;
    }

    public static LockableDatabase.DbCallback create(String groupId) {
        return new GroupAdminEmailQueryCallback(groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Whatever the store method returns or throws passes straight back to the caller.
        return ChatLocalStore._lambda$listGroupAdminEmail$58(groupId, db);
    }
}
