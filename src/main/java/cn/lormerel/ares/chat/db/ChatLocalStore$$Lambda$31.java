/*
 * Binds a ChatLocalStore and a ChatAttachmentMsg into a LockableDatabase.DbCallback. doDbWork
 * passes both, followed by the SQLiteDatabase it receives, to the static
 * ChatLocalStore._lambda$saveOrUpdateAttachment$30 and returns that method's result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$31 implements LockableDatabase.DbCallback {
    private final ChatLocalStore arg$1;
    private final ChatAttachmentMsg arg$2;

    private ChatLocalStore$$Lambda$31(ChatLocalStore chatLocalStore, ChatAttachmentMsg chatAttachmentMsg) {
        this.arg$1 = chatLocalStore;
        this.arg$2 = chatAttachmentMsg;
    }

    /**
     * The constructor is private, so this factory is the only way in; it stores the attachment
     * reference as given, so the object's state when doDbWork runs is what gets passed on.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ChatLocalStore chatLocalStore, ChatAttachmentMsg chatAttachmentMsg) {
        return new ChatLocalStore$$Lambda$31(chatLocalStore, chatAttachmentMsg);
    }

    /**
     * Any LormeRelException from the save propagates out of doDbWork.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$saveOrUpdateAttachment$30(this.arg$1, this.arg$2, database);
    }
}
