package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

/**
 * Holds the caller's group list by reference, not a copy, for a later save.
 */
final class SaveGroupListCallback implements LockableDatabase.DbCallback {
    private final List groups;

    private SaveGroupListCallback(List groups) {
        this.groups = groups;
    }

    public static LockableDatabase.DbCallback create(List groups) {
        return new SaveGroupListCallback(groups);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The result and any exception come straight from the store method.
        return ChatLocalStore._lambda$saveGroupList$78(groups, db);
    }
}
