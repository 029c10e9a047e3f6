// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import com.melletix.k9.mail.oauth.OAuth2TokenProvider;

/**
 * Process-wide settings of the mail library.
 */
public class K9MailLib {
    /** Which header or body fields Folder.search matches the keyword against. */
    public enum SearchRange {
        FULLTEXT,
        SENDER,
        RECIPIENT,
        SUBJECT
    }

    private static volatile boolean sDebug;
    private static volatile String sEmlDir;
    private static volatile SearchRange sSearchRange = SearchRange.FULLTEXT;
    private static volatile OAuth2TokenProvider sOauthTokenProvider;

    private K9MailLib() {
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static String getEmlDir() {
        return sEmlDir;
    }

    public static void setEmlDir(String emlDir) {
        sEmlDir = emlDir;
    }

    public static SearchRange getSearchRange() {
        return sSearchRange;
    }

    public static void setSearchRange(SearchRange searchRange) {
        sSearchRange = searchRange;
    }

    public static OAuth2TokenProvider getOauthTokenProvider() {
        return sOauthTokenProvider;
    }

    public static void setOauthTokenProvider(OAuth2TokenProvider oauthTokenProvider) {
        sOauthTokenProvider = oauthTokenProvider;
    }
}
