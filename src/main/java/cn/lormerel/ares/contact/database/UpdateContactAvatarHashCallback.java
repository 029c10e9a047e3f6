/*
 * Captures two strings and on doDbWork passes them with the supplied SQLiteDatabase to
 * ContactRepository's avatar-hash update helper, returning its result; no repository is involved.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class UpdateContactAvatarHashCallback implements LockableDatabase.DbCallback{
    private final String value1;
    private final String value2;

    private UpdateContactAvatarHashCallback(String value1, String value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(String value1, String value2) {
        return new UpdateContactAvatarHashCallback(value1, value2);
    }

    /**
     * value1 and value2 are forwarded in constructor order, so the factory arguments must match
     * the helper's parameter order.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$updateContactAvatarHash$9(value1, value2, database);
    }
}
