package cn.lormerel.ares.mail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;

/**
 * A GreenMail with SMTP and IMAP on loopback (free ports), one user with Sent, Drafts and Trash
 * folders, and mail accounts of the app that point at it.
 */
public class GreenMailAccountRule extends ExternalResource {
    public static final String PASSWORD = "secret";

    public GreenMail greenMail;
    public String email;

    @Override
    protected void before() throws Exception {
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort()});
        greenMail.start();
        // A new address for each test, so the per-account caches of the mail API never mix servers.
        email = "user" + System.nanoTime() + "@localhost";
        GreenMailUser user = greenMail.setUser(email, email, PASSWORD);
        for (String name : new String[]{"Sent Messages", "Drafts", "Trash"}) {
            greenMail.getManagers().getImapHostManager().createMailbox(user, name);
        }
    }

    @Override
    protected void after() {
        greenMail.stop();
    }

    public MailAccount account(String password) {
        MailAccountBean account = new MailAccountBean(new Account(RuntimeEnvironment.getApplication(), email));
        account.setPassword(password);
        account.setImap("127.0.0.1", email, greenMail.getImap().getPort(), MailAccount.Security.NONE, MailAccount.AuthType.PLAIN);
        account.setSmtp("127.0.0.1", email, greenMail.getSmtp().getPort(), MailAccount.Security.NONE, MailAccount.AuthType.PLAIN);
        return account;
    }
}
