/*
 * Declares one hook for forwarding a single mail attachment, given the Android context and the
 * account, folder and mail it belongs to.
 */
package cn.lormerel.ares.mail;

import android.content.Context;

import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailFolder;

public interface BridgeInterface {

    void actionForwardAttachment(Context context, MailAccount mailAccount, MailFolder mailFolder,
                                 Mail mail, MailAttachment desAttachment);

}
