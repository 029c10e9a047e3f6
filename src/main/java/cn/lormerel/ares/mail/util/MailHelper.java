/*
 * Turns mail model objects into list-item beans with resolved contacts, and flattens a folder tree
 * into a single list. For mails, it gathers the sender and To addresses, fetches contacts for all
 * of them in one call together with the current account's email, and indexes the results by
 * contact email. Each item's sender, first recipient and joined recipient names are then read from
 * that map, with a temporary contact built from the raw address on a miss. Lookups rewrite a
 * domain in the address before reading the map, while the collected addresses are passed
 * unchanged.
 */
package cn.lormerel.ares.mail.util;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.bean.MailListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MailHelper {

    /**
     * Both managers are fetched once, when the class is initialized, and are reused by every call.
     */
    private static BaseContactManager sContactManager = BaseContactManager.getInstance();

    private static MailManager sMailManager = MailManager.getInstance(LormeRelApplication.getInstance());

    /**
     * Shared output buffer for doExpandFolder; each getExpandedFolders call replaces it with a new
     * list, and that method is synchronized so two calls cannot fill the same list.
     */
    private static List<MailFolder> expandedFolders;

    public static synchronized List<MailFolder> getExpandedFolders(List<MailFolder> folders) {
        expandedFolders = new ArrayList<MailFolder>();
        doExpandFolder(folders);

        return expandedFolders;
    }

    /**
     * Walks depth-first, parent before children: roots A and B, where A has child A1, give A, A1,
     * B. It must only run after expandedFolders has been set.
     */
    private static void doExpandFolder(List<MailFolder> folders) {
        for (MailFolder mailFolder : folders) {
            expandedFolders.add(mailFolder);
            List<MailFolder> children = mailFolder.getChildren();
            if (children != null && children.size() > 0) {
                doExpandFolder(children);
            }
        }
    }

    public static List<String> addressToEmails(List<MailAddress> mailAddresses) {
        List<String> emails = new ArrayList<String>();
        if (mailAddresses != null) {
            for (MailAddress mailAddress : mailAddresses) {
                emails.add(mailAddress.getAddress());
            }
        }
        return emails;
    }

    /**
     * 邮件列表
     */
    public static List<MailListItem> mailsToListItems(List<Mail> mails) {
        // Removes nulls from the caller's list in place, so the list passed in must be mutable and
        // is changed by this call.
        removeNullItem(mails);
        List<MailListItem> itemList = new ArrayList<MailListItem>();
        // A null or empty list yields an empty list without querying contacts.
        if (mails != null && mails.size() > 0) {
            List<String> argMails = new ArrayList<String>();
            for (Mail mail : mails) {
                // The first recipient is also included in getRecipientMails, so argMails can
                // repeat addresses; the map keeps one contact per email either way.
                argMails.addAll(getFromContactMails(mail));
                argMails.addAll(getFirstRecipientMail(mail));
                argMails.addAll(getRecipientMails(mail));
            }
            // Makes one batched contact query for all mails rather than one per mail; the map keys
            // are contact emails, which later lookups match against the rewritten address.
            List<BaseContact> contacts = sContactManager.getContacts(argMails, sMailManager.getCurrentAccount().getEmail());
            HashMap<String, BaseContact> mailContactMap = new HashMap<String, BaseContact>();
            for (BaseContact contact : contacts) {
                mailContactMap.put(contact.getEmail(), contact);
            }
            for (Mail mail : mails) {
                MailListItem mailListItem = new MailListItem();
                mailListItem.mMail = mail;
                mailListItem.mFromContact = getFromContact(mail, mailContactMap);
                mailListItem.mFirstRecipient = getFirstRecipient(mail, mailContactMap);
                mailListItem.mRecipientInfos = getDisplayRecipientInfos(mail, mailContactMap);
                itemList.add(mailListItem);
            }
        }
        return itemList;
    }

    private static void removeNullItem(List<Mail> mails) {
        if (mails != null && mails.size() > 0) {
            // Decrementing i after a removal re-checks the index that the next element shifted
            // into; for [a, null, null, b], both nulls are removed.
            for (int i = 0; i < mails.size(); i++) {
                if (mails.get(i) == null) {
                    mails.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Single-mail form of mailsToListItems with the same contact lookup; a null mail returns null
     * instead of an item.
     */
    public static MailListItem mailToListItem(Mail mail) {
        if (mail == null) {
            return null;
        }
        MailListItem item = new MailListItem();
        item.mMail = mail;

        List<String> argMails = new ArrayList<String>();
        argMails.addAll(getFromContactMails(mail));
        argMails.addAll(getFirstRecipientMail(mail));
        argMails.addAll(getRecipientMails(mail));

        List<BaseContact> contacts = sContactManager.getContacts(argMails, sMailManager.getCurrentAccount().getEmail());
        HashMap<String, BaseContact> mailContactMap = new HashMap<String, BaseContact>();
        for (BaseContact contact : contacts) {
            mailContactMap.put(contact.getEmail(), contact);
        }

        item.mFromContact = getFromContact(mail, mailContactMap);
        item.mFirstRecipient = getFirstRecipient(mail, mailContactMap);
        item.mRecipientInfos = getDisplayRecipientInfos(mail, mailContactMap);

        return item;
    }

    private static String getDisplayRecipientInfos(Mail mail, HashMap<String, BaseContact> mailContactMap) {
        StringBuilder recipientInfoBuilder = new StringBuilder();
        List<MailAddress> addresses = mail.getTo();
        if (addresses != null && addresses.size() > 0) {
            for (MailAddress mailAddress : addresses) {
                BaseContact contact = mailContactMap.get(filterEmailString(mailAddress.getAddress()));
                if (contact == null) {
                    contact = sContactManager.buildTempContact(mailAddress.getAddress());
                }
                // Names are joined with the 、 separator, so A and B become A、B.
                if (recipientInfoBuilder.length() == 0) {
                    recipientInfoBuilder.append(contact.getDisplayName());
                } else {
                    recipientInfoBuilder.append("、" + contact.getDisplayName());
                }
            }
        }
        // A mail with no To addresses, or whose display names are all blank, gets the localized
        // no-recipient message.
        return StringUtils.isBlank(recipientInfoBuilder.toString()) ? LormeRelApplication.getInstance().getString(R.string.mc_error_mail_without_recipient) : recipientInfoBuilder.toString();
    }

    private static BaseContact getFirstRecipient(Mail mail, HashMap<String, BaseContact> mailContactMap) {
        List<MailAddress> addresses = mail.getTo();
        if (addresses != null && addresses.size() > 0) {
            for (MailAddress mailAddress : addresses) {
                BaseContact contact = mailContactMap.get(filterEmailString(mailAddress.getAddress()));
                if (contact == null) {
                    contact = sContactManager.buildTempContact(mailAddress.getAddress());
                }
                // Returns on the first address, so only the first To entry is resolved; returns
                // null when there is no To entry.
                return contact;
            }
        }
        return null;
    }


    private static String filterEmailString(String email) {
        if (!StringUtils.isBlank(email)) {
            // Rewrites the domain so that mail addressed to the old domain matches contacts stored
            // under the new one; null or blank input is returned as is.
            email = email.replaceAll("@old-corp.example", "@new-corp.example");
        }
        return email;
    }

    private static List<String> getFromContactMails(Mail mail) {
        List<String> result = new ArrayList<String>();
        if (mail != null) {
            MailAddress address = null;
            List<MailAddress> addresses = mail.getFrom();
            if (addresses != null && addresses.size() > 0) {
                address = addresses.get(0);
            }
            if (address != null) {
                result.add(address.getAddress());
            }
        }
        return result;
    }

    private static BaseContact getFromContact(Mail mail, HashMap<String, BaseContact> mailContactMap) {
        MailAddress address = null;
        List<MailAddress> addresses = mail.getFrom();
        if (addresses != null && addresses.size() > 0) {
            // Only the first From address is used; with no From list the contact is null.
            address = addresses.get(0);
        }
        BaseContact contact = null;
        if (address != null) {
            contact = mailContactMap.get(filterEmailString(address.getAddress()));
            if (contact == null) {
                contact = sContactManager.buildTempContact(address.getAddress());
            }
        }
        return contact;
    }

    private static List<String> getRecipientMails(Mail mail) {
        List<String> result = new ArrayList<String>();
        List<MailAddress> addresses = mail.getTo();
        if (addresses != null && addresses.size() > 0) {
            for (MailAddress mailAddress : addresses) {
                result.add(mailAddress.getAddress());
            }
        }
        return result;
    }

    /**
     * Gives the same list as getRecipientMails cut to its first entry, or an empty list when there
     * is no To list.
     */
    private static List<String> getFirstRecipientMail(Mail mail) {
        List<String> result = new ArrayList<String>();
        List<MailAddress> addresses = mail.getTo();
        if (addresses != null && addresses.size() > 0) {
            for (MailAddress mailAddress : addresses) {
                result.add(mailAddress.getAddress());
                return result;
            }
        }
        return result;
    }
}
