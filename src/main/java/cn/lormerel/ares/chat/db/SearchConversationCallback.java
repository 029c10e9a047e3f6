package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

/**
 * Binds a keyword and a caller-owned list; the list is held by reference so that results written
 * into it reach the caller.
 */
final class SearchConversationCallback implements LockableDatabase.DbCallback {
    private final String keyword;
    private final List conversations;

    private SearchConversationCallback(String keyword, List conversations) {
        this.keyword = keyword;
        this.conversations = conversations;
    }

    public static LockableDatabase.DbCallback create(String keyword, List conversations) {
        return new SearchConversationCallback(keyword, conversations);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        // The same list object goes to the store method.
        return ChatLocalStore._lambda$searchConversation$67(keyword, conversations, db);
    }
}
