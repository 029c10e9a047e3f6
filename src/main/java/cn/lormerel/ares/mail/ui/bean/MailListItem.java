/*
 * Groups a mail with its sender contact, first-recipient contact and a recipient summary string
 * for list rows.
 */
package cn.lormerel.ares.mail.ui.bean;

import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.mail.model.Mail;

public class MailListItem {

    public Mail mMail;

    public BaseContact mFromContact;

    public BaseContact mFirstRecipient;

    public String mRecipientInfos;

}
