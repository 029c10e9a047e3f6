/*
 * Bridges the app's MailAccount, MailFolder and Mail models to the K-9 mail library, using an IMAP
 * Store for mailbox work and an SMTP Transport for sending. A single shared instance keeps three
 * concurrent maps keyed by account email: one for K9Account configs, one for Stores and one for
 * Transports. The get helpers return the cached entry or build one through the matching renew
 * helper, and validateAccount always rebuilds all three. Each mailbox method resolves account,
 * then store, then folder. It then locks on the Store, opens the folder, fetches what it needs,
 * copies the results into the app models and closes the folder in a finally block. Sending builds
 * a MIME message with createK9Message and pushes it through the cached Transport while holding a
 * lock on that Transport.
 */
package cn.lormerel.ares.mail.api;

import android.content.Context;

import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.core.MailProgressCallback;
import cn.lormerel.ares.mail.core.MailUpdateCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailAttachmentBean;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.model.MailFolderBean;
import cn.lormerel.ares.mail.util.AttachmentInfoExtractor;
import cn.lormerel.ares.mail.util.AttachmentUtil;
import cn.lormerel.ares.mail.util.AttachmentViewInfo;
import cn.lormerel.ares.mail.util.HtmlConverter;
import cn.lormerel.ares.mail.util.TempFileBody;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BoundaryGenerator;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.DefaultBodyFactory;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.K9MailLib;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.ProgressCallback;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.TransportProvider;
import com.melletix.k9.mail.internet.BinaryTempFileBody;
import com.melletix.k9.mail.internet.MessageExtractor;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeMessageHelper;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mail.store.StoreConfig;
import com.tencent.mars.xlog.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.james.mime4j.codec.Base64InputStream;
import org.apache.james.mime4j.codec.EncoderUtil;
import org.apache.james.mime4j.codec.QuotedPrintableInputStream;

/**
 * Every public method reports bad arguments, and most local failures, as a MessagingException
 * carrying ERROR_ILLEGAL_PARAMETER. Library failures pass through unchanged.
 */
public class K9Api {

    private static final String TAG = K9Api.class.getSimpleName();

    private static final String ERROR_INVOKE_FAILED = "invoke failed";
    /**
     * Message used for every argument check, for a missing uid, for a missing section id and for
     * failures while writing a downloaded attachment.
     */
    private static final String ERROR_ILLEGAL_PARAMETER = "illegal parameter";
    private Context mContext;
    /**
     * Keyed by MailAccount email. The private helpers that read and write these maps are also
     * synchronized on the instance, so a lookup followed by a put cannot interleave with another
     * thread's rebuild.
     */
    private Map<String, K9Account> mK9Accounts;
    /**
     * One Store per account email. Public methods use the Store object as a lock, so operations on
     * one account run one at a time while other accounts proceed in parallel.
     */
    private Map<String, Store> mK9Stores;
    /**
     * One Transport per account email. sendMail locks on it, so sends for the same account never
     * overlap.
     */
    private Map<String, Transport> mK9Transports;

    private static K9Api sInstance;

    /**
     * Lazily creates the singleton on first call and keeps the Context from that call. Contexts
     * passed later are ignored.
     */
    public static synchronized K9Api getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new K9Api(context);
        }
        return sInstance;
    }

    private K9Api(Context context) {

        mContext = context;

        mK9Accounts = new ConcurrentHashMap<>();
        mK9Stores = new ConcurrentHashMap<>();
        mK9Transports = new ConcurrentHashMap<>();

        // Library-wide settings are applied once, before any store or transport exists. The
        // temporary body files written by BinaryTempFileBody go to the app cache directory.
        BinaryTempFileBody.setTempDirectory(mContext.getCacheDir());

        K9MailLib.setDebug(false);
        // Applies the EML directory from PathUtil for the whole library. The X_EML fetch in getEml
        // runs under these global settings.
        K9MailLib.setEmlDir(PathUtil.getInstance().getEmlDir(context));
    }

    /**
     * Always rebuilds the account config and the store, and the transport only when
     * needCheckTransport is true, so changed server details or passwords take effect. It then
     * proves them by connecting. On success the folder names and 35 flag are copied into
     * mailAccount. On any exception all three cache entries are dropped, so the next getK9Account
     * call rebuilds from scratch.
     */
    public synchronized void validateAccount(MailAccount mailAccount, boolean needCheckTransport) throws MessagingException {
        if (mailAccount == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        // Replaces any cached K9Account for this email with one built from the current mailAccount
        // fields.
        K9Account k9Account = K9Api.this.renewK9Account(mailAccount);

        Store k9Store = K9Api.this.renewK9Store(k9Account);

        Transport k9Transport = null;
        if (needCheckTransport) {
            // A transport is created only when sending must be checked as well; otherwise
            // k9Transport stays null and the open and close steps below are skipped.
            k9Transport = K9Api.this.renewK9Transport(k9Account);
        }

        boolean isSuccess = false;
        Log.v(TAG, "K9验证账号开始");
        try {
            // The folder fields read next are filled only through K9Account's StoreConfig setters.
            // Apart from the inbox, which the constructor sets to INBOX, they stay null unless the
            // store calls those setters.
            k9Store.checkSettings();

            mailAccount.setFolders(k9Account.mInboxFolder, MailFolder.DEFAULT_PATH, k9Account.mSentFolder, k9Account.mDraftFolder,
                    k9Account.mTrashFolder, k9Account.mSpamFolder);

            mailAccount.set35User(k9Account.is35());

            if (k9Transport != null) {
                // Opening the transport is the SMTP connectivity test; it is closed again in
                // finally whether or not the open succeeded.
                k9Transport.open();
            }
            // Set only after every step above has returned, so any exception leaves it false and
            // triggers the cleanup in finally.
            isSuccess = true;
        } finally {
            Log.v(TAG, "K9验证账号结束");

            if (k9Transport != null) {
                k9Transport.close();
            }

            // The exception still propagates after cleanup. The store is removed before the
            // account because removeK9Store needs the K9Account to unregister the library's store
            // instance.
            if (!isSuccess) {
                K9Api.this.removeK9Store(k9Account);
                K9Api.this.removeK9Transport(k9Account);
                K9Api.this.removeK9Account(mailAccount);
            }
        }
    }

    /**
     * Builds the folder tree for the account from the cached config. It first refreshes folder
     * names and the 35 flag and saves mailAccount. It then merges server folders into the default
     * list, links children to parents by splitting paths on '.', and returns only the top-level
     * folders.
     */
    public List<MailFolder> getFolders(MailAccount mailAccount) throws MessagingException {
        if (mailAccount == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        // Locks on the account's cached Store, so folder listing never overlaps another mailbox
        // operation on the same account.
        synchronized (k9Store) {

            Log.v(TAG, "K9获取文件夹列表开始");

            // checkSettings runs before the folder fields are read, so setFolders below sees
            // whatever names the StoreConfig setters received during this call.
            k9Store.checkSettings();

            mailAccount.setFolders(k9Account.mInboxFolder, MailFolder.DEFAULT_PATH, k9Account.mSentFolder, k9Account.mDraftFolder,
                    k9Account.mTrashFolder, k9Account.mSpamFolder);

            mailAccount.set35User(k9Account.is35());

            mailAccount.save();

            List<Folder> k9Folders = (List<Folder>) k9Store.getPersonalNamespaces(false);

            // Default folders go into the list first, so a server folder whose path equals a
            // default folder's path is not added a second time.
            List<MailFolder> mailFolders = MailManager.getDefaultFolders(mContext, mailAccount, k9Folders);

            for (Folder k9Folder : k9Folders) {
                String path = k9Folder.getName();

                // Server folders with a null or empty name are skipped.
                if (path != null && path.length() > 0) {

                    if (K9Api.this.getMailFolderFromMailFolders(mailFolders, path) == null) {
                        // New server folders get id 0, type NORMAL, the full path as their name
                        // and the DEFAULT_MA_ID value. The name is shortened in the next loop if
                        // the path has a parent.
                        mailFolders.add(new MailFolderBean(0, MailFolder.Type.NORMAL,
                                path, path, MailFolder.DEFAULT_MA_ID, 0));
                    }
                }
            }

            for (MailFolder mailFolder : mailFolders) {

                String path = mailFolder.getPath();

                // The hierarchy separator is fixed to '.'. For "Projects.Alpha", end is 8, the
                // name becomes "Alpha" and the parent path is "Projects". Paths with no dot, or
                // with a dot only at index 0, are left as top-level folders.
                int end = path.lastIndexOf('.');

                if (end > 0) {

                    // Only NORMAL folders are renamed, so default folders keep the names
                    // MailManager gave them. A path ending in '.' keeps its full name because
                    // nothing follows the dot.
                    if (mailFolder.getType() == MailFolder.Type.NORMAL && end + 1 < path.length()) {
                        mailFolder.setName(path.substring(end + 1));
                    }

                    String parentPath = path.substring(0, end);

                    MailFolder parentFolder = K9Api.this.getMailFolderFromMailFolders(mailFolders, parentPath);

                    // The parent must match the exact path. If no folder has that path, the child
                    // stays top-level but keeps its shortened name.
                    if (parentFolder != null) {
                        parentFolder.addChild(mailFolder);

                        mailFolder.setParent(parentFolder);
                    }
                }
            }

            // Removes every folder that has a parent. The i-- step re-checks the slot that the
            // next element shifts into. Children stay reachable through their parent's addChild
            // list.
            for (int i = 0; i < mailFolders.size(); i++) {

                MailFolder mailFolder = mailFolders.get(i);

                if (mailFolder.getParent() != null) {
                    mailFolders.remove(i);
                    i--;
                }
            }

            Log.v(TAG, "K9获取文件夹列表结束");

            return mailFolders;
        }
    }

    /**
     * Returns placeholder mails for the newest size messages by sequence number, carrying only the
     * folder id, the UID and, for 35 users, the X-MAILID header. Every other field holds the Mail
     * defaults, and the id is -1. An empty folder yields an empty list.
     */
    public List<Mail> getMailsId(MailAccount mailAccount, MailFolder mailFolder, int size) throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (size < 1)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {

            Log.v(TAG, "K9获取邮件列表ID开始");

            long folderId = mailFolder.getId();

            List<Mail> mails = new ArrayList<>();

            try {
                k9Folder.open(0);

                int count = k9Folder.getMessageCount();

                if (count > 0) {
                    // Sequence numbers are 1-based. With count 120 and size 50, start is 71 and
                    // messages 71 to 120 are fetched (50 messages). With count 30 and size 50,
                    // start is 1, so all 30 are fetched.
                    int start = Math.max(0, count - size) + 1;

                    List<Message> k9Mails = k9Folder.getMessages(start, count, null, null);

                    // The X-MAILID fetch is best effort. Its failure is only logged, and the mails
                    // are still returned with a null MaId from getK9Header.
                    if (mailAccount.is35User()) {
                        try {
                            FetchProfile fp = new FetchProfile();
                            fp.add(FetchProfile.Item.X_MAILID);

                            k9Folder.fetch(k9Mails, fp, null);
                        } catch (Exception ignored) {
                            Log.v(TAG, "获取MaId时出现异常");
                        }
                    }

                    for (Message k9Mail : k9Mails) {
                        // Long.parseLong requires a numeric server UID; a non-numeric one throws
                        // NumberFormatException out of the method after the folder is closed.
                        mails.add(new MailBean(-1, folderId, Long.parseLong(k9Mail.getUid()), K9Api.this.getK9Header(k9Mail, "X-MAILID"), null,
                                Mail.DEFAULT_SUBJECT, Mail.DEFAULT_PREVIEW, Mail.DEFAULT_PLAIN, Mail.DEFAULT_HTML, null, null, null, null, -1,
                                Mail.DEFAULT_EXTRA, Mail.DEFAULT_EXCEPTION, 0));
                    }
                }
            } finally {

                // The folder is closed even when the open or a fetch throws, and the exception
                // then propagates to the caller.
                k9Folder.close();
            }

            Log.v(TAG, "K9获取邮件列表ID结束");

            return mails;
        }
    }

    /**
     * Fills in MaId for mails that already have UIDs, mutating and returning the same list. For
     * accounts that are not 35 users no header fetch runs, and each MaId is set to whatever
     * X-MAILID header the message already holds, which may be null.
     */
    public List<Mail> getMailsMaId(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails) throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mails == null) || (mails.size() < 1)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9获取邮件列表MaId开始");

            long folderId = mailFolder.getId();

            try {
                k9Folder.open(0);

                List<Message> k9Mails = new ArrayList<>();

                for (Mail mail : mails) {
                    // One message is added for every mail, in the same order, so index i below
                    // pairs each mail with its own message.
                    k9Mails.add(k9Folder.getMessage(Long.toString(mail.getUid())));
                }

                if (mailAccount.is35User()) {
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.X_MAILID);

                    k9Folder.fetch(k9Mails, fp, null);
                }

                for (int i = 0; i < mails.size(); i++) {
                    mails.get(i).setMaId(K9Api.this.getK9Header(k9Mails.get(i), "X-MAILID"));
                }
            } finally {
                k9Folder.close();
            }

            Log.v(TAG, "K9获取邮件列表MaId结束");

            return mails;
        }
    }

    /**
     * Runs a server-side search in the folder and returns placeholder mails built the same way as
     * in getMailsId. The search range is process-wide state in K9MailLib, set just before
     * searching. A null searchRange makes the switch throw NullPointerException.
     */
    public List<Mail> searchMailsId(MailAccount mailAccount, MailFolder mailFolder, Mail.SearchRange searchRange,
                                    String keyword) throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder<? extends Message> k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9搜索邮件开始");

            // A SearchRange value outside these four cases leaves the previously set library range
            // in effect.
            switch (searchRange) {
                case FULLTEXT: {
                    K9MailLib.setSearchRange(K9MailLib.SearchRange.FULLTEXT);
                    break;
                }
                case SENDER: {
                    K9MailLib.setSearchRange(K9MailLib.SearchRange.SENDER);
                    break;
                }
                case RECIPIENT: {
                    K9MailLib.setSearchRange(K9MailLib.SearchRange.RECIPIENT);
                    break;
                }
                case SUBJECT: {
                    K9MailLib.setSearchRange(K9MailLib.SearchRange.SUBJECT);
                    break;
                }
            }

            long folderId = mailFolder.getId();

            List<Mail> mails = new ArrayList<>();

            try {
                k9Folder.open(0);

                // The keyword is passed to the library unchanged, with no check for null or empty
                // input.
                List<Message> k9Mails = (List<Message>) k9Folder.search(keyword, null, null);

                for (Message k9Mail : k9Mails) {
                    mails.add(new MailBean(-1, folderId, Long.parseLong(k9Mail.getUid()), K9Api.this.getK9Header(k9Mail, "X-MAILID"), null,
                            Mail.DEFAULT_SUBJECT, Mail.DEFAULT_PREVIEW, Mail.DEFAULT_PLAIN, Mail.DEFAULT_HTML, null, null, null, null, -1,
                            Mail.DEFAULT_EXTRA, Mail.DEFAULT_EXCEPTION, 0));
                }
            } finally {

                k9Folder.close();
            }

            Log.v(TAG, "K9搜索邮件结束");

            return mails;
        }
    }

    /**
     * Fills the given mails from the server in two phases. Phase one fetches flags and envelopes,
     * updates headers, drops mails without envelope data and calls onRefresh. Phase two fetches
     * structure and text parts to set the body, preview and attachment list. The callback receives
     * the same list object that phase two keeps mutating.
     */
    public void getMails(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails,
                         MailUpdateCallback<List<Mail>> mailCallback) throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mails == null) || (mails.size() < 1)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9获取邮件列表信息开始");

            List<Message> k9Mails = new ArrayList<>();

            for (Mail mail : mails) {
                long uid = mail.getUid();

                // Mails with uid -1 have no server copy and are left out of both fetches, so they
                // stay unchanged in the list.
                if (uid != -1) {
                    k9Mails.add(k9Folder.getMessage(Long.toString(uid)));
                }
            }

            try {
                k9Folder.open(0);

                FetchProfile fp = new FetchProfile();

                // Flags are requested only when the folder supports fetching them; the envelope is
                // always requested.
                if (k9Folder.supportsFetchingFlags()) {
                    fp.add(FetchProfile.Item.FLAGS);
                }
                fp.add(FetchProfile.Item.ENVELOPE);

                k9Folder.fetch(k9Mails, fp, null);

                for (Message k9Mail : k9Mails) {
                    // A message counts as present when it has a sent date, an internal date or a
                    // subject. One with none of these is treated as missing and its mail is
                    // removed from the list.
                    if ((k9Mail.getSentDate() != null) || (k9Mail.getInternalDate() != null) || (k9Mail.getSubject() != null)) {
                        Mail mail = K9Api.this.getMailFromMails(mails, Long.parseLong(k9Mail.getUid()));

                        // updateMail also replaces the mail's attachment list with an empty one,
                        // so phase two starts each mail with no attachments.
                        K9Api.this.updateMail(mail, k9Mail);
                    } else {
                        // Messages without any envelope data are dropped from the list
                        for (int i = 0; i < mails.size(); i++) {
                            Mail mail = mails.get(i);

                            if (mail.getUid() == Integer.valueOf(k9Mail.getUid())) {
                                mails.remove(i);
                                i--;
                            }
                        }
                    }
                }

                // Lets the caller show header data before the slower body download starts.
                if (mailCallback != null) {
                    mailCallback.onRefresh(mails);
                }

                // Reuses the same profile object, now asking only for the MIME structure, which
                // the part collection below relies on.
                fp.clear();
                fp.add(FetchProfile.Item.STRUCTURE);

                k9Folder.fetch(k9Mails, fp, null);

                for (Message k9Mail : k9Mails) {
                    Mail mail = K9Api.this.getMailFromMails(mails, Long.parseLong(k9Mail.getUid()));

                    // A mail removed in phase one is no longer in the list, so its message is
                    // skipped here.
                    if (mail != null) {
                        Set<Part> texts = MessageExtractor.collectTextParts(k9Mail);
                        List<Part> htmlParts = new ArrayList<>();

                        for (Part part : texts) {
                            if (MimeUtility.isSameMimeType(part.getMimeType(), "text/html")) {
                                htmlParts.add(part);
                            }
                        }

                        StringBuffer htmlBuffer = new StringBuffer();
                        StringBuffer plainBuffer = new StringBuffer();
                        // HTML is preferred. Each HTML text part is downloaded and appended with a
                        // trailing <br/>, so two parts "a" and "b" give "a<br/>b<br/>".
                        if (htmlParts.size() > 0) {

                            for (Part part : htmlParts) {
                                part.addHeader("McIsTextContent", "true");

                                k9Folder.fetchPart(k9Mail, part, null, new DefaultBodyFactory(), null);

                                htmlBuffer.append(MessageExtractor.getTextFromPart(part) + "<br/>");
                            }
                        }

                        // Falls back to every collected text part only when no HTML text was
                        // gathered, including when the HTML parts all came back empty. Parts are
                        // joined with a trailing "\n\r".
                        if (htmlBuffer.length() == 0) {
                            for (Part part : texts) {
                                part.addHeader("McIsTextContent", "true");

                                k9Folder.fetchPart(k9Mail, part, null, new DefaultBodyFactory(), null);

                                plainBuffer.append(MessageExtractor.getTextFromPart(part) + "\n\r");
                            }
                        }

                        String html = null;

                        String plain = null;

                        // With HTML present, plain is derived from it. With only plain text, HTML
                        // is generated from it. With neither, both stay null when the preview is
                        // parsed.
                        if (htmlBuffer.length() > 0) {
                            html = htmlBuffer.toString();
                            plain = HtmlConverter.htmlToText(html);
                        }

                        if (plainBuffer.length() > 0) {
                            plain = plainBuffer.toString();
                            if (html == null || html.length() == 0) {
                                html = HtmlConverter.textToHtml(plain);
                            }
                        }

                        mail.setPreview(MailBean.parsePreview(null, plain, html));
                        mail.setPlain(plain);
                        mail.setHtml(html);
                        mail.setDownloaded(true);

                        List<Part> atts = MessageExtractor.collectAttachments(k9Mail);

                        // This is the fresh list set by updateMail, so entries from earlier runs
                        // are not duplicated.
                        List<MailAttachment> mailAttachments = mail.getAttachments();

                        long attachmentCount = 0;

                        // Walks the attachments from last to first, so they are appended to the
                        // mail in reverse of the order collectAttachments returned them.
                        for (int i = atts.size() - 1; i >= 0; i--) {
                            Part att = atts.get(i);

                            AttachmentViewInfo attInfo = AttachmentInfoExtractor.getInstance(mContext)
                                    .extractAttachmentInfoForDatabase(att);

                            MailAttachment mailAttachment = new MailAttachmentBean();
                            // The server extra is stored as the section id that getAttachment
                            // later uses to download this part alone.
                            mailAttachment.setSectionId(att.getServerExtra());
                            mailAttachment.setName(attInfo.displayName);
                            // The size reported for the part is converted by getDecodeBase64Size
                            // before it is stored.
                            mailAttachment.setSize(AttachmentUtil.getDecodeBase64Size(attInfo.size));
                            mailAttachment.setEncoding(K9Api.this.getK9Header(att, "Content-Transfer-Encoding"));

                            String cid = att.getContentId();
                            // An attachment whose Content-ID is referenced as "cid:<id>" in the
                            // HTML is marked inline. Inline parts are kept in the list but left
                            // out of attachmentCount.
                            if (html != null && html.contains("cid:" + cid)) {

                                mailAttachment.setCid(cid);
                                mailAttachment.setIsInline(true);
                            } else {
                                attachmentCount++;
                            }

                            mailAttachments.add(mailAttachment);
                        }
                        // Counts only attachments that are not inline; inline images do not add to
                        // it.
                        mail.setAttachmentCount(attachmentCount);
                    }
                }
            } finally {
                Log.v(TAG, "K9获取邮件列表结束");

                k9Folder.close();
            }
        }
    }

    /**
     * Refreshes the unread, flagged, answered and deleted state of the given mails from the
     * server. setChanged(true) is called only when a value actually differs, so callers can
     * persist just the changed mails.
     */
    public void getMailsFlag(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails) throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mails == null) || (mails.size() < 1)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9获取邮件列表Flag开始");

            List<Message> k9Mails = new ArrayList<>();

            for (Mail mail : mails) {
                long uid = mail.getUid();

                if (uid != -1) {

                    Message k9Mail = k9Folder.getMessage(Long.toString(uid));

                    k9Mails.add(k9Mail);
                }
            }

            try {
                k9Folder.open(0);

                FetchProfile fp = new FetchProfile();

                // When the folder cannot fetch flags, the profile stays empty and the comparisons
                // below use whatever flags the message objects already hold.
                if (k9Folder.supportsFetchingFlags()) {
                    fp.add(FetchProfile.Item.FLAGS);
                }

                k9Folder.fetch(k9Mails, fp, null);

                for (Message k9Mail : k9Mails) {
                    // Each message was built from one of these mails' UIDs, so the lookup returns
                    // the first mail with that UID.
                    Mail mail = K9Api.this.getMailFromMails(mails, Long.parseLong(k9Mail.getUid()));

                    // The server's SEEN flag is stored inverted, as unread.
                    boolean unread = !k9Mail.isSet(Flag.SEEN);
                    if (mail.isUnread() != unread) {
                        mail.setUnread(unread);
                        mail.setChanged(true);
                    }

                    boolean flagged = k9Mail.isSet(Flag.FLAGGED);
                    if (mail.isFlagged() != flagged) {
                        mail.setFlagged(flagged);
                        mail.setChanged(true);
                    }

                    boolean answered = k9Mail.isSet(Flag.ANSWERED);
                    if (mail.isAnswered() != answered) {
                        mail.setAnswered(answered);
                        mail.setChanged(true);
                    }

                    boolean deleted = k9Mail.isSet(Flag.DELETED);
                    if (mail.isDeleted() != deleted) {
                        mail.setDeleted(deleted);
                        mail.setChanged(true);
                    }
                }
            } finally {
                Log.v(TAG, "K9获取邮件列表Flag结束");

                k9Folder.close();
            }
        }
    }

    /**
     * Sets or clears one flag on the server for every given mail. Only ANSWERED, UNREAD and
     * FLAGGED are accepted. A single mail with uid -1 rejects the whole batch before the folder is
     * opened.
     */
    public void setMailsFlag(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails, Mail.Flag mailFlag, boolean value)
            throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mails == null) || (mails.size() < 1)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        if ((mailFlag != Mail.Flag.ANSWERED) && (mailFlag != Mail.Flag.UNREAD) && (mailFlag != Mail.Flag.FLAGGED)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder<? extends Message> k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9设置邮件列表Flag开始");

            List<Message> k9Mails = new ArrayList<>();

            for (Mail mail : mails) {
                long uid = mail.getUid();

                if (uid != -1) {
                    Message k9Mail = k9Folder.getMessage(Long.toString(uid));

                    k9Mails.add(k9Mail);
                } else {
                    throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
                }
            }

            try {
                k9Folder.open(0);

                switch (mailFlag) {
                    case ANSWERED: {
                        k9Folder.setFlags(k9Mails, Collections.singleton(Flag.ANSWERED), value);
                        break;
                    }
                    // UNREAD is stored on the server as SEEN with the opposite value, so value
                    // true clears SEEN and false sets it.
                    case UNREAD: {
                        k9Folder.setFlags(k9Mails, Collections.singleton(Flag.SEEN), !value);
                        break;
                    }
                    case FLAGGED: {
                        k9Folder.setFlags(k9Mails, Collections.singleton(Flag.FLAGGED), value);
                        break;
                    }
                }
            } finally {
                Log.v(TAG, "K9设置邮件列表Flag结束");

                k9Folder.close();
            }
        }
    }

    /**
     * Uploads locally composed mails into the folder, marked as read. Each mail that receives a
     * numeric server UID has its uid set and its local flag cleared; the others are left
     * unchanged.
     */
    public void appendMails(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails) throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mails == null) || (mails.size() < 1)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder<? extends Message> k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9上传邮件开始");

            List<Message> k9Mails = new ArrayList<>();

            for (Mail mail : mails) {
                Message k9Mail = K9Api.this.createK9Message(mailAccount, mail);

                // The LormeRel ID is used as a temporary UID so the map returned by appendMessages
                // can be keyed back to each mail.
                k9Mail.setUid(mail.getLormerelId());

                // Uploaded copies are marked SEEN, so they do not appear as unread on the server.
                k9Mail.setFlag(Flag.SEEN, true);

                k9Mails.add(k9Mail);
            }

            try {
                k9Folder.open(0);

                // The returned map is keyed by the temporary UID, which is the LormeRel ID, and
                // holds the new server UID as a string.
                Map<String, String> lormerelIdUidMap = k9Folder.appendMessages(k9Mails);

                for (Mail mail : mails) {
                    String uidString = lormerelIdUidMap.get(mail.getLormerelId());

                    long uid = -1;

                    // A missing map entry gives Long.parseLong(null), and a non-numeric UID also
                    // fails to parse. Both are swallowed and leave uid at -1, so that mail keeps
                    // its old state. For example, an entry {"abc": "512"} sets uid 512 on the mail
                    // whose LormeRel ID is "abc".
                    try {
                        uid = Long.parseLong(uidString);
                    } catch (Exception ignored) {

                    }

                    if (uid != -1) {
                        mail.setUid(uid);

                        mail.setLocal(false);
                    }
                }
            } finally {
                Log.v(TAG, "K9上传邮件结束");

                k9Folder.close();
            }
        }
    }

    /**
     * Moves the given mails from mailFolder to targetFolder on the server, then expunges the
     * source folder. Every mail needs a server UID; one uid of -1 aborts the batch before anything
     * is sent.
     */
    public void moveMails(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails, MailFolder targetFolder)
            throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mails == null) || (mails.size() < 1) || (targetFolder == null)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder<? extends Message> k9Folder = k9Store.getFolder(mailFolder.getPath());

        // The target folder object comes from the same Store, so both folders use the account's
        // single cached connection.
        Folder k9TargetFolder = k9Store.getFolder(targetFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9移动邮件开始");

            List<Message> k9Mails = new ArrayList<>();

            for (Mail mail : mails) {
                long uid = mail.getUid();

                if (uid != -1) {

                    Message k9Mail = k9Folder.getMessage(Long.toString(uid));

                    k9Mails.add(k9Mail);
                } else {
                    throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
                }
            }

            try {
                k9Folder.open(0);

                k9Folder.moveMessages(k9Mails, k9TargetFolder);

                k9Folder.expunge();
            } finally {
                Log.v(TAG, "K9移动邮件结束");

                k9Folder.close();
            }
        }
    }

    /**
     * Deletes the given mails and expunges the folder. With mode false the account's trash folder
     * path is passed to the library delete call. With mode true the target is null. All mails need
     * server UIDs.
     */
    public void deleteMails(MailAccount mailAccount, MailFolder mailFolder, List<Mail> mails, boolean mode) throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mails == null) || (mails.size() < 1)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder<? extends Message> k9Folder = k9Store.getFolder(mailFolder.getPath());

        String targetFolder = null;

        if (!mode) {
            targetFolder = mailAccount.getTrashFolder();
        }

        synchronized (k9Store) {
            Log.v(TAG, "K9删除邮件开始");

            List<Message> k9Mails = new ArrayList<>();

            for (Mail mail : mails) {
                long uid = mail.getUid();

                if (uid != -1) {

                    Message k9Mail = k9Folder.getMessage(Long.toString(uid));

                    k9Mails.add(k9Mail);
                } else {
                    throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
                }
            }

            try {
                k9Folder.open(0);

                k9Folder.delete(k9Mails, targetFolder);

                k9Folder.expunge();
            } finally {
                Log.v(TAG, "K9删除邮件结束");

                k9Folder.close();
            }
        }
    }

    /**
     * Fully refreshes one mail in place and returns it. It fetches flags and envelope, then
     * structure, overwrites the header fields through updateMail, and downloads the text parts.
     * The body, preview and attachment list are then filled with the same rules as phase two of
     * getMails. A mail with uid -1 is rejected.
     */
    public Mail getMail(MailAccount mailAccount, MailFolder mailFolder, Mail mail) throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mail == null)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9获取邮件详情开始");

            long uid = mail.getUid();

            if (uid != -1) {

                Message k9Mail = k9Folder.getMessage(Long.toString(uid));

                try {
                    k9Folder.open(0);

                    FetchProfile fp = new FetchProfile();

                    if (k9Folder.supportsFetchingFlags()) {
                        fp.add(FetchProfile.Item.FLAGS);
                    }

                    fp.add(FetchProfile.Item.ENVELOPE);

                    // Envelope and structure are fetched in two separate calls; updateMail runs
                    // only after both, so headers and parts come from the same message object.
                    k9Folder.fetch(Collections.singletonList(k9Mail), fp, null);

                    fp.clear();
                    fp.add(FetchProfile.Item.STRUCTURE);

                    k9Folder.fetch(Collections.singletonList(k9Mail), fp, null);

                    // Resets the attachment list to empty before it is refilled below.
                    K9Api.this.updateMail(mail, k9Mail);

                    Set<Part> texts = MessageExtractor.collectTextParts(k9Mail);
                    List<Part> htmlParts = new ArrayList<>();

                    for (Part part : texts) {
                        if (MimeUtility.isSameMimeType(part.getMimeType(), "text/html")) {
                            htmlParts.add(part);
                        }
                    }

                    StringBuffer htmlBuffer = new StringBuffer();
                    StringBuffer plainBuffer = new StringBuffer();
                    // Same preference as in getMails: HTML parts joined with <br/>, or every text
                    // part joined with "\n\r" when no HTML text was found.
                    if (htmlParts.size() > 0) {
                        for (Part part : htmlParts) {
                            part.addHeader("McIsTextContent", "true");

                            k9Folder.fetchPart(k9Mail, part, null, new DefaultBodyFactory(), null);

                            htmlBuffer.append(MessageExtractor.getTextFromPart(part) + "<br/>");
                        }
                    }

                    if (htmlBuffer.length() == 0) {
                        for (Part part : texts) {
                            part.addHeader("McIsTextContent", "true");

                            k9Folder.fetchPart(k9Mail, part, null, new DefaultBodyFactory(), null);

                            plainBuffer.append(MessageExtractor.getTextFromPart(part) + "\n\r");
                        }
                    }

                    String html = null;

                    String plain = null;

                    if (htmlBuffer.length() > 0) {
                        html = htmlBuffer.toString();
                        plain = HtmlConverter.htmlToText(html);
                    }

                    if (plainBuffer.length() > 0) {
                        plain = plainBuffer.toString();
                        if (html == null || html.length() == 0) {
                            html = HtmlConverter.textToHtml(plain);
                        }
                    }

                    mail.setPreview(MailBean.parsePreview(null, plain, html));
                    mail.setPlain(plain);
                    mail.setHtml(html);
                    mail.setDownloaded(true);

                    List<Part> atts = MessageExtractor.collectAttachments(k9Mail);

                    List<MailAttachment> mailAttachments = mail.getAttachments();

                    long attachmentCount = 0;

                    // Reverse walk as in getMails. Inline parts referenced by cid in the HTML are
                    // excluded from the count.
                    for (int i = atts.size() - 1; i >= 0; i--) {
                        Part att = atts.get(i);

                        AttachmentViewInfo attInfo = AttachmentInfoExtractor.getInstance(mContext)
                                .extractAttachmentInfoForDatabase(att);

                        MailAttachment mailAttachment = new MailAttachmentBean();
                        mailAttachment.setSectionId(att.getServerExtra());
                        mailAttachment.setName(attInfo.displayName);
                        mailAttachment.setSize(AttachmentUtil.getDecodeBase64Size(attInfo.size));
                        mailAttachment.setEncoding(K9Api.this.getK9Header(att, "Content-Transfer-Encoding"));

                        String cid = att.getContentId();
                        if (html != null && html.contains("cid:" + cid)) {

                            mailAttachment.setCid(cid);
                            mailAttachment.setIsInline(true);
                        } else {
                            attachmentCount++;
                        }

                        mailAttachments.add(mailAttachment);
                    }
                    mail.setAttachmentCount(attachmentCount);
                } finally {
                    Log.v(TAG, "K9获取邮件详情结束");

                    k9Folder.close();
                }
            } else {
                throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
            }

            return mail;
        }
    }

    /**
     * Fetches only the MIME structure of one mail and refreshes the section id and transfer
     * encoding of attachments already in its list. New attachments are not added, and the mail's
     * other fields stay untouched.
     */
    public Mail getMailStructure(MailAccount mailAccount, MailFolder mailFolder, Mail mail) throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mail == null)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9获取邮件结构开始");

            long uid = mail.getUid();

            if (uid != -1) {

                Message k9Mail = k9Folder.getMessage(Long.toString(uid));

                try {
                    k9Folder.open(0);

                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.STRUCTURE);

                    k9Folder.fetch(Collections.singletonList(k9Mail), fp, null);

                    List<Part> atts = MessageExtractor.collectAttachments(k9Mail);

                    List<MailAttachment> mailAttachments = mail.getAttachments();

                    for (Part att : atts) {
                        AttachmentViewInfo attInfo = AttachmentInfoExtractor.getInstance(mContext)
                                .extractAttachmentInfoForDatabase(att);

                        String name = attInfo.displayName;

                        String cid = att.getContentId();

                        // Parts without a Content-ID use their display name as the match key. For
                        // example, "report.pdf" with no Content-ID matches a stored attachment
                        // named "report.pdf" through either test.
                        if (cid == null || cid.length() == 0) {
                            cid = name;
                        }

                        for (MailAttachment mailAttachment : mailAttachments) {
                            // Only the first stored attachment that matches by name or by cid is
                            // updated for each server part.
                            if (name.equals(mailAttachment.getName()) || cid.equals(mailAttachment.getCid())) {
                                mailAttachment.setSectionId(att.getServerExtra());

                                mailAttachment.setEncoding(K9Api.this.getK9Header(att, "Content-Transfer-Encoding"));

                                break;
                            }
                        }
                    }
                } finally {
                    Log.v(TAG, "K9获取邮件结构结束");

                    k9Folder.close();
                }
            } else {
                throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
            }

            return mail;
        }
    }

    /**
     * Triggers the library's X_EML fetch for one mail identified by its UID. Nothing is written
     * into mail here, and a uid of -1 is rejected.
     */
    public void getEml(MailAccount mailAccount, MailFolder mailFolder, Mail mail) throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mail == null)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9获取邮件EML开始");

            long uid = mail.getUid();

            if (uid != -1) {

                Message k9Mail = k9Folder.getMessage(Long.toString(uid));
                try {
                    k9Folder.open(0);

                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.X_EML);
                    k9Folder.fetch(Collections.singletonList(k9Mail), fp, null);

                } finally {
                    Log.v(TAG, "K9获取邮件EML结束");

                    k9Folder.close();
                }
            } else {
                throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
            }
        }
    }

    /**
     * Downloads one attachment into a new file under path and returns the same MailAttachment with
     * its path and downloaded flag set. The attachment must carry a section id from getMails,
     * getMail or getMailStructure, and its stored encoding decides how the bytes are decoded.
     */
    public MailAttachment getAttachment(MailAccount mailAccount, MailFolder mailFolder, Mail mail,
                                        final MailAttachment mailAttachment, File path, final MailProgressCallback<MailAttachment> mailCallBack)
            throws MessagingException {
        if ((mailAccount == null) || (mailFolder == null) || (mail == null) || (mailAttachment == null) || (path == null)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Store k9Store = K9Api.this.getK9Store(k9Account);

        Folder<? extends Message> k9Folder = k9Store.getFolder(mailFolder.getPath());

        synchronized (k9Store) {
            Log.v(TAG, "K9获取邮件附件开始");

            long uid = mail.getUid();

            if (uid != -1) {

                Message k9Mail = k9Folder.getMessage(Long.toString(uid));

                String sectionId = mailAttachment.getSectionId();

                // An attachment that still holds DEFAULT_SECTION_ID cannot be located on the
                // server, so it is rejected before the folder is opened.
                if (sectionId == MailAttachment.DEFAULT_SECTION_ID) {
                    throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
                }

                // A bare part stands in for the attachment. The server extra carries the section
                // id to fetch, and the stored encoding header is copied so the raw body matches
                // what the decoding step expects.
                Part k9Part = new MimeBodyPart();
                k9Part.setServerExtra(sectionId);
                k9Part.setHeader("Content-Transfer-Encoding", mailAttachment.getEncoding());
                k9Part.setHeader("Content-Type", "*/*");

                try {
                    k9Folder.open(0);

                    // Bridges library progress and cancellation to the caller's callback. With a
                    // null callback no progress is reported and the download is never cancelled.
                    k9Folder.fetchPart(k9Mail, k9Part, null, new DefaultBodyFactory(), new ProgressCallback() {
                        @Override
                        public void onProgress(int current) {
                            if (mailCallBack != null) {
                                mailCallBack.onProgress(current);
                            }
                        }

                        @Override
                        public boolean isCanceled() {
                            return (mailCallBack != null) ? mailCallBack.isCanceled() : false;
                        }

                        @Override
                        public void setCanceled(boolean isCanceled) {
                            if (mailCallBack != null) {
                                mailCallBack.setCanceled(isCanceled);
                            }
                        }
                    });

                    File attFile;
                    try {
                        // A random UUID name is used, so each download creates a new file instead
                        // of overwriting an earlier one, and the attachment's own name is not used
                        // on disk.
                        attFile = new File(path, UUID.randomUUID().toString());
                        InputStream decodedInputStream;
                        // The encoding is compared case-insensitively. Base64 and quoted-printable
                        // are decoded while streaming, and any other encoding is copied as raw
                        // bytes.
                        if ("base64".equalsIgnoreCase(mailAttachment.getEncoding())) {
                            decodedInputStream = new Base64InputStream(k9Part.getBody().getInputStream());
                        } else if ("quoted-printable".equalsIgnoreCase(mailAttachment.getEncoding())) {
                            decodedInputStream = new QuotedPrintableInputStream(k9Part.getBody().getInputStream());
                        } else {
                            decodedInputStream = k9Part.getBody().getInputStream();
                        }
                        FileOutputStream fileOut = new FileOutputStream(attFile);
                        try {
                            IOUtils.copy(decodedInputStream, fileOut);
                            fileOut.flush();
                        } finally {
                            // The output file is closed before the decoding stream; both are
                            // closed even when the copy fails.
                            fileOut.close();
                            decodedInputStream.close();
                        }
                    } catch (Exception e) {
                        // Any failure while decoding or writing the file is reported as
                        // ERROR_ILLEGAL_PARAMETER.
                        throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
                    }
                    // The path and downloaded flag are set only after the file has been completely
                    // written.
                    mailAttachment.setPath(attFile.getPath());
                    mailAttachment.setIsDownloaded(true);
                } finally {
                    Log.v(TAG, "K9获取邮件附件结束");

                    k9Folder.close();
                }
            } else {
                throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
            }

            return mailAttachment;
        }
    }

    /**
     * Sends one mail through the account's cached SMTP transport. The MIME message is built before
     * the lock is taken, so composing does not hold up other sends. The transport is closed after
     * every attempt, successful or not, while the Transport object stays cached for the next call.
     */
    public void sendMail(MailAccount mailAccount, Mail mail, ProgressCallback callback) throws MessagingException {
        if ((mailAccount == null) || (mail == null)) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        // Progress markers go to the Android log under the LogCollector tag, keyed by the subject.
        android.util.Log.d("LogCollector", "[" + mail.getSubject() + "] ready to send");
        Message k9Mail = K9Api.this.createK9Message(mailAccount, mail);

        android.util.Log.d("LogCollector", "[" + mail.getSubject() + "] message created");
        K9Account k9Account = K9Api.this.getK9Account(mailAccount);

        Transport k9Transport = K9Api.this.getK9Transport(k9Account);

        synchronized (k9Transport) {

            Log.v(TAG, "K9发送邮件开始");

            try {

                k9Transport.sendMessage(k9Mail, callback);
                android.util.Log.d("LogCollector", "[" + mail.getSubject() + "] send successful");

            } finally {

                Log.v(TAG, "K9发送邮件结束");

                k9Transport.close();

                android.util.Log.d("LogCollector", "[" + mail.getSubject() + "] send finished");

            }
        }
    }

    /**
     * Adapts a MailAccount to the library's StoreConfig. It turns the IMAP and SMTP settings into
     * store and transport URIs and records the folder names and 35 flag that the library reports
     * through the setters. Other store options are answered with constants.
     */
    private class K9Account implements StoreConfig {
        private String mEmail;
        private String mStoreUri;
        private String mTransportUri;
        private String mInboxFolder;
        private String mSentFolder;
        private String mOutboxFolder;
        private String mDraftFolder;
        private String mTrashFolder;
        private String mSpamFolder;
        private String mArchiveFolder;
        private String mAutoExpandFolder;
        private boolean mIs35;


        public K9Account(MailAccount mailAccount) {

            mEmail = mailAccount.getEmail();

            ConnectionSecurity security;
            // IMAP security mapping. Any value other than NONE, SSL or STARTTLS falls back to an
            // unencrypted connection.
            switch (mailAccount.getImapSecurity()) {
                case NONE: {
                    security = ConnectionSecurity.NONE;
                    break;
                }
                case SSL: {
                    security = ConnectionSecurity.SSL_TLS_REQUIRED;
                    break;
                }
                case STARTTLS: {
                    security = ConnectionSecurity.STARTTLS_REQUIRED;
                    break;
                }
                default: {
                    security = ConnectionSecurity.NONE;
                    break;
                }
            }

            AuthType authType;
            // Auth mapping. Any value other than the four listed falls back to PLAIN.
            switch (mailAccount.getImapAuthType()) {
                case PLAIN: {
                    authType = AuthType.PLAIN;
                    break;
                }
                case CRAM_MD5: {
                    authType = AuthType.CRAM_MD5;
                    break;
                }
                case EXTERNAL: {
                    authType = AuthType.EXTERNAL;
                    break;
                }
                case XOAUTH2: {
                    authType = AuthType.XOAUTH2;
                    break;
                }
                default: {
                    authType = AuthType.PLAIN;
                    break;
                }
            }

            // The account email is used as the login user name for the server.
            ServerSettings serverSettings = new ServerSettings(ServerSettings.Type.IMAP, mailAccount.getImapServer(),
                    mailAccount.getImapPort(), security, authType, mailAccount.getEmail(), mailAccount.getPassword(), null);

            mStoreUri = RemoteStore.createStoreUri(serverSettings);

            // SMTP security is mapped with the same rules as IMAP, including the fallback to NONE.
            switch (mailAccount.getSmtpSecurity()) {
                case NONE: {
                    security = ConnectionSecurity.NONE;
                    break;
                }
                case SSL: {
                    security = ConnectionSecurity.SSL_TLS_REQUIRED;
                    break;
                }
                case STARTTLS: {
                    security = ConnectionSecurity.STARTTLS_REQUIRED;
                    break;
                }
                default: {
                    security = ConnectionSecurity.NONE;
                    break;
                }
            }

            switch (mailAccount.getImapAuthType()) {
                case PLAIN: {
                    authType = AuthType.PLAIN;
                    break;
                }
                case CRAM_MD5: {
                    authType = AuthType.CRAM_MD5;
                    break;
                }
                case EXTERNAL: {
                    authType = AuthType.EXTERNAL;
                    break;
                }
                case XOAUTH2: {
                    authType = AuthType.XOAUTH2;
                    break;
                }
                default: {
                    authType = AuthType.PLAIN;
                    break;
                }
            }

            serverSettings = new ServerSettings(ServerSettings.Type.SMTP, mailAccount.getSmtpServer(), mailAccount.getSmtpPort(),
                    security, authType, mailAccount.getEmail(), mailAccount.getPassword(), null);

            // The SMTP settings are encoded into a URI that TransportProvider later reads through
            // getTransportUri.
            mTransportUri = Transport.createTransportUri(serverSettings);

            // The inbox name starts as INBOX; every other folder name stays null until the
            // matching setter is called.
            mInboxFolder = "INBOX";
        }

        public String getEmail() {
            return mEmail;
        }

        @Override
        public String getStoreUri() {
            return mStoreUri;
        }

        @Override
        public String getTransportUri() {
            return mTransportUri;
        }

        @Override
        public String getInboxFolderName() {
            return mInboxFolder;
        }

        @Override
        public String getDraftsFolderName() {
            return mDraftFolder;
        }

        @Override
        public String getOutboxFolderName() {
            return mOutboxFolder;
        }

        @Override
        public void setInboxFolderName(String path) {
            mInboxFolder = path;
        }

        @Override
        public void setDraftsFolderName(String path) {
            mDraftFolder = path;
        }

        @Override
        public void setSentFolderName(String path) {
            mSentFolder = path;
        }

        @Override
        public void setTrashFolderName(String path) {
            mTrashFolder = path;
        }

        @Override
        public void setSpamFolderName(String path) {
            mSpamFolder = path;
        }

        @Override
        public void setArchiveFolderName(String path) {
            mArchiveFolder = path;
        }

        @Override
        public void setAutoExpandFolderName(String path) {
            mAutoExpandFolder = path;
        }

        /**
         * These overrides return fixed values, so these options cannot be changed per account: all
         * folders are listed, remote search is allowed, and compression is never used.
         */
        @Override
        public boolean subscribedFoldersOnly() {
            return false;
        }

        @Override
        public boolean useCompression(NetworkType type) {
            return false;
        }

        @Override
        public int getMaximumAutoDownloadMessageSize() {
            return 0;
        }

        @Override
        public boolean allowRemoteSearch() {
            return true;
        }

        @Override
        public boolean isRemoteSearchFullText() {
            return false;
        }

        @Override
        public boolean isPushPollOnConnect() {
            return false;
        }

        @Override
        public int getDisplayCount() {
            return 0;
        }

        @Override
        public int getIdleRefreshMinutes() {
            return 0;
        }

        /**
         * Backing storage for the 35 flag that validateAccount and getFolders copy into the
         * MailAccount.
         */
        @Override
        public boolean is35() {
            return mIs35;
        }

        @Override
        public void set35(boolean is35) {
            mIs35 = is35;
        }
    }

    /**
     * Returns the cached config for the account email, or builds and caches one on a miss. A
     * cached config is not refreshed when mailAccount changes; only validateAccount rebuilds it.
     */
    private synchronized K9Account getK9Account(MailAccount mailAccount) throws MessagingException {
        if (mailAccount == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = mK9Accounts.get(mailAccount.getEmail());

        if (k9Account == null) {
            k9Account = K9Api.this.renewK9Account(mailAccount);
        }

        return k9Account;
    }

    /**
     * Always builds a new config from mailAccount and replaces any entry under the same email.
     */
    private synchronized K9Account renewK9Account(MailAccount mailAccount) throws MessagingException {
        if (mailAccount == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        K9Account k9Account = new K9Account(mailAccount);

        mK9Accounts.put(mailAccount.getEmail(), k9Account);

        return k9Account;
    }

    private synchronized K9Account removeK9Account(MailAccount mailAccount) throws MessagingException {
        if (mailAccount == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        return mK9Accounts.remove(mailAccount.getEmail());
    }

    /**
     * Returns the cached Store for the config's email, or creates one through renewK9Store on a
     * miss.
     */
    private synchronized Store getK9Store(K9Account k9Account) throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        Store k9Store = mK9Stores.get(k9Account.getEmail());

        if (k9Store == null) {
            k9Store = K9Api.this.renewK9Store(k9Account);
        }

        return k9Store;
    }

    /**
     * The library's instance for this config is removed before getInstance is called, and the
     * Store obtained afterwards becomes the cached one for this email.
     */
    private synchronized Store renewK9Store(K9Account k9Account) throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        RemoteStore.removeInstance(k9Account);

        Store k9Store = RemoteStore.getInstance(mContext, k9Account);

        mK9Stores.put(k9Account.getEmail(), k9Store);

        return k9Store;
    }

    /**
     * Unregisters the library instance and drops the cached Store, returning the removed entry or
     * null.
     */
    private synchronized Store removeK9Store(K9Account k9Account) throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        RemoteStore.removeInstance(k9Account);

        return mK9Stores.remove(k9Account.getEmail());
    }

    /**
     * Returns the cached Transport for the email, or asks TransportProvider for a new one on a
     * miss.
     */
    private synchronized Transport getK9Transport(K9Account k9Account) throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        Transport k9Transport = mK9Transports.get(k9Account.getEmail());

        if (k9Transport == null) {
            k9Transport = K9Api.this.renewK9Transport(k9Account);
        }

        return k9Transport;
    }

    /**
     * Unlike renewK9Store, nothing is unregistered from the library first; the provider's result
     * simply replaces the map entry.
     */
    private synchronized Transport renewK9Transport(K9Account k9Account) throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        Transport k9Transport = TransportProvider.getInstance().getTransport(mContext, k9Account);

        mK9Transports.put(k9Account.getEmail(), k9Transport);

        return k9Transport;
    }

    private synchronized Transport removeK9Transport(K9Account k9Account) throws MessagingException {
        if (k9Account == null) {
            throw new MessagingException(ERROR_ILLEGAL_PARAMETER);
        }

        return mK9Transports.remove(k9Account.getEmail());
    }

    /**
     * Builds an outgoing MIME message from a Mail. The sender is taken from the account's email
     * and name. The body is a multipart/alternative with plain text and HTML. When attachments
     * exist, that alternative part becomes the first part of an outer multipart, with each
     * attachment following it.
     */
    private static Message createK9Message(MailAccount mailAccount, Mail mail) throws MessagingException {

        MimeMessage k9Mail = new MimeMessage();

        k9Mail.addSentDate(mail.getDate(), true);

        com.melletix.k9.mail.Address from = new com.melletix.k9.mail.Address(mailAccount.getEmail(), mailAccount.getName());
        k9Mail.setFrom(from);

        // getTo, getCc and getBcc must each return a list; an empty list gives an empty array.
        k9Mail.setRecipients(Message.RecipientType.TO, K9Api.convertToK9Addresses(mail.getTo()));
        k9Mail.setRecipients(Message.RecipientType.CC, K9Api.convertToK9Addresses(mail.getCc()));
        k9Mail.setRecipients(Message.RecipientType.BCC, K9Api.convertToK9Addresses(mail.getBcc()));

        k9Mail.setSubject(mail.getSubject());

        // Message-ID and References are copied only when non-blank, so a mail without them carries
        // neither header.
        if (!StringUtils.isBlank(mail.getMessageId())) {
            k9Mail.setHeader("Message-ID", mail.getMessageId());
        }

        if (!StringUtils.isBlank(mail.getReferences())) {
            k9Mail.setHeader("References", mail.getReferences());
        }

        // Written so updateMail can read the same ID back into lormerelId when the message is
        // later fetched from the server.
        if (!StringUtils.isBlank(mail.getLormerelId())) {
            k9Mail.setHeader("X-LormeRel-ID", mail.getLormerelId());
        }

        k9Mail.setHeader("User-Agent", "LormeRel");

        BoundaryGenerator boundaryGenerator = BoundaryGenerator.getInstance();
        MimeMultipart composedMimeMessage = new MimeMultipart(boundaryGenerator.generateBoundary());
        // Alternative parts are listed from least to most preferred, so with plain text added
        // before HTML, receivers that follow that order pick the HTML part.
        composedMimeMessage.setSubType("alternative"); // Let the receiver select either the text or the HTML part.
        composedMimeMessage.addBodyPart(new MimeBodyPart(new TextBody(mail.getPlain()), "text/plain"));
        composedMimeMessage.addBodyPart(new MimeBodyPart(new TextBody(mail.getHtml()), "text/html"));

        List<MailAttachment> mailAttachments = mail.getAttachments();

        // Without attachments the alternative multipart is the whole body; with them it is wrapped
        // so the text and HTML stay together as one part.
        if (mailAttachments != null && mailAttachments.size() > 0) {
            MimeMultipart mp = new MimeMultipart(boundaryGenerator.generateBoundary());
            mp.addBodyPart(new MimeBodyPart(composedMimeMessage));

            addAttachmentsToK9Message(mp, mailAttachments);

            MimeMessageHelper.setBody(k9Mail, mp);

        } else {

            MimeMessageHelper.setBody(k9Mail, composedMimeMessage);
        }

        return k9Mail;
    }

    /**
     * Appends one body part per attachment, read from the file at its local path. Each part gets a
     * Content-Type with an encoded name and a transfer encoding chosen for that type. Inline
     * attachments also get a Content-ID, and every part gets an attachment disposition carrying
     * the filename and size.
     */
    private static void addAttachmentsToK9Message(MimeMultipart mp, List<MailAttachment> mailAttachments)
            throws MessagingException {
        for (MailAttachment mailAttachment : mailAttachments) {
            // The MIME type is guessed from the attachment name's extension.
            String contentType = MimeUtility.getMimeTypeByExtension(mailAttachment.getName());

            // A content type that mime4j treats as a message is replaced by
            // application/octet-stream, so the attachment is sent as opaque bytes instead of a
            // nested message.
            if (org.apache.james.mime4j.util.MimeUtil.isMessage(contentType)) {
                contentType = "application/octet-stream";
            }

            Body body = new TempFileBody(mailAttachment.getPath());
            MimeBodyPart bp = new MimeBodyPart(body);

            // Only inline attachments get a Content-ID, the value the HTML refers to as
            // "cid:<id>".
            if (mailAttachment.isInline()) {
                String cid = mailAttachment.getCid();
                bp.addHeader("Content-ID", cid);
            }

            // Set the content-type with a suggested filename
            bp.addHeader("Content-Type",
                    String.format("%s;\r\n name=\"%s\"",
                            contentType,
                            EncoderUtil.encodeIfNecessary(mailAttachment.getName(), EncoderUtil.Usage.WORD_ENTITY, 7)));
            // The transfer encoding is picked from the final content type, after the message-type
            // replacement above.
            bp.setEncoding(MimeUtility.getEncodingforType(contentType));

            // Disposition = attachment
            bp.addHeader("Content-Disposition",
                    String.format("attachment;\r\n filename=\"%s\";\r\n size=%d",
                            EncoderUtil.encodeIfNecessary(mailAttachment.getName(), EncoderUtil.Usage.WORD_ENTITY, 7),
                            mailAttachment.getSize()));

            // Add attachment to body part
            mp.addBodyPart(bp);
        }
    }

    /**
     * Copies each address and display name into a library Address, keeping the list order.
     */
    private static com.melletix.k9.mail.Address[] convertToK9Addresses(List<MailAddress> mailAddresses) {
        com.melletix.k9.mail.Address[] k9Addresses = new com.melletix.k9.mail.Address[mailAddresses.size()];

        for (int i = 0; i < k9Addresses.length; i++) {
            MailAddress mailAddress = mailAddresses.get(i);
            k9Addresses[i] = new com.melletix.k9.mail.Address(mailAddress.getAddress(), mailAddress.getName());
        }

        return k9Addresses;
    }

    /**
     * Returns the first non-empty value of the header, or null when the header is absent or every
     * value is empty. For values ["", "abc"] it returns "abc".
     */
    private static String getK9Header(Part part, String name) {
        String[] headers = part.getHeader(name);
        if (headers != null) {
            for (String s : headers) {
                if (s != null && s.length() > 0) {

                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive path match; returns the first folder found or null.
     */
    private static MailFolder getMailFolderFromMailFolders(List<MailFolder> mailFolders, String path) {
        for (MailFolder mailFolder : mailFolders) {
            if (mailFolder.getPath().equals(path)) {
                return mailFolder;
            }
        }
        return null;
    }

    /**
     * Returns the first mail with the given UID. A uid of -1 never matches and always yields null.
     */
    private static Mail getMailFromMails(List<Mail> mails, long uid) {
        if (uid != -1) {
            for (Mail mail : mails) {
                if (uid == mail.getUid()) {
                    return mail;
                }
            }
        }
        return null;
    }

    private static Mail getMailFromMails(List<Mail> mails, String maId) {
        if (maId != null && maId.length() > 0) {
            for (Mail mail : mails) {
                if (maId.equals(mail.getMaId())) {
                    return mail;
                }
            }
        }
        return null;
    }

    /**
     * Overwrites the mail's headers and flags from a fetched message. The date falls back from the
     * sent date to the internal date, and then to the current time. The attachment list is reset
     * to a new empty list, which the callers then refill.
     */
    private static void updateMail(Mail mail, Message k9Mail) {
        mail.setUid(Long.parseLong(k9Mail.getUid()));

        Date date = k9Mail.getSentDate();
        if (date == null) {
            date = k9Mail.getInternalDate();
        }
        if (date == null) {
            android.util.Log.e(TAG, "No date info");
            date = new Date();
        }
        mail.setDate(date);

        mail.setSubject(k9Mail.getSubject());

        com.melletix.k9.mail.Address[] to = k9Mail.getRecipients(Message.RecipientType.TO);
        com.melletix.k9.mail.Address[] cc = k9Mail.getRecipients(Message.RecipientType.CC);
        com.melletix.k9.mail.Address[] bcc = k9Mail.getRecipients(Message.RecipientType.BCC);
        mail.setTo(MailBean.parseAddresses(K9Api.convertK9AddressesToStrings(to)));
        mail.setCc(MailBean.parseAddresses(K9Api.convertK9AddressesToStrings(cc)));
        mail.setBcc(MailBean.parseAddresses(K9Api.convertK9AddressesToStrings(bcc)));

        // When a non-blank Reply-To header exists, the mail's from field is filled from the
        // Reply-To addresses instead of the From header.
        String replyTo = getK9Header(k9Mail, "Reply-To");

        if (StringUtils.isBlank(replyTo)) {
            com.melletix.k9.mail.Address[] from = k9Mail.getFrom();
            mail.setFrom(MailBean.parseAddresses(K9Api.convertK9AddressesToStrings(from)));

        } else {
            com.melletix.k9.mail.Address[] reply = k9Mail.getReplyTo();
            mail.setFrom(MailBean.parseAddresses(K9Api.convertK9AddressesToStrings(reply)));
        }

        mail.setMessageId(getK9Header(k9Mail, "Message-ID"));
        mail.setReferences(getK9Header(k9Mail, "References"));
        mail.setLormerelId(getK9Header(k9Mail, "X-LormeRel-ID"));

        // A fresh list is set here, so the attachment loops in getMails and getMail never append
        // to entries from an earlier fetch.
        mail.setAttachments(new ArrayList<MailAttachment>());

        mail.setUnread(!k9Mail.isSet(Flag.SEEN));
        mail.setFlagged(k9Mail.isSet(Flag.FLAGGED));
        mail.setAnswered(k9Mail.isSet(Flag.ANSWERED));
        mail.setDeleted(k9Mail.isSet(Flag.DELETED));
    }

    /**
     * Converts each address with its toString form, keeping the order, for MailBean.parseAddresses
     * to parse.
     */
    private static List<String> convertK9AddressesToStrings(com.melletix.k9.mail.Address[] addresses) {
        List<String> strings = new ArrayList<>();

        for (com.melletix.k9.mail.Address address : addresses) {
            strings.add(address.toString());
        }

        return strings;
    }


}
