/*
 * Defines the contract for one mail message: local and folder ids, server uid, subject, preview,
 * plain and HTML bodies, address lists, date, attachments, threading headers and a set of status
 * booleans, together with the defaults a fresh mail takes. Status values are laid out as bits in
 * Flag so they can share the single long behind getFlag. Type gives each reply or forward kind an
 * int form for storage. SearchRange names the fields a search can cover.
 */
package cn.lormerel.ares.mail.model;

import java.util.Date;
import java.util.List;

public interface Mail {

    /**
     * Numeric defaults are -1, with two exceptions. The flag word starts at 0, which has no Flag
     * bit set and equals Flag.NORMAL. The type starts at 0, which Type.getTypeByValue maps to
     * NORMAL.
     */
    long DEFAULT_ID          = -1L;
    long DEFAULT_FOLDER_ID   = -1L;

    long DEFAULT_UID         = -1L;
    long DEFAULT_FLAG        = 0L;
    long DEFAULT_DATE        = -1L;
    int  DEFAULT_TYPE        = 0;

    long DEFAULT_ATT_COUNT   = -1L;
    long DEFAULT_QUOTED_ID   = -1L;

    /**
     * All string fields default to null rather than an empty string, so readers must check for
     * null.
     */
    String DEFAULT_MA_ID       = null;
    String DEFAULT_SUBJECT     = null;
    String DEFAULT_PREVIEW     = null;
    String DEFAULT_PLAIN       = null;
    String DEFAULT_HTML        = null;
    String DEFAULT_FROM        = null;
    String DEFAULT_TO          = null;
    String DEFAULT_CC          = null;
    String DEFAULT_BCC         = null;
    String DEFAULT_EXTRA       = null;
    String DEFAULT_EXCEPTION   = null;

    String DEFAULT_MESSAGE_ID  = null;
    String DEFAULT_REFERENCES  = null;
    String DEFAULT_LORMEREL_ID = null;

    String DEFAULT_DELIMITER   = ";;";

    long getId();
    void setId(long id);

    long getFolderId();
    void setFolderId(long folderId);

    long getUid();
    void setUid(long uid);

    String getMaId();
    void setMaId(String maId);

    String getSubject();
    void setSubject(String subject);

    String getPreview();
    void setPreview(String preview);

    String getPlain();
    void setPlain(String plain);

    String getHtml();
    void setHtml(String html);

    List<MailAddress> getFrom();
    void setFrom(List<MailAddress> from);

    List<MailAddress> getTo();
    void setTo(List<MailAddress> to);

    List<MailAddress> getCc();
    void setCc(List<MailAddress> cc);

    List<MailAddress> getBcc();
    void setBcc(List<MailAddress> bcc);

    Date getDate();
    void setDate(Date date);

    List<MailAddress> getRead();
    void setRead(List<MailAddress> mails);

    String getExtra();
    void setExtra(String extra);

    String getException();
    void setException(String exception);

    long getFlag();
    void setFlag(long flag);

    boolean isLocal();
    void setLocal(boolean isLocal);

    boolean isUnread();
    void setUnread(boolean isUnread);

    boolean isFlagged();
    void setFlagged(boolean isFlagged);

    boolean isAnswered();
    void setAnswered(boolean isAnswered);

    boolean isForwarded();
    void setForwarded(boolean isForwarded);

    boolean isDeleted();
    void setDeleted(boolean isDeleted);

    boolean isDownloaded();
    void setDownloaded(boolean isDownloaded);

    boolean isPartial();
    void setPartial(boolean isPartial);

    boolean isChanged();
    void setChanged(boolean isChanged);

    long getAttachmentCount();
    void setAttachmentCount(long attachmentCount);

    List<MailAttachment> getAttachments();
    void setAttachments(List<MailAttachment> attachments);

    String getMessageId();
    void setMessageId(String messageId);

    String getReferences();
    void setReferences(String references);

    long getReadCount();
    void setReadCount(long readCount);

    String getLormerelId();
    void setLormerelId(String lormerelId);

    /**
     * Each constant after NORMAL holds a distinct power of two, from LOCAL 1 up to DOWNLOADED 64.
     * Several can therefore be combined in one long with OR and tested with AND; for example
     * UNREAD | FLAGGED is 2 | 4 = 6. NORMAL is 0, so it can only be compared against the whole
     * word, never tested as a bit.
     */
    enum Flag {
        NORMAL    (0),
        LOCAL     (1 << 0),
        UNREAD    (1 << 1),
        FLAGGED   (1 << 2),
        ANSWERED  (1 << 3),
        FORWARDED (1 << 4),
        DELETED   (1 << 5),
        DOWNLOADED(1 << 6);

        private long mFlag;

        Flag(long flag) {
            this.mFlag = flag;
        }

        public long getValue() {
            return mFlag;
        }
    }
    /**
     * Values 0 to 4 are the stored integer form of each kind; getValue and getTypeByValue convert
     * between the constant and that int.
     */
    enum Type {
        NORMAL      (0),
        REPLY       (1),
        REPLY_ALL   (2),
        FORWARD     (3),
        FORWARD_FILE(4);

        private int mType;

        Type(int type) {
            this.mType = type;
        }

        public int getValue() {
            return mType;
        }

        /**
         * Maps the stored integer back to a constant. 0 and any value outside 1 to 4, such as -1
         * or 7, fall to NORMAL, so unknown input never fails.
         */
        public static Type getTypeByValue(int value) {
            Type type;
            switch (value) {
                case 1:
                    type = REPLY;
                    break;
                case 2:
                    type = REPLY_ALL;
                    break;
                case 3:
                    type = FORWARD;
                    break;
                case 4:
                    type = FORWARD_FILE;
                    break;
                default:
                    type = NORMAL;
                    break;
            }
            return type;
        }
    }
    enum SearchRange {
        FULLTEXT,
        SUBJECT,
        SENDER,
        RECIPIENT
    }
}
