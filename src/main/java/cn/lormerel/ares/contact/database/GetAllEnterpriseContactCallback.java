/*
 * Pairs a repository with one string and, on doDbWork, passes both with the supplied
 * SQLiteDatabase to ContactRepository's enterprise-contact lookup helper, returning its result
 * unchanged.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

final class GetAllEnterpriseContactCallback implements LockableDatabase.DbCallback{
    private final ContactRepository repository;
    private final String value;

    private GetAllEnterpriseContactCallback(ContactRepository repository, String value) {
        this.repository = repository;
        this.value = value;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(ContactRepository repository, String value) {
        return new GetAllEnterpriseContactCallback(repository, value);
    }

    /**
     * Because the helper is static, the repository instance has to be passed in explicitly as its
     * first argument.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$getAllEnterpriseContact$29(repository, value, database);
    }
}
