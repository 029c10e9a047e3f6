package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：聊天中发送与接收枚举
 */

public enum ChatDirectEnum {
    /**
     * 发送
     */
    SEND,
    /**
     * 接收
     */
    RECEIVE
}
