/*
 * Turns recipient address strings into contact objects and passes them to the compose screen's
 * recipient view controller for the To, Cc and Bcc fields. Each address is looked up through
 * BaseContactManager, scoped by the default account's email, with a temporary contact built when
 * no match exists. The output array therefore matches the input in length and order. Single-string
 * overloads ignore blank input and pass needClear as false. Notify recipients are forwarded as raw
 * strings with no lookup.
 */
package cn.lormerel.ares.mail.ui.activity.compose;

import android.content.Context;

import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;

import org.apache.commons.lang3.StringUtils;

public class RecipientPrensenter {

    private MailComposeActivity.MailComposeRecipientViewController mailComposeRecipientViewController;
    private BaseContactManager baseContactManager;
    private Context mContext;

    public RecipientPrensenter(MailComposeActivity.MailComposeRecipientViewController mailComposeRecipientViewController, Context context) {
        this.mailComposeRecipientViewController = mailComposeRecipientViewController;
        // Registers this presenter with the controller so that the view can call back into it.
        mailComposeRecipientViewController.setRecipientPrensenter(this);
        this.baseContactManager = BaseContactManager.getInstance();
        this.mContext = context;
    }

    /**
     * Null, empty or whitespace-only input is ignored.
     */
    public void addNotifyRecipient(String rec) {
        if (!StringUtils.isBlank(rec)) {
            String[] arg = new String[1];
            arg[0] = rec;
            addNotifyRecipient(arg);
        }
    }

    /**
     * Unlike the other array overloads, addresses go through unchanged, with no blank check or
     * contact lookup.
     */
    public void addNotifyRecipient(String[] recs) {
        mailComposeRecipientViewController.addNotifyRecipient(recs);
    }

    public void addToRecipient(String toRecipientMail) {
        if (!StringUtils.isBlank(toRecipientMail)) {
            String[] arg = new String[1];
            arg[0] = toRecipientMail;
            addToRecipient(arg, false);
        }
    }

    /**
     * Produces exactly one contact per input, in the same order, with no null entries. An empty
     * array still reaches the controller as an empty contact array. The default account is fetched
     * again for every element.
     */
    public void addToRecipient(String[] toRecipients, boolean needClear) {
        BaseContact[] baseContacts = new BaseContact[toRecipients.length];
        for (int i = 0; i < baseContacts.length; i++) {
            BaseContact baseContact = baseContactManager.getContact(toRecipients[i], AccountManager.getInstance(mContext).getDefaultAccount().getEmail());
            if (baseContact == null) {
                baseContact = baseContactManager.buildTempContact(toRecipients[i]);
            }
            baseContacts[i] = baseContact;
        }
        // needClear is forwarded unchanged; what clearing means is decided by the controller.
        mailComposeRecipientViewController.addToRecipient(baseContacts, needClear);
    }

    public void addCcRecipient(String ccRecipientMail) {
        if (!StringUtils.isBlank(ccRecipientMail)) {
            String[] arg = new String[1];
            arg[0] = ccRecipientMail;
            addCcRecipient(arg, false);
        }
    }

    /**
     * Same lookup and fallback as addToRecipient, delivered to the Cc field.
     */
    public void addCcRecipient(String[] ccRecipients, boolean needClear) {
        BaseContact[] baseContacts = new BaseContact[ccRecipients.length];
        for (int i = 0; i < baseContacts.length; i++) {
            BaseContact baseContact = baseContactManager.getContact(ccRecipients[i], AccountManager.getInstance(mContext).getDefaultAccount().getEmail());
            if (baseContact == null) {
                baseContact = baseContactManager.buildTempContact(ccRecipients[i]);
            }
            baseContacts[i] = baseContact;
        }
        mailComposeRecipientViewController.addCcRecipient(baseContacts, needClear);
    }

    public void addBccRecipient(String bccRecipientMail) {
        if (!StringUtils.isBlank(bccRecipientMail)) {
            String[] arg = new String[1];
            arg[0] = bccRecipientMail;
            addBccRecipient(arg, false);
        }
    }

    /**
     * Same lookup and fallback as addToRecipient, delivered to the Bcc field.
     */
    public void addBccRecipient(String[] bccRecipients, boolean needClear) {
        BaseContact[] baseContacts = new BaseContact[bccRecipients.length];
        for (int i = 0; i < baseContacts.length; i++) {
            BaseContact baseContact = baseContactManager.getContact(bccRecipients[i], AccountManager.getInstance(mContext).getDefaultAccount().getEmail());
            if (baseContact == null) {
                baseContact = baseContactManager.buildTempContact(bccRecipients[i]);
            }
            baseContacts[i] = baseContact;
        }
        mailComposeRecipientViewController.addBccRecipient(baseContacts, needClear);
    }
}
