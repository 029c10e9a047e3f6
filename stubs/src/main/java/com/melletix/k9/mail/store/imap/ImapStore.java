// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.store.imap;

import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.K9MailLib;
import com.melletix.k9.mail.MailSessions;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mail.store.StoreConfig;

import jakarta.mail.Folder;
import jakarta.mail.Session;

import org.eclipse.angus.mail.iap.BadCommandException;
import org.eclipse.angus.mail.iap.CommandFailedException;
import org.eclipse.angus.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * An IMAP account on Angus Mail's IMAPStore; one connection, opened on first use.
 */
public class ImapStore extends RemoteStore {
    /** Well-known folder names, in priority order, when the server marks no special-use folders. */
    private static final String[] INBOX_NAMES = {"INBOX", "收件箱"};
    private static final String[] SENT_NAMES = {"INBOX.Sent", "Sent", "Sent Messages", "Sent Items", "已发送"};
    private static final String[] DRAFTS_NAMES = {"INBOX.Draft", "Drafts", "Draft", "草稿箱"};
    private static final String[] TRASH_NAMES = {"INBOX.Trash", "Trash", "Deleted Messages", "Deleted Items", "已删除"};
    private static final String[] SPAM_NAMES = {"INBOX.Spam", "Junk", "Spam", "Junk E-mail", "垃圾箱", "垃圾邮件"};
    private static final String[] ARCHIVE_NAMES = {"INBOX.Archive", "Archive", "Archives", "归档"};
    /** Host names of the 35 mail service: 35.cn, also served as china-channel.com. */
    private static final String[] HOSTS_35 = {"35.cn", "china-channel.com"};

    private final ServerSettings mSettings;
    private final String mProtocol;
    private final Session mSession;
    /**
     * Unlike K-9's ImapStore, which keeps a pool of its own IMAP connections, this stub keeps a
     * single Angus Mail store, created on first use and reconnected by getConnectedStore whenever
     * it is not connected.
     */
    private jakarta.mail.Store mStore;

    public ImapStore(StoreConfig storeConfig, ServerSettings settings) {
        super(storeConfig);
        mSettings = settings;
        mProtocol = settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "imaps" : "imap";
        Properties props = MailSessions.createProperties(mProtocol, settings);
        props.setProperty("mail." + mProtocol + ".peek", "true");
        mSession = Session.getInstance(props);
        mSession.setDebug(K9MailLib.isDebug());
    }

    synchronized jakarta.mail.Store getConnectedStore() throws MessagingException {
        try {
            if (mStore == null) {
                mStore = mSession.getStore(mProtocol);
            }
            if (!mStore.isConnected()) {
                mStore.connect(mSettings.host, mSettings.port, mSettings.username, MailSessions.getSecret(mSettings));
            }
            return mStore;
        } catch (jakarta.mail.MessagingException e) {
            throw translate(e);
        }
    }

    public synchronized void disconnect() {
        if (mStore != null) {
            try {
                mStore.close();
            } catch (jakarta.mail.MessagingException ignored) {
                // closing a broken connection
            }
        }
    }

    @Override
    public void checkSettings() throws MessagingException {
        List<ImapFolder> folders = getPersonalNamespaces(true);
        List<String> names = new ArrayList<>();
        String inbox = null;
        String sent = null;
        String drafts = null;
        String trash = null;
        String spam = null;
        String archive = null;
        for (ImapFolder folder : folders) {
            names.add(folder.getName());
            for (String attribute : folder.getAttributes()) {
                String special = attribute.toLowerCase(Locale.US);
                if (special.equals("\\sent") && sent == null) {
                    sent = folder.getName();
                } else if (special.equals("\\drafts") && drafts == null) {
                    drafts = folder.getName();
                } else if (special.equals("\\trash") && trash == null) {
                    trash = folder.getName();
                } else if (special.equals("\\junk") && spam == null) {
                    spam = folder.getName();
                } else if (special.equals("\\archive") && archive == null) {
                    archive = folder.getName();
                }
            }
        }
        // Unlike K-9, whose folder setup reads only the server's SPECIAL-USE flags and does
        // nothing without that capability, this stub falls back, for any role with no flagged
        // folder, to the first well-known name that matches case-insensitively; it also always
        // sets the inbox name, using "INBOX" when no name matches.
        inbox = findByName(names, INBOX_NAMES);
        mStoreConfig.setInboxFolderName(inbox == null ? "INBOX" : inbox);
        mStoreConfig.setSentFolderName(sent != null ? sent : findByName(names, SENT_NAMES));
        mStoreConfig.setDraftsFolderName(drafts != null ? drafts : findByName(names, DRAFTS_NAMES));
        mStoreConfig.setTrashFolderName(trash != null ? trash : findByName(names, TRASH_NAMES));
        mStoreConfig.setSpamFolderName(spam != null ? spam : findByName(names, SPAM_NAMES));
        mStoreConfig.setArchiveFolderName(archive != null ? archive : findByName(names, ARCHIVE_NAMES));
        mStoreConfig.set35(is35Host(mSettings.host));
    }

    private static String findByName(List<String> names, String[] candidates) {
        for (String candidate : candidates) {
            for (String name : names) {
                if (name.equalsIgnoreCase(candidate)) {
                    return name;
                }
            }
        }
        return null;
    }

    static boolean is35Host(String host) {
        if (host == null) {
            return false;
        }
        String lower = host.toLowerCase(Locale.US);
        for (String domain : HOSTS_35) {
            if (lower.equals(domain) || lower.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ImapFolder getFolder(String name) {
        return new ImapFolder(this, name);
    }

    @Override
    public List<ImapFolder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        jakarta.mail.Store store = getConnectedStore();
        List<ImapFolder> folders = new ArrayList<>();
        try {
            for (Folder folder : store.getDefaultFolder().list("*")) {
                if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
                    continue;
                }
                if (!forceListAll && mStoreConfig.subscribedFoldersOnly() && !folder.isSubscribed()) {
                    continue;
                }
                ImapFolder imapFolder = new ImapFolder(this, folder.getFullName());
                imapFolder.setAttributes(((IMAPFolder) folder).getAttributes());
                folders.add(imapFolder);
            }
        } catch (jakarta.mail.MessagingException e) {
            throw translate(e);
        }
        return folders;
    }

    Session getSession() {
        return mSession;
    }

    /**
     * Maps an Angus Mail failure: a login refusal (or an AUTHENTICATIONFAILED response code)
     * becomes AuthenticationFailedException (with no cause: callers look for it as the root cause);
     * a NO or BAD answer is a permanent failure.
     */
    static MessagingException translate(Exception e) {
        if (e instanceof MessagingException) {
            return (MessagingException) e;
        }
        String text = e.getMessage();
        if (e instanceof jakarta.mail.AuthenticationFailedException
                || ResponseCodeExtractor.AUTHENTICATION_FAILED.equals(ResponseCodeExtractor.getResponseCode(ImapResponse.parse(text)))) {
            return new AuthenticationFailedException(text);
        }
        boolean permanent = false;
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof CommandFailedException || cause instanceof BadCommandException
                    || cause instanceof jakarta.mail.FolderNotFoundException) {
                permanent = true;
            }
        }
        return new MessagingException(text, permanent, e);
    }
}
