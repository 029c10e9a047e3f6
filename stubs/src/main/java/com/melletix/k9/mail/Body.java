// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Body {
    /** The body as stored: still in its transfer encoding when it came from a server. */
    InputStream getInputStream() throws MessagingException;

    void setEncoding(String encoding) throws MessagingException;

    /** Writes the body in the transfer encoding given by setEncoding. */
    void writeTo(OutputStream out) throws IOException, MessagingException;
}
