/*
 * Reads an IMAP response code: when the response's second element is a list with exactly one
 * entry, that entry is returned as a string; otherwise null.
 */
package com.melletix.k9.mail.store.imap;

class ResponseCodeExtractor {

    public static final String AUTHENTICATION_FAILED = "AUTHENTICATIONFAILED";


    private ResponseCodeExtractor() {

    }

    public static String getResponseCode(ImapResponse response) {
        return response.size() >= 2 && response.isList(1) ?
            response.getList(1).size() == 1 ? response.getList(1).getString(0) : null
        :
            null;
    }
}
