package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：系统消息在客户端的枚举
 */
public enum ChatSystemMessageEnum {
    MAIL_VALIDATION,
    CLIENT_STATE,
    CLEAR_CHAT_UNREAD,
    CLEAR_CHAT_NOTICE_UNREAD,
    /**
     * The placeholders keep NOTICE_MSG at ordinal 10; removing them shifts it.
     */
    PLACE_HOLDER_4,
    PLACE_HOLDER_5,
    PLACE_HOLDER_6,
    PLACE_HOLDER_7,
    PLACE_HOLDER_8,
    PLACE_HOLDER_9,
    NOTICE_MSG  //通知中心消息
}
