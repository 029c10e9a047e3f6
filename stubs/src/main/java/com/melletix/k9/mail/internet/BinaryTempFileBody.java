// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A body kept in a file of the temp directory, in the transfer encoding it was stored with.
 */
public class BinaryTempFileBody implements Body, SizeAware {
    private static File sTempDirectory;

    private final String mStoredEncoding;
    private String mEncoding;
    private File mFile;

    public static void setTempDirectory(File tempDirectory) {
        sTempDirectory = tempDirectory;
    }

    public static File getTempDirectory() {
        return sTempDirectory;
    }

    public BinaryTempFileBody(String encoding) {
        mStoredEncoding = encoding;
        mEncoding = encoding;
    }

    public OutputStream getOutputStream() throws IOException {
        mFile = File.createTempFile("body", null, sTempDirectory);
        mFile.deleteOnExit();
        return new FileOutputStream(mFile);
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return new FileInputStream(mFile);
        } catch (IOException e) {
            throw new MessagingException("Unable to open body", e);
        }
    }

    @Override
    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    /** Writes the stored bytes, re-encoded when setEncoding asked for another encoding. */
    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        InputStream in = getInputStream();
        try {
            if (MimeUtility.isSameEncoding(mStoredEncoding, mEncoding)) {
                MimeUtility.copy(in, out);
            } else {
                MimeUtility.encode(MimeUtility.decodeBody(in, mStoredEncoding), mEncoding, out);
            }
        } finally {
            in.close();
        }
    }

    @Override
    public long getSize() {
        return mFile == null ? 0 : mFile.length();
    }
}
