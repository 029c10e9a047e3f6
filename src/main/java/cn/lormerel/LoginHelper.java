/*
 * Fills in IMAP and SMTP connection settings for a mail account and finishes a login by
 * registering that account with the account, mail and chat managers. Settings are resolved in
 * three tiers: a lookup through the mail manager, then a built-in domain table, then a guessed
 * mail.<domain> host. The three manager singletons are static and are resolved once, when the
 * class is first used, so the application instance must already be available by then.
 */
package cn.lormerel;

import android.app.Activity;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.push.PushHelper;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.model.MailServerSetting;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginHelper {
    /**
     * Looked up during class initialization; every static method below shares these instances.
     */
    private static MailManager sMailManager = MailManager.getInstance(LormeRelApplication.getInstance());
    private static AccountManager sAccountManager = AccountManager.getInstance(LormeRelApplication.getInstance());
    private static ChatController sChatController = ChatController.getInstance(LormeRelApplication.getInstance());

    /**
     * Changes the given account in place instead of returning settings; in every branch the login
     * user name is the full email address and the auth type is PLAIN, so only host, port and
     * security differ.
     */
    public static void fetchServerSetting(final MailAccount mailAccountLoginTemp) {
        String email = mailAccountLoginTemp.getEmail();
        String domain = email.split("@")[1];
        MailServerSetting mailServerSetting = sMailManager.fetchMailServerSetting(email);
        // A non-null result from the mail manager wins; the local table is consulted only when
        // that lookup returns null.
        if (mailServerSetting != null) {
            // Security arrives as an integer code and is converted by
            // MailAccount.Security.parseValue, so the code-to-enum mapping lives in that enum.
            mailAccountLoginTemp.setImap(mailServerSetting.imap.host, email,
                    mailServerSetting.imap.port,
                    MailAccount.Security.parseValue(mailServerSetting.imap.security),
                    MailAccount.AuthType.PLAIN);

            mailAccountLoginTemp.setSmtp(mailServerSetting.smtp.host, email,
                    mailServerSetting.smtp.port,
                    MailAccount.Security.parseValue(mailServerSetting.smtp.security),
                    MailAccount.AuthType.PLAIN);
        } else {
            mailServerSetting = getLocalDefaultSetting(domain);
            if (mailServerSetting != null) {
                mailAccountLoginTemp.setImap(mailServerSetting.imap.host, email,
                        mailServerSetting.imap.port,
                        MailAccount.Security.parseValue(mailServerSetting.imap.security),
                        MailAccount.AuthType.PLAIN);

                mailAccountLoginTemp.setSmtp(mailServerSetting.smtp.host, email,
                        mailServerSetting.smtp.port,
                        MailAccount.Security.parseValue(mailServerSetting.smtp.security),
                        MailAccount.AuthType.PLAIN);
            } else {
                // Last resort when neither source knows the domain: for "example.org" both IMAP
                // and SMTP point at "mail.example.org", on ports 993 and 465 with SSL.
                mailAccountLoginTemp.setImap("mail." + domain, email,
                        993,
                        MailAccount.Security.SSL,
                        MailAccount.AuthType.PLAIN);

                mailAccountLoginTemp.setSmtp("mail." + domain, email,
                        465,
                        MailAccount.Security.SSL,
                        MailAccount.AuthType.PLAIN);
            }
        }
    }

    /**
     * Returns null when the domain has no entry or the table cannot be read, and callers take null
     * as the signal to use the next fallback. The lookup is an exact key match, so
     * "sub.example.org" does not match an "example.org" entry.
     */
    public static MailServerSetting getLocalDefaultSetting(String domain) {
        // Each value is [imapTriple, smtpTriple, typeLabel] and each triple is [host, port,
        // securityCode]; the single-quoted form is accepted by org.json's lenient parser, and the
        // table is parsed again on every call.
        String setting = "{'qq.com': [['imap.qq.com', 993, 2], ['smtp.qq.com', 465, 2], 'qq'],"
                + "'gmail.com': [['imap.gmail.com', 993, 2], ['smtp.gmail.com', 465,2], 'google'],"
                + "'yeah.net': [['imap.yeah.net', 993, 2], ['smtp.yeah.net', 465,2], 'yeah'],"
                + "'163.com': [['imap.163.com', 993, 2], ['smtp.163.com',465, 2], '163'],"
                + "'126.com': [['imap.126.com', 143, 0], ['smtp.126.com',25, 0], '126'],"
                + "'139.com': [['imap.10086.cn', 143, 0], ['smtp.10086.cn',25, 0], '139'],"
                + "'sina.com': [['imap.sina.com', 143, 0], ['smtp.sina.com',25, 0], 'sina'],"
                + "'sohu.com': [['mail.sohu.com', 143, 0], ['mail.sohu.com',25, 0], 'sohu'],"
                + "'yahoo.com': [['imap.mail.yahoo.com', 993, 2], ['smtp.mail.yahoo.com', 465, 2], 'yahoo'],"
                + "'yahoo.cn': [['imap.mail.yahoo.com', 993, 0], ['smtp.mail.yahoo.com', 465, 2], 'yahoo'],"
                + " 'yahoo.co.id': [['imap.mail.yahoo.com', 993, 2], ['smtp.mail.yahoo.com', 465, 2], 'yahoo'],"
                + " 'ymail.com': [['android.imap.mail.yahoo.com', 993, 2], ['android.smtp.mail.yahoo.com', 465, 2], 'yahoo'],"
                + "'vip.qq.com': [['imap.qq.com', 993, 2], ['smtp.qq.com',465, 2], 'qq'],"
                + "'hotmail.com': [['imap-mail.outlook.com', 993, 2], ['smtp-mail.outlook.com',587, 1], 'msn'],"
                + "'msn.com': [['imap-mail.outlook.com', 993, 2], ['smtp-mail.outlook.com',587, 1], 'msn'],"
                + "'live.cn': [['imap-mail.outlook.com', 993, 2], ['smtp-mail.outlook.com',587, 1], 'msn'],"
                + "'live.com': [['imap-mail.outlook.com', 993, 2], ['smtp-mail.outlook.com',587, 1], 'msn'],"
                + "'outlook.com': [['imap-mail.outlook.com', 993, 2], ['smtp-mail.outlook.com',587, 1], 'msn'],"
                + "'hotmail.co.jp': [['imap-mail.outlook.com', 993, 2], ['smtp-mail.outlook.com',587, 1], 'msn'],"
                + "'outlook.jp': [['imap-mail.outlook.com', 993, 2], ['smtp-mail.outlook.com',587, 1], 'msn'],"
                + "'eyou.net': [['mail.eyou.net', 993, 2], ['mail.eyou.net',465, 2], 'eyou'],"
                + "'icloud.com': [['imap.mail.me.com', 993, 2],['smtp.mail.me.com', 587, 2], 'apple'],"
                + "'me.com': [['imap.mail.me.com', 993, 2],['smtp.mail.me.com', 587, 2], 'apple'],"
                + "'aol.com':[['imap.aol.com', 143, 0],['smtp.aol.com', 25, 0], 'aol'],"
                + "'aol.tw':[['imap.aol.com', 143, 0],['smtp.aol.com', 25, 0], 'aol'],"
                + "'vip.163.com': [['imap.vip.163.com', 143, 0], ['smtp.vip.163.com',25, 0], '163']}";
        MailServerSetting mailServerSetting = null;
        try {
            JSONObject jObj = new JSONObject(setting);
            // optJSONArray yields null rather than throwing for an unknown domain, which is why
            // the not-found case returns null without reaching the catch.
            JSONArray jArray = jObj.optJSONArray(domain);
            if (jArray != null) {
                mailServerSetting = new MailServerSetting();
                mailServerSetting.imap = new MailServerSetting.Imap();
                mailServerSetting.smtp = new MailServerSetting.Smtp();
                // Index 2 of an entry is the type label; indexes 0 and 1 hold the IMAP and SMTP
                // triples read below.
                mailServerSetting.type = jArray.getString(2);

                JSONArray imapArray = jArray.getJSONArray(0);

                mailServerSetting.imap.host = imapArray.getString(0);
                // For the "yahoo.cn" entry this reads port 993 and security 0 for IMAP, while its
                // SMTP triple gives 465 and 2, so the two protocols can carry different codes.
                mailServerSetting.imap.port = imapArray.getInt(1);
                mailServerSetting.imap.security = imapArray.getInt(2);

                JSONArray smtpArray = jArray.getJSONArray(1);
                mailServerSetting.smtp.host = smtpArray.getString(0);
                mailServerSetting.smtp.port = smtpArray.getInt(1);
                mailServerSetting.smtp.security = smtpArray.getInt(2);
            }
        } catch (Exception e) {
            // Any parse or index failure, even after fields were partly filled, discards the
            // object so callers never receive a half-populated setting.
            mailServerSetting = null;
        }
        return mailServerSetting;
    }

    /**
     * Two paths: a non-null temp account already carries its settings and is only flagged and
     * saved; a null one means a new mail account is built from the Account and its settings are
     * resolved here. Both paths then run the same registration sequence.
     */
    public static void accountLoginSuccess(MailAccount mailAccountLoginTemp, Account mAccount) {
        if (mailAccountLoginTemp != null) {
            mailAccountLoginTemp.setMailUser(true);
            sMailManager.saveMailServerSetting(mailAccountLoginTemp, mAccount);
        } else {
            MailAccount cloudMailAccount = new MailAccountBean(mAccount);
            cloudMailAccount.set35User(true);
            cloudMailAccount.setFolders("INBOX", "待发送", null, null, null, null);
            // Settings are resolved before save() so the persisted account already holds its IMAP
            // and SMTP values.
            fetchServerSetting(cloudMailAccount);
            cloudMailAccount.save();
            sMailManager.saveMailServerSetting(cloudMailAccount, mAccount);
        }

        // Registration order: add the account, make it the default, sync its info, then attach it
        // to chat, report local accounts online, adjust the global push setting and enable app
        // push.
        sAccountManager.addAccount(mAccount);
        sAccountManager.setDefaultAccount(mAccount);
        sAccountManager.syncAccountInfo(mAccount);
        sChatController.addEmail(new ChatAccount(LormeRelApplication.getInstance(), mAccount));
        sChatController.notifyServerLocalAccountsOnline();
        sChatController.fixGlobalPushSetting();
        PushHelper.addAppPush();
    }

    /**
     * Opens the chat activity for a fixed service conversation, passing the given email through to
     * ChatHelper.actionChatingActivity.
     */
    public static void loginHelper(Activity context, String email) {
        String loginFailedEmail=email;

        Conversation chatConversationBean = ChatHelper.creataConversationBean("helper@service.example");
        ChatHelper.actionChatingActivity(context, chatConversationBean, loginFailedEmail);
    }
}
