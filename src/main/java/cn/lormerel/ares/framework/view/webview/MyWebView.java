/*
 * Wraps the platform WebView so that XML attributes drive its settings, every URL load passes
 * through an ordered interceptor list, and a small STOP/LOADING/ERROR state machine in the page
 * and chrome clients turns raw callbacks into start, progress, error and finish events for
 * registered listeners. Downloads take one of two routes. The preview route queues a hidden
 * DownloadManager job and opens the result from a broadcast receiver. The confirm route opens an
 * existing local copy or asks the user before fetching. The download listener and the receiver
 * share downloadId, downloadManager and the progress dialog through fields. JavaScript dialogs,
 * geolocation prompts and file choosers go to pluggable interceptors, confirmation dialogs or the
 * hosting Activity.
 */
package cn.lormerel.ares.framework.view.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.constant.GlobalConstants;
import cn.lormerel.ares.framework.constant.KeyConstants;
import cn.lormerel.ares.framework.event.TbsPreviewEvent;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.file.FileTempDir;
import cn.lormerel.ares.framework.http.download.DownloadResult;
import cn.lormerel.ares.framework.http.download.RxDownloadUtils;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.rxbus.RxBus;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.FileUtil;
import cn.lormerel.ares.framework.util.ToastUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melletix.k9.mail.internet.MimeUtility;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.observers.ResourceObserver;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MyWebView extends WebView {

    private static final String TAG = MyWebView.class.getSimpleName();
    /**
     * Starts at STOP. The view client moves it to LOADING on the first onPageStarted, to ERROR on
     * a main-frame error, and back to STOP on every onPageFinished, so listener events fire once
     * per load rather than once per callback.
     */
    private WebViewState state = WebViewState.STOP;
    /**
     * Listeners are only ever added here, never removed, and are notified in insertion order.
     */
    private List<WebViewStateListener> webViewStateListeners = new ArrayList<>();
    /**
     * Single optional listener called on every onPageFinished, independent of the state machine;
     * setting a new one replaces the old.
     */
    private PageFinishedListener mPageFinishedListener;

    public void addOnWebViewStateListener(WebViewStateListener webViewStateListener) {
        webViewStateListeners.add(webViewStateListener);
    }

    /**
     * Checked in insertion order by intercept; the first interceptor whose validate returns true
     * consumes the URL.
     */
    private List<LoadingInterceptor> interceptors = new ArrayList<>();

    /**
     * Consulted only by goBack; when null, a back step that should reach the main page does
     * nothing at all.
     */
    private WorkSpaceMainPageLoader mainPageLoader;

    // js dialog 监听
    private JsAlertIntercepter jsAlertInterceptor;
    /**
     * Each of these is optional; when one is absent or its validate returns false, the chrome
     * client falls back to the platform dialog handling.
     */
    private JsConfirmInterceptor jsConfirmInterceptor;
    private JsPromptInterceptor jsPromptInterceptor;

    /**
     * downloadManager, downloadId and mProgressDialog are written by the preview branch of the
     * download listener and read by fileDownloadReceiver, so starting a second preview before the
     * first completes replaces the id the receiver queries.
     */
    private DownloadManager downloadManager;
    private long downloadId;
    /**
     * Written by each onDownloadStart and read later from dialog callbacks, so a confirm button
     * sees the name stored by the most recent download request.
     */
    private String fileName;
    /**
     * Cast to Activity in the download, geolocation and file-chooser paths, so the view has to be
     * created with an Activity context or those casts throw ClassCastException.
     */
    private Context mContext;
    private MaterialDialog mProgressDialog;

    /**
     * Code-only construction runs the shorter initialize, which skips the XML-driven settings, the
     * focus request, the initial scale and the download listener.
     */
    public MyWebView(Context context) {
        super(context);
        mContext = context;
        initialize();
    }

    /**
     * Inflation path; both attribute-taking constructors apply styleable settings and install the
     * download listener.
     */
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialize(attrs);
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initialize(attrs);
    }

    private void initialize() {
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setWebViewClient(new WebServiceViewClient());
        setWebChromeClient(new WebServiceChromeClient());
    }

    private void initialize(AttributeSet attrs) {
        // The TypedArray is recycled straight after the settings are read, so setupWebSettings
        // must not keep a reference to it.
        TypedArray args = getContext().obtainStyledAttributes(attrs, R.styleable.webview);
        setupWebSettings(args);
        args.recycle();

        // getInitialScale returns a percentage; a value of zero leaves the WebView on its default
        // scaling.
        setInitialScale(getInitialScale());
        requestFocus();
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setWebViewClient(new WebServiceViewClient());
        setWebChromeClient(new WebServiceChromeClient());
        setDownloadListener(new WebServiceDownloadListener());
    }

    /**
     * 根据屏幕密度返回初始缩放比例
     */
    public int getInitialScale(){
        // Only exact bucket values match. A 320 dpi device gets 80, so pages start at 80 percent,
        // and 480 dpi gets 120. An in-between density such as 420 falls to the default branch and
        // returns 0, which setInitialScale treats as default scaling.
        int screenDensity = getResources().getDisplayMetrics().densityDpi;
        int font = 0;
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                font = -50;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                font = 0;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                font = 0;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                font = 80;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                font = 120;
                break;
            default:
                break;
        }
        return font;
    }

    /**
     * Each setting comes from the webview styleable with the default shown in its getter call, so
     * a layout that omits java_script_enabled runs with JavaScript off while file access and zoom
     * support stay on.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    @TargetApi(16)
    protected void setupWebSettings(TypedArray args) {
        boolean allowContentAccess = args.getBoolean(R.styleable.webview_allow_content_access, true);
        boolean allowFileAccess = args.getBoolean(R.styleable.webview_allow_file_access, true);
        boolean allowFileAccessFromFileURLs = args.getBoolean(R.styleable.webview_allow_file_access_from_file_urls, true);
        boolean allowUniversalAccessFromFileURLs = args.getBoolean(R.styleable.webview_allow_universal_access_from_file_urls, false);
        boolean appCacheEnabled = args.getBoolean(R.styleable.webview_app_cache_enabled, false);
        boolean blockNetworkImage = args.getBoolean(R.styleable.webview_block_network_image, false);
        boolean blockBlockNetworkLoads = args.getBoolean(R.styleable.webview_block_network_loads, false);
        boolean builtInZoomControls = args.getBoolean(R.styleable.webview_built_in_zoom_controls, false);
        int cacheMode = args.getInt(R.styleable.webview_cache_mode, WebSettings.LOAD_DEFAULT);
        boolean databaseEnabled = args.getBoolean(R.styleable.webview_database_enabled, false);
        boolean displayZoomControls = args.getBoolean(R.styleable.webview_display_zoom_controls, false);
        boolean domStorageEnabled = args.getBoolean(R.styleable.webview_dom_storage_enabled, false);
        boolean geolocationEnabled = args.getBoolean(R.styleable.webview_geolocation_enabled, true);
        boolean javaScriptCanOpenWindowsAutomatically = args.getBoolean(R.styleable.webview_java_script_can_open_windows_automatically, false);
        boolean jsEnabled = args.getBoolean(R.styleable.webview_java_script_enabled, false);
        boolean loadWithOverviewMode = args.getBoolean(R.styleable.webview_load_with_overview_mode, false);
        boolean loadsImagesAutomatically = args.getBoolean(R.styleable.webview_loads_images_automatically, true);
        boolean needInitialFocus = args.getBoolean(R.styleable.webview_need_initial_focus, false);
        boolean saveFormEnabled = args.getBoolean(R.styleable.webview_save_form_data, true);
        boolean supportMultipleWindows = args.getBoolean(R.styleable.webview_support_multiple_windows, false);
        boolean supportZoom = args.getBoolean(R.styleable.webview_support_zoom, true);
        boolean useWideViewPort = args.getBoolean(R.styleable.webview_use_wide_view_port, true);

        WebSettings setting = getSettings();
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        setting.setAllowContentAccess(allowContentAccess);
        setting.setAllowFileAccess(allowFileAccess);
        setting.setAllowFileAccessFromFileURLs(allowFileAccessFromFileURLs);
        setting.setAllowUniversalAccessFromFileURLs(allowUniversalAccessFromFileURLs);
        setting.setAppCacheEnabled(appCacheEnabled);
        setting.setBlockNetworkImage(blockNetworkImage);
        setting.setBlockNetworkLoads(blockBlockNetworkLoads);
        setting.setBuiltInZoomControls(builtInZoomControls);
        setting.setCacheMode(cacheMode);
        setting.setDatabaseEnabled(databaseEnabled);
        // From Honeycomb the on-screen zoom buttons are toggled by a setting; older releases lack
        // it, so a ZoomButtonsController is built for this view just to hide its controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setting.setDisplayZoomControls(displayZoomControls);
        } else {
            ZoomButtonsController zoomButtonsController = new ZoomButtonsController(this);
            zoomButtonsController.getZoomControls().setVisibility(View.GONE);
        }
        setting.setDomStorageEnabled(domStorageEnabled);
        setting.setGeolocationEnabled(geolocationEnabled);
        setting.setJavaScriptCanOpenWindowsAutomatically(javaScriptCanOpenWindowsAutomatically);
        setting.setJavaScriptEnabled(jsEnabled);
        setting.setLoadWithOverviewMode(loadWithOverviewMode);
        setting.setLoadsImagesAutomatically(loadsImagesAutomatically);
        setting.setNeedInitialFocus(needInitialFocus);
        setting.setSaveFormData(saveFormEnabled);
        setting.setSupportMultipleWindows(supportMultipleWindows);
        setting.setSupportZoom(supportZoom);
        setting.setUseWideViewPort(useWideViewPort);
        // Fixed default font size applied regardless of any attribute.
        setting.setDefaultFontSize(20);
        // setSavePassword is deprecated from API 18, so the call is limited to that level and
        // below.
        if (Build.VERSION.SDK_INT <= 18) {
            setting.setSavePassword(false);
        }
        // Compatibility mode lets an HTTPS page load some plain HTTP subresources, such as images,
        // on Lollipop and later where mixed content would otherwise be blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * Interceptors are appended, so one added earlier wins when several validate the same URL.
     */
    public void addInterceptor(LoadingInterceptor loadingInterceptor) {
        interceptors.add(loadingInterceptor);
    }

    public void setMainPageLoader(WorkSpaceMainPageLoader mainPageLoader) {
        this.mainPageLoader = mainPageLoader;
    }

    /**
     * Works on a snapshot of the history so the check sees a consistent list; when the previous
     * entry qualifies, the main page loader replaces the normal back step and super.goBack is not
     * called.
     */
    @Override
    public void goBack() {
        WebBackForwardList backForwardList = copyBackForwardList();
        int curIndex = backForwardList.getCurrentIndex();
        List<WebHistoryItem> backItemList = historyItemList(backForwardList);
        if (shouldLoadMainPage(backItemList, curIndex)) {
            if (mainPageLoader != null) {
                mainPageLoader.loadMainPage(this);
            }
        } else {
            super.goBack();
        }
    }

    /**
     * Looks only at the entry just behind curIndex, and index 0 or an out-of-range index returns
     * false so the normal back step runs. Example: entries [A, B] with curIndex 1, where A's URL
     * differs from its original URL and the original contains /domain/workbench/home, so A was
     * reached by a redirect from that path, returns true; an A whose URL contains about:blank also
     * returns true.
     */
    private boolean shouldLoadMainPage(List<WebHistoryItem> backForwardList, int curIndex) {
        if (curIndex < 1 || curIndex >= backForwardList.size()) {
            return false;
        }

        String lastUrl = backForwardList.get(curIndex - 1).getUrl();
        String lastOrgUrl = backForwardList.get(curIndex - 1).getOriginalUrl();
        if (lastUrl.contains("about:blank")
                || (!lastUrl.equals(lastOrgUrl) && lastOrgUrl.contains("/domain/workbench/home"))) {
            return true;
        }

        return false;
    }

    /**
     * Copies the entries into a list so shouldLoadMainPage can index and bound-check them with
     * ordinary List methods.
     */
    private List<WebHistoryItem> historyItemList(WebBackForwardList backForwardList) {
        List<WebHistoryItem> ret = new ArrayList<>();
        for (int i = 0; i < backForwardList.getSize(); i++) {
            ret.add(backForwardList.getItemAtIndex(i));
        }
        return ret;
    }

    /**
     * Logs from the current entry back to index 0 under the tag xxx, so forward entries beyond
     * curIndex are not printed.
     */
    private void printHistoryStack(WebBackForwardList backForwardList) {
        int stackSize = backForwardList.getSize();
        int curIndex = backForwardList.getCurrentIndex();

        Log.d("xxx", "历史栈size=" + stackSize + ", 当前index=" + curIndex);
        for (int i = curIndex; i >= 0; i--) {
            Log.d("xxx", "index=" + i + ", url=" + backForwardList.getItemAtIndex(i).getUrl() + ", orgUrl=" + backForwardList.getItemAtIndex(i).getOriginalUrl());
        }
    }

    /**
     * Holds an activity and a URL; its only script-callable method hands that URL back.
     */
    class JsObject {
        Activity mActivity;
        String url;

        public JsObject(Activity activity, String url) {
            this.mActivity = activity;
            this.url = url;
        }

        /**
         * Callable from script once registered as a JavaScript interface; it returns the url given
         * to the constructor and changes no state.
         */
        @JavascriptInterface
        public String dismissProgress() {
            return url;
        }

    }

    /**
     * Installed only by the attribute-taking constructors.
     */
    private class WebServiceDownloadListener implements DownloadListener {
        /**
         * Splits on the content-disposition preview parameter. A value of true, in any case, takes
         * the hidden DownloadManager route; any other value, including a missing parameter, takes
         * the confirm-and-open route. The cookie for the URL is read first so both routes fetch
         * with the cookies the page holds.
         */
        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, final long contentLength) {
            CookieManager cookieManager = CookieManager.getInstance();
            final String cookieString = cookieManager.getCookie(url);

            // Example: with no file parameter and a URL ending in /docs/my%20report.pdf the name
            // is my%20report.pdf, and decoding turns it into my report.pdf. A query string after
            // the last slash stays part of the name.
            String file = MimeUtility.getHeaderParameter(contentDisposition, "file");
            fileName = StringUtils.isBlank(file) ? url.substring(url.lastIndexOf("/") + 1) : file;
            try {
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } catch (UnsupportedEncodingException exc) {
                // Ignore. Stick with fileName unmodified.
            }
            // Keeps only the last path component, so a decoded name such as ../x.pdf becomes
            // x.pdf.
            fileName = new File(fileName).getName();
            String preview = MimeUtility.getHeaderParameter(contentDisposition, "preview");

            // Returns early when the Activity is finishing, before any dialog or download is
            // created.
            final Activity activity = (Activity) mContext;
            if (activity.isFinishing()) {
                return;
            }

            if ("true".equalsIgnoreCase(preview)) {
                try {
                    // The request is hidden from notifications and the Downloads app, writes to a
                    // path from FileTempDir and carries the page cookie as a header. Any exception
                    // in this block, including from registerReceiver or the dialog, ends in the
                    // preview-error toast.
                    downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    request.setVisibleInDownloadsUi(false);
                    request.setMimeType(MimeUtility.getMimeTypeByExtension(fileName));
                    request.setDestinationUri(Uri.fromFile(FileTempDir.getFileForWriting(mContext, fileName)));
                    request.addRequestHeader("cookie", cookieString);
                    // 加入下载队列
                    downloadId = downloadManager.enqueue(request);
                    // 注册广播接收者， 监听下载状态
                    mContext.registerReceiver(fileDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                    // The receiver registered above hears every download-complete broadcast and
                    // checks downloadId itself. The progress dialog is built cancelable so the
                    // user can back out of a slow preview.
                    mProgressDialog = DialogHelper.getInstance().getMaterialProgressDialogBuilder(mContext, "附件加载中...", true).build();
                    mProgressDialog.setCancelable(true);
                    // Any dismissal, including a back press, raises a cancel-preview prompt.
                    // Confirming removes the queued download, unregisters the receiver and drops
                    // the dialog reference; declining shows the same progress dialog again. The
                    // receiver clears this listener before dismissing, so a finished download does
                    // not raise the prompt.
                    mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            DialogHelper.getInstance().showDialog(((Activity) mContext), mContext.getString(R.string.dialog_tips),
                                    mContext.getString(R.string.dialog_cancel_preview), mContext.getString(R.string.sure),
                                    mContext.getString(R.string.dialog_cancel), new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                                            downloadManager.remove(downloadId);
                                            try {
                                                // unregisterReceiver throws when the receiver is not
                                                // registered, so the failure is swallowed to let the
                                                // cancel finish.
                                                mContext.unregisterReceiver(fileDownloadReceiver);
                                            } catch (Exception e) {

                                            }
                                            mProgressDialog = null;
                                        }
                                    }, new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // The null check covers a download that finished and
                                            // cleared the dialog while this prompt was still open.
                                            if (mProgressDialog != null) {
                                                mProgressDialog.show();
                                            }
                                        }
                                    });
                        }
                    });
                    mProgressDialog.show();
                    MobclickAgent.onEvent(mContext,"webview_preview");
                } catch (Exception e) {
                    ToastUtil.toast(R.string.dialog_preview_error);
                }
            } else {
                // A file of the same name already in the document folder is opened directly with
                // no network request; otherwise the user confirms first. The message shows a
                // formatted size only when contentLength is positive, since an unknown length
                // arrives as -1 or 0.
                if (!openFile((Activity) getContext(), new File(GlobalConstants.DOCUMENT_DIR, fileName))) {
                    DialogHelper.getInstance().showDialog(activity, mContext.getString(R.string.dialog_tips),
                            contentLength > 0 ? mContext.getString(R.string.dialog_download_hint, fileName, FileUtil.getFormatSize(contentLength)) : mContext.getString(R.string.dialog_download_brief_hint, fileName), mContext.getString(R.string.sure),
                            mContext.getString(R.string.dialog_cancel),
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Names accepted by isTbsFileFormat or isImageFormat are not
                                    // downloaded here; their URL, name and cookie are posted on
                                    // RxBus as a TbsPreviewEvent for a subscriber. Anything else
                                    // is fetched through downloadFileAndNotify.
                                    if (FileApi.isTbsFileFormat(fileName) || FileApi.isImageFormat(fileName)) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString(KeyConstants.EXTRA_FILE_DOWNLOAD_URL, url);
                                        bundle.putString(KeyConstants.EXTRA_FILE_NAME, fileName);
                                        bundle.putString(KeyConstants.EXTRA_URL_COOKIE, cookieString);
                                        RxBus.getInstance().post(new TbsPreviewEvent(bundle));
                                        return;
                                    }
                                    downloadFileAndNotify(url,fileName,cookieString);
                                }
                            },
                            new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Cancel only records an event; nothing was queued, so there
                                    // is nothing to undo.
                                    MobclickAgent.onEvent(mContext,"webview_download_cancel");
                                }
                            });
                }

            }

        }
    }

    /**
     * Fetches through RxDownloadUtils set up with the page cookie and opens the result with a
     * system app. onError and onComplete take no action, so only an onNext carrying an existing
     * file has a visible effect.
     */
    private void downloadFileAndNotify(final String url, final String fileName, String cookieString) {
        RxDownloadUtils downloadUtils = RxDownloadUtils.getInstance(cookieString);
        downloadUtils.downloadFile(url, fileName, true, new ResourceObserver() {

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Object o) {
                // The raw ResourceObserver delivers Object, hence the cast; a missing context,
                // result or file on disk ends the callback without any message.
                DownloadResult result = (DownloadResult) o;
                if (getContext() == null || result == null || result.file == null || !result.file.exists())
                    return;

                FileApi.openFileWithSystemApp(getContext(), result.file);
            }
        });
    }

    /**
     * Returns false without opening when the activity is finishing or the file is null or absent.
     * True means FileApi.open was called, not that the file actually opened.
     */
    private boolean openFile(Activity activity, File file) {
        boolean result = true;

        if (activity.isFinishing() || file == null || !file.exists()) {
            result = false;
        } else {
            FileApi.open((Activity) getContext(), file, GlobalPreferences.isEnableTbs(), true);
        }

        return result;
    }

    /**
     * Adds an Accept-Language header set to the default locale's language code, for example zh for
     * a Chinese locale or en for English. It then goes through the two-argument overload so
     * interceptors still apply. Callers that pass their own header map do not get this header.
     */
    @Override
    public void loadUrl(String s) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", language);
        super.loadUrl(s, headers);
    }

    @Override
    public void loadUrl(String s, Map<String, String> additionalHttpHeaders) {
        // A URL claimed by an interceptor never reaches the WebView, so no load starts and no
        // state events fire.
        if (this.intercept(Uri.parse(s))) {
            return;
        } else {
            super.loadUrl(s, additionalHttpHeaders);
        }
    }

    /**
     * Stops at the first interceptor that validates, so exec runs at most once per URL; an empty
     * list returns false and lets the load go ahead.
     */
    private boolean intercept(Uri uri) {
        for (LoadingInterceptor loadingInterceptor : interceptors) {
            // 执行Intercept, 如果返回true则表示拦截
            if (loadingInterceptor.validate(uri)) {
                loadingInterceptor.exec(uri);
                return true;
            }
        }
        return false;
    }

    private class WebServiceViewClient extends WebViewClient {
        /**
         * Fires onStartLoading only on the STOP to LOADING transition, so a redirect chain or a
         * repeated onPageStarted within one load does not repeat the event. While state is ERROR
         * it is also skipped until onPageFinished resets it.
         */
        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
            if (state == WebViewState.STOP) {
                state = WebViewState.LOADING;
                for (WebViewStateListener webViewStateListener : webViewStateListeners) {
                    webViewStateListener.onStartLoading(s, bitmap);
                }
            }
        }

        /**
         * Trace of a failing load: onPageStarted moves STOP to LOADING and reports the start, then
         * this callback sets ERROR and reports the error. onPageFinished skips the finish events
         * because state is no longer LOADING, and then resets to STOP.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            com.tencent.mars.xlog.Log.i(TAG, "OA web 加载错误 errorCode:" + errorCode + "  description:" + description);
            state = WebViewState.ERROR;
            for (WebViewStateListener webViewStateListener : webViewStateListeners) {
                webViewStateListener.onError(errorCode, description, failingUrl);
            }
        }

        /**
         * On API 23 and later the platform calls this overload for every resource. Only main-frame
         * failures are forwarded to the older overload, so a failed image or script does not put
         * the view into ERROR.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                onReceivedError(webView, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }

        /**
         * For a fixed set of URL prefixes the handler is cancelled explicitly; every other URL
         * goes to the base class, whose default also cancels, so both branches end with the load
         * cancelled.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 下列地址出现证书错误时取消加载
            if (error != null && (error.getUrl().startsWith("https://api.vendor.example") || error.getUrl().equals("https://mail.partner.example/guide/") || error.getUrl().startsWith("https://app.vendor.example"))) {
                handler.cancel();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        /**
         * The page-finished listener runs for every finished page. State listeners get a synthetic
         * progress of 100 followed by onFinishLoaded only when the load ended in LOADING. State is
         * reset to STOP unconditionally so the next onPageStarted can begin a new cycle.
         */
        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            if (mPageFinishedListener != null) {
                mPageFinishedListener.onFinished(webView, s);
            }
            if (state == WebViewState.LOADING) {
                for (WebViewStateListener webViewStateListener : webViewStateListeners) {
                    webViewStateListener.onProgressChanged(webView, 100);
                    webViewStateListener.onFinishLoaded(webView, s);
                }
            }
            state = WebViewState.STOP;
        }

        /**
         * Returning true stops the WebView from navigating, so link clicks and redirects meet the
         * same interceptors as loadUrl; a null URL is never intercepted.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return (url != null && interceptors != null) ? intercept(Uri.parse(url)) : false;
        }
    }

    /**
     * Supplied by the host to replace a back step whose target is blank or was redirected from the
     * workbench home path; it receives this view to load into.
     */
    public interface WorkSpaceMainPageLoader {
        void loadMainPage(WebView webView);
    }

    private class WebServiceChromeClient extends WebChromeClient {
        /**
         * Asks the user through a dialog and answers with retain false, so the choice covers only
         * this request. The callback runs later from a button press, after this method has
         * returned.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            DialogHelper.getInstance().showDialog((Activity) mContext, mContext.getString(R.string.dialog_tips),
                    origin + " 请求获取您的位置信息", mContext.getString(R.string.sure),
                    mContext.getString(R.string.dialog_cancel), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            callback.invoke(origin, true, false);
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            callback.invoke(origin, false, false);
                        }
                    });
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        /**
         * A validated interceptor takes over, and returning true tells the WebView the app owns
         * the dialog. exec must then confirm or cancel the JsResult, or the page's script stays
         * blocked.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (jsAlertInterceptor != null && jsAlertInterceptor.validate(url, message, result)) {
                jsAlertInterceptor.exec(url, message, result);
                return true;
            }
            return super.onJsAlert(view, url, message, result);
        }

        /**
         * Same pattern for confirm, with the interceptor read through its getter on each check.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (getJsConfirmInterceptor() != null && getJsConfirmInterceptor().validate(url, message, result)) {
                getJsConfirmInterceptor().exec(url, message, result);
                return true;
            }
            return super.onJsConfirm(view, url, message, result);
        }

        /**
         * For prompt, exec also receives the page's default value and must complete the
         * JsPromptResult.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (getJsPromptInterceptor() != null && getJsPromptInterceptor().validate(url, message, defaultValue, result)) {
                getJsPromptInterceptor().exec(url, message, defaultValue, result);
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * Progress is forwarded only during LOADING, so values reported after an error or after
         * finish are dropped.
         */
        @Override
        public void onProgressChanged(WebView webView, int i) {
            super.onProgressChanged(webView, i);
            if (state == WebViewState.LOADING) {
                for (WebViewStateListener webViewStateListener : webViewStateListeners) {
                    webViewStateListener.onProgressChanged(webView, i);
                }
            }
        }

        /**
         * Legacy chooser callbacks carry a single-Uri callback, stored in a static application
         * field that outlives this client, before the shared picker is launched.
         */
        protected void openFileChooser(ValueCallback uploadUri, String acceptType) {
            LormeRelApplication.uploadUri = uploadUri;
            actionSystemFilePicker();
        }

        @Override
        @SuppressLint("NewApi")
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadUris,
                                         FileChooserParams fileChooserParams) {
            // A still-pending callback is answered with null before being replaced, so the earlier
            // chooser request is closed out rather than left waiting.
            if (LormeRelApplication.uploadUris != null) {
                LormeRelApplication.uploadUris.onReceiveValue(null);
                LormeRelApplication.uploadUris = null;
            }
            LormeRelApplication.uploadUris = uploadUris;

            // Returning true promises the WebView that uploadUris will be called later; the result
            // arrives in the Activity's onActivityResult under request code 191. If no activity
            // handles the intent, the stored callback is cleared and false hands handling back to
            // the WebView.
            Intent intent = fileChooserParams.createIntent();
            try {
                ((Activity) mContext).startActivityForResult(intent, 191);
                return true;
            } catch (ActivityNotFoundException e) {
                LormeRelApplication.uploadUris = null;
                Log.e(TAG, "ActivityNotFoundException", e);
                return false;
            }
        }

        // public: the platform's WebChromeClient declares this hidden callback public
        public void openFileChooser(ValueCallback<Uri> uploadUri, String acceptType, String capture) {
            // acceptType and capture are not used; every legacy variant opens the same any-type
            // picker.
            LormeRelApplication.uploadUri = uploadUri;
            actionSystemFilePicker();
        }

        protected void openFileChooser(ValueCallback<Uri> uploadUri) {
            LormeRelApplication.uploadUri = uploadUri;
            actionSystemFilePicker();
        }

        /**
         * Opens a chooser for any openable content with request code 192. If nothing can handle
         * it, the stored single-Uri callback is dropped and the error logged, without
         * onReceiveValue being called.
         */
        private void actionSystemFilePicker() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                ((Activity) mContext).startActivityForResult(Intent.createChooser(intent, null), 192);
            } catch (ActivityNotFoundException e) {
                LormeRelApplication.uploadUri = null;
                Log.e(TAG, "ActivityNotFoundException", e);
            }
        }
    }

    public JsAlertIntercepter getJsAlertInterceptor() {
        return jsAlertInterceptor;
    }

    public void setJsAlertInterceptor(JsAlertIntercepter jsAlertInterceptor) {
        this.jsAlertInterceptor = jsAlertInterceptor;
    }

    public JsConfirmInterceptor getJsConfirmInterceptor() {
        return jsConfirmInterceptor;
    }

    public void setJsConfirmInterceptor(JsConfirmInterceptor jsConfirmInterceptor) {
        this.jsConfirmInterceptor = jsConfirmInterceptor;
    }

    public JsPromptInterceptor getJsPromptInterceptor() {
        return jsPromptInterceptor;
    }

    public void setJsPromptInterceptor(JsPromptInterceptor jsPromptInterceptor) {
        this.jsPromptInterceptor = jsPromptInterceptor;
    }

    /**
     * Runs for every download-complete broadcast while registered and queries only downloadId.
     * Failure and success both unregister, clear the dismiss listener before dismissing so the
     * cancel prompt stays hidden, and drop the dialog. Success then resolves the file's URI to a
     * path and opens it, with an error toast if that throws. Pending or running statuses leave the
     * receiver registered for a later broadcast.
     */
    private BroadcastReceiver fileDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);
            // An empty cursor, such as when the id no longer exists, skips all handling; the
            // cursor is closed in every case.
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_FAILED: {
                        try {
                            mContext.unregisterReceiver(fileDownloadReceiver);
                        } catch (Exception e) {

                        }
                        mProgressDialog.setOnDismissListener(null);
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                        Toast.makeText(mContext, mContext.getString(R.string.dialog_download_error), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case DownloadManager.STATUS_SUCCESSFUL: {
                        try {
                            mContext.unregisterReceiver(fileDownloadReceiver);
                        } catch (Exception e) {

                        }
                        mProgressDialog.setOnDismissListener(null);
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                        Uri downloadFileUri = downloadManager.getUriForDownloadedFile(downloadId);
                        try {
                            FileApi.getInstance(mContext);
                            FileApi.open((Activity) mContext, new File(FileApi.getPath(mContext, downloadFileUri)), GlobalPreferences.isEnableTbs());
                        } catch (Exception e) {
                            Toast.makeText(mContext, mContext.getString(R.string.dialog_open_error), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            c.close();
        }
    };

    /**
     * Only one listener is kept; passing null stops these callbacks.
     */
    public void setOnPageFinishedListener(PageFinishedListener onPageFinishedListener) {
        mPageFinishedListener = onPageFinishedListener;
    }

    /**
     * Called from onPageFinished with the view and the finished URL, before the state listeners
     * are told.
     */
    public interface PageFinishedListener {
        public void onFinished(WebView webView, String str);
    }
}
