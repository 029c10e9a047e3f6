/*
 * Binds a boolean and a raw List, then passes both with the database to
 * ChatLocalStore._lambda$listLocalGroupList$45 when doDbWork runs.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

import java.util.List;

final class ListLocalGroupListCallback implements DbCallback {
    private final boolean flag;
    /**
     * The raw List is held by reference, so the target gets the caller's own list, not a copy.
     */
    private final List groups;

    private ListLocalGroupListCallback(boolean flag, List groups) {
        this.flag = flag;
        this.groups = groups;
    }

    public static DbCallback create(boolean flag, List groups) {
        return new ListLocalGroupListCallback(flag, groups);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$listLocalGroupList$45(flag, groups, db);
    }
}
