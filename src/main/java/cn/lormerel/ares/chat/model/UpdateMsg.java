package cn.lormerel.ares.chat.model;

import cn.lormerel.ares.chat.model.chatenum.UpdateMsgEnum;

/**
 * Update notification. mUserOnlineInfo is only meaningful for USER_ONLINE_UPDATE, the sole
 * UpdateMsgEnum value.
 */
public class UpdateMsg implements java.io.Serializable {
    private UpdateMsgEnum mUpdateMsgEnum;
    private ChatUserOnlineInfo mUserOnlineInfo;

    public UpdateMsgEnum getUpdateMsgEnum() {
        return mUpdateMsgEnum;
    }

    public void setUpdateMsgEnum(UpdateMsgEnum mUpdateMsgEnum) {
        this.mUpdateMsgEnum = mUpdateMsgEnum;
    }

    public ChatUserOnlineInfo getUserOnlineInfo() {
        return mUserOnlineInfo;
    }

    public void setUserOnlineInfo(ChatUserOnlineInfo mUserOnlineInfo) {
        this.mUserOnlineInfo = mUserOnlineInfo;
    }
}
