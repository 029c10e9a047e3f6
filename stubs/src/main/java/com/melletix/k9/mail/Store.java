// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import java.util.List;

public abstract class Store {
    /**
     * Connects and logs in, then fills the special folder names (inbox, sent, drafts, trash, spam,
     * archive) into the store's configuration.
     */
    public abstract void checkSettings() throws MessagingException;

    /** A handle on the folder with this full name; nothing is sent until it is opened. */
    public abstract Folder getFolder(String name);

    /** Every selectable folder of the account. */
    public abstract List<? extends Folder> getPersonalNamespaces(boolean forceListAll) throws MessagingException;
}
