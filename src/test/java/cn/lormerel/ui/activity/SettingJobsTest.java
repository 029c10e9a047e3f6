package cn.lormerel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.ad.AdApi;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.constant.GlobalConstants;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.gesture.GesturePasswordManager;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.MultiLanguageUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.filepicker.model.FileListItem;
import cn.lormerel.stub.server.BackendRule;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The "Me" tab and the settings pages it opens, with two accounts of which the first is default. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Application app;
    private AccountManager accounts;
    private Account li;
    private Account wang;
    private String userId;

    @Before
    public void twoAccounts() throws Exception {
        LoginJobsTest.forgetManagers();
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences", GesturePasswordManager.class, "sInstance");
        app = RuntimeEnvironment.getApplication();
        GlobalPreferences.init(app);
        accounts = AccountManager.getInstance(app);
        userId = backend.authorizeDevice("device-secret");
        li = AccountJobsTest.account(backend, userId, "li@corp.example");
        wang = AccountJobsTest.account(backend, userId, "wang@corp.example");
        accounts.setDefaultAccount(li);
    }

    /** The "Me" tab makes the ad config's singleton with this test's screen: a later test gets its own. */
    @After
    public void forgetAdApi() throws Exception {
        FreshProcess.forget(AdApi.class, "sInstance");
    }

    /** The "Me" tab shows the default account and the attachments' size; cancel keeps them, confirm cleans them. */
    @Test
    public void theMeTabShowsTheAccountAndCleansTheCache() throws Exception {
        // As at a start with these accounts: the mail manager begins on the default one.
        FreshProcess.forget(MailManager.class, "sInstance");
        MailManager mail = MailManager.getInstance(app);
        File[] attachments = new File[2];
        for (int i = 0; i < 2; i++) {
            File dir = mail.getAttachmentPath(mail.getAccount(i == 0 ? li : wang));
            dir.mkdirs();
            attachments[i] = new File(dir, "report" + i + ".pdf");
            try (FileOutputStream out = new FileOutputStream(attachments[i])) {
                out.write(new byte[2048]);
            }
        }
        MainActivity main = meTab();
        assertEquals(li.getEmail(), ((TextView) main.findViewById(R.id.tv_account_email)).getText().toString());
        TextView size = main.findViewById(R.id.tv_cache_size);
        BackendRule.idleMainUntil(() -> size.getText().toString().startsWith("4"));
        assertTrue(size.getText().toString(), size.getText().toString().startsWith("4"));

        main.findViewById(R.id.layout_setting_clean_cache).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(attachments[0].exists() && attachments[1].exists());
        main.findViewById(R.id.layout_setting_clean_cache).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(attachments[0].exists() || attachments[1].exists());
        assertEquals(app.getString(R.string.account_clean_cache_success), ShadowToast.getTextOfLatestToast());
    }

    /** The new-mail switch is kept only when the server takes it; refused (stale device password), it springs back. */
    @Test
    public void theMailNotificationSwitchIsKeptWhenTheServerTakesIt() throws Exception {
        boolean before = GlobalPreferences.isMailNotify();
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SETTING_NOTIFY, new Bundle());
        android.widget.CheckBox mailSwitch = page.findViewById(R.id.cb_is_show_mail_notify);
        GlobalPreferences.setUserDevicePwd("stale");
        page.findViewById(R.id.layout_setting_is_new_mail_notify).performClick();
        BackendRule.idleMainUntil(() -> mailSwitch.isChecked() == before);
        assertEquals(before, mailSwitch.isChecked());
        assertEquals(-1, backend.state().pushSwitch(userId, "mail"));

        GlobalPreferences.setUserDevicePwd("device-secret");
        page.findViewById(R.id.layout_setting_is_new_mail_notify).performClick();
        BackendRule.idleMainUntil(() -> backend.state().pushSwitch(userId, "mail") != -1);
        BackendRule.idleMainUntil(() -> GlobalPreferences.isMailNotify() != before);
        assertEquals(before ? 0 : 1, backend.state().pushSwitch(userId, "mail"));
        assertEquals(!before, GlobalPreferences.isMailNotify());
    }

    /** English is saved and the tabs are started again from a cleared task. */
    @Test
    public void aNewLanguageRestartsTheTabs() {
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SETTING_LANGUAGE, new Bundle());
        page.findViewById(R.id.radio_english).performClick();
        page.findViewById(R.id.textView_sure).performClick();
        assertEquals(MultiLanguageUtil.Language.ENGLISH.getValue(), GlobalPreferences.getLanguage());
        Intent main = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** The mail-list avatar row flips the stored switch each time. */
    @Test
    public void theMailListAvatarSwitchIsStored() {
        boolean before = GlobalPreferences.isMailListAvatar();
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SETTING_OTHER, new Bundle());
        page.findViewById(R.id.layout_setting_mail_list_avatar).performClick();
        assertEquals(!before, GlobalPreferences.isMailListAvatar());
        page.findViewById(R.id.layout_setting_mail_list_avatar).performClick();
        assertEquals(before, GlobalPreferences.isMailListAvatar());
    }

    /** The "show work tab" row takes the workspace tab off the open tabs and puts it back. */
    @Test
    public void theWorkTabSwitchChangesTheOpenTabs() throws Exception {
        ViewGroup tabs = meTab().findViewById(R.id.main_tab_bar);
        int before = tabs.getChildCount();
        boolean shown = li.getMainTabMenuShowOrder().indexOf(MainTab.WorkSpaceTAG) >= 0;
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SETTING_OTHER, new Bundle());
        page.findViewById(R.id.layout_setting_is_show_work_tab).performClick();
        BackendRule.idleMainUntil(() -> tabs.getChildCount() != before);
        assertEquals(before + (shown ? -1 : 1), tabs.getChildCount());
        page.findViewById(R.id.layout_setting_is_show_work_tab).performClick();
        BackendRule.idleMainUntil(() -> tabs.getChildCount() == before);
        assertEquals(before, tabs.getChildCount());
    }

    /** The detailed log level (0) is stored and the page closes. */
    @Test
    public void theLogLevelIsStored() {
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SETTING_LOG_LEVEL, new Bundle());
        page.findViewById(R.id.radio_detailed_mode).performClick();
        page.findViewById(R.id.textView_sure).performClick();
        assertEquals(0, GlobalPreferences.getLogLevel());
        assertTrue(page.isFinishing());
    }

    /** The security page's gesture row opens the pattern set-up (drawn and checked in GesturePasswordScreensTest). */
    @Test
    public void theGestureRowOpensThePatternSetUp() {
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SETTING_SECRET_PROTECT, new Bundle());
        page.findViewById(R.id.layout_setting_gusture_pwd).performClick();
        assertEquals(GesturePasswordSetActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** Empty feedback is refused; written feedback becomes a mail to the help desk in the compose screen. */
    @Test
    public void feedbackBecomesAMailToTheHelpDesk() throws Exception {
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SETTING_FEEDBACK, new Bundle());
        page.findViewById(R.id.textView_sure).performClick();
        assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.editText)).setText("the list does not refresh");
        page.findViewById(R.id.textView_sure).performClick();
        BackendRule.idleMainUntil(page::isFinishing);
        Intent compose = shadowOf(page).getNextStartedActivity();
        assertEquals(MailComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertTrue(String.valueOf(compose.getExtras()), String.valueOf(compose.getExtras()).contains("helpdesk@support.example"));
    }

    /** The about page names the installed version. */
    @Test
    public void aboutNamesTheVersion() throws Exception {
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SETTING_ABOUT, new Bundle());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        String text = ((TextView) page.findViewById(R.id.tv_about_version)).getText().toString();
        assertNotEquals("", version);
        assertTrue(text, text.contains(version));
    }

    /** Each account's row keeps its own signature; the changed one is saved, the other stays. */
    @Test
    public void anAccountSignatureIsSaved() {
        MailManager mail = MailManager.getInstance(app);
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SETTING_MAIL_SIGN, new Bundle());
        ViewGroup rows = page.findViewById(R.id.layout_account_mail_sign);
        assertEquals(2, rows.getChildCount());
        String liSignature = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            EditText signature = rows.getChildAt(i).findViewById(R.id.et_global_mail_sign);
            if (wang.getEmail().equals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_email)).getText().toString())) {
                signature.setText("Wang, sales");
            } else {
                liSignature = signature.getText().toString();
            }
        }
        page.findViewById(R.id.textView_sure).performClick();
        assertEquals("Wang, sales", mail.getAccount(wang).getSignature());
        assertEquals(liSignature, mail.getAccount(li).getSignature());
        assertTrue(page.isFinishing());
    }

    /** Sharing the app offers WeChat, QQ and mail; by mail the compose screen carries the account's invitation link. */
    @Test
    public void sharingByMailCarriesTheInvitationLink() {
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SHARE_APP, new Bundle());
        page.findViewById(R.id.btn_invite_contacts_to_use).performClick();
        android.app.Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.invite_mail).performClick();
        Intent compose = shadowOf(page).getNextStartedActivity();
        if (compose == null) {
            compose = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MailComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertTrue(String.valueOf(compose.getExtras()), String.valueOf(compose.getExtras()).contains("https://api.example/invite/corp.example/li"));
    }

    /** The "Me" tab's documents row lists the files kept in the documents folder. */
    @Test
    public void myDocumentsListsTheKeptFiles() throws Exception {
        MyDocumentActivity documents = myDocuments("offer.pdf", "minutes.docx");
        android.widget.ListView list = documents.findViewById(R.id.listview_file);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((FileListItem) list.getAdapter().getItem(i)).getFilename()).append(' ');
        }
        assertTrue(names.toString(), names.toString().contains("offer.pdf") && names.toString().contains("minutes.docx"));
    }

    /** The tabs with the default account, on the "Me" tab. */
    private MainActivity meTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = main.findViewById(R.id.main_tab_bar);
        tabs.getChildAt(li.getMainTabMenuShowOrder().indexOf('s')).performClick();
        return main;
    }

    /**
     * Chinese is saved, and the tabs started again from the cleared task read their Chinese titles; English
     * chosen then gives the tabs started again English titles and pages.
     */
    @Test
    public void chineseGivesTheTabsTheirChineseTitlesAndEnglishTakesThemBack() {
        int before = GlobalPreferences.getLanguage();
        try {
            MainActivity main = restartIn(R.id.radio_chinese);
            assertEquals(MultiLanguageUtil.Language.CHINESE.getValue(), GlobalPreferences.getLanguage());
            ViewGroup tabs = main.findViewById(R.id.main_tab_bar);
            String order = li.getMainTabMenuShowOrder();
            assertEquals("消息", ((TextView) tabs.getChildAt(order.indexOf(MainTab.MessageTAG)).findViewById(R.id.tab_title)).getText().toString());
            assertEquals("邮件", ((TextView) tabs.getChildAt(order.indexOf(MainTab.MailTAG)).findViewById(R.id.tab_title)).getText().toString());

            main = restartIn(R.id.radio_english);
            tabs = main.findViewById(R.id.main_tab_bar);
            assertEquals("Mail", ((TextView) tabs.getChildAt(order.indexOf(MainTab.MailTAG)).findViewById(R.id.tab_title)).getText().toString());
            tabs.getChildAt(order.indexOf(MainTab.SettingTAG)).performClick();
            ViewGroup other = main.findViewById(R.id.layout_setting_other);
            assertEquals("Other settings", ((TextView) other.getChildAt(0)).getText().toString());
        } finally {
            // GlobalPreferences keeps the language in a static field, which the next test's application start applies.
            GlobalPreferences.setLanguage(before);
        }
    }

    /** Saves the language of this choice on its page and starts the tabs again as the page does. */
    private MainActivity restartIn(int choice) {
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.SETTING_LANGUAGE, new Bundle());
        page.findViewById(choice).performClick();
        page.findViewById(R.id.textView_sure).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    /** The documents' search opens from their list and keeps the files whose name holds the typed word; a row shows its file's name. */
    @Test
    public void myDocumentsSearchFiltersByName() throws Exception {
        MyDocumentActivity documents = myDocuments("offer.pdf", "minutes.docx");
        documents.findViewById(R.id.search_layout).performClick();
        MyDocumentSearchActivity search = Robolectric.buildActivity(MyDocumentSearchActivity.class,
                shadowOf(documents).getNextStartedActivity()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.ListView list = search.findViewById(R.id.listview_file);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) search.findViewById(R.id.et_document_search)).setText("offer");
        assertEquals(1, list.getAdapter().getCount());
        java.util.ArrayList<android.view.View> shown = new java.util.ArrayList<>();
        list.getAdapter().getView(0, null, list).findViewsWithText(shown, "offer.pdf", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    /** My documents, opened from the "Me" tab's row, with these files kept in the documents folder. */
    private MyDocumentActivity myDocuments(String... names) throws Exception {
        // As granted at the first start (WelcomeActivity asks for storage).
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(GlobalConstants.DOCUMENT_DIR);
        dir.mkdirs();
        for (String name : names) {
            new FileOutputStream(new File(dir, name)).close();
        }
        MainActivity main = meTab();
        main.findViewById(R.id.layout_setting_my_document).performClick();
        MyDocumentActivity documents = Robolectric.buildActivity(MyDocumentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return documents;
    }
}
