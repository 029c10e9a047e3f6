/*
 * Verifies attachment names and sizes read only from a message's BODYSTRUCTURE on a loopback
 * GreenMail IMAP server. setUp starts GreenMail on a dynamic port with one user, builds a store
 * config whose URI points at that port, and maps the pdf extension to application/pdf in the
 * shadow MimeTypeMap. The test delivers a multipart mail with a text part, a named 30000-byte PDF
 * and an unnamed 10-byte PDF. It fetches only STRUCTURE through RemoteStore, collects the
 * attachment parts with MessageExtractor and hands each part to AttachmentInfoExtractor. tearDown
 * drops the cached store for the config and stops the server.
 */
package cn.lormerel.ares.mail.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.MimeTypeMap;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.NetworkType;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.internet.MessageExtractor;
import com.melletix.k9.mail.store.RemoteStore;
import com.melletix.k9.mail.store.StoreConfig;

import jakarta.activation.DataHandler;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Name and size of the attachments of a mail on GreenMail (loopback IMAP), read from the
 * BODYSTRUCTURE only, the way K9Api lists a mail's attachments before any download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttachmentInfoExtractorTest {
    private static final String EMAIL = "bob@localhost";

    private GreenMail greenMail;
    private Config35 account;

    @Before
    public void setUp() throws Exception {
        // Port 0 with dynamicPort lets the server choose a free port. Config35 reads that port
        // when it is constructed, so it must be built after start.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
        greenMail.start();
        greenMail.setUser(EMAIL, EMAIL, "secret");
        account = new Config35();
        // The unnamed part gets its extension from its MIME type, and the noname.pdf assertion
        // depends on this mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    @After
    public void tearDown() {
        // Removes the store kept for this config, so that the next test does not reuse a store
        // bound to this server's port.
        RemoteStore.removeInstance(account);
        greenMail.stop();
    }

    @Test
    public void namesComeFromEncodedFilenameOrMimeTypeAndSizeFromServer() throws Exception {
        byte[] report = new byte[30000];
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
        mime.setFrom(new InternetAddress("alice@localhost"));
        mime.setRecipients(jakarta.mail.Message.RecipientType.TO, EMAIL);
        mime.setSubject("附件");
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("see attachments", "utf-8");
        mixed.addBodyPart(text);
        MimeBodyPart named = new MimeBodyPart();
        named.setDataHandler(new DataHandler(new ByteArrayDataSource(report, "application/pdf")));
        // A non-ASCII filename is written encoded into the part's headers, so the extractor has to
        // decode it back from the structure.
        named.setFileName("季度报告.pdf");
        named.setDisposition("attachment");
        mixed.addBodyPart(named);
        MimeBodyPart unnamed = new MimeBodyPart();
        unnamed.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[10], "application/pdf")));
        unnamed.setDisposition("attachment");
        mixed.addBodyPart(unnamed);
        mime.setContent(mixed);
        mime.saveChanges();
        greenMail.getUserManager().getUser(EMAIL).deliver(mime);

        Folder folder = RemoteStore.getInstance(null, account).getFolder("INBOX");
        folder.open(0);
        try {
            // All messages from 1 to the count are listed and only the first is used; getMessage
            // by its UID then gives a message to fetch the structure into.
            List<Message> messages = folder.getMessages(1, folder.getMessageCount(), null, null);
            Message message = folder.getMessage(messages.get(0).getUid());
            FetchProfile fp = new FetchProfile();
            // Only STRUCTURE is fetched, so no part body is downloaded and the size seen below is
            // the one the server reports for the encoded part.
            fp.add(FetchProfile.Item.STRUCTURE);
            folder.fetch(Collections.singletonList(message), fp, null);
            List<Part> atts = MessageExtractor.collectAttachments(message);
            // The text part is not counted, which leaves the named PDF and then the unnamed one.
            assertEquals(2, atts.size());

            AttachmentInfoExtractor extractor = AttachmentInfoExtractor.getInstance(RuntimeEnvironment.getApplication());
            AttachmentViewInfo first = extractor.extractAttachmentInfoForDatabase(atts.get(0));
            assertEquals("季度报告.pdf", first.displayName);
            // The server's size is that of the base64 text. For example, 30000 bytes encode to
            // 40000 characters plus line breaks, and the decoded estimate must come within 600
            // bytes, one fiftieth of 30000, of the real length.
            long decoded = AttachmentUtil.getDecodeBase64Size(first.size);
            assertTrue("encoded " + first.size + " decodes to " + decoded, Math.abs(decoded - report.length) < report.length / 50);

            // The unnamed part is named noname plus the extension mapped from application/pdf.
            assertEquals("noname.pdf", extractor.extractAttachmentInfoForDatabase(atts.get(1)).displayName);
        } finally {
            folder.close();
        }
    }

    /**
     * StoreConfig that gives only what the IMAP store needs here: a URI for the loopback server
     * with plain login and no transport security, INBOX as the inbox name, remote search allowed,
     * and setters that do nothing. It is an inner class because its URI reads the started server's
     * port when it is constructed.
     */
    private class Config35 implements StoreConfig {
        final String storeUri = RemoteStore.createStoreUri(new ServerSettings(ServerSettings.Type.IMAP, "127.0.0.1",
                greenMail.getImap().getPort(), ConnectionSecurity.NONE, AuthType.PLAIN, EMAIL, "secret", null));

        @Override public String getStoreUri() { return storeUri; }
        @Override public String getTransportUri() { return null; }
        @Override public String getInboxFolderName() { return "INBOX"; }
        @Override public String getDraftsFolderName() { return null; }
        @Override public String getOutboxFolderName() { return null; }
        @Override public void setInboxFolderName(String name) { }
        @Override public void setDraftsFolderName(String name) { }
        @Override public void setSentFolderName(String name) { }
        @Override public void setTrashFolderName(String name) { }
        @Override public void setSpamFolderName(String name) { }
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
