// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.transport;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.k9.mail.K9MailLib;
import com.melletix.k9.mail.MailSessions;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ProgressCallback;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.ServerUri;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.internet.SpooledMessage;

import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * SMTP on Angus Mail's SMTPTransport, with the account's security and authentication type.
 */
public class SmtpTransport extends Transport {
    private final ServerSettings mSettings;
    private final String mProtocol;
    private final Session mSession;
    private jakarta.mail.Transport mTransport;

    public SmtpTransport(ServerSettings settings) {
        mSettings = settings;
        mProtocol = settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED ? "smtps" : "smtp";
        Properties props = MailSessions.createProperties(mProtocol, settings);
        props.setProperty("mail." + mProtocol + ".auth", Boolean.toString(settings.username != null && settings.username.length() > 0));
        mSession = Session.getInstance(props);
        mSession.setDebug(K9MailLib.isDebug());
    }

    public static String createUri(ServerSettings server) {
        return ServerUri.create("smtp", server);
    }

    public static ServerSettings decodeUri(String uri) {
        return ServerUri.decode("smtp", ServerSettings.Type.SMTP, 587, 465, uri);
    }

    @Override
    public synchronized void open() throws MessagingException {
        try {
            if (mTransport == null) {
                mTransport = mSession.getTransport(mProtocol);
            }
            if (!mTransport.isConnected()) {
                mTransport.connect(mSettings.host, mSettings.port, mSettings.username, MailSessions.getSecret(mSettings));
            }
        } catch (jakarta.mail.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e.getMessage(), e);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), false, e);
        }
    }

    @Override
    public synchronized void close() {
        if (mTransport != null) {
            try {
                mTransport.close();
            } catch (jakarta.mail.MessagingException ignored) {
                // already disconnected
            }
        }
    }

    /**
     * Sends to every To, CC and BCC address (the BCC header itself is not transmitted),
     * reporting progress in percent of the message size; a canceled callback aborts the send.
     */
    @Override
    public synchronized void sendMessage(Message message, final ProgressCallback callback) throws MessagingException {
        List<InternetAddress> recipients = new ArrayList<>();
        for (Message.RecipientType type : Message.RecipientType.values()) {
            for (Address address : message.getRecipients(type)) {
                try {
                    recipients.add(new InternetAddress(address.getAddress(), true));
                } catch (AddressException e) {
                    throw new MessagingException("Invalid recipient " + address.getAddress(), true, e);
                }
            }
        }
        if (recipients.isEmpty()) {
            throw new MessagingException("Message has no recipients", true, null);
        }
        open();
        final long[] size = new long[1];
        SpooledMessage spooled = new SpooledMessage(mSession, message, callback == null ? null : new SpooledMessage.OutputStreamWrapper() {
            @Override
            public OutputStream wrap(OutputStream out) {
                return new ProgressOutputStream(out, size[0], callback);
            }
        });
        try {
            size[0] = spooled.getSize();
            mTransport.sendMessage(spooled.getMessage(), recipients.toArray(new InternetAddress[0]));
        } catch (jakarta.mail.SendFailedException e) {
            throw new MessagingException(e.getMessage(), true, e);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), false, e);
        } finally {
            spooled.close();
        }
    }

    private static class ProgressOutputStream extends FilterOutputStream {
        private final long total;
        private final ProgressCallback callback;
        private long written;
        private int lastPercent = -1;

        ProgressOutputStream(OutputStream out, long total, ProgressCallback callback) {
            super(out);
            this.total = total;
            this.callback = callback;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (callback.isCanceled()) {
                throw new IOException("Canceled");
            }
            out.write(b, off, len);
            written += len;
            int percent = total <= 0 ? 100 : (int) Math.min(100, written * 100 / total);
            if (percent != lastPercent) {
                lastPercent = percent;
                callback.onProgress(percent);
            }
        }
    }
}
