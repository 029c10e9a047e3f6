/*
 * Implements every MailListener method with an empty body, so a subclass overrides only the mail
 * events it needs and ignores the rest. Both onDelete overloads are covered: the account-only form
 * and the folder-and-mails form.
 */
package cn.lormerel.ares.mail.core;

import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailFolder;

import java.util.List;

public class BaseMailListener implements MailListener {
    @Override
    public void onSwitch(MailAccount account, MailFolder folder) {
    }

    @Override
    public void onDelete(MailAccount account) {

    }

    @Override
    public void onUpdate(MailAccount account,MailFolder folder, List<Mail> mails) {

    }

    @Override
    public void onMove(MailAccount account, MailFolder src,List<Mail> mails, MailFolder dst) {

    }

    @Override
    public void onDelete(MailAccount account, MailFolder folder, List<Mail> mails) {

    }
}
