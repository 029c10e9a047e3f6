/*
 * Pairs a ChatLocalStore with a Conversation and, on doDbWork, passes both plus the database to
 * ChatLocalStore._lambda$saveOrUpdateChatConversation$4.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class SaveOrUpdateChatConversationCallback implements DbCallback {
    private final ChatLocalStore store;
    /**
     * This is the same object the caller passed, so edits made to it before doDbWork runs are
     * visible to the target.
     */
    private final Conversation conversation;

    private SaveOrUpdateChatConversationCallback(ChatLocalStore store, Conversation conversation) {
        this.store = store;
        this.conversation = conversation;
    }

    public static DbCallback create(ChatLocalStore store, Conversation conversation) {
        return new SaveOrUpdateChatConversationCallback(store, conversation);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The call goes through the class, so the store instance is passed as an argument.
        return ChatLocalStore._lambda$saveOrUpdateChatConversation$4(store, conversation, db);
    }
}
