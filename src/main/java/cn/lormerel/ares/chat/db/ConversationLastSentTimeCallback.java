package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Stateless, so one shared instance is reused for every call.
 */
final class ConversationLastSentTimeCallback implements LockableDatabase.DbCallback {
    private static final ConversationLastSentTimeCallback INSTANCE = new ConversationLastSentTimeCallback();

    private ConversationLastSentTimeCallback() {
    }

    public static LockableDatabase.DbCallback create() {
        return INSTANCE;
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Only the database handle is needed, so the value reflects the data at the time of the
        // call.
        return ChatLocalStore._lambda$getConversationLastSentTime$73(db);
    }
}
