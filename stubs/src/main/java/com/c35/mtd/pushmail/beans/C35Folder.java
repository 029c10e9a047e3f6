// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.beans;

public class C35Folder {
    /**
     * "0" marks a top-level folder.
     */
    public static final String ROOT_PARENT_ID = "0";

    private String mFolderId;
    private String mFolderName;
    private String mParentId = ROOT_PARENT_ID;

    public String getFolderId() {
        return mFolderId;
    }

    public void setFolderId(String folderId) {
        this.mFolderId = folderId;
    }

    public String getFolderName() {
        return mFolderName;
    }

    public void setFolderName(String folderName) {
        this.mFolderName = folderName;
    }

    public String getParentId() {
        return mParentId;
    }
}
