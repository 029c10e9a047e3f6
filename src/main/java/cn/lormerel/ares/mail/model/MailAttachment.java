/*
 * Describes one mail attachment: its local and owning-mail ids, section and ma ids, name, size,
 * content id, file path, encoding and a flag word, plus an optional C35Attachment reference. The
 * inline and downloaded states live as bits in that word.
 */
package cn.lormerel.ares.mail.model;

import com.c35.mtd.pushmail.beans.C35Attachment;

public interface MailAttachment {
    long DEFAULT_ID        = -1L;
    long DEFAULT_MAIL_ID   = -1L;
    long DEFAULT_FLAG      = 0L;
    long DEFAULT_SIZE      = -1L;

    /**
     * Encoding defaults to "base64"; the other strings default to null and the numeric ids and
     * size to -1.
     */
    String DEFAULT_ENCODING   = "base64";
    String DEFAULT_SECTION_ID = null;
    String DEFAULT_MA_ID      = null;
    String DEFAULT_NAME       = null;
    String DEFAULT_CID        = null;
    String DEFAULT_PATH       = null;

    long getId();
    void setId(long id);

    long getMailId();
    void setMailId(long mailId);

    String getSectionId();
    void setSectionId(String sectionId);

    String getMaId();
    void setMaId(String maAttachmentId);

    String getName();
    void setName(String name);

    long getSize();
    void setSize(long size);

    String getCid();
    void setCid(String cid);

    String getPath();
    void setPath(String path);

    String getEncoding();
    void setEncoding(String encoding);

    long getFlag();

    boolean isInline();
    void setIsInline(boolean isInline);

    boolean isDownloaded();
    void setIsDownloaded(boolean isDownloaded);

    C35Attachment getMaAttachment();
    void setMaAttachment(C35Attachment maAttachment);

    /**
     * INLINE is bit value 1 and DOWNLOADED is 2, so a word of 3 means both. getFlag has no setter,
     * so these bits change only through setIsInline and setIsDownloaded.
     */
    enum Flag {
        NORMAL(0),
        INLINE    (1 << 0),
        DOWNLOADED(1 << 1);
        private long mFlag;

        Flag(long flag) {
            this.mFlag = flag;
        }

        public long getValue() {
            return mFlag;
        }
    }
}
