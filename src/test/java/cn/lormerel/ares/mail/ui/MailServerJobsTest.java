/*
 * Checks the server settings screen of a mail account through MailJobs.AccountRule, which supplies
 * an account, a GreenMail server and a stub backend. The first test stores an IMAP port nothing
 * listens on, starts the app and opens the settings activity from the main screen's started
 * intent. It then presses complete twice. With a wrong password the check fails, a dialog is shown
 * and the stored port stays 1; with the right password the activity finishes and the retyped port
 * is saved. The second test binds the mailbox to an authorized device, sets a push token after
 * launch and checks that a passing settings check sends that token to the backend.
 */
package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.ui.activity.ServerSettingActivity;
import cn.lormerel.ui.activity.MainActivity;

/** The mail server settings, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class MailServerJobsTest {

    @Rule
    public final MailJobs.AccountRule mail = new MailJobs.AccountRule();

    /**
     * Taken from the rule when the test object is built, so this field and the rule share the same
     * server.
     */
    private final GreenMailAccountRule server = mail.server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serverSettingsAreCheckedBeforeTheyAreSaved() throws Exception {
        Account account = mail.account;
        MailAccountBean stored = new MailAccountBean(account);
        // Keeps the working port from the rule's account, to be typed back in later.
        int imapPort = stored.getImapPort();
        // An old port that no server listens on.
        stored.setImap("127.0.0.1", server.email, 1, stored.getImapSecurity(), stored.getImapAuthType());
        stored.save();
        MainActivity main = (MainActivity) cn.lormerel.start.AppStart.launch(app);

        ServerSettingActivity.actionServerSetting(main, account.getUuid(), true);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        ServerSettingActivity settings = Robolectric.buildActivity(ServerSettingActivity.class, intent).setup().get();
        assertEquals("127.0.0.1", ((EditText) settings.findViewById(R.id.imap_host_et)).getText().toString());

        // After layout the port fields still hold the stored ports; only the old IMAP port is retyped.
        ShadowLooper.idleMainLooper();
        assertEquals("1", ((EditText) settings.findViewById(R.id.imap_port_et)).getText().toString());
        assertEquals(String.valueOf(stored.getSmtpPort()), ((EditText) settings.findViewById(R.id.smtp_port_et)).getText().toString());
        // A wrong password is refused by the server and nothing is saved.
        ((EditText) settings.findViewById(R.id.imap_port_et)).setText(String.valueOf(imapPort));
        ((EditText) settings.findViewById(R.id.pwd_et)).setText("wrong");
        settings.findViewById(R.id.complete_tv).performClick();
        String refused = app.getString(R.string.mc_mail_check_fail);
        // The latest dialog must be a MaterialDialog titled with the check-failed string; any
        // other latest dialog keeps the wait going.
        MailJobs.until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && refused.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        assertEquals(refused, ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // The screen stays open and the stored IMAP port is still 1, so the refused check saved
        // nothing.
        assertFalse(settings.isFinishing());
        assertEquals(1, new MailAccountBean(AccountManager.getInstance(app).getAccount(account.getUuid())).getImapPort());
        // Dismissed so that this dialog is not mistaken for the outcome of the next click.
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) settings.findViewById(R.id.pwd_et)).setText(GreenMailAccountRule.PASSWORD);
        settings.findViewById(R.id.complete_tv).performClick();
        MailJobs.until(settings::isFinishing);
        // The message is the latest dialog's title, or the dialog itself, so a failure shows why
        // the screen did not finish.
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog() instanceof MaterialDialog ? ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText() : ShadowDialog.getLatestDialog()), settings.isFinishing());
        // The stored port is now the working one that was typed back in.
        assertEquals(imapPort, new MailAccountBean(AccountManager.getInstance(app).getAccount(account.getUuid())).getImapPort());
    }

    /** Settings that pass their check while the main screen is open register this device's push token. */
    @Test
    public void settingsThatPassRegisterThePushToken() throws Exception {
        Account account = mail.account;
        // Binds the account's mailbox in the backend to a device authorized with "secret" before
        // the app starts.
        mail.backend.state().bindMailbox(mail.backend.authorizeDevice("secret"), account.getEmail());
        MainActivity main = (MainActivity) cn.lormerel.start.AppStart.launch(app);
        // a Huawei phone whose token came after the start
        GlobalPreferences.setOS(GlobalPreferences.System.HUAWEI);
        GlobalPreferences.setHuaweiPushToken("hw-token-3");
        ServerSettingActivity.actionServerSetting(main, account.getUuid(), true);
        ServerSettingActivity settings = Robolectric.buildActivity(ServerSettingActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) settings.findViewById(R.id.pwd_et)).setText(GreenMailAccountRule.PASSWORD);
        // No token has reached the backend yet, because the token was set after launch; the checks
        // below show that the settings check sends it.
        assertTrue(mail.backend.state().pushTokens().isEmpty());
        settings.findViewById(R.id.complete_tv).performClick();
        MailJobs.until(settings::isFinishing);
        MailJobs.until(() -> !mail.backend.state().pushTokens().isEmpty());
        // The recorded value joins a hwpush prefix with the token set above.
        assertEquals("[hwpush:hw-token-3]", mail.backend.state().pushTokens().values().toString());
    }
}
