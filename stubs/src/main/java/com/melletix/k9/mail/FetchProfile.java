// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import java.util.ArrayList;

/**
 * The items a Folder.fetch call loads for each message.
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {
    public enum Item {
        /** Flags of the message. */
        FLAGS,
        /** Dates, subject, addresses and the identifying headers. */
        ENVELOPE,
        /** The MIME tree with each part's headers and server section, without bodies. */
        STRUCTURE,
        /** The X-MAILID header. */
        X_MAILID,
        /** The whole raw message, written to K9MailLib.getEmlDir()/uid.eml. */
        X_EML
    }
}
