/*
 * Captures a ChatLocalStore.BatchSetSelection, a StringBuilder and a raw List as a
 * LockableDatabase.DbCallback. doDbWork passes them, with the SQLiteDatabase last, to the static
 * ChatLocalStore._lambda$doBatchSetSelection$1 and returns its result.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

final class ChatLocalStore$$Lambda$2 implements LockableDatabase.DbCallback {
    private final ChatLocalStore.BatchSetSelection arg$1;
    /**
     * The StringBuilder is mutable and held by reference, so text the caller appends before
     * doDbWork runs is what the target method sees.
     */
    private final StringBuilder arg$2;
    private final List arg$3;

    private ChatLocalStore$$Lambda$2(ChatLocalStore.BatchSetSelection batchSetSelection, StringBuilder stringBuilder, List list) {
        this.arg$1 = batchSetSelection;
        this.arg$2 = stringBuilder;
        this.arg$3 = list;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ChatLocalStore.BatchSetSelection batchSetSelection, StringBuilder stringBuilder, List list) {
        return new ChatLocalStore$$Lambda$2(batchSetSelection, stringBuilder, list);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$doBatchSetSelection$1(this.arg$1, this.arg$2, this.arg$3, database);
    }
}
