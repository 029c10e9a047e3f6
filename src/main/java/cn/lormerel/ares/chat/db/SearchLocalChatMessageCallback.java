package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

/**
 * Carries the store instance along with the search inputs, because the delegated method needs
 * instance state rather than only static state.
 */
final class SearchLocalChatMessageCallback implements LockableDatabase.DbCallback {
    private final ChatLocalStore store;
    private final String keyword;
    private final String conversationId;

    private SearchLocalChatMessageCallback(ChatLocalStore store, String keyword, String conversationId) {
        this.store = store;
        this.keyword = keyword;
        this.conversationId = conversationId;
    }

    public static LockableDatabase.DbCallback create(ChatLocalStore store, String keyword, String conversationId) {
        return new SearchLocalChatMessageCallback(store, keyword, conversationId);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The keyword and conversation id are passed unchanged; no trimming or escaping happens
        // here.
        return ChatLocalStore._lambda$searchLocalChatMessage$66(store, keyword, conversationId, db);
    }
}
