/*
 * Binds a ChatLocalStore and a ChatMessage into a LockableDatabase.DbCallback. doDbWork passes
 * both, followed by the SQLiteDatabase it is given, to the static
 * ChatLocalStore._lambda$saveOrUpdateChatMessage$9 and returns whatever that yields.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$10 implements LockableDatabase.DbCallback {
    private final ChatLocalStore arg$1;
    private final ChatMessage arg$2;

    private ChatLocalStore$$Lambda$10(ChatLocalStore chatLocalStore, ChatMessage chatMessage) {
        this.arg$1 = chatLocalStore;
        this.arg$2 = chatMessage;
    }

    /**
     * Only way to create an instance, since the constructor is private; the same ChatMessage
     * reference is reused on every doDbWork call.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ChatLocalStore chatLocalStore, ChatMessage chatMessage) {
        return new ChatLocalStore$$Lambda$10(chatLocalStore, chatMessage);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$saveOrUpdateChatMessage$9(this.arg$1, this.arg$2, database);
    }
}
