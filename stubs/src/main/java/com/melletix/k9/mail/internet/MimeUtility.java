// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.internet;

import jakarta.mail.internet.ParameterList;
import jakarta.mail.internet.ParseException;

import org.apache.james.mime4j.codec.Base64InputStream;
import org.apache.james.mime4j.codec.CodecUtil;
import org.apache.james.mime4j.codec.QuotedPrintableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeUtility {
    public static final String DEFAULT_ATTACHMENT_MIME_TYPE = "application/octet-stream";

    private static final Map<String, String> MIME_TYPE_BY_EXTENSION = new HashMap<>();

    static {
        String[][] table = {
                {"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"}, {"xml", "text/xml"},
                {"csv", "text/csv"}, {"ics", "text/calendar"}, {"vcf", "text/x-vcard"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"},
                {"pdf", "application/pdf"}, {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"},
                {"7z", "application/x-7z-compressed"}, {"apk", "application/vnd.android.package-archive"},
                {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"mp3", "audio/mpeg"}, {"amr", "audio/amr"}, {"wav", "audio/x-wav"}, {"mp4", "video/mp4"},
                {"3gp", "video/3gpp"}, {"eml", "message/rfc822"},
        };
        for (String[] row : table) {
            MIME_TYPE_BY_EXTENSION.put(row[0], row[1]);
        }
    }

    /** Joins folded header lines. */
    public static String unfold(String s) {
        return s == null ? null : s.replaceAll("\r?\n[ \t]", " ").replaceAll("\r?\n", "");
    }

    /** Decodes encoded words (RFC 2047) in an unfolded header value. */
    public static String unfoldAndDecode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return jakarta.mail.internet.MimeUtility.decodeText(unfold(s));
        } catch (UnsupportedEncodingException e) {
            return unfold(s);
        }
    }

    /**
     * With name null, the value before the first ';'; otherwise the named parameter (quotes
     * removed, RFC 2231 continuations and charsets decoded), or null.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) {
            return null;
        }
        String unfolded = unfold(header);
        int semicolon = unfolded.indexOf(';');
        if (name == null) {
            return (semicolon == -1 ? unfolded : unfolded.substring(0, semicolon)).trim();
        }
        if (semicolon == -1) {
            return null;
        }
        String parameters = unfolded.substring(semicolon);
        try {
            return new ParameterList(parameters).get(name.toLowerCase(Locale.US));
        } catch (ParseException e) {
            for (String parameter : parameters.split(";")) {
                int eq = parameter.indexOf('=');
                if (eq > 0 && parameter.substring(0, eq).trim().equalsIgnoreCase(name)) {
                    String value = parameter.substring(eq + 1).trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
            return null;
        }
    }

    public static boolean isSameMimeType(String mimeType, String otherMimeType) {
        return mimeType != null && mimeType.equalsIgnoreCase(otherMimeType);
    }

    /** The type for the file name's extension, or application/octet-stream. */
    public static String getMimeTypeByExtension(String filename) {
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            if (dot != -1) {
                String type = MIME_TYPE_BY_EXTENSION.get(filename.substring(dot + 1).toLowerCase(Locale.US));
                if (type != null) {
                    return type;
                }
            }
        }
        return DEFAULT_ATTACHMENT_MIME_TYPE;
    }

    /** message/rfc822 goes as 8bit, text as quoted-printable, everything else as base64. */
    public static String getEncodingforType(String type) {
        if (type == null) {
            return "base64";
        }
        if (isSameMimeType(type, "message/rfc822")) {
            return "8bit";
        }
        if (type.toLowerCase(Locale.US).startsWith("text/")) {
            return "quoted-printable";
        }
        return "base64";
    }

    static boolean isSameEncoding(String encoding, String otherEncoding) {
        return normalizeEncoding(encoding).equals(normalizeEncoding(otherEncoding));
    }

    private static String normalizeEncoding(String encoding) {
        if (encoding == null) {
            return "8bit";
        }
        String lower = encoding.trim().toLowerCase(Locale.US);
        return lower.equals("7bit") || lower.equals("binary") || lower.isEmpty() ? "8bit" : lower;
    }

    /** Wraps a transfer-encoded stream so it reads the decoded bytes. */
    public static InputStream decodeBody(InputStream in, String encoding) {
        String normalized = normalizeEncoding(encoding);
        if (normalized.equals("base64")) {
            return new Base64InputStream(in);
        }
        if (normalized.equals("quoted-printable")) {
            return new QuotedPrintableInputStream(in);
        }
        return in;
    }

    /** Writes the decoded bytes in the given transfer encoding. */
    public static void encode(InputStream in, String encoding, OutputStream out) throws IOException {
        String normalized = normalizeEncoding(encoding);
        if (normalized.equals("base64")) {
            CodecUtil.encodeBase64(in, out);
            out.write('\r');
            out.write('\n');
        } else if (normalized.equals("quoted-printable")) {
            CodecUtil.encodeQuotedPrintable(in, out);
        } else {
            copy(in, out);
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
