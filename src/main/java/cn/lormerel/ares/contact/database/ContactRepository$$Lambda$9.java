/*
 * Captures a ContactRepository, a ContactInfo and a ContactRemarkInfo in a
 * LockableDatabase.DbCallback, so ContactRepository._lambda$updateContactAndRemark$8 can run later
 * inside the database layer with the SQLiteDatabase it supplies.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class ContactRepository$$Lambda$9 implements LockableDatabase.DbCallback {
    private final ContactRepository arg$1;
    private final ContactInfo arg$2;
    private final ContactRemarkInfo arg$3;

    /**
     * The two model objects are kept by reference, so changes made to them after creation but
     * before doDbWork runs are what the target sees.
     */
    private ContactRepository$$Lambda$9(ContactRepository contactRepository, ContactInfo contactInfo, ContactRemarkInfo contactRemarkInfo) {
        this.arg$1 = contactRepository;
        this.arg$2 = contactInfo;
        this.arg$3 = contactRemarkInfo;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository contactRepository, ContactInfo contactInfo, ContactRemarkInfo contactRemarkInfo) {
        return new ContactRepository$$Lambda$9(contactRepository, contactInfo, contactRemarkInfo);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$updateContactAndRemark$8(this.arg$1, this.arg$2, this.arg$3, database);
    }
}
