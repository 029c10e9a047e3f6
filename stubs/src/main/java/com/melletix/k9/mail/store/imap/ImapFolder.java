// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.store.imap;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyFactory;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.K9MailLib;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessageRetrievalListener;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.ProgressCallback;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.internet.SpooledMessage;

import jakarta.mail.Flags;
import jakarta.mail.UIDFolder;
import jakarta.mail.search.AndTerm;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.ReceivedDateTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;

import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.protocol.BODY;
import org.eclipse.angus.mail.imap.protocol.BODYSTRUCTURE;
import org.eclipse.angus.mail.imap.protocol.IMAPProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An IMAP folder on Angus Mail's IMAPFolder. Messages are addressed by UID; structure and part
 * bodies come from BODYSTRUCTURE and BODY.PEEK[section] fetches.
 */
public class ImapFolder extends Folder<ImapMessage> {
    /** The header fields an ENVELOPE fetch loads. */
    private static final String[] ENVELOPE_HEADERS = {"Date", "Subject", "From", "Sender", "Reply-To", "To", "CC", "BCC",
            "Message-ID", "In-Reply-To", "References", "Content-Type", "X-LormeRel-ID", "X-MAILID"};
    private static final int FETCH_CHUNK_SIZE = 64 * 1024;

    private final ImapStore mStore;
    private final String mName;
    private String[] mAttributes = new String[0];
    private IMAPFolder mFolder;

    ImapFolder(ImapStore store, String name) {
        mStore = store;
        mName = name;
    }

    String[] getAttributes() {
        return mAttributes;
    }

    void setAttributes(String[] attributes) {
        mAttributes = attributes == null ? new String[0] : attributes;
    }

    @Override
    public void open(int mode) throws MessagingException {
        try {
            if (mFolder == null || !mFolder.isOpen()) {
                mFolder = (IMAPFolder) mStore.getConnectedStore().getFolder(mName);
                mFolder.open(mode == OPEN_MODE_RO ? jakarta.mail.Folder.READ_ONLY : jakarta.mail.Folder.READ_WRITE);
            }
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        }
    }

    @Override
    public void close() {
        if (mFolder != null && mFolder.isOpen()) {
            try {
                mFolder.close(false);
            } catch (jakarta.mail.MessagingException ignored) {
                // the connection is gone; nothing to release
            }
        }
        mFolder = null;
    }

    private IMAPFolder openFolder() throws MessagingException {
        if (mFolder == null || !mFolder.isOpen()) {
            throw new MessagingException("Folder " + mName + " is not open");
        }
        return mFolder;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getMessageCount() throws MessagingException {
        try {
            return mFolder != null ? mFolder.getMessageCount() : mStore.getConnectedStore().getFolder(mName).getMessageCount();
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        }
    }

    @Override
    public List<ImapMessage> getMessages(int start, int end, Date earliestDate, MessageRetrievalListener<ImapMessage> listener)
            throws MessagingException {
        IMAPFolder folder = openFolder();
        try {
            jakarta.mail.Message[] found = folder.getMessages(start, end);
            if (earliestDate != null) {
                found = folder.search(new ReceivedDateTerm(ComparisonTerm.GE, earliestDate), found);
            }
            return toImapMessages(folder, found, listener);
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        }
    }

    private List<ImapMessage> toImapMessages(IMAPFolder folder, jakarta.mail.Message[] found,
                                             MessageRetrievalListener<ImapMessage> listener) throws jakarta.mail.MessagingException {
        jakarta.mail.FetchProfile fp = new jakarta.mail.FetchProfile();
        fp.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(found, fp);
        List<ImapMessage> messages = new ArrayList<>();
        for (int i = 0; i < found.length; i++) {
            ImapMessage message = new ImapMessage(Long.toString(folder.getUID(found[i])), this);
            messages.add(message);
            if (listener != null) {
                listener.messageFinished(message, i, found.length);
            }
        }
        return messages;
    }

    @Override
    public ImapMessage getMessage(String uid) {
        return new ImapMessage(uid, this);
    }

    /** The server's messages for these UIDs, in the same order; null where a UID is gone. */
    private jakarta.mail.Message[] resolve(IMAPFolder folder, List<? extends Message> messages) throws MessagingException {
        long[] uids = new long[messages.size()];
        for (int i = 0; i < uids.length; i++) {
            try {
                uids[i] = Long.parseLong(messages.get(i).getUid());
            } catch (NumberFormatException e) {
                throw new MessagingException("Invalid UID " + messages.get(i).getUid(), true, e);
            }
        }
        try {
            return folder.getMessagesByUID(uids);
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        }
    }

    private static jakarta.mail.Message[] present(jakarta.mail.Message[] messages) {
        List<jakarta.mail.Message> list = new ArrayList<>();
        for (jakarta.mail.Message message : messages) {
            if (message != null) {
                list.add(message);
            }
        }
        return list.toArray(new jakarta.mail.Message[0]);
    }

    @Override
    public void fetch(List<ImapMessage> messages, FetchProfile fp, MessageRetrievalListener<ImapMessage> listener)
            throws MessagingException {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        IMAPFolder folder = openFolder();
        jakarta.mail.Message[] found = resolve(folder, messages);
        jakarta.mail.FetchProfile jfp = new jakarta.mail.FetchProfile();
        if (fp.contains(FetchProfile.Item.FLAGS)) {
            jfp.add(jakarta.mail.FetchProfile.Item.FLAGS);
        }
        if (fp.contains(FetchProfile.Item.ENVELOPE)) {
            jfp.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
            for (String header : ENVELOPE_HEADERS) {
                jfp.add(header);
            }
        }
        if (fp.contains(FetchProfile.Item.X_MAILID)) {
            jfp.add("X-MAILID");
        }
        try {
            if (jfp.getItems().length > 0 || jfp.getHeaderNames().length > 0) {
                folder.fetch(present(found), jfp);
            }
            for (int i = 0; i < found.length; i++) {
                Message message = messages.get(i);
                if (found[i] == null) {
                    continue;
                }
                if (fp.contains(FetchProfile.Item.FLAGS)) {
                    message.setFlags(toFlags(found[i].getFlags()));
                }
                if (fp.contains(FetchProfile.Item.ENVELOPE)) {
                    message.setInternalDate(found[i].getReceivedDate());
                    copyHeaders(found[i], message, ENVELOPE_HEADERS);
                }
                if (fp.contains(FetchProfile.Item.X_MAILID)) {
                    copyHeaders(found[i], message, new String[]{"X-MAILID"});
                }
                if (fp.contains(FetchProfile.Item.STRUCTURE)) {
                    final int number = found[i].getMessageNumber();
                    BODYSTRUCTURE bs = (BODYSTRUCTURE) folder.doCommand(new IMAPFolder.ProtocolCommand() {
                        @Override
                        public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                            return protocol.fetchBodyStructure(number);
                        }
                    });
                    if (bs != null) {
                        parseStructure(bs, message, null);
                    }
                }
                if (fp.contains(FetchProfile.Item.X_EML)) {
                    writeEml(found[i], message.getUid());
                }
                if (listener != null) {
                    listener.messageFinished(messages.get(i), i, found.length);
                }
            }
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        }
    }

    private static void copyHeaders(jakarta.mail.Message from, Message to, String[] names) throws jakarta.mail.MessagingException {
        for (String name : names) {
            String[] values = from.getHeader(name);
            to.removeHeader(name);
            if (values != null) {
                for (String value : values) {
                    to.addHeader(name, value);
                }
            }
        }
    }

    /** Writes the raw message to K9MailLib.getEmlDir()/uid.eml. */
    private static void writeEml(jakarta.mail.Message message, String uid) throws MessagingException {
        String dir = K9MailLib.getEmlDir();
        if (dir == null) {
            throw new MessagingException("No EML directory set");
        }
        File file = new File(dir, uid + ".eml");
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                message.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException | jakarta.mail.MessagingException e) {
            file.delete();
            throw ImapStore.translate(e);
        }
    }

    /**
     * Turns a BODYSTRUCTURE into headers and (empty) parts: each leaf gets its server section
     * ("1", "1.2", or "TEXT" for a single-part message) and a Content-Disposition with the
     * encoded size.
     */
    private static void parseStructure(BODYSTRUCTURE bs, Part part, String section) {
        String mimeType = (bs.type + "/" + bs.subtype).toLowerCase(Locale.US);
        String params = bs.cParams == null ? "" : bs.cParams.toString();
        if (bs.isMulti()) {
            String boundary = bs.cParams == null ? null : bs.cParams.get("boundary");
            MimeMultipart multipart = new MimeMultipart(boundary);
            multipart.setSubType(bs.subtype.toLowerCase(Locale.US));
            for (int i = 0; i < bs.bodies.length; i++) {
                MimeBodyPart child = new MimeBodyPart();
                parseStructure(bs.bodies[i], child, section == null ? Integer.toString(i + 1) : section + "." + (i + 1));
                multipart.addBodyPart(child);
            }
            part.setHeader("Content-Type", mimeType + params);
            part.setBody(multipart);
            return;
        }
        part.setHeader("Content-Type", mimeType + params);
        part.setHeader("Content-Transfer-Encoding", bs.encoding);
        if (bs.id != null) {
            part.setHeader("Content-ID", bs.id);
        }
        String disposition = bs.disposition;
        if (disposition == null) {
            disposition = mimeType.startsWith("text/") ? "inline" : "attachment";
        }
        String dispositionParams = bs.dParams == null ? "" : bs.dParams.toString();
        if (bs.dParams == null || bs.dParams.get("size") == null) {
            dispositionParams += ";\r\n size=" + bs.size;
        }
        part.setHeader("Content-Disposition", disposition.toLowerCase(Locale.US) + dispositionParams);
        part.setBody(null);
        part.setServerExtra(section == null ? "TEXT" : section);
    }

    @Override
    public void fetchPart(Message message, Part part, MessageRetrievalListener<Message> listener, BodyFactory bodyFactory,
                          ProgressCallback progressCallback) throws MessagingException {
        final String section = part.getServerExtra();
        if (section == null) {
            throw new MessagingException("Part has no server section", true, null);
        }
        IMAPFolder folder = openFolder();
        jakarta.mail.Message found = resolve(folder, Collections.singletonList(message))[0];
        if (found == null) {
            throw new MessagingException("Message " + message.getUid() + " is gone", true, null);
        }
        String[] encodings = part.getHeader("Content-Transfer-Encoding");
        String encoding = encodings.length == 0 ? null : encodings[0];
        PartInputStream in = new PartInputStream(folder, found.getMessageNumber(), section, progressCallback);
        try {
            Body body = bodyFactory.createBody(encoding, part.getMimeType(), in);
            part.setBody(body);
        } catch (IOException e) {
            if (in.failure != null) {
                throw in.failure;
            }
            throw new MessagingException("Fetching part " + section + " failed", e);
        }
        if (listener != null) {
            listener.messageFinished(message, 0, 1);
        }
    }

    /**
     * Reads one body section in chunks (BODY.PEEK[section]<start.size>), reporting progress in
     * percent of the section's size and stopping when the callback is canceled.
     */
    private static class PartInputStream extends InputStream {
        private final IMAPFolder folder;
        private final int number;
        private final String section;
        private final ProgressCallback callback;
        private long total = -1;
        private long offset;
        private byte[] chunk = new byte[0];
        private int position;
        private boolean finished;
        MessagingException failure;

        PartInputStream(IMAPFolder folder, int number, String section, ProgressCallback callback) {
            this.folder = folder;
            this.number = number;
            this.section = section;
            this.callback = callback;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            if (position == chunk.length) {
                if (finished || !fill()) {
                    return -1;
                }
            }
            int n = Math.min(len, chunk.length - position);
            System.arraycopy(chunk, position, buffer, off, n);
            position += n;
            return n;
        }

        private boolean fill() throws IOException {
            try {
                if (callback != null && callback.isCanceled()) {
                    throw new MessagingException("Canceled");
                }
                if (callback != null && total == -1) {
                    total = sectionSize();
                }
                final long start = offset;
                BODY body = (BODY) folder.doCommand(new IMAPFolder.ProtocolCommand() {
                    @Override
                    public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                        return protocol.peekBody(number, section, (int) start, FETCH_CHUNK_SIZE);
                    }
                });
                chunk = (body == null || body.getByteArray() == null) ? new byte[0] : body.getByteArray().getNewBytes();
                position = 0;
                offset += chunk.length;
                finished = chunk.length < FETCH_CHUNK_SIZE;
                if (callback != null) {
                    // a server's size can differ from the bytes it returns; the last chunk is 100
                    callback.onProgress(finished || total <= 0 ? 100 : (int) Math.min(99, offset * 100 / total));
                }
                return chunk.length > 0;
            } catch (MessagingException e) {
                failure = e;
                throw new IOException(e);
            } catch (jakarta.mail.MessagingException e) {
                failure = ImapStore.translate(e);
                throw new IOException(e);
            }
        }

        private long sectionSize() throws jakarta.mail.MessagingException {
            BODYSTRUCTURE bs = (BODYSTRUCTURE) folder.doCommand(new IMAPFolder.ProtocolCommand() {
                @Override
                public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                    return protocol.fetchBodyStructure(number);
                }
            });
            if (bs != null && !"TEXT".equals(section)) {
                for (String index : section.split("\\.")) {
                    int i = Integer.parseInt(index) - 1;
                    if (bs.bodies != null && i >= 0 && i < bs.bodies.length) {
                        bs = bs.bodies[i];
                    } else if (bs.isMulti() || i != 0) {
                        return 0;
                    }
                }
            }
            return bs == null ? 0 : bs.size;
        }
    }

    @Override
    public List<ImapMessage> search(String queryString, Set<Flag> requiredFlags, Set<Flag> forbiddenFlags)
            throws MessagingException {
        IMAPFolder folder = openFolder();
        String query = queryString == null ? "" : queryString;
        SearchTerm term;
        switch (K9MailLib.getSearchRange()) {
            case SENDER:
                term = new FromStringTerm(query);
                break;
            case RECIPIENT:
                term = new OrTerm(new SearchTerm[]{new RecipientStringTerm(jakarta.mail.Message.RecipientType.TO, query),
                        new RecipientStringTerm(jakarta.mail.Message.RecipientType.CC, query),
                        new RecipientStringTerm(jakarta.mail.Message.RecipientType.BCC, query)});
                break;
            case SUBJECT:
                term = new SubjectTerm(query);
                break;
            default:
                term = new OrTerm(new SearchTerm[]{new SubjectTerm(query), new FromStringTerm(query),
                        new RecipientStringTerm(jakarta.mail.Message.RecipientType.TO, query), new BodyTerm(query)});
                break;
        }
        if (requiredFlags != null && !requiredFlags.isEmpty()) {
            term = new AndTerm(term, new FlagTerm(toFlags(requiredFlags), true));
        }
        if (forbiddenFlags != null && !forbiddenFlags.isEmpty()) {
            term = new AndTerm(term, new FlagTerm(toFlags(forbiddenFlags), false));
        }
        try {
            return toImapMessages(folder, folder.search(term), null);
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        }
    }

    @Override
    public void setFlags(List<? extends Message> messages, Set<Flag> flags, boolean value) throws MessagingException {
        IMAPFolder folder = openFolder();
        try {
            folder.setFlags(present(resolve(folder, messages)), toFlags(flags), value);
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        }
    }

    @Override
    public Map<String, String> appendMessages(List<? extends Message> messages) throws MessagingException {
        IMAPFolder folder = openFolder();
        Map<String, String> uids = new HashMap<>();
        List<SpooledMessage> spooled = new ArrayList<>();
        try {
            jakarta.mail.Message[] toAppend = new jakarta.mail.Message[messages.size()];
            for (int i = 0; i < toAppend.length; i++) {
                SpooledMessage spool = new SpooledMessage(mStore.getSession(), messages.get(i), null);
                spooled.add(spool);
                spool.getMessage().setFlags(toFlags(messages.get(i).getFlags()), true);
                toAppend[i] = spool.getMessage();
            }
            AppendUID[] appended = folder.appendUIDMessages(toAppend);
            for (int i = 0; i < appended.length; i++) {
                if (appended[i] != null) {
                    uids.put(messages.get(i).getUid(), Long.toString(appended[i].uid));
                }
            }
            return uids;
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        } finally {
            for (SpooledMessage spool : spooled) {
                spool.close();
            }
        }
    }

    @Override
    public void moveMessages(List<? extends Message> messages, Folder target) throws MessagingException {
        IMAPFolder folder = openFolder();
        try {
            folder.moveMessages(present(resolve(folder, messages)), mStore.getConnectedStore().getFolder(target.getName()));
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        }
    }

    @Override
    public void delete(List<? extends Message> messages, String trashFolderName) throws MessagingException {
        IMAPFolder folder = openFolder();
        try {
            jakarta.mail.Message[] found = present(resolve(folder, messages));
            if (trashFolderName != null && !trashFolderName.equals(mName)) {
                jakarta.mail.Folder trash = mStore.getConnectedStore().getFolder(trashFolderName);
                if (!trash.exists()) {
                    trash.create(jakarta.mail.Folder.HOLDS_MESSAGES);
                }
                folder.copyMessages(found, trash);
            }
            folder.setFlags(found, new Flags(Flags.Flag.DELETED), true);
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        }
    }

    @Override
    public void expunge() throws MessagingException {
        try {
            openFolder().expunge();
        } catch (jakarta.mail.MessagingException e) {
            throw ImapStore.translate(e);
        }
    }

    @Override
    public boolean supportsFetchingFlags() {
        return true;
    }

    static Flags toFlags(Set<Flag> flags) {
        Flags result = new Flags();
        for (Flag flag : flags) {
            switch (flag) {
                case SEEN:
                    result.add(Flags.Flag.SEEN);
                    break;
                case FLAGGED:
                    result.add(Flags.Flag.FLAGGED);
                    break;
                case ANSWERED:
                    result.add(Flags.Flag.ANSWERED);
                    break;
                case DELETED:
                    result.add(Flags.Flag.DELETED);
                    break;
            }
        }
        return result;
    }

    static Set<Flag> toFlags(Flags flags) {
        Set<Flag> result = java.util.EnumSet.noneOf(Flag.class);
        if (flags.contains(Flags.Flag.SEEN)) {
            result.add(Flag.SEEN);
        }
        if (flags.contains(Flags.Flag.FLAGGED)) {
            result.add(Flag.FLAGGED);
        }
        if (flags.contains(Flags.Flag.ANSWERED)) {
            result.add(Flag.ANSWERED);
        }
        if (flags.contains(Flags.Flag.DELETED)) {
            result.add(Flag.DELETED);
        }
        return result;
    }
}
