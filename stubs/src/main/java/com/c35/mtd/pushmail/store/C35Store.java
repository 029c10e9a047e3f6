// Stand-in for the 35 cloud mail SDK: no server of it can be had, so its calls keep their data in memory.
package com.c35.mtd.pushmail.store;

import android.content.Context;
import android.net.Uri;

import com.c35.mtd.pushmail.EmailApplication;
import com.c35.mtd.pushmail.GlobalVariable;
import com.c35.mtd.pushmail.beans.Account;
import com.c35.mtd.pushmail.beans.C35Attachment;
import com.c35.mtd.pushmail.beans.C35Folder;
import com.c35.mtd.pushmail.beans.C35Message;
import com.c35.mtd.pushmail.beans.FolderObj;
import com.c35.mtd.pushmail.beans.MailObj;
import com.c35.mtd.pushmail.beans.MailStatusObj;
import com.c35.mtd.pushmail.beans.StatusObj;
import com.c35.mtd.pushmail.command.request.BaseRequest;
import com.c35.mtd.pushmail.command.request.GetIdsByIdRequest;
import com.c35.mtd.pushmail.command.request.UpLoadAttachmentRequest;
import com.c35.mtd.pushmail.command.response.BaseResponse;
import com.c35.mtd.pushmail.command.response.CommitMailsStatusResponse;
import com.c35.mtd.pushmail.command.response.GetFolderListResponse;
import com.c35.mtd.pushmail.command.response.GetMailsStatusResponse;
import com.c35.mtd.pushmail.exception.MessagingException;
import com.c35.mtd.pushmail.interfaces.AttDownLoadCallback;
import com.melletix.k9.mail.ProgressCallback;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The mailbox of one address, held in memory. A mail sent from any store is kept in the sender's
 * ".Sent" folder and delivered to the "inbox" of each recipient's mailbox in this process; every
 * copy has its own id and flags. Requests run between openAndGetTicket and close.
 */
public class C35Store extends Store {
    private static final String FOLDER_INBOX = "inbox";
    private static final String FOLDER_SENT = ".Sent";
    private static final String FOLDER_TRASH = ".Trash";
    private static final List<String> SYSTEM_FOLDERS =
            Arrays.asList(FOLDER_INBOX, FOLDER_SENT, ".Draft", FOLDER_TRASH, ".Spam");
    private static final int STATUS_READ = 10;
    private static final int STATUS_IMPORTANT = 11;
    private static final int STATUS_DELETED = 12;
    private static final int STATUS_MOVE = 13;
    private static final int CHUNK_SIZE = 8192;

    /**
     * Every mailbox by lower-case address, mails in the order they arrived; all stores share it
     * and lock on it.
     */
    private static final Map<String, Map<String, StoredMail>> sMailboxes =
            new HashMap<String, Map<String, StoredMail>>();
    private static long sNextMailId = 1;

    private final String mEmail;
    private String mTicket;

    C35Store(String email) {
        this.mEmail = email;
    }

    public String openAndGetTicket() {
        synchronized (sMailboxes) {
            if (mTicket == null) {
                mTicket = UUID.randomUUID().toString();
            }
            return mTicket;
        }
    }

    public String getTiket() {
        synchronized (sMailboxes) {
            return mTicket;
        }
    }

    /**
     * The stand-in holds no socket; the ticket stays valid until close.
     */
    public void closeSocket() {
    }

    public void close() {
        synchronized (sMailboxes) {
            mTicket = null;
        }
    }

    /**
     * The folders that hold mail other than the system ones; a folder comes to be when a mail is
     * moved into it.
     */
    public List<C35Folder> getFolderList(String ticket, GetFolderListResponse.GetFolderType type)
            throws MessagingException {
        synchronized (sMailboxes) {
            checkOpen();
            if (!mTicket.equals(ticket)) {
                throw new MessagingException("invalid ticket");
            }
            Set<String> folderIds = new LinkedHashSet<String>();
            for (StoredMail mail : mailbox(mEmail).values()) {
                if (!SYSTEM_FOLDERS.contains(mail.folderId)) {
                    folderIds.add(mail.folderId);
                }
            }
            List<C35Folder> folders = new ArrayList<C35Folder>();
            for (String folderId : folderIds) {
                C35Folder folder = new C35Folder();
                folder.setFolderId(folderId);
                folder.setFolderName(folderId);
                folders.add(folder);
            }
            return folders;
        }
    }

    /**
     * Up to size ids of the folder's mails that are not marked deleted, newest first, starting
     * after fromMailId (from the newest when it is null).
     */
    public List<String> getIdsById(String folderId, int size, String fromMailId,
            GetIdsByIdRequest.GetIdsType type) throws MessagingException {
        synchronized (sMailboxes) {
            checkOpen();
            List<String> mailIds = new ArrayList<String>();
            for (StoredMail mail : mailbox(mEmail).values()) {
                if (mail.folderId.equals(folderId) && !mail.deleted) {
                    mailIds.add(mail.mailId);
                }
            }
            Collections.reverse(mailIds);
            int start = fromMailId == null ? 0 : mailIds.indexOf(fromMailId) + 1;
            if (fromMailId != null && start == 0) {
                return new ArrayList<String>();
            }
            return new ArrayList<String>(mailIds.subList(start, Math.min(mailIds.size(), start + size)));
        }
    }

    /**
     * The mails with these ids, without bodies but with a preview of at most previewSize
     * characters; ids not in the mailbox are left out.
     */
    public List<C35Message> getMailListByMailIds(List<String> mailIds, int previewSize)
            throws MessagingException {
        synchronized (sMailboxes) {
            checkOpen();
            List<C35Message> messages = new ArrayList<C35Message>();
            for (String mailId : mailIds) {
                StoredMail mail = mailbox(mEmail).get(mailId);
                if (mail != null) {
                    C35Message message = toMessage(mail);
                    message.setPreview(preview(mail.content, previewSize));
                    messages.add(message);
                }
            }
            return messages;
        }
    }

    /**
     * The whole mail with its bodies; the stand-in uses neither the size window nor the options.
     */
    public C35Message getMailById(String mailId, int start, int limit, int option, int type)
            throws MessagingException {
        synchronized (sMailboxes) {
            checkOpen();
            StoredMail mail = mailbox(mEmail).get(mailId);
            if (mail == null) {
                throw new MessagingException("no mail " + mailId);
            }
            C35Message message = toMessage(mail);
            message.setPlainText(mail.content.plainText);
            message.setHyperText(mail.content.hyperText);
            return message;
        }
    }

    public GetMailsStatusResponse getMailsStatus(String folderId, List<String> mailIds)
            throws MessagingException {
        synchronized (sMailboxes) {
            checkOpen();
            List<MailStatusObj> statuses = new ArrayList<MailStatusObj>();
            for (String mailId : mailIds) {
                StoredMail mail = mailbox(mEmail).get(mailId);
                if (mail != null && mail.folderId.equals(folderId)) {
                    MailStatusObj status = new MailStatusObj();
                    status.setMailId(mail.mailId);
                    status.setRead(mail.read);
                    status.setImportantFlag(mail.importantFlag);
                    status.setDeliveredReadUsers(new ArrayList<String>(mail.readers));
                    statuses.add(status);
                }
            }
            return new GetMailsStatusResponse(statuses);
        }
    }

    /**
     * Applies every status to its mail; the response's status is 1 when a mail is not in the
     * folder named for it or a status is unknown, the others being applied all the same.
     */
    public CommitMailsStatusResponse commitMailsStatus(List<FolderObj> folderObjs) throws MessagingException {
        synchronized (sMailboxes) {
            checkOpen();
            boolean failed = false;
            for (FolderObj folderObj : folderObjs) {
                for (MailObj mailObj : folderObj.getMailObjs()) {
                    StoredMail mail = mailbox(mEmail).get(mailObj.getMailId());
                    if (mail == null || !mail.folderId.equals(folderObj.getFolderId())) {
                        failed = true;
                        continue;
                    }
                    for (StatusObj status : mailObj.getStatusObjs()) {
                        failed |= !applyStatus(mail, status);
                    }
                }
            }
            return new CommitMailsStatusResponse(failed ? 1 : 0);
        }
    }

    /**
     * With mode true the mails are removed for good, otherwise they are moved to the trash; ids
     * no longer in the mailbox are passed over.
     */
    public void deleteMail(List<String> mailIds, boolean mode) throws MessagingException {
        synchronized (sMailboxes) {
            checkOpen();
            Map<String, StoredMail> mailbox = mailbox(mEmail);
            for (String mailId : mailIds) {
                if (mode) {
                    mailbox.remove(mailId);
                } else if (mailbox.containsKey(mailId)) {
                    mailbox.get(mailId).folderId = FOLDER_TRASH;
                }
            }
        }
    }

    /**
     * Keeps the mail in the sender's ".Sent" folder, read, and delivers it unread to each
     * recipient's inbox with the Bcc list left out. A local attachment must have downState 1 and
     * its file at its path; a relayed one is copied from a mail in this mailbox.
     */
    public void sendMail(C35Message message, Account account, ProgressCallback progressCallback)
            throws MessagingException {
        synchronized (sMailboxes) {
            checkOpen();
            if (progressCallback != null && progressCallback.isCanceled()) {
                throw new MessagingException("send canceled");
            }
            Content content = new Content(message, readAttachments(message.getAttachs()));
            StoredMail sent = store(mEmail, FOLDER_SENT, content, null);
            sent.read = 1;
            Set<String> recipients = new LinkedHashSet<String>();
            for (List<String> addresses : Arrays.asList(message.getTo(), message.getCc(), message.getBcc())) {
                if (addresses != null) {
                    for (String address : addresses) {
                        recipients.add(bareAddress(address));
                    }
                }
            }
            for (String recipient : recipients) {
                store(recipient, FOLDER_INBOX, content, sent);
            }
        }
        if (progressCallback != null) {
            progressCallback.onProgress(100);
        }
    }

    /**
     * Writes the attachment to path/attachment id, reporting progress per chunk; stops, deletes
     * the part written and throws once GlobalVariable records PROGRESS_CANCELED for it.
     */
    public void downloadData(C35Attachment attachment, String path, AttDownLoadCallback callback, int port)
            throws MessagingException {
        byte[] data;
        synchronized (sMailboxes) {
            checkOpen();
            StoredAttachment stored = findAttachment(attachment.getMailId(), attachment.getId(), null);
            if (stored == null) {
                MessagingException e = new MessagingException("no attachment " + attachment.getId());
                callback.downloadFailed(attachment, e);
                throw e;
            }
            data = stored.data;
        }
        GlobalVariable.clearProgress(attachment.getId());
        callback.downloadStarted(attachment);
        File file = new File(path, attachment.getId());
        boolean finished = false;
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            for (int done = 0; done < data.length; ) {
                int count = Math.min(CHUNK_SIZE, data.length - done);
                out.write(data, done, count);
                done += count;
                callback.updateProgress(attachment, (int) (done * 100L / data.length));
                if (GlobalVariable.getProgress(attachment.getId()) == GlobalVariable.PROGRESS_CANCELED) {
                    callback.downloadStoped(attachment);
                    throw new MessagingException("download canceled");
                }
            }
            out.close();
            out = null;
            finished = true;
        } catch (IOException e) {
            MessagingException failure = new MessagingException(file.getPath(), e);
            callback.downloadFailed(attachment, failure);
            throw failure;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // the part written is deleted below
                }
            }
            if (!finished) {
                file.delete();
            }
        }
        callback.downloadFinished(attachment, null);
    }

    /**
     * Writes the attachment (found by id, else by cid) under the cache directory of the context
     * given to EmailApplication.init and returns its file URL, for a web view to show.
     */
    public String fileViewByHtml(String mailId, String attachmentId, String cid, String format)
            throws MessagingException {
        StoredAttachment stored;
        synchronized (sMailboxes) {
            checkOpen();
            stored = findAttachment(mailId, attachmentId, cid);
        }
        Context context = EmailApplication.getContext();
        if (stored == null || context == null) {
            throw new MessagingException("no preview for attachment " + attachmentId);
        }
        String name = stored.fileName == null ? "attachment" : stored.fileName.replaceAll("[/\\\\]", "_");
        File file = new File(new File(context.getCacheDir(), "c35-preview"), mailId + "-" + stored.id + "-" + name);
        try {
            FileUtils.writeByteArrayToFile(file, stored.data);
        } catch (IOException e) {
            throw new MessagingException(file.getPath(), e);
        }
        return Uri.fromFile(file).toString();
    }

    /**
     * Answers "getMailsCount": the unread count of each folder the request's getFolderIds names,
     * in that order, as {"mailCounts":[{"folderId":..,"unreadCount":..}]}.
     */
    public void executeRequest(BaseRequest request, BaseResponse response, String command)
            throws MessagingException {
        if (!"getMailsCount".equals(command)) {
            throw new MessagingException("unknown command " + command);
        }
        String answer;
        synchronized (sMailboxes) {
            checkOpen();
            try {
                JSONArray mailCounts = new JSONArray();
                for (Object folderId : (List<?>) requestParameter(request, "getFolderIds")) {
                    int unreadCount = 0;
                    for (StoredMail mail : mailbox(mEmail).values()) {
                        if (mail.folderId.equals(folderId) && !mail.deleted && mail.read == 0) {
                            unreadCount++;
                        }
                    }
                    mailCounts.put(new JSONObject().put("folderId", folderId).put("unreadCount", unreadCount));
                }
                answer = new JSONObject().put("mailCounts", mailCounts).toString();
            } catch (JSONException e) {
                throw new MessagingException(command, e);
            }
        }
        response.initFeild(answer);
    }

    private void checkOpen() throws MessagingException {
        if (mTicket == null) {
            throw new MessagingException("store not open");
        }
    }

    private static Object requestParameter(BaseRequest request, String getter) throws MessagingException {
        try {
            Method method = request.getClass().getMethod(getter);
            method.setAccessible(true);
            return method.invoke(request);
        } catch (ReflectiveOperationException e) {
            throw new MessagingException(getter, e);
        }
    }

    private static Map<String, StoredMail> mailbox(String email) {
        String key = email.toLowerCase(Locale.ROOT);
        Map<String, StoredMail> mailbox = sMailboxes.get(key);
        if (mailbox == null) {
            mailbox = new LinkedHashMap<String, StoredMail>();
            sMailboxes.put(key, mailbox);
        }
        return mailbox;
    }

    private static StoredMail store(String owner, String folderId, Content content, StoredMail sentCopy) {
        StoredMail mail = new StoredMail(String.valueOf(sNextMailId++), owner, content, sentCopy);
        mail.folderId = folderId;
        mailbox(owner).put(mail.mailId, mail);
        return mail;
    }

    private StoredAttachment findAttachment(String mailId, String attachmentId, String cid) {
        StoredMail mail = mailId == null ? null : mailbox(mEmail).get(mailId);
        if (mail == null) {
            return null;
        }
        for (StoredAttachment attachment : mail.content.attachments) {
            if (attachment.id.equals(attachmentId)
                    || (attachmentId == null && cid != null && cid.equals(attachment.cid))) {
                return attachment;
            }
        }
        return null;
    }

    private List<StoredAttachment> readAttachments(List<C35Attachment> attachments) throws MessagingException {
        List<StoredAttachment> stored = new ArrayList<StoredAttachment>();
        if (attachments == null) {
            return stored;
        }
        for (C35Attachment attachment : attachments) {
            byte[] data;
            if (attachment.getType() == UpLoadAttachmentRequest.AttachmentType.RELAY_ATT.getType()) {
                StoredAttachment source = findAttachment(attachment.getSourceMessageUid(),
                        attachment.getSourceAttachmentId(), null);
                if (source == null) {
                    throw new MessagingException("no attachment " + attachment.getSourceAttachmentId()
                            + " in mail " + attachment.getSourceMessageUid());
                }
                data = source.data;
            } else {
                if (attachment.getDownState() != 1 || attachment.getPath() == null) {
                    throw new MessagingException("attachment not downloaded: " + attachment.getFileName());
                }
                try {
                    data = FileUtils.readFileToByteArray(new File(attachment.getPath()));
                } catch (IOException e) {
                    throw new MessagingException(attachment.getPath(), e);
                }
            }
            stored.add(new StoredAttachment(String.valueOf(stored.size() + 1), attachment.getFileName(),
                    attachment.getCid(), data));
        }
        return stored;
    }

    /**
     * The address inside "name<address>", or the whole text, lower-cased.
     */
    private static String bareAddress(String address) {
        int open = address.lastIndexOf('<');
        int close = address.lastIndexOf('>');
        if (open >= 0 && close > open) {
            address = address.substring(open + 1, close);
        }
        return address.trim().toLowerCase(Locale.ROOT);
    }

    private static String preview(Content content, int previewSize) {
        String text = content.plainText != null ? content.plainText
                : content.hyperText == null ? null : content.hyperText.replaceAll("<[^>]*>", "");
        if (text == null || previewSize < 1) {
            return null;
        }
        text = text.trim();
        return text.length() > previewSize ? text.substring(0, previewSize) : text;
    }

    private static C35Message toMessage(StoredMail mail) {
        Content content = mail.content;
        C35Message message = new C35Message();
        message.setMailId(mail.mailId);
        message.setSendTime(content.sendTime);
        message.setFrom(content.from);
        message.setTo(new ArrayList<String>(content.to));
        message.setCc(new ArrayList<String>(content.cc));
        message.setBcc(mail.sentCopy == null ? new ArrayList<String>(content.bcc) : new ArrayList<String>());
        message.setSubject(content.subject);
        List<C35Attachment> attachs = new ArrayList<C35Attachment>();
        for (StoredAttachment stored : content.attachments) {
            C35Attachment attachment = new C35Attachment();
            attachment.setMailId(mail.mailId);
            attachment.setId(stored.id);
            attachment.setFileName(stored.fileName);
            attachment.setFileSize(stored.data.length);
            attachment.setCid(stored.cid);
            attachs.add(attachment);
        }
        message.setAttachs(attachs);
        message.setRead(mail.read);
        message.setImportantFlag(mail.importantFlag);
        message.setDeliveredReadUsers(new ArrayList<String>(mail.readers));
        return message;
    }

    /**
     * Status 10 read, 11 important, 12 deleted take "1" for set; 13 moves the mail to the folder
     * the value names. Reading a delivered copy for the first time adds its owner to the readers of
     * the sender's copy. False for an unknown status or an empty move target.
     */
    private static boolean applyStatus(StoredMail mail, StatusObj status) {
        String value = status.getStatusValue();
        switch (status.getStatusId()) {
            case STATUS_READ:
                if ("1".equals(value) && mail.sentCopy != null && !mail.sentCopy.readers.contains(mail.owner)) {
                    mail.sentCopy.readers.add(mail.owner);
                }
                mail.read = "1".equals(value) ? 1 : 0;
                return true;
            case STATUS_IMPORTANT:
                mail.importantFlag = "1".equals(value) ? 1 : 0;
                return true;
            case STATUS_DELETED:
                mail.deleted = "1".equals(value);
                return true;
            case STATUS_MOVE:
                if (value == null || value.length() == 0) {
                    return false;
                }
                mail.folderId = value;
                return true;
            default:
                return false;
        }
    }

    /**
     * What was sent, shared by the sender's copy and every delivered one.
     */
    private static final class Content {
        final String sendTime;
        final String from;
        final List<String> to;
        final List<String> cc;
        final List<String> bcc;
        final String subject;
        final String plainText;
        final String hyperText;
        final List<StoredAttachment> attachments;

        Content(C35Message message, List<StoredAttachment> attachments) {
            this.sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
            this.from = message.getFrom();
            this.to = copy(message.getTo());
            this.cc = copy(message.getCc());
            this.bcc = copy(message.getBcc());
            this.subject = message.getSubject();
            this.plainText = message.getPlainText();
            this.hyperText = message.getHyperText();
            this.attachments = attachments;
        }

        private static List<String> copy(List<String> addresses) {
            return addresses == null ? new ArrayList<String>() : new ArrayList<String>(addresses);
        }
    }

    private static final class StoredAttachment {
        final String id;
        final String fileName;
        final String cid;
        final byte[] data;

        StoredAttachment(String id, String fileName, String cid, byte[] data) {
            this.id = id;
            this.fileName = fileName;
            this.cid = cid;
            this.data = data;
        }
    }

    /**
     * One copy of a mail in one mailbox; sentCopy is the sender's copy for a delivered one, null
     * for the sender's own.
     */
    private static final class StoredMail {
        final String mailId;
        final String owner;
        final Content content;
        final StoredMail sentCopy;
        final List<String> readers = new ArrayList<String>();
        String folderId;
        int read;
        int importantFlag;
        boolean deleted;

        StoredMail(String mailId, String owner, Content content, StoredMail sentCopy) {
            this.mailId = mailId;
            this.owner = owner;
            this.content = content;
            this.sentCopy = sentCopy;
        }
    }
}
