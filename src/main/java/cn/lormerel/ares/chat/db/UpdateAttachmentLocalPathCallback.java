/*
 * Stores an attachment id and a local path and hands both, with the database, to
 * ChatLocalStore._lambda$updateAttachmentLocalPathByAttchmentId$32 in doDbWork.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.db.LockableDatabase.DbCallback;

final class UpdateAttachmentLocalPathCallback implements DbCallback {
    private final String attachmentId;
    private final String localPath;

    private UpdateAttachmentLocalPathCallback(String attachmentId, String localPath) {
        this.attachmentId = attachmentId;
        this.localPath = localPath;
    }

    /**
     * Both parameters are String, so a swapped call such as create(path, id) still compiles; the
     * order must stay attachmentId, localPath.
     */
    public static DbCallback create(String attachmentId, String localPath) {
        return new UpdateAttachmentLocalPathCallback(attachmentId, localPath);
    }

    @Override
    public Object doDbWork(SQLiteDatabase db) throws LormeRelException {
        return ChatLocalStore._lambda$updateAttachmentLocalPathByAttchmentId$32(attachmentId, localPath, db);
    }
}
