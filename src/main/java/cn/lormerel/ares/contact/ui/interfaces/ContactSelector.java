package cn.lormerel.ares.contact.ui.interfaces;

import cn.lormerel.ares.contact.models.ContactInfoWrapper;

import java.util.List;
import java.util.Set;

/**
 * Which emails are ticked in the contact picker; shared by all of its lists.
 */
public interface ContactSelector {

    void selectedContact(String mail);

    void unselectContact(String mail);

    void selectedContacts(List<String> mails);

    void unselectContacts(List<String> mails);

    List<ContactInfoWrapper> getSelectedContacts();

    Set<String> getSelectedMail();

    void toggleSelect(String mail);
}
