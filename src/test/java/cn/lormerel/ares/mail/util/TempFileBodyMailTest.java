package cn.lormerel.ares.mail.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.BoundaryGenerator;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.DefaultBodyFactory;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.ProgressCallback;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.Store;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.TransportProvider;
import com.melletix.k9.mail.internet.BinaryTempFileBody;
import com.melletix.k9.mail.internet.MessageExtractor;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeMessageHelper;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mail.store.StoreConfig;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.Base64InputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * TempFileBody as the attachment body of an outgoing mail: sent over SMTP and read back over IMAP
 * from GreenMail (loopback, free ports), and uploaded as a draft.
 */
public class TempFileBodyMailTest {
    private static final String EMAIL = "alice@localhost";
    private static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GreenMail greenMail;
    private Account account;
    private File attachment;
    private byte[] attachmentBytes;

    @Before
    public void setUp() throws Exception {
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort()});
        greenMail.start();
        GreenMailUser user = greenMail.setUser(EMAIL, EMAIL, PASSWORD);
        for (String name : new String[]{"Sent Messages", "Drafts", "Trash", "垃圾箱"}) {
            greenMail.getManagers().getImapHostManager().createMailbox(user, name);
        }
        BinaryTempFileBody.setTempDirectory(tmp.newFolder("cache"));
        account = new Account(PASSWORD);

        attachmentBytes = new byte[150000];
        new Random(7).nextBytes(attachmentBytes);
        attachment = tmp.newFile("report.pdf");
        Files.write(attachment.toPath(), attachmentBytes);
    }

    @After
    public void tearDown() {
        RemoteStore.removeInstance(account);
        greenMail.stop();
    }

    /** Built the way the app composes a mail with one file attached. */
    private MimeMessage compose(String subject) throws MessagingException {
        MimeMessage message = new MimeMessage();
        message.addSentDate(new Date(), true);
        message.setFrom(new Address(EMAIL, "Alice"));
        message.setRecipients(Message.RecipientType.TO, new Address[]{new Address(EMAIL, "爱丽丝")});
        message.setSubject(subject);
        message.setHeader("X-LormeRel-ID", "lr-1");

        MimeMultipart alternative = new MimeMultipart(BoundaryGenerator.getInstance().generateBoundary());
        alternative.setSubType("alternative");
        alternative.addBodyPart(new MimeBodyPart(new TextBody("<p>见附件</p>"), "text/html"));
        alternative.addBodyPart(new MimeBodyPart(new TextBody("见附件"), "text/plain"));

        MimeMultipart mixed = new MimeMultipart(BoundaryGenerator.getInstance().generateBoundary());
        mixed.addBodyPart(new MimeBodyPart(alternative));
        MimeBodyPart bp = new MimeBodyPart(new TempFileBody(attachment.getPath()));
        String type = MimeUtility.getMimeTypeByExtension(attachment.getName());
        bp.addHeader("Content-Type", String.format("%s;\r\n name=\"%s\"", type, attachment.getName()));
        bp.setEncoding(MimeUtility.getEncodingforType(type));
        bp.addHeader("Content-Disposition", String.format("attachment;\r\n filename=\"%s\";\r\n size=%d",
                attachment.getName(), attachment.length()));
        mixed.addBodyPart(bp);
        MimeMessageHelper.setBody(message, mixed);
        return message;
    }

    @Test
    public void attachmentSentOverSmtpComesBackByteForByteOverImap() throws Exception {
        Transport transport = TransportProvider.getInstance().getTransport(null, account);
        Progress sendProgress = new Progress();
        transport.sendMessage(compose("季度报告"), sendProgress);
        transport.close();
        assertEquals(100, sendProgress.last);

        Store store = RemoteStore.getInstance(null, account);
        store.checkSettings();
        assertEquals("INBOX", account.inbox);
        assertEquals("Sent Messages", account.sent);
        assertEquals("Drafts", account.drafts);
        assertEquals("Trash", account.trash);
        assertEquals("垃圾箱", account.spam);

        Folder folder = store.getFolder("INBOX");
        folder.open(0);
        try {
            List<Message> messages = folder.getMessages(1, folder.getMessageCount(), null, null);
            assertEquals(1, messages.size());
            Message message = folder.getMessage(messages.get(0).getUid());
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.FLAGS);
            fp.add(FetchProfile.Item.ENVELOPE);
            fp.add(FetchProfile.Item.STRUCTURE);
            folder.fetch(Collections.singletonList(message), fp, null);

            assertEquals("季度报告", message.getSubject());
            assertEquals("Alice <alice@localhost>", message.getFrom()[0].toString());
            assertEquals("爱丽丝 <alice@localhost>", message.getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("lr-1", message.getHeader("X-LormeRel-ID")[0]);
            assertTrue(!message.isSet(Flag.SEEN));

            Part html = null;
            for (Part part : MessageExtractor.collectTextParts(message)) {
                if (MimeUtility.isSameMimeType(part.getMimeType(), "text/html")) {
                    html = part;
                }
            }
            folder.fetchPart(message, html, null, new DefaultBodyFactory(), null);
            assertEquals("<p>见附件</p>", MessageExtractor.getTextFromPart(html).trim());

            List<Part> atts = MessageExtractor.collectAttachments(message);
            assertEquals(1, atts.size());
            assertEquals("report.pdf", MimeUtility.getHeaderParameter(atts.get(0).getContentType(), "name"));

            // Download by section only, as the app does for a stored attachment.
            Part download = new MimeBodyPart();
            download.setServerExtra(atts.get(0).getServerExtra());
            download.setHeader("Content-Transfer-Encoding", "base64");
            Progress fetchProgress = new Progress();
            folder.fetchPart(message, download, null, new DefaultBodyFactory(), fetchProgress);
            assertArrayEquals(attachmentBytes, IOUtils.toByteArray(new Base64InputStream(download.getBody().getInputStream())));
            assertEquals(100, fetchProgress.last);
            assertTrue(fetchProgress.calls > 1);
        } finally {
            folder.close();
        }
    }

    @Test
    public void draftUploadMapsLocalIdToServerUidAndCanceledDownloadStops() throws Exception {
        Store store = RemoteStore.getInstance(null, account);
        Folder drafts = store.getFolder("Drafts");
        drafts.open(0);
        try {
            MimeMessage draft = compose("草稿");
            draft.setUid("lr-1");
            draft.setFlag(Flag.SEEN, true);
            Map<String, String> uids = drafts.appendMessages(Collections.singletonList(draft));
            String uid = uids.get("lr-1");

            Message message = drafts.getMessage(uid);
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.FLAGS);
            fp.add(FetchProfile.Item.STRUCTURE);
            drafts.fetch(Collections.singletonList(message), fp, null);
            assertTrue(message.isSet(Flag.SEEN));

            Progress canceled = new Progress();
            canceled.setCanceled(true);
            try {
                drafts.fetchPart(message, MessageExtractor.collectAttachments(message).get(0), null,
                        new DefaultBodyFactory(), canceled);
                fail("a canceled download must stop");
            } catch (MessagingException expected) {
                assertEquals(0, canceled.calls);
            }
        } finally {
            drafts.close();
        }
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Exception {
        Account wrong = new Account("wrong");
        try {
            RemoteStore.getInstance(null, wrong).checkSettings();
            fail("login with a wrong password must fail");
        } catch (com.melletix.k9.mail.AuthenticationFailedException expected) {
            assertTrue(expected.isPermanentFailure());
        } finally {
            RemoteStore.removeInstance(wrong);
        }
    }

    private static class Progress implements ProgressCallback {
        int last = -1;
        int calls;
        boolean canceled;

        @Override
        public void onProgress(int current) {
            last = current;
            calls++;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setCanceled(boolean isCanceled) {
            canceled = isCanceled;
        }
    }

    private class Account implements StoreConfig {
        final String storeUri;
        final String transportUri;
        String inbox;
        String sent;
        String drafts;
        String trash;
        String spam;

        Account(String password) {
            storeUri = RemoteStore.createStoreUri(new ServerSettings(ServerSettings.Type.IMAP, "127.0.0.1",
                    greenMail.getImap().getPort(), ConnectionSecurity.NONE, AuthType.PLAIN, EMAIL, password, null));
            transportUri = Transport.createTransportUri(new ServerSettings(ServerSettings.Type.SMTP, "127.0.0.1",
                    greenMail.getSmtp().getPort(), ConnectionSecurity.NONE, AuthType.PLAIN, EMAIL, password, null));
        }

        @Override public String getStoreUri() { return storeUri; }
        @Override public String getTransportUri() { return transportUri; }
        @Override public String getInboxFolderName() { return inbox; }
        @Override public String getDraftsFolderName() { return drafts; }
        @Override public String getOutboxFolderName() { return null; }
        @Override public void setInboxFolderName(String name) { inbox = name; }
        @Override public void setDraftsFolderName(String name) { drafts = name; }
        @Override public void setSentFolderName(String name) { sent = name; }
        @Override public void setTrashFolderName(String name) { trash = name; }
        @Override public void setSpamFolderName(String name) { spam = name; }
        @Override public void setArchiveFolderName(String name) { }
        @Override public void setAutoExpandFolderName(String name) { }
        @Override public boolean subscribedFoldersOnly() { return false; }
        @Override public boolean useCompression(NetworkType type) { return false; }
        @Override public int getMaximumAutoDownloadMessageSize() { return 0; }
        @Override public boolean allowRemoteSearch() { return true; }
        @Override public boolean isRemoteSearchFullText() { return false; }
        @Override public boolean isPushPollOnConnect() { return false; }
        @Override public int getDisplayCount() { return 0; }
        @Override public int getIdleRefreshMinutes() { return 0; }
        @Override public boolean is35() { return false; }
        @Override public void set35(boolean is35) { }
    }
}
