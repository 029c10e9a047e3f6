/*
 * Carries one notice-board message as Java-serializable data, set field by field and read back
 * mostly through getters. receiver, domain, name, type and reply have only setters, so within this
 * class they are read back only by toString.
 */
package cn.lormerel.ares.chat.model;

import java.io.Serializable;

/**
 * A notice-board message. ts is the send time in milliseconds; unread is 1 while unread.
 */
public class NoticeMsg implements Serializable {
    /**
     * Fixed at 1 so the serialized form stays readable while the field list is unchanged. Changing
     * fields without regard to this value can break reading instances written before the change.
     */
    private static final long serialVersionUID = 1L;

    private String _id;
    private String subject;//标题
    private String content;//内容
    private String sender;//发送者
    private String receiver;//接收者
    private String domain;//域
    private String name;//发送者名称
    private long ts;//时间
    private int type;//类型
    /**
     * Whether the message may be answered, held as an int like unread.
     */
    private int reply;//是否可回复
    private int unread;//未读

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setReply(int reply) {
        this.reply = reply;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    /**
     * Lists every field, content included, so the whole message text appears in any log that
     * prints it.
     */
    @Override
    public String toString() {
        return "NoticeMsg{" +
                "_id='" + _id + '\'' +
                ", subject='" + subject + '\'' +
                ", content='" + content + '\'' +
                ", sender='" + sender + '\'' +
                ", receiver='" + receiver + '\'' +
                ", domain='" + domain + '\'' +
                ", name='" + name + '\'' +
                ", ts=" + ts +
                ", type=" + type +
                ", reply=" + reply +
                ", unread=" + unread +
                '}';
    }
}
