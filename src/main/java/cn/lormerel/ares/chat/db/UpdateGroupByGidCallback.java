/*
 * Wraps one Group and, in doDbWork, returns what ChatLocalStore._lambda$updateGroupByGid$53
 * returns for that group and the database.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateGroupByGidCallback implements DbCallback {
    private final Group group;

    private UpdateGroupByGidCallback(Group group) {
        this.group = group;
    }

    public static DbCallback create(Group group) {
        return new UpdateGroupByGidCallback(group);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Nothing is caught, so a LormeRelException from the target leaves doDbWork unchanged.
        return ChatLocalStore._lambda$updateGroupByGid$53(group, db);
    }
}
