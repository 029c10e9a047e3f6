package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.HashSet;

/**
 * Holds the caller's HashSet by reference, so additions made before the work runs are included in
 * the save.
 */
final class SaveChatMessageListCallback implements LockableDatabase.DbCallback {
    private final HashSet messages;

    private SaveChatMessageListCallback(HashSet messages) {
        this.messages = messages;
    }

    public static LockableDatabase.DbCallback create(HashSet messages) {
        return new SaveChatMessageListCallback(messages);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // Any exception thrown while saving propagates to the LockableDatabase caller.
        return ChatLocalStore._lambda$saveChatMessageList$75(messages, db);
    }
}
