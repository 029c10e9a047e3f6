package cn.lormerel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cn.lormerel.LoginHelper;
import cn.lormerel.R;
import cn.lormerel.stub.server.Device;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.auth.AuthActivity;
import cn.lormerel.ares.auth.AuthApi;
import cn.lormerel.ares.chat.ui.activity.ChattingActivity;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.ui.activity.ServerSettingActivity;
import cn.lormerel.stub.server.BackendRule;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sign-in jobs from the provider list, through LoginActivity, against the back end and GreenMail. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Rule
    public final GreenMailAccountRule mail = new GreenMailAccountRule();

    /** A new address in each test: the mail manager keeps one mail account per address for the process. */
    private final String EMAIL = "li" + System.nanoTime() + "@corp.example";

    private Application app;

    @Before
    public void freshProcess() throws Exception {
        forgetManagers();
        app = RuntimeEnvironment.getApplication();
        // As started once (AppStartTest): a device known to the server.
        backend.authorizeDevice("device-secret");
    }

    /** The enterprise row opens the login form; the mailbox's settings come from the server. */
    @Test
    public void aMailLoginFromTheProviderListOpensTheTabsWithTheNewDefaultAccount() throws Exception {
        mail.greenMail.setUser(EMAIL, EMAIL, GreenMailAccountRule.PASSWORD);
        backend.state().putMailSetting("corp.example", "other", "127.0.0.1", mail.greenMail.getImap().getPort(), 0,
                "127.0.0.1", mail.greenMail.getSmtp().getPort(), 0);
        Activity select = Robolectric.buildActivity(SelectEmailActivity.class).setup().get();
        select.findViewById(R.id.mail_enterprise).performClick();
        Intent form = shadowOf(select).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("enterprise.com", form.getStringExtra("select_email"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, form).setup().get();
        ((EditText) login.findViewById(R.id.actv_account_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.et_account_password)).setText(GreenMailAccountRule.PASSWORD);
        login.findViewById(R.id.bt_login).performClick();
        BackendRule.idleMainUntil(login::isFinishing);

        Intent main = shadowOf(login).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(EMAIL, AccountManager.getInstance(app).getDefaultAccount().getEmail());
        assertTrue(AccountManager.getInstance(app).getDefaultAccount().isAuthenticated());
        BackendRule.idleMainUntil(() -> backend.state().isBound(EMAIL) && backend.state().reportCount() == 1);
        assertTrue(backend.state().isBound(EMAIL));
    }

    /** The server's settings name a closed IMAP port; the failure dialog leads to the settings screen, and the retry logs in. */
    @Test
    public void aFailedLoginIsRetriedWithTheServerSettingsTheUserCorrects() throws Exception {
        mail.greenMail.setUser(EMAIL, EMAIL, GreenMailAccountRule.PASSWORD);
        int imapPort = mail.greenMail.getImap().getPort();
        int smtpPort = mail.greenMail.getSmtp().getPort();
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        backend.state().putMailSetting("corp.example", "other", "127.0.0.1", closedPort, 0, "127.0.0.1", smtpPort, 0);
        LoginActivity login = loginForm(R.id.mail_enterprise);
        ((EditText) login.findViewById(R.id.actv_account_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.et_account_password)).setText(GreenMailAccountRule.PASSWORD);
        login.findViewById(R.id.bt_login).performClick();
        MaterialDialog failed = failedDialog(login);

        failed.getActionButton(DialogAction.POSITIVE).performClick();
        Intent settingsIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        ServerSettingActivity settings = Robolectric.buildActivity(ServerSettingActivity.class, settingsIntent).setup().get();
        assertEquals("127.0.0.1", ((EditText) settings.findViewById(R.id.imap_host_et)).getText().toString());
        settings.findViewById(R.id.toggle_pro_rl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) settings.findViewById(R.id.imap_port_et)).setText(String.valueOf(imapPort));
        settings.findViewById(R.id.complete_tv).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        shadowOf(login).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        BackendRule.idleMainUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(imapPort, MailManager.getInstance(app).getAccount(AccountManager.getInstance(app).getDefaultAccount()).getImapPort());
        BackendRule.idleMainUntil(() -> backend.state().reportCount() == 2);
    }

    /** A QQ address refused with its QQ password is sent to the authorization-code screen, which logs in. */
    @Test
    public void aRefusedQQLoginGoesOnWithItsAuthorizationCode() throws Exception {
        String qq = "10001" + System.nanoTime() % 100000 + "@qq.com";
        mail.greenMail.setUser(qq, qq, "auth-code");
        serveMail("qq.com");
        LoginActivity login = loginForm(R.id.mail_qq);
        submit(login, qq, "qq-password");
        MaterialDialog failed = failedDialog(login);
        assertEquals(login.getString(R.string.dialog_login_failed_get_auth_code), failed.getActionButton(DialogAction.POSITIVE).getText().toString());

        failed.getActionButton(DialogAction.POSITIVE).performClick();
        Intent qqIntent = shadowOf(login).getNextStartedActivity();
        QQLoginNormalActivity qqLogin = Robolectric.buildActivity(QQLoginNormalActivity.class, qqIntent).setup().get();
        assertEquals(qq, ((EditText) qqLogin.findViewById(R.id.et_qq_email)).getText().toString());
        qqLogin.findViewById(R.id.btn_qq_login).performClick();
        assertEquals(qqLogin.getString(R.string.qq_login_input_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) qqLogin.findViewById(R.id.et_qq_auth_code)).setText("auth-code");
        qqLogin.findViewById(R.id.btn_qq_login).performClick();
        assertOpensTheTabs(qqLogin, qq, 2);
    }

    /** The NetEase button takes only a NetEase address; the web login's page hands over the client code, which logs in. */
    @Test
    public void aNetEaseLoginTakesTheCodeTheWebLoginHandsOver() throws Exception {
        String netease = "li" + System.nanoTime() + "@163.com";
        mail.greenMail.setUser(netease, netease, "client-code");
        serveMail("163.com");
        LoginActivity login = loginForm(R.id.mail_netease);
        ((EditText) login.findViewById(R.id.actv_account_email)).setText("li@35.cn");
        login.findViewById(R.id.tv_netease_auth).performClick();
        assertEquals(login.getString(R.string.netease_login_plz_input_right_netease_email), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.actv_account_email)).setText(netease);
        login.findViewById(R.id.tv_netease_auth).performClick();

        NetEaseLoginActivity web = Robolectric.buildActivity(NetEaseLoginActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        WebView page = web.findViewById(R.id.web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith("https://smart.mail.163.com/"));
        Object stub = shadowOf(page).getJavascriptInterface("stub");
        stub.getClass().getMethod("jsMethodGetAuthCode", String.class).invoke(stub, "client-code");
        stub.getClass().getMethod("jsMethodLogin").invoke(stub);
        assertOpensTheTabs(web, netease, 1);
    }

    /** A Gmail login hands the consent page to the browser, which is the app's own AuthActivity; the form is not opened. */
    @Test
    public void aGmailLoginHandsTheConsentToTheBrowser() throws Exception {
        Activity select = Robolectric.buildActivity(SelectEmailActivity.class).setup().get();
        LoginActivity.actionLogin(select, "gmail.com");
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals("net.openid.appauth.AuthorizationManagementActivity", next.getComponent().getClassName());
        Activity management = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        Intent browser = shadowOf(management).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), app.getPackageManager().resolveActivity(browser, 0).activityInfo.name);
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://accounts.google.com/"));
    }

    /** A workspace login refused for its password, then let in; the re-login gives RESULT_OK; a forbidden address is told so. */
    @Test
    public void aWorkspaceLoginIsCheckedByTheServerAndCanBeRenewed() throws Exception {
        backend.state().putWorkspace(EMAIL, "oa-pass", "oa", "http://127.0.0.1/oa/");
        LoginActivity login = loginForm(R.id.mail_oa);
        submit(login, EMAIL, "wrong");
        assertEquals("wrong password", ((TextView) failedDialog(login).getCustomView().findViewById(R.id.error_log_tv)).getText().toString());
        submit(login, EMAIL, "oa-pass");
        BackendRule.idleMainUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        Account account = AccountManager.getInstance(app).getAccountByEmail(EMAIL);
        assertEquals("http://127.0.0.1/oa/", account.getWorkspaceUrl());

        LoginActivity.actionLogin(login, "oa.com", EMAIL);
        LoginActivity relogin = Robolectric.buildActivity(LoginActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        submit(relogin, EMAIL, "oa-pass");
        BackendRule.idleMainUntil(relogin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(relogin).getResultCode());

        String forbidden = "wang" + System.nanoTime() + "@corp.example";
        backend.state().putWorkspace(forbidden, "oa-pass", "oa", "http://127.0.0.1/oa/");
        backend.state().setPermission(forbidden, "login", 0);
        LoginActivity refused = loginForm(R.id.mail_oa);
        submit(refused, forbidden, "oa-pass");
        assertEquals("login forbidden", ((TextView) failedDialog(refused).getCustomView().findViewById(R.id.error_log_tv)).getText().toString());
        assertNull(AccountManager.getInstance(app).getAccountByEmail(forbidden));
        failedDialog(refused).dismiss();

        // a workspace that gives the address no page is a failed login too
        String pageless = "sun" + System.nanoTime() + "@corp.example";
        backend.state().putWorkspace(pageless, "oa-pass", "oa", null);
        LoginActivity none = loginForm(R.id.mail_oa);
        submit(none, pageless, "oa-pass");
        assertEquals("", ((TextView) failedDialog(none).getCustomView().findViewById(R.id.error_log_tv)).getText().toString());
    }

    /** With the tabs open: the server forbids an added address; the tabs the login opened over the first show the other account. */
    @Test
    public void anAddedLoginTheServerForbidsLeavesBothMainScreensOnTheOtherAccount() throws Exception {
        Account first = AccountJobsTest.account(backend, backend.authorizeDevice("device-secret"), "zhao" + System.nanoTime() + "@corp.example");
        ActivityController<MainActivity> under = Robolectric.buildActivity(MainActivity.class).setup();
        // Settings › add account opens the provider list over the tabs
        LoginActivity login = submitForbiddenMailLogin();
        // One task at a time, as on a device: the tabs the login starts are up before the permission reply is handled.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10000; !login.isFinishing() && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        ActivityController<MainActivity> added = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        BackendRule.idleMainUntil(() -> AccountManager.getInstance(app).getAccountByEmail(EMAIL) == null && added.get().getAccount() == first);
        assertNull(AccountManager.getInstance(app).getAccountByEmail(EMAIL));
        assertEquals(first, under.get().getAccount());
        assertEquals(first, added.get().getAccount());
        assertFalse(added.get().isFinishing());
        // the screens stop listening, as the later tests' screens expect
        added.destroy();
        under.destroy();
    }

    /** Help from the login form opens the chat with the help desk, carrying the address that failed. */
    @Test
    public void helpOpensTheHelpDeskChatWithTheFailedAddress() throws Exception {
        LoginActivity login = loginForm(R.id.mail_enterprise);
        ((EditText) login.findViewById(R.id.actv_account_email)).setText(EMAIL);
        login.findViewById(R.id.tv_help).performClick();
        Intent chat = shadowOf(login).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        Bundle args = chat.getBundleExtra("BUNDLE_KEY_ARGS");
        assertEquals(EMAIL, args.getString("login_falied_email"));
        assertTrue(args.toString(), args.toString().contains("helper@service.example"));
    }

    /** The screen finishes into the tabs with the address as default account; waits for the mail login reports. */
    private void assertOpensTheTabs(Activity screen, String email, int reports) throws Exception {
        BackendRule.idleMainUntil(screen::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(email, AccountManager.getInstance(app).getDefaultAccount().getEmail());
        BackendRule.idleMainUntil(() -> backend.state().reportCount() == reports);
    }

    private void serveMail(String domain) {
        backend.state().putMailSetting(domain, "other", "127.0.0.1", mail.greenMail.getImap().getPort(), 0,
                "127.0.0.1", mail.greenMail.getSmtp().getPort(), 0);
    }

    private static void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.actv_account_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_account_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
    }

    /** Waits for the login-failed dialog. */
    private static MaterialDialog failedDialog(LoginActivity login) throws Exception {
        String title = login.getString(R.string.dialog_login_failed_title);
        BackendRule.idleMainUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * An installed, signed package (as AppStart gives it) in a new process: no account manager yet,
     * and the login helper takes the managers of this one.
     */
    static void forgetManagers() throws Exception {
        FreshProcess.forget(AccountManager.class, "instance", AuthApi.class, "sInstance");
        Application app = RuntimeEnvironment.getApplication();
        Device.signed(app);
        for (String[] field : new String[][] {{"sAccountManager", "account"}, {"sMailManager", "mail"}}) {
            Field helperField = LoginHelper.class.getDeclaredField(field[0]);
            helperField.setAccessible(true);
            helperField.set(null, field[1].equals("mail") ? MailManager.getInstance(app) : AccountManager.getInstance(app));
        }
    }

    /** The mail login of an address that is the user's on the server, which forbids it to log in, submitted. */
    private LoginActivity submitForbiddenMailLogin() throws Exception {
        mail.greenMail.setUser(EMAIL, EMAIL, GreenMailAccountRule.PASSWORD);
        serveMail("corp.example");
        backend.state().bindMailbox(backend.authorizeDevice("device-secret"), EMAIL);
        backend.state().setPermission(EMAIL, "login", 0);
        LoginActivity login = loginForm(R.id.mail_enterprise);
        submit(login, EMAIL, GreenMailAccountRule.PASSWORD);
        return login;
    }

    /** The provider list as a first run shows it (AppStartTest goes there), and the form one of its rows opens. */
    private LoginActivity loginForm(int row) throws Exception {
        Activity select = Robolectric.buildActivity(SelectEmailActivity.class).setup().get();
        select.findViewById(row).performClick();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
    }

    /**
     * A mail login that the server's permissions forbid is let in, then removed on the
     * main screen, which tells the user and, with no account left, shows the providers again; their
     * help opens the help-desk chat.
     */
    @Test
    public void aMailLoginTheServerForbidsIsRemovedFromTheMainScreen() throws Exception {
        LoginActivity login = submitForbiddenMailLogin();
        BackendRule.idleMainUntil(login::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        BackendRule.idleMainUntil(main::isFinishing);
        assertNull(AccountManager.getInstance(app).getAccountByEmail(EMAIL));
        assertEquals(app.getString(R.string.account_forbid_login), ShadowToast.getTextOfLatestToast());
        Intent providers = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectEmailActivity.class.getName(), providers.getComponent().getClassName());

        Activity select = Robolectric.buildActivity(SelectEmailActivity.class, providers).setup().get();
        select.findViewById(R.id.tv_chat_help).performClick();
        Intent chat = shadowOf(select).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBundleExtra("BUNDLE_KEY_ARGS").toString().contains("helper@service.example"));
        assertTrue(!select.isFinishing());
    }
}
