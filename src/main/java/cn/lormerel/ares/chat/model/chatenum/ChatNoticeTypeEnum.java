package cn.lormerel.ares.chat.model.chatenum;

/**
 * 发送通知的类型
 */

public enum ChatNoticeTypeEnum {
    /**
     * Target scope of a sent notice, from a single address up to all.
     */
    EMAIL,
    DOMAIN,
    ALL
}
