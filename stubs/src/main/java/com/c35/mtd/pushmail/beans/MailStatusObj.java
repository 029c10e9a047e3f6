// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * The flags of one mail as the store holds them.
 */
public class MailStatusObj {
    private String mMailId;
    /**
     * 0 unread, 1 read.
     */
    private int mRead;
    private int mImportantFlag;
    /**
     * The stand-in records no replies, so this stays 0.
     */
    private int mReplyFlag;
    private List<String> mDeliveredReadUsers = new ArrayList<String>();

    public String getMailId() {
        return mMailId;
    }

    public void setMailId(String mailId) {
        this.mMailId = mailId;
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

    public int getReplyFlag() {
        return mReplyFlag;
    }

    public int getDeliveredReadCount() {
        return mDeliveredReadUsers.size();
    }

    public List<String> getDeliveredReadUsers() {
        return mDeliveredReadUsers;
    }

    public void setDeliveredReadUsers(List<String> deliveredReadUsers) {
        this.mDeliveredReadUsers = deliveredReadUsers;
    }
}
