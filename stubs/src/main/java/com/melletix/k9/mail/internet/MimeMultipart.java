// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class MimeMultipart extends Multipart {
    private final String mBoundary;
    private String mSubType = "mixed";

    public MimeMultipart(String boundary) {
        mBoundary = boundary;
    }

    public void setSubType(String subType) {
        mSubType = subType;
    }

    @Override
    public String getMimeType() {
        return "multipart/" + mSubType;
    }

    @Override
    public String getBoundary() {
        return mBoundary;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        for (BodyPart part : getBodyParts()) {
            out.write(("--" + mBoundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
            part.writeTo(out);
            out.write('\r');
            out.write('\n');
        }
        out.write(("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    }
}
