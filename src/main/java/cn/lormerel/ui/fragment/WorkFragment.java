/*
 * Hosts an account's workspace portal in a web view and lets the page's JavaScript call native
 * features. The page sends commands as "mc:" URIs, which LormeRelJsSdkInterceptor splits on colons
 * into a command, a callback expression and a URL-encoded JSON argument. Commands reach location,
 * phone-call, chat, mail, toolbar and rotation code, and replies go back through webViewLoadJsUrl
 * as a resultForCallback javascript URL loaded on the UI thread. Several fields carry state
 * between asynchronous steps: functionGetLocation, mCallPhoneNo, isAddPhoneListener and
 * isTrackStarted. mAccount must be set by decodeArguments, initData or a show method before any
 * load path reads it.
 */
package cn.lormerel.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.LormeRelApplication;
import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.callback.CreateChattingCallback;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.core.baidu.LocationInfo;
import cn.lormerel.ares.chat.core.baidu.LocationManager;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.glide.GlideHelper;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.popup.QMUIBottomSheet;
import cn.lormerel.ares.framework.util.DeviceUuidFactory;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.MiuiPermisionUtil;
import cn.lormerel.ares.framework.util.MiuiRomUtils;
import cn.lormerel.ares.framework.util.PermissionsUtil;
import cn.lormerel.ares.framework.util.PicUtils;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.view.webview.JsAlertIntercepter;
import cn.lormerel.ares.framework.view.webview.JsConfirmInterceptor;
import cn.lormerel.ares.framework.view.webview.JsPromptInterceptor;
import cn.lormerel.ares.framework.view.webview.LoadingInterceptor;
import cn.lormerel.ares.framework.view.webview.WebViewStateListener;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.model.CallInfo;
import cn.lormerel.photopicker.PhotoPick;
import cn.lormerel.photopicker.entity.Photo;
import cn.lormerel.service.OATrackService;
import cn.lormerel.ui.activity.MainActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 研运工作台fragment
 *
 */
public class WorkFragment extends BaseWorkFragment {

    /**
     * Key of the argument bundle entry that decodeArguments reads to look up the account by uuid.
     */
    public static final String EXTRA_ACCOUNT_UUID = "account_uuid";
    public static final String TAG = "WorkFragment";
    /**
     * Request codes passed to the camera, photo picker and file picker in
     * chooseAttachmentFileToUpload, and matched again in onActivityResult.
     */
    private static final int REQUEST_ADD_ATTACHMENT_PICK_PHOTO = 101;
    private static final int REQUEST_ADD_ATTACHMENT_CAMERA = 102;
    private static final int REQUEST_ADD_ATTACHMENT_FILE = 103;
    protected Button mLoginInOA;
    protected CheckBox mCbShowPwd;
    protected EditText mEtOAPwd;
    protected LinearLayout mLayoutLogin;
    protected TextView mTvOABindEmail;
    protected LinearLayout mLayoutOaPwdError;
    protected TextView mTvOAPwdError;
    protected Button mRelogin;
    protected TextView mChatHelp;
    /**
     * Created from mProgressDialogBuilder for a one-shot location request; OnceReqLocationListener
     * dismisses it after the first fix or failure.
     */
    private MaterialDialog mProgressDialog;
    /**
     * Dismissed, when set, as soon as createChatting's callback reports success or failure.
     */
    private MaterialDialog mMaterialProgressDialog;
    /**
     * Read by onWebViewBackPressed to decide whether a back press on the collaboration main page
     * goes to the page's own goback handler.
     */
    private boolean isShowBackBtn = false;
    private ChatController mController;
    /**
     * Host callbacks, set through setWorkFragmentListener. Calls on it are guarded by null checks,
     * except in rotateWindow, where any exception is caught and sent to the page as a 'fail'
     * reply.
     */
    private WorkFragmentListener mWorkFragmentListener;
    private CoordinatorLayout mCoordinatorLayout;
    /**
     * Fetched lazily on the first callPhone; kept afterwards so the listener can be unregistered
     * on hang-up.
     */
    private TelephonyManager mTelephonyManager;
    /**
     * Registered by callPhone and set back to null once PhoneListen sees the call end, so the next
     * dial builds a fresh listener with the new callback.
     */
    private PhoneListen mPhoneListen;
    /**
     * Each location request replaces the listener held here; the LocationManager keeps its own
     * reference until stopLocationManager clears it.
     */
    private StartTrackLocationListener mStartTrackLocationListener;
    private OnceReqLocationListener mOnceReqLocationListener;
    /**
     * Built once in initProgressDialog; every show() on it creates a new dialog, which is stored
     * in mProgressDialog.
     */
    private MaterialDialog.Builder mProgressDialogBuilder;
    private AppBarLayout mGotoWxAppBar;
    private ImageView mTabGoWXCardIv;
    private ImageView mTabGoWXCloudIv;
    private ProgressBar mProgressBar;
    //是否已经开始外勤考勤轨迹
    private boolean isTrackStarted = false;
    /**
     * Callback of the latest getLocation, startTracing or stopTracing command. It is shared so
     * that later results, such as a permission denial, a return from settings or a stop-track
     * result, answer the most recent of these commands.
     */
    private String functionGetLocation;
    /**
     * Outcomes of the runtime permission checks in checkIsHaveCallPhoneAndCallLogPermissions.
     * callPhone is reached only when both hold, or when the CALL_PHONE grant callback finds the
     * call-log flag already true.
     */
    private boolean isHaveCallPhonePermissions = false;
    private boolean isHaveReadCallLogPermissions = false;
    /**
     * Becomes true on the first dial command and is never reset. From then on onActivityResult
     * skips its location re-check and only reports the phone permissions.
     */
    private boolean isGetCallPhoneAndCallLog = false;
    /**
     * Guards against registering PhoneListen twice while a call is in progress; cleared when the
     * call ends.
     */
    private boolean isAddPhoneListener = false;
    /**
     * Number of the latest dial request. PhoneListen falls back to it when the hang-up event
     * carries an empty number.
     */
    private String mCallPhoneNo;
    // The page that the web view shows, as its client reports it; bridge commands are taken only from the workspace's host
    private String mPageUrl;

    /**
     * Must run before getBaiduLocationInfo's one-shot branch, which calls show() on this builder;
     * initData calls it first.
     */
    private void initProgressDialog() {
        mProgressDialogBuilder = DialogHelper.getInstance()
                .getMaterialProgressDialogBuilder(mActivity, getString(R.string.getting_location_info), true);
    }

    /**
     * Layout inflated by the base class; initView looks up every view below in it.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_workspace2;
    }

    /**
     * Looks up the account by the uuid in the fragment arguments. With no arguments, mAccount is
     * left unchanged.
     */
    @Override
    public void decodeArguments() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            String accountUUid = bundle.getString(EXTRA_ACCOUNT_UUID);
            mAccount = AccountManager.getInstance(mActivity).getAccount(accountUUid);
        }
    }

    /**
     * The base class binds mWebView first; the views found here are then wired in setListener.
     */
    @Override
    public void initView(View view) {
        super.initView(view);
        mLayoutLogin = (LinearLayout) view.findViewById(R.id.layout_workspace_login);
        mLayoutOaPwdError = (LinearLayout) view.findViewById(R.id.layout_oa_pwd_error);
        mTvOABindEmail = (TextView) view.findViewById(R.id.textView_oa_bind_email);
        mEtOAPwd = (EditText) view.findViewById(R.id.editText_oa_password);
        mCbShowPwd = (CheckBox) view.findViewById(R.id.show_password);
        mLoginInOA = (Button) view.findViewById(R.id.login_button_login);
        mTvOAPwdError = (TextView) view.findViewById(R.id.textView_oa_pwd_error);
        mRelogin = (Button) view.findViewById(R.id.btn_relogin);
        mChatHelp = (TextView) view.findViewById(R.id.tv_chat_help);
        mTabGoWXCardIv = (ImageView) view.findViewById(R.id.tab_go_wx_card);
        mTabGoWXCloudIv = (ImageView) view.findViewById(R.id.tab_go_wx_cloud);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mGotoWxAppBar = (AppBarLayout) view.findViewById(R.id.go_to_wx_appbar);
        mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.work_coor_layout);

        //设置小程序入口图标
        String[] imgArr = getContext().getResources().getStringArray(R.array.image_url_miniProgram);
        GlideHelper.getInstance().displyImage(getContext(), mTabGoWXCloudIv, imgArr[0]);
        GlideHelper.getInstance().displyImage(getContext(), mTabGoWXCardIv, imgArr[1]);

    }

    /**
     * Builds the location dialog builder and then takes the default account, replacing any account
     * set earlier in decodeArguments. It hides the web view when that account has no workspace
     * URL.
     */
    @Override
    public void initData() {
        initProgressDialog();
        mAccount = AccountManager.getInstance(mActivity).getDefaultAccount();
        mController = ChatController.getInstance(mActivity);
        hideWebViewContent(needHideWebView());
    }

    /**
     * 刷新工作台主页面
     */
    public void reloadWorkspaceMainPage(boolean withTimeStamp) {
        // Loads about:blank before anything else, so old content is cleared even when there is no
        // account and nothing is reloaded.
        showLoadingLayout(true);
        if (mAccount != null) {
            hideWebViewContent(needHideWebView());
            // The timestamp is appended with "&", so the workspace URL is expected to have a query
            // already. For example, "...?t=x" becomes "...?t=x&timestamp=" followed by the current
            // milliseconds, which defeats caching.
            if (withTimeStamp) {
                mUrl = mAccount.getWorkspaceUrl() + "&timestamp=" + System.currentTimeMillis();
            } else {
                mUrl = mAccount.getWorkspaceUrl();
            }
            reload(mAccount, mUrl);
        }
    }

    /**
     * Debug helper that walks from the current entry back to index 0; forward entries after the
     * current index are not logged.
     */
    private void printHistoryStack(WebBackForwardList backForwardList) {
        int stackSize = backForwardList.getSize();
        int curIndex = backForwardList.getCurrentIndex();
        Log.d("xxx", "历史栈size=" + stackSize + ", 当前index=" + curIndex);
        for (int i = curIndex; i >= 0; i--) {
            Log.d("xxx", "index=" + i + ", url=" + backForwardList.getItemAtIndex(i).getUrl() +
                    ", orgUrl=" + backForwardList.getItemAtIndex(i).getOriginalUrl());
        }
    }

    /**
     * 根据账号有没有WorkSpace url, 判断是否隐藏workspace webview 内容
     */
    private boolean needHideWebView() {
        // True when there is no account or its workspace URL is null or empty. hideWebViewContent
        // and expandAppbar both key off this state.
        return mAccount == null ? true : TextUtils.isEmpty(mAccount.getWorkspaceUrl());
    }

    /**
     * Shows the coordinator that holds the web view and hides the login and password-error panels.
     * loadUrl then adds the mini-program flag and the JS interceptors. The account must be
     * non-null.
     */
    public void showWorkSpaceView(Account account, boolean withTimeStamp) {
        mAccount = account;
        showWebView(false);
        mLayoutLogin.setVisibility(View.GONE);
        hideWebViewContent(needHideWebView());
        if (withTimeStamp) {
            mUrl = mAccount.getWorkspaceUrl() + "&timestamp=" + System.currentTimeMillis();
        } else {
            mUrl = mAccount.getWorkspaceUrl();
        }
        loadUrl();
    }

    /**
     * Hides the coordinator, and with it the web view, in favour of the password-error panel,
     * which names the account's email and offers re-login.
     */
    public void showOaPwdErrorView(Account account) {
        mAccount = account;
        mLayoutLogin.setVisibility(View.GONE);
        this.showWebView(true);
        mTvOAPwdError.setText(String.format(mActivity.getString(R.string.oa_pwd_error), mAccount.getEmail()));
        mRelogin.setText(mActivity.getString(R.string.oa_relogin));
    }

    /**
     * Hides only the web view, not its coordinator. The bound-email line is filled in only for
     * accounts that are not mail users.
     */
    public void showOALoginView(Account account) {
        mAccount = account;
        mLayoutOaPwdError.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
        mLayoutLogin.setVisibility(View.VISIBLE);
        if (!mAccount.isMailUser()) {
            mTvOABindEmail.setText(getString(R.string.oa_binded, mAccount.getEmail()));
        }
    }

    /**
     * The web-view coordinator and the password-error panel are mutually exclusive: exactly one of
     * them is visible.
     */
    public void showWebView(boolean isShowOaPwdError) {
        mCoordinatorLayout.setVisibility(isShowOaPwdError ? View.GONE : View.VISIBLE);
        mLayoutOaPwdError.setVisibility(isShowOaPwdError ? View.VISIBLE : View.GONE);
    }

    /**
     * Passing false does nothing; true blanks the page by loading about:blank.
     */
    public void showLoadingLayout(boolean isShowLoading) {
        if (isShowLoading) {
            mWebView.loadUrl("about:blank");
        }
    }

    /**
     * 某些情况下，无需显示用户workspace内容时，需要隐藏webview
     * @param hideWebView
     */
    public void hideWebViewContent(boolean hideWebView) {
        // INVISIBLE keeps the web view's layout space, unlike GONE. The app bar is always
        // re-expanded here, and expandAppbar itself drops the scroll behaviour when there is no
        // workspace URL.
        mWebView.setVisibility(hideWebView ? View.INVISIBLE : View.VISIBLE);
        expandAppbar(true);
    }

    /**
     * Base listeners are attached first. The checkbox gets both a check-change listener, which
     * toggles the password input type, and the shared click handler.
     */
    @Override
    public void setListener() {
        super.setListener();
        mCbShowPwd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showPassword(isChecked);
        });
        mCbShowPwd.setOnClickListener(this);
        mLoginInOA.setOnClickListener(this);
        mRelogin.setOnClickListener(this);
        mChatHelp.setOnClickListener(this);
        mTabGoWXCardIv.setOnClickListener(this);
        mTabGoWXCloudIv.setOnClickListener(this);
        initWebViewProgressBarListener();
    }

    /**
     * The single fade-out animation is reused on every page finish. The listener also keeps
     * mPageUrl current, which the JS interceptor uses to check that commands come from the
     * workspace host.
     */
    private void initWebViewProgressBarListener() {
        Animation animation = new AlphaAnimation(1, 0);
        mWebView.addOnWebViewStateListener(new WebViewStateListener() {
            @Override
            public void onStartLoading(String s, Bitmap bitmap) {
                mPageUrl = s;
                mProgressBar.clearAnimation();
                // Resetting to 0 and clearing a running fade ensures a new load starts from an
                // empty, fully visible bar.
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(int i, String s, String s1) {
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFinishLoaded(WebView webView, String s) {
                mPageUrl = s;
                mProgressBar.startAnimation(animation);
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                mProgressBar.setProgress(i);
            }

        });
    }

    @Override
    public void onClick(View v) {

        // Every tap is recorded in analytics before its action. The relogin button opens a screen
        // for result with request code 1001 and the account uuid, and onActivityResult handles
        // that code.
        switch (v.getId()) {
            case R.id.tv_chat_help:
                MobclickAgent.onEvent(mActivity, "login_help");
                Conversation chatConversationBean = ChatHelper.creataConversationBean("support@helpdesk.example");
                ChatHelper.actionChatingActivity(mActivity, chatConversationBean, "");
                break;
            case R.id.btn_relogin:
                BaseActionManager.getInstance().showSimpleBackForResult(mActivity, 1001, mAccount.getUuid());
                break;
            case R.id.login_button_login:
                loginWorkspace(mEtOAPwd.getText().toString());
                break;
            case R.id.tab_go_wx_cloud:
                MobclickAgent.onEvent(mActivity, "35wx_cloud");
                goToWXCloud();
                break;
            case R.id.tab_go_wx_card:
                MobclickAgent.onEvent(mActivity, "35wx_card");
                goToWXCard();
                break;
            default:
                break;
        }
    }

    /**
     * The account's workspace is fetched again with the typed password; it is kept only when the
     * workspace lets it in, and the portal is shown.
     */
    private void loginWorkspace(String password) {
        // The old password is kept so a failed check can put it back; the typed password is saved
        // to storage only after the token check succeeds.
        final String oldPassword = mAccount.getPassword();
        mAccount.setPassword(password);
        mController.checkWorkspaceTokenOverdue(mAccount, false, true, new ChatControllerCallBack() {
            @Override
            public void getWorkspaceTokenSuccess(Account account, boolean loadUrlWithTS) {
                account.save();
                // The callback may arrive off the main thread, so view changes are posted to the
                // UI thread.
                mActivity.runOnUiThread(() -> showWorkSpaceView(account, loadUrlWithTS));
            }

            @Override
            public void getWorkspaceTokenFailed(Account account, int errCode, String errorStr) {
                // Only the in-memory account is reverted; nothing was saved on this path.
                account.setPassword(oldPassword);
                mActivity.runOnUiThread(() -> ToastUtil.showToast(mActivity, mActivity.getString(R.string.login_35oa_crm_failed)));
            }
        });
    }

    // 进入微信小程序页
    private void goToWXCard() {
        // A new WeChat API object is created on each tap. The request names the mini program and
        // the page to open, and analytics records the jump after sendReq.
        String appId = "YOUR_WX_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_CARD_MINI_PROGRAM_ID"; // 填小程序原始id
        req.path = "pages/card/card?cardId=1&compId=1"; // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 可选打开 开发版，体验版和正式版
        api.sendReq(req);
        MobclickAgent.onEvent(getActivity(),"mini_program_to_card");
    }

    /**
     * Same flow as goToWXCard, opening the cloud mini program's lead page with no query
     * parameters.
     */
    private void goToWXCloud() {
        String appId = "YOUR_WX_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_CLOUD_MINI_PROGRAM_ID"; // 填小程序原始id
        req.path = "pages/leadPage/leadPage";                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
        MobclickAgent.onEvent(getActivity(),"mini_program_to_cloud");
    }


    private void showPassword(boolean isShowPassword) {
        if (isShowPassword) {
            mEtOAPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            mEtOAPwd.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        }
        // Changing the input type can move the cursor, so it is put back at the end of the typed
        // text.
        Editable etable = mEtOAPwd.getText();
        Selection.setSelection(etable, etable.length());
    }

    /**
     * Loads the workspace and attaches the JS command and dialog interceptors. The dialog
     * interceptors are attached only when the host is MainActivity, because they ask it which tab
     * is showing.
     */
    private void loadUrl() {
        if (mWebView != null) {
            com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#load workspave home view url>>> " + mUrl);
            // The contains check keeps the flag from being doubled when loadUrl runs again on the
            // same mUrl. For example, "...?a=1" becomes "...?a=1&hasMiniProgram=1" once and stays
            // that way.
            if (mUrl != null && !mUrl.contains("&hasMiniProgram=1")) {
                mUrl = mUrl + "&hasMiniProgram=1";
            }
            reload(mAccount, mUrl);
            mWebView.addInterceptor(new LormeRelJsSdkInterceptor());
            if (mActivity != null && mActivity instanceof MainActivity) {
                MainActivity activity = (MainActivity) mActivity;
                mWebView.setJsAlertInterceptor(new MyJsAlertIntercepter(activity));
                mWebView.setJsConfirmInterceptor(new MyJsConfirmInterceptor(activity));
                mWebView.setJsPromptInterceptor(new MyJsPromptInterceptor(activity));
            }
        }
    }

    /**
     * With expand true and a workspace URL, the web view gets ScrollingViewBehavior, so it sits
     * below the mini-program app bar and scrolling collapses the bar. Otherwise no behaviour is
     * set and the bar is hidden, so the web view fills the coordinator.
     */
    private void expandAppbar(boolean expand) {
        CoordinatorLayout.LayoutParams coorLayoutParams = (CoordinatorLayout.LayoutParams) mWebView.getLayoutParams();
        if (expand) {
            if (mAccount == null || TextUtils.isEmpty(mAccount.getWorkspaceUrl())) {
                coorLayoutParams.setBehavior(null);
            } else {
                coorLayoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            }
        } else {
            coorLayoutParams.setBehavior(null);
        }
        mWebView.setLayoutParams(coorLayoutParams);
        // Expands without animation, so the bar appears at once when a tab or back-button command
        // switches it.
        mGotoWxAppBar.setExpanded(expand, false);
        mGotoWxAppBar.setVisibility(expand ? View.VISIBLE : View.GONE);
    }

    /**
     * Answers the page with 'ok' and ['1'] when the host accepts the orientation. Any exception,
     * including a null host listener, is turned into a 'fail' reply whose parameter is the
     * exception text.
     */
    private void rotateWindow(String callbackFun, int orientation) {
        try {
            String result = "'ok'";
            String param = "['1']";
            mWorkFragmentListener.rotateWindow(orientation);
            webViewLoadJsUrl(callbackFun, result, param);
        } catch (Exception e) {
            String result = "'fail'";
            String param = "['" + e.toString() + "']";
            webViewLoadJsUrl(callbackFun, result, param);
        }
    }

    /**
     * Registers PhoneListen only once per call, so a repeated dial while a call is in progress
     * reuses the first listener and its callback. The call is then placed directly through
     * ACTION_CALL. Callers check CALL_PHONE first.
     */
    private void callPhone(String function, String phoneNo) {
        mCallPhoneNo = phoneNo;
        if (!isAddPhoneListener) {
            isAddPhoneListener = true;
            if (mTelephonyManager == null) {
                mTelephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            }
            if (mPhoneListen == null) {
                mPhoneListen = new PhoneListen(function, mActivity);
            }
            mTelephonyManager.listen(mPhoneListen, PhoneStateListener.LISTEN_CALL_STATE);
            com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#开始监听电话状态>>> ");
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.CALL");
        intent.setData(Uri.parse("tel:" + phoneNo));
        // NEW_TASK lets the dialer start as its own task instead of inside the fragment's activity
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * oa_token incorrect 该信息反馈到工作台
     *
     * @param parms
     * @throws UnsupportedEncodingException
     * @throws JSONException
     */
    private void oAauthExpire(String parms) throws UnsupportedEncodingException, JSONException {
        // Throws ClassCastException when the host is not MainActivity. exec catches it and replies
        // 'fail'. The local variable hides the field for the rest of this method.
        MainActivity mActivity = (MainActivity) this.mActivity;
        String jsonString = URLDecoder.decode(parms, "UTF-8");
        JSONObject json = new JSONObject(jsonString);
        String errorCode = json.optString("reason");
        // The "reason" codes are: "0" token invalid, reported to the host; "1" password changed,
        // which shows the error panel; "2" no action; "3" EIS service disabled, reported to the
        // host. Any other value, including an empty or missing reason, is ignored.
        switch (errorCode) {
            case "0":
                com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#JSSDK oa token invalid.");
                if (mWorkFragmentListener != null) {
                    mWorkFragmentListener.oaTokenInvalid(mAccount);
                }
                break;
            case "1":
                com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#JSSDK oa password change.");
                showOaPwdErrorView(mAccount);
                break;
            case "2":
                break;
            case "3":
                com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#JSSDK EIS no enabled service.");
                if (mWorkFragmentListener != null) {
                    mWorkFragmentListener.eisForbidden(mAccount);
                }
                break;
        }
    }

    /**
     * The listener is cleared before stopping, so a fix arriving during shutdown is not delivered
     * again to an already finished request.
     */
    private void stopLocationManager(LocationManager locationManager) {
        locationManager.setOnLocationReceivedListener(null);
        locationManager.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only after a failed load does returning to the fragment trigger a token re-check, with
        // no callback. The controller must already exist, so nothing happens before initData.
        if (lastLoadIsError() && mController != null) {
            mController.checkWorkspaceTokenOverdue(mAccount, true, false, null);
        }
    }

    /**
     * 根据经纬度获取省市区街道的详细信息
     * trackId 非空时获取轨迹信息，为空时只获取一次经纬度信息
     */
    private void getBaiduLocationInfo(String function, String trackId) {
        // A new LocationManager is made for each request. The caller passes null for a one-shot
        // getLocation. startTracing passes an optString result, which is at least an empty string
        // and never null, so it always takes the tracking branch.
        if (null != trackId) {
            LocationManager locationManager = new LocationManager(getContext(), false);
            mStartTrackLocationListener = new StartTrackLocationListener(trackId, function, locationManager);
            locationManager.setOnLocationReceivedListener(mStartTrackLocationListener);
            locationManager.start();
        } else {
            // Only the one-shot branch shows the progress dialog; tracking runs silently. The
            // builder must have been built by initProgressDialog.
            mActivity.runOnUiThread(() -> mProgressDialog = mProgressDialogBuilder.show());
            LocationManager locationManager = new LocationManager(getContext(), false);
            mOnceReqLocationListener = new OnceReqLocationListener(function, locationManager);
            locationManager.setOnLocationReceivedListener(mOnceReqLocationListener);
            locationManager.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1001 is treated as a return from the permission settings page, as the log text
        // shows. The inner check repeats the outer one, and the method returns before the
        // attachment cases.
        if(requestCode == 1001){
            if (1001 == requestCode) {
                // The location re-check runs only if no dial request has been made yet. On MIUI a
                // granted permission can still be blocked, so MiuiPermisionUtil decides between a
                // failure reply and a fresh one-shot location request.
                if (PermissionsUtil.isHaveLocationPermissions(mActivity) && !isGetCallPhoneAndCallLog) {
                    if (!MiuiPermisionUtil.isAllowGetLocationInfo(getActivity())) {
                        com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#MIUI get ACCESS_COARSE_LOCATION onDenied  from setting page>>> ");
                        jsErrorCallback(functionGetLocation, "获取定位置信息失败，无位置权限");
                    } else {
                        ToastUtil.showToast(mActivity, getString(R.string.have_location_permissions));
                        com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#get ACCESS_COARSE_LOCATION onGranted from setting page>>> ");
                        getBaiduLocationInfo(functionGetLocation, null);
                    }
                }
                if (isGetCallPhoneAndCallLog && PermissionsUtil.isHaveReadCallLogPermissions(mActivity) &&
                        PermissionsUtil.isHaveCallPhonePermissions(mActivity)) {
                    ToastUtil.showToast(mActivity, getString(R.string.have_call_phone_and_read_phone_log_permissions));
                }
            }
            return;
        }else if (resultCode == Activity.RESULT_OK) {
            // Attachment results are handled only on RESULT_OK. Each picked item is turned into a
            // file URI and logged; nothing else is done with it here.
            switch (requestCode) {
                case REQUEST_ADD_ATTACHMENT_PICK_PHOTO:
                    // The picker returns the selection as a serializable list, so this is an
                    // unchecked cast; a missing extra gives null, which the size check skips.
                    List<Photo> photoList = (List<Photo>) data.getSerializableExtra("SELECTED_PHOTOS");
                    if (photoList != null && photoList.size() > 0) {
                        for (Photo photo : photoList) {
                            Uri uri = Uri.parse("file://" + photo.getPath());
                            Log.d("tag", "upload attachments>>>>>>" + uri);
                        }
                    }
                    break;
                case REQUEST_ADD_ATTACHMENT_CAMERA:
                    if (resultCode == Activity.RESULT_OK) {
                        // The stored camera path is read and then cleared, so a later camera
                        // result cannot pick up this file again.
                        File cameraTargetFile = new File(PicUtils.getCameraTargetFilePath(getContext()));
                        PicUtils.setCameraTargetFilePath(getContext(), "");
                        if (cameraTargetFile.exists()) {
                            Uri uri = Uri.fromFile(cameraTargetFile);
                            Log.d("tag", "upload attachments>>>>>>" + uri);
                        }
                    }
                    break;
                case REQUEST_ADD_ATTACHMENT_FILE:
                    if (resultCode == Activity.RESULT_OK) {
                        String[] filePaths = data.getStringArrayExtra("file_chooses");
                        if (filePaths != null && filePaths.length > 0) {
                            for (String filePath : filePaths) {
                                Uri uri = Uri.parse("file://" + filePath);
                                Log.d("tag", "upload attachments>>>>>>" + uri);
                            }
                        }
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * 将工作台url改成非固化的即为一直显示(除非是本地白屏 about:blank)
     * webview加载是否成功都显示
     * 不在子类自行判断
     *
     * @param loadedUrl
     */
    @Override
    public void showToolbarLeftBackBtn(String loadedUrl) {
        // The back button shows only when the web view exists, the host listener is set, there is
        // history, and the loaded URL is neither the workspace URL nor about:blank. For example,
        // the workspace URL plus "&timestamp=..." contains the workspace URL, so the button is
        // hidden.
        boolean isShow = mWebView == null ? false :
                mWorkFragmentListener == null ? false : mWebView.canGoBack() && !loadedUrl.contains(mAccount.getWorkspaceUrl()) && !loadedUrl.equals("about:blank");
        //将工作台主页面下的历史栈清空
        if (!isShow) {
            // Clearing history on the main page makes later back presses leave the workspace
            // instead of returning to pages opened before it.
            mWebView.clearHistory();
        }
        // The mini-program bar is shown exactly when the back button is hidden.
        expandAppbar(!isShow);
        if (null != mWorkFragmentListener) {
            mWorkFragmentListener.workSpaceShowBackBtn(mAccount, isShow);
        } else {
            com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#showToolbarLeftBackBtn failed->mWorkFragmentListener is null.");
        }
    }

    private void checkIsHaveLocationPermissions(String finalParam1, String trackId) {
        // The return value tells whether location permission is already held. The callback covers
        // the case where a request dialog is shown and the user answers later.
        boolean isHaveLocationPermissions = PermissionsUtil.checkLocationPermissions(mActivity, this, isShowMyPermissionsDialog, false, new PermissionsUtil.PermissionsCallback() {
            @Override
            public void onGranted(String permission) {
                com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#get ACCESS_COARSE_LOCATION onGranted>>> ");
                getBaiduLocationInfo(finalParam1, trackId);
            }

            @Override
            public void onDenied(String permission) {
                com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#get ACCESS_COARSE_LOCATION onDenied>>> ");
                jsErrorCallback(functionGetLocation, "获取定位置信息失败，无位置权限");
            }
        });
        // On MIUI a granted Android permission can still be blocked by the ROM's own setting. In
        // that case the settings dialog is shown and the page gets a failure at once.
        if (MiuiRomUtils.isMIUI() && isHaveLocationPermissions && (!MiuiPermisionUtil.isAllowGetLocationInfo(getActivity()))) {
            PermissionsUtil.showAskLocationPermissionsDialog(getActivity(), this, false);
            jsErrorCallback(functionGetLocation, "获取定位置信息失败，无位置权限");
        } else if (isHaveLocationPermissions) {
            getBaiduLocationInfo(finalParam1, trackId);
        }
    }

    private void checkIsHaveCallPhoneAndCallLogPermissions(String function, String phoneNo) {
        // Marks that a dial request has been made, which changes how onActivityResult treats the
        // settings-page return from now on.
        isGetCallPhoneAndCallLog = true;
        // API 23 is where runtime permissions start; below it, permissions are granted at install
        // time, so both flags are set true.
        if (Build.VERSION.SDK_INT >= 23) {
            isHaveReadCallLogPermissions = PermissionsUtil.checkIsHaveReadCallLogPermissions(mActivity, this, isShowMyPermissionsDialog, false, new PermissionsUtil.PermissionsCallback() {
                @Override
                public void onGranted(String permission) {
                    com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#get READ_CALL_LOG onGranted>>> ");
                }

                @Override
                public void onDenied(String permission) {
                    com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#get READ_CALL_LOG onDenied>>> ");
                    jsErrorCallback(function, "无获取拨打电话的权限");
                }
            });
            isHaveCallPhonePermissions = PermissionsUtil.checkCallPhonePermissions(mActivity, this, isShowMyPermissionsDialog, false, new PermissionsUtil.PermissionsCallback() {
                @Override
                public void onGranted(String permission) {
                    com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#get CALL_PHONE onGranted>>> ");
                    // When CALL_PHONE is granted later, the call goes ahead only if call-log
                    // access was already held; otherwise the user is sent to grant it first.
                    if (isHaveReadCallLogPermissions) {
                        callPhone(function, phoneNo);
                    } else {
                        PermissionsUtil.showAskReadCallLogStatePermissionsDialog(mActivity, WorkFragment.this, false);
                    }
                }

                @Override
                public void onDenied(String permission) {
                    com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#get CALL_PHONE onDenied>>> ");
                    jsErrorCallback(function, "无读取通话记录的权限");
                }
            });
        } else {
            isHaveCallPhonePermissions = true;
            isHaveReadCallLogPermissions = true;
        }
        // Dials at once only when both checks returned true synchronously; the grant callbacks
        // above cover the rest.
        if (isHaveReadCallLogPermissions && isHaveCallPhonePermissions) {
            callPhone(function, phoneNo);
        }
    }

    /**
     * A null callback sends nothing. Otherwise the page gets resultForCallback with 'fail' and the
     * message in a one-item array; "x", for example, becomes ['x'].
     */
    private void jsErrorCallback(String function, String errStr) {
        String result = "'fail'";
        String param = "['" + errStr + "']";
        if (function != null) {
            webViewLoadJsUrl(function, result, param);
        }
    }

    /**
     * Returns true when the caller should do its own default back handling. A JS-provided back is
     * passed to the page's goback handler, unless this is the collaboration main page with no back
     * button shown. A hardware back steps back in the web view unless the workbench home is
     * showing.
     */
    public boolean onWebViewBackPressed(boolean isDefaultGoBack) {
        boolean isDefaultAllowed = true;
        if (!isDefaultGoBack) {//js提供的返回
            if (getUrl() != null &&
                    (getUrl().contains("/webAppAction.do?actionType=1") && !isShowBackBtn)) {
                //与i协同主页面返回时，不执行js的返回方法
                isDefaultAllowed = true;
            } else {
                // The function name is quoted here because resultForCallback receives it as a JS
                // string literal, unlike the raw callback text from exec.
                String function = "'" + LormeRelJsSdkInterceptor.FUNCTION_GO_BACK + "'";
                String result = "'ok'";
                webViewLoadJsUrl(function, result, null);
                isDefaultAllowed = false;
            }
        } else {//手机默认的返回按钮
            if (mWebView != null && mWebView.canGoBack()) {
                if (getUrl() != null && !getUrl().contains("/domain/workbench/home")) {
                    mWebView.goBack();
                    isDefaultAllowed = false;
                }
            }
        }
        return isDefaultAllowed;
    }

    /**
     * Tells the page which right-hand title button was tapped, by its id. An id of "save", for
     * example, sends ['save'].
     */
    public void onRightTitlePressed(MenuRightTitle menuRightTitle) {
        String function = "'" + LormeRelJsSdkInterceptor.FUNCTION_BTN_CLICK + "'";
        String result = "'ok'";
        String param = "['" + menuRightTitle.getId() + "']";
        webViewLoadJsUrl(function, result, param);
    }

    /**
     * Builds "javascript:window.mc.lormerelBridge.resultForCallback(name, result, param);" with
     * each part inserted as given, so a null param appears as the literal null. The load is posted
     * to the UI thread because location, telephony and controller callbacks can arrive on other
     * threads.
     */
    private void webViewLoadJsUrl(String evenName, String result, String param) {
        String jsUrl = "javascript:window.mc.lormerelBridge.resultForCallback(" + evenName + ", " + result + ", " + param + ");";
        mActivity.runOnUiThread(() -> mWebView.loadUrl(jsUrl));
    }

    /**
     * Sends the call as a JS object literal. For example, a 35-second call gives duration:35 and
     * status:1, and endTime is the start plus 35000 ms, as worked out in getCallLogState.
     */
    private void returnCallInfoSuccess(String evenName, CallInfo info) {
        long durationTime = info.getDuration();
        String result = "'ok'";
        String param = null;
        if (info != null) {
            param = "[{number :" + info.getNumber() + ", startTime:" + info.getDate() + ", endTime:" + info.getCallOffTime() +
                    ", duration:" + durationTime + ", status:" + getCallStatus(durationTime) + "}]";
        }
        com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#return call info >>> " + param);
        webViewLoadJsUrl(evenName, result, param);
    }

    //1：成功，通话时间大于0；0：通话时间不大于0
    private int getCallStatus(long durationTime) {
        // Zero or any negative duration counts as not connected.
        return durationTime > 0 ? 1 : 0;
    }

    /**
     * Until this is called, host-dependent commands such as titles, tab bar and back button are
     * skipped. Only rotation still reports a result, which is 'fail'.
     */
    public void setWorkFragmentListener(WorkFragmentListener workFragmentListener) {
        mWorkFragmentListener = workFragmentListener;
    }

    /**
     * The controller either reuses an existing chat or creates a new one for these members. On
     * success the chat opens, and a host other than MainActivity is finished so the chat replaces
     * it.
     */
    private void createChatting(final String gid, final String groupName, final String[] resultPickedEmails) {
        mController.createChattingIfExist(new ChatAccount(mActivity, mAccount), gid, groupName, resultPickedEmails,
                new CreateChattingCallback() {

                    @Override
                    public void createChattingStart() {
                    }

                    @Override
                    public void createChattingSuccess(Conversation conversationBean) {
                        mActivity.runOnUiThread(() -> {
                            if (mMaterialProgressDialog != null) {
                                mMaterialProgressDialog.dismiss();
                            }
                            ChatHelper.actionChatingActivity(mActivity, conversationBean);
                            if (!(mActivity instanceof MainActivity)) {
                                mActivity.finish();
                            }
                        });
                    }

                    @Override
                    public void createChattingFailed() {
                        mActivity.runOnUiThread(() -> {
                            if (mMaterialProgressDialog != null) {
                                mMaterialProgressDialog.dismiss();
                            }
                            Toast.makeText(mActivity, getString(R.string.create_chatting_failed), Toast.LENGTH_SHORT)
                                    .show();
                        });
                    }
                });
    }

    /**
     * No extra work is done after a page finishes loading; progress and mPageUrl are handled by
     * the listener added in initWebViewProgressBarListener.
     */
    @Override
    protected void webViewFinishLoaded(WebView view, String loadedUrl) {

    }

    /**
     * Sheet positions 0, 1 and 2 open the camera, the photo library and the file picker, with the
     * request codes that onActivityResult matches. The camera uses the default account's uuid, not
     * mAccount.
     */
    private void chooseAttachmentFileToUpload() {
        new QMUIBottomSheet
                .BottomListSheetBuilder(getActivity())
                .addItem(getString(R.string.take_photo_or_video))
                .addItem(getString(R.string.photo_library))
                .addItem(getString(R.string.browse))
                .setOnSheetItemClickListener(
                        (dialog, itemView, position, tag) -> {
                            dialog.dismiss();
                            switch (position) {
                                case 0:
                                    String uuid = AccountManager.getInstance(getActivity()).getDefaultAccount().getUuid();
                                    PicUtils.actionTakePhoto(this, uuid, REQUEST_ADD_ATTACHMENT_CAMERA);
                                    break;
                                case 1:
                                    PhotoPick.trigerPhotoPicker(this, REQUEST_ADD_ATTACHMENT_PICK_PHOTO);
                                    break;
                                case 2:
                                    PicUtils.actionToFilePickerFragment(this, REQUEST_ADD_ATTACHMENT_FILE);
                                    break;
                            }
                        }
                ).build().show();
    }

    /**
     * Implemented by the host activity. The fragment uses it to drive toolbar, tab bar, title,
     * orientation and account-state changes that the page's commands ask for.
     */
    public interface WorkFragmentListener {
        void showTabBar();

        void hideTabBar();

        /**
         * Called both from page commands and from showToolbarLeftBackBtn after each load.
         */
        void workSpaceShowBackBtn(Account account, boolean isShow);

        void rotateWindow(int orientation);

        void setWorkSpaceTitle(Account account, String title);

        /**
         * A null list means the page sent an empty argument, and the host should hide the
         * right-hand buttons.
         */
        void setWorkSpaceRightTextViewTitle(List<MenuRightTitle> menuRightTitles);

        //全屏模式下，隐藏外层toolbar
        void fullScreenHideToolbar();

        //全屏模式下，退出全屏恢复顶部toolbar
        void exitFullScreen();

        // 当js接口返回：“0”oa_token incorrect 该信息反馈到工作台
        void oaTokenInvalid(Account account);

        void oaPasswordChanged(Account account);

        void oaAlreadyUnbind(Account account);

        // 当js接口返回：“3” EIS not enable service 该信息反馈到工作台
        void eisForbidden(Account account);
    }

    /**
     * Non-static inner class, so instances need an enclosing WorkFragment; exec fills one per
     * entry of the page's JSON array. Its id is what onRightTitlePressed sends back.
     */
    public class MenuRightTitle{
        private String id;
        private String title;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Tracks one outgoing or incoming call through the telephony states, reads its call-log entry
     * after hang-up, answers the page, and then unregisters itself.
     */
    final class PhoneListen extends PhoneStateListener {
        /**
         * Only RINGING updates this, so OFFHOOK can tell an answered incoming call from an
         * outgoing one.
         */
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
        private boolean isIncoming = false;
        private int stateChange = TelephonyManager.CALL_STATE_IDLE;
        private String function;
        /**
         * Set on OFFHOOK. IDLE acts only when this is true, so an IDLE report that comes before
         * any call produces no reply.
         */
        private boolean isCalling;
        private boolean isFinish;
        private final Context context;

        public PhoneListen(String function, Context context) {
            this.context = context;
            this.function = function;
        }

        @Override
        public void onCallStateChanged(int state, final String phoneNo) {
            // A RINGING followed by OFFHOOK marks an incoming call, and OFFHOOK alone marks an
            // outgoing one. IDLE finishes the call only if OFFHOOK was seen, which filters out the
            // current-state report the system sends when listening begins.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 通话
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        // 来电
                        isIncoming = true;
                    } else {
                        isIncoming = false;
                        com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#正在拨打电话>>>" + phoneNo);
                    }
                    isCalling = true;
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    // 响铃
                    stateChange = TelephonyManager.CALL_STATE_RINGING;
                    lastCallState = stateChange;
                    isFinish = false;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    if (isCalling) {
                        // 挂断
                        isCalling = false;
                        isFinish = true;
                        // The no-argument Handler uses the current thread's looper. The
                        // three-second delay gives the system time to write the finished call into
                        // the call log before it is queried.
                        new Handler().postDelayed(() -> {
                            // Some devices report an empty number on hang-up, so the number from
                            // the latest dial request is used instead.
                            CallInfo callInfo = getCallLogState(TextUtils.isEmpty(phoneNo) ? mCallPhoneNo : phoneNo);
                            if (callInfo != null) {
                                com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE# get CallInfo success>>>");
                                returnCallInfoSuccess(function, callInfo);
                            } else {
                                com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE# get CallInfo failed>>>");
                                jsErrorCallback(function, "missing permissions");
                            }
                        }, 3000);
                        if(isAddPhoneListener && mPhoneListen !=null && mTelephonyManager != null){                          //挂断后再取消电话监听
                            // Unregistering and dropping the listener clears the way for callPhone
                            // to register a new listener, with a new callback, on the next dial.
                            mTelephonyManager.listen(mPhoneListen,PhoneStateListener.LISTEN_NONE);
                            isAddPhoneListener = false;
                            mPhoneListen = null;
                            com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#取消监听电话状态>>> ");
                        }
                    }
                    break;
            }
        }

        @SuppressLint("MissingPermission")
        private CallInfo getCallLogState(String phoneNo) {
            CallInfo callInfo = null;
            ContentResolver cr = mActivity.getContentResolver();
            String selection = CallLog.Calls.NUMBER + " =? ";
            String[] selectionArgs = {phoneNo};
            Cursor cursor = cr.query(
                    CallLog.Calls.CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    CallLog.Calls.NUMBER + "," + CallLog.Calls.DATE + " DESC");
            if (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                Long date = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)); //通话时间
                Long durationTime = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)); //通话时长
                String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));// 电话号码
                callInfo = new CallInfo();
                callInfo.setNumber(number);
                callInfo.setRemarkName(name);
                callInfo.setType(type);
                callInfo.setDate(date);
                callInfo.setDuration(durationTime);
                // Duration is in seconds and the date in milliseconds, hence the factor of 1000. A
                // start of 1000000 and a 35-second call, for example, give an end of 1035000.
                callInfo.setCallOffTime(date + durationTime * 1000);
            }
            cursor.close();
            return callInfo;
        }
    }

    /**
     * Answers a single getLocation command. The first fix or failure stops the manager, replies to
     * the page and dismisses the progress dialog.
     */
    private class OnceReqLocationListener implements LocationManager.OnLocationReceivedListener {
        private String mFunction;
        private LocationManager mLocationManager;

        public OnceReqLocationListener(String function, LocationManager locationManager) {
            mFunction = function;
            mLocationManager = locationManager;
        }

        @Override
        public void onReceiveLocation(LocationInfo location) {
            stopLocationManager(mLocationManager);
            if (location != null) {
                // The province, city, district, address and coordinates are gathered only for the
                // log line; the page receives latitude and longitude only.
                StringBuffer sb = new StringBuffer(256);
                sb.append(location.getProvince());
                sb.append("\n");
                sb.append(location.getCity());
                sb.append("\n");
                sb.append(location.getDistrict());
                sb.append("\n");
                sb.append(location.getAddress());
                sb.append("\n");
                sb.append(location.getLatitude());
                sb.append("\n");
                sb.append(location.getLongitude());
                String result = "fail";
                String param = null;
                // 61: GPS 定位成功，161: 网络定位成功
                if (location != null && (location.getLocType() == 61 ||
                        location.getLocType() == 161)) {
                    com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#百度定位成功" + sb.toString());
                    result = "'ok'";
                    param = "[{latitude:" + location.getLatitude() + ", longitude:" + location.getLongitude() + "}]";
                } else {
                    result = "'fail'";
                    param = "['定位失败  错误码是：" + location.getLocType() + "']";
                }
                if (mFunction != null) {
                    webViewLoadJsUrl(mFunction, result, param);
                }
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            } else {
                // A null location means no fix at all, so the page gets a generic failure and the
                // dialog is closed.
                jsErrorCallback(mFunction, "获取定位置信息失败");
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Handles the first fix of a startTracing command. If the account has no stored track centre
     * and tracking has not started, the fix becomes the centre and the server is asked to start
     * the track. Otherwise the background track service is restarted.
     */
    private class StartTrackLocationListener implements LocationManager.OnLocationReceivedListener {
        private String mTrackId;
        private String mFunction;
        private LocationManager mLocationManager;

        public StartTrackLocationListener(String trackId, String function, LocationManager locationManager) {
            mTrackId = trackId;
            mFunction = function;
            mLocationManager = locationManager;
        }

        @Override
        public void onReceiveLocation(LocationInfo location) {
            stopLocationManager(mLocationManager);
            if (location != null) {
                StringBuffer sb = new StringBuffer(256);
                sb.append(location.getProvince());
                sb.append("\n");
                sb.append(location.getCity());
                sb.append("\n");
                sb.append(location.getDistrict());
                sb.append("\n");
                sb.append(location.getAddress());
                sb.append("\n");
                sb.append(location.getLatitude());
                sb.append("\n");
                sb.append(location.getLongitude());
                if (!(location.getLocType() == 61 ||
                        location.getLocType() == 161)) {
                    com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#百度定位失败 错误码是：" + location.getLocType());
                    // Failures are reported to the page and the user only while no track is
                    // running, so a failed fix during an active track stays quiet.
                    if(!isTrackStarted){
                        jsErrorCallback(mFunction, "获取定位置信息失败：" + location.getLocType());
                        cn.lormerel.ares.framework.util.ToastUtil.toast("获取定位置信息失败");
                    }
                } else {
                    com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#百度定位成功" + sb.toString());
                    // A latitude and longitude of exactly 0 and 0 means no centre is stored yet.
                    // Setting isTrackStarted before the server call keeps a second fix from
                    // starting another track.
                    if (mAccount.getOaTrackLatitude() == 0 && mAccount.getOaTrackLongitude() == 0 && !isTrackStarted) {
                        isTrackStarted = true;
                        //开始布控，给定控制中心的经纬度
                        mAccount.updateOATrackLatLon(location.getLatitude(), location.getLongitude());
                        mController.oaStartTrack(mAccount, mTrackId, mAccount.getOaTrackLatitude(), mAccount.getOaTrackLongitude(), new ChatControllerCallBack() {
                            @Override
                            public void startTrackSuccess(Account account) {
                                String result = "'ok'";
                                String param = "['1']";
                                if (mFunction != null) {
                                    webViewLoadJsUrl(mFunction, result, param);
                                }
                                if (getActivity() != null) {
                                    // The service is started only while the fragment is attached;
                                    // a detached fragment still replies 'ok' to the page but
                                    // starts no service.
                                    OATrackService.startOATrackService(getActivity(), mAccount.getUuid(), mTrackId);
                                }
                                cn.lormerel.ares.framework.util.ToastUtil.toast("开始外勤轨迹记录");
                                com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#开始外勤轨迹记录");
                            }

                            @Override
                            public void startTrackFailed(Account account, String errorStr) {
                                // Resetting the flag and the centre to 0,0 lets the next
                                // startTracing try again from scratch.
                                isTrackStarted = false;
                                mAccount.updateOATrackLatLon(0, 0);
                                jsErrorCallback(mFunction, errorStr);
                                cn.lormerel.ares.framework.util.ToastUtil.toast("无法开始外勤轨迹记录");
                                com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#开始移动考勤失败>>>errorStr===" + errorStr);
                            }
                        });
                    } else {
                        // A track centre already exists or a track is running, so the service is
                        // restarted with this trackId. This branch sends no reply to the page,
                        // only a toast and a log line.
                        if (getActivity() != null) {
                            OATrackService.startOATrackService(getActivity(), mAccount.getUuid(), mTrackId);
                        }
                        cn.lormerel.ares.framework.util.ToastUtil.toast("继续外勤轨迹记录");
                        com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#继续外勤轨迹记录");
                    }
                }
            } else {
                com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#百度定位失败");
                if(!isTrackStarted){
                    jsErrorCallback(mFunction, "获取定位置信息失败");
                    cn.lormerel.ares.framework.util.ToastUtil.toast("获取定位置信息失败");
                }
            }
        }
    }

    /**
     * Turns "mc:" URIs from the workspace page into native actions and replies to the callback the
     * page named.
     */
    class LormeRelJsSdkInterceptor implements LoadingInterceptor {

        private static final String FUNCTION_AUTH_EXPIRE = "authExpire";

        private static final String FUNCTION_CHECK_JS_API = "checkJsApi";

        private static final String FUNCTION_GET_DEVICE_ID = "getDeviceId";

        private static final String FUNCTION_GET_LOCATION = "getLocation";

        private static final String FUNCTION_GET_TOKEN = "getToken";

        private static final String FUNCTION_SET_NAV_TITLE = "setNavTitle";

        private static final String FUNCTION_SET_NAV_RIGHT_BUTTONS = "setNavRightButtons";

        private static final String FUNCTION_ROTATE_WEBVIEW = "rotateWebView";

        private static final String FUNCTION_START_TRACING = "startTracing";

        private static final String FUNCTION_STOP_TRACING = "stopTracing";

        private static final String FUNCTION_GROUP_CHAT = "groupChat";

        private static final String FUNCTION_HIDE_NAV_BAR = "hideNavBar";

        private static final String FUNCTION_SHOW_NAV_BAR = "showNavBar";

        private static final String FUNCTION_HIDE_TAB_BAR = "hideTabBar";

        private static final String FUNCTION_SHOW_TAB_BAR = "showTabBar";

        private static final String FUNCTION_SYNC_CALL_STATE = "dial";

        private static final String FUNCTION_HIDE_BACK_BUTTON = "hideBackButton";

        private static final String FUNCTION_SHOW_BACK_BUTTON = "showBackButton";

        private static final String FUNCTION_SWITCH_TO_NEW_MAIL = "switchToNewMail";

        /**
         * Public because onWebViewBackPressed and onRightTitlePressed send these events to the
         * page without a prior command.
         */
        public static final String FUNCTION_GO_BACK = "goback";

        public static final String FUNCTION_BTN_CLICK = "button_click";

        public static final String CALLBACK_TYPE_SUCCESS = "ok";

        public static final String CALLBACK_TYPE_FAILURE = "fail";

        public static final String CALLBACK_PREFIX = "javascript:window.mc.lormerelBridge.resultForCallback(";

        public static final String CALLBACK_SUFFIX = ");";

        /**
         * Accepts only the "mc" scheme, skips URIs starting with "mc:on", and requires the shown
         * page to be on the workspace host. URIs from pages on any other host are left to the web
         * view.
         */
        @Override
        public boolean validate(Uri uri) {
            return uri.getScheme().equals("mc")
                    && !uri.toString().startsWith("mc:on")
                    && isWorkspacePage();
        }

        private boolean isWorkspacePage() {
            // Before the first page event arrives, mPageUrl is still null, so the requested URL is
            // used instead. Hosts are compared case-sensitively, and a null host on both sides
            // counts as equal.
            String page = mPageUrl != null ? mPageUrl : mUrl;
            return mAccount != null && page != null
                    && TextUtils.equals(Uri.parse(page).getHost(), Uri.parse(mAccount.getWorkspaceUrl()).getHost());
        }

        @Override
        public void exec(Uri uri) {
            String param = null;
            String function = null;
            String result = null;
            try {
                // The split happens before URL decoding, so colons inside the argument must arrive
                // encoded (%3A). A missing part throws ArrayIndexOutOfBoundsException, which the
                // catch turns into a 'fail' reply.
                String[] parts = uri.toString().split(":");
                function = parts[2];
                // Set before the switch, so the catch can switch it to 'fail' for any case that
                // throws.
                result = "'ok'";
                switch (parts[1]) {
                    case FUNCTION_CHECK_JS_API:
                        param = checkJsApi(parts[3]);
                        break;
                    case FUNCTION_GET_DEVICE_ID:
                        // Device uuid from DeviceUuidFactory, sent as a one-item string array.
                        param = "['" + new DeviceUuidFactory(mContext).getDeviceUuid().toString() + "']";
                        break;
                    case FUNCTION_GET_LOCATION:
                        //执行百度地图的方法
                        functionGetLocation = function;
                        checkIsHaveLocationPermissions(functionGetLocation, null);
                        return;
                    case FUNCTION_AUTH_EXPIRE:
                        oAauthExpire(parts[3]);
                        break;
                    case FUNCTION_GET_TOKEN:
                        // Sends the account's current workspace token. A null account throws and
                        // is answered with 'fail'.
                        param = "['" + mAccount.getWorkspaceToken() + "']";
                        break;
                    case FUNCTION_SHOW_BACK_BUTTON:
                        // Showing the back button collapses and hides the mini-program bar, and
                        // hiding it brings the bar back; the same pairing is used for the tab-bar
                        // commands.
                        expandAppbar(false);
                        if (mWorkFragmentListener != null) {
                            mWorkFragmentListener.workSpaceShowBackBtn(mAccount, true);
                        }
                        break;
                    case FUNCTION_HIDE_BACK_BUTTON:
                        expandAppbar(true);
                        if (mWorkFragmentListener != null) {
                            mWorkFragmentListener.workSpaceShowBackBtn(mAccount, false);
                        }
                        break;
                    case FUNCTION_SET_NAV_TITLE:
                        String jsonTitleString = URLDecoder.decode(parts[3], "UTF-8");
                        JSONObject json1 = new JSONObject(jsonTitleString);
                        String title = json1.optString("title");
                        if (mWorkFragmentListener != null) {
                            mWorkFragmentListener.setWorkSpaceTitle(mAccount, title);
                        }
                        break;
                    case FUNCTION_SET_NAV_RIGHT_BUTTONS:
                        String jsonNavRightBtnsString = URLDecoder.decode(parts[3], "UTF-8");
                        List<MenuRightTitle> rightBtnTitleList = null;
                        //传空表示隐藏右标题按钮
                        if(!StringUtils.isEmpty(jsonNavRightBtnsString)) {
                            rightBtnTitleList = new ArrayList<>();
                            JSONArray array = new JSONArray(jsonNavRightBtnsString);
                            for (int i = 0; i < array.length(); i++) {
                                MenuRightTitle menuTitle = new MenuRightTitle();
                                JSONObject json = array.getJSONObject(i);
                                menuTitle.setId(json.optString("id"));
                                menuTitle.setTitle(json.optString("title"));
                                rightBtnTitleList.add(menuTitle);
                            }
                        }
                        if (mWorkFragmentListener != null) {
                            mWorkFragmentListener.setWorkSpaceRightTextViewTitle(rightBtnTitleList);
                        }
                        break;
                    case FUNCTION_START_TRACING:
                        com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#开始考勤轨迹");
                        String jsonTrackIdStr = URLDecoder.decode(parts[3], "UTF-8");
                        JSONObject trackJsonId = new JSONObject(jsonTrackIdStr);
                        String trackId = trackJsonId.optString("trackId");
                        //开始布控，执行百度获取经纬度的方法
                        functionGetLocation = function;
                        checkIsHaveLocationPermissions(functionGetLocation, trackId);
                        return;
                    case FUNCTION_STOP_TRACING:
                        com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#结束考勤轨迹");
                        // This overwrites the callback of any pending getLocation or startTracing,
                        // so their later failure replies go to the stop command instead.
                        functionGetLocation = function;
                        String jsonStr = URLDecoder.decode(parts[3], "UTF-8");
                        JSONObject trackJson = new JSONObject(jsonStr);
                        String trackIdStop = trackJson.optString("trackId");
                        //结束布控
                        mController.oaStopTrack(mAccount, trackIdStop, new ChatControllerCallBack() {
                            @Override
                            public void stopTrackSuccess(Account account) {
                                // Clearing the flag lets a later startTracing report fix failures
                                // again and start a new track.
                                isTrackStarted = false;
                                if (getActivity() != null) {
                                    OATrackService.stopOATrackService(getActivity());
                                }
                                String result = "'ok'";
                                String param = "['1']";
                                if (functionGetLocation != null) {
                                    webViewLoadJsUrl(functionGetLocation, result, param);
                                }
                            }

                            @Override
                            public void stopTrackFailed(Account account, String errorStr) {
                                String result = "'fail'";
                                String param = "['" + errorStr + "']";
                                if (functionGetLocation != null) {
                                    webViewLoadJsUrl(functionGetLocation, result, param);
                                }
                            }
                        });
                        return;
                    case FUNCTION_GROUP_CHAT:
                        com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#发起新的群组聊天");
                        String jsonGroupChatString = URLDecoder.decode(parts[3], "UTF-8");
                        JSONObject json = new JSONObject(jsonGroupChatString);
                        final String gid = json.optString("gid");
                        final String groupName = json.optString("name");
                        final JSONArray groupMemberJSONArray = json.optJSONArray("members");
                        // A missing "members" array leaves optJSONArray returning null, so
                        // length() throws and the page gets 'fail'.
                        String[] groupMemberArray = new String[groupMemberJSONArray.length()];
                        for (int i = 0; i < groupMemberJSONArray.length(); i++) {
                            groupMemberArray[i] = groupMemberJSONArray.getString(i);
                        }
                        createChatting(gid, groupName, groupMemberArray);
                        return;
                    case FUNCTION_SYNC_CALL_STATE:
                        com.tencent.mars.xlog.Log.i(TAG, ">>>WORKSPACE#js请求拨打电话");
                        String callPhoneString = URLDecoder.decode(parts[3], "UTF-8");
                        JSONObject jsonCallPhone = new JSONObject(callPhoneString);
                        String phoneNo = jsonCallPhone.optString("number");
                        // The call result is sent by PhoneListen after hang-up, or a failure by a
                        // permission callback, so no immediate reply is sent.
                        checkIsHaveCallPhoneAndCallLogPermissions(function, phoneNo);
                        return;
                    case FUNCTION_SHOW_NAV_BAR:
                        // The navigation-bar commands return without any reply to the page.
                        if (mWorkFragmentListener != null) {
                            mWorkFragmentListener.exitFullScreen();
                        }
                        return;
                    case FUNCTION_HIDE_NAV_BAR:
                        if (mWorkFragmentListener != null) {
                            mWorkFragmentListener.fullScreenHideToolbar();
                        }
                        return;
                    case FUNCTION_HIDE_TAB_BAR:
                        expandAppbar(false);
                        if (mWorkFragmentListener != null) {
                            mWorkFragmentListener.hideTabBar();
                        }
                        break;
                    case FUNCTION_SHOW_TAB_BAR:
                        expandAppbar(true);
                        if (mWorkFragmentListener != null) {
                            mWorkFragmentListener.showTabBar();
                        }
                        break;
                    case FUNCTION_ROTATE_WEBVIEW:
                        String paramRotate = URLDecoder.decode(parts[3], "UTF-8");
                        JSONObject jsonRotate = new JSONObject(paramRotate);
                        // getInt throws when "isRotate" is missing or not a number, and the page
                        // gets 'fail'.
                        int orientation = jsonRotate.getInt("isRotate");
                        rotateWindow(function, orientation);
                        return;
                    case FUNCTION_SWITCH_TO_NEW_MAIL:
                        String fileInfoParam = URLDecoder.decode(parts[3], "UTF-8");
                        JSONObject fileInfoJSON = new JSONObject(fileInfoParam);
                        // getString requires "email", "subject" and "html". The email may list
                        // several addresses separated by commas: "a,b", for example, gives two
                        // recipients, and an empty string gives none.
                        String email = fileInfoJSON.getString("email");
                        String[] emails = null;
                        if (!TextUtils.isEmpty(email)) {
                            emails = email.split(",");
                        }
                        String subject = fileInfoJSON.getString("subject");
                        // The body is wrapped in line breaks before the compose screen is opened
                        // with it.
                        String html = "<br/>" + fileInfoJSON.getString("html") + "<br/>";
                        MailComposeActivity.actionStart(mActivity, -1L, Mail.Type.NORMAL, emails, null, null,
                                subject, html, null, null, -1L, null);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {

                // Without a parsed callback there is no one to answer, so only the log records the
                // failure.
                if (function != null) {
                    result = "'fail'";
                    param = "['" + LormeRelApplication.getRootCauseMessage(e) + "']";
                }
                MLog.e(TAG, "LormeRel JS SDK指令调用失败", e);
                com.tencent.mars.xlog.Log.i(TAG, "LormeRel JS SDK指令调用失败,e=" + e);
            }
            if (function != null) {
                webViewLoadJsUrl(function, result, param);
            }

        }

        /**
         * Answers which APIs this bridge supports, as one object literal. For example,
         * ["getToken","foo"] gives [{'getToken':true, 'foo':false}], and an empty list gives [{}].
         * A missing jsApiList throws, and exec answers 'fail'.
         */
        private String checkJsApi(String param3) throws JSONException, UnsupportedEncodingException {
            String jsonString = URLDecoder.decode(param3, "UTF-8");
            JSONObject json = new JSONObject(jsonString);
            JSONArray apiList = json.getJSONArray("jsApiList");
            StringBuffer sb = new StringBuffer("[{");
            for (int i = 0; i < apiList.length(); i++) {
                String api = apiList.getString(i);
                if (i != 0) {
                    sb.append(", '");
                } else {
                    sb.append("'");
                }
                sb.append(api + "':");
                if (FUNCTION_CHECK_JS_API.equals(api)
                        || FUNCTION_GET_DEVICE_ID.equals(api)
                        || FUNCTION_GET_LOCATION.equals(api)
                        || FUNCTION_AUTH_EXPIRE.equals(api)
                        || FUNCTION_GET_TOKEN.equals(api)
                        || FUNCTION_SET_NAV_TITLE.equals(api)
                        || FUNCTION_SET_NAV_RIGHT_BUTTONS.equals(api)
                        || FUNCTION_SET_NAV_RIGHT_BUTTONS.equals(api)
                        || FUNCTION_GO_BACK.equals(api)
                        || FUNCTION_BTN_CLICK.equals(api)
                        || FUNCTION_START_TRACING.equals(api)
                        || FUNCTION_STOP_TRACING.equals(api)
                        || FUNCTION_GROUP_CHAT.equals(api)
                        || FUNCTION_SYNC_CALL_STATE.equals(api)
                        || FUNCTION_HIDE_NAV_BAR.equals(api)
                        || FUNCTION_SHOW_NAV_BAR.equals(api)
                        || FUNCTION_HIDE_TAB_BAR.equals(api)
                        || FUNCTION_SHOW_TAB_BAR.equals(api)
                        || FUNCTION_SHOW_BACK_BUTTON.equals(api)
                        || FUNCTION_HIDE_BACK_BUTTON.equals(api)
                        || FUNCTION_SWITCH_TO_NEW_MAIL.equals(api)) {
                    sb.append("true");
                } else {
                    sb.append("false");
                }
            }
            sb.append("}]");
            return sb.toString();
        }
    }

    /**
     * 屏蔽 JS Alert 框
     */
    private class MyJsAlertIntercepter implements JsAlertIntercepter {

        MainActivity activity;

        public MyJsAlertIntercepter(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Intercepts only while the workspace tab is not the one showing, so a page in the
         * background cannot open an alert over other tabs.
         */
        @Override
        public boolean validate(String paramString1, String paramString2, JsResult paramJsResult) {
            return !activity.isOnWorkSpaceTab();
        }

        /**
         * Cancelling completes the alert at once, so the page's script goes on without a dialog.
         */
        @Override
        public void exec(String paramString1, String paramString2, JsResult paramJsResult) {
            paramJsResult.cancel();
        }
    }

    /**
     * 屏蔽 JS Prompt 框
     */
    private class MyJsPromptInterceptor implements JsPromptInterceptor {
        MainActivity activity;

        public MyJsPromptInterceptor(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Same tab check as for alerts; while the workspace tab is showing, prompts are left to
         * the web view.
         */
        @Override
        public boolean validate(String s, String s1, String s2, JsPromptResult jsPromptResult) {
            return !activity.isOnWorkSpaceTab();
        }

        /**
         * Cancel makes the page's prompt() return null.
         */
        @Override
        public void exec(String s, String s1, String s2, JsPromptResult jsPromptResult) {
            jsPromptResult.cancel();
        }
    }

    /**
     * 屏蔽 JSConfirm 框
     */
    private class MyJsConfirmInterceptor implements JsConfirmInterceptor {
        MainActivity activity;

        public MyJsConfirmInterceptor(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Same tab check as for alerts and prompts.
         */
        @Override
        public boolean validate(String s, String s1, JsResult jsResult) {
            return !activity.isOnWorkSpaceTab();
        }

        /**
         * Cancel makes the page's confirm() return false.
         */
        @Override
        public void exec(String s, String s1, JsResult jsResult) {
            jsResult.cancel();
        }
    }


}
