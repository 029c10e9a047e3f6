/*
 * Serializable holder for a help message with a tag, a login email, a platform and a version. The
 * platform starts as "android" whatever constructor runs, and only setPlatForm changes it.
 */
package cn.lormerel.ares.chat.model;

import java.io.Serializable;

public class ChatHelpMsg implements Serializable {
    /**
     * 0 unless set by the three-argument constructor or by setHelpTag.
     */
    private int helpTag;
    private String mLoginEmail;  //登陆邮箱
    private String mPlatForm="android";   //平台:android  ios
    private String mVersion;

    public ChatHelpMsg() {
    }

    /**
     * The field initializer for mPlatForm runs before this body, so the platform stays "android".
     */
    public ChatHelpMsg( int helpTag, String mLoginEmail, String mVersion) {
        this.helpTag = helpTag;
        this.mLoginEmail = mLoginEmail;
        this.mVersion = mVersion;
    }

    /**
     * Leaves helpTag at 0.
     */
    public ChatHelpMsg(String loginEmail, String version) {
        mLoginEmail = loginEmail;
        mVersion = version;
    }

    public String getLoginEmail() {
        return mLoginEmail;
    }

    public void setLoginEmail(String loginEmail) {
        mLoginEmail = loginEmail;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getPlatForm() {
        return mPlatForm;
    }

    public void setPlatForm(String platForm) {
        mPlatForm = platForm;
    }

    public int getHelpTag() {
        return helpTag;
    }

    public void setHelpTag(int helpTag) {
        this.helpTag = helpTag;
    }

    /**
     * helpTag is left out, so two messages that differ only in their tag print the same.
     */
    @Override
    public String toString() {
        return "ChatHelpMsg{" +
                "mLoginEmail='" + mLoginEmail + '\'' +
                ", mPlatForm='" + mPlatForm + '\'' +
                ", mVersion='" + mVersion + '\'' +
                '}';
    }
}
