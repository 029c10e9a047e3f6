/*
 * Pairs a ChatDeliveredEnum with a String as a LockableDatabase.DbCallback. doDbWork forwards
 * both, then the SQLiteDatabase, to the static
 * ChatLocalStore._lambda$updateChatMessageDeliveredState$21 and returns its result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.chatenum.ChatDeliveredEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$22 implements LockableDatabase.DbCallback {
    private final ChatDeliveredEnum arg$1;
    private final String arg$2;

    private ChatLocalStore$$Lambda$22(ChatDeliveredEnum chatDeliveredEnum, String str) {
        this.arg$1 = chatDeliveredEnum;
        this.arg$2 = str;
    }

    /**
     * No ChatLocalStore is captured, so the target is reached through the class; the constructor
     * is private, leaving this factory as the only way to make an instance.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ChatDeliveredEnum chatDeliveredEnum, String str) {
        return new ChatLocalStore$$Lambda$22(chatDeliveredEnum, str);
    }

    /**
     * Any LormeRelException from the update propagates out of doDbWork.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$updateChatMessageDeliveredState$21(this.arg$1, this.arg$2, database);
    }
}
