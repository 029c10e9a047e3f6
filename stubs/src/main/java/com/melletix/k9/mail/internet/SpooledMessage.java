// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;

import jakarta.mail.Session;
import jakarta.mail.util.SharedFileInputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A message written to a temporary file and read back as a Jakarta Mail message, the form Angus
 * Mail sends and appends. close() deletes the file.
 */
public class SpooledMessage implements Closeable {
    private final File mFile;
    private final SharedFileInputStream mIn;
    private final jakarta.mail.internet.MimeMessage mMessage;

    public SpooledMessage(Session session, Message message, final OutputStreamWrapper wrapper) throws MessagingException {
        try {
            mFile = File.createTempFile("spool", ".eml", BinaryTempFileBody.getTempDirectory());
            OutputStream out = new BufferedOutputStream(new FileOutputStream(mFile));
            try {
                message.writeTo(out);
            } finally {
                out.close();
            }
            mIn = new SharedFileInputStream(mFile);
            mMessage = new jakarta.mail.internet.MimeMessage(session, mIn) {
                @Override
                public void writeTo(OutputStream os, String[] ignoreList) throws IOException, jakarta.mail.MessagingException {
                    super.writeTo(wrapper == null ? os : wrapper.wrap(os), ignoreList);
                }
            };
        } catch (IOException | jakarta.mail.MessagingException e) {
            throw new MessagingException("Unable to write message", e);
        }
    }

    public jakarta.mail.internet.MimeMessage getMessage() {
        return mMessage;
    }

    public long getSize() {
        return mFile.length();
    }

    @Override
    public void close() {
        try {
            mIn.close();
        } catch (IOException ignored) {
            // the file is deleted below either way
        }
        mFile.delete();
    }

    /** Lets the sender watch (and stop) the bytes as Angus Mail writes them out. */
    public interface OutputStreamWrapper {
        OutputStream wrap(OutputStream out);
    }
}
