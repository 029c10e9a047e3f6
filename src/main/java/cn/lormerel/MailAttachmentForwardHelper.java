/*
 * Holds the details of an attachment forward in one static slot, so one caller can store them and
 * another can read them later. Callers set, read, then clear; each set replaces the previous
 * value.
 */
package cn.lormerel;

import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailFolder;

/**
 * 暂存转发附件时所需的邮件、账户、文件夹和附件信息
 */
public class MailAttachmentForwardHelper {
    /**
     * Shared by all callers; null until set and again after clearForwardArg.
     */
    private static MailAttachmentForwardArg forwardArg;

    public static void setForwardArg(MailAttachmentForwardArg fArg) {
        forwardArg = fArg;
    }

    public static MailAttachmentForwardArg getForwardArg() {
        return forwardArg;
    }

    public static void clearForwardArg() {
        forwardArg = null;
    }

    public static class MailAttachmentForwardArg {
        public Mail mail;
        public MailAccount mailAccount;
        public MailFolder mailFolder;
        public MailAttachment mailAttachment;
    }
}
