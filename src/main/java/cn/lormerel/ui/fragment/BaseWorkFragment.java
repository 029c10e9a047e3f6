/*
 * Hosts a NestedScrollWebView that loads a URL taken from the fragment arguments, with the default
 * account as context. Load start, error and finish events from the WebView are reported through
 * FragmentListener as title changes; errors also log network details. Subclasses can react through
 * the empty webViewFinishLoaded and showToolbarLeftBackBtn hooks. initView creates mWebView, which
 * initData, reload and getUrl then use without a null check.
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
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.listener.FragmentListener;
import cn.lormerel.ares.framework.util.NetworkUtils;
import cn.lormerel.ares.framework.view.webview.NestedScrollWebView;
import cn.lormerel.ares.framework.view.webview.WebViewStateListener;
import cn.lormerel.ui.view.UnsupportedProtcolInterceptor;

import com.tencent.mars.xlog.Log;

public class BaseWorkFragment extends BaseFragment {
  /**
   * Log tag used by every message below; subclasses may replace it.
   */
  protected String TAG = "WebViewFragment";
  public static String URL = "url";
  protected NestedScrollWebView mWebView;
  protected FragmentListener mFragmentListener;
  protected String mUrl;
  protected Account mAccount;

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_base_work;
  }

  @Override public void decodeArguments() {
    // With no arguments mUrl stays null and initData loads nothing.
    Bundle data = getArguments();
    if (data != null) {
      mUrl = data.getString(WebViewFragment.URL);
    }
  }

  @Override
  public void initView(View v) {
    mWebView = (NestedScrollWebView) v.findViewById(R.id.webView);
    // The loader reads mAccount each time it runs, so it uses whichever account reload last set.
    mWebView.setMainPageLoader(new NestedScrollWebView.MainPageLoader() {
      @Override
      public void loadMainPage(WebView webView) {
        webView.loadUrl(mAccount.getWorkspaceUrl());
      }
    });
  }

  public boolean lastLoadIsError() {
    // False before initView has created the WebView.
    if (mWebView != null) {
      return mWebView.lastLoadIsError();
    } else {
      return false;
    }
  }

  @Override public void initData() {
    this.mAccount = AccountManager.getInstance(mActivity).getDefaultAccount();
    // The interceptor is added before the first load so that load passes through it; mWebView must
    // already have been set by initView.
    mWebView.addInterceptor(new UnsupportedProtcolInterceptor(mActivity));
    if (mUrl != null) {
      reload(mAccount, mUrl);
    }
  }

  /**
   * Swapping the account first means the main page loader, the finish handler and onResume all use
   * the new one.
   */
  public void reload(Account account, String url) {
    this.mAccount = account;
    mWebView.loadUrl(url);
  }


  @Override public void setListener() {
    mWebView.addOnWebViewStateListener(new WebViewStateListener() {
      @Override public void onStartLoading(String url, Bitmap favicon) {
        Log.i(TAG, ">>>webView onStartLoading..., url=" + url);
        if (mFragmentListener != null) {
          mFragmentListener.setTitle(mActivity.getString(R.string.webview_loading), null,
              mActivity.getString(R.string.more));
        }
      }

      @Override public void onError(int errorCode, String description, String failingUrl) {
        // Before logging the error it logs the network type and device IP and pings the failing
        // URL's host to help diagnose the failure.
        Log.i(TAG, "current network type >>> " + NetworkUtils.getNetworkType().name());
        NetworkUtils.logOutNetIP("this android devices extra net ip >>> ");
        NetworkUtils.pingHost(NetworkUtils.getDomain(failingUrl));
        Log.i(TAG, ">>>webView onError...");
        Log.i(TAG, ">>>webView onError> failingUrl > " + failingUrl);
        Log.i(TAG, ">>>webView onError> errorCode > " + errorCode);
        Log.i(TAG, ">>>webView onError> description > " + description);
        if (mFragmentListener != null) {
          mFragmentListener.setTitle(mActivity.getString(R.string.webview_error_title), null,
              mActivity.getString(R.string.more));
        }
      }

      @Override public void onFinishLoaded(WebView view, String url) {
        Log.i(TAG, ">>>webView onFinishLoaded. url=" + url);
        webViewFinishLoaded(view, url);
        if (mFragmentListener != null) {
          // A page with no title shows its URL in the title instead.
          if (TextUtils.isEmpty(view.getTitle())) {
            mFragmentListener.setTitle(url, null, mActivity.getString(R.string.more));
          } else {
            mFragmentListener.setTitle(view.getTitle(), null, mActivity.getString(R.string.more));
          }
        }
        // Only accounts where isEisUser() is true pass the finished URL to the back-button hook.
        if (mAccount.isEisUser()) {
          String originalUrl = view.getOriginalUrl();
          String callBackUrl = url;
          showToolbarLeftBackBtn(callBackUrl);
        }
      }

      @Override public void onProgressChanged(WebView view, int progress) {
        Log.d("LogCollector", ">>>webView onProgressChanged..." + progress);
      }
    });
  }

  /**
   * Empty hook that subclasses override to act on each finished load; it runs before the title is
   * updated.
   */
  protected void webViewFinishLoaded(WebView view, String url) {
  }

  public void showToolbarLeftBackBtn(String url) {
  }

  @Override public void onResume() {
    super.onResume();
    // Skipped until initData has set an account. It resets that account's chat notifications and
    // clears its new-OA-notification flag each time the fragment resumes.
    if (mAccount != null) {
      ChatNotificationManager.getInstance(mActivity)
          .reset(new ChatAccount(mActivity, mAccount));
      mAccount.setReceiveOaNewNotify(false);
    }
  }

  public FragmentListener getFragmentListener() {
    return mFragmentListener;
  }

  public void setFragmentListener(FragmentListener fragmentListener) {
    this.mFragmentListener = fragmentListener;
  }

  public String getUrl() {
    return mWebView.getUrl();
  }


  public void refresh() {
    // Does nothing before the WebView exists.
    if (mWebView != null) {
      mWebView.reload();
    }
  }
}
