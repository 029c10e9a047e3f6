/*
 * Exposes a display name and an address string, getters only.
 */
package cn.lormerel.ares.mail.model;

public interface MailAddress {
    String getName();
    String getAddress();
}
