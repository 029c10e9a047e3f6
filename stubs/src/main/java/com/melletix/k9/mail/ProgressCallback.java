// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

/**
 * Progress of a long transfer (attachment download, send) in percent; a canceled callback makes
 * the transfer stop with a MessagingException.
 */
public interface ProgressCallback {
    void onProgress(int current);

    boolean isCanceled();

    void setCanceled(boolean isCanceled);
}
