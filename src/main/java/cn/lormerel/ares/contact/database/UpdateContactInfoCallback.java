/*
 * Pairs a prepared ContentValues with a ContactInfo and, on doDbWork, gives both plus the supplied
 * SQLiteDatabase to ContactRepository's contact-info update helper, returning its result.
 */
package cn.lormerel.ares.contact.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class UpdateContactInfoCallback implements LockableDatabase.DbCallback{
    /**
     * The ContentValues object is held by reference, so entries added to it after the factory call
     * still reach the helper.
     */
    private final ContentValues values;
    private final ContactInfo info;

    private UpdateContactInfoCallback(ContentValues values, ContactInfo info) {
        this.values = values;
        this.info = info;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContentValues values, ContactInfo info) {
        return new UpdateContactInfoCallback(values, info);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$updateContactInfo$15(values, info, database);
    }
}
