/*
 * Binds a ChatLocalStore instance and a group id, then on doDbWork passes both plus the database
 * to ChatLocalStore._lambda$deleteGroupById$46.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class DeleteGroupByIdCallback implements DbCallback {
    private final ChatLocalStore store;
    private final String groupId;

    private DeleteGroupByIdCallback(ChatLocalStore store, String groupId) {
        this.store = store;
        this.groupId = groupId;
    }

    public static DbCallback create(ChatLocalStore store, String groupId) {
        return new DeleteGroupByIdCallback(store, groupId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The target is called through the class name, so it is static and needs the store passed
        // in explicitly.
        return ChatLocalStore._lambda$deleteGroupById$46(store, groupId, db);
    }
}
