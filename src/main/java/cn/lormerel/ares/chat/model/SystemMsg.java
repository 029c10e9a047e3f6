package cn.lormerel.ares.chat.model;

import cn.lormerel.ares.chat.model.chatenum.ChatSystemMessageEnum;
import cn.lormerel.ares.chat.model.chatenum.CleanConversationUnreadTypeEnum;

/**
 * System notification passed to the client. Which fields are filled depends on
 * mChatSystemMessageEnum, and any unused field stays null (or 0 for state).
 */
public class SystemMsg {
    private ChatSystemMessageEnum mChatSystemMessageEnum;
    private String email;
    /**
     * Plain int; ClientStateEnum.isOnline reads it as ONLINE's ordinal, so 0 means online.
     */
    private int state;
    private String errMsg;
    /**
     * Holds the enum, not the raw int; ALL stands for the -1 "clear every unread count" case, and
     * null means no clean type was set.
     */
    private CleanConversationUnreadTypeEnum mCleanConversationUnreadTypeEnum; //cleanUnreadType == -1 清空所有的未读数
    private String cleanPeerId;
    private Client mClient;
    /**
     * 通知中心的推送
     */
    private NoticeMsg noticeMsg;

    public ChatSystemMessageEnum getChatSystemMessageEnum() {
        return mChatSystemMessageEnum;
    }

    public void setChatSystemMessageEnum(ChatSystemMessageEnum chatSystemMessageEnum) {
        mChatSystemMessageEnum = chatSystemMessageEnum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public CleanConversationUnreadTypeEnum getCleanConversationUnreadTypeEnum() {
        return mCleanConversationUnreadTypeEnum;
    }

    public void setCleanConversationUnreadTypeEnum(CleanConversationUnreadTypeEnum cleanType) {
        mCleanConversationUnreadTypeEnum = cleanType;
    }

    public String getCleanPeerId() {
        return cleanPeerId;
    }

    public void setCleanPeerId(String cleanPeerId) {
        this.cleanPeerId = cleanPeerId;
    }

    public Client getClient() {
        return mClient;
    }

    public void setClient(Client client) {
        mClient = client;
    }

    public NoticeMsg getNoticeMsg() {
        return noticeMsg;
    }

    public void setNoticeMsg(NoticeMsg noticeMsg) {
        this.noticeMsg = noticeMsg;
    }

    @Override
    public String toString() {
        return "SystemMsg{" +
                "mChatSystemMessageEnum=" + mChatSystemMessageEnum +
                ", email='" + email + '\'' +
                ", state=" + state +
                ", errMsg='" + errMsg + '\'' +
                ", mCleanConversationUnreadTypeEnum=" + mCleanConversationUnreadTypeEnum +
                ", cleanPeerId='" + cleanPeerId + '\'' +
                ", mClient=" + mClient +
                ", noticeMsg=" + noticeMsg +
                '}';
    }
}
