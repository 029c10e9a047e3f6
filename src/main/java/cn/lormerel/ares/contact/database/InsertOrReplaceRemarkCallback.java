/*
 * Carries a repository and a ContactRemarkInfo into a database callback; doDbWork passes them with
 * the supplied SQLiteDatabase to ContactRepository's remark insert-or-replace helper and returns
 * its result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class InsertOrReplaceRemarkCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final ContactRemarkInfo remarkInfo;

    private InsertOrReplaceRemarkCallback(ContactRepository repository, ContactRemarkInfo remarkInfo) {
        this.repository = repository;
        this.remarkInfo = remarkInfo;
    }

    /**
     * Unlike the combined contact-and-remark callback, only the remark record is captured and
     * passed on here.
     */
    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, ContactRemarkInfo remarkInfo) {
        return new InsertOrReplaceRemarkCallback(repository, remarkInfo);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$insertOrReplaceRemark$21(repository, remarkInfo, database);
    }
}
