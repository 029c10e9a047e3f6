/*
 * A file-backed attachment body that reports the file's length as its size and opens a new stream
 * on the file for each read.
 */
package cn.lormerel.ares.mail.util;

import com.melletix.k9.mail.internet.SizeAware;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/*
 * This also serves as a BinaryAttachment.
 */
public class TempFileBody extends BinaryAttachmentBody implements SizeAware {
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private final File mFile;

    public TempFileBody(String filename) {
        this.mFile = new File(filename);
    }

    @Override
    public InputStream getInputStream() {
        try {
            return new FileInputStream(mFile);
        } catch (FileNotFoundException e) {
            // A missing file reads as an empty stream rather than throwing, and getSize then
            // reports 0, since File.length returns 0 for a missing file.
            return new ByteArrayInputStream(EMPTY_BYTE_ARRAY);
        }
    }

    @Override
    public long getSize() {
        return this.mFile.length();
    }
}
