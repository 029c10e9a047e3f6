// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MessageExtractor {
    private MessageExtractor() {
    }

    /**
     * The text/plain and text/html leaves that are shown as the message text (not attachments),
     * in MIME order. Works on the structure alone, before any body is fetched.
     */
    public static Set<Part> collectTextParts(Part part) {
        Set<Part> textParts = new LinkedHashSet<>();
        collect(part, textParts, null);
        return textParts;
    }

    /** Every leaf that is not a text part: attachments and inline images, in MIME order. */
    public static List<Part> collectAttachments(Message message) {
        List<Part> attachments = new ArrayList<>();
        collect(message, new LinkedHashSet<Part>(), attachments);
        return attachments;
    }

    private static void collect(Part part, Set<Part> textParts, List<Part> attachments) {
        Body body = part.getBody();
        if (body instanceof Multipart) {
            for (BodyPart child : ((Multipart) body).getBodyParts()) {
                collect(child, textParts, attachments);
            }
        } else if (isTextPart(part)) {
            textParts.add(part);
        } else if (attachments != null) {
            attachments.add(part);
        }
    }

    private static boolean isTextPart(Part part) {
        String mimeType = part.getMimeType();
        if (!MimeUtility.isSameMimeType(mimeType, "text/plain") && !MimeUtility.isSameMimeType(mimeType, "text/html")) {
            return false;
        }
        String disposition = part.getDisposition();
        String dispositionType = MimeUtility.getHeaderParameter(disposition, null);
        boolean attachment = dispositionType != null && dispositionType.toLowerCase(Locale.US).equals("attachment");
        boolean named = MimeUtility.getHeaderParameter(disposition, "filename") != null
                || MimeUtility.getHeaderParameter(part.getContentType(), "name") != null;
        return !attachment && !named;
    }

    /**
     * The text of a fetched part: transfer encoding and charset decoded (an unknown or missing
     * charset is guessed from the bytes). Null when the part has no body yet.
     */
    public static String getTextFromPart(Part part) {
        Body body = part.getBody();
        if (body == null) {
            return null;
        }
        try {
            String[] encodings = part.getHeader("Content-Transfer-Encoding");
            InputStream in = MimeUtility.decodeBody(body.getInputStream(), encodings.length == 0 ? null : encodings[0]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                MimeUtility.copy(in, bytes);
            } finally {
                in.close();
            }
            byte[] data = bytes.toByteArray();
            String charset = MimeUtility.getHeaderParameter(part.getContentType(), "charset");
            if (charset != null && charset.equalsIgnoreCase("gb2312")) {
                charset = "GBK";
            }
            if (charset == null || !Charset.isSupported(charset)) {
                charset = DecoderUtil.getBytesEncode(data);
            }
            return new String(data, charset == null ? "ISO-8859-1" : charset);
        } catch (IOException | MessagingException e) {
            return null;
        }
    }
}
