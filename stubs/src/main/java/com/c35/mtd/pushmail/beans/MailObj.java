// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.beans;

import java.util.List;

/**
 * A mail id with the status changes to commit for it.
 */
public class MailObj {
    private String mMailId;
    private List<StatusObj> mStatusObjs;

    public String getMailId() {
        return mMailId;
    }

    public void setMailId(String mailId) {
        this.mMailId = mailId;
    }

    public List<StatusObj> getStatusObjs() {
        return mStatusObjs;
    }

    public void setStatusObjs(List<StatusObj> statusObjs) {
        this.mStatusObjs = statusObjs;
    }
}
