/*
 * Exposes a contact's email, display name and avatar URLs, plus a mail-name setter.
 */
package cn.lormerel.ares.framework.contact;

public interface BaseContact {

    String getEmail();

    void setMailName(String mailname);

    String getDisplayName();

    String getAvatarUrl_S();

    String getAvatarUrl();

}
