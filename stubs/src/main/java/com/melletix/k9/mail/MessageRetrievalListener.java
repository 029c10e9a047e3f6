// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

public interface MessageRetrievalListener<T extends Message> {
    void messageFinished(T message, int number, int ofTotal);
}
