/*
 * Robolectric tests that drive the workspace tab and in-app web pages against the BackendRule stub
 * server, with one default account signed in on the device. Each test seeds the stub's state
 * (workspace entries, permissions) and then opens MainActivity or a page activity from the intent
 * that the previous screen started. The webView helper walks a view tree to find the page's
 * WebView. Tests then hand URLs to that WebView's client, or fire its download listener, and wait
 * with idleMainUntil until the loaded URL, a started activity or the account changes. Results are
 * read from Robolectric shadows: the last loaded URL, the next started intent and the latest
 * dialog.
 */
package cn.lormerel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cn.lormerel.AppHelper;
import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.ui.activity.ChattingActivity;
import cn.lormerel.ares.framework.constant.KeyConstants;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.ui.activity.PartyLiveActivity;
import cn.lormerel.ares.framework.ui.activity.Vote2017Activity;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.Device;
import cn.lormerel.ui.fragment.WorkFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Workspace and web pages: the workspace tab with its token, its JS calls, in-app pages, points, campaigns. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceJobsTest {

    /**
     * The stub server whose state() the tests seed. As an instance-field rule it is set up afresh
     * for each test method.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    private Application app;
    private Account account;

    @Before
    public void freshProcess() throws Exception {
        // Drops the AccountManager singleton so that accounts from an earlier test in the same
        // process, including one added by a test below, are not seen here.
        FreshProcess.forget(AccountManager.class, "instance");
        app = RuntimeEnvironment.getApplication();
        // Every test and helper below acts on this account. For example, workspaceTab keys the
        // stub's workspace entry by its email, and tapTab reads its tab order.
        account = Device.signedWithDefaultAccount(app, "ws@example.com");
    }

    /**
     * Depth-first search in child index order. Returns the first WebView at or below the view, or
     * null when the subtree holds none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached for a leaf that is not a WebView, and for a group with no WebView among its
        // descendants.
        return null;
    }

    /**
     * The last URL loaded by the first WebView in the activity's window. Callers use it only on
     * activities whose window holds one.
     */
    private static String loaded(Activity activity) {
        return shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /** The workspace token as the tab asks for it; the results as the tab's listener hears them. */
    private List<String> fetchToken(WorkFragment work, boolean force) throws Exception {
        // Gathers "ok" or "failed <code>" in the order the callbacks arrive.
        List<String> heard = new ArrayList<>();
        // The caller's force flag is passed through. In the first test, force false with a token
        // still in date gives "[ok]" and leaves the token unchanged.
        ChatController.getInstance(app).checkWorkspaceTokenOverdue(account, false, force, new ChatControllerCallBack() {
            @Override
            public void getWorkspaceTokenSuccess(Account account, boolean loadUrlWithTS) {
                heard.add("ok");
                // On success the fragment is told to show the workspace, just as after its own
                // fetch, so a page load follows the callback.
                work.showWorkSpaceView(account, loadUrlWithTS);
            }

            @Override
            public void getWorkspaceTokenFailed(Account account, int code, String error) {
                heard.add("failed " + code);
            }
        });
        // Token fetches complete on the main looper, so this waits until at least one callback has
        // been heard. The returned list is never empty.
        BackendRule.idleMainUntil(() -> !heard.isEmpty());
        return heard;
    }

    @Test
    public void theWorkspaceTabLoadsThePortalAndHandsItsTokenToThePage() throws Exception {
        // "pw" is the password that lets the token fetch succeed, unlike "other" in the
        // refused-password test.
        MainActivity main = workspaceTab("pw");
        // Fragment tag "w" matches the tab character that workspaceTab passes in EXTRA_MAIN_TAB.
        WorkFragment work = (WorkFragment) main.getSupportFragmentManager().findFragmentByTag("w");
        // the tab fetches its token and then loads the portal
        WebView page = webView(work.getView());
        // The portal loads only after the asynchronous token fetch, so the test waits for any URL
        // at all.
        BackendRule.idleMainUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("http://127.0.0.1:1/oa/home?x=1&hasMiniProgram=1", shadowOf(page).getLastLoadedUrl());
        String token = account.getWorkspaceToken();
        assertTrue(token.length() > 0);
        // a token still in date is not fetched again
        assertEquals("[ok]", fetchToken(work, false).toString());
        assertEquals(token, account.getWorkspaceToken());

        // The page's calls reach the app as "mc:" URLs given to the client, here getToken with
        // tokenDone as the callback name. The answer comes back as a javascript: URL loaded into
        // the same WebView.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mc:getToken:tokenDone:");
        BackendRule.idleMainUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
        String callback = shadowOf(page).getLastLoadedUrl();
        // The reply names the callback, carries 'ok', and carries the token fetched when the tab
        // opened.
        assertTrue(callback, callback.contains("tokenDone") && callback.contains("'ok'") && callback.contains(token));
        // "%7Bnot-json" URL-decodes to "{not-json", which is not valid JSON, so the reply to
        // titleDone carries 'fail' instead of 'ok'.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mc:setNavTitle:titleDone:%7Bnot-json");
        BackendRule.idleMainUntil(() -> shadowOf(page).getLastLoadedUrl().contains("titleDone"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("'fail'"));
        // a page of another host that the portal led to is not served
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://elsewhere.example/", null);
        // After onPageStarted reports another host, the client returns false for the same getToken
        // URL, so the app does not take the call.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mc:getToken:tokenDone:"));
    }

    @Test
    public void anInAppPageOpensTheLink() throws Exception {
        // A main screen on its default tab, used here only as the activity that starts the page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHelper.actionWebViewFragment(main, "http://127.0.0.1:1/notice/1.html");
        // The helper starts DispalyFragmentActivity, and the test builds that activity from the
        // started intent.
        Activity page = Robolectric.buildActivity(DispalyFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("http://127.0.0.1:1/notice/1.html", loaded(page));
    }

    @Test
    public void pointsCenterOpensWithTheDeviceAndInvitesByMail() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PointsCenterActivity.gotoPointsCenter(main, "dev1", "pw1", account.getEmail());
        PointsCenterActivity points = Robolectric.buildActivity(PointsCenterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(loaded(points), loaded(points).endsWith("?d=dev1&p=pw1&e=ws%40example.com"));

        WebView page = webView(points.getWindow().getDecorView());
        // The client claims a mailto link (returns true) and turns it into a started activity
        // instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:a@example.org;b@example.org?type=1"));
        Intent mail = shadowOf(points).getNextStartedActivity();
        // The second address of the semicolon-separated list still reaches the mail intent's
        // extras.
        assertTrue(Device.extrasText(mail), Device.extrasText(mail).contains("b@example.org"));
    }

    @Test
    public void campaignPagesOpenOnlyForTheirAudience() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PartyLiveActivity.actionPartyLive(main);
        Activity live = Robolectric.buildActivity(PartyLiveActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertNotNull(loaded(live));

        Vote2017Activity.actionVote(main, "li@corp.example");
        Activity vote = Robolectric.buildActivity(Vote2017Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Either the encoded or the raw form of the address is accepted.
        assertTrue(loaded(vote), loaded(vote).contains("email=li%40corp.example") || loaded(vote).contains("email=li@corp.example"));
        // an address outside the campaign's company gets no page
        Vote2017Activity.actionVote(main, "li@example.com");
        Activity other = Robolectric.buildActivity(Vote2017Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(other.isFinishing());
    }

    /** The main screen opened on the workspace tab of an account whose workspace password is this one. */
    private MainActivity workspaceTab(String password) {
        // Registers a workspace for the account's email with this password, the name "oa" and the
        // portal URL that the tab then loads.
        backend.state().putWorkspace(account.getEmail(), password, "oa", "http://127.0.0.1:1/oa/home?x=1");
        // EXTRA_MAIN_TAB 'w' makes the main screen open on the workspace tab, which starts the
        // token fetch as soon as it is set up.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_MAIN_TAB, 'w')).setup().get();
    }

    /** Taps the tab of the main screen's tab bar. */
    private void tapTab(MainActivity main, char tab) {
        ViewGroup tabs = main.findViewById(R.id.main_tab_bar);
        // The tab bar's children follow the account's tab order string, so a tab character's index
        // in that string is its child index.
        tabs.getChildAt(account.getMainTabMenuShowOrder().indexOf(tab)).performClick();
    }

    @Test
    public void aRefusedPasswordShowsItsPanelAndTheTabRenewsTheToken() throws Exception {
        // "other" makes the stub refuse the workspace password.
        MainActivity main = workspaceTab("other");
        WorkFragment work = (WorkFragment) main.getSupportFragmentManager().findFragmentByTag("w");
        View panel = work.getView().findViewById(R.id.layout_oa_pwd_error);
        // The refusal arrives asynchronously, so the test waits for the error panel to become
        // visible.
        BackendRule.idleMainUntil(() -> panel.getVisibility() == View.VISIBLE);
        assertTrue(panel.isShown());
        String error = ((TextView) work.getView().findViewById(R.id.textView_oa_pwd_error)).getText().toString();
        assertTrue(error, error.contains(account.getEmail()));
        assertTrue(work.getView().findViewById(R.id.btn_relogin).isShown());
        // The refused-password panel offers the relogin button, not the password field of the
        // login panel.
        assertFalse(work.getView().findViewById(R.id.editText_oa_password).isShown());

        // the password is right again: choosing the tab again fetches a token and shows the portal
        backend.state().putWorkspace(account.getEmail(), "pw", "oa", "http://127.0.0.1:1/oa/home?x=1");
        // Leaving the tab and choosing it again is what makes the fragment fetch its token once
        // more.
        tapTab(main, MainTab.MessageTAG);
        tapTab(main, MainTab.WorkSpaceTAG);
        WebView page = webView(work.getView());
        BackendRule.idleMainUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("/oa/home"));
        // Once the portal has loaded, the error panel is hidden.
        assertFalse(panel.isShown());
        String token = account.getWorkspaceToken();
        assertTrue(token.length() > 0);

        // once the token has expired, choosing the tab again renews it
        account.setWorkspaceTokenResponseTime(0);
        // The response time is set to 0 before the tab is left, so that choosing it again finds
        // the token out of date.
        tapTab(main, MainTab.MessageTAG);
        tapTab(main, MainTab.WorkSpaceTAG);
        // Renewal is asynchronous, so the test waits until the stored token differs from the old
        // one.
        BackendRule.idleMainUntil(() -> !token.equals(account.getWorkspaceToken()));
        assertNotEquals(token, account.getWorkspaceToken());
    }

    /** An address the workspace does not know gets the login panel; once the workspace opens for it, the password typed there logs in and the portal shows. */
    @Test
    public void theLoginPanelLogsInWithTheTypedPassword() throws Exception {
        // No workspace entry exists for the address yet, so the tab's fetch ends on the login
        // panel.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_MAIN_TAB, 'w')).setup().get();
        WorkFragment work = (WorkFragment) main.getSupportFragmentManager().findFragmentByTag("w");
        View panel = work.getView().findViewById(R.id.layout_workspace_login);
        BackendRule.idleMainUntil(() -> panel.getVisibility() == View.VISIBLE);
        // The entry is added only after the panel shows, so the panel comes from the unknown
        // address while the login can still succeed.
        backend.state().putWorkspace(account.getEmail(), "oa-pw", "oa", "http://127.0.0.1:1/oa/home?x=1");
        ((EditText) work.getView().findViewById(R.id.editText_oa_password)).setText("oa-pw");
        work.getView().findViewById(R.id.login_button_login).performClick();
        WebView page = webView(work.getView());
        BackendRule.idleMainUntil(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("/oa/home"));
        // The password typed into the panel is saved on the account.
        assertEquals("oa-pw", account.getPassword());
    }

    /** The server forbids the address while the tab renews its expired token; the tabs go to the other account. */
    @Test
    public void anAddressForbiddenWhileTheTokenIsRenewedLeavesTheTabsToTheOtherAccount() throws Exception {
        Account other = new Account(app, "other@example.com");
        // A second account gives the main screen somewhere to go once the first is forbidden.
        AccountManager.getInstance(app).addAccount(other);
        // signed in at the workspace, not at a mail server
        account.setMailUser(false);
        MainActivity main = workspaceTab("pw");
        WorkFragment work = (WorkFragment) main.getSupportFragmentManager().findFragmentByTag("w");
        // The tab must hold a token before the test can expire it and force a renewal.
        BackendRule.idleMainUntil(() -> account.getWorkspaceToken() != null && !account.getWorkspaceToken().isEmpty());
        account.setWorkspaceTokenResponseTime(0);
        // The "login" permission for the address is set to 0 before the renewal, so the renewal is
        // the request that meets it.
        backend.state().setPermission(account.getEmail(), "login", 0);
        tapTab(main, MainTab.MessageTAG);
        tapTab(main, MainTab.WorkSpaceTAG);
        // The account switch happens asynchronously, after the renewal fails.
        BackendRule.idleMainUntil(() -> main.getAccount() == other);
        assertEquals(other, main.getAccount());
        // The workspace fragment is removed while the main screen itself stays open.
        assertFalse(work.isAdded());
        assertFalse(main.isFinishing());
    }

    /** A chat that the workspace page opens starts over the main screen, which stays open behind it. */
    @Test
    public void aChatThatThePageOpensLeavesTheMainScreenOpen() throws Exception {
        MainActivity main = workspaceTab("pw");
        WorkFragment work = (WorkFragment) main.getSupportFragmentManager().findFragmentByTag("w");
        WebView page = webView(work.getView());
        BackendRule.idleMainUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // groupChat takes URL-encoded JSON: an empty gid and name, and a single member.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mc:groupChat:chatDone:"
                + URLEncoder.encode("{\"gid\":\"\",\"name\":\"\",\"members\":[\"li@example.com\"]}", "UTF-8"));
        // Peek leaves the intent in place, so the getNextStartedActivity below still returns it.
        BackendRule.idleMainUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ChattingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
    }

    /** A document link of an in-app page, once the user agrees, opens in the preview that the main screen starts. */
    @Test
    public void aDocumentLinkOfAPageOpensThePreview() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHelper.actionWebViewFragment(main, "http://127.0.0.1:1/notice/1.html");
        Activity page = Robolectric.buildActivity(DispalyFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView web = webView(page.getWindow().getDecorView());
        // Fires the page's download listener as a link to a .docx file would, with the msword type
        // and a length of 2048.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:1/docs/plan.docx", "ua", "attachment", "application/msword", 2048);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the main looper so the confirmed download can reach the main screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The preview is started from the main screen, not from the page activity.
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(TbsPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/docs/plan.docx", preview.getStringExtra(KeyConstants.EXTRA_FILE_DOWNLOAD_URL));
        // The file name is the last path segment of the download URL.
        assertEquals("plan.docx", preview.getStringExtra(KeyConstants.EXTRA_FILE_NAME));
    }
}
