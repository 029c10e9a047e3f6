// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Folder<T extends Message> {
    public static final int OPEN_MODE_RW = 0;
    public static final int OPEN_MODE_RO = 1;

    public abstract void open(int mode) throws MessagingException;

    /** Closes the folder if open; never fails. */
    public abstract void close();

    public abstract String getName();

    public abstract int getMessageCount() throws MessagingException;

    /** Messages start..end (sequence numbers, 1-based, inclusive) with their UIDs. */
    public abstract List<T> getMessages(int start, int end, Date earliestDate, MessageRetrievalListener<T> listener)
            throws MessagingException;

    /** A message handle for this UID; nothing is fetched until fetch or fetchPart. */
    public abstract T getMessage(String uid) throws MessagingException;

    public abstract void fetch(List<T> messages, FetchProfile fp, MessageRetrievalListener<T> listener) throws MessagingException;

    /**
     * Downloads the body of one part (by its server section) and stores it in the part, still in
     * its transfer encoding.
     */
    public abstract void fetchPart(Message message, Part part, MessageRetrievalListener<Message> listener,
                                   BodyFactory bodyFactory, ProgressCallback progressCallback) throws MessagingException;

    /** Messages matching the keyword in the fields chosen by K9MailLib.setSearchRange. */
    public abstract List<T> search(String queryString, Set<Flag> requiredFlags, Set<Flag> forbiddenFlags)
            throws MessagingException;

    public abstract void setFlags(List<? extends Message> messages, Set<Flag> flags, boolean value) throws MessagingException;

    /** Uploads the messages; the result maps each message's local UID to the server's UID. */
    public abstract Map<String, String> appendMessages(List<? extends Message> messages) throws MessagingException;

    public abstract void moveMessages(List<? extends Message> messages, Folder folder) throws MessagingException;

    /** Moves the messages to the trash folder, or marks them deleted when it is null or this folder. */
    public abstract void delete(List<? extends Message> messages, String trashFolderName) throws MessagingException;

    public abstract void expunge() throws MessagingException;

    public abstract boolean supportsFetchingFlags();
}
