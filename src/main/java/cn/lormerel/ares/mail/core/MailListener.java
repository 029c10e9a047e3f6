/*
 * Declares callbacks for mail events: a folder switch, an account removal, and mails being
 * updated, moved from one folder to another, or deleted. onDelete is overloaded, taking either
 * only an account or a folder with its mails.
 */
package cn.lormerel.ares.mail.core;

import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailFolder;

import java.util.List;

public interface MailListener {
    void onSwitch(MailAccount account,MailFolder folder);
    void onDelete(MailAccount account);
    void onUpdate(MailAccount account,MailFolder folder,List<Mail> mails);
    void onMove(MailAccount account,MailFolder src,List<Mail> mails,MailFolder dst);
    void onDelete(MailAccount account,MailFolder folder,List<Mail> mails);
}
