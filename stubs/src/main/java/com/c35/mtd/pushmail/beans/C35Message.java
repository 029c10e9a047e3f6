// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.beans;

import java.util.ArrayList;
import java.util.List;

public class C35Message {
    private String mMailId;
    /**
     * "yyyy-MM-dd HH:mm", stamped by the store when the mail is sent.
     */
    private String mSendTime;
    private String mFrom;
    private List<String> mTo;
    private List<String> mCc;
    private List<String> mBcc;
    private String mSubject;
    private String mPreview;
    private String mPlainText;
    private String mPlainTextCharset;
    private String mHyperText;
    private String mHyperTextCharset;
    private List<C35Attachment> mAttachs;
    /**
     * 0 unread, 1 read.
     */
    private int mRead;
    private int mImportantFlag;
    /**
     * The stand-in records no replies, so this stays empty.
     */
    private String mReply = "";
    /**
     * 1 marks a fetch canceled by the user; the stand-in never cancels one.
     */
    private Integer mMailType = 0;
    private List<String> mDeliveredReadUsers = new ArrayList<String>();

    public String getMailId() {
        return mMailId;
    }

    public void setMailId(String mailId) {
        this.mMailId = mailId;
    }

    public String getSendTime() {
        return mSendTime;
    }

    public void setSendTime(String sendTime) {
        this.mSendTime = sendTime;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }

    public List<String> getTo() {
        return mTo;
    }

    public void setTo(List<String> to) {
        this.mTo = to;
    }

    public List<String> getCc() {
        return mCc;
    }

    public void setCc(List<String> cc) {
        this.mCc = cc;
    }

    public List<String> getBcc() {
        return mBcc;
    }

    public void setBcc(List<String> bcc) {
        this.mBcc = bcc;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public String getPreview() {
        return mPreview;
    }

    public void setPreview(String preview) {
        this.mPreview = preview;
    }

    public String getPlainText() {
        return mPlainText;
    }

    public void setPlainText(String plainText) {
        this.mPlainText = plainText;
    }

    public void setPlainTextCharset(String plainTextCharset) {
        this.mPlainTextCharset = plainTextCharset;
    }

    public String getHyperText() {
        return mHyperText;
    }

    public void setHyperText(String hyperText) {
        this.mHyperText = hyperText;
    }

    public void setHyperTextCharset(String hyperTextCharset) {
        this.mHyperTextCharset = hyperTextCharset;
    }

    public List<C35Attachment> getAttachs() {
        return mAttachs;
    }

    public void setAttachs(List<C35Attachment> attachs) {
        this.mAttachs = attachs;
    }

    /**
     * The number of attachments.
     */
    public int getAttachSize() {
        return mAttachs == null ? 0 : mAttachs.size();
    }

    public int getRead() {
        return mRead;
    }

    public void setRead(int read) {
        this.mRead = read;
    }

    public int getImportantFlag() {
        return mImportantFlag;
    }

    public void setImportantFlag(int importantFlag) {
        this.mImportantFlag = importantFlag;
    }

    public String getReply() {
        return mReply;
    }

    public Integer getMailType() {
        return mMailType;
    }

    public int getDeliveredReadCount() {
        return mDeliveredReadUsers.size();
    }

    /**
     * Recipients who have read the delivered copies of this mail.
     */
    public List<String> getDeliveredReadUsers() {
        return mDeliveredReadUsers;
    }

    public void setDeliveredReadUsers(List<String> deliveredReadUsers) {
        this.mDeliveredReadUsers = deliveredReadUsers;
    }
}
