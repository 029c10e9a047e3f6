/*
 * Generic container screen that shows one fragment chosen by a page enum value in the launch
 * intent, passing the fragment an optional argument bundle. onBeforeSetContentLayout resolves the
 * page from the intent, and initData relies on it to set the toolbar title, subtitle and right
 * button and to add the fragment under a tag built from its class and page. A press on the
 * toolbar's right button is dispatched in onClick by page to the matching fragment, which is found
 * again by that tag. Fragments can change the toolbar through a shared FragmentListener, and back
 * presses go to the fragment first.
 */
package cn.lormerel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.lormerel.AppHelper;
import cn.lormerel.R;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.ui.activity.DisplayFragmentWithBackBtnEnum;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.listener.FragmentListener;
import cn.lormerel.ares.framework.model.BottomMenuBean;
import cn.lormerel.ares.framework.ui.dialog.BottomGridviewMenuDialog;
import cn.lormerel.ares.framework.ui.fragment.FilePickerFragment;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ui.fragment.FeedbackFragment;
import cn.lormerel.ui.fragment.LanguageSettingFragment;
import cn.lormerel.ui.fragment.LogLevelSettingFragment;
import cn.lormerel.ui.fragment.MailSignSettingFragment;
import cn.lormerel.ui.fragment.WebViewFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DispalyFragmentActivity extends BaseActivity {
    public static final String BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS";
    /**
     * Holds DisplayFragmentEnum.getValue() for the page to show; it is read back with a default of
     * 0.
     */
    public static final String BUNDLE_KEY_PAGE = "BUNDLE_KEY_PAGE";
    private DisplayFragmentEnum page;

    private int rightSubmitBtnText;

    protected static final int HANDLER_START_SHARE = 0;

    private WeakReference<Fragment> mFragment;//最新的Fragment，弱引用
    /**
     * Strong reference to the same fragment, used by the web page menu and the listener wiring;
     * the weak reference above is consulted only by onBackPressed.
     */
    private Fragment mCurrentragment;

    private int pageValue;
    private Intent data;
    private static final String TAG = "FLAG_TAG";

    /**
     * The result is delivered to the given fragment's onActivityResult; args may be null, in which
     * case the fragment gets no arguments.
     */
    public static void showSimpleBackForResult(Fragment fragment, int requestCode, DisplayFragmentEnum page, Bundle args) {
        Intent intent = new Intent(fragment.getActivity(), DispalyFragmentActivity.class);
        intent.putExtra(BUNDLE_KEY_PAGE, page.getValue());
        intent.putExtra(BUNDLE_KEY_ARGS, args);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void showSimpleBack(Context context, DisplayFragmentEnum page) {
        Intent intent = new Intent(context, DispalyFragmentActivity.class);
        intent.putExtra(BUNDLE_KEY_PAGE, page.getValue());
        context.startActivity(intent);
    }

    public static void showSimpleBack(Context context, DisplayFragmentEnum page, Bundle args) {
        Intent intent = new Intent(context, DispalyFragmentActivity.class);
        intent.putExtra(BUNDLE_KEY_ARGS, args);
        intent.putExtra(BUNDLE_KEY_PAGE, page.getValue());
        // NEW_TASK lets this overload be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

    }

    /**
     * Builds the launch intent without starting it, for callers that need to start or wrap it
     * themselves.
     */
    public static Intent actionNotifyWebviewForIntent(Context context, DisplayFragmentEnum page, Bundle args) {
        Intent intent = new Intent(context, DispalyFragmentActivity.class);
        intent.putExtra(BUNDLE_KEY_ARGS, args);
        intent.putExtra(BUNDLE_KEY_PAGE, page.getValue());

        return intent;
    }

    @Override
    protected void onBeforeSetContentLayout() {
        // Creation stops with an exception rather than showing an empty screen when there is no
        // intent or the page value is unknown.
        data = getIntent();
        if (data == null) {
            throw new RuntimeException("you must provide a page info to display");
        }
        // A missing extra reads as 0, which resolves only if the enum maps 0 to a page.
        pageValue = data.getIntExtra(BUNDLE_KEY_PAGE, 0);
        page = DisplayFragmentEnum.getPageByValue(pageValue);

        if (page == null) {
            throw new IllegalArgumentException("can not find page by value:" + pageValue);
        }

        rightSubmitBtnText = page.getRightSubmitBtnText();
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_dispaly_fragment;
    }

    @Override
    public void onBackPressed() {


        // The fragment is asked first, and the activity closes only when the fragment's
        // onBackPressed returns false; if the weak reference has been cleared or the fragment is
        // not a BaseFragment, the default back behaviour applies.
        if (mFragment != null && mFragment.get() != null &&
                mFragment.get() instanceof BaseFragment) {

            BaseFragment bf = (BaseFragment) mFragment.get();

            if (!bf.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
        setToolBarTitle(getString(page.getTitle()));
        try {

            // Created through the class's no-argument constructor; any failure in this block,
            // including in the transaction, is rethrown as IllegalArgumentException that names the
            // page value.
            mCurrentragment = (Fragment) page.getClz().newInstance();
            // In the enum, -1 means the page has no right button; the same sentinel means no
            // subtitle below.
            if (page.getRightSubmitBtnText() != -1) {
                setToolBarRightBtnText(getString(page.getRightSubmitBtnText()), true);

            }
            if (page.getSecTitle() != -1) {
                setSubTitle(getString(page.getSecTitle()));
            }
            Bundle args = data.getBundleExtra(BUNDLE_KEY_ARGS);
            if (args != null) {
                mCurrentragment.setArguments(args);
            }

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // The tag is the class's string form, such as "class " followed by the class name,
            // with the page's string form appended; the getter methods below rebuild this string
            // to find the fragment later.
            trans.replace(R.id.frameLayout_container, mCurrentragment, page.getClz().toString() + page);
            // commit only schedules the transaction, so findFragmentByTag can find the fragment
            // only after the transaction has run.
            trans.commit();
            mFragment = new WeakReference<Fragment>(mCurrentragment);
            // Must come after mCurrentragment is assigned, because the listener is attached only
            // to that instance and only for certain fragment types.
            setCurrentFragmentListener();

        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("generate fragment error. by value:" + pageValue);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void setListener() {
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar's right button is handled here; each page check is independent, but
        // page holds a single value, so at most one action runs per click.
        if (v.getId() == R.id.textView_sure) {
            if (page == DisplayFragmentEnum.SETTING_FEEDBACK) {
                getFeedbackFragment().submitFeedBack();
            }
            if (page == DisplayFragmentEnum.FILE_PICKER) {
                getFilePickerFragment().showDeleteDialog();
            }

            if (page == DisplayFragmentEnum.SETTING_MAIL_SIGN) {
                getMailSignSettingFragment().saveMailSign();
            }
            if (page == DisplayFragmentEnum.SETTING_LOG_LEVEL) {
                getLogLevelSettingFragment().save();
            }
            if (page == DisplayFragmentEnum.SETTING_LANGUAGE) {
                getLanguageSettingFragment().save();
            }
            if (page == DisplayFragmentEnum.WEBVIEW) {

                // The dialog shows a fixed set of browser actions and closes on back or on an
                // outside touch.
                BottomGridviewMenuDialog dialog = new BottomGridviewMenuDialog(DispalyFragmentActivity.this);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setBottomMenuInfo(null, getBrowserBottomMenuList());
                dialog.setGridViewMenuItemClickListener((item) -> {
                    // Relies on the fragment shown for the WEBVIEW page being a WebViewFragment,
                    // because this listener is created only for that page; any other type would
                    // throw ClassCastException.
                    final WebViewFragment webViewFragment = (WebViewFragment) mCurrentragment;
                    if (item.getMenuId() == BottomMenuBean.MenuEnum.SEND_TO_FRIEND) {
                        // Builds an outgoing text message already marked read, not delivered and
                        // not acked, with a random UUID id, the time from
                        // ChatHelper.getRealServerTime and the current page URL as content, then
                        // passes it to AppHelper.actionForwardMsg.
                        ChatMessage message = new ChatMessage();
                        message.setMsgId(UUID.randomUUID().toString());
                        message.setTime(ChatHelper.getRealServerTime());
                        message.setMessageType(ChatMessageTypeEnum.TEXT);
                        message.setDirect(ChatDirectEnum.SEND);
                        message.setRead(true);
                        message.setDelivered(false);
                        message.setAcked(false);
                        message.setMessageContent(webViewFragment.getUrl());
                        AppHelper.actionForwardMsg(DispalyFragmentActivity.this, message);
                    }
                    if (item.getMenuId() == BottomMenuBean.MenuEnum.SHARE_TO_WX_CIRCLE) {

                    }

                    if (item.getMenuId() == BottomMenuBean.MenuEnum.SHARE_TO_WX_FRIEND) {

                    }

                    if (item.getMenuId() == BottomMenuBean.MenuEnum.COPY_LINK) {
                        // Copies the fragment's current URL, not the launch URL, so links reached
                        // by navigation are copied as shown.
                        SystemTool.copyTextToBoard(DispalyFragmentActivity.this, webViewFragment.getUrl());
                        ToastUtil.toast(R.string.copy_share_success);

                    }

                    if (item.getMenuId() == BottomMenuBean.MenuEnum.OPEN_OUT_BROWSER) {
                        try {
                            // Any exception from launching the external browser is caught and
                            // shown as a toast, so the menu tap never crashes the screen.
                            SystemTool.openExternalBrowser(DispalyFragmentActivity.this, webViewFragment.getUrl());
                        } catch (Exception e) {
                            cn.lormerel.ares.chat.util.ToastUtil.showToast(DispalyFragmentActivity.this, getString(R.string.cannot_open_url));
                        }
                    }
                    if (item.getMenuId() == BottomMenuBean.MenuEnum.REFRESH) {
                        webViewFragment.refresh();
                    }

                });
                dialog.show();

            }
        }
    }

    private FeedbackFragment getFeedbackFragment() {

        // Each getter uses the same class-plus-page tag as initData and returns null if no
        // fragment was added under it; onClick calls each getter only for its own page.
        return (FeedbackFragment) getSupportFragmentManager().findFragmentByTag(page.getClz().toString() + DisplayFragmentEnum.SETTING_FEEDBACK);
    }

    private FilePickerFragment getFilePickerFragment() {

        return (FilePickerFragment) getSupportFragmentManager().findFragmentByTag(page.getClz().toString() + DisplayFragmentWithBackBtnEnum.FILE_PICKER);
    }

    private MailSignSettingFragment getMailSignSettingFragment() {
        return (MailSignSettingFragment) getSupportFragmentManager().findFragmentByTag(page.getClz().toString() + DisplayFragmentEnum.SETTING_MAIL_SIGN);
    }

    private LogLevelSettingFragment getLogLevelSettingFragment() {
        return (LogLevelSettingFragment) getSupportFragmentManager().findFragmentByTag(page.getClz().toString() + DisplayFragmentEnum.SETTING_LOG_LEVEL);
    }

    private LanguageSettingFragment getLanguageSettingFragment() {
        return (LanguageSettingFragment) getSupportFragmentManager().findFragmentByTag(page.getClz().toString() + DisplayFragmentEnum.SETTING_LANGUAGE);
    }

    /**
     * Only these four fragment types receive the toolbar listener, so other pages cannot retitle
     * the toolbar through it.
     */
    public void setCurrentFragmentListener() {
        if (mCurrentragment instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment) mCurrentragment;
            webViewFragment.setFragmentListener(mFragmentListener);

        }
        if (mCurrentragment instanceof FilePickerFragment) {
            FilePickerFragment filePickerFragment = (FilePickerFragment) mCurrentragment;
            filePickerFragment.setFragmentListener(mFragmentListener);
        }
        if (mCurrentragment instanceof LogLevelSettingFragment) {
            LogLevelSettingFragment logLevelSettingFragment = (LogLevelSettingFragment) mCurrentragment;
            logLevelSettingFragment.setFragmentListener(mFragmentListener);

        }
        if (mCurrentragment instanceof LanguageSettingFragment) {
            LanguageSettingFragment languageSettingFragment = (LanguageSettingFragment) mCurrentragment;
            languageSettingFragment.setFragmentListener(mFragmentListener);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Every startActivityForResult on this activity first checks that some activity resolves
        // the intent; if none does, a toast replaces the launch, so no ActivityNotFoundException
        // is raised from here.
        if (intent.resolveActivity(getPackageManager()) != null) {
            super.startActivityForResult(intent, requestCode, options);
        } else {
            ToastUtil.toast(R.string.error_app_not_found);
        }
    }

    /**
     * Lets the hosted fragment rewrite the toolbar; a null argument leaves that part of the
     * toolbar unchanged.
     */
    FragmentListener mFragmentListener = new FragmentListener() {
        @Override
        public void setTitle(String strName, String strSubName, String rightBtnName) {
            if (strName != null) {
                setToolBarTitle(strName);
            }
            if (strSubName != null) {
                setSubTitle(strSubName);
            }
            if (rightBtnName != null) {

                setToolBarRightBtnText(rightBtnName, true);
            }


        }

        @Override
        public void setRightBtnTitle(boolean isEnableClick, boolean isShow, String rightBtnName) {
            // A new name also applies isShow, but the enabled state is updated on every call, even
            // when rightBtnName is null.
            if (rightBtnName != null) {

                setToolBarRightBtnText(rightBtnName, isShow);
            }
            setToolBarRightBtnEnable(isEnableClick);
        }
    };

    private List<BottomMenuBean> getBrowserBottomMenuList() {

        // The menu ids, the names and the images are matched by index, so both resource arrays
        // must hold the entries in this order; fewer than four names throws
        // ArrayIndexOutOfBoundsException.
        BottomMenuBean.MenuEnum[] menuIds = new BottomMenuBean.MenuEnum[]{BottomMenuBean.MenuEnum.SEND_TO_FRIEND, BottomMenuBean.MenuEnum.COPY_LINK, BottomMenuBean.MenuEnum.OPEN_OUT_BROWSER, BottomMenuBean.MenuEnum.REFRESH};
        String[] menuNames = getResources().getStringArray(R.array.browser_menu_names);
        TypedArray imageIds = getResources().obtainTypedArray(R.array.browser_menu_image_ids);

        List<BottomMenuBean> mDatas = new ArrayList<BottomMenuBean>();
        for (int i = 0; i < menuIds.length; i++) {
            // getResourceId falls back to 0 when an image entry is not a resource reference.
            mDatas.add(new BottomMenuBean(menuIds[i], menuNames[i], imageIds.getResourceId(i, 0)));
        }
        imageIds.recycle();
        return mDatas;
    }

}
