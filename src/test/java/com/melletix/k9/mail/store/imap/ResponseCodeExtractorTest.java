/*
 * Checks getResponseCode on parsed tagged responses. The bracketed single atom
 * AUTHENTICATIONFAILED maps to the AUTHENTICATION_FAILED constant. A bracketed code that carries
 * an argument, such as UIDNEXT 5, gives null, and so does a reply with no bracketed code at all.
 */
package com.melletix.k9.mail.store.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The response code that tells a refused login from other NO answers. */
public class ResponseCodeExtractorTest {

    @Test
    public void onlyASingleAtomCodeIsReturned() {
        assertEquals(ResponseCodeExtractor.AUTHENTICATION_FAILED, ResponseCodeExtractor.getResponseCode(
                ImapResponse.parse("A3 NO [AUTHENTICATIONFAILED] Invalid credentials")));
        assertNull(ResponseCodeExtractor.getResponseCode(ImapResponse.parse("A4 OK [UIDNEXT 5] Select completed")));
        assertNull(ResponseCodeExtractor.getResponseCode(ImapResponse.parse("A5 NO Mailbox does not exist")));
    }
}
