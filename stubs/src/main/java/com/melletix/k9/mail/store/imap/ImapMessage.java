// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.store.imap;

import com.melletix.k9.mail.internet.MimeMessage;

/** A message of an IMAP folder, known by UID; fetch fills its headers, flags and structure. */
public class ImapMessage extends MimeMessage {
    private final ImapFolder mFolder;

    ImapMessage(String uid, ImapFolder folder) {
        mUid = uid;
        mFolder = folder;
    }

    public ImapFolder getFolder() {
        return mFolder;
    }
}
