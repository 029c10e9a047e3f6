/*
 * Bundles a ContactInfo and a ContactRemarkInfo with a repository so that one doDbWork call hands
 * both records, and the supplied SQLiteDatabase, to a single ContactRepository helper.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class InsertContactAndRemarkCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final ContactInfo info;
    private final ContactRemarkInfo remarkInfo;

    private InsertContactAndRemarkCallback(ContactRepository repository, ContactInfo info, ContactRemarkInfo remarkInfo) {
        this.repository = repository;
        this.info = info;
        this.remarkInfo = remarkInfo;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, ContactInfo info, ContactRemarkInfo remarkInfo) {
        return new InsertContactAndRemarkCallback(repository, info, remarkInfo);
    }

    /**
     * Both records go to the helper in one call on the one database it is given, rather than
     * through two separate callbacks; its result is returned unchanged.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$insertContactAndRemark$14(repository, info, remarkInfo, database);
    }
}
