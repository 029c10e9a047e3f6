/*
 * Carries a shared mail as seven mutable strings with plain accessors; being Serializable, it can
 * be passed or stored whole, and toString prints every field.
 */
package cn.lormerel.ares.chat.model;

import java.io.Serializable;

/**
 * Body of a shared-mail message: the mail's title, sender (email, name), ids, path and summary.
 */
public class ChatMailMsg implements Serializable {
    /**
     * Fixed at 1 so that serialized mails stay readable after compatible changes; change it only
     * to break the stored form.
     */
    private static final long serialVersionUID = 1L;

    private String title;//邮件主题
    private String email;//发件人邮箱
    private String name;//发件人姓名
    /**
     * Both ids are kept as text, so no numeric parsing or range check happens here, and an id that
     * was never set stays null.
     */
    private String mid;//邮件id
    private String uid;//邮件uid
    /**
     * Held exactly as given; nothing here checks the folder or combines it with the ids.
     */
    private String path;//文件夹路径
    /**
     * Named desc here, while ChatLocationMsg stores its JSON desc key in a field named disc.
     */
    private String desc;//摘要

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "ChatMailMsg{" +
                "title='" + title + '\'' +
                ", email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", mid='" + mid + '\'' +
                ", uid='" + uid + '\'' +
                ", path='" + path + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }
}
