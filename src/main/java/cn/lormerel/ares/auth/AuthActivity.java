/*
 * Hosts the Google sign-in page in an embedded WebView and hands the resulting authorization
 * result back to the AppAuth library. The activity is started in two ways. One is with an https
 * accounts.google.com authorization URI as data, which it loads through the relay proxy. The other
 * is with the result extras from AuthApi's PendingIntents, which it routes to AuthApi's response
 * or exception handlers. While pages load, a JavaScript bridge reads the page's email-display
 * element and passes the first email-like match to AuthApi. A redirect to the app's own scheme, or
 * the title of the out-of-band approval page, becomes a URI sent to
 * AuthorizationManagementActivity.
 */
package cn.lormerel.ares.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationResponse;

public class AuthActivity extends AppCompatActivity {

    private static final String TAG = AuthActivity.class.getSimpleName();

    private TextView mRefreshTextView;
    private TextView mTitleTextView;
    private ProgressBar mProgressBar;
    private RelativeLayout mHintLayout;
    private TextView mHintTextView;
    private WebView mWebView;
    private Toolbar mToolbar;

    private static final String USER_AGENT = "LormeRel";
    private static final String PROXY_SERVER = "relay.example";
    private static final int PROXY_PORT = 9003;

    private AuthApi mAuthApi;
    private Pattern mEmailPattern;
    /**
     * Written on the UI thread in onPageStarted and read from the JavaScript bridge, which runs on
     * a WebView background thread; volatile makes the latest write visible there.
     */
    private volatile String mCurrentPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        mAuthApi = AuthApi.getInstance(this);
        mEmailPattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUserAgentString(USER_AGENT);// 设置webview user agent
        webSettings.setJavaScriptEnabled(true);// 设置支持 javascript
        webSettings.setSupportZoom(false); // 不支持缩放
        webSettings.setDisplayZoomControls(false); // 隐藏控件
        webSettings.setUseWideViewPort(false); // 不使用大视图模式
        webSettings.setLoadWithOverviewMode(true); // 以概览模式加载网页

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isAuthRedirectUrl = false;
                String applicationId = getPackageName();
                // AuthApi builds the client redirect URI as the package name, a colon and
                // "/oauth2redirect", so any URL with that prefix is the authorization redirect and
                // goes to AppAuth instead of being loaded.
                if (url != null && url.startsWith(applicationId + ":")) {
                    processAuthResponse(url);
                    isAuthRedirectUrl = true;
                    mHintTextView.setText(R.string.mc_auth_authenticating);
                    mHintLayout.setVisibility(View.VISIBLE);
                    mTitleTextView.setText(R.string.mc_auth_title);
                } else {
                    // Every other URL is loaded in this same WebView and true is returned, so
                    // navigation stays inside the activity rather than going to another app.
                    mWebView.loadUrl(url);
                    return true;
                }
                // Reached only from the redirect branch, where the flag was set to true.
                return isAuthRedirectUrl;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Kept so the JavaScript bridge can check the scheme and host of the page it is
                // reading.
                mCurrentPageUrl = url;
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The out-of-band server flow ends on this approval page, whose title carries the
                // result, so the title is parsed here instead of running the email script.
                if (url != null && url.startsWith("https://accounts.google.com/o/oauth2/approval?")) {
                    processServerAuthResponse(mWebView.getTitle());
                    mHintTextView.setText(R.string.mc_auth_authenticating);
                    mHintLayout.setVisibility(View.VISIBLE);
                    mTitleTextView.setText(R.string.mc_auth_title);
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // Sends the innerHTML of the element with id email-display to the bridge; if
                    // the page has no such element, getElementById returns null, the script throws
                    // and the bridge is not called.
                    mWebView.loadUrl("javascript:window.mc_js_interface.onPageFinished(document." +
                            "getElementById('email-display').innerHTML);"
                    );
                }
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
                if (title == null || title.length() == 0) {
                    title = getString(R.string.mc_auth_title);
                }
                mTitleTextView.setText(title);
                // A new page title also hides the "authenticating" hint that the redirect branches
                // show.
                mHintLayout.setVisibility(View.GONE);
            }
        });

        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onPageFinished(String htmlText) {
                // Text is scanned only while the last started page is https on exactly
                // accounts.google.com; a null text is ignored.
                if (!isTrustedPage(mCurrentPageUrl) || htmlText == null) {
                    return;
                }
                Matcher matcher = mEmailPattern.matcher(htmlText);
                // find() takes the first match only, so a page listing several addresses reports
                // the earliest.
                if (matcher.find()) {
                    mAuthApi.authEmail(matcher.group());
                }
            }
        }, "mc_js_interface");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mRefreshTextView = (TextView) findViewById(R.id.textview_refresh);
        mRefreshTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });
        // These views are used by the WebView callbacks, so they are looked up before
        // processIntent(), which may start a load.
        mTitleTextView = (TextView) findViewById(R.id.textview_title);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mHintLayout = (RelativeLayout) findViewById(R.id.layout_hint);
        mHintTextView = (TextView) findViewById(R.id.textview_hint);

        processIntent();
    }

    private static boolean isTrustedPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // The host must equal accounts.google.com exactly, so a subdomain such as
        // x.accounts.google.com does not pass.
        return "https".equals(uri.getScheme()) && "accounts.google.com".equals(uri.getHost());
    }

    private void processAuthResponse(String redirectUrl) {
        Uri uri = Uri.parse(redirectUrl);
        startActivity(AuthorizationManagementActivity.createResponseHandlingIntent(this, uri));
    }

    private void processServerAuthResponse(String pageTitle) {
        if (pageTitle == null || pageTitle.length() == 0) {
            return;
        }
        // Every space becomes "?", so a title such as "Success state=s&code=c" parses as
        // "Success?state=s&code=c", whose query then holds the parameters AppAuth reads.
        Uri uri = Uri.parse(pageTitle.replaceAll(" ", "?"));
        startActivity(AuthorizationManagementActivity.createResponseHandlingIntent(this, uri));
    }

    private void processIntent() {
        Intent intent = getIntent();
        // The success-flag extra is set only on the PendingIntents AuthApi builds, so its presence
        // marks a returning result; without it this is the first launch with the authorization
        // URI.
        if (intent.hasExtra(AuthApi.EXTRA_IS_AUTH_SUCCESS)) {
            enableProxy(false);
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
            AuthorizationException ex = AuthorizationException.fromIntent(intent);
            // Success needs a parsed response, no exception and a true flag; otherwise the failure
            // path runs, where ex may be null and AuthApi then reports "AUTH FAILED".
            if (resp != null && ex == null && intent.getBooleanExtra(AuthApi.EXTRA_IS_AUTH_SUCCESS, false)) {
                // The server stage finishes at once because serverAuthResponse() starts the client
                // stage itself. The client stage stays open until AuthApi's token callback
                // finishes this activity.
                if (intent.getBooleanExtra(AuthApi.EXTRA_IS_SERVER_AUTH, false)) {
                    mAuthApi.serverAuthResponse(this, resp);
                    finish();
                } else {
                    mAuthApi.authResponse(this, resp);
                }
            } else {
                mAuthApi.authException(this, ex);
                finish();
            }
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                // Only the exact Google authorization endpoint path is loaded; any other data URI
                // closes the activity, and a launch with no data leaves it open on an empty
                // WebView.
                if (("https".equals(uri.getScheme()))
                        && "accounts.google.com".equals(uri.getHost()) && "/o/oauth2/v2/auth".equals(uri.getPath())) {
                    enableProxy(true);
                    mWebView.loadUrl(uri.toString());
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * 代理
     */
    public void enableProxy(boolean enable) {
        // Enabling routes the WebView through the same relay host and port that AuthApi uses for
        // its own connections; disabling passes the same application class name to undo it.
        if (enable) {
            SettingProxy.setProxy(mWebView, PROXY_SERVER, PROXY_PORT, getPackageName() +
                    ".LormeRelTinkerApplication");
        } else {
            SettingProxy.revertBackProxy(mWebView, getPackageName() + ".LormeRelTinkerApplication");
        }
    }
}
