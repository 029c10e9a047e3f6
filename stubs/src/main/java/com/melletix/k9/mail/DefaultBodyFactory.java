// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import com.melletix.k9.mail.internet.BinaryTempFileBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps a fetched body as it came from the server (still transfer-encoded) in a temporary file.
 */
public class DefaultBodyFactory implements BodyFactory {
    @Override
    public Body createBody(String contentTransferEncoding, String contentType, InputStream inputStream) throws IOException {
        BinaryTempFileBody body = new BinaryTempFileBody(contentTransferEncoding);
        OutputStream out = body.getOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        return body;
    }
}
