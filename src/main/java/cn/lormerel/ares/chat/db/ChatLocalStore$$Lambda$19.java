/*
 * Pairs a ChatSendStatusEnum with a String as a LockableDatabase.DbCallback. doDbWork forwards
 * both, then the SQLiteDatabase, to the static
 * ChatLocalStore._lambda$updateConversationSendState$18 and returns its result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$19 implements LockableDatabase.DbCallback {
    private final ChatSendStatusEnum arg$1;
    private final String arg$2;

    private ChatLocalStore$$Lambda$19(ChatSendStatusEnum chatSendStatusEnum, String str) {
        this.arg$1 = chatSendStatusEnum;
        this.arg$2 = str;
    }

    /**
     * No ChatLocalStore is captured, so the target is reached through the class; with the
     * constructor private, this factory is the only way to get an instance.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ChatSendStatusEnum chatSendStatusEnum, String str) {
        return new ChatLocalStore$$Lambda$19(chatSendStatusEnum, str);
    }

    /**
     * Any LormeRelException from the update propagates out of doDbWork.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$updateConversationSendState$18(this.arg$1, this.arg$2, database);
    }
}
