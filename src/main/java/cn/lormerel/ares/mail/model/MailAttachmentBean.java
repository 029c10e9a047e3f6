/*
 * Holds attachment data in plain fields and implements MailAttachment. It can be built from
 * explicit values, from the interface defaults, or from a C35Attachment, whose id, file name, size
 * and content id it copies. The inline and downloaded states are not separate fields but bits of
 * mFlag. They are set with OR, cleared with AND-NOT and read back with AND.
 */
package cn.lormerel.ares.mail.model;

import com.c35.mtd.pushmail.beans.C35Attachment;

public class MailAttachmentBean implements MailAttachment {
    private long mId;
    private long mMailId;
    private String mSectionId;
    private String mMaId;
    private String mName;
    private long mSize;
    private String mCid;
    private String mPath;
    private String mEncoding;
    /**
     * Bit word for Flag.INLINE and Flag.DOWNLOADED; getFlag returns it whole.
     */
    private long mFlag;

    /**
     * Kept as given. Only the four values copied in the constructor are mirrored in fields, and
     * setMaAttachment replaces the reference without copying anything again.
     */
    private C35Attachment mMaAttachment;

    public MailAttachmentBean(long id, long mailId, String sectionId, String maAttachmentId,
                              String name, long size, String cid, String path, String encoding, long flag) {
        this.mId = id;
        this.mMailId = mailId;
        this.mSectionId = sectionId;
        this.mMaId = maAttachmentId;
        this.mName = name;
        this.mSize = size;
        this.mCid = cid;
        this.mPath = path;
        this.mEncoding = encoding;
        this.mFlag = flag;
    }
    /**
     * Fills every field from the MailAttachment defaults: ids and size -1, encoding "base64", flag
     * 0 and the other strings null.
     */
    public MailAttachmentBean() {
        this(DEFAULT_ID, DEFAULT_MAIL_ID, DEFAULT_SECTION_ID, DEFAULT_MA_ID, DEFAULT_NAME,
                DEFAULT_SIZE, DEFAULT_CID, DEFAULT_PATH, DEFAULT_ENCODING, DEFAULT_FLAG);
    }
    public MailAttachmentBean(C35Attachment maAttachment) {
        // Runs the default constructor first, so fields not taken from maAttachment (ids, section
        // id, path and encoding) keep their defaults.
        this();
        this.mMaAttachment = maAttachment;
        this.mMaId = mMaAttachment.getId();
        this.mName = mMaAttachment.getFileName();
        this.mSize = mMaAttachment.getFileSize();
        this.mCid = mMaAttachment.getCid();
        // A content id of null or "" leaves the flag at 0. Any non-empty cid sets INLINE, making
        // the flag 1.
        setIsInline(mCid != null && mCid.length() > 0);
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void setId(long id) {
        this.mId = id;
    }

    @Override
    public long getMailId() {
        return mMailId;
    }

    @Override
    public void setMailId(long mailId) {
        this.mMailId = mailId;
    }

    @Override
    public String getSectionId() {
        return mSectionId;
    }

    @Override
    public void setSectionId(String sectionId) {
        this.mSectionId = sectionId;
    }

    @Override
    public String getMaId() {
        return mMaId;
    }

    @Override
    public void setMaId(String maId) {
        this.mMaId = maId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public void setSize(long size) {
        this.mSize = size;
    }

    @Override
    public String getCid() {
        return mCid;
    }

    @Override
    public void setCid(String cid) {
        this.mCid = cid;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public void setPath(String path) {
        this.mPath = path;
    }

    @Override
    public String getEncoding() {
        return mEncoding;
    }

    @Override
    public void setEncoding(String encoding) {
        this.mEncoding = encoding;
    }

    @Override
    public long getFlag() {
        return mFlag;
    }

    @Override
    public boolean isInline() {
        // Tests only the INLINE bit: with mFlag 3 (inline and downloaded) this gives true, and
        // with 2 it gives false.
        return (mFlag & Flag.INLINE.getValue()) > 0;
    }

    @Override
    public void setIsInline(boolean isInline) {
        if (isInline) {
            mFlag |= Flag.INLINE.getValue();
        } else {
            // Clears just the INLINE bit so DOWNLOADED survives: 3 & ~1 = 2.
            mFlag &= ~Flag.INLINE.getValue();
        }
    }

    @Override
    public boolean isDownloaded() {
        // Works the same way for DOWNLOADED: setting it on 1 gives 3, and clearing it on 3 gives
        // 1.
        return (mFlag & Flag.DOWNLOADED.getValue()) > 0;
    }

    @Override
    public void setIsDownloaded(boolean isDownloaded) {
        if (isDownloaded) {
            mFlag |= Flag.DOWNLOADED.getValue();
        } else {
            mFlag &= ~Flag.DOWNLOADED.getValue();
        }
    }

    @Override
    public C35Attachment getMaAttachment() {
        return mMaAttachment;
    }

    @Override
    public void setMaAttachment(C35Attachment maAttachment) {
        this.mMaAttachment = maAttachment;
    }
}
