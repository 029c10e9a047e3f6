// Replacement for the mail library (com.melletix.k9), built on Angus Mail and mime4j.
package com.melletix.k9.mail;

/** Only the type is used, as the parameter of StoreConfig.useCompression. */
public enum NetworkType {
}
