package cn.lormerel.ares.mail.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;

import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.db.MailDbApi;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.adapter.MailListAdapter;
import cn.lormerel.ares.mail.notification.MailNotificationManager;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;
import cn.lormerel.ares.mail.ui.view.SummernoteWebview;
import cn.lormerel.start.AppStart;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.ui.activity.MainActivity;
import cn.lormerel.ui.activity.MainTab;

/** For the mail job tests: a default account whose mailbox is on GreenMail, and mail put there. */
final class MailJobs {

    private MailJobs() {
    }

    /**
     * The mail job tests' set-up: the back-end replacement and GreenMail on loopback, and the app's
     * default account on GreenMail's mailbox; after each test the app's singletons are forgotten.
     */
    public static final class AccountRule implements TestRule {
        public final BackendRule backend = new BackendRule();
        public final GreenMailAccountRule server = new GreenMailAccountRule();
        Account account;

        @Override
        public Statement apply(Statement base, Description description) {
            return RuleChain.outerRule(backend).around(server).around(new ExternalResource() {
                @Override
                protected void before() {
                    account = defaultAccount(RuntimeEnvironment.getApplication(), server, GreenMailAccountRule.PASSWORD);
                }

                @Override
                protected void after() {
                    try {
                        forgetAfterTest();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }).apply(base, description);
        }
    }

    static Account defaultAccount(Context context, GreenMailAccountRule server, String password) {
        Account account = new Account(context, server.email);
        account.setPassword(password);
        MailAccountBean mail = new MailAccountBean(account);
        mail.setImap("127.0.0.1", server.email, server.greenMail.getImap().getPort(), MailAccount.Security.NONE, MailAccount.AuthType.PLAIN);
        mail.setSmtp("127.0.0.1", server.email, server.greenMail.getSmtp().getPort(), MailAccount.Security.NONE, MailAccount.AuthType.PLAIN);
        // The special folders a login finds on this server (K9ApiGreenMailTest).
        mail.setFolders("INBOX", MailFolder.DEFAULT_PATH, "Sent Messages", "Drafts", "Trash", null);
        mail.save();
        AccountManager.getInstance(context).addAccount(account);
        AccountManager.getInstance(context).setDefaultAccount(account);
        return account;
    }

    /** Starts the program as its user does and taps the mail tab of the main screen. */
    static MainActivity openMailTab(Application app) throws Exception {
        MainActivity main = (MainActivity) AppStart.launch(app);
        ViewGroup tabs = main.findViewById(R.id.main_tab_bar);
        tabs.getChildAt(account(app).getMainTabMenuShowOrder().indexOf(MainTab.MailTAG)).performClick();
        return main;
    }

    static Account account(Context context) {
        return AccountManager.getInstance(context).getDefaultAccount();
    }

    /** Runs the main looper, where the app's answers arrive, until the condition holds or 20 s pass. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lays the view out on a phone-sized screen, so that a list binds its rows. */
    static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** The mail list's row at the position (0 is the header in the normal mode), laid out on the screen. */
    static View row(MailListFragment list, int position) {
        RecyclerView recycler = list.getView().findViewById(R.id.recycler_mail_list);
        layout(recycler);
        recycler.scrollToPosition(position);
        layout(recycler);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    static String rowSubject(MailListFragment list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text_mail_item_subject)).getText().toString();
    }

    /** The messages GreenMail holds in the account's folder. */
    static List<StoredMessage> folder(GreenMailAccountRule server, String name) {
        ImapHostManager imap = server.greenMail.getManagers().getImapHostManager();
        GreenMailUser user = server.greenMail.getUserManager().getUser(server.email);
        try {
            return imap.getFolder(user, name).getMessages();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view and gives the content of the popup window it shows. */
    static View popup(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Puts the mail into the account's folder of that name, made when missing. */
    static void append(GreenMailAccountRule server, String name, MimeMessage mime) throws Exception {
        ImapHostManager imap = server.greenMail.getManagers().getImapHostManager();
        GreenMailUser user = server.greenMail.getUserManager().getUser(server.email);
        if (imap.getFolder(user, name) == null) {
            imap.createMailbox(user, name);
        }
        imap.getFolder(user, name).appendMessage(mime, new Flags(), new Date());
    }

    /** The navigation button of the screen's toolbar. */
    static View toolbarButton(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        return null;
    }

    /** The list's child (laid out) that shows the text somewhere in it. */
    static View childWithText(ViewGroup list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The editors are web pages (the system WebView, which Robolectric does not run): the test
     * answers an editor's request for its HTML in the page's place, through the JavaScript
     * interface the page calls.
     */
    static void page(Activity compose, int editor, String html) throws Exception {
        SummernoteWebview webview = compose.findViewById(editor);
        Object bridge = Shadows.shadowOf(webview).getJavascriptInterface("android");
        Method getHtml = bridge.getClass().getMethod("getHTML", String.class);
        getHtml.setAccessible(true);
        getHtml.invoke(bridge, html);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Forgets the singletons of this test's application after it ends, so that the next test's
     * application start makes its own (forgetting them after a start would lose what the start
     * handed them, such as the mail module's relay to chat).
     */
    static void forgetAfterTest() throws Exception {
        FreshProcess.forget(AccountManager.class, "instance", MailManager.class, "sInstance", MailDbApi.class,
                "sInstance", MailNotificationManager.class, "sInstance");
    }

    /** A mail to the account; delivered to its inbox unless server is null. */
    static MimeMessage deliver(GreenMailAccountRule server, String from, String subject, String text) throws Exception {
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
        mime.setFrom(new InternetAddress(from));
        mime.setRecipients(jakarta.mail.Message.RecipientType.TO, server == null ? "me@localhost" : server.email);
        mime.setSubject(subject);
        mime.setText(text, "utf-8");
        mime.saveChanges();
        if (server == null) {
            return mime;
        }
        server.greenMail.getUserManager().getUser(server.email).deliver(mime);
        return mime;
    }
}
