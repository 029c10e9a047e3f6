package cn.lormerel.ares.mail.util;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An attachment body whose subclass supplies the raw (decoded) bytes; it is written in the
 * transfer encoding set on its part (base64 unless told otherwise).
 */
public abstract class BinaryAttachmentBody implements Body {
    protected String mEncoding = "base64";

    @Override
    public abstract InputStream getInputStream() throws MessagingException;

    @Override
    public void setEncoding(String encoding) throws MessagingException {
        mEncoding = encoding;
    }

    public String getEncoding() {
        return mEncoding;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        InputStream in = getInputStream();
        try {
            MimeUtility.encode(in, mEncoding, out);
        } finally {
            in.close();
        }
    }
}
