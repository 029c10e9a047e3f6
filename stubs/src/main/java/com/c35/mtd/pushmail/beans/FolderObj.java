// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.beans;

import java.util.List;

/**
 * A folder id with the mails whose status changes are committed in it.
 */
public class FolderObj {
    private String mFolderId;
    private List<MailObj> mMailObjs;

    public String getFolderId() {
        return mFolderId;
    }

    public void setFolderId(String folderId) {
        this.mFolderId = folderId;
    }

    public List<MailObj> getMailObjs() {
        return mMailObjs;
    }

    public void setMailObjs(List<MailObj> mailObjs) {
        this.mMailObjs = mailObjs;
    }
}
