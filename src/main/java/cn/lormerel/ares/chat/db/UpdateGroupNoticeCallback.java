/*
 * Wraps a Group and, from doDbWork, returns the result of
 * ChatLocalStore._lambda$updateGroupNotice$52 for that group and the database.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateGroupNoticeCallback implements DbCallback {
    private final Group group;

    private UpdateGroupNoticeCallback(Group group) {
        this.group = group;
    }

    public static DbCallback create(Group group) {
        return new UpdateGroupNoticeCallback(group);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Any LormeRelException from the target is not caught and reaches the code that ran this
        // callback.
        return ChatLocalStore._lambda$updateGroupNotice$52(group, db);
    }
}
