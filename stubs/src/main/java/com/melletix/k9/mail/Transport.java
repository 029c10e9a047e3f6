// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

import com.melletix.k9.mail.transport.SmtpTransport;

public abstract class Transport {
    /** Connects and authenticates. */
    public abstract void open() throws MessagingException;

    public abstract void close();

    public abstract void sendMessage(Message message, ProgressCallback callback) throws MessagingException;

    /** smtp://, smtp+tls+:// or smtp+ssl+:// with "AUTHTYPE:user:password" as user info. */
    public static String createTransportUri(ServerSettings server) {
        return SmtpTransport.createUri(server);
    }

    public static ServerSettings decodeTransportUri(String uri) {
        return SmtpTransport.decodeUri(uri);
    }
}
