/*
 * Hosts a WebView screen whose subclasses supply the title and a refresh action, and start loading
 * through getUrl or postUrl. onCreate inflates the layout, wires the toolbar and refresh clicks,
 * and sets up the WebView with JavaScript, zoom and two inner clients. The view client shows the
 * progress bar and loading hint while a page loads and hides them when it finishes. It then
 * injects a script that hooks a page button to the "local_obj" bridge. That bridge calls
 * fullScreenTranslate, which flips a full-screen flag, the toolbar and the requested orientation,
 * and onConfigurationChanged then sets the window's full-screen flags to match.
 */
package cn.lormerel.ares.framework.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.util.ToastUtil;

/**
 * Subclasses implement refresh, which the refresh text view triggers, and getWebViewTitle, which
 * is read once during onCreate.
 */
public abstract class WebViewActivity extends BaseSwipeBackActivity {
    private WebView mWebView;
    private TextView mRefreshTextView;
    private TextView mTitleTextView;
    private ProgressBar mProgressBar;
    private InsideWebViewClient mInsideWebViewClient;
    private InsideWebChromeClient mInsideWebChromeClient;
    private RelativeLayout mLoadingHintRelativeLayout;
    private Toolbar mToolbar;
    /**
     * Starts false and is flipped by every fullScreenTranslate call.
     */
    private boolean mFullScreen;
    private FrameLayout mWrapperFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        setSwipeBack();
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != mToolbar) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        mWebView = (WebView) findViewById(R.id.web_view);
        mRefreshTextView = (TextView) findViewById(R.id.refresh_tv);
        // Needs mWebView, so it runs after the lookup above and before the remaining views are
        // found.
        configureWebview();
        mRefreshTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refresh();
            }
        });
        mTitleTextView = (TextView) findViewById(R.id.title_tv);
        // Called during onCreate, so a subclass must be able to answer before its own onCreate
        // code after super has run.
        mTitleTextView.setText(getWebViewTitle());
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBar.setMax(100);
        mLoadingHintRelativeLayout = (RelativeLayout) findViewById(R.id.loading_hint_rl);
        mWrapperFrameLayout = (FrameLayout) findViewById(R.id.wrapper_fl);
    }

    /**
     * Shows the progress bar and loading hint before loading, and onPageFinished hides them again.
     * It uses views assigned in onCreate, so it can only be called after onCreate.
     */
    protected void getUrl(String url) {
        mProgressBar.setVisibility(View.VISIBLE);
        mLoadingHintRelativeLayout.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
    }

    /**
     * Works like getUrl but sends param as the POST body.
     */
    protected void postUrl(String url, byte param[]) {
        mProgressBar.setVisibility(View.VISIBLE);
        mLoadingHintRelativeLayout.setVisibility(View.VISIBLE);
        mWebView.postUrl(url, param);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void configureWebview() {
        boolean isSupportMultiTouch = false;
        // Passing true also removes cached files on disk, so the screen starts without cached
        // pages.
        mWebView.clearCache(true);
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        PackageManager pm = getPackageManager();
        boolean hasMultiTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                ||pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);
        isSupportMultiTouch = hasMultiTouch;
        // On-screen zoom buttons are shown only when the device reports neither multi-touch
        // feature, since pinch zoom covers the rest.
        mWebView.getSettings().setDisplayZoomControls(isSupportMultiTouch ? false : true);
        mInsideWebViewClient = new InsideWebViewClient();
        mInsideWebChromeClient = new InsideWebChromeClient();
        mWebView.setWebViewClient(mInsideWebViewClient);
        mWebView.setWebChromeClient(mInsideWebChromeClient);
        // Exposed to page scripts as "local_obj"; the injected click handler calls playing()
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void playing() {
                fullScreenTranslate();
            }
        }, "local_obj");
    }

    /**
     * Flips mFullScreen and then acts on the current orientation. In portrait it hides the toolbar
     * and requests landscape, whichever way the flag went. In landscape, a flag going from true to
     * false shows the toolbar and requests portrait, while false to true only hides the toolbar.
     * Example: the first tap in portrait sets the flag true and turns to landscape, and a second
     * tap there sets it false and turns back to portrait.
     */
    public void fullScreenTranslate() {
        if (mFullScreen) {
            mFullScreen = !mFullScreen;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The JavaScript bridge calls in off the main thread, so toolbar changes are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToolbar.setVisibility(View.GONE);
                    }
                });
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToolbar.setVisibility(View.VISIBLE);
                    }
                });
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            mFullScreen = !mFullScreen;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToolbar.setVisibility(View.GONE);
                    }
                });
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToolbar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void clearWebViewCache() {
        // Removes every cookie through CookieManager and leaves the WebView's page cache in place.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait brings the status bar back, and landscape hides it, so a turn requested by
        // fullScreenTranslate also toggles the window between normal and full-screen.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and resumed together with the activity.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity still holds it.
        mWebView.destroy();
        super.onDestroy();
    }

    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("alipays://platformapi")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else ToastUtil.toast(R.string.error_alipay_not_found);
                return true;
            } else view.loadUrl(url);
            return true;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
            mLoadingHintRelativeLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
            mLoadingHintRelativeLayout.setVisibility(View.GONE);
            // Runs the script from fullScreenByJs. For pages that don't match, the script is just
            // "javascript:" and does nothing.
            view.loadUrl(fullScreenByJs(url));
        }
    }

    private class InsideWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100, matching the max set in onCreate.
            mProgressBar.setProgress(newProgress);
        }
    }

    /**
     * Builds a javascript: URL that adds a click listener to the first element with the class
     * referParser returns, and the listener calls local_obj.playing(). Example: a bilibili URL
     * yields
     * "javascript:document.getElementsByClassName('icon-widescreen')[0].addEventListener('click',function(){local_obj.playing();return
     * false;});", and any other URL yields just "javascript:".
     */
    public static String fullScreenByJs(String url) {
        String referParser = referParser(url);
        StringBuilder builder = new StringBuilder();
        String jsPrefix = "javascript:";
        builder.append(jsPrefix);
        if (referParser != null) {
            builder.append("document.getElementsByClassName('")
                    .append(referParser(url))
                    .append("')")
                    .append("[0].addEventListener('")
                    .append("click")
                    .append("',")
                    .append("function(){local_obj.playing();return false;});");
        }
        return builder.toString();
    }

    /**
     * Maps a page URL to the class name of its full-screen button. Only URLs containing "bilibili"
     * match, and a null url throws.
     */
    public static String referParser(String url) {
        if (url.contains("bilibili")) return "icon-widescreen";
        return null;
    }

    protected abstract void refresh();

    protected abstract String getWebViewTitle();
}
