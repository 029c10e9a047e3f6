/*
 * Defines the short JSON key strings for chat messages, message bodies by kind, pushes, update
 * notices, group commands, chat tips, OA items, system notices and robot messages. Values are
 * unique only within one payload kind. For example, "t" alone is the key for CHAT_TYPE,
 * MESSAGE_TYPE, MESSAGE_CARD_PHONE, PUSH_TYPE, PUSH_CONTENT, UPDATE_MESSAGE_TYPE, GROUP_CMD_TYPE,
 * OA_MSG_TYPE, PUSH_OA_TITLE and SYSTEM_MESSAGE_TYPE, so a key must be read against the payload it
 * belongs to. Each member is a static final String initialized from a literal, so it is a
 * compile-time constant inlined into callers, and a changed value reaches a caller only when that
 * caller is recompiled.
 */
package cn.lormerel.ares.chat.api;

public class JsonConstants {

    /**
     * Same value "c" as MESSAGE_TEXT.
     */
    public static final String TIPS_TEXT = "c";

    public static final String CHAT_TYPE = "t";

    /************************************sender & receiver chatType start*************************************/

    public static final String CHAT_SENDER = "f";

    /**
     * "to" is also the value of PUSH_RECEIVER_ID, GROUP_CMD_RECEIVER, SYSTEM_MESSAGE_NOTICE_MSG_TO
     * and SYSTEM_MESSAGE_CLEAN_PEER_ID.
     */
    public static final String CHAT_RECEIVER = "to";

    /**
     * "tt" matches SYSTEM_MESSAGE_CLEAN_UNREAD_TYPE and differs from the CHAT_TYPE key "t" only by
     * the doubled letter.
     */
    public static final String CHAT_TO_MSG_TYPE = "tt";

    public static final String CHAT_BODY = "b";

    /**
     * "p" is distinct from CHAT_BODY "b", while MESSAGE_CARD_POSITION and MESSAGE_REBOT_PLATFORM
     * reuse "p".
     */
    public static final String CHAT_MESSAGE_BOODY = "p";

    public static final String CHAT_TIMESTAMP = "ts";

    /**
     * "mid" is shared with MESSAGE_MAIL_MID and SYSTEM_MESSAGE_MQTT_CLIENT_ID.
     */
    public static final String CHAT_MSG_ID = "mid";

    public static final String CHAT_INCOMPLETE = "o";


    /************************************sender & receiver chatType end*************************************/

    public static final String MESSAGE_TYPE = "t";
    /************************************MESSAGE_TEXT*************************************/
    public static final String MESSAGE_TEXT = "c";

    /************************************MESSAGE_LOCATION*************************************/
    public static final String MESSAGE_LOCATION_LAT = "lat";

    public static final String MESSAGE_LOCATION_LON = "lon";

    public static final String MESSAGE_LOCATION_DESC = "desc";

    /************************************MESSAGE_ATTACHMENT_PARAM*************************************/
    public static final String MESSAGE_ATTACHMENT_SIZE = "s";

    public static final String MESSAGE_ATTACHMENT_URL = "url";

    public static final String MESSAGE_ATTACHMENT_NAME = "n";

    /**
     * Same value "d" as MESSAGE_ATTACHMENT_VIDEO_DURATION, so inside one JSON object both names
     * read and write the same entry.
     */
    public static final String MESSAGE_ATTACHMENT_DATA = "d";

    /*录音时长*/
    public static final String MESSAGE_ATTACHMENT_SHOUND_SECOND = "sec";

    public static final String MESSAGE_ATTACHMENT_IMAGE_WIDTH = "w";

    public static final String MESSAGE_ATTACHMENT_IMAGE_HIGHT = "h";

    /*图片类型, png jpg bmp...*/
    public static final String MESSAGE_ATTACHMENT_IMAGE_TYPE = "f";

    /*视频时长*/
    public static final String MESSAGE_ATTACHMENT_VIDEO_DURATION = "d";

    /*视频格式*/
    public static final String MESSAGE_ATTACHMENT_VIDEO_FORMAT = "f";

    public static final String MESSAGE_ATTACHMENT_HASH = "hash";



    /************************************MESSAGE_CARD_PARAM*************************************/

    public static final String MESSAGE_CARD_EMAIL = "m";

    public static final String MESSAGE_CARD_NAME = "n";

    public static final String MESSAGE_CARD_PHONE = "t";

    public static final String MESSAGE_CARD_POSITION = "p";

    public static final String MESSAGE_CARD_DEPARTMENT = "d";

    public static final String MESSAGE_CARD_URL = "url";


    /************************************MESSAGE_MAIL_PARAM*************************************/

    public static final String MESSAGE_MAIL_MID = "mid";

    public static final String MESSAGE_MAIL_UID = "uid";

    public static final String MESSAGE_MAIL_PATH = "path";

    public static final String MESSAGE_MAIL_TITLE = "title";

    public static final String MESSAGE_MAIL_DESC = "desc";

    public static final String MESSAGE_MAIL_FROM = "from";

    /**
     * "n" and "m" repeat the values of MESSAGE_CARD_NAME and MESSAGE_CARD_EMAIL.
     */
    public static final String MESSAGE_MAIL_FROM_NAME = "n";

    public static final String MESSAGE_MAIL_FROM_EMAIL = "m";

    /************************************MESSAGE_MERGE_PARAM*************************************/

    public static final String MESSAGE_MERGE_HISTORY_ID = "hid";           /*消息id*/

    /**
     * With the millisecond unit noted beside it, a value of 86400000 under this key is one day.
     */
    public static final String MESSAGE_MERGE_EXPIRE = "ex";               /*过期时长ms*/

    public static final String MESSAGE_MERGE_CHAT_KEY = "cid";            /*会话id*/

    public static final String MESSAGE_MERGE_BRIEF = "s";                 /*对该合并消息的摘要*/


    /************************************MESSAGE_FACE_PARAM*************************************/
    public static final String MESSAGE_FACE_INDEX = "i";



    /*隐藏字段*/

    public static final String MESSAGE_PARAM_AT = "at";

    /*qute*/
    public static final String MESSAGE_QUOTE = "quote";


    /************************************PUSH PARAM*************************************/

    public static final String PUSH_TYPE = "t";

    public static final String PUSH_RECEIVER_ID = "to";

    /*PUSH_MAIL*/
    public static final String PUSH_MAIL_FROM = "f";

    /**
     * Mail push keys "f", "s", "m", "d" and "i" share no value with the mail body keys above, such
     * as "title" and "uid", so a mail push and a mail body need different constants.
     */
    public static final String PUSH_MAIL_SUBJECT = "s";

    public static final String PUSH_MAIL_MESSAGE = "m";

    public static final String PUSH_MAIL_FOLDER = "d";

    public static final String PUSH_MAIL_UID = "i";

    /*PUSH_BROADCAST*/

    public static final String PUSH_CONTENT = "t";

    /************************************UPDATE*************************************/

    public static final String UPDATE_MESSAGE_TYPE = "t";

    public static final String UPDATE_MESSAGE_ANDROID = "and";

    public static final String UPDATE_MESSAGE_IOS = "ios";

    /**
     * "pc_online" is a separate key from UPDATE_MESSAGE_WINDOWS, whose value is just "pc".
     */
    public static final String UPDATE_MESSAGE_PC_ONLINE = "pc_online";

    public static final String UPDATE_MESSAGE_EMAIL = "email";

    public static final String UPDATE_MESSAGE_MAC = "mac";

    public static final String UPDATE_MESSAGE_WINDOWS = "pc";




    /************************************GROUP COMMAND*************************************/

    /*GROUP CMD EVENT  JSON KEY params*/

    public static final String GROUP_ID = "gid";

    /**
     * Same value "n" as GROUP_NOTICE_CONTENT, so both names map to one entry in a group command
     * object.
     */
    public static final String GROUP_NAME = "n";

    public static final String GROUP_CMD_SENDER = "f";

    public static final String GROUP_CMD_RECEIVER = "to";

    public static final String GROUP_CMD_TYPE = "t";

    public static final String GROUP_NOTICE_CONTENT = "n";

    public static final String GROUP_NEW_OWNER = "e";

    public static final String GROUP_ADD_FLAG = "sa";

    public static final String GROUP_INTERNAL_FLAG = "si";

    public static final String GROUP_BAN_FLAG = "b";

    /**
     * These are spelled out as "ban" and "unban", while GROUP_BAN_FLAG is the single letter "b".
     */
    public static final String GROUP_BAN_MEMBERS = "ban";

    public static final String GROUP_UNBAN_MEMBERS = "unban";

    public static final String GROUP_UPDATE_ADMIN_FLAG = "ua";

    /************************************CHAT TIPS*************************************/

    /*消息撤回消息id*/
    public static final String REPEAL_MSG_ID = "rid";

    /**
     * The tip-side OA keys differ from the push-side ones below in two fields. Title is "s" here
     * but "t" in PUSH_OA_TITLE, and type is "t" in OA_MSG_TYPE but "mt" in PUSH_OA_TYPE. The
     * "url", "eid", "sp" and "ex" keys match.
     */
    public static final String OA_TITLE = "s";

    public static final String OA_URL = "url";

    public static final String OA_EVENT_ID = "eid";

    public static final String OA_SPONSOR = "sp";

    public static final String OA_MSG_TYPE = "t";

    public static final String OA_EXPENT = "ex";



    public static final String PUSH_OA_TITLE = "t";

    public static final String PUSH_OA_URL = "url";

    public static final String PUSH_OA_EVENT_ID = "eid";

    public static final String PUSH_OA_SPONSOR = "sp";

    public static final String PUSH_OA_TYPE = "mt";

    public static final String PUSH_OA_EXPAND = "ex";


    /*SYSTEM NOTICE  PUSH MESSAGE */

    public static final String SYSTEM_MESSAGE_TYPE = "t";

    public static final String SYSTEM_MESSAGE_STATE = "s";

    /**
     * Shares "mid" with CHAT_MSG_ID, while SYSTEM_MESSAGE_CLIENT_ID uses "cid", which is also the
     * value of MESSAGE_MERGE_CHAT_KEY.
     */
    public static final String SYSTEM_MESSAGE_MQTT_CLIENT_ID = "mid";

    public static final String SYSTEM_MESSAGE_EMAIL = "m";

    public static final String SYSTEM_MESSAGE_CLIENT_TYPE = "ct";

    public static final String SYSTEM_MESSAGE_CLIENT_NAME = "cn";

    public static final String SYSTEM_MESSAGE_CLENT_IP = "cip";

    public static final String SYSTEM_MESSAGE_ERROR = "e";

    public static final String SYSTEM_MESSAGE_CLIENT_ID = "cid";

    public static final String SYSTEM_MESSAGE_CLENT_STATE = "cs";

    /**
     * "_id" is the only key in this class that starts with an underscore.
     */
    public static final String SYSTEM_MESSAGE_NOTICE_MSG_ID = "_id";

    public static final String SYSTEM_MESSAGE_NOTICE_MSG_DOMAIN = "dm";

    public static final String SYSTEM_MESSAGE_NOTICE_MSG_TYPE = "type";

    public static final String SYSTEM_MESSAGE_NOTICE_MSG_SUBJECT = "subject";


    public static final String SYSTEM_MESSAGE_NOTICE_MSG_SENDER = "sender";

    public static final String SYSTEM_MESSAGE_NOTICE_MSG_TO = "to";

    public static final String SYSTEM_MESSAGE_NOTICE_MSG_CONTENT = "content";

    /*机器人  PUSH MESSAGE */

    public static final String MESSAGE_REBOT_HELP_TAG = "h";

    public static final String MESSAGE_REBOT_VERSION = "v";

    public static final String MESSAGE_REBOT_PLATFORM = "p";

    public static final String MESSAGE_REBOT_LOGIN_MAIL = "m";

    /**
     * These two reuse "tt" and "to", the same strings as CHAT_TO_MSG_TYPE and CHAT_RECEIVER.
     */
    public static final String SYSTEM_MESSAGE_CLEAN_UNREAD_TYPE = "tt";

    public static final String SYSTEM_MESSAGE_CLEAN_PEER_ID = "to";
}
