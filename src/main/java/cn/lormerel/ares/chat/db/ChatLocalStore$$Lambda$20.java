/*
 * Wraps a Conversation in a LockableDatabase.DbCallback. doDbWork passes it and the supplied
 * SQLiteDatabase to the static ChatLocalStore._lambda$updateConversationLastMessage$19 and returns
 * that result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$20 implements LockableDatabase.DbCallback {
    private final Conversation arg$1;

    private ChatLocalStore$$Lambda$20(Conversation conversation) {
        this.arg$1 = conversation;
    }

    /**
     * The Conversation reference is stored as given, so its state when doDbWork runs, not at
     * creation, is what reaches the target.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(Conversation conversation) {
        return new ChatLocalStore$$Lambda$20(conversation);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$updateConversationLastMessage$19(this.arg$1, database);
    }
}
