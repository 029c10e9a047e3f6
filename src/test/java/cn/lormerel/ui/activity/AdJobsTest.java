/*
 * Covers the server-driven ad features: the ads tab and its web page, the ad row on the Messages
 * tab with its share action, and the splash screen shown by WelcomeActivity. Before each test the
 * cached account and advertise managers are cleared, and a signed package with a default account
 * is set up. Each test puts a config into the back-end state (the lormerel_mk script or an android
 * start page), opens the screens and waits on the main looper for the fetched config to take
 * effect. Page actions are simulated by passing mc: URLs to the page's WebViewClient, and splash
 * timing is driven by idling the main looper for fixed durations.
 */
package cn.lormerel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.lormerel.AdvertiseManager;
import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.Md5Utils;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.Device;
import cn.lormerel.ui.fragment.AdvertiseFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Ads: the ads tab follows the server's config, the ad page shares an article. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Application app;
    /**
     * The default account created by Device.signedWithDefaultAccount. The ad URLs and tab order
     * the tests check are read from it.
     */
    private Account account;

    @Before
    public void freshProcess() throws Exception {
        // Clears the static AccountManager and AdvertiseManager instances, so both are created
        // against this test's signed package and default account.
        FreshProcess.forget(AccountManager.class, "instance", AdvertiseManager.class, "sInstance");
        app = RuntimeEnvironment.getApplication();
        account = Device.signedWithDefaultAccount(app, "ad@example.com");
    }

    @Test
    public void theAdsTabOpensThePageTheServerConfigures() throws Exception {
        // Authorizes the device and binds the account's address to the returned user before the
        // main screen fetches its config.
        backend.state().bindMailbox(backend.authorizeDevice("secret"), account.getEmail());
        String tab = System.getProperty("lormerel.server") + "/promo/tab.html";
        // One script holds both configs: the tab (url, open as true) and the conversation ad
        // (category 3, the tab URL with ?c=3, open as 1).
        backend.state().putScript("lormerel_mk", new JSONObject()
                .put("tab", new JSONObject().put("url", tab).put("open", true))
                .put("conversation", new JSONObject().put("category", 3).put("url", tab + "?c=3").put("open", 1)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdvertiseFragment ads = new AdvertiseFragment();
        // commitNow attaches the fragment at once, so its view already exists on the next line.
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_content, ads).commitNow();
        WebView page = ads.getView().findViewById(R.id.web_view);
        // the main screen fetched the account's config when it opened it
        BackendRule.idleMainUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The page loads the tab URL with #email= and the default account's address appended. The
        // conversation URL is kept on the account without that fragment.
        assertEquals(tab + "#email=ad@example.com", shadowOf(page).getLastLoadedUrl());
        assertEquals(tab + "?c=3", account.getAdConversationUrl());
    }

    @Test
    public void theAdRowOpensTheAdPageWhichSharesAnArticleOnlyForAnAuthorizedDevice() throws Exception {
        // Only a conversation config is given this time, and its title becomes the ad row's
        // preview text.
        backend.state().putScript("lormerel_mk", new JSONObject().put("conversation", new JSONObject().put("category", 3)
                .put("url", System.getProperty("lormerel.server") + "/promo/ad.html").put("open", 1).put("title", "Spring offers")));
        account.setAccountAuthStatus(1);
        // Opened through actionNotifyMainForIntent with the account's UUID and the Messages tag,
        // so the Messages tab is showing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.actionNotifyMainForIntent(app, account.getUuid(), MainTab.MessageTAG)).setup().get();
        // the config the main screen fetched puts the ad row under the search row of the Messages tab
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("m").getView().findViewById(R.id.recycleview);
        // There are two items once the config arrives: the search row at 0 and the ad row at 1.
        BackendRule.idleMainUntil(() -> list.getAdapter().getItemCount() == 2);
        // Measuring and laying out the list at 480 by 1600 makes the layout manager bind its
        // visible rows, so findViewByPosition(1) has a view to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Spring offers", ((TextView) row.findViewById(R.id.textView_chat_preview)).getText().toString());
        row.performClick();
        AdvertiseActivity ad = Robolectric.buildActivity(AdvertiseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = ad.findViewById(R.id.web_view);
        assertEquals(account.getAdConversationUrl() + "#email=ad@example.com", shadowOf(page).getLastLoadedUrl());
        // The share action is an mc:openMKShare:done: URL whose tail is the URL-encoded JSON of
        // the article's url and id.
        String share = "mc:openMKShare:done:" + URLEncoder.encode(
                new JSONObject().put("url", "https://promo.service.example/a/7.html").put("id", 7).toString(), "utf-8");

        // this device has no credentials yet: the server refuses, no share sheet
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, share);
        // A condition that never holds runs all 200 rounds of 25 ms, which gives the refused reply
        // about 5 s to arrive.
        BackendRule.idleMainUntil(() -> false);
        // Recorded after the refused attempt. The assertNull below shows that no dialog existed at
        // that point.
        Dialog before = ShadowDialog.getLatestDialog();
        backend.state().bindMailbox(backend.authorizeDevice("secret"), account.getEmail());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, share);
        // After authorization the same URL leads to a dialog, so the test waits until the latest
        // dialog differs from the recorded one.
        BackendRule.idleMainUntil(() -> ShadowDialog.getLatestDialog() != before);
        assertNull(before);
        assertTrue(ShadowDialog.getLatestDialog().getClass().getSimpleName().equals("ShareDialog"));
    }

    @Test
    public void aSplashConfiguredAtOneStartIsShownWithItsSkipButtonAtTheNext() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The two pictures are 4 and 3 bytes long, and the waits and assertions below check
        // against those sizes.
        backend.state().putObject("art/splash-3.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        backend.state().putObject("art/splash-3b.png", new byte[]{'G', 'I', 'F'});
        // Version 3 is enabled with mode 0, skip 1, delay 2, start and end 0, and two resource
        // entries that each hold one picture URL.
        backend.state().putStartPage("android", new JSONObject().put("version", 3).put("enable", 1).put("mode", 0)
                .put("skip", 1).put("delay", 2).put("start", 0).put("end", 0).put("resources", new JSONArray()
                        .put(new JSONArray().put(System.getProperty("lormerel.server") + "/art/splash-3.png"))
                        .put(new JSONArray().put(System.getProperty("lormerel.server") + "/art/splash-3b.png"))));
        // Downloaded pictures are stored in the welcome directory, each named by the MD5 of
        // version and index: 3_0 and 3_1.
        File image = new File(PathUtil.getInstance().getWelComeDir(app) + Md5Utils.getMd5("3_0"));
        File image2 = new File(PathUtil.getInstance().getWelComeDir(app) + Md5Utils.getMd5("3_1"));

        // the first start has no splash yet: it fetches the next one and each of its pictures
        WelcomeActivity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // No splash is stored yet, so the skip button stays hidden at the first start.
        assertEquals(View.GONE, first.findViewById(R.id.bt_time).getVisibility());
        BackendRule.idleMainUntil(() -> image.exists() && image2.length() == 3);
        assertEquals(4, image.length());
        assertEquals("GIF", new String(Files.readAllBytes(image2.toPath()), StandardCharsets.US_ASCII));

        // The second start shows the stored splash, and its skip button is visible.
        WelcomeActivity second = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View skip = second.findViewById(R.id.bt_time);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Skipping finishes the welcome screen and starts MainActivity.
        skip.performClick();
        BackendRule.idleMainUntil(second::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        // a start left with back during its countdown opens nothing when the countdown would have ended
        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Back is pressed and then the activity is torn down. The full wait covers the time the
        // countdown would have run.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        BackendRule.idleMainUntil(() -> false);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    /** A splash this version cannot show (no pictures listed, a mode it does not know) gives the normal start, which opens the next screen once though the start was left and taken up again, and none when it is left with back. */
    @Test
    public void aSplashItCannotShowGivesTheNormalStartWhichOpensTheNextScreenOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Version 5 has no resources key at all, so there is nothing to show.
        backend.state().putStartPage("android", new JSONObject().put("version", 5).put("enable", 1).put("mode", 0)
                .put("start", 0).put("end", 0));
        ActivityController<WelcomeActivity> first = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Waits until the fetched start page is saved in preferences, recognised by its version
        // text.
        BackendRule.idleMainUntil(() -> GlobalPreferences.getStartPage().contains("\"version\":5"));
        // Leaving and taking up the start again must not schedule a second opening. After 2 s
        // exactly one started activity is found and no second one follows.
        first.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(shadowOf(first.get()).getNextStartedActivity());
        assertNull(shadowOf(first.get()).getNextStartedActivity());

        WelcomeActivity second = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(shadowOf(second).getNextStartedActivity());

        // Written straight into preferences in the reply's shape, with result and data. Mode 2
        // with an empty resource list is another splash this version cannot show.
        GlobalPreferences.setStartPage(new JSONObject().put("result", 1).put("data", new JSONObject().put("version", 6)
                .put("enable", 1).put("mode", 2).put("resources", new JSONArray())).toString());
        WelcomeActivity third = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(shadowOf(third).getNextStartedActivity());

        // a start left with back before its delay opens nothing
        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Idling past the 2 s delay after back and destroy shows that nothing was opened.
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    /** The ads tab comes with the config fetched on opening the account, turns the screen as its page asks and goes with the setting. */
    @Test
    public void theAdsTabFollowsTheServerConfigAndTheSetting() throws Exception {
        backend.state().bindMailbox(backend.authorizeDevice("secret"), account.getEmail());
        String amb = System.getProperty("lormerel.server") + "/amb/home.html";
        account.setAmbUser(true);
        // The account is an amb user with this amb URL, and the server config names the same URL
        // for the tab.
        account.setAmbUrl(amb);
        // an earlier config closed the tab; the server opens it now
        account.setServerConfigAmbTabOpen(false);
        backend.state().putScript("lormerel_mk", new JSONObject().put("tab", new JSONObject().put("url", amb).put("open", true)));
        // The tab count without the ads tab. The fetched config adds one tab, which the wait below
        // looks for.
        int without = account.getMainTabMenuShowOrder().length();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = main.findViewById(R.id.main_tab_bar);
        BackendRule.idleMainUntil(() -> tabs.getChildCount() == without + 1);
        // The ads tab's button sits at the index of Account.AdTAG in the tab order, and its
        // fragment is tagged d.
        tabs.getChildAt(account.getMainTabMenuShowOrder().indexOf(Account.AdTAG)).performClick();
        AdvertiseFragment ads = (AdvertiseFragment) main.getSupportFragmentManager().findFragmentByTag("d");
        WebView page = ads.getView().findViewById(R.id.web_view);
        assertEquals(amb, shadowOf(page).getLastLoadedUrl());
        // The page asks to rotate through mc:rotateWebView:done: with isRotate set to 0, and the
        // main screen then requests landscape.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mc:rotateWebView:done:"
                + URLEncoder.encode("{\"isRotate\":0}", "utf-8"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        DispalyFragmentActivity other = AccountJobsTest.page(DisplayFragmentEnum.SETTING_OTHER, new Bundle());
        // Toggling the show-ad-tab setting removes the tab from the main screen that is already
        // open and from the account's tab order. The ads tab is no longer current afterwards.
        other.findViewById(R.id.layout_setting_is_show_ad_tab).performClick();
        BackendRule.idleMainUntil(() -> tabs.getChildCount() == without);
        assertEquals(without, tabs.getChildCount());
        assertEquals(-1, account.getMainTabMenuShowOrder().indexOf(Account.AdTAG));
        assertTrue(main.getCurrentTab() != Account.AdTAG);
    }
}
