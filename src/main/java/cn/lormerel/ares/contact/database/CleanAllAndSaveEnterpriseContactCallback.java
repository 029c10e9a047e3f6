/*
 * Carries a single JSONObject into a database callback; doDbWork passes it and the supplied
 * SQLiteDatabase to a static ContactRepository helper and returns that helper's result.
 */
package cn.lormerel.ares.contact.database;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase;

import org.json.JSONObject;

final class CleanAllAndSaveEnterpriseContactCallback implements LockableDatabase.DbCallback{
    private final JSONObject object;

    private CleanAllAndSaveEnterpriseContactCallback(JSONObject object) {
        this.object = object;
    }

    public static LockableDatabase.DbCallback lambdaFactory$(JSONObject object) {
        return new CleanAllAndSaveEnterpriseContactCallback(object);
    }

    /**
     * No repository instance is captured or passed, so the helper works only from the JSON object
     * and the database.
     */
    @Override
    public Object doDbWork(SQLiteDatabase database) throws LormeRelException {
        return ContactRepository._lambda$cleanAllAndSaveEnterpriseContact$30(object, database);
    }
}
