// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;

import java.io.IOException;
import java.io.OutputStream;

public class MimeMessageHelper {
    private MimeMessageHelper() {
    }

    /**
     * Sets the body and the headers that describe it: a multipart gets its Content-Type with the
     * boundary, a text body gets quoted-printable UTF-8.
     */
    public static void setBody(Part part, Body body) throws MessagingException {
        part.setBody(body);
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            part.setHeader("Content-Type", multipart.getMimeType() + "; boundary=\"" + multipart.getBoundary() + "\"");
            part.removeHeader("Content-Transfer-Encoding");
        } else if (body instanceof TextBody) {
            String mimeType = part.getHeader("Content-Type").length == 0 ? "text/plain" : part.getMimeType();
            part.setHeader("Content-Type", mimeType + "; charset=utf-8");
            String encoding = ((TextBody) body).getEncoding();
            part.setHeader("Content-Transfer-Encoding", encoding);
        }
    }

    /** Headers, a blank line, then the body (if any). */
    static void writePart(MimeHeader header, Body body, OutputStream out) throws IOException, MessagingException {
        header.writeTo(out);
        out.write('\r');
        out.write('\n');
        if (body != null) {
            body.writeTo(out);
        }
    }
}
