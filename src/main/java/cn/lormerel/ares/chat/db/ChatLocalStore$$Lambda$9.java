/*
 * Carries a Conversation into a LockableDatabase.DbCallback: lambdaFactory$ wraps the given object
 * in a new instance, and doDbWork passes it with the supplied SQLiteDatabase to
 * ChatLocalStore._lambda$updateChatConversation$8 and returns the result. The field keeps the
 * reference, so changes made to the object before doDbWork runs are seen.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$9 implements LockableDatabase.DbCallback {
    private final Conversation arg$1;

    private ChatLocalStore$$Lambda$9(Conversation conversation) {
        this.arg$1 = conversation;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(Conversation conversation) {
        return new ChatLocalStore$$Lambda$9(conversation);
    }

    @Override
    public Object doDbWork(SQLiteDatabase sQLiteDatabase) throws LormeRelException {
        return ChatLocalStore._lambda$updateChatConversation$8(this.arg$1, sQLiteDatabase);
    }
}
