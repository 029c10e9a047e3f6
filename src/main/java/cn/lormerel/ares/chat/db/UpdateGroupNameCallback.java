/*
 * Keeps a Group and passes it and the database to ChatLocalStore._lambda$updateGroupName$51 when
 * doDbWork is invoked.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateGroupNameCallback implements DbCallback {
    private final Group group;

    private UpdateGroupNameCallback(Group group) {
        this.group = group;
    }

    /**
     * This is the only factory, since the constructor is private; a null group is accepted and
     * forwarded.
     */
    public static DbCallback create(Group group) {
        return new UpdateGroupNameCallback(group);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$updateGroupName$51(group, db);
    }
}
