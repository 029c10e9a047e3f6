// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

public class AuthenticationFailedException extends MessagingException {
    public AuthenticationFailedException(String message) {
        super(message, true, null);
    }

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, true, cause);
    }
}
