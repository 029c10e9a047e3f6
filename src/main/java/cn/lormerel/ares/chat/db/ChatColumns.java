/*
 * Names the tables and columns of the chat module's local database as string constants, with one
 * nested static class per table. Each class gives its table name in TB_NAME and one constant per
 * column. Nothing here holds state or runs logic. Every member is a public static final String
 * initialised with a literal, so Java inlines the value into each class that uses it, and a
 * changed value only takes effect there after that class is recompiled.
 */
package cn.lormerel.ares.chat.db;

public class ChatColumns {
    /**
     * Accounts table. Rows are tied to other tables through the email and uuid columns, for
     * example TbSearchHistory.F_ACCOUNT_UUID.
     */
    public static class TbAccounts {
        public static final String TB_NAME = "tb_accounts";
        public static final String F_ID = "_id";//主键
        public static final String F_EMAIL = "f_email";
        public static final String F_PASSWORD = "f_password";
        public static final String F_UUID = "f_uuid";
        /**
         * Holds 1 for the default account and 0 for others, as a number rather than a boolean.
         */
        public static final String F_ISDEFAULT = "f_isdefault";//1 default ,0 not
    }

    /**
     * User profile table. Its TB_NAME is "tb_user_info", without the trailing digit in the class
     * name.
     */
    public static class TbUserInfo1 {
        public static final String TB_NAME = "tb_user_info";
        public static final String F_ID = "_id";//主键
        public static final String F_EMAIL = "f_email";
        public static final String F_NICK_NAME = "f_nick_name";
        public static final String F_COUNT = "f_count";
        public static final String F_PHOTO_HASH = "f_photo_hash";
        public static final String F_PHOTO_NAME = "f_photo_name";
        public static final String F_UPLOAD_STATE = "f_upload_state";
    }

    /**
     * Relation between groups and members. Unlike most tables here, it declares no "_id" constant,
     * only the group uid, the member uid and two flags.
     */
    public static class TbGroupMemberRelation {
        public static final String TB_NAME = "tb_member_group_relation";
        public static final String F_GROUP_UID = "f_group_uid";
        public static final String F_MEMBER_UID = "f_member_uid";
        public static final String F_IS_ADMIN = "f_is_admin";
        public static final String F_IS_INVITE = "f_is_invite_member";
    }

    /**
     * Per-app traffic counters for one date. Each row keeps the byte counters seen at the start of
     * the day next to the running day totals.
     */
    public static class TbTrafficData {
        public static final String TB_NAME = "tb_traffic_data";
        public static final String F_ID = "_id";//主键
        public static final String F_APP_TYPE = "f_app_type";
        public static final String F_FLOW_DATE = "f_flow_date";
        /**
         * Starting received-byte counter for the day. The value strings keep mixed case
         * ("RxBytes"), so code must use the constant rather than retype the name.
         */
        public static final String F_RXBYTES_START = "f_RxBytes_start";
        public static final String F_TXBYTES_START = "f_TxBytes_start";
        /**
         * Day total of received bytes for wifi, or for all networks, as the constant's name reads.
         * The mobile total is kept in its own column below.
         */
        public static final String F_RXBYTES_DAYSUM_WIFI_ORALL = "f_RxBytes_daySum_wifi_orall";
        public static final String F_TXBYTES_DAYSUM_WIFI_ORALL = "f_TxBytes_daySum_wifi_orall";
        public static final String F_RXBYTES_DAYSUM_MOBILE = "f_RxBytes_daySum_Mobile";
        public static final String F_TXBYTES_DAYSUM_MOBILE = "f_TxBytes_daySum_Mobile";
    }

    /**
     * Search keywords, with one row per keyword and scoped to an account by its uuid.
     */
    public static class TbSearchHistory {
        public static final String TB_NAME = "tb_search_history";
        public static final String F_ID = "_id";//主键
        public static final String F_KEYWORD = "f_keyword";
        public static final String F_ACCOUNT_UUID = "f_account_uuid";
    }

    /**
     * Commands stored with their arguments and the email they belong to.
     */
    public static class TbCommands {
        public static final String TB_NAME = "tb_commands";
        public static final String F_ID = "_id";
        public static final String F_COMMAND = "f_command";
        public static final String F_ARGUMENTS = "f_arguments";
        public static final String F_EMAIL = "f_email";
    }

    /**
     * Group table, keyed in the app by F_GROUP_UID, with the "_id" column kept apart. The notice
     * columns hold one group notice: its time, its sender and its text.
     */
    public static class TbGroup {
        public static final String TB_NAME = "tb_group";
        public static final String F_ID = "_id";
        public static final String F_GROUP_UID = "f_group_uid";
        public static final String F_NAME = "f_name";
        public static final String F_AVATAR = "f_avatar";
        public static final String F_CREATE_TIME = "f_create_time";
        public static final String F_CREATE = "f_create";
        public static final String F_RENAME = "f_rename";
        public static final String F_GROUP_STATE = "f_group_state";
        public static final String F_GROUP_NOTICE_CREATE_TIME = "f_group_notice_create_time";
        public static final String F_GROUP_NOTICE_SENDER_EMAIL = "f_group_notice_sender_email";
        public static final String F_GROUP_NOTICE_CONTENT = "f_group_notice_content";
        public static final String F_GROUP_BAN = "f_group_ban";
        /**
         * Ban flag for the local account, kept apart from the group-wide F_GROUP_BAN.
         */
        public static final String F_GROUP_LOCAL_ACCOUNT_BAN = "f_group_local_account_ban";
    }

    /**
     * Member details (email, nickname, avatar) keyed by the member uid, which
     * TbGroupMemberRelation also uses.
     */
    public static class TbGroupMembers {
        public static final String TB_NAME = "tb_group_members";
        public static final String F_ID = "_id";
        public static final String F_MEMBER_UID = "f_member_uid";
        public static final String F_EMAIL = "f_email";
        public static final String F_NICK_NAME = "f_nick_name";
        public static final String F_AVATAR = "f_avatar";
    }

    /**
     * Chat attachments. The F_ATTACHMENT_ID column has the same name as
     * TbChatMessage.F_ATTACHMENT_ID, which lets rows of the two tables be matched by that column.
     */
    public static class TbAttachment {
        public static final String TB_NAME = "tb_chat_attachment";
        public static final String F_ID = "_id";//主键
        public static final String F_ATTACHMENT_ID = "f_attachment_id";//文件id
        public static final String F_ATTACHMENT_LENGTH = "f_attachment_length";
        public static final String F_ATTACHMENT_CHECKSUM = "f_attachment_checksum";
        public static final String F_ATTACHMENT_TYPE = "f_attachment_type";
        public static final String F_ATTACHMENT_STATE = "f_attachment_state";//客户端下载状态
        public static final String F_ATTACHMENT_LOCALPATH = "f_attachment_localpath";
        public static final String F_ATTACHMENT_NAME = "f_attachment_name";
        /**
         * The constant's name and its column string differ ("f_oss_object_key"). SQL built from it
         * uses the string.
         */
        public static final String F_ATTACHMENT_OSS_OBJECT_KEY = "f_oss_object_key";
        /**
         * The column string says "voice" while the constant says "media". Renaming the constant
         * leaves the stored column name as it is.
         */
        public static final String F_ATTACHMENT_IS_MEDIA_READED = "f_attachment_is_voice_readed";//0 未读，1已读
        public static final String F_ATTACHMENT_MEDIA_SECOND = "f_attachment_voice_second";//语音时长;
        public static final String F_ATTACHMENT_IMG_TYPE = "f_attachment_img_type";//【0缩略图 1原图】
        public static final String F_ATTACHMENT_IMG_WIDTH = "f_attachment_img_width";
        /**
         * Column string and constant both spell "hight". Queries must use this exact spelling to
         * reach the column.
         */
        public static final String F_ATTACHMENT_IMG_HIGHT = "f_attachment_img_hight";
        public static final String F_ATTACHMENT_MD5 = "f_attachment_md5";
        public static final String F_ATTACHMENT_MEDIA_FORMAT = "f_attachment_media_format";//amr,mp3,webm(opus)
    }

    /**
     * Chat message table. One row is one message, linked to a conversation by F_CONVERSATION_ID
     * and to a chat by F_CHAT_KEY.
     */
    public static class TbChatMessage {
        public static final String TB_NAME = "tb_chat_message";
        public static final String F_ID = "_id";//主键
        public static final String F_HISTORY_ID = "f_history_id";
        public static final String F_SYNC_ID = "f_sync_id";
        public static final String F_MESSAGE_UID = "f_message_uid";//与Envelope.uid一致或者为发送者uuid+存时戳
        /**
         * The sender column is named "f_from_email" and the receiver column "f_to_email", not
         * after the constant names.
         */
        public static final String F_SENDER = "f_from_email";
        public static final String F_RECEIVER = "f_to_email";
        public static final String F_DIRECT = "f_direct";//方向 收/发
        public static final String F_MESSAGE_TYPE = "f_messagetype";//消息类型，如图片、文字
        /**
         * Example from the existing note: a message with two attachments stores an "attachments"
         * array of ids next to "msgBody" in this one JSON text.
         */
        public static final String F_MESSAGE_CONTENT = "f_message_content";//内容: json对象 eg {"duration":5} 若包含附件的消息：{msgBody:"内容", "attachments":["id1", "id2"],  "count":1}
        public static final String F_ATTACHMENT_ID = "f_attachment_id";
        public static final String F_TIME = "f_time"; //发送or接收的时间
        public static final String F_EXPIRE = "f_expire";
        /**
         * The constant name is spelled "ACCONT", while the column string is
         * "f_is_from_same_account". Code refers to the constant's spelling.
         */
        public static final String F_IS_FROM_SAME_ACCONT = "f_is_from_same_account";//发送方与接收方地址是否在同一账户
        public static final String F_BRIEF = "f_brief";
        public static final String F_CONVERSATION_ID = "f_conversation_id";
        public static final String F_QUOTE = "f_quote"; // 引用内容: json对象   详见：QuoteVO
        public static final String F_IS_READ = "f_is_read";
        public static final String F_MESSAGE_STATE = "f_message_state";//用于标注发送邮件的状态
        public static final String F_IS_INCOMPLETE = "f_is_incomplete";//用来显示历史消息是否完整
        public static final String F_IS_RECALL = "f_is_recall";
        public static final String F_REPEAL_CONTENT = "f_repeal_content";
        /**
         * A soft-delete flag kept next to the recall columns, so a recalled or deleted message can
         * keep its row.
         */
        public static final String F_IS_DELETE = "f_is_delete";
        public static final String F_IS_DELIVERED = "f_is_delivered";  //MessageVO.isDelivered;
        public static final String F_IS_ACKED = "f_is_acked";   //MessageVO.IsAcked;
        public static final String F_CHAT_KEY = "f_chat_key";   //chatGroup or chatTo identifier;
    }

    /**
     * Conversation list. Each row caches the last message's sender, content, time and type for
     * display, and also holds per-conversation settings and the draft.
     */
    public static class TbConversionList {
        public static final String TB_NAME = "tb_conversation_list";
        public static final String F_ID = "_id";//主键
        /**
         * The chat type keeps C2C, GROUP and their SECRET variants apart. Together with F_PEERID
         * it identifies the conversation's peer.
         */
        public static final String F_CHAT_TYPE = "f_chat_type"; //会话类型:C2C 单聊 、GROUP群聊、System系统会话、SECRET_C2C加密会话、SECRET_GROUP加密群聊
        public static final String F_PEERID = "f_peer_id";
        public static final String F_LAST_MSG_SENDER_NAME = "f_last_msg_sender_name";
        public static final String F_LAST_MSG_SEND_CONTENT = "f_last_msg_send_content";
        public static final String F_LAST_MSG_SEND_TIME = "f_last_msg_send_time";
        public static final String F_LAST_MSG_SEND_TYPE = "f_last_msg_send_type";
        public static final String F_SEND_STATE = "f_send_state";
        public static final String F_AT_ME_FLAG = "f_at_me_flag";
        public static final String F_IS_MESSAGE_VOICEREMINDER = "f_is_message_voice_alert"; //新消息声音提醒
        public static final String F_IS_NOTIFICATION_BAR_ALERT = "f_is_notification_bar_alert"; //新消息通知栏提醒
        public static final String F_DELETE_STATE = "f_delete_state";
        public static final String F_IS_STICKED = "f_is_sticked"; //是否置顶
        /**
         * The time a conversation was pinned, kept next to F_IS_STICKED for use when several
         * conversations are pinned.
         */
        public static final String F_STICKED_TIME = "f_sticked_time"; //置顶时间
        public static final String F_UNREAD_NOTICE_COUNT = "f_unread_notice_count"; //未读的@消息
        public static final String F_UNTREATED_COUNT = "f_untreated_count"; //未处理数量
        public static final String F_DRAFT_AT_PARAM = "f_draft_at_param"; //草稿箱内容 @信息
        public static final String F_DRAFT_CONTENT = "f_draft_content"; //草稿箱内容
    }

    /**
     * Queue of pending MQTT actions. This table and HTTPSPendingAction use "id" rather than "_id"
     * as the key column name.
     */
    public static class MQTTPendingAction {
        public static final String TB_NAME = "tb_mqtt_pending";
        public static final String ID = "id";
        /**
         * The column string is "commmand" with three m's. HTTPSPendingAction.COMMAND uses the same
         * string.
         */
        public static final String COMMAND = "commmand";
        public static final String TOPIC = "topic";
        public static final String CONTENT = "content";
        public static final String ACTION = "action";
    }


    /**
     * Queue of pending HTTPS actions. It stores one command and its parameters per row, with no
     * topic or action columns.
     */
    public static class HTTPSPendingAction {
        public static final String TB_NAME = "tb_https_pending";
        public static final String ID = "id";
        public static final String COMMAND = "commmand";
        public static final String PARAMETERS = "parameters";
    }
}
