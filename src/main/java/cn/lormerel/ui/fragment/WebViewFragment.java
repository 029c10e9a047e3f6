/*
 * Hosts a WebViewContainerView that loads a URL passed in the arguments under the key held in URL,
 * or the default account's workspace URL through the main page loader. decodeArguments reads the
 * URL, initView binds the view and registers the loader, initData picks the default account and
 * loads the URL, and setListener turns load start, error and finish into a toolbar title on an
 * optional FragmentListener. Subclasses can override webViewFinishLoaded and
 * showToolbarLeftBackBtn, which run after finished loads. Each resume resets the account's chat
 * notifications and clears its new OA notify flag.
 */
package cn.lormerel.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatNotificationManager;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.listener.FragmentListener;
import cn.lormerel.ares.framework.util.NetUtil;
import cn.lormerel.ares.framework.util.NetworkUtils;
import cn.lormerel.ares.framework.view.webview.WebViewContainerView;
import cn.lormerel.ares.framework.view.webview.WebViewStateListener;
import cn.lormerel.ui.view.UnsupportedProtcolInterceptor;

import com.tencent.mars.xlog.Log;

import java.io.File;

public class WebViewFragment extends BaseFragment {
    public static String URL = "url";
    protected String TAG = "WebViewFragment";
    protected String mUrl;
    protected Account mAccount;
    /**
     * Optional; every title update checks it for null, so the fragment works without one.
     */
    protected FragmentListener mFragmentListener;
    protected WebViewContainerView mWebView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_workspace;
    }

    @Override
    public void decodeArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUrl = bundle.getString(URL);
        }
    }

    @Override
    public void initView(View view) {
        mWebView = (WebViewContainerView) view.findViewById(R.id.webView);
        // The lambda reads mAccount when it runs, not when it is registered, so it uses whichever
        // account initData or reload last set.
        mWebView.getMyWebView().setMainPageLoader(webView -> webView.loadUrl(mAccount.getWorkspaceUrl()));
    }

    /**
     * Reports false until initView has bound the web view.
     */
    public boolean lastLoadIsError() {
        if (mWebView != null) {
            return mWebView.lastLoadIsError();
        }
        return false;
    }

    @Override
    public void initData() {
        mAccount = AccountManager.getInstance(mActivity).getDefaultAccount();
        mWebView.addInterceptor(new UnsupportedProtcolInterceptor(mActivity));
        // Without a url argument nothing is loaded here.
        if (mUrl != null) {
            reload(mAccount, mUrl);
        }
    }

    @Override
    public void setListener() {
        mWebView.addOnWebViewStateListener(new WebViewStateListener() {
            @Override
            public void onStartLoading(String url, Bitmap favicon) {
                Log.i(TAG, ">>>webView onStartLoading..., url=" + url);
                if (mFragmentListener != null){
                    mFragmentListener.setTitle(mActivity.getString(R.string.webview_loading),null,mActivity.getString(R.string.more));
                }
            }

            @Override
            public void onError(int errorCode, String description, String failingUrl) {
                // Logs the network type and device IP and pings the failing URL's domain before
                // logging the error details.
                Log.i(TAG, "current network type >>> " + NetworkUtils.getNetworkType().name());
                NetworkUtils.logOutNetIP("this android devices extra net ip >>> ");
                NetworkUtils.pingHost(NetworkUtils.getDomain(failingUrl));
                Log.i(TAG, ">>>webView onError...");
                Log.i(TAG, ">>>webView onError> failingUrl > " + failingUrl);
                Log.i(TAG, ">>>webView onError> errorCode > " + errorCode);
                Log.i(TAG, ">>>webView onError> description > " + description);
                if (mFragmentListener != null){
                    mFragmentListener.setTitle(mActivity.getString(R.string.webview_error_title),null,mActivity.getString(R.string.more));
                }
            }

            @Override
            public void onFinishLoaded(WebView view, String url) {
                Log.i(TAG, ">>>webView onFinishLoaded. url=" + url);
                webViewFinishLoaded(view,url);
                // The loading view is hidden only on finish; the start and error callbacks leave
                // it as it is.
                mWebView.setShowLoadingView(false);
                if (mFragmentListener != null){
                    // Falls back to the loaded url as the title when the page has no title.
                    if (TextUtils.isEmpty(view.getTitle())){
                        mFragmentListener.setTitle(url,null,mActivity.getString(R.string.more));
                    } else {
                        mFragmentListener.setTitle(view.getTitle(), null,mActivity.getString(R.string.more));
                    }
                }

                // Only Eis users get the back button hook, called with the finished url.
                if (mAccount.isEisUser()){
                    view.getOriginalUrl();
                    String callBackUrl = url;
                    showToolbarLeftBackBtn(callBackUrl);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.d("LogCollector", ">>>webView onProgressChanged..." + newProgress);
            }

        });

    }

    /**
     * Empty hook for subclasses, called on each finished load before the loading view is hidden
     * and the title is set.
     */
    protected void webViewFinishLoaded(WebView view, String url) {

    }

    /**
     * Empty hook for subclasses; called with the finished url only for Eis users.
     */
    public void showToolbarLeftBackBtn(String loadedUrl){

    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped until initData or reload has set an account.
        if (mAccount != null) {
            ChatAccount chatAccount = new ChatAccount(mActivity, mAccount);
            ChatNotificationManager.getInstance(mActivity).reset(chatAccount);
            mAccount.setReceiveOaNewNotify(false);
        }
    }

    /**
     * Replaces the account as well as loading the url, so the workspace loader and onResume then
     * use the new account.
     */
    public void reload(Account account, String url) {
        mAccount = account;
        mWebView.loadUrl(url);
    }

    /**
     * Deletes files and folders under dir whose lastModified is before numDays, which is compared
     * directly with File.lastModified and so acts as a millisecond timestamp cutoff, and returns
     * how many deletions succeeded. Subfolders are cleared first, and a folder can only be removed
     * once empty because File.delete fails on a non-empty folder. Any exception, such as listFiles
     * returning null for an unreadable folder, ends the walk and the count so far is returned.
     */
    private int clearCacheFolder(File dir, long numDays) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, numDays);
                    }
                    if (child.lastModified() < numDays) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }

    public FragmentListener getFragmentListener() {
        return mFragmentListener;
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    public String getUrl(){
        return mWebView.getUrl();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the loading view retries only when the network is active; otherwise it shows
            // a toast instead.
            case R.id.layout_loading:
                if (!NetUtil.isActive(getActivity())) {
                    ToastUtil.showToast(mActivity, getString(R.string.loading_view_network_error_click_to_refresh));
                } else {
                    mWebView.reload();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing before initView has bound the web view.
     */
    public void refresh(){
        if (mWebView != null){
            mWebView.reload();
        }
    }
}
