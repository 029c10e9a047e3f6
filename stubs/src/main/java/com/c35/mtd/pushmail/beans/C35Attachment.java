// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.beans;

public class C35Attachment {
    private String mId;
    private String mMailId;
    private String mFileName;
    private long mFileSize;
    private String mCid;
    /**
     * Local file to upload; used when the attachment is not relayed.
     */
    private String mPath;
    /**
     * 1 when the file at mPath is there to upload.
     */
    private int mDownState;
    /**
     * UpLoadAttachmentRequest.AttachmentType value; 0 for a local file.
     */
    private int mType;
    private String mSourceMessageUid;
    private String mSourceAttachmentId;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getMailId() {
        return mMailId;
    }

    public void setMailId(String mailId) {
        this.mMailId = mailId;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        this.mCid = cid;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public int getDownState() {
        return mDownState;
    }

    public void setDownState(int downState) {
        this.mDownState = downState;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getSourceMessageUid() {
        return mSourceMessageUid;
    }

    public void setSourceMessageUid(String sourceMessageUid) {
        this.mSourceMessageUid = sourceMessageUid;
    }

    public String getSourceAttachmentId() {
        return mSourceAttachmentId;
    }

    public void setSourceAttachmentId(String sourceAttachmentId) {
        this.mSourceAttachmentId = sourceAttachmentId;
    }
}
