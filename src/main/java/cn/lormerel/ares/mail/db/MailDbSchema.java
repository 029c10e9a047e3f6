/*
 * Defines the local SQLite schema for mail folders, mails and attachments, and migrates a database
 * to version 14. doDbUpgrade runs one transactional upgrade. A database below version 10 has all
 * three tables dropped and rebuilt, then each later step adds the columns introduced at versions
 * 11 to 14, and the version is stamped last. If that fails, the version is forced to 0 and the
 * upgrade runs once more from scratch. The nested schema classes hold the table and column names
 * the SQL is built from.
 */
package cn.lormerel.ares.mail.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.lormerel.ares.framework.db.LockableDatabase;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailFolder;

public class MailDbSchema implements LockableDatabase.SchemaDefinition {

    private static final String TAG = MailDbSchema.class.getSimpleName();

    /**
     * Raising this number needs a matching getVersion() < N step in upgradeDatabase; without one,
     * existing databases are stamped with the new version and get no schema change.
     */
    private static final int DB_VERSION = 14;

    @Override
    public int getVersion() {
        return DB_VERSION;
    }

    /**
     * On the first failure the stored version is reset to 0, so the retry takes the from-scratch
     * path, which drops and recreates every table and so discards all local mail data. A failure
     * during the retry is not caught and reaches the caller.
     */
    @Override
    public void doDbUpgrade(SQLiteDatabase db) {
        try {
            upgradeDatabase(db);
        } catch (Exception e) {
            Log.e(TAG, "数据库升级失败，重置数据库", e);
            db.setVersion(0);
            upgradeDatabase(db);
        }
    }

    /**
     * All steps share one transaction, so a failing ALTER stops the upgrade before the version is
     * stamped. db.getVersion() does not change until the end, so every condition compares against
     * the starting version. For example, a database at 12 runs only the steps for 13 and 14, while
     * one at 0 runs every step.
     */
    private void upgradeDatabase(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (db.getVersion() < 10) {
                // The rebuilt tables lack the exception, message_id, reference, lormerel_id and
                // encoding columns; because the starting version is below 10, every later step
                // also runs and adds them.
                dbCreateDatabaseFromScratch(db);
            }

            if (db.getVersion() < 11) {
                // After ADD COLUMN, rows already stored read the column default. The default
                // constants are pasted unquoted into the SQL text, so each must already be a valid
                // SQL default expression.
                final String addExceptionCol = "ALTER TABLE " + MailSchema.TABLE_NAME
                        + " ADD COLUMN " + MailSchema.EXCEPTION + " TEXT DEFAULT " + Mail.DEFAULT_EXCEPTION;
                db.execSQL(addExceptionCol);
            }

            if (db.getVersion() < 12) {
                final String addMessageIdColumn = "ALTER TABLE " + MailSchema.TABLE_NAME
                        + " ADD COLUMN " + MailSchema.MESSAGE_ID + " TEXT DEFAULT " + Mail.DEFAULT_MESSAGE_ID;
                db.execSQL(addMessageIdColumn);

                final String addReferencesColumn = "ALTER TABLE " + MailSchema.TABLE_NAME
                        + " ADD COLUMN " + MailSchema.REFERENCES + " TEXT DEFAULT " + Mail.DEFAULT_REFERENCES;
                db.execSQL(addReferencesColumn);
            }

            if (db.getVersion() < 13) {
                //添加邮件的系统标识字段
                final String addMessageIdColumn = "ALTER TABLE " + MailSchema.TABLE_NAME
                        + " ADD COLUMN " + MailSchema.LORMEREL_ID + " TEXT DEFAULT " + Mail.DEFAULT_LORMEREL_ID;
                db.execSQL(addMessageIdColumn);
            }

            if (db.getVersion() < 14) {
                // 添加附件的编码字段
                final String addEncodingColumn = "ALTER TABLE " + AttachmentSchema.TABLE_NAME
                        + " ADD COLUMN " + AttachmentSchema.ENCODING + " TEXT DEFAULT base64";
                // Attachment rows stored before this step take the default for the new encoding
                // column, written unquoted as base64.
                db.execSQL(addEncodingColumn);
            }

            // Stamped only after every step has succeeded and before the commit, so a partial
            // upgrade is never recorded as complete.
            db.setVersion(DB_VERSION);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Runs after the transaction ends; if the version is not DB_VERSION at that point, this
        // throws, and doDbUpgrade handles it like any other failure on its first attempt.
        if (db.getVersion() != DB_VERSION) {
            throw new RuntimeException("数据库升级失败");
        }
    }

    /**
     * Each table is dropped before it is created, so calling this on a populated database erases
     * its data. Unset integer references and counts default to -1 (folder_id, uid, sent_date,
     * att_count, mail_id, size), flags default to 0, and folder parent_id and type also default to
     * 0.
     */
    private static void dbCreateDatabaseFromScratch(SQLiteDatabase db) {
        // 创建文件夹表
        db.execSQL("DROP TABLE IF EXISTS " + FolderSchema.TABLE_NAME);
        // No foreign-key or unique constraints are declared on any table, so the database itself
        // does not tie mails to folders or attachments to mails.
        StringBuilder folderBuilder = new StringBuilder("CREATE TABLE ")
                .append(FolderSchema.TABLE_NAME).append(" (")
                .append(FolderSchema.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(FolderSchema.PARENT_ID).append(" INTEGER DEFAULT 0, ")
                .append(FolderSchema.TYPE).append(" INTEGER DEFAULT 0, ")
                .append(FolderSchema.NAME).append(" TEXT DEFAULT ").append(MailFolder.DEFAULT_NAME).append(", ")
                .append(FolderSchema.PATH).append(" TEXT DEFAULT ").append(MailFolder.DEFAULT_PATH).append(", ")
                .append(FolderSchema.MA_ID).append(" TEXT DEFAULT ").append(MailFolder.DEFAULT_MA_ID).append(", ")
                .append(FolderSchema.FLAG).append(" INTEGER DEFAULT 0").append(")");
        String createFolderTable = folderBuilder.toString();
        db.execSQL(createFolderTable);

        // 创建邮件表
        db.execSQL("DROP TABLE IF EXISTS " + MailSchema.TABLE_NAME);
        // Sender and recipient lists are stored each as a single TEXT column rather than as
        // separate rows.
        StringBuilder mailBuilder = new StringBuilder("CREATE TABLE ")
                .append(MailSchema.TABLE_NAME).append(" (")
                .append(MailSchema.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(MailSchema.FOLDER_ID).append(" INTEGER DEFAULT -1, ")
                .append(MailSchema.UID).append(" INTEGER DEFAULT -1, ")
                .append(MailSchema.MA_ID).append(" TEXT DEFAULT ").append(Mail.DEFAULT_MA_ID).append(", ")
                .append(MailSchema.DATE).append(" INTEGER DEFAULT -1, ").append(MailSchema.SUBJECT).append(" TEXT DEFAULT ").append(Mail.DEFAULT_SUBJECT).append(", ")
                .append(MailSchema.PREVIEW).append(" TEXT DEFAULT ").append(Mail.DEFAULT_PREVIEW).append(", ")
                .append(MailSchema.PLAIN).append(" TEXT DEFAULT ").append(Mail.DEFAULT_PLAIN).append(", ")
                .append(MailSchema.HTML).append(" TEXT DEFAULT ").append(Mail.DEFAULT_HTML).append(", ")
                .append(MailSchema.FROM).append(" TEXT DEFAULT ").append(Mail.DEFAULT_FROM).append(", ")
                .append(MailSchema.TO).append(" TEXT DEFAULT ").append(Mail.DEFAULT_TO).append(", ")
                .append(MailSchema.CC).append(" TEXT DEFAULT ").append(Mail.DEFAULT_CC).append(", ")
                .append(MailSchema.BCC).append(" TEXT DEFAULT ").append(Mail.DEFAULT_BCC).append(", ")
                .append(MailSchema.ATT_COUNT).append(" INTEGER DEFAULT -1, ").append(MailSchema.EXTRA).append(" TEXT DEFAULT ").append(Mail.DEFAULT_EXTRA).append(", ")
                .append(MailSchema.FLAG).append(" INTEGER DEFAULT 0").append(")");
        String createMailTable = mailBuilder.toString();
        db.execSQL(createMailTable);

        // 创建邮件附件表
        db.execSQL("DROP TABLE IF EXISTS " + AttachmentSchema.TABLE_NAME);
        // The encoding column is not created here; the version-14 step adds it afterwards.
        StringBuilder attachBuilder = new StringBuilder("CREATE TABLE ")
                .append(AttachmentSchema.TABLE_NAME).append(" (")
                .append(AttachmentSchema.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(AttachmentSchema.MAIL_ID).append(" INTEGER DEFAULT -1, ")
                .append(AttachmentSchema.SECTION_ID).append(" TEXT DEFAULT ").append(MailAttachment.DEFAULT_SECTION_ID).append(", ")
                .append(AttachmentSchema.MA_ID).append(" TEXT DEFAULT ").append(MailAttachment.DEFAULT_MA_ID).append(", ")
                .append(AttachmentSchema.NAME).append(" TEXT DEFAULT ").append(MailAttachment.DEFAULT_NAME).append(", ")
                .append(AttachmentSchema.SIZE).append(" INTEGER DEFAULT -1, ").append(AttachmentSchema.CID).append(" TEXT DEFAULT ").append(MailAttachment.DEFAULT_CID).append(", ")
                .append(AttachmentSchema.PATH).append(" TEXT DEFAULT ").append(MailAttachment.DEFAULT_PATH).append(", ")
                .append(AttachmentSchema.FLAG).append(" INTEGER DEFAULT 0").append(")");
        String createAttachTable = attachBuilder.toString();
        db.execSQL(createAttachTable);
    }

    /**
     * MailChat邮件文件夹表结构➢<br>
     * 1. 用于存储邮件文件夹的基信息，包括服务器返回的基本属性和本地管理的附加属性<br>
     */
    public static class FolderSchema {
        /**
         * Folder table and column names are already baked into existing databases, so changing a
         * value here needs its own upgrade step.
         */
        public static final String TABLE_NAME = "folder";

        public static final String ID = "_id";
        public static final String PARENT_ID = "parent_id";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String PATH = "path";
        public static final String MA_ID = "ma_id";
        public static final String FLAG = "flag";
    }

    /**
     * MailChat邮件表结构➢<br>
     * 1. 用于存储邮件基本信息，包括服务器返回信息和本地管理的附加信息<br>
     * 2. 附件存储在附件表中<br>
     */
    public static class MailSchema {
        /**
         * Changing any of these values renames nothing in existing databases, so queries would
         * miss the old column unless an upgrade step migrates it.
         */
        public static final String TABLE_NAME = "mail";

        public static final String ID = "_id";
        public static final String FOLDER_ID = "folder_id";

        public static final String MA_ID = "ma_id";
        /**
         * 邮件在MailChat后台的唯一标识
         */
        public static final String LORMEREL_ID = "lormerel_id";

        public static final String UID = "uid";
        public static final String DATE = "sent_date";
        public static final String SUBJECT = "subject";
        public static final String PREVIEW = "preview";
        public static final String PLAIN = "plain_text";
        public static final String HTML = "html_text";
        public static final String FROM = "from_list";
        public static final String TO = "to_list";
        public static final String CC = "cc_list";
        public static final String BCC = "bcc_list";
        public static final String ATT_COUNT = "att_count";
        public static final String EXTRA = "extra"; //用于扩展的json

        //本地附加字段
        public static final String FLAG = "flag";

        /**
         * Added by the version-11 step, not at table creation.
         */
        public static final String EXCEPTION = "exception";

        /**
         * Added together with REFERENCES by the version-12 step.
         */
        public static final String MESSAGE_ID = "message_id";
        public static final String REFERENCES = "reference";
    }

    /**
     * MailChat邮件附件表结构➢<br>
     * 1. 用于存储邮件附件基本信息，包括服务器返回信息和本地管理的附加信息<br>
     */
    public static class AttachmentSchema {
        /**
         * Attachment table and column names are already baked into existing databases, so changing
         * a value here needs its own upgrade step.
         */
        public static final String TABLE_NAME = "attachment";

        public static final String ID = "_id";
        public static final String MAIL_ID = "mail_id";
        public static final String SECTION_ID = "section_id"; //MIME分段ID
        public static final String MA_ID = "ma_id";
        public static final String NAME = "name";
        public static final String SIZE = "size";
        public static final String CID = "cid";
        public static final String PATH = "path";

        //本地附加字段
        public static final String FLAG = "flag";

        /**
         * Added by the version-14 step.
         */
        public static final String ENCODING = "encoding";
    }
}
