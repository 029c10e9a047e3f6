package cn.lormerel.ares.chat.model.base;

import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;

import java.io.Serializable;
import java.util.Map;

/**
 * Serializable chat message. The enum fields serialize by constant name, so renaming a constant
 * breaks previously stored messages.
 */
public class BaseChatMessage implements Serializable {
    private int id;
    private String msgId;
    public String sender;
    public String receiver;
    private String messageContent;
    private ChatMessageTypeEnum messageType;
    private ChatSendStatusEnum messageState;
    private ChatDirectEnum direct;
    private int serverMessageType;
    /**
     * Starts as false, but isRead, isAcked and isDelivered start as null, so unboxing those
     * getters can throw.
     */
    private Boolean isDelete = false;
    private Boolean isRead;
    private long time;
    private Boolean isAcked;
    private Boolean isDelivered;
    private long syncId;
    private String quote;
    /**
     * Maps @-mention entries to target addresses; only the values are checked, and "**" marks a
     * mention of everyone.
     */
    private Map<String, String> atParam;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public ChatMessageTypeEnum getMessageType() {
        return messageType;
    }

    public void setMessageType(ChatMessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    public ChatSendStatusEnum getMessageState() {
        return messageState;
    }

    public void setMessageState(ChatSendStatusEnum messageState) {
        this.messageState = messageState;
    }

    public int getServerMessageType() {
        return serverMessageType;
    }

    public void setServerMessageType(int serverMessageType) {
        this.serverMessageType = serverMessageType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public ChatDirectEnum getDirect() {
        return direct;
    }

    public void setDirect(ChatDirectEnum direct) {
        this.direct = direct;
    }

    public Boolean getDelete() {
        return isDelete;
    }

    public void setDelete(Boolean delete) {
        isDelete = delete;
    }

    public Boolean getRead() {
        return isRead;
    }

    public void setRead(Boolean read) {
        isRead = read;
    }

    public Boolean isAcked() {
        return isAcked;
    }

    public void setAcked(Boolean acked) {
        isAcked = acked;
    }

    public Boolean isDelivered() {
        return isDelivered;
    }

    public void setDelivered(Boolean delivered) {
        isDelivered = delivered;
    }

    public long getSyncId() {
        return syncId;
    }

    public void setSyncId(long syncId) {
        this.syncId = syncId;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    @Override
    public String toString() {
        // atParam and quote are left out of this string.
        return "BaseChatMessage{" +
                "id=" + id +
                ", msgId='" + msgId + '\'' +
                ", sender='" + sender + '\'' +
                ", receiver='" + receiver + '\'' +
                ", messageContent='" + messageContent + '\'' +
                ", messageType=" + messageType +
                ", messageState=" + messageState +
                ", direct=" + direct +
                ", serverMessageType=" + serverMessageType +
                ", isDelete=" + isDelete +
                ", isRead=" + isRead +
                ", time=" + time +
                ", isAcked=" + isAcked +
                ", isDelivered=" + isDelivered +
                ", syncId=" + syncId +
                '}';
    }

    public Map<String, String> getAtParam() {
        return atParam;
    }

    public void setAtParam(Map<String, String> atParam) {
        this.atParam = atParam;
    }

    /**
     * 是否有@
     */
    public boolean haveAtParam() {
        // Both null and empty count as having no @.
        return atParam != null && atParam.size() > 0;
    }

    /**
     * 是否有@自己
     */
    public boolean atNotifyWith(String accountEmail) {
        if (haveAtParam()) {
            Map<String, String> atP = getAtParam();
            // True for an @-everyone value "**" or an exact, case-sensitive match of the account
            // address; a null accountEmail matches only if some value is null.
            if (atP.containsValue("**") || atP.containsValue(accountEmail)) {
                return true;
            }
        }
        return false;
    }
}
