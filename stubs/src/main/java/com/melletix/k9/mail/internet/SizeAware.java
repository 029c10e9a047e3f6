// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail.internet;

/** A body that knows its size in bytes. */
public interface SizeAware {
    long getSize();
}
