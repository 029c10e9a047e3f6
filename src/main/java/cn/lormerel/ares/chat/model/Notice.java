/*
 * Collects what is needed to raise one notification for an incoming chat, OA or mail event. It
 * holds the peer and chat type, the ticker, title, sub text and body texts, a numeric notification
 * id, show, sound and vibrate switches, and a URL and OA event id for detail lookups. It is a
 * mutable holder with no logic and is Serializable.
 */
package cn.lormerel.ares.chat.model;

import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.push.PushMessage;

import java.io.Serializable;
import java.util.List;

public class Notice implements Serializable {

    private String peerId;//发出通知的人的邮箱地址
    private ChatTypeEnum chatTypeEnum;
    private String ticker;// 通知栏的标题
    private String title;
    private String subText;// 第一行文字
    private String msgDescribe;// 内容
    /**
     * Zero until set; nothing here assigns it or checks that it is unique.
     */
    private int notifyId;

    /**
     * A wildcard list: getNotificationIdData returns List<?>, so callers can read elements only as
     * Object and cannot add to it without a cast. For serialization to succeed, the list and its
     * elements must be Serializable.
     */
    private List<?> notificationIdData;
    /**
     * All three switches are primitive booleans that start false, so a Notice that is never
     * configured is neither shown nor sounds nor vibrates.
     */
    private boolean isShow;  // 是否开启通知栏和浮窗通知
    private boolean isSound;
    private boolean isVibrate;
    private String mUrl;//拼接地址
    /**
     * isDetails, mUrl and mOAEventId start as false, null and null. None of them is checked
     * against the others here, so a caller can set isDetails without supplying a URL or event id.
     */
    private boolean isDetails;//是否需要获取详情


    private String mOAEventId;//OA事件id
    //消息类型，oa消息或者email消息
    private PushMessage.PushMessageType pushMessageType;
    //是否显示列表中@我的String
    private boolean isAtNotify;

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public ChatTypeEnum getChatTypeEnum() {
        return chatTypeEnum;
    }

    public void setChatTypeEnum(ChatTypeEnum chatTypeEnum) {
        this.chatTypeEnum = chatTypeEnum;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getMsgDescribe() {
        return msgDescribe;
    }

    public void setMsgDescribe(String msgDescribe) {
        this.msgDescribe = msgDescribe;
    }

    public List<?> getNotificationIdData() {
        return notificationIdData;
    }

    public void setNotificationIdData(List<?> notificationIdData) {
        this.notificationIdData = notificationIdData;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public boolean isSound() {
        return isSound;
    }

    public void setSound(boolean sound) {
        isSound = sound;
    }

    public boolean isVibrate() {
        return isVibrate;
    }

    public void setVibrate(boolean vibrate) {
        isVibrate = vibrate;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public boolean isDetails() {
        return isDetails;
    }

    public void setDetails(boolean details) {
        isDetails = details;
    }

    public String getOAEventId() {
        return mOAEventId;
    }

    public void setOAEventId(String OAEventId) {
        mOAEventId = OAEventId;
    }

    public PushMessage.PushMessageType getPushMessageType() {
        return pushMessageType;
    }

    public void setPushMessageType(PushMessage.PushMessageType pushMessageType) {
        this.pushMessageType = pushMessageType;
    }

    public boolean isAtNotify() {
        return isAtNotify;
    }

    public void setAtNotify(boolean atNotify) {
        isAtNotify = atNotify;
    }
}
