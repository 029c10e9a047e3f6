package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：聊天消息发送状态 与 接收状态
 */
public enum ChatSendStatusEnum {
    /**
     * Normal order is CREATE, INPROGRESS, then SUCCESS or FAIL.
     */
    CREATE, //已创建
    INPROGRESS, //发送中
    SUCCESS, //成功
    FAIL //失败
}
