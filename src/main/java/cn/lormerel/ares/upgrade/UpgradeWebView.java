/*
 * A WebView that enables JavaScript, uses a default font size of 20 and routes link navigation
 * through its own client. URLs that the owning activity accepts as download links start the
 * download service and are not loaded; all other URLs get the default WebViewClient handling. The
 * client calls the owning activity directly, so setmUpgradeWebViewActivity must be called before
 * any link is followed.
 */
package cn.lormerel.ares.upgrade;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UpgradeWebView extends WebView {
    private UpgradeWebViewActivity mUpgradeWebViewActivity;

    public UpgradeWebView(Context context) {
        super(context);

        init();
    }

    public UpgradeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public UpgradeWebView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);

        init();
    }

    /**
     * All three constructors call this, so views inflated from XML and views built in code get the
     * same settings and client.
     */
    private void init(){
        WebSettings setting = this.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDefaultFontSize(20);
        this.setWebViewClient(new UpgradeWebViewClient());
    }

    public UpgradeWebViewActivity getmUpgradeWebViewActivity() {
        return mUpgradeWebViewActivity;
    }

    public void setmUpgradeWebViewActivity(UpgradeWebViewActivity mUpgradeWebViewActivity) {
        this.mUpgradeWebViewActivity = mUpgradeWebViewActivity;
    }

    //下载链接交给下载服务，其余页面在本WebView中加载
    public class UpgradeWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels this navigation in the WebView; the default handling returns
            // false, so the page loads here.
            if (mUpgradeWebViewActivity.validUrl(url)) {
                mUpgradeWebViewActivity.startDownloadService(url);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }
}
