/*
 * Packages a ChatLocalStore, a File and a StorageManager into a LockableDatabase.DbCallback. Its
 * doDbWork hands all three, plus the SQLiteDatabase it receives, to the static
 * ChatLocalStore._lambda$getSize$0 and returns that method's result unchanged.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;
import cn.lormerel.ares.framework.db.StorageManager;

import java.io.File;

final class ChatLocalStore$$Lambda$1 implements LockableDatabase.DbCallback {
    /**
     * Set once at construction and final, so every doDbWork call on one instance passes the same
     * three references.
     */
    private final ChatLocalStore arg$1;
    private final File arg$2;
    private final StorageManager arg$3;

    private ChatLocalStore$$Lambda$1(ChatLocalStore chatLocalStore, File file, StorageManager storageManager) {
        this.arg$1 = chatLocalStore;
        this.arg$2 = file;
        this.arg$3 = storageManager;
    }

    /**
     * The constructor is private, so this factory is the only way to build one; it returns the
     * interface type, so callers hold just a DbCallback.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ChatLocalStore chatLocalStore, File file, StorageManager storageManager) {
        return new ChatLocalStore$$Lambda$1(chatLocalStore, file, storageManager);
    }

    /**
     * Runs on whatever database handle LockableDatabase supplies; any LormeRelException from the
     * size lookup propagates to the caller.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$getSize$0(this.arg$1, this.arg$2, this.arg$3, database);
    }
}
