/*
 * Binds a String and a ContentValues into a LockableDatabase.DbCallback. doDbWork passes both,
 * then the SQLiteDatabase, to the static ChatLocalStore._lambda$insertOrReplace$2 and returns its
 * result.
 */
package cn.lormerel.ares.chat.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ChatLocalStore$$Lambda$3 implements LockableDatabase.DbCallback {
    private final String arg$1;
    /**
     * Held by reference, not copied, so edits made to these ContentValues before doDbWork runs
     * reach the target method.
     */
    private final ContentValues arg$2;

    private ChatLocalStore$$Lambda$3(String str, ContentValues contentValues) {
        this.arg$1 = str;
        this.arg$2 = contentValues;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String str, ContentValues contentValues) {
        return new ChatLocalStore$$Lambda$3(str, contentValues);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ChatLocalStore._lambda$insertOrReplace$2(this.arg$1, this.arg$2, database);
    }
}
