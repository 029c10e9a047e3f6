/*
 * Holds one mail message's fields and converts between their stored and display forms. Message
 * states such as unread, flagged or deleted share the single long mFlag. Each state is read and
 * written through a mask from Flag. mIsChanged and mIsPartial are separate booleans. The static
 * helpers join address lists into a ";;"-separated string and parse such strings back into
 * MailAddress objects. They also clean up the subject and derive a preview of at most 100
 * characters, using localized placeholder text from the application resources when nothing usable
 * is found.
 */
package cn.lormerel.ares.mail.model;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.util.HtmlConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MailBean implements Mail{
    private long mId;
    private long mFolderId;
    private long mUid;
    private String mMaId;
    private Date mDate;
    private String mSubject;
    private String mPreview;
    private String mPlain;
    private String mHtml;
    private List<MailAddress> mFrom;
    private List<MailAddress> mTo;
    private List<MailAddress> mCc;
    private List<MailAddress> mBcc;
    /**
     * No constructor assigns this, so it is null until setAttachments is called.
     */
    private List<MailAttachment> mAttachments;
    /**
     * Stored independently of mAttachments, so the count can be known while the list is still
     * null; both short constructors pass -1.
     */
    private long mAttachmentCount;
    private String mLormerelId;
    private String mExtra;
    private String mException;
    /**
     * Bit set of message states; each is/set pair below tests or changes exactly one Flag mask and
     * leaves the other bits as they are.
     */
    private long mFlag;
    /**
     * Kept outside mFlag; the main constructor starts both at false whatever flag value is passed
     * in.
     */
    private boolean mIsChanged;
    private boolean mIsPartial;
    /**
     * Like mLormerelId and mReferences, this is not a constructor argument, so it stays null until
     * its setter is called.
     */
    private String mMessageId;
    private String mReferences;
    /**
     * Every constructor starts these at 0 and an empty list, so a fresh message can be added to
     * without a null check.
     */
    private long mReadCount;
    private List<MailAddress> mRead;
    /**
     * Stores each argument by reference, including the address lists, so later changes a caller
     * makes to those lists show up here too.
     */
    public MailBean(long id, long folderId, long uid, String maId, Date date, String subject, String preview,
                    String plain, String html, List<MailAddress> from, List<MailAddress> to, List<MailAddress> cc,
                    List<MailAddress> bcc, long attachmentCount, String extra, String exception, long flag) {
        mId = id;
        mFolderId = folderId;
        mUid = uid;
        mMaId = maId;
        mDate = date;
        mSubject = subject;

        mPreview = preview;

        mPlain = plain;
        mHtml = html;

        mFrom = from;
        mTo = to;
        mCc = cc;
        mBcc = bcc;

        mAttachmentCount = attachmentCount;

        mExtra = extra;
        mException = exception;

        mFlag = flag;
        mIsChanged = false;
        mIsPartial = false;

        mReadCount = 0;
        mRead = new ArrayList<MailAddress>();
    }

    /**
     * Builds a message from content alone: ids and attachment count are -1, the date is the
     * current time, and the preview is derived from plain or html by parsePreview, since no stored
     * preview is passed.
     */
    public MailBean(String subject, String plain, String html, List<MailAddress> from, List<MailAddress> to,
                    List<MailAddress> cc, List<MailAddress> bcc) {
        this(-1, -1, -1, DEFAULT_MA_ID, new Date(), subject, parsePreview(null, plain, html), plain, html,
                from, to, cc, bcc, -1, DEFAULT_EXTRA, DEFAULT_EXCEPTION, 0);
    }

    /**
     * Unlike the content constructor, the date and all four address lists are left null rather
     * than filled in.
     */
    public MailBean() {
        this(-1, -1, -1, DEFAULT_MA_ID, null, DEFAULT_SUBJECT, DEFAULT_PREVIEW, DEFAULT_PLAIN, DEFAULT_HTML,
                null, null, null, null, -1, DEFAULT_EXTRA, DEFAULT_EXCEPTION, 0);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long folderId) {
        this.mFolderId = folderId;
    }

    public long getUid() {
        return mUid;
    }

    public void setUid(long uid) {
        this.mUid = uid;
    }

    public String getMaId() {
        return mMaId;
    }

    public void setMaId(String maId) {
        this.mMaId = maId;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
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

    public String getPlain() {
        return mPlain;
    }

    public void setPlain(String plain) {
        this.mPlain = plain;
    }

    public String getHtml() {
        return mHtml;
    }

    public void setHtml(String html) {
        this.mHtml = html;
    }

    public List<MailAddress> getFrom() {
        return mFrom;
    }

    public void setFrom(List<MailAddress> from) {
        this.mFrom = from;
    }

    public List<MailAddress> getTo() {
        return mTo;
    }

    public void setTo(List<MailAddress> to) {
        this.mTo = to;
    }

    public List<MailAddress> getCc() {
        return mCc;
    }

    public void setCc(List<MailAddress> cc) {
        this.mCc = cc;
    }

    public List<MailAddress> getBcc() {
        return mBcc;
    }

    public void setBcc(List<MailAddress> bcc) {
        this.mBcc = bcc;
    }

    public long getAttachmentCount() {
        return mAttachmentCount;
    }

    public void setAttachmentCount(long attachmentCount) {
        this.mAttachmentCount = attachmentCount;
    }

    public List<MailAttachment> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(List<MailAttachment> attachments) {
        mAttachments = attachments;
    }

    public String getExtra() {
        return mExtra;
    }

    public void setExtra(String extra) {
        this.mExtra = extra;
    }

    public String getException() {
        return mException;
    }

    public void setException(String exception) {
        this.mException = exception;
    }

    /**
     *
     * @return Message-ID
     */
    public String getMessageId() {
        return mMessageId;
    }

    /**
     *
     * @param mMessageId Message-ID
     */
    public void setMessageId(String mMessageId) {
        this.mMessageId = mMessageId;
    }

    public String getReferences() {
        return mReferences;
    }

    public void setReferences(String mReferences) {
        this.mReferences = mReferences;
    }

    public String getLormerelId() {
        return mLormerelId;
    }

    public void setLormerelId(String lormerelId) {
        this.mLormerelId = lormerelId;
    }

    public long getFlag() {
        return mFlag;
    }

    public void setFlag(long flag) {
        this.mFlag = flag;
    }

    public boolean isLocal() {
        // True when the LOCAL bit is set in mFlag; the other is-methods below test their own mask
        // the same way.
        return (mFlag & Flag.LOCAL.getValue()) > 0;
    }

    /**
     * Sets the bit with OR and clears it with AND of the inverted mask, so no other bit in mFlag
     * changes; the other setters follow the same pattern.
     */
    public void setLocal(boolean isLocal) {
        if (isLocal) {
            mFlag |= Flag.LOCAL.getValue();
        } else {
            mFlag &= ~Flag.LOCAL.getValue();
        }
    }

    public boolean isUnread() {
        return (mFlag & Flag.UNREAD.getValue()) > 0;
    }

    public void setUnread(boolean isUnread) {
        if (isUnread) {
            mFlag |= Flag.UNREAD.getValue();
        } else {
            mFlag &= ~Flag.UNREAD.getValue();
        }
    }

    public boolean isFlagged() {
        return (mFlag & Flag.FLAGGED.getValue()) > 0;
    }

    public void setFlagged(boolean isFlagged) {
        if (isFlagged) {
            mFlag |= Flag.FLAGGED.getValue();
        } else {
            mFlag &= ~Flag.FLAGGED.getValue();
        }
    }

    public boolean isAnswered() {
        return (mFlag & Flag.ANSWERED.getValue()) > 0;
    }

    public void setAnswered(boolean isAnswered) {
        if (isAnswered) {
            mFlag |= Flag.ANSWERED.getValue();
        } else {
            mFlag &= ~Flag.ANSWERED.getValue();
        }
    }

    public boolean isForwarded() {
        return (mFlag & Flag.FORWARDED.getValue()) > 0;
    }

    public void setForwarded(boolean isForwarded) {
        if (isForwarded) {
            mFlag |= Flag.FORWARDED.getValue();
        } else {
            mFlag &= ~Flag.FORWARDED.getValue();
        }
    }

    public boolean isDeleted() {
        return (mFlag & Flag.DELETED.getValue()) > 0;
    }

    public void setDeleted(boolean isDeleted) {
        if (isDeleted) {
            mFlag |= Flag.DELETED.getValue();
        } else {
            mFlag &= ~Flag.DELETED.getValue();
        }
    }

    public boolean isDownloaded() {
        return (mFlag & Flag.DOWNLOADED.getValue()) > 0;
    }

    public void setDownloaded(boolean isDownloaded) {
        if (isDownloaded) {
            mFlag |= Flag.DOWNLOADED.getValue();
        } else {
            mFlag &= ~Flag.DOWNLOADED.getValue();
        }
    }

    public boolean isChanged() {
        return mIsChanged;
    }

    public void setChanged(boolean isChanged) {
        this.mIsChanged = isChanged;
    }

    public boolean isPartial() {
        return mIsPartial;
    }

    public void setPartial(boolean isPartial) {
        this.mIsPartial = isPartial;
    }

    public long getReadCount() {
        return mReadCount;
    }

    public void setReadCount(long readCount) {
        this.mReadCount = readCount;
    }

    public List<MailAddress> getRead() {
        return mRead;
    }

    public void setRead(List<MailAddress> read) {
        this.mRead = read;
    }

    public static String generateAddressString(List<MailAddress> address) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < address.size(); i++) {
            MailAddress mb = address.get(i);
            if (i != 0) {
                sb.append(";;");
            }
            sb.append("\"" + mb.getName() + "\"<" + mb.getAddress() + ">");
        }
        return sb.toString();
    }

    /**
     * Uses the same ";;" separator that generateAddressString writes, so the two round-trip.
     */
    public static List<MailAddress> parseAddressString(String addresses) {
        return parseAddressString(addresses, ";;");
    }

    /**
     * Null or empty input yields an empty list, not null. The separator goes to String.split, so
     * it is read as a regular expression. Entries that parseAddress rejects are dropped, so the
     * result can be shorter than the number of pieces.
     */
    public static List<MailAddress> parseAddressString(String addresses, String separator) {
        if (addresses == null || addresses.length() <= 0) {
            return new ArrayList<MailAddress>();
        }
        String address[] = addresses.split(separator);
        List<String> resource = new ArrayList<String>();
        if (address != null && address.length > 0) {
            for (String str : address) {
                resource.add(str);
            }
            return parseAddresses(resource);
        }
        return new ArrayList<MailAddress>();
    }

    private static MailAddress parseAddress(String address) {
        String name = null;
        String mail = null;

        if (address != null) {
            String contact[] = address.split("[<>]");
            if (contact != null && contact.length > 0) {
                name = contact[0].trim();
                // Strips one pair of surrounding double quotes and leaves any inner quotes as they
                // are.
                if (name.matches("^\".*\"$")) {
                    name = name.substring(1, name.length() - 1);
                }

                if (contact.length == 1) {
                    if (StringUtils.isEmail(name)) {
                        mail = name;
                        name = "";

                    }
                } else if (contact.length > 1) {
                    if (StringUtils.isEmail(contact[1].trim())) {
                        mail = contact[1].trim();
                    }
                }


            }
        }
        // Only the address is lowercased; the name keeps its case.
        return (mail != null) ? new MailAddressBean(name, mail.toLowerCase()) : null;
    }

    /**
     * A null list gives an empty list; entries that fail to parse are skipped and the rest keep
     * their order.
     */
    public static List<MailAddress> parseAddresses(List<String> addresses) {
        List<MailAddress> result = new ArrayList<MailAddress>();

        if (addresses != null) {
            for (String address : addresses) {
                MailAddress MA = parseAddress(address);
                if (MA != null) {
                    result.add(MA);
                }
            }
        }

        return result;
    }

    /**
     * Trims the subject and replaces a null or blank one with the localized no-subject text, so
     * callers always get a string to display.
     */
    public static String parseSubject(String subject) {
        if (subject != null) {
            subject = subject.trim();
            if (subject.length() == 0) {
                subject = LormeRelApplication.getInstance().getString(R.string.mc_error_mail_without_subject);
            }
        } else {
            subject = LormeRelApplication.getInstance().getString(R.string.mc_error_mail_without_subject);
        }

        return subject;
    }

    /**
     * Uses the first non-empty source in the order preview, plain, then text converted from html.
     * It turns line feeds into spaces and trims. If nothing is left, the localized no-preview text
     * is used. The result is then cut to 100 characters: a 150-character plain body keeps
     * characters 0 to 99.
     */
    public static String parsePreview(String preview, String plain, String html) {
        // 优先使用预览字段,或者使用纯文本,或者尝试从HTML中解析
        if (preview == null || preview.length() == 0) {
            preview = plain;
        }
        if (preview == null || preview.length() == 0) {
            if (html != null && html.length() > 0) {
                preview = HtmlConverter.htmlToText(html);
            }
        }

        if (preview != null) {
            // Only line feeds are replaced; the trim afterwards removes any spaces this leaves at
            // either end.
            preview = preview.replaceAll("\n", " ").trim();
            if (preview.length() == 0) {
                preview = LormeRelApplication.getInstance().getString(R.string.mc_error_mail_without_preview);
            }
        } else {
            preview = LormeRelApplication.getInstance().getString(R.string.mc_error_mail_without_preview);
        }

        // 最多只保留前100个字符
        if (preview.length() > 100) {
            preview = preview.substring(0, 100);
        }

        return preview;
    }
}
