// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

public enum Flag {
    SEEN,
    FLAGGED,
    ANSWERED,
    DELETED
}
