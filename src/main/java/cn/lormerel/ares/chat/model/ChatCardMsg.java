/*
 * Carries a business card as six mutable strings with plain accessors; being Serializable, a card
 * can be passed or stored whole, and toString prints every field.
 */
package cn.lormerel.ares.chat.model;

import java.io.Serializable;

/**
 * Body of a business-card message (JSON keys n, d, p, url, m, t).
 */
public class ChatCardMsg implements Serializable {
    /**
     * Fixed at 1 so that serialized cards stay readable after compatible changes to the class;
     * change it only if the stored form is meant to break.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These field names differ from the short JSON keys in the class comment and have no
     * annotations, so filling them from that JSON needs an explicit key mapping.
     */
    private String name;//姓名
    private String department;//部门
    private String position;//职位
    private String avatar;//头像地址
    private String email;//邮箱
    private String phone;//电话

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Prints email and phone in full, so logging a card writes its contact details to the log.
     */
    @Override
    public String toString() {
        return "ChatCardMsg{" +
                "name='" + name + '\'' +
                ", department='" + department + '\'' +
                ", position='" + position + '\'' +
                ", avatar='" + avatar + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }
}
