/*
 * Shows a points-center web page inside a WebView and turns its mailto links into in-app
 * invitations. A caller starts it through gotoPointsCenter, which puts the device, password and
 * email into the Intent. onCreate reads them back and builds the page URL from them, then sets up
 * the views and the WebView and loads that URL. Back presses, the toolbar arrow and onResume all
 * work on the WebView's history, while the page clients keep the progress bar and title in step
 * with loading.
 */
package cn.lormerel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.ui.dialog.InviteDialog;

import org.apache.commons.lang3.StringUtils;

public class PointsCenterActivity extends BaseSwipeBackActivity {
    /**
     * These keys are shared by gotoPointsCenter, which writes the extras, and onCreate, which
     * reads them, so both must use the same constant.
     */
    private static final String BUNDLE_KEY_DEVICE  = "BUNDLE_KEY_DEVICE";
    private static final String BUNDLE_KEY_EMAIL   = "BUNDLE_KEY_EMAIL";
    private static final String BUNDLE_KEY_PASSWORD = "BUNDLE_KEY_PASSWORD";

    private Toolbar mToolbar;
    private TextView mTitleTextView;
    private TextView mRefreshTextView;
    private ProgressBar mProgressBar;
    private WebView mWebView;

    private String mDevice;
    private String mEmail;
    private String mPassword;
    /**
     * Set once in onCreate from the three extras and loaded only at start; later reloads reuse
     * whatever page is current.
     */
    private String mMainPageUrl;

    public static void gotoPointsCenter(Activity context, String device, String password, String email) {
        Intent intent = new Intent(context, PointsCenterActivity.class);
        intent.putExtra(BUNDLE_KEY_DEVICE, device);
        intent.putExtra(BUNDLE_KEY_PASSWORD, password);
        intent.putExtra(BUNDLE_KEY_EMAIL, email);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The toolbar arrow also calls this method, so both step back through web history before
        // the activity itself is closed.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh a sub page after returning, e.g. from the mail composer
        if (mWebView.canGoBack()) {
            new Handler().postDelayed(() -> mWebView.reload(), 2000);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBack();

        Intent intent = getIntent();
        if (intent != null) {
            mDevice = intent.getStringExtra(BUNDLE_KEY_DEVICE);
            mEmail = intent.getStringExtra(BUNDLE_KEY_EMAIL);
            mPassword = intent.getStringExtra(BUNDLE_KEY_PASSWORD);
        }
        // Each value is passed through Uri.encode so that characters such as & or = in a password
        // cannot split or add query parameters.
        mMainPageUrl = "https://api.points-center.example/home/user_points?d=" + Uri.encode(mDevice)
                + "&p=" + Uri.encode(mPassword) + "&e=" + Uri.encode(mEmail);
        setContentView(R.layout.activity_points_center);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
        mTitleTextView = (TextView) findViewById(R.id.title_tv);
        mRefreshTextView = (TextView) findViewById(R.id.refresh_tv);
        // Reloads the page currently shown, which may be a sub page rather than mMainPageUrl.
        mRefreshTextView.setOnClickListener(v -> mWebView.reload());
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The WebChromeClient reports progress from 0 to 100, so this maximum makes a value of 100
        // fill the bar.
        mProgressBar.setMax(100);

        mWebView = (WebView) findViewById(R.id.web_view);
        // Must run after mWebView is assigned, because configCookie passes it to
        // setAcceptThirdPartyCookies, and before loadUrl so the settings and cleared cookies apply
        // to the first request.
        configureWebview();
        mWebView.loadUrl(mMainPageUrl);
    }

    private void configCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
            // Lollipop and later clear cookies through removeAllCookies; removeAllCookie below is
            // called on every version, so older devices are cleared too.
            cookieManager.removeAllCookies(null);
        }
        cookieManager.removeAllCookie();
    }

    private void configureWebview() {
        configCookie();
        // Together with the cookie wipe, this makes each visit start with no stored session or
        // cached pages.
        mWebView.clearCache(true);
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        PackageManager pm = getPackageManager();
        boolean isSupportMultiTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);

        // Zoom buttons are shown only on devices without multitouch, where pinch zoom is not
        // available.
        mWebView.getSettings().setDisplayZoomControls(!isSupportMultiTouch);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                // mailto links invite the listed addresses, or open the invite dialog when none are given
                if (isCommandUrl(url)) {
                    String emails = url.substring(url.indexOf(":") + 1, url.indexOf("?type") < 0 ? url.length() : url.indexOf("?type"));
                    String[] inviteEmails = StringUtils.split(emails, ";");
                    if (inviteEmails != null && inviteEmails.length != 0) {
                        BaseActionManager.getInstance().actionMailTo(PointsCenterActivity.this,
                                inviteEmails, null, null, LormeRelApplication.getInstance().getString(R.string.invite_email_subject),
                                LormeRelApplication.getInstance().getString(R.string.invite_email_content), null, null);
                    } else {
                        // With no addresses in the link, the dialog is filled with the default
                        // account's email and nickname.
                        Account account = AccountManager.getInstance(PointsCenterActivity.this).getDefaultAccount();
                        InviteDialog.showInviteDialog(PointsCenterActivity.this, account.getEmail(), account.getNickName(), null, null);
                    }
                    // Returning true stops the WebView from loading the mailto URL itself; any
                    // other URL returns false and loads in place.
                    result = true;
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
                String title = view.getTitle();
                // A null title is replaced by an empty string so a page without a title clears the
                // previous one.
                if (title == null) {
                    title = "";
                }
                mTitleTextView.setText(title);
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
                // This sets the title as soon as it arrives, before onPageFinished sets it again.
                mTitleTextView.setText(title);
            }
        });
    }

    private boolean isCommandUrl(String url) {
        // Only mailto links count as commands; every other scheme is left to the WebView.
        return url.startsWith("mailto:");
    }

}
