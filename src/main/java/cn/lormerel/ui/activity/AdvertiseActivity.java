/*
 * Hosts a web page in a WebView inside a swipe-back screen. It loads either a URL passed in the
 * launch intent or the default account's ad conversation page with the account email appended
 * after the hash. Page loads drive a progress bar through the WebView and Chrome clients. Links
 * that McBridge recognises go to it instead of being loaded, and McBridge calls back into this
 * activity to open further pages, share an article or start a chat. The account is read once in
 * onCreate and is used by every callback.
 */
package cn.lormerel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lormerel.AdvertiseManager;
import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;

import com.umeng.analytics.MobclickAgent;

import org.apache.commons.lang3.StringUtils;

public class AdvertiseActivity extends BaseSwipeBackActivity implements McBridge.McBridgeImp {
    /**
     * Intent extra with the page to open; when it is absent or empty, the default ad page is used.
     */
    private static final String INTENT_EXTRA_URL = "advertise_page_url";

    public static void gotoAdvertisePage(Context context) {
        gotoAdvertisePage(context, null);
    }

    /**
     * Only a non-empty URL is stored, so passing null or an empty string opens the same default
     * page as the one-argument overload.
     */
    public static void gotoAdvertisePage(Context context, String url) {
        Intent intent = new Intent(context, AdvertiseActivity.class);
        if (StringUtils.isNotEmpty(url)) {
            intent.putExtra(INTENT_EXTRA_URL, url);
        }
        context.startActivity(intent);
    }

    /**
     * Produces the account's ad conversation URL followed by #email= and the account's email;
     * initData must have set mAccount first, or this throws.
     */
    private String mainUrl() {
        return mAccount.getAdConversationUrl() + "#email=" + mAccount.getEmail();
    }

    private Toolbar mToolbar;
    private TextView mTitleTextView;
    private TextView mRefreshTextView;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private McBridge mMcBridge;

    private Account mAccount;

    private void initData() {
        // Takes the default account from the application-wide AccountManager; onCreate runs this
        // before the bridge, the page or any callback can use mAccount.
        mAccount = AccountManager.getInstance(LormeRelApplication.getInstance()).getDefaultAccount();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBack();
        initData();
        mMcBridge = new McBridge(this);
        setContentView(R.layout.activity_advertise);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(v -> onBackPressed());
        }

        mTitleTextView = (TextView) findViewById(R.id.title_tv);
        mRefreshTextView = (TextView) findViewById(R.id.refresh_tv);
        // Reload repeats whatever page the WebView currently shows, which can differ from the
        // launch URL after navigation.
        mRefreshTextView.setOnClickListener(v -> mWebView.reload());

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Matches the 0 to 100 range that onProgressChanged reports.
        mProgressBar.setMax(100);

        mWebView = (WebView) findViewById(R.id.web_view);
        // Settings are applied before the first loadUrl, so the initial page already runs with
        // JavaScript and zoom enabled.
        configureWebview();

        String url = getIntent().getStringExtra(INTENT_EXTRA_URL);
        if (StringUtils.isEmpty(url)) {
            url = mainUrl();
        }
        mWebView.loadUrl(url);
    }

    private void configureWebview() {
        // Passing true also clears the disk cache, so the page is fetched again each time this
        // screen is created.
        mWebView.clearCache(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        boolean hasMultipleTouch = false;
        {
            PackageManager pm = getPackageManager();
            // True when the device reports multitouch or distinct fake-touch multitouch, which the
            // next line uses to decide whether on-screen zoom buttons are shown.
            hasMultipleTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ||
                    pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);
        }

        // Zoom buttons only when pinch-zoom is not available
        mWebView.getSettings().setDisplayZoomControls(!hasMultipleTouch);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                // Returning true tells the WebView that the host handled the URL, so bridge URLs
                // never navigate; every other URL returns false and loads normally.
                if (McBridge.isMcFunctionUrl(url)) {
                    handled = true;
                    mMcBridge.executeMcFunction(url);
                }
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar is shown on every page start and hidden on finish, so a reload or a
                // followed link shows it again.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

        });

    }

    /*****************************McBridge implementation ******************************/
    @Override
    public void openUrl(String url) {
        // Opens a new instance of this screen instead of navigating the current WebView, appending
        // #email= and the account email so the new page receives the address as the default page
        // does.
        AdvertiseActivity.gotoAdvertisePage(AdvertiseActivity.this, url + "#email=" + mAccount.getEmail());
    }

    @Override
    public void openShare(String url, int articleId) {
        // Records a share analytics event before handing the URL, the article id and the current
        // account to AdvertiseManager.
        MobclickAgent.onEvent(this, "share_amb");
        AdvertiseManager.getInstance(LormeRelApplication.getInstance()).shareArticle(AdvertiseActivity.this, mAccount, url, articleId);
    }

    @Override
    public void openChat(String waiterEmail) {
        // Starts a chat from the default account with a single participant, the given email
        // address.
        BaseActionManager.getInstance().createChatting(AdvertiseActivity.this, mAccount.getUuid(), new String[]{waiterEmail}, null);
    }

    @Override
    public void loadUrl(String url) {

    }

    @Override
    public String getWorkSpaceToken() {
        return null;
    }

    @Override
    public void rotateWindow(int orientation) {

    }

    @Override
    public void authExpire() {

    }
}
