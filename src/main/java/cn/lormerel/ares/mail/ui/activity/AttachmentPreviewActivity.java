/*
 * Shows a preview of whichever attachment MailManager has marked as current, inside a WebView.
 * onCreate wires the toolbar, sets up the WebView, reads the current account, folder, mail and
 * attachment from the MailManager singleton, and asks loadAttachmentPreview for a string. An
 * indefinite snackbar and the refresh spinner act as the loading indicator while the request runs.
 * On success, image file names are wrapped in an img tag and loaded as HTML, and any other result
 * is loaded as a URL. The indicators are cleared when the page finishes loading, or straight away
 * when the request fails.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.MailActionCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailFolder;

import com.umeng.analytics.MobclickAgent;

public class AttachmentPreviewActivity extends BaseSwipeBackActivity {

    private static final String TAG = AttachmentPreviewActivity.class.getSimpleName();
    private static final String[] SUPPORTED_IMAGE_TYPES = { ".jpg", ".png", ".bmp", ".gif" };

    private Toolbar mToolbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WebView mWebView;
    private Snackbar mSnackbar;

    private MailManager mMailManager;
    private MailAccount mMailAccount;
    private MailFolder mMailFolder;
    private Mail mMail;
    private MailAttachment mMailAttachment;

    /**
     * No extras are passed, so the MailManager's current account, folder, mail and attachment must
     * be set before calling this.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, AttachmentPreviewActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_attachment_preview);
        setSwipeBack();
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mSwipeRefreshLayout = findViewById(R.id.container_swiperefreshlayout);
        // Disabling the layout only turns off the pull gesture; it is still used for its spinner,
        // driven through setRefreshing.
        mSwipeRefreshLayout.setEnabled(false);
        mWebView = findViewById(R.id.web_view);
        configureWebview();
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every followed link in this same WebView, and returning true tells the
                // WebView the request is already handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // mSnackbar is created in onCreate before any load is requested, so it is non-null
                // by the time a page finishes.
                mSnackbar.dismiss();
                mSwipeRefreshLayout.setRefreshing(false);
            }

        });

        // Created before the request starts so that both onPageFinished and onFailure can dismiss
        // it.
        mSnackbar = Snackbar.make(mWebView, getString(R.string.mc_attachment_preview_loading), Snackbar.LENGTH_INDEFINITE);

        mMailManager = MailManager.getInstance(this);
        mMailAccount = mMailManager.getCurrentAccount();
        mMailFolder = mMailManager.getCurrentFolder();
        mMail = mMailManager.getCurrentMail();
        mMailAttachment = mMailManager.getCurrentAttachment();

        mSnackbar.show();
        mSwipeRefreshLayout.setRefreshing(true);
        // The callback may not run on the main thread, so each branch posts its view work through
        // runOnUiThread.
        mMailManager.loadAttachmentPreview(mMailAccount, mMailFolder, mMail, mMailAttachment, new MailActionCallback<String>() {
            @Override
            public void onSuccess(final String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The name is trimmed and lower-cased before matching, so for example
                        // "Photo.JPG " counts as an image.
                        if(isSupportedImage(mMailAttachment.getName())) {
                            // The returned string becomes the img src, and htmlEncode escapes
                            // characters such as a double quote so the value stays inside the
                            // attribute.
                            mWebView.loadData("<html><body><img src=\"" + TextUtils.htmlEncode(data) + "\" /></body></html>", "text/html", null);
                        } else {
                            // For non-image attachments the result is treated as an address, and
                            // the indicators are cleared later in onPageFinished.
                            mWebView.loadUrl(data);
                        }
                    }
                });

            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No page load happens on failure, so the indicators must be cleared here
                        // or they would stay up indefinitely.
                        mSnackbar.dismiss();
                        mSwipeRefreshLayout.setRefreshing(false);
                        ToastUtil.toast(R.string.mc_error_preview_failed);
                    }
                });

            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics session for this screen; it pairs with the onResume call.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Returns false for null or empty names, otherwise true only if the name ends with one of
     * SUPPORTED_IMAGE_TYPES.
     */
    private static boolean isSupportedImage(String fileName) {
        if(fileName == null || fileName.length() <= 0) {
            return false;
        }

        String name = fileName.trim().toLowerCase();

        for(String suffix : SUPPORTED_IMAGE_TYPES) {
            if(name.endsWith(suffix)) {
                return true;
            }
        }

        return false;
    }

    private void configureWebview() {
        // Passing true also clears disk files, so an earlier preview is not served from cache.
        mWebView.clearCache(true);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        PackageManager pm = getPackageManager();
        // On devices with multitouch, pinch zoom is available, so the on-screen zoom buttons are
        // hidden; on other devices they are shown.
        boolean isZoomAllowed = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ||
                pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);

        mWebView.getSettings().setDisplayZoomControls(!isZoomAllowed);
    }

}
