/*
 * Runs a web login for a webmail provider inside a WebView and turns the client authorization code
 * it yields into a mail account login. onCreate picks the login page from the email suffix and
 * registers JsToJava under the name stub. After each page load, onPageFinished injects an asset
 * script and calls page functions that fill in the email. When navigation reaches the mailbox main
 * page, shouldOverrideUrlLoading takes its sid parameter and loads the authorization-code settings
 * page instead. Page scripts then report progress and the code through the stub, and login hands
 * email and code to MailManager, ending in the main screen or a reload of the login page.
 */
package cn.lormerel.ui.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.LoginHelper;
import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.contact.utils.StringUtil;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.model.MailAccount;

import com.tencent.mars.xlog.Log;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class NetEaseLoginActivity extends Activity {
    public static final String INTENT_KEY_EMAIL = "intent_key_email";
    private static final String TAG = "NetEaseLoginActivity";
    private WebView mWebView;
    private JsToJava mStub;
    /**
     * Authorization code last reported by the page through jsMethodGetAuthCode; login sends it as
     * the account password.
     */
    private String mAuthCode;
    /**
     * Built by authCodeLogin and kept so loginSuccess can hand it to LoginHelper together with the
     * account MailManager returns.
     */
    private Account mAccount;
    private MailManager mMailManager;
    /**
     * Normalized to empty in onCreate when the intent has no extra, so the endsWith checks never
     * see null; jsMethodUpdateMail can replace it with the address the user typed.
     */
    private String mEmail = "";
    /**
     * Set when the main-page redirect is first intercepted, so the settings page is loaded once
     * per attempt; authCodeLoginFail clears it again.
     */
    boolean loginSuccessFlag; //获取sid的标志
    private Toolbar mToolbar;
    private TextView mHelperTextView;

    private RelativeLayout mTipBar;
    private TextView mTipBarTextView;
    private Button mTipBarButton;
    /**
     * Decides what the tip bar button does; only jsMethodTipHaveSetAuthCode and
     * jsMethodTipOpenServiceLogin set it.
     */
    private TipBarStatus mTipBarStatus;
    /**
     * Domain family chosen by getLoginPage from the email suffix; jsMethodUpdateMail appends the
     * matching domain to a typed prefix.
     */
    private NETEASE_TYPE mMailType;

    private enum TipBarStatus {
        Reset_AuthCode, Login
    }

    enum NETEASE_TYPE {
        MAIL_163, MAIL_YEAH, MAIL_126
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics event for entering this screen; the same event-plus-log pair marks each later
        // step of the flow.
        MobclickAgent.onEvent(LormeRelApplication.getInstance(), "netease_auth_ent");
        Log.i(TAG, "%s", "进入网易授权页面");
        if (getIntent() != null) {
            mEmail = getIntent().getStringExtra(INTENT_KEY_EMAIL);
        }
        if (mEmail == null) {
            mEmail = "";
        }
        mMailManager = MailManager.getInstance(NetEaseLoginActivity.this);
        setContentView(R.layout.activity_netease_login);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(v -> {
                NetEaseLoginActivity.this.finish();

            });
        }
        mHelperTextView = (TextView) findViewById(R.id.lormerel_helper_tv);
        mHelperTextView.setOnClickListener(view -> {
            LoginHelper.loginHelper(this, mEmail);
        });
        // configureWebview needs mWebView assigned first, because configCookie binds third-party
        // cookie acceptance to this view; the bridge is added before loadUrl so the first page can
        // already reach stub.
        mWebView = (WebView) findViewById(R.id.web_view);
        configureWebview();
        mStub = new JsToJava();
        mWebView.addJavascriptInterface(mStub, "stub");
        mWebView.loadUrl(getLoginPage());
        initTipBar();
    }

    private void initTipBar() {
        mTipBar = (RelativeLayout) findViewById(R.id.top_wrapper_rl);
        mTipBarTextView = (TextView) findViewById(R.id.top_hint_tv);
        mTipBarButton = (Button) findViewById(R.id.top_btn);
        mTipBarButton.setOnClickListener(v -> {
            // Reset_AuthCode asks the page to reset the code and switches the bar to the SMS-code
            // prompt, which hides the button; Login retries the account login with the stored
            // email and code.
            switch (mTipBarStatus) {
                case Reset_AuthCode:
                    mWebView.loadUrl("javascript:resetAuthCode();");
                    mStub.jsMethodTipEnterMsgCode();
                    break;
                case Login:
                    login();
                    break;
                default:
                    break;
            }
        });
    }

    private void configureWebview() {
        configCookie();
        mWebView.clearCache(true);

        WebSettings webSettings = mWebView.getSettings();
        // 设置支持javascript脚本
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        //设置可以缩放
        boolean supportMultiTouch;
        PackageManager pm = getPackageManager();
        // Pinch zoom covers multitouch devices, so the on-screen zoom buttons are shown only when
        // neither multitouch feature is present.
        supportMultiTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);
        mWebView.getSettings().setDisplayZoomControls(!supportMultiTouch);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Main-page URLs are intercepted and never loaded. On the first one, the sid query
                // value fills the settings page URL: a redirect carrying sid=abc loads the
                // settings page with sid abc and uid mEmail. Later main-page redirects are
                // swallowed while the flag stays set.
                if (isLoginSuccessPage(url)) {
                    if (!loginSuccessFlag) {
                        loginSuccessFlag = true;
                        Map<String, String> paramMap = urlParam(url);
                        String sid = paramMap.get("sid");
                        String settingPageUrl = String.format(getSettingPageFormatUrl(), sid, mEmail);
                        mWebView.loadUrl(settingPageUrl);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //填充輸入信箱欄
                String js = getJs();
                mWebView.loadUrl("javascript:" + js);
                mWebView.loadUrl("javascript:gotoMobileLoginPage();");
                mWebView.loadUrl("javascript:addWebLoginBtnListener();");
                mWebView.loadUrl("javascript:addAuthCodeSubmitBtnListener();");
                if (mEmail.endsWith("163.com")) {
                    mWebView.loadUrl("javascript:insertEmail163('" + StringUtil.getEmailPrefix(mEmail) + "');");
                } else {
                    mWebView.loadUrl("javascript:insertEmailYeah126('" + StringUtil.getEmailPrefix(mEmail) + "');");
                }
                // Only the settings page gets initConfigPage, together with the analytics event
                // for reaching it.
                if (url.startsWith("https://config.mail")) {
                    MobclickAgent.onEvent(LormeRelApplication.getInstance(), "netease_auth_con");
                    Log.i(TAG, "%s", "网易授权进入设置页面");
                    mWebView.loadUrl("javascript:initConfigPage();");
                }

            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

    }

    /**
     * Returns a format string with two %s slots, which shouldOverrideUrlLoading fills with sid and
     * then mEmail as uid. Suffixes are tested in the same order as getLoginPage, and an unknown
     * suffix falls back to the first domain's page.
     */
    private String getSettingPageFormatUrl() {

        String url;
        if (mEmail.endsWith("163.com")) {
            url = "https://config.mail.163.com/settings/freeAuthCodeIndex.jsp?sid=%s&uid=%s&host=mail.163.com&ver=js6&fontface=yahei&style=7&skin=skyblue&color=064977";
        } else if (mEmail.endsWith("yeah.net")) {
            url = "https://config.mail.yeah.net/settings/freeAuthCodeIndex.jsp?sid=%s&uid=%s&host=mail.yeah.net&ver=js6&fontface=yahei&style=9&skin=seablue&color=064977";
        } else if (mEmail.endsWith("126.com")) {
            url = "https://config.mail.126.com/settings/freeAuthCodeIndex.jsp?sid=%s&uid=%s&host=mail.126.com&ver=js6&fontface=yahei&style=7&skin=freshgreen&color=138144";
        } else {
            url = "https://config.mail.163.com/settings/freeAuthCodeIndex.jsp?sid=%s&uid=%s&host=mail.163.com&ver=js6&fontface=yahei&style=7&skin=skyblue&color=064977";
        }
        return url;
    }

    /**
     * Sets mMailType as a side effect, so jsMethodUpdateMail uses the domain of the page actually
     * loaded; an unknown or empty suffix gets the same page and type as the first domain.
     */
    private String getLoginPage() {
        String loginUrl;
        if (mEmail == null) {
            mMailType = NETEASE_TYPE.MAIL_163;
            loginUrl = "https://smart.mail.163.com/?dv=smart";
        } else {
            if (mEmail.endsWith("163.com")) {
                mMailType = NETEASE_TYPE.MAIL_163;
                loginUrl = "https://smart.mail.163.com/?dv=smart";
            } else if (mEmail.endsWith("yeah.net")) {
                mMailType = NETEASE_TYPE.MAIL_YEAH;
                loginUrl = "https://smart.mail.yeah.net";
            } else if (mEmail.endsWith("126.com")) {
                mMailType = NETEASE_TYPE.MAIL_126;
                loginUrl = "https://smart.mail.126.com/?dv=smart";
            } else {
                mMailType = NETEASE_TYPE.MAIL_163;
                loginUrl = "https://smart.mail.163.com/?dv=smart";
            }
        }
        return loginUrl;
    }

    /**
     * Prefix match on the mailbox main page of each of the three domains, so query parameters such
     * as sid do not affect the test.
     */
    private boolean isLoginSuccessPage(String url) {
        return url.startsWith("https://mail.163.com/m/main.jsp") || url.startsWith("https://mail.yeah.net/m/main.jsp") || url.startsWith("https://mail.126.com/m/main.jsp");
    }

    private void login() {
        // Uses whatever email and code the page reported last; both can change between calls
        // through jsMethodUpdateMail and jsMethodGetAuthCode.
        authCodeLogin(mEmail, mAuthCode);
    }

    private void configCookie() {
        // Clears stored cookies before the first page loads, so the login starts without an
        // earlier session. On Lollipop and later it also accepts third-party cookies for this
        // WebView and uses the newer removal call, while the older removeAllCookie runs on every
        // version.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
            cookieManager.removeAllCookies(null);
        }
        cookieManager.removeAllCookie();
    }

    /**
     * 获取js
     */
    private String getJs() {
        // Returns the asset's text, or an empty string if opening or reading fails; in that case
        // onPageFinished injects an empty script.
        String strJs = "";
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open("netease_login.js");
            strJs = IOUtils.toString(inputStream);
        } catch (Exception ex) {

        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return strJs;
    }

    /**
     * Splits everything after the first '?' on '&' and then on '=': for main.jsp?sid=abc&x=1 the
     * map is {sid=abc, x=1}. Without a '?', indexOf gives -1 and substring starts at 0, so the
     * whole URL is parsed. A pair with no '=' throws inside the loop, and the map keeps only the
     * pairs before it. For a=b=c only b is stored under a.
     */
    public Map<String, String> urlParam(String mUrl) {
        Map<String, String> retMap = new HashMap<String, String>();
        try {
            mUrl = mUrl.substring(mUrl.indexOf("?") + 1);
            String[] urlarr = mUrl.split("&");
            int mLength = urlarr.length;
            String[] obj = null;
            for (int i = 0; i < mLength; i++) {
                obj = urlarr[i].split("=");
                retMap.put(obj[0], obj[1]);
            }
        } catch (Exception ex) {
        }
        return retMap;
    }

    /**
     * 授权码登录
     */
    private void authCodeLogin(final String email, String authCode) {
        MobclickAgent.onEvent(LormeRelApplication.getInstance(), "netease_auth_try_login");
        Log.i(TAG, "%s", "网易授权登入尝试");
        // The authorization code goes in as the account password. The controller callbacks route
        // the server settings lookup to LoginHelper and the result to loginSuccess or
        // authCodeLoginFail.
        mAccount = new Account(NetEaseLoginActivity.this, email);
        mAccount.setPassword(authCode);
        mMailManager.login(mAccount, new MailManager.LoginProcessController() {
            @Override
            public void setImapSmtpSetting(MailAccount mailAccountLoginTemp) {
                LoginHelper.fetchServerSetting(mailAccountLoginTemp);
            }

            @Override
            public void onLoginSuccess(MailAccount mailAccountLoginTemp) {
                loginSuccess(mailAccountLoginTemp);
            }

            @Override
            public void onLoginFail(MailAccount mailAccountLoginTemp) {
                authCodeLoginFail();
            }
        });
    }

    private void loginSuccess(MailAccount mailAccountLoginTemp) {
        MobclickAgent.onEvent(LormeRelApplication.getInstance(), "netease_auth_login_success");
        Log.i(TAG, "%s", "网易授权登入成功");
        // Registers the account through LoginHelper, then opens the main screen and closes this
        // one.
        LoginHelper.accountLoginSuccess(mailAccountLoginTemp, mAccount);
        MainActivity.actionMain(NetEaseLoginActivity.this, true);
        NetEaseLoginActivity.this.finish();
    }

    private void authCodeLoginFail() {
        MobclickAgent.onEvent(LormeRelApplication.getInstance(), "netease_auth_login_fail");
        Log.i(TAG, "%s", "网易授权登入失败");
        // Clearing the flag lets the next main-page redirect load the settings page again; the
        // reset and the reload are posted to the UI thread because they touch the WebView.
        runOnUiThread(() -> {
            loginSuccessFlag = false;
            mWebView.loadUrl(NetEaseLoginActivity.this.getLoginPage());
        });
    }

    /**
     * Bridge object exposed to page scripts as stub. The four tip methods post their view changes
     * with runOnUiThread because bridge calls arrive on a WebView background thread; the other
     * three only set fields or start login.
     */
    private class JsToJava {

        @JavascriptInterface
        public void jsMethodTipHaveSetAuthCode() {
            runOnUiThread(() -> {
                // Switches the label to reset-code mode; button visibility is not changed here, so
                // it stays as earlier callbacks left it.
                mTipBar.setVisibility(View.VISIBLE);
                mTipBarTextView.setText(R.string.netease_login_tipbar_havesetauthcode);
                mTipBarButton.setText(R.string.netease_login_tipbar_btn_resetauthcode);
                mTipBarStatus = TipBarStatus.Reset_AuthCode;
            });
        }

        @JavascriptInterface
        public void jsMethodTipEnterMsgCode() {
            // Shows the SMS code prompt and hides the button; the Reset_AuthCode button click also
            // leads here.
            runOnUiThread(() -> {
                mTipBar.setVisibility(View.VISIBLE);
                mTipBarTextView.setText(R.string.netease_login_tipbar_inputmsgcode);
                mTipBarButton.setVisibility(View.GONE);
                MobclickAgent.onEvent(LormeRelApplication.getInstance(), "netease_auth_sms");
                Log.i(TAG, "%s", "网易授权需要输入短信验证");
            });
        }

        @JavascriptInterface
        public void jsMethodTipSetClientAuthCode() {
            runOnUiThread(() -> {
                mTipBar.setVisibility(View.VISIBLE);
                mTipBarTextView.setText(R.string.netease_login_tipbar_setauthcode);
                mTipBarButton.setVisibility(View.GONE);
                MobclickAgent.onEvent(LormeRelApplication.getInstance(), "netease_auth_ecode");
                Log.i(TAG, "%s", "网易授权提示输入授权码");
            });
        }

        @JavascriptInterface
        public void jsMethodTipOpenServiceLogin() {
            runOnUiThread(() -> {
                mTipBar.setVisibility(View.VISIBLE);
                mTipBarTextView.setText(R.string.netease_login_tipbar_login);
                mTipBarButton.setText(R.string.netease_login_tipbar_btn_login);
                mTipBarButton.setVisibility(View.VISIBLE);
                mTipBarStatus = TipBarStatus.Login;
            });
        }

        @JavascriptInterface
        public void jsMethodGetAuthCode(String authCode) {
            mAuthCode = authCode;
        }

        @JavascriptInterface
        public void jsMethodLogin() {
            login();
        }

        @JavascriptInterface
        public void jsMethodUpdateMail(String inputMailPrefix) {
            // Rebuilds the full address from the prefix typed in the page and the domain of the
            // loaded page, so later suffix checks and the login use that address.
            switch (mMailType) {
                case MAIL_163:
                    mEmail = inputMailPrefix + "@163.com";
                    break;
                case MAIL_YEAH:
                    mEmail = inputMailPrefix + "@yeah.net";
                    break;
                case MAIL_126:
                    mEmail = inputMailPrefix + "@126.com";
                    break;
                default:
                    break;
            }
        }
    }
}
