/*
 * Describes a mail account's settings: identity and password, IMAP and SMTP connection parameters,
 * the names of its special folders, account-level switches, a signature and fixed sizing values,
 * with save() to persist them. Security and AuthType are kept as integers in storage, converted by
 * getValue and parseValue.
 */
package cn.lormerel.ares.mail.model;

public interface MailAccount {

    String getUuid();

    String getName();
    String getEmail();

    String getPassword();
    void   setPassword(String password);

    String getAvatar();

    String getImapServer();
    String getImapUser();
    int    getImapPort();
    Security getImapSecurity();
    AuthType getImapAuthType();
    /**
     * Sets all five IMAP parameters in one call, so server, user, port, security and auth type are
     * always replaced together.
     */
    void   setImap(String server, String user, int port, Security security, AuthType authType);

    String getSmtpServer();
    String getSmtpUser();
    int    getSmtpPort();
    Security getSmtpSecurity();
    AuthType getSmtpAuthType();
    void     setSmtp(String server, String user, int port, Security security, AuthType authType);

    String getInboxFolder();
    String getOutboxFolder();
    String getSentFolder();
    String getDraftFolder();
    String getTrashFolder();
    String getSpamFolder();
    /**
     * Arguments are in the order inbox, outbox, sent, draft, trash, spam, and all six are replaced
     * at once.
     */
    void   setFolders(String inbox, String outbox, String sent, String draft, String trash, String spam);

    boolean isAuthenticated();
    void    setAuthenticated(boolean isAuthenticated);

    boolean isMailUser();
    void    setMailUser(boolean isMailUser);

    boolean is35User();
    void    set35User(boolean is35User);

    boolean isBccSelf();
    void setBccSelf(boolean isBccSelf);

    String getSignature();
    void   setSignature(String signature);

    int getRefreshWindowSize();
    int getMoreWindowSize();
    int getPreviewSize();
    long getAutoRefreshInterval();

    /**
     * Persists the current settings. In MailAccountBean the IMAP, SMTP, folder, bcc-self and
     * signature setters change only the bean until this runs.
     */
    void save();

    /**
     * NONE 0, STARTTLS 1 and SSL 2 are the integer forms stored for each choice.
     */
    enum Security {
        NONE    (0),
        STARTTLS(1),
        SSL     (2);

        private int mValue;

        Security(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Unknown numbers such as 3 or -1 map to NONE, the same result as 0, so any unrecognised
         * stored value yields NONE.
         */
        public static Security parseValue(int value) {
            Security security;
            switch (value) {
                case 0:
                    security = NONE;
                    break;
                case 1:
                    security = STARTTLS;
                    break;
                case 2:
                    security = SSL;
                    break;
                default:
                    security = NONE;
                    break;
            }
            return security;
        }
    }
    enum AuthType {
        PLAIN   (0),
        CRAM_MD5(1),
        EXTERNAL(2),
        XOAUTH2 (3);

        private int mValue;

        AuthType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any value outside 0 to 3, for example 9, yields PLAIN, the same as 0.
         */
        public static AuthType parseValue(int value) {
            AuthType authType;
            switch (value) {
                case 0:
                    authType = PLAIN;
                    break;
                case 1:
                    authType = CRAM_MD5;
                    break;
                case 2:
                    authType = EXTERNAL;
                    break;
                case 3:
                    authType = XOAUTH2;
                    break;
                default:
                    authType = PLAIN;
                    break;
            }
            return authType;
        }
    }
}
