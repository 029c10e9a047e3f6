// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.internet;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public class DecoderUtil {
    /** Tried in this order; the first that decodes every byte wins. */
    private static final String[] CANDIDATES = {"UTF-8", "GB2312", "GBK", "GB18030", "Big5"};

    /**
     * Guesses the charset of text bytes: null for pure ASCII (any charset reads it), else the
     * first of UTF-8, GB2312, GBK, GB18030 and Big5 that decodes the bytes without error, else
     * null.
     */
    public static String getBytesEncode(byte[] bytes) {
        boolean ascii = true;
        for (byte b : bytes) {
            if ((b & 0x80) != 0) {
                ascii = false;
                break;
            }
        }
        if (ascii) {
            return null;
        }
        for (String name : CANDIDATES) {
            if (!Charset.isSupported(name)) {
                continue;
            }
            try {
                Charset.forName(name).newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes));
                return name;
            } catch (CharacterCodingException ignored) {
                // try the next charset
            }
        }
        return null;
    }
}
