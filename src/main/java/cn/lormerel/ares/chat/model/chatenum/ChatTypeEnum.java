package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description: 会话类型
 */

public enum ChatTypeEnum {
    /**
     * Adding constants anywhere but the end changes the later ordinals.
     */
    CHAT_SINGLE, //单聊消息
    CHAT_GROUP, //群聊消息
    CHAT_OA, //OA消息
    CHAT_INVITE, //邀请消息
    CHAT_FLYBY, //路人消息
    CHAT_VOTE, //投票消息
    CHAT_LIVE, //直播消息
    ADVERTISE,//广告消息
    CHAT_NOTICE//通知消息

}
