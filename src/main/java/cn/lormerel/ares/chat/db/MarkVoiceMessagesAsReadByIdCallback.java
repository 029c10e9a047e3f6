/*
 * Stores one id and forwards it, with the database that doDbWork receives, to
 * ChatLocalStore._lambda$markVoiceMessagesAsReadById$36.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class MarkVoiceMessagesAsReadByIdCallback implements DbCallback {
    private final String id;

    private MarkVoiceMessagesAsReadByIdCallback(String id) {
        this.id = id;
    }

    public static DbCallback create(String id) {
        return new MarkVoiceMessagesAsReadByIdCallback(id);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Returns the target's value unchanged; no exception is caught or wrapped on the way out.
        return ChatLocalStore._lambda$markVoiceMessagesAsReadById$36(id, db);
    }
}
