/*
 * Builds and migrates the local chat SQLite schema. onCreateTable first fills the static CREATE
 * statements through initTableSQL and then runs all nine; onUpgrade reads the stored version and
 * applies, in ascending order, every step whose threshold is above it. Steps add columns only
 * after DbUtil.isFieldExist reports them missing, and several steps delete rows or deduplicate the
 * conversation list. The CREATE strings live in static fields shared by every instance and stay
 * null until initTableSQL runs.
 */
package cn.lormerel.ares.chat.db;

import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.framework.log.MLog;

import com.tencent.mars.xlog.Log;

public class DbHelper {
    private static final String SQL_TABLE_TB_GROUP_CLEAR = "DROP TABLE IF EXISTS tb_group";
    private static String SQL_TABLE_TB_GROUP_CREATE = null;
    private static final String SQL_TABLE_TB_GROUP_MEMBER_CLEAR = "DROP TABLE IF EXISTS tb_group_members";
    private static String SQL_TABLE_TB_GROUP_MEMBER_CREATE = null;
    private static final String SQL_TABLE_TB_GROUP_MEMBER_RELATION_CLEAR = "DROP TABLE IF EXISTS tb_member_group_relation";
    private static String SQL_TABLE_TB_GROUP_MEMBER_RELATION_CREATE = null;
    private static final String SQL_TABLE_TB_SEARCHHISTORY_CLEAR = "DROP TABLE IF EXISTS tb_search_history";
    private static String SQL_TABLE_TB_SEARCHHISTORY_CREATE = null;
    private static final String TAG = "DbHelper";
    private static String SQL_TABLE_TB_CHAT_LIST_CLEAR = "DROP TABLE IF EXISTS tb_conversation_list";
    private static String SQL_TABLE_TB_CHAT_MESSAGE_CLEAR = "DROP TABLE IF EXISTS tb_chat_message";
    private static String SQL_TABLE_TB_ATTACHMENT_CLEAR = "DROP TABLE IF EXISTS tb_chat_attachment";
    private static String SQL_TABLE_TB_MQTT_PENDING__CLEAR = "DROP TABLE IF EXISTS tb_mqtt_pending";
    private static String SQL_TABLE_TB_HTTPS_PENDING_CLEAR = "DROP TABLE IF EXISTS tb_https_pending";
    private static String SQL_TABLE_TB_CHAT_LIST_CREATE = null;
    private static String SQL_TABLE_TB_CHAT_MESSAGE_CREATE = null;
    private static String SQL_TABLE_TB_ATTACHMENT_CREATE = null;
    private static String SQL_TABLE_TB_HTTPS_PENDING_CREATE = null;
    private static String SQL_TABLE_TB_MQTT_PENDING_CREATE = null;

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table and its rows untouched even when its
     * columns differ from these statements, so older tables get new columns only through
     * onUpgrade.
     */
    public void onCreateTable(SQLiteDatabase db) {
        MLog.d(TAG, "onCreate" + db);
        // Must come first: the CREATE fields start as null and are set only by initTableSQL.
        initTableSQL();
        db.execSQL(SQL_TABLE_TB_CHAT_LIST_CREATE);
        db.execSQL(SQL_TABLE_TB_CHAT_MESSAGE_CREATE);
        db.execSQL(SQL_TABLE_TB_ATTACHMENT_CREATE);
        db.execSQL(SQL_TABLE_TB_GROUP_MEMBER_CREATE);
        db.execSQL(SQL_TABLE_TB_GROUP_MEMBER_RELATION_CREATE);
        db.execSQL(SQL_TABLE_TB_GROUP_CREATE);
        db.execSQL(SQL_TABLE_TB_SEARCHHISTORY_CREATE);
        db.execSQL(SQL_TABLE_TB_HTTPS_PENDING_CREATE);
        db.execSQL(SQL_TABLE_TB_MQTT_PENDING_CREATE);
    }

    /**
     * Every check reads db.getVersion(), which this method never changes, so it must run while the
     * old version is still stored; a database at version 20 skips the first three blocks and runs
     * each one from < 21 through < 32. All nine tables must already exist, because DELETE FROM or
     * ALTER TABLE on a missing table makes execSQL throw an SQLException.
     */
    public void onUpgrade(SQLiteDatabase db) {
        MLog.d(TAG, "onUpgrade" + db);
        // Below version 18, five columns are added to the attachment and message tables and then
        // every row of all nine tables is removed, so such installs restart with empty local chat
        // data.
        if (db.getVersion() < 18) {
            // The check avoids an error, since SQLite rejects ALTER TABLE ADD for a column name
            // the table already has; the same guard recurs in every later step.
            if (!DbUtil.isFieldExist(db, "tb_chat_attachment", "f_attachment_img_type")) {
                db.execSQL("ALTER TABLE tb_chat_attachment ADD f_attachment_img_type INTEGER DEFAULT 0");
            }
            if (!DbUtil.isFieldExist(db, "tb_chat_attachment", "f_attachment_media_format")) {
                db.execSQL("ALTER TABLE tb_chat_attachment ADD f_attachment_media_format TEXT");
            }
            if (!DbUtil.isFieldExist(db, "tb_chat_attachment", "f_oss_object_key")) {
                db.execSQL("ALTER TABLE tb_chat_attachment ADD f_oss_object_key TEXT");
            }
            if (!DbUtil.isFieldExist(db, "tb_chat_message", "f_sync_id")) {
                // The declared type long matches none of SQLite's affinity keywords, so the column
                // gets NUMERIC affinity, which still stores whole numbers as integers; the same
                // holds for every long column in this class.
                db.execSQL("ALTER TABLE tb_chat_message ADD f_sync_id  long DEFAULT 0");
            }
            if (!DbUtil.isFieldExist(db, "tb_chat_message", "f_is_recall")) {
                db.execSQL("ALTER TABLE tb_chat_message ADD f_is_recall INTEGER DEFAULT 0");
            }
            // Rows are deleted rather than tables dropped, so the schema and the columns just
            // added survive.
            db.execSQL("DELETE FROM tb_conversation_list");
            db.execSQL("DELETE FROM tb_chat_message");
            db.execSQL("DELETE FROM tb_chat_attachment");
            db.execSQL("DELETE FROM tb_group_members");
            db.execSQL("DELETE FROM tb_member_group_relation");
            db.execSQL("DELETE FROM tb_group");
            db.execSQL("DELETE FROM tb_search_history");
            db.execSQL("DELETE FROM tb_https_pending");
            db.execSQL("DELETE FROM tb_mqtt_pending");
        }
        if (db.getVersion() < 19) {
            // Version 19 clears only the conversation list; messages and attachments stay.
            db.execSQL("DELETE FROM tb_conversation_list");
        }
        if (db.getVersion() < 20) {
            // The three group notice columns are checked one by one, so a table that already has
            // some of them gets only the rest.
            if (!DbUtil.isFieldExist(db, "tb_group", "f_group_notice_content")) {
                db.execSQL("ALTER TABLE tb_group ADD f_group_notice_content TEXT");
            }
            if (!DbUtil.isFieldExist(db, "tb_group", "f_group_notice_sender_email")) {
                db.execSQL("ALTER TABLE tb_group ADD f_group_notice_sender_email TEXT");
            }
            if (!DbUtil.isFieldExist(db, "tb_group", "f_group_notice_create_time")) {
                db.execSQL("ALTER TABLE tb_group ADD f_group_notice_create_time long DEFAULT 0");
            }
        }
        if (db.getVersion() < 21 && !DbUtil.isFieldExist(db, "tb_chat_message", "f_is_incomplete")) {
            db.execSQL("ALTER TABLE tb_chat_message ADD f_is_incomplete  long DEFAULT 0");
        }
        if (db.getVersion() < 22) {
            // The step compares stored f_messagetype values with
            // ChatMessageTypeEnum.SOUND.ordinal(), so it depends on the enum's declaration order:
            // reordering its constants would make it delete another message type.
            db.execSQL("DELETE FROM tb_chat_message WHERE f_messagetype = " + ChatMessageTypeEnum.SOUND.ordinal());
        }
        if (db.getVersion() < 23 && !DbUtil.isFieldExist(db, "tb_conversation_list", "f_unread_notice_count")) {
            db.execSQL("ALTER TABLE tb_conversation_list ADD f_unread_notice_count  INTEGER DEFAULT 0");
        }
        if (db.getVersion() < 24) {
            // Keeps, for each f_peer_id, only the row with the lowest _id; for example rows with
            // _id 3 and 7 for the same peer leave just row 3, and a peer with one row is
            // untouched.
            String sql = "DELETE FROM tb_conversation_list WHERE _id NOT IN (SELECT MIN(_id) FROM tb_conversation_list GROUP BY f_peer_id)";
            db.execSQL(sql);
            Log.i(TAG, ">>>DB#会话列表去重>>> " + sql);
        }
        if (db.getVersion() < 25) {
            String sql2 = "DELETE FROM tb_conversation_list WHERE _id NOT IN (SELECT MIN(_id) FROM tb_conversation_list GROUP BY f_peer_id)";
            Log.i(TAG, ">>>DB#25会话列表去重>>> " + sql2);
            db.execSQL(sql2);
            String sql3 = "CREATE UNIQUE INDEX IF NOT EXISTS peer_id_index ON tb_conversation_list(f_peer_id)";
            Log.i(TAG, ">>>DB#25对会话表中peer_id执行create unique>>> " + sql3);
        }
        if (db.getVersion() < 26) {
            db.execSQL("DELETE FROM tb_conversation_list WHERE f_peer_id = 'invite'");
        }
        if (db.getVersion() < 27) {
            // Deduplication must run before the unique index is built, because CREATE UNIQUE INDEX
            // fails while any f_peer_id still appears twice; once it exists, a second row for the
            // same peer violates it. IF NOT EXISTS makes the index statement harmless if the index
            // is already there.
            String sql4 = "DELETE FROM tb_conversation_list WHERE _id NOT IN (SELECT MIN(_id) FROM tb_conversation_list GROUP BY f_peer_id)";
            Log.i(TAG, ">>>DB#27会话列表去重>>> " + sql4);
            db.execSQL(sql4);
            String sql5 = "CREATE UNIQUE INDEX IF NOT EXISTS peer_id_index ON tb_conversation_list(f_peer_id)";
            Log.i(TAG, ">>>DB#27对会话表中peer_id执行create unique>>> " + sql5);
            db.execSQL(sql5);
        }
        if (db.getVersion() < 28) {
            if (!DbUtil.isFieldExist(db, "tb_group", "f_group_ban")) {
                db.execSQL("ALTER TABLE tb_group ADD f_group_ban INTEGER DEFAULT 0");
            }
            if (!DbUtil.isFieldExist(db, "tb_group", "f_group_local_account_ban")) {
                db.execSQL("ALTER TABLE tb_group ADD f_group_local_account_ban INTEGER DEFAULT 0");
            }
        }
        if (db.getVersion() < 29) {
            if (!DbUtil.isFieldExist(db, "tb_conversation_list", "f_at_me_flag")) {
                db.execSQL("ALTER TABLE tb_conversation_list ADD f_at_me_flag  INTEGER DEFAULT 0");
            }
            if (!DbUtil.isFieldExist(db, "tb_conversation_list", "f_draft_at_param")) {
                db.execSQL("ALTER TABLE tb_conversation_list ADD f_draft_at_param TEXT");
            }
        }
        // f_repeal_content is already part of the tb_chat_message CREATE statement, so on a table
        // built from it the check succeeds and no ALTER runs.
        if (db.getVersion() < 30 && !DbUtil.isFieldExist(db, "tb_chat_message", "f_repeal_content")) {
            db.execSQL("ALTER TABLE tb_chat_message ADD f_repeal_content TEXT");
        }
        if (db.getVersion() < 31 && !DbUtil.isFieldExist(db, "tb_chat_message", "f_quote")) {
            db.execSQL("ALTER TABLE tb_chat_message ADD f_quote TEXT");
        }
        if (db.getVersion() < 32) {
            // f_expire, like f_sync_id and f_is_incomplete, is added with DEFAULT 0, so rows that
            // existed before the column was added read 0.
            if (!DbUtil.isFieldExist(db, "tb_chat_message", "f_brief")) {
                db.execSQL("ALTER TABLE tb_chat_message ADD f_brief TEXT");
            }
            if (!DbUtil.isFieldExist(db, "tb_chat_message", "f_history_id")) {
                db.execSQL("ALTER TABLE tb_chat_message ADD f_history_id TEXT");
            }
            if (!DbUtil.isFieldExist(db, "tb_chat_message", "f_chat_key")) {
                db.execSQL("ALTER TABLE tb_chat_message ADD f_chat_key TEXT");
            }
            if (!DbUtil.isFieldExist(db, "tb_chat_message", "f_expire")) {
                db.execSQL("ALTER TABLE tb_chat_message ADD f_expire  long DEFAULT 0");
            }
        }
    }

    /**
     * Rebuilds all nine strings on every call and stores them in static fields, so every DbHelper
     * instance sees the most recently built statements.
     */
    private void initTableSQL() {
        SQL_TABLE_TB_CHAT_LIST_CREATE = createConversationListTableSql();
        SQL_TABLE_TB_CHAT_MESSAGE_CREATE = createChatMessageTableSql();
        SQL_TABLE_TB_ATTACHMENT_CREATE = createChatAttachmentTableSql();
        SQL_TABLE_TB_GROUP_MEMBER_CREATE = createChatGroupMembersTableSql();
        SQL_TABLE_TB_GROUP_MEMBER_RELATION_CREATE = createChatGroupMemberTableSql();
        SQL_TABLE_TB_GROUP_CREATE = createChatGroupTableSql();
        SQL_TABLE_TB_SEARCHHISTORY_CREATE = createSearchHistoryTableSql();
        SQL_TABLE_TB_HTTPS_PENDING_CREATE = createMqttPendingTableSql();
        SQL_TABLE_TB_MQTT_PENDING_CREATE = createHttpPendingTableSql();
    }

    /**
     * f_peer_id is required; the two alert flags default to 1 and the counters and other flags to
     * 0, so a new row has alerts on and nothing unread or sticked.
     */
    private synchronized String createConversationListTableSql() {
        StringBuffer tb_conversation_list;
        tb_conversation_list = new StringBuffer();
        tb_conversation_list.append("CREATE TABLE IF NOT EXISTS ").append("tb_conversation_list").append(" (").append("_id").append(" INTEGER PRIMARY KEY, ").append("f_peer_id").append(" TEXT  NOT NULL,").append("f_last_msg_send_content").append(" TEXT,").append("f_last_msg_send_type").append(" TEXT,").append("f_last_msg_send_time").append(" long DEFAULT 0,").append("f_last_msg_sender_name").append(" TEXT,").append("f_draft_content").append(" TEXT,").append("f_untreated_count").append(" INTEGER DEFAULT 0,").append("f_is_sticked").append(" INTEGER DEFAULT 0,").append("f_sticked_time").append(" long DEFAULT 0,").append("f_is_notification_bar_alert").append("  INTEGER default 1,").append("f_is_message_voice_alert").append("  INTEGER default 1,").append("f_delete_state").append(" INTEGER DEFAULT 0,").append("f_send_state").append(" INTEGER default 0,").append("f_chat_type").append(" INTEGER default 0").append(");");
        return tb_conversation_list.toString();
    }

    /**
     * f_message_uid is NOT NULL UNIQUE, so an insert without a uid or with one already stored
     * violates the constraint, while f_messagetype, f_direct and f_message_state have no default
     * and stay NULL unless set.
     */
    private synchronized String createChatMessageTableSql() {
        StringBuffer tb_single_chat_message;
        tb_single_chat_message = new StringBuffer();
        tb_single_chat_message.append("CREATE TABLE IF NOT EXISTS ").append("tb_chat_message").append(" (").append("_id").append(" INTEGER PRIMARY KEY, ").append("f_message_uid").append(" TEXT NOT NULL UNIQUE,").append("f_conversation_id").append(" TEXT,").append("f_to_email").append("  TEXT,").append("f_from_email").append(" TEXT,").append("f_message_content").append(" TEXT,").append("f_repeal_content").append(" TEXT,").append("f_attachment_id").append(" TEXT,").append("f_time").append(" long DEFAULT 0,").append("f_messagetype").append(" INTEGER,").append("f_is_delete").append(" INTEGER DEFAULT 0,").append("f_is_read").append(" INTEGER DEFAULT 0,").append("f_direct").append(" INTEGER,").append("f_is_acked").append(" INTEGER DEFAULT 0,").append("f_is_delivered").append(" INTEGER DEFAULT 0,").append("f_is_from_same_account").append(" INTEGER DEFAULT 0,").append("f_message_state").append(" INTEGER);");
        return tb_single_chat_message.toString();
    }

    /**
     * Rows are keyed by the unique f_attachment_id, a column name tb_chat_message also carries;
     * f_attachment_state, f_attachment_type, the image size and voice fields default to 0, while
     * f_attachment_length has no default.
     */
    private synchronized String createChatAttachmentTableSql() {
        StringBuffer tb_chat_attachment;
        tb_chat_attachment = new StringBuffer();
        tb_chat_attachment.append("CREATE TABLE IF NOT EXISTS ").append("tb_chat_attachment").append(" (").append("_id").append(" INTEGER PRIMARY KEY, ").append("f_attachment_id").append(" TEXT NOT NULL UNIQUE,").append("f_attachment_name").append(" TEXT,").append("f_attachment_md5").append(" TEXT,").append("f_attachment_checksum").append(" TEXT,").append("f_attachment_localpath").append(" TEXT,").append("f_attachment_length").append(" long,").append("f_attachment_state").append(" INTEGER  default 0,").append("f_attachment_type").append(" INTEGER  default 0,").append("f_attachment_img_width").append(" INTEGER  default 0,").append("f_attachment_img_hight").append(" INTEGER  default 0,").append("f_attachment_voice_second").append(" INTEGER default 0,").append("f_attachment_is_voice_readed").append(" INTEGER default 0);");
        return tb_chat_attachment.toString();
    }

    private synchronized String createChatGroupTableSql() {
        StringBuffer tb_group;
        tb_group = new StringBuffer();
        tb_group.append("CREATE TABLE IF NOT EXISTS ").append("tb_group").append(" (").append("_id").append(" INTEGER PRIMARY KEY, ").append("f_group_uid").append(" TEXT, ").append("f_rename").append(" INTEGER DEFAULT 0,").append("f_name").append(" TEXT, ").append("f_avatar").append(" TEXT, ").append("f_group_state").append(" INTEGER DEFAULT 0,").append("f_create").append(" TEXT,").append("f_create_time").append(" long DEFAULT 0,").append("foreign key(").append("f_group_uid").append(") references ").append("tb_member_group_relation").append("(").append("f_group_uid").append(")").append(");");
        return tb_group.toString();
    }

    /**
     * f_member_uid is UNIQUE, so one row per member is shared by every group it belongs to, while
     * per-group data such as f_is_admin lives in tb_member_group_relation.
     */
    private synchronized String createChatGroupMembersTableSql() {
        StringBuffer tb_group_member;
        tb_group_member = new StringBuffer();
        tb_group_member.append("CREATE TABLE IF NOT EXISTS ").append("tb_group_members").append(" (").append("_id").append(" INTEGER PRIMARY KEY, ").append("f_member_uid").append(" TEXT UNIQUE, ").append("f_nick_name").append(" TEXT,").append("f_email").append(" TEXT,").append("f_avatar").append(" TEXT,").append("foreign key(").append("f_member_uid").append(") references ").append("tb_member_group_relation").append("(").append("f_member_uid").append(")").append(");");
        return tb_group_member.toString();
    }

    /**
     * No _id column: the composite primary key on f_group_uid and f_member_uid allows one row per
     * member per group, so storing the same pair twice violates it.
     */
    private synchronized String createChatGroupMemberTableSql() {
        StringBuffer tb_group_cmember;
        tb_group_cmember = new StringBuffer();
        tb_group_cmember.append("CREATE TABLE IF NOT EXISTS ").append("tb_member_group_relation").append(" (").append("f_group_uid").append(" TEXT, ").append("f_member_uid").append(" TEXT,").append("f_is_admin").append(" INTEGER DEFAULT 0,").append("f_is_invite_member").append(" INTEGER DEFAULT 0,").append("PRIMARY KEY (").append("f_group_uid").append(",").append("f_member_uid").append(")").append(");");
        return tb_group_cmember.toString();
    }

    /**
     * Neither column is unique, so the same keyword can be stored more than once for one account.
     */
    private synchronized String createSearchHistoryTableSql() {
        StringBuffer tb_search_history;
        tb_search_history = new StringBuffer();
        tb_search_history.append("CREATE TABLE IF NOT EXISTS ").append("tb_search_history").append(" (").append("_id").append(" INTEGER PRIMARY KEY, ").append("f_account_uuid").append(" TEXT,").append("f_keyword").append(" TEXT);");
        return tb_search_history.toString();
    }

    /**
     * The pending tables key on id rather than _id; queries must use the column names exactly as
     * written here.
     */
    private synchronized String createMqttPendingTableSql() {
        StringBuffer tb_mqttPending;
        tb_mqttPending = new StringBuffer();
        tb_mqttPending.append("CREATE TABLE IF NOT EXISTS ").append("tb_mqtt_pending").append(" (").append("id").append(" INTEGER PRIMARY KEY, ").append("action").append(" INTEGER, ").append("commmand").append(" INTEGER, ").append("topic").append(" TEXT, ").append("content").append(" TEXT)");
        return tb_mqttPending.toString();
    }

    /**
     * Here commmand is TEXT, while the column of the same name in tb_mqtt_pending is INTEGER.
     */
    private synchronized String createHttpPendingTableSql() {
        StringBuffer tb_httpsPending;
        tb_httpsPending = new StringBuffer();
        tb_httpsPending.append("CREATE TABLE IF NOT EXISTS ").append("tb_https_pending").append("(").append("id").append(" INTEGER PRIMARY KEY, ").append("commmand").append(" TEXT,").append("parameters").append(" TEXT)");
        return tb_httpsPending.toString();
    }
}
