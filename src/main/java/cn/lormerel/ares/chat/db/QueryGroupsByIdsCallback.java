package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

/**
 * Holds both the id array and the result list by reference; the caller sees whatever the store
 * method writes into the list.
 */
final class QueryGroupsByIdsCallback implements LockableDatabase.DbCallback {
    private final String[] ids;
    private final List groups;

    private QueryGroupsByIdsCallback(String[] ids, List groups) {
        this.ids = ids;
        this.groups = groups;
    }

    public static LockableDatabase.DbCallback create(String[] ids, List groups) {
        return new QueryGroupsByIdsCallback(ids, groups);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // An empty or null array is passed as is, with no handling here.
        return ChatLocalStore._lambda$queryGroupsByIds$71(ids, groups, db);
    }
}
