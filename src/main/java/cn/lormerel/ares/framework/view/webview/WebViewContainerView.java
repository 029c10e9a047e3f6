/*
 * Wraps a MyWebView, a ProgressBar and a MyLoadingLayout inflated from webview_container, and
 * switches between them as the web view reports load state. Every constructor inflates the views
 * and attaches a state listener, and the constructors that take attributes then pass the styled
 * attributes to the web view. The listener shows progress on start, hides the page and shows an
 * error message on error, and restores the page on finish, recording the outcome in
 * mLastLoadIsError. Many public methods forward straight to the web view, and tapping the loading
 * layout reloads it.
 */
package cn.lormerel.ares.framework.view.webview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.view.MyLoadingLayout;

import java.util.Map;

public class WebViewContainerView extends RelativeLayout {

    private static final String TAG = WebViewContainerView.class.getSimpleName();
    protected MyLoadingLayout mLoadingLayout;
    /**
     * Static, so every instance shares one fade from opaque to transparent, and each construction
     * resets its duration.
     */
    private static final Animation animation = new AlphaAnimation(1.0F, 0.0F);
    private ProgressBar progressBar;
    private MyWebView mMyWebView;
    /**
     * When true, the page is hidden while loading and loading type 3 is shown instead.
     */
    private boolean isShowLoadingView = false;
    /**
     * When false, the listener leaves the progress bar untouched in every callback.
     */
    private boolean isShowProgressBar = true;
    /**
     * Set true by a non-image error and false by a finished load; it stays false until the first
     * error.
     */
    private boolean mLastLoadIsError;

    public WebViewContainerView(Context context) {
        super(context);
        this.initialize();
    }

    /**
     * Only the attribute-taking constructors apply styled web settings; the context-only
     * constructor leaves the web view's settings as they are.
     */
    public WebViewContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize();
        this.setupWebSettings(attrs);
    }

    public WebViewContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize();
        this.setupWebSettings(attrs);
    }

    public boolean lastLoadIsError() {
        return mLastLoadIsError;
    }


    /**
     * Must run after initialize, because mMyWebView is only bound in bindViews.
     */
    private void setupWebSettings(AttributeSet attrs) {
        TypedArray args = this.getContext().obtainStyledAttributes(attrs, R.styleable.webview);
        this.mMyWebView.setupWebSettings(args);
        args.recycle();
    }

    private void initialize() {
        // bindViews must come first so that mMyWebView exists before the listener is added to it.
        this.bindViews();
        this.bindWebViewState();
        animation.setDuration(1000L);
    }

    private void bindWebViewState() {
        this.mMyWebView.addOnWebViewStateListener(new WebViewStateListener() {
            public void onStartLoading(String loadUrl, Bitmap favicon) {
                if (isShowProgressBar) {
                    // Cancels any fade still running from the previous finish before the bar is
                    // reset to 0 and shown.
                    progressBar.clearAnimation();
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }

                if (isShowLoadingView) {
                    mMyWebView.setVisibility(View.GONE);
                    mLoadingLayout.setLoadingType(3);
                } else {
                    mMyWebView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setLoadingType(1);
                }

            }

            public void onError(int errorCode, String description, String failingUrl) {
                // Failed image loads don't switch to the error view
                if (failingUrl == null || !failingUrl.endsWith(".png")) {
                    if (isShowProgressBar) {
                        progressBar.setVisibility(View.GONE);
                    }
                    mMyWebView.setVisibility(View.GONE);
                    mLoadingLayout.setLoadingType(2);
                    mLoadingLayout.setTextViewMessage(R.string.webview_error_description);

                    mLastLoadIsError = true;
                }
            }

            public void onFinishLoaded(WebView webView, String loadedUrl) {
                if (isShowProgressBar) {
                    // The fade runs on the shared animation while the bar is marked gone.
                    progressBar.startAnimation(animation);
                    progressBar.setVisibility(View.GONE);
                }
                mLoadingLayout.setLoadingType(1);
                mMyWebView.setVisibility(View.VISIBLE);

                mLastLoadIsError = false;
            }

            public void onProgressChanged(WebView view, int progress) {
                if (isShowProgressBar) {
                    progressBar.setProgress(progress);
                }
            }
        });
    }

    private void bindViews() {
        // Inflates the layout into this view, so the findViewById lookups below search its
        // children.
        View.inflate(getContext(), R.layout.webview_container, this);
        this.mMyWebView = (MyWebView) this.findViewById(R.id.web_view);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
        mLoadingLayout = (MyLoadingLayout) findViewById(R.id.layout_loading);
        // Tapping the loading or error layout reloads the current page.
        mLoadingLayout.setOnLayoutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    public void reload() {
        if (mMyWebView != null) {
            mMyWebView.reload();
        }
    }

    public void addOnWebViewStateListener(WebViewStateListener webViewStateListener) {
        this.mMyWebView.addOnWebViewStateListener(webViewStateListener);
    }

    public void addInterceptor(LoadingInterceptor loadingInterceptor) {
        this.mMyWebView.addInterceptor(loadingInterceptor);
    }

    public void loadUrl(String url) {
        // A null URL is ignored.
        if (mMyWebView != null && url != null) {

            // Addresses without a scheme get "http://" and lose their spaces
            if (!url.startsWith("http") && !url.contains("lormerelBridge") && !url.equals("about:blank") && !url.contains("Milan.pagejs")) {
                url = "http://" + url.trim();
                url = url.replace(" ", "");
            }
            this.mMyWebView.loadUrl(url);
        }
    }

    /**
     * Passes the URL to the web view as given, without scheme or space handling and without a null
     * check.
     */
    public void loadUrlWithNoHttp(String url) {

            this.mMyWebView.loadUrl(url);

    }

    /**
     * The URL is not rewritten here as it is in the single-argument loadUrl.
     */
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        this.mMyWebView.loadUrl(url, additionalHttpHeaders);
    }

    public boolean canGoBack() {
        return this.mMyWebView.canGoBack();
    }

    public void goBack() {
        this.mMyWebView.goBack();
    }

    public String getTitle() {
        return this.mMyWebView.getTitle();
    }

    public String getUrl() {
        return this.mMyWebView.getUrl();
    }

    public String getUserAgentString() {
        return this.mMyWebView.getSettings().getUserAgentString();
    }

    public void setUserAgentString(String ua) {
        this.mMyWebView.getSettings().setUserAgentString(ua);
    }

    public boolean isShowLoadingView() {
        return isShowLoadingView;
    }

    /**
     * Resets the loading layout to type 1 at once; the page visibility only follows the new flag
     * on the next start of a load.
     */
    public void setShowLoadingView(boolean showLoadingView) {
        isShowLoadingView = showLoadingView;
        if (mLoadingLayout != null) {
            mLoadingLayout.setLoadingType(1);
        }
    }

    /**
     * Affects only later callbacks, so a bar that is already visible stays visible.
     */
    public void setShowProgressBar(boolean showProgressBar) {
        isShowProgressBar = showProgressBar;
    }

    public boolean isShowProgressBar() {
        return isShowProgressBar;
    }

    public WebSettings getSettings() {
        return this.mMyWebView.getSettings();
    }

    public void setJsAlertInterceptor(JsAlertIntercepter alertIntercepter) {
        this.mMyWebView.setJsAlertInterceptor(alertIntercepter);
    }

    public void removeJsAlertInterceptor() {
        // Clearing passes null to the web view's setter.
        this.mMyWebView.setJsAlertInterceptor((JsAlertIntercepter) null);
    }

    public void setJsConfirmInterceptor(JsConfirmInterceptor jsConfirmInterceptor) {
        this.mMyWebView.setJsConfirmInterceptor(jsConfirmInterceptor);
    }

    public void removeJsConfirmInterceptor() {
        this.mMyWebView.setJsConfirmInterceptor((JsConfirmInterceptor) null);
    }

    public void setJsPromptInterceptor(JsPromptInterceptor jsPromptInterceptor) {
        this.mMyWebView.setJsPromptInterceptor(jsPromptInterceptor);
    }

    public void removeJsPromptInterceptor() {
        this.mMyWebView.setJsPromptInterceptor((JsPromptInterceptor) null);
    }

    public MyWebView getMyWebView() {
        return mMyWebView;
    }
}
