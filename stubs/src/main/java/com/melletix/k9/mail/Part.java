// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import com.melletix.k9.mail.internet.MimeUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public interface Part {
    void addHeader(String name, String value);

    void setHeader(String name, String value);

    /** All values of the header, or an empty array. */
    String[] getHeader(String name);

    void removeHeader(String name);

    Body getBody();

    void setBody(Body body);

    /** The Content-Type header (unfolded), text/plain when absent. */
    default String getContentType() {
        String[] values = getHeader("Content-Type");
        return values.length == 0 ? "text/plain" : MimeUtility.unfold(values[0]);
    }

    default String getDisposition() {
        String[] values = getHeader("Content-Disposition");
        return values.length == 0 ? null : MimeUtility.unfold(values[0]);
    }

    /** The Content-ID without its angle brackets, or null. */
    default String getContentId() {
        String[] values = getHeader("Content-ID");
        if (values.length == 0) {
            return null;
        }
        String contentId = MimeUtility.unfold(values[0]).trim();
        int first = contentId.indexOf('<');
        int last = contentId.lastIndexOf('>');
        return first != -1 && last > first ? contentId.substring(first + 1, last) : contentId;
    }

    /** The lower-case type/subtype of the Content-Type, text/plain when absent. */
    default String getMimeType() {
        String mimeType = MimeUtility.getHeaderParameter(getContentType(), null);
        return mimeType == null || mimeType.isEmpty() ? "text/plain" : mimeType.toLowerCase(Locale.US);
    }

    /** The IMAP section of this part on the server ("1", "2.1", "TEXT"). */
    String getServerExtra();

    void setServerExtra(String serverExtra);

    void writeTo(OutputStream out) throws IOException, MessagingException;
}
