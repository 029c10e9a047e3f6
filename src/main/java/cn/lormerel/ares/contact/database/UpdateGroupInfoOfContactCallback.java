/*
 * Stores a repository and a list and, when doDbWork runs, passes them with the supplied
 * SQLiteDatabase to ContactRepository's group-info helper, returning its result unchanged.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import java.util.List;

final class UpdateGroupInfoOfContactCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final List list;

    /**
     * The list is kept by reference, not copied, so changes to it before doDbWork runs are what
     * the helper sees.
     */
    private UpdateGroupInfoOfContactCallback(ContactRepository repository, List list) {
        this.repository = repository;
        this.list = list;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, List list) {
        return new UpdateGroupInfoOfContactCallback(repository, list);
    }

    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        // Any LormeRelException from the helper propagates unchanged to whoever runs this
        // callback.
        return ContactRepository._lambda$updateGroupInfoOfContact$13(repository, list, database);
    }
}
