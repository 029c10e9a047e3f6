package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：服务器端返回来的会话类型
 */
public enum ChatTypeServerEnum {
    /**
     * Kinds of messages received from the server.
     */
    CHAT_MSG, //单聊，发送与接收的消息
    CHAT_GROUP_CMD_MSG, //群操作消息
    CHAT_SYSTEM_MSG, //系统消息
    CHAT_APP_PUSH,  //appPush
    UPDATE,
}
