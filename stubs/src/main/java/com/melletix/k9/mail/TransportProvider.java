// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import android.content.Context;

import com.melletix.k9.mail.store.StoreConfig;
import com.melletix.k9.mail.transport.SmtpTransport;

public class TransportProvider {
    private static final TransportProvider INSTANCE = new TransportProvider();

    public static TransportProvider getInstance() {
        return INSTANCE;
    }

    public Transport getTransport(Context context, StoreConfig storeConfig) throws MessagingException {
        String uri = storeConfig.getTransportUri();
        if (uri != null && uri.startsWith("smtp")) {
            return new SmtpTransport(decodeOrFail(uri));
        }
        throw new MessagingException("Transport URI \"" + uri + "\" is not supported");
    }

    private static ServerSettings decodeOrFail(String uri) throws MessagingException {
        try {
            return SmtpTransport.decodeUri(uri);
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Invalid transport URI", e);
        }
    }
}
