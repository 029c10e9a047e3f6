/*
 * Models one conversation with a peer: the peer key, draft text, unread counts, pin, alert and
 * delete state, and a cached summary of the last message (content, time, type and sender name). It
 * is a plain mutable holder with no logic. Unlike the message payload classes it is not
 * Serializable, so it cannot be carried inside a serialized ChatMessage.
 */
package cn.lormerel.ares.chat.model;

import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;

/**
 * Description 和聊天对象对话的模型类。一个信箱地址对应一个Conversation
 */
public class Conversation {

    /**
     * Mirrors the database row id; a fresh instance holds 0 until setId is called.
     */
    private int id;//数据库字段id
    private String peerId;//对方email,唯一
    private String draft;//草稿
    private int unreadCount;//未读消息数量
    /**
     * Primitive, so an unpinned or never-set conversation reads 0 rather than null.
     */
    private long stickedTime;//置顶时间
    private ChatStateEnum deleteState;//删除状态
    /**
     * The pin and two alert flags are Boolean wrappers left null until set. getSticked,
     * getVoiceAlert and getNotificationBarAlert return that null, and unboxing it in an if or into
     * a boolean throws NullPointerException, so callers need a null check or a default.
     */
    private Boolean isSticked;//是否置顶
    private Boolean isVoiceAlert; //是否声音提醒
    private Boolean isNotificationBarAlert;//是否角标提醒
    /**
     * Send state of the conversation as a whole, stored apart from any per-message status; null
     * until set.
     */
    private ChatSendStatusEnum sendState;// 会话的发送状态
    private String lastMsgContent;//最后一条消息的内容
    /**
     * Primitive long that is 0 until set; its unit is whatever setLastMsgSendTime is given,
     * because nothing here converts it.
     */
    private long lastMsgSendTime;//最后一条消息的发送时间
    private ChatMessageTypeEnum lastMsgType;//最后一条消息的类型
    private ChatTypeEnum chatType;//聊天类型
    private String lastMsgSenderName; //最后一条消息的发送者name  群有用
    private String userAvatar;// 头像
    private String userNickName;//昵称
    /**
     * Kept apart from unreadCount: one counts messages and this one counts notices. Neither is
     * bounded or kept non-negative here, and both start at 0.
     */
    private int unReadNoticeCount;
    private boolean atMeNotify;
    /**
     * Paired with draft, but setting or clearing the draft does not touch this marker, so callers
     * must update both together to keep them in step.
     */
    private String draftAtParam;// @ 草稿标记


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    /**
     * 会话草稿
     *
     * @return
     */
    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }


    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }


    public long getStickedTime() {
        return stickedTime;
    }

    public void setStickedTime(long stickedTime) {
        this.stickedTime = stickedTime;
    }

    public ChatStateEnum getDeleteState() {
        return deleteState;
    }

    public void setDeleteState(ChatStateEnum deleteState) {
        this.deleteState = deleteState;
    }

    public Boolean getSticked() {
        return isSticked;
    }

    public void setSticked(Boolean sticked) {
        isSticked = sticked;
    }

    public Boolean getVoiceAlert() {
        return isVoiceAlert;
    }

    public void setVoiceAlert(Boolean voiceAlert) {
        isVoiceAlert = voiceAlert;
    }

    public Boolean getNotificationBarAlert() {
        return isNotificationBarAlert;
    }

    public void setNotificationBarAlert(Boolean notificationBarAlert) {
        isNotificationBarAlert = notificationBarAlert;
    }

    /**
     * 发送状态
     *
     * @return
     */
    public ChatSendStatusEnum getSendState() {
        return sendState;
    }

    public void setSendState(ChatSendStatusEnum sendState) {
        this.sendState = sendState;
    }

    public String getLastMsgContent() {
        return lastMsgContent;
    }

    /**
     * 最后一条消息的内容
     *
     * @param lastMsgContent
     */
    public void setLastMsgContent(String lastMsgContent) {
        this.lastMsgContent = lastMsgContent;
    }

    public long getLastMsgSendTime() {
        return lastMsgSendTime;
    }

    /**
     * 最后一条消息时间
     *
     * @param lastMsgSendTime
     */
    public void setLastMsgSendTime(long lastMsgSendTime) {
        this.lastMsgSendTime = lastMsgSendTime;
    }

    public ChatMessageTypeEnum getLastMsgType() {
        return lastMsgType;
    }

    public void setLastMsgType(ChatMessageTypeEnum lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public ChatTypeEnum getChatType() {
        return chatType;
    }

    public void setChatType(ChatTypeEnum chatType) {
        this.chatType = chatType;
    }

    public String getLastMsgSenderName() {
        return lastMsgSenderName;
    }

    public void setLastMsgSenderName(String lastMsgSenderName) {
        this.lastMsgSenderName = lastMsgSenderName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public void setUserNickName(String userNickName) {
        this.userNickName = userNickName;
    }

    public int getUnReadNoticeCount() {
        return unReadNoticeCount;
    }

    public void setUnReadNoticeCount(int unReadNoticeCount) {
        this.unReadNoticeCount = unReadNoticeCount;
    }

    public boolean isAtMeNotify() {
        return atMeNotify;
    }

    public void setAtMeNotify(boolean atMeNotify) {
        this.atMeNotify = atMeNotify;
    }

    public String getDraftAtParam() {
        return draftAtParam;
    }

    public void setDraftAtParam(String draftAtParam) {
        this.draftAtParam = draftAtParam;
    }
}
