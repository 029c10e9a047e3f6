/*
 * Adapts a generic Account to the MailAccount interface. The constructor reads IMAP and SMTP
 * parameters, folder names, the bcc-self switch and the signature from the account's preferences
 * into fields. After that, getters serve those cached values and setters change only the fields.
 * save() writes every cached field back as one map under the same keys and then saves the account.
 * Identity, password, authentication and user-type calls pass straight through to the wrapped
 * Account, and the window sizes, preview size and refresh interval are fixed constants.
 */
package cn.lormerel.ares.mail.model;

import cn.lormerel.ares.account.Account;

import java.util.HashMap;
import java.util.Map;

public class MailAccountBean implements MailAccount {
    /**
     * Passed as the first argument of getPreferences for string settings and for the integer-coded
     * security and auth-type settings. The 0 in EMPTY_INTEGER decodes to Security.NONE and
     * AuthType.PLAIN.
     */
    private final static String EMPTY_STRING = "";
    private final static Integer EMPTY_INTEGER = new Integer(0);
    private final static int REFRESH_WINDOW_SIZE = 20;
    private final static int MORE_WINDOW_SIZE = 20;
    private final static int PREVIEW_SIZE = 100;
    /**
     * 5 * 60 * 1000 = 300000, which is five minutes counted in milliseconds;
     * getAutoRefreshInterval returns it unchanged.
     */
    private final static long AUTO_REFRESH_INTERVAL = 5 * 60 * 1000;

    /**
     * Preference keys. The constructor and save() use the same constant for each field, so a value
     * is always written under the key it is read from.
     */
    public static final String KEY_IMAP_SERVER = "mail_imap_server";
    public static final String KEY_IMAP_USER = "mail_imap_user";
    public static final String KEY_IMAP_PORT = "mail_imap_port";
    public static final String KEY_IMAP_SECURITY = "mail_imap_security";
    public static final String KEY_IMAP_AUTH_TYPE = "mail_imap_auth_type";

    public static final String KEY_SMTP_SERVER = "mail_smtp_server";
    public static final String KEY_SMTP_USER = "mail_smtp_user";
    public static final String KEY_SMTP_PORT = "mail_smtp_port";
    public static final String KEY_SMTP_SECURITY = "mail_smtp_security";
    public static final String KEY_SMTP_AUTH_TYPE = "mail_smtp_auth_type";

    public static final String KEY_INBOX_FOLDER = "mail_inbox_folder";
    public static final String KEY_OUTBOX_FOLDER = "mail_outbox_folder";
    public static final String KEY_SENT_FOLDER = "mail_sent_folder";
    public static final String KEY_DRAFT_FOLDER = "mail_draft_folder";
    public static final String KEY_TRASH_FOLDER = "mail_trash_folder";
    public static final String KEY_SPAM_FOLDER = "mail_spam_folder";

    public static final String KEY_IS_BCC_SELF = "mail_is_bcc_self";
    public static final String KEY_SIGNATURE = "mail_signature";

    /**
     * The wrapped account. It is the source of the preferences read at construction and the target
     * of save(). Identity, password and authentication calls go straight to it.
     */
    private Account mAccount;

    private String mImapServer;
    private String mImapUser;
    private int mImapPort;
    private Security mImapSecurity;
    private AuthType mImapAuthType;

    private String mSmtpServer;
    private String mSmtpUser;
    private int mSmtpPort;
    private Security mSmtpSecurity;
    private AuthType mSmtpAuthType;

    private String mInboxFolder;
    private String mOutboxFolder;
    private String mSentFolder;
    private String mDraftFolder;
    private String mTrashFolder;
    private String mSpamFolder;

    private boolean mIsBccSelf;

    private String mSignature;

    public MailAccountBean(Account account) {
        this.mAccount = account;

        // String settings are read with "" as the first argument and cast to String.
        mImapServer = (String) mAccount.getPreferences(EMPTY_STRING, KEY_IMAP_SERVER);
        mImapUser = (String) mAccount.getPreferences(EMPTY_STRING, KEY_IMAP_USER);
        // The port fields still hold the language default 0 at this point, so 0 is what is passed
        // alongside the key. The result is unboxed through an Integer cast.
        mImapPort = (Integer) mAccount.getPreferences(mImapPort, KEY_IMAP_PORT);
        // Security and auth type are stored as ints and decoded by parseValue, so an unrecognised
        // stored number becomes NONE or PLAIN.
        mImapSecurity = Security.parseValue((Integer) mAccount.getPreferences(EMPTY_INTEGER, KEY_IMAP_SECURITY));
        mImapAuthType = AuthType.parseValue((Integer) mAccount.getPreferences(EMPTY_INTEGER, KEY_IMAP_AUTH_TYPE));

        mSmtpServer = (String) mAccount.getPreferences(EMPTY_STRING, KEY_SMTP_SERVER);
        mSmtpUser = (String) mAccount.getPreferences(EMPTY_STRING, KEY_SMTP_USER);
        mSmtpPort = (Integer) mAccount.getPreferences(mSmtpPort, KEY_SMTP_PORT);
        mSmtpSecurity = Security.parseValue((Integer) mAccount.getPreferences(EMPTY_INTEGER, KEY_SMTP_SECURITY));
        mSmtpAuthType = AuthType.parseValue((Integer) mAccount.getPreferences(EMPTY_INTEGER, KEY_SMTP_AUTH_TYPE));

        mInboxFolder = (String) mAccount.getPreferences(EMPTY_STRING, KEY_INBOX_FOLDER);
        mOutboxFolder = (String) mAccount.getPreferences(EMPTY_STRING, KEY_OUTBOX_FOLDER);
        mSentFolder = (String) mAccount.getPreferences(EMPTY_STRING, KEY_SENT_FOLDER);
        mDraftFolder = (String) mAccount.getPreferences(EMPTY_STRING, KEY_DRAFT_FOLDER);
        mTrashFolder = (String) mAccount.getPreferences(EMPTY_STRING, KEY_TRASH_FOLDER);
        mSpamFolder = (String) mAccount.getPreferences(EMPTY_STRING, KEY_SPAM_FOLDER);

        // Like the ports, mIsBccSelf is still false when passed here, and the result is unboxed
        // through a Boolean cast.
        mIsBccSelf = (Boolean) mAccount.getPreferences(mIsBccSelf, KEY_IS_BCC_SELF);

        mSignature = (String) mAccount.getPreferences(EMPTY_STRING, KEY_SIGNATURE);
    }

    @Override
    public String getUuid() {
        return mAccount.getUuid();
    }

    @Override
    public String getName() {
        return mAccount.getNickName();
    }

    @Override
    public String getEmail() {
        return mAccount.getEmail();
    }

    @Override
    public String getPassword() {
        return mAccount.getPassword();
    }

    /**
     * Unlike setImap, setSmtp, setFolders, setBccSelf and setSignature, this writes straight to
     * the wrapped account rather than waiting for save().
     */
    @Override
    public void setPassword(String password) {
        mAccount.setPassword(password);
    }

    @Override
    public String getAvatar() {
        return mAccount.getAvatar();
    }

    /**
     * Returns the value cached at construction or by setImap. Preferences changed on the Account
     * afterwards are never re-read by this bean.
     */
    @Override
    public String getImapServer() {
        return mImapServer;
    }

    @Override
    public String getImapUser() {
        return mImapUser;
    }

    @Override
    public int getImapPort() {
        return mImapPort;
    }

    @Override
    public Security getImapSecurity() {
        return mImapSecurity;
    }

    @Override
    public AuthType getImapAuthType() {
        return mImapAuthType;
    }

    /**
     * Changes only the cached fields; nothing reaches the account's preferences until save() is
     * called.
     */
    @Override
    public void setImap(String server, String user, int port, Security security, AuthType authType) {
        this.mImapServer = server;
        this.mImapUser = user;
        this.mImapPort = port;
        this.mImapSecurity = security;
        this.mImapAuthType = authType;
    }

    @Override
    public String getSmtpServer() {
        return mSmtpServer;
    }

    @Override
    public String getSmtpUser() {
        return mSmtpUser;
    }

    @Override
    public int getSmtpPort() {
        return mSmtpPort;
    }

    @Override
    public Security getSmtpSecurity() {
        return mSmtpSecurity;
    }

    @Override
    public AuthType getSmtpAuthType() {
        return mSmtpAuthType;
    }

    /**
     * As with setImap, only the cached fields change until save().
     */
    @Override
    public void setSmtp(String server, String user, int port, Security security, AuthType authType) {
        this.mSmtpServer = server;
        this.mSmtpUser = user;
        this.mSmtpPort = port;
        this.mSmtpSecurity = security;
        this.mSmtpAuthType = authType;
    }

    @Override
    public String getInboxFolder() {
        return mInboxFolder;
    }

    @Override
    public String getOutboxFolder() {
        return mOutboxFolder;
    }

    @Override
    public String getDraftFolder() {
        return mDraftFolder;
    }

    @Override
    public String getSentFolder() {
        return mSentFolder;
    }

    @Override
    public String getTrashFolder() {
        return mTrashFolder;
    }

    @Override
    public String getSpamFolder() {
        return mSpamFolder;
    }

    /**
     * Cached only until save(), like the IMAP and SMTP setters.
     */
    @Override
    public void setFolders(String inbox, String outbox, String sent, String draft, String trash, String spam) {
        mInboxFolder = inbox;
        mOutboxFolder = outbox;
        mSentFolder = sent;
        mDraftFolder = draft;
        mTrashFolder = trash;
        mSpamFolder = spam;
    }

    /**
     * Authentication and user-type flags are not cached. Each get and set goes directly to the
     * wrapped account, so these take effect without save().
     */
    @Override
    public boolean isAuthenticated() {
        return mAccount.isAuthenticated();
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) {
        mAccount.setAuthenticated(isAuthenticated);
    }

    @Override
    public boolean isMailUser() {
        return mAccount.isMailUser();
    }

    @Override
    public void setMailUser(boolean isMailUser) {
        mAccount.setMailUser(isMailUser);
    }

    @Override
    public boolean is35User() {
        return mAccount.is35User();
    }

    @Override
    public void set35User(boolean is35User) {
        mAccount.set35User(is35User);
    }

    @Override
    public boolean isBccSelf() {
        return mIsBccSelf;
    }

    @Override
    public void setBccSelf(boolean isBccSelf) {
        this.mIsBccSelf = isBccSelf;
    }

    @Override
    public String getSignature() {
        return mSignature;
    }

    @Override
    public void setSignature(String signature) {
        this.mSignature = signature;
    }

    /**
     * The three sizes and the refresh interval come from constants and are the same for every
     * account.
     */
    @Override
    public int getRefreshWindowSize() {
        return REFRESH_WINDOW_SIZE;
    }

    @Override
    public int getMoreWindowSize() {
        return MORE_WINDOW_SIZE;
    }

    @Override
    public int getPreviewSize() {
        return PREVIEW_SIZE;
    }

    @Override
    public long getAutoRefreshInterval() {
        return AUTO_REFRESH_INTERVAL;
    }

    @Override
    public void save() {
        // Builds a snapshot of every cached field, not just the changed ones, so each save writes
        // all 18 keys. A null server or folder name is put in as a null value, which HashMap
        // accepts.
        Map<String, Object> mailProperty = new HashMap<>();
        mailProperty.put(KEY_IMAP_SERVER, mImapServer);
        mailProperty.put(KEY_IMAP_USER, mImapUser);
        mailProperty.put(KEY_IMAP_PORT, mImapPort);
        // Enum settings are stored as their int values, the form parseValue decodes in the
        // constructor; for example SSL is stored as 2.
        mailProperty.put(KEY_IMAP_SECURITY, mImapSecurity.getValue());
        mailProperty.put(KEY_IMAP_AUTH_TYPE, mImapAuthType.getValue());

        mailProperty.put(KEY_SMTP_SERVER, mSmtpServer);
        mailProperty.put(KEY_SMTP_USER, mSmtpUser);
        mailProperty.put(KEY_SMTP_PORT, mSmtpPort);
        mailProperty.put(KEY_SMTP_SECURITY, mSmtpSecurity.getValue());
        mailProperty.put(KEY_SMTP_AUTH_TYPE, mSmtpAuthType.getValue());

        mailProperty.put(KEY_INBOX_FOLDER, mInboxFolder);
        mailProperty.put(KEY_OUTBOX_FOLDER, mOutboxFolder);
        mailProperty.put(KEY_SENT_FOLDER, mSentFolder);
        mailProperty.put(KEY_DRAFT_FOLDER, mDraftFolder);
        mailProperty.put(KEY_TRASH_FOLDER, mTrashFolder);
        mailProperty.put(KEY_SPAM_FOLDER, mSpamFolder);

        mailProperty.put(KEY_IS_BCC_SELF, mIsBccSelf);

        mailProperty.put(KEY_SIGNATURE, mSignature);

        // The map is handed to the account first, and the account's own save() runs second.
        mAccount.savePreferencesMap(mailProperty);

        mAccount.save();
    }

    /**
     * Exposes the wrapped Account itself. Flags set through it show up in isAuthenticated and the
     * other pass-through getters. Preference changes made through it are not seen by the cached
     * getters.
     */
    public Account getBaseAccount() {
        return mAccount;
    }

}
