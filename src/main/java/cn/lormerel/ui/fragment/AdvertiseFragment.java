/*
 * Shows a web page in a WebView that is either the account's advertise-tab URL or, for accounts
 * where isAmbUser() is true, its AMB URL. onCreateView reads the default account, wires the views
 * and the WebView clients, loads the right URL, and registers for EventBus events that reload it
 * after an account change or a refresh hint. The WebViewClient tracks load state in mWebViewState
 * and successLoadedOnece, and drives the loading layout and progress bar. URLs that McBridge
 * recognises are handed to the bridge instead of being loaded, and this fragment serves that
 * bridge's callbacks.
 */
package cn.lormerel.ui.fragment;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.model.event.NotificationMayRefreshAdvertiseTab;
import cn.lormerel.ares.framework.model.event.NotificationRotateWindow;
import cn.lormerel.ares.framework.view.MyLoadingLayout;
import cn.lormerel.ares.framework.view.webview.WebViewState;
import cn.lormerel.model.event.NoticeAccountChange;
import cn.lormerel.ui.activity.AdvertiseActivity;
import cn.lormerel.ui.activity.McBridge;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdvertiseFragment extends Fragment implements McBridge.McBridgeImp {
    /**
     * Default account, read again by initData on every account change; every URL and bridge
     * callback below reads it.
     */
    private Account mAccount;

    /**
     * Which of the account's two URLs is showing; only AMB users ever switch between the two
     * values.
     */
    enum ContentType{
        ADVERTISE,
        AMB;
    }

    private MyLoadingLayout mLoadingLayout;
    private WebView mWebView;
    private View mContentView;
    private WebViewState mWebViewState;
    private ProgressBar mProgressBar;
    private McBridge mMcBridge;

    private ChatController mChatController;
    /**
     * Reset to false by initData and set true when a main-frame load finishes without an error;
     * while false, a refresh event reloads the page.
     */
    private boolean successLoadedOnece;

    private ContentType mContentType;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration happens in onCreateView, which skips it when this subscriber is already
        // registered; EventBus rejects a second register of the same subscriber.
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run first: loadSuitUrl below reads mAccount, which initData sets.
        initData();
        mContentView = inflater.inflate(R.layout.fragment_ad, container, false);
        mWebView = (WebView) mContentView.findViewById(R.id.web_view);
        mLoadingLayout = (MyLoadingLayout) mContentView.findViewById(R.id.layout_loading);
        mProgressBar = (ProgressBar) mContentView.findViewById(R.id.progress_bar);
        mMcBridge = new McBridge(this);

        // Tapping the loading layout retries by reloading the current page.
        mLoadingLayout.setOnLayoutClickListener(v -> mWebView.reload());

        // The clients are installed before the first load so its start, finish and error callbacks
        // are seen, and the bridge they use already exists.
        configureWebview();
        loadSuitUrl();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return mContentView;
    }

    /**
     * Does nothing for accounts that are not AMB users. Otherwise it flips the type and loads the
     * matching URL: showing AMB gives ADVERTISE with getAdvertiseTabUrl(), and any other state
     * gives AMB with getAmbUrl().
     */
    public void toggleContent(){
        if (mAccount.isAmbUser()) {
            String url;
            if (mContentType == ContentType.AMB) {
                mContentType = ContentType.ADVERTISE;
                url = mAccount.getAdvertiseTabUrl();
            } else {
                mContentType = ContentType.AMB;
                url = mAccount.getAmbUrl();
            }
            initLoadUrl(url);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountChange(NoticeAccountChange notice) {
        initData();
        loadSuitUrl();
    }

    @Subscribe
    public void onNotificationMayRefreshAdvertiseTab(NotificationMayRefreshAdvertiseTab event) {
        // Reloads only if no page has finished loading since the last initData, so a page already
        // showing is not reloaded.
        if (!successLoadedOnece){
            loadSuitUrl();
        }
    }

    /**
     * Resets the type to match the account: AMB users always start on the AMB URL, everyone else
     * on the advertise-tab URL.
     */
    public void loadSuitUrl(){
        String url;
        if (mAccount.isAmbUser()) {
            mContentType = ContentType.AMB;
            url = mAccount.getAmbUrl();
        } else {
            mContentType = ContentType.ADVERTISE;
            url = mAccount.getAdvertiseTabUrl();
        }
        initLoadUrl(url);
    }

    private void initLoadUrl(String url) {
        // A null or empty URL loads nothing and only sets loading type 1 on the layout.
        if (!StringUtils.isEmpty(url)) {
            // clear the previous page before loading the new one
            loadUrl("about:blank");
            loadUrl(url);
            mLoadingLayout.setLoadingType(3);
        } else {
            mLoadingLayout.setLoadingType(1);
        }
    }

    private void initData() {
        this.mChatController = ChatController.getInstance(LormeRelApplication.getInstance());
        this.mAccount = AccountManager.getInstance(LormeRelApplication.getInstance()).getDefaultAccount();
        // A new account counts as not yet loaded, so refresh events will reload it again.
        successLoadedOnece = false;
    }

    /**
     * 配置WebView
     */
    private void configureWebview() {
        // 清除缓存
        mWebView.clearCache(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // 设置支持缩放
        webSettings.setBuiltInZoomControls(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadWithOverviewMode(true);
        // Be default window width = device width. This is not suitable when we load
        // a page designed for large screens.
        webSettings.setUseWideViewPort(true);

        PackageManager pm = getActivity().getPackageManager();
        // Either feature counts as multitouch. With one present, pinch zoom is left to the user
        // and the on-screen zoom buttons are hidden; without both, they are shown.
        boolean hasmultiTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);
        mWebView.getSettings().setDisplayZoomControls(!hasmultiTouch);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Bridge URLs run the matching function and are not navigated to (returns true);
                // any other URL is loaded by the WebView itself.
                if (McBridge.isMcFunctionUrl(url)) {
                    mMcBridge.executeMcFunction(url);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mWebViewState = WebViewState.LOADING;
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
                // A main-frame error sets ERROR before the page finishes, so a failed load neither
                // counts as a success nor replaces loading type 2 with type 1.
                if (mWebViewState == WebViewState.LOADING) {
                    if (!successLoadedOnece){
                        successLoadedOnece = true;
                    }
                    mLoadingLayout.setLoadingType(1);
                }

                mWebViewState = WebViewState.STOP;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors from subresources such as images or scripts are ignored; only a failure
                // of the page itself changes the state and the layout.
                if (request.isForMainFrame()) {
                    mWebViewState = WebViewState.ERROR;
                    mLoadingLayout.setLoadingType(2);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress is the WebView's 0–100 value and is passed straight to the bar.
                mProgressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public String getWorkSpaceToken() {
        return mAccount.getWorkspaceToken();
    }

    @Override
    public void rotateWindow(int window) {
        EventBus.getDefault().post(new NotificationRotateWindow(window));
    }

    @Override
    public void openUrl(String url) {
        // Appends the account email as a URL fragment, so "page" becomes "page#email=<email>",
        // then opens it in AdvertiseActivity instead of this WebView.
        url += "#email=" + mAccount.getEmail();
        AdvertiseActivity.gotoAdvertisePage(getActivity(), url);
    }

    @Override
    public void openShare(String message, int type) {
    }

    @Override
    public void openChat(String serverAccount) {
        // Opens a chat from the current account's uuid with the single given server account.
        BaseActionManager.getInstance().createChatting(getActivity(), mAccount.getUuid(), new String[]{serverAccount}, null);
    }

    @Override
    public void authExpire() {
        mChatController.getWorkspaceParams(mAccount, new ChatControllerCallBack() {
            @Override
            public void getWorkspaceTokenSuccess(Account account, boolean loadIn) {
                loadSuitUrl();
            }
        }, false);
    }
}
