package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：聊天中消息体的类型
 */
public enum ChatMessageTypeEnum {
    /**
     * UNKNOWN has ordinal 0; add new types only at the end to keep existing ordinals unchanged.
     */
    UNKNOWN,
    TEXT,
    IMAGE,
    SOUND,
    FILE,
    VIDEO,
    LOCATION,
    FACE,
    CARD,
    MAIL,
    TIPS,
    RED_PACKET,
    MEDIA,
    HELLO,      //招呼
    JITTER,     //戳一下
    REPEAL,      //撤回
    OA,         //OA消息
    NOTICE,     //通知
    FILE_RECEIVED,     //接收的文件
    MERGE_MSG       //合并转发消息
}
