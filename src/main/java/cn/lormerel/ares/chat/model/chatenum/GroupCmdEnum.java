package cn.lormerel.ares.chat.model.chatenum;

/**
 * Description：群操作的相关Enum
 */

public enum GroupCmdEnum {
    /**
     * Inserting before CMD_GROUP_UPDATE_ADMIN would shift its ordinal, currently 11.
     */
    CMD_JOIN_GROUP_INVITE,//用户加入群聊邀请
    CMD_LEAVE_GROUP,  //用户离开群聊
    CMD_KICKEDOFF_GROUP,  //提出群聊
    CMD_RENAME,  //更改聊天室名称
    CMD_DELETE_GROUP,  //删除群聊
    CMD_GROUP_NOTICE,  //更新群公告
    CMD_TRANSFER_GROUP,  //移交聊天室
    CMD_GROUP_BAN,  //群禁言
    CMD_GROUP_SETTING,        //群设置
    CMD_GROUP_ADD,        //添加群成员
    CMD_GROUP_INTERNAL,        //群实名

    CMD_GROUP_UPDATE_ADMIN;
}
