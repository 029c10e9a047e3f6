/*
 * Captures a group uid and, when doDbWork runs, returns whatever
 * ChatLocalStore._lambda$getChatGroupByGroupUid$49 returns for that uid and database.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class GetChatGroupByGroupUidCallback implements DbCallback {
    private final String groupUid;

    private GetChatGroupByGroupUidCallback(String groupUid) {
        this.groupUid = groupUid;
    }

    public static DbCallback create(String groupUid) {
        return new GetChatGroupByGroupUidCallback(groupUid);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // No null check is made; the uid reaches the target exactly as create received it.
        return ChatLocalStore._lambda$getChatGroupByGroupUid$49(groupUid, db);
    }
}
