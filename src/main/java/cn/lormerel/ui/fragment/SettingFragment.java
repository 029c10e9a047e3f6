/*
 * Runs the main settings screen: it shows the default account's avatar, nickname and email, sends
 * each row tap to another settings screen, and reports and clears cached data. The cache size is
 * computed on a worker thread from the Glide cache plus the files in each shown account's
 * attachment folder, then posted to the UI thread. Clearing removes WebView cookies, databases and
 * the app cache directory, the Glide caches and each shown account's mail data, then measures the
 * size again. Cookies are removed on their own thread with a Looper, because the asynchronous
 * cookie API delivers its result through one. onResume reads mAccount and the views, so initView
 * and initData must run before it.
 */
package cn.lormerel.ui.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.ad.AdApi;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.glide.GlideHelper;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.FileUtil;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.ui.dialog.DialogApi;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;
import cn.lormerel.filepicker.model.FilePickerParam;
import cn.lormerel.ui.activity.DispalyFragmentActivity;
import cn.lormerel.ui.activity.DisplayFragmentEnum;
import cn.lormerel.ui.activity.MyDocumentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SettingFragment extends BaseFragment {
    private static final String TAG = SettingFragment.class.getSimpleName();

    private MailManager mMailManager;
    private AccountManager mAccountManager;
    private Account mAccount;
    protected RelativeLayout layoutSettingAccount;
    protected RelativeLayout layoutSettingMyDocument;
    protected RelativeLayout layoutSettingNewMsgNotify;
    protected RelativeLayout mLayoutSettingCleanCache;
    protected TextView mCacheSize;
    protected RelativeLayout mLayoutSettingFeedback;
    protected RelativeLayout mLayoutSettingOther;
    protected RelativeLayout mLayoutSettingAbout;
    protected AvatarCircleView mAccountHeadIv;
    protected TextView mNickNameTextView;
    protected TextView mEmailTextView;
    private AdApi mAdApi;

    protected static final int REQUEST_CODE_FILE_PICKER = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initView(View view) {

        mAccountHeadIv = (AvatarCircleView) view.findViewById(R.id.img_setting_account_head);
        mNickNameTextView = (TextView) view.findViewById(R.id.tv_account_nickname);
        mEmailTextView = (TextView) view.findViewById(R.id.tv_account_email);
        layoutSettingAccount = (RelativeLayout) view.findViewById(R.id.layout_setting_account);
        layoutSettingMyDocument = (RelativeLayout) view.findViewById(R.id.layout_setting_my_document);
        layoutSettingNewMsgNotify = (RelativeLayout) view.findViewById(R.id.layout_setting_new_msg_notify);
        mLayoutSettingCleanCache = (RelativeLayout) view.findViewById(R.id.layout_setting_clean_cache);
        mCacheSize = (TextView) view.findViewById(R.id.tv_cache_size);
        mLayoutSettingFeedback = (RelativeLayout) view.findViewById(R.id.layout_setting_feedback);
        mLayoutSettingAbout = (RelativeLayout) view.findViewById(R.id.layout_setting_about);
        mLayoutSettingOther = (RelativeLayout) view.findViewById(R.id.layout_setting_other);
    }

    @Override
    public void initData() {
        mMailManager = MailManager.getInstance(mContext);
        mAccountManager = AccountManager.getInstance(mContext);
        // The default account is read once here; mAccount changes afterwards only when
        // initViewData is called again.
        mAccount = mAccountManager.getDefaultAccount();
        mAdApi = AdApi.getInstance(mContext, cn.lormerel.ares.framework.http.ServerHost.of("https://adserver.example"));
        mAdApi.update();
        mAdApi.prefetch();
        initViewData(mAccount);
    }

    /**
     * mAccount is set before the isAdded check, so even while the fragment is detached a later
     * onResume draws the avatar of the newly passed account; the sync and text updates happen only
     * while attached.
     */
    public void initViewData(Account account) {
        mAccount = account;
        if(isAdded()){

            // Asks the account manager to sync this account's info each time an account is shown.
            mAccountManager.syncAccountInfo(mAccount);
            mAccountHeadIv.setUserAvatarUrl(account.getEmail(), account.getNickName(), account.getAvatar());
            mNickNameTextView.setText(account.getNickName());
            mEmailTextView.setText(account.getEmail());
        }
    }

    @Override
    public void setListener() {
        layoutSettingMyDocument.setOnClickListener(this);
        layoutSettingNewMsgNotify.setOnClickListener(this);
        mLayoutSettingOther.setOnClickListener(this);
        mLayoutSettingCleanCache.setOnClickListener(this);
        mLayoutSettingFeedback.setOnClickListener(this);
        mLayoutSettingAbout.setOnClickListener(this);
        layoutSettingAccount.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume redraws the avatar from mAccount and measures the cache again, so the size
        // shown reflects deletions made on other screens.
        mAccountHeadIv.setUserAvatarUrl(mAccount.getEmail(), mAccount.getNickName(), mAccount.getAvatar());
        updateCacheTotalSize();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Rows are matched by view id; an id not listed falls through and nothing happens.
        switch (v.getId()) {
            case R.id.layout_setting_account:
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_ACCOUNT_LIST);
                break;
            case R.id.layout_setting_my_document:
                MyDocumentActivity.startActivity(getContext());
                break;
            case R.id.layout_setting_new_msg_notify:
                MobclickAgent.onEvent(getActivity(), "setting_notify");
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_NOTIFY);
                break;
            case R.id.layout_setting_other:
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_OTHER);
                break;
            case R.id.layout_setting_clean_cache:
                showCleanCacheDialog();
                break;
            case R.id.layout_setting_feedback:
                MobclickAgent.onEvent(getActivity(), "setting_feedback");
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_FEEDBACK);
                break;
            case R.id.layout_setting_about:
                MobclickAgent.onEvent(getActivity(), "setting_about");
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_ABOUT);
                break;

        }
    }

    /**
     * 显示清除缓存提示对话框
     */
    private void showCleanCacheDialog() {
        String dialogTitle = getString(R.string.dialog_tips);
        String dialogMessage = getString(R.string.dialog_confirm_clean_cache);
        String sureLabel = getString(R.string.sure);
        String cancleLabel = getString(R.string.dialog_cancel);
        DialogHelper.getInstance().showDialog(getActivity(), dialogTitle, dialogMessage, sureLabel, cancleLabel,
            new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // The confirm button runs the whole clean inside this callback: progress
                    // dialog, cleanCache, mail list refresh, dismiss, then the success toast.
                    MobclickAgent.onEvent(getActivity(), "clean_cache");
                    MaterialDialog progressDialog = DialogApi.getInstance(getActivity()).getProgressDialog(R.string.account_cleaning_cache);
                    progressDialog.show();
                    cleanCache();
                    // The mail list is refreshed only when MailListFragment.sInstance is set, so
                    // its list is rebuilt after its data is removed.
                    if (MailListFragment.sInstance != null) {
                        MailListFragment.sInstance.refresh();
                    }
                    progressDialog.dismiss();
                    ToastUtil.toast(R.string.account_clean_cache_success);
                }
            }, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });

    }

    /**
     * Builds the file picker's settings and passes them as a Serializable extra under the key
     * "filePickerParam" to the FILE_PICKER screen.
     */
    protected void actionToFilePickerFragment() {
        FilePickerParam properties = new FilePickerParam();
        properties.selection_mode = 1;
        properties.selection_type = 2;
        filterFile(properties);
        // Browsing starts at the app's root directory as given by PathUtil.
        properties.root = new File(PathUtil.getInstance().getLormeRelRootDir(mContext));
        properties.action_Mode = 1;
        Bundle bundle = new Bundle();
        bundle.putSerializable("filePickerParam", properties);
        DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.FILE_PICKER, bundle);
    }

    /**
     * Splits a comma-separated extension list into an array: for "pdf,doc" countCommas gives 1, so
     * two slots; characters collect in buff until a comma stores them and moves i on. A
     * zero-length list sets extensions to null instead.
     */
    private void filterFile(FilePickerParam properties) {
        String fextension = "";
        if (fextension.length() > 0) {
            int commas = countCommas(fextension);
            // n commas separate n+1 segments; a trailing comma gives an empty last segment, e.g.
            // "pdf," becomes ["pdf", ""].
            String[] exts = new String[commas + 1];

            StringBuffer buff = new StringBuffer();
            int i = 0;
            for (int j = 0; j < fextension.length(); j++) {
                if (fextension.charAt(j) == ',') {
                    exts[i] = buff.toString();
                    buff = new StringBuffer();
                    i++;
                } else {
                    buff.append(fextension.charAt(j));
                }
            }
            // The last segment has no comma after it, so it is stored once the loop ends.
            exts[i] = buff.toString();
            properties.extensions = exts;
        } else {
            properties.extensions = null;
        }
    }

    private int countCommas(String fextension) {
        int count = 0;
        char[] cs = fextension.toCharArray();
        for (char c : cs) {
            if (c == ',') {
                count++;
            }
        }
        return count;
    }

    /**
     * 获取缓存文件的总大小
     */
    private String getCacheTotalSize() {
        // The Glide image cache size is the starting total; attachment files of each account are
        // added to it.
        long externalCacheSize = GlideHelper.getInstance().getCacheSize(getActivity());
        long totalSize = externalCacheSize;
        for (Account account : mAccountManager.getShowAccounts()) {
            try {
                File path = mMailManager.getAttachmentPath(mMailManager.getAccount(account));
                // listFiles returns null when the path is not a readable directory; only direct
                // children are summed, and a subdirectory adds only its own File.length, not its
                // contents.
                File[] files = path.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.exists()) {
                            totalSize += file.length();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Calculate mail attachments size failed", e);
            }
        }
        // The byte total is formatted for display: for example, 2,000,000 bytes of Glide cache
        // plus 500,000 bytes of attachments gives 2,500,000 bytes passed to
        // FileUtil.getFormatSize.
        return FileUtil.getFormatSize(totalSize);
    }

    private void updateCacheTotalSize() {
        // Walking the cache folders touches the disk, so the sum is computed on a new thread and
        // only the text update is posted to the UI thread.
        new Thread() {
            @Override
            public void run() {
                final String size = getCacheTotalSize();
                final Activity activity = getActivity();
                // getActivity() returns null once the fragment has been detached while the thread
                // ran; the result is then dropped.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCacheSize.setText(size);
                        }
                    });
                }
            }
        }.start();
    }


    /**
     * 清除缓存。
     */
    private void cleanCache() {
        // WebView data and the Glide caches are cleared first, then each shown account's mail
        // data, and only then is the size measured again.
        cleanWebViewCache();
        GlideHelper.getInstance().clearImageAllCache(getActivity());
        for (Account account : mAccountManager.getShowAccounts()) {
            try {
                // Each account has its own try, so a LormeRelException for one account is logged
                // and the rest are still cleaned.
                mMailManager.clean(mMailManager.getAccount(account), true);
            } catch (LormeRelException e) {
                Log.e(TAG, "MailManager.cleanAttachments() failed", e);
            }
        }
        // Measures the size again after deleting; this runs on its own thread, so the label
        // updates later.
        updateCacheTotalSize();
    }

    /**
     * WebView缓存
     */
    private void cleanWebViewCache() {
        // Cookie removal runs on its own thread and finishes after this method returns; the
        // callback only logs the result.
        new RemoveCookiesThread(value -> {
            MLog.d(TAG, "clean WebView Cache-onReceiveValue:" + String.valueOf(value));
        }).start();
        // The WebView database files are deleted by name through the activity.
        mActivity.deleteDatabase("WebView.db");
        mActivity.deleteDatabase("WebViewCache.db");
        // File.delete removes only an empty directory, so the cache directory's contents are
        // removed one by one.
        FileUtil.deleteFolderFile(mActivity.getCacheDir().getAbsolutePath(), false);
    }

    /**
     * Worker thread that removes all WebView cookies and passes the result to mCallback; it owns a
     * Looper so the asynchronous cookie API can call back on it.
     */
    private class RemoveCookiesThread extends Thread {

        private final ValueCallback<Boolean> mCallback;

        public RemoveCookiesThread(ValueCallback<Boolean> callback) {
            mCallback = callback;
        }

        @Override
        public void run() {
            // A thread has no Looper by default; one is prepared here so the result callback has a
            // Looper to be delivered through.
            Looper.prepare();
            final Looper looper = Looper.myLooper();
            // removeAllCookies with a callback exists from API 21; older versions use the
            // synchronous CookieSyncManager path below.
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(value -> {
                    mCallback.onReceiveValue(value);
                    looper.quit();
                });
            } else {
                // This path finishes at once and quits the Looper before loop() is called, so
                // loop() returns right away and the thread ends.
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mActivity);
                cookieSyncManager.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieSyncManager.stopSync();
                mCallback.onReceiveValue(true);
                looper.quit();
            }
            // loop() blocks until the Looper quits, which happens once the cookie result has been
            // reported.
            Looper.loop();

        }
    }
}
