package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：OA消息有哪些类型
 */
public enum OaTypeEnum {
    /**
     * 新传阅
     */
    OA_NEW_TRANS,
    /**
     * 公告
     */
    OA_ANNOUNCE
}
