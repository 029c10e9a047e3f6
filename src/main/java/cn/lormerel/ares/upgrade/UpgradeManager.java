/*
 * Runs the app's update flow. A background thread sends the channel, version code, locale, API
 * level and visible account emails to UpgradeApi. Based on the reply, it either shows
 * UpgradeTipActivity through the helper or starts UpgradeService to download the apk. init must be
 * called first, because getContext, showTip and every activity launch go through the static helper
 * and Handler it sets. The MD5 and URL patterns from the last successful reply are cached on the
 * shared instance for installApk and validDownloadUrl, and weakly held listeners hear when checks
 * and downloads start and end.
 */
package cn.lormerel.ares.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.widget.Toast;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.file.FileApi;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * 版本更新管理类
 * <ul>
 * 使用流程：
 * <li>1. 调用init将UpgradeHelper传递进来。
 * <li>2. 调用autoCheck或manualCheck即可，本类会以线程的方式异步调用后台接口，进行更新检测。
 * <li>3. 如果有升级，系统在处理完以后，最终会调用UpgradeHelper的forceStartActivity方法强制显示UpgradeTipActivity，并且通过参数传入UpgradeInfo。
 * </ul>
 * <p/>
 * <ul>
 * 其他说明：
 * <li>该类使用了单实例模式。
 * </ul>
 * <p/>
 */
public class UpgradeManager {
    /**
     * Key of the manifest application meta-data entry that getChannel reads and sends to the
     * server as the channel argument.
     */
    private static final String META_DATA_CHANNEL_KEY = "CHANNEL";

    private static final String PREFERENCE_NAME_UPGRADE = "upgrade";
    private static final String PREFERENCE_KEY_NOT_PROMPT = "not_prompt";
    /**
     * Holds the version string the not-prompt flag was saved for; the flag only counts while this
     * matches the version being offered.
     */
    private static final String PREFERENCE_KEY_VERSION_CODE = "version_code_20170103";


    /**
     * File name appended to the app's external files directory by checkSizeAndReturnSaveFileDir.
     */
    public static final String APK_FILE_NAME = "lormerel.apk";

    /**
     * Set by init and read by getContext and every activity launch, so init must run before any
     * method that needs a Context or starts an activity.
     */
    private static UpgradeHelper sUpgradeHelper;

    //每隔12小时去服务器请求一下更新信息
    private long mLastAutoUpgradeCheckTime = 0;
    // 检测版本间隔毫秒数。如果小于该时间，则不再请求服务器。
    // 从调用autoCheck时开始计算。
    // 注意不是从收到服务器响应时开始计算。
    private final long Auto_Upgrade_Check_Duration = 1000 * 60 * 60 * 12;


    /**
     * 该管理类，在UI线程里面使用到，用Handler来辅助线程间事件传递
     */
    private static Handler sHandler;

    /**
     * 用于缓存MD5的值。
     * 该值是在安装APK时候，验证从服务器下载的apk文件时候使用到
     */
    private String mMd5;

    /**
     * 正则表达式，用于验证文件的URL是否有效。
     * 若不匹配该表达式，或者匹配了mInvalidDownloadUrlRegExp，都是无效地址。
     */
    private String mValidDownloadUrlRegExp;

    /**
     * 正则表达式，匹配该表达式的下载地址被认为是无效的。
     */
    private String mInvalidDownloadUrlRegExp;

    /**
     * true，表示服务器有新版本。
     * false，表示没有新版本。
     */
    private boolean mCanUpgrade;

    /**
     * 缓存实例对象。
     */
    private static UpgradeManager sInstance;

    /**
     * 如果开始检测版本，则将该标志位设为true，并且仅当检测结束后，将其设为false
     * 以便避免重复检测版本的功能
     */
    private boolean mIsChecking;

    /**
     * Held weakly so that registering does not keep a listener alive; the notify methods drop
     * entries whose referent has been collected. It is only touched inside synchronized methods of
     * this instance.
     */
    private List<WeakReference<UpgradeInfoListener>> mUpgradeInfoListeners;

    /**
     * 外部代码通过该接口，向当前对象提供Context以及启动Activity的能力。
     */
    public interface UpgradeHelper {
        /**
         * 外部代码传递Context对象到该Helper里面。
         *
         * @return Context 该对象可以是Activity，也可以是Application的Context对象。
         */
        Context getAppContext();

        /**
         * 启动指定的Activity，并且将extras传递过去。
         */
        void forceStartActivity(Class<?> clazz, Bundle extras);
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so calling this on the UI
     * thread makes showTip toasts appear there.
     */
    public static void init(UpgradeHelper upgradeHelper) {
        sUpgradeHelper = upgradeHelper;
        sHandler = new Handler();
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static UpgradeManager getInstance() {
        if (sInstance == null) {
            sInstance = new UpgradeManager();
        }
        return sInstance;
    }

    private UpgradeManager() {
        mUpgradeInfoListeners = new LinkedList<WeakReference<UpgradeInfoListener>>();
    }

    /**
     * <p>该函数异步调用网络接口，获取版本信息。
     * </p>
     */
    public void autoCheck(
    ) {
        // The timestamp starts at 0, so the first call always checks. Later calls within
        // 43,200,000 ms of the last accepted call do nothing; for example, a call 11 hours after
        // the previous accepted one is ignored, while one 13 hours later checks again.
        if (System.currentTimeMillis() - mLastAutoUpgradeCheckTime > Auto_Upgrade_Check_Duration) {
            mLastAutoUpgradeCheckTime = System.currentTimeMillis();

            checkUpgrade(false);
        }
    }

    /**
     * 专门用于手动调用。
     */
    public void manualCheck(

    ) {
        // Skips the 12-hour throttle. The true flag also makes checkUpgrade show toasts on failure
        // or when the app is up to date, and show the tip dialog instead of downloading silently
        // on Wi-Fi.
        checkUpgrade(true);
    }

    /**
     * 更新检测需要使用到的信息：
     * 1. apk的MD5信息。
     * 2. apk地址的白名单（可容许的域名）。
     * 3. apk地址的黑名单（不可容许的域名）。
     */
    private void updateCheckInfo(UpgradeInfo info) {
        // Cached so that md5Check and validDownloadUrl, which run later once a download exists,
        // compare against the latest successful reply.
        setmMd5(info.getmMD5());
        setmValidDownloadUrlRegExp(info.getmUrlRemark_1());
        setmInvalidDownloadUrlRegExp(info.getmUrlRemark_2());
    }

    /**
     * Any zh locale with country TW, in any case, gives zh_TW; every other zh locale gives zh_CN;
     * en gives en; all other languages give null.
     */
    private String getLocation() {
        String lang = Locale.getDefault().getLanguage();
        String location = null;
        if ("zh".equals(lang)) {
            String country = Locale.getDefault().getCountry();
            if (StringUtils.equalsIgnoreCase("TW", country)) {
                location = "zh_TW";
            } else {
                location = "zh_CN";
            }
        } else if ("en".equals(lang)) {
            location = "en";
        }

        return location;
    }

    private void checkUpgrade(
            final boolean manualCheck
    ) {
        // The network request and the decisions after it run on a new thread, so callers on the UI
        // thread are not blocked.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // 如果已经在进行升级检测，则直接退出。
                synchronized (UpgradeManager.this) {
                    // The test and setChecking happen under the same lock, so two threads starting
                    // at once cannot both pass. A check is also refused while UpgradeDownloader
                    // reports an active download.
                    if (isCheckingOrDownloading()) {
                        return;
                    } else {
                        setChecking(true);
                        notifyStartCheckUpgrade();
                    }
                }

                // The current version code is sent in two argument positions, along with an empty
                // string and the JSON array from getAccountEmails.
                UpgradeInfo info = UpgradeApi.fetchUpgradeInfo(
                        getChannel(getContext()),
                        getVersionCode() + "",
                        getLocation(),
                        getVersionCode() + "",
                        getApiLevel() + "",
                        "",
                        getAccountEmails()
                );

                // 请求无响应。
                // 本地处理，跟无新版本一样。
                if (info == null) {
                    // Listeners receive hasNewVersion(false, null), exactly as when the server
                    // reports no newer version.
                    setmCanUpgrade(false);
                    notifyNewVersion(null);

                    if (manualCheck) {
                        showTip(getContext().getString(R.string.fetch_info_error));
                    }
                } else if (info.ismResultOk()) {
                    // 服务器新版本判断。
                    // 强制更新。只提示，不让任何操作。
                    // 非强制更新。
                    // - 手动更新。提示更新。
                    // - 自动更新。
                    // --- WIFI连接。自动下载。
                    // --- WIFI未连接。提示更新。
                    setmCanUpgrade(true);
                    // Listeners are told before the cached MD5 and URL patterns change.
                    notifyNewVersion(info);
                    updateCheckInfo(info);

                    if (info.isForceUpgrade()) {
                        // 强制更新。只提示。无其余操作。
                        forceStartTipActivity(UpgradeTipActivity.MODE.FORCE_UPGRADE_HINT, info);
                    } else {
                        if (manualCheck) {
                            // 手动更新。不弹出选择框。
                            forceStartTipActivity(UpgradeTipActivity.MODE.NORMAL_UPGRADE_HINT, info, false);
                        } else {
                            // 自动更新。
                            if (isWifiConnected(getContext()) && info.getApproach().equals(UpgradeApproach.INNER)) {
                                // Silent download with no notification. When it finishes,
                                // UpgradeService opens the tip activity in READY_TO_INSTALL mode
                                // instead of installing directly.
                                startUpgradeService(info.getmUrl(), info, false);
                            } else {
                                // Returns true only when the user opted out for this same version
                                // string, so any different version brings the dialog back.
                                boolean bPrompt = loadNotPromptSetting(info.getmVersion());
                                if (!bPrompt) {
                                    // 弹出选择框。
                                    forceStartTipActivity(UpgradeTipActivity.MODE.NORMAL_UPGRADE_HINT, info, true);
                                }
                            }
                        }
                    }
                } else {
                    // The server answered, but the result was not OK, so the app is treated as
                    // already up to date.
                    setmCanUpgrade(false);
                    notifyNewVersion(null);

                    if (manualCheck) {
                        showTip(getContext().getString(R.string.already_newest_version));
                    }
                }
                // Reached after each of the three result branches, so a later check can start.
                // Listeners get onEndCheckUpgrade after hasNewVersion.
                setChecking(false);
                notifyEndCheckUpgrade();
            }
        };
        thread.start();
    }


    /**
     * Sends hasNewVersion(true, info) for a non-null info and hasNewVersion(false, null)
     * otherwise, pruning collected references in the same pass.
     */
    private synchronized void notifyNewVersion(UpgradeInfo info) {

        // 按下标遍历，并移除已被回收的监听器
        for (int i = 0; i < mUpgradeInfoListeners.size(); i++) {
            WeakReference<UpgradeInfoListener> ref = mUpgradeInfoListeners.get(i);
            UpgradeInfoListener listener = ref.get();
            if (listener == null) {
                // Removing at i shifts the next entry into slot i, so i is decremented to visit
                // that entry rather than skip it. For example, with [dead, A], removing index 0
                // moves A to index 0, and i returns to 0 after the increment.
                mUpgradeInfoListeners.remove(i);
                i--;
            } else if (info != null) {
                listener.hasNewVersion(true, info);
            } else {
                listener.hasNewVersion(false, info);
            }
        }
    }

    /**
     * Same prune-and-dispatch loop. It is called inside checkUpgrade's synchronized block, and
     * this synchronized method re-enters the same monitor.
     */
    private synchronized void notifyStartCheckUpgrade() {
        for (int i = 0; i < mUpgradeInfoListeners.size(); i++) {
            WeakReference<UpgradeInfoListener> ref = mUpgradeInfoListeners.get(i);
            UpgradeInfoListener listener = ref.get();
            if (listener == null) {
                mUpgradeInfoListeners.remove(i);
                i--;
            } else {
                listener.onStartCheckUpgrade();
            }
        }
    }

    private synchronized void notifyEndCheckUpgrade() {
        for (int i = 0; i < mUpgradeInfoListeners.size(); i++) {
            WeakReference<UpgradeInfoListener> ref = mUpgradeInfoListeners.get(i);
            UpgradeInfoListener listener = ref.get();
            if (listener == null) {
                mUpgradeInfoListeners.remove(i);
                i--;
            } else {
                listener.onEndCheckUpgrade();
            }
        }
    }

    /**
     * Public, unlike the check notifications, so code outside this class can report download start
     * and end to the same listeners.
     */
    public synchronized void notifyStartDownloadUpgradeFile() {
        for (int i = 0; i < mUpgradeInfoListeners.size(); i++) {
            WeakReference<UpgradeInfoListener> ref = mUpgradeInfoListeners.get(i);
            UpgradeInfoListener listener = ref.get();
            if (listener == null) {
                mUpgradeInfoListeners.remove(i);
                i--;
            } else {
                listener.onStartDownloadUpgradeFile();
            }
        }
    }

    public synchronized void notifyEndDownloadUpgradeFile() {
        for (int i = 0; i < mUpgradeInfoListeners.size(); i++) {
            WeakReference<UpgradeInfoListener> ref = mUpgradeInfoListeners.get(i);
            UpgradeInfoListener listener = ref.get();
            if (listener == null) {
                mUpgradeInfoListeners.remove(i);
                i--;
            } else {
                listener.onEndDownloadUpgradeFile();
            }
        }
    }

    /**
     * Null is ignored. Adding the same listener twice stores two references, so it then receives
     * every event twice.
     */
    public synchronized void addNewVersionListner(UpgradeInfoListener listener) {
        if (listener != null) {
            mUpgradeInfoListeners.add(new WeakReference<UpgradeInfoListener>(listener));
        }
    }

    /**
     * 类是否正在进行版本检查或更新操作
     *
     * @return true正在检查或更新
     */
    public synchronized boolean isCheckingOrDownloading() {
        // Reads UpgradeDownloader's state on every call, so a running download blocks new checks
        // as well as an ongoing check does.
        return mIsChecking || UpgradeDownloader.getInstance().isDownloading();
    }

    /**
     * 设置类的工作状态
     *
     * @param isChecking
     */
    public synchronized void setChecking(boolean isChecking) {
        this.mIsChecking = isChecking;
    }

    /**
     * 类是否正在进行版本检查
     *
     * @return true正在检查
     */
    public synchronized boolean isChecking() {
        return mIsChecking;
    }

    /**
     * 类是否正在进行版本下载
     *
     * @return true正在下载
     */
    public synchronized boolean isDownloading() {
        return UpgradeDownloader.getInstance().isDownloading();
    }

    public boolean isWifiConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network type is queried; being connected through another network type
        // returns false.
        NetworkInfo wifiInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // WIFI是否正常连接。
        return wifiInfo != null && wifiInfo.isConnected();
    }

    /**
     * @param curVersionCode 返回当前版本的是否接收更新提示
     * @return <p>true -> 不接收</p>
     * <p>false -> 接收</p>
     */
    public boolean loadNotPromptSetting(String curVersionCode) {
        SharedPreferences preferences = getContext().getSharedPreferences(PREFERENCE_NAME_UPGRADE,
                Context.MODE_PRIVATE);
        // The flag applies only to the version string it was saved with. For example, if it was
        // saved for "5.2" and this is called with "5.3", the result is false and the prompt
        // reappears.
        String str_versionCode = preferences.getString(PREFERENCE_KEY_VERSION_CODE, "0");
        if (str_versionCode.equals(curVersionCode)) {
            boolean notPrompt = preferences.getBoolean(PREFERENCE_KEY_NOT_PROMPT, false);
            return notPrompt;
        } else {
            return false;
        }
    }

    /**
     * 保存当前版本的是否接收更新提示
     *
     * @param notPromptAgain true禁止，false不禁止
     * @param version        当前版本
     */
    public void saveNotPromptSetting(boolean notPromptAgain, String version) {
        SharedPreferences preferences = getContext().getSharedPreferences(PREFERENCE_NAME_UPGRADE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_prompt = preferences.edit();
        editor_prompt.putBoolean(PREFERENCE_KEY_NOT_PROMPT, notPromptAgain);
        editor_prompt.putString(PREFERENCE_KEY_VERSION_CODE, version);
        // commit writes synchronously, so the choice is stored before this method returns.
        editor_prompt.commit();
    }

    public void startUpgradeService(String downloadurl, UpgradeInfo info,
                                    boolean doNotification) {
        // UpgradeService reads these three extras in onStartCommand, and the notification flag
        // picks which download listener it uses.
        Intent intent = new Intent(getContext(), UpgradeService.class);
        intent.putExtra(UpgradeService.INTENT_EXTRA_DOWNLOAD_URL, downloadurl);
        intent.putExtra(UpgradeService.INTENT_EXTRA_UPGRADE_INFO, info);
        intent.putExtra(UpgradeService.INTENT_EXTRA_DO_NOTIFICATION, doNotification);
        getContext().startService(intent);
    }

    public void forceStartUpgradeWebView(UpgradeInfo info) {
        Bundle extras = new Bundle();
        // Uses the same extra key as the tip activity launches below.
        extras.putSerializable("intent_extra_upgrade_info", info);
        sUpgradeHelper.forceStartActivity(UpgradeWebViewActivity.class, extras);
    }

    /**
     * 启动TIP Activity
     *
     * @param mode 模式：有是否强制更新,是否升级，准备升级。
     * @param info 更新服务中的信息描述
     */
    public void forceStartTipActivity(UpgradeTipActivity.MODE mode,
                                      UpgradeInfo info) {
        Bundle extras = new Bundle();
        extras.putSerializable("intent_extra_mode", mode);
        extras.putSerializable(
                "intent_extra_upgrade_info", info);
        // No prompt-setting extra is added, so the activity sees whatever default it reads for
        // that key.
        sUpgradeHelper.forceStartActivity(UpgradeTipActivity.class, extras);
    }

    public void forceStartTipActivity(UpgradeTipActivity.MODE mode,
                                      UpgradeInfo info, boolean showPromptSetting) {
        Bundle extras = new Bundle();
        extras.putSerializable("intent_extra_mode", mode);
        extras.putSerializable(
                "intent_extra_upgrade_info", info);
        extras.putBoolean("intent_extra_show_prompt_setting",
                showPromptSetting);
        sUpgradeHelper.forceStartActivity(UpgradeTipActivity.class, extras);
    }

    /**
     * 启动TIP Activity
     *
     * @param mode                准备升级
     * @param downloadedApkPath   apk文件的位置
     * @param upgradeInfo
     */
    public void forceStartTipActivity(UpgradeTipActivity.MODE mode,
                                      String downloadedApkPath, UpgradeInfo upgradeInfo) {
        Bundle extras = new Bundle();
        extras.putSerializable("intent_extra_mode", mode);
        extras.putSerializable(
                "intent_extra_downloaded_apk_path",
                downloadedApkPath);
        extras.putSerializable(
                "intent_extra_upgrade_info",
                upgradeInfo);
        sUpgradeHelper.forceStartActivity(UpgradeTipActivity.class, extras);

    }

    public Context getContext() {
        return sUpgradeHelper.getAppContext();
    }

    public void installApk(String apkFilePath) {
        // Installs only when both the MD5 from the last successful check and the signing
        // certificates match. On either failure, a toast is shown and the downloaded file is
        // deleted.
        if (md5Check(apkFilePath) && signatureCheck(apkFilePath)) {
            File file = new File(apkFilePath);
            // The Uri comes from FileApi. The read-permission flag below lets the package
            // installer open it.
            Uri path = FileApi.getInstance(getContext()).getUri(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/vnd.android.package-archive");
            // NEW_TASK is needed because getContext may return an application context rather than
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
        } else {
            showTip(getContext().getString(R.string.md5_error_warning));
            FileUtils.deleteQuietly(new File(apkFilePath));
        }
    }

    /**
     * 检测下载地址的合法性。
     *
     * @param url
     * @return
     */
    public boolean validDownloadUrl(String url) {
        if (!StringUtils.isEmpty(mValidDownloadUrlRegExp) && Pattern.matches(getmValidDownloadUrlRegExp(), url)) {
            if (!StringUtils.isEmpty(mInvalidDownloadUrlRegExp) && Pattern.matches(getmInvalidDownloadUrlRegExp(), url)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 下载完毕时候，对文件的完整性进行验证。
     *
     * @param path apk文件路径
     * @return true-验证通过。
     */
    private boolean md5Check(String path) {
        boolean result = false;
        File targetFile = new File(path);
        if (!targetFile.exists()) {
            return result;
        }

        // 检测md5
        MD5Check c = new MD5Check();
        try {
            String downloadfileMd5 = c.getFileMD5String(targetFile);
            // Hex digits are compared case-insensitively. Any exception while hashing leaves
            // result false.
            if (StringUtils.equalsIgnoreCase(downloadfileMd5, mMd5)) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * 校验apk文件的签名是否与当前已安装应用的签名一致。
     *
     * @param path apk文件路径
     * @return true-签名一致。
     */
    private boolean signatureCheck(String path) {
        try {
            PackageManager pm = getContext().getPackageManager();
            // Reads the certificates from the downloaded archive without installing it; an
            // unreadable or unsigned archive fails the check.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two certificate arrays element by element, in order and
            // with equal length.
            return installedInfo.signatures != null
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 校验SD卡是否足够。
     *
     * @param apkFileSize apk文件的大小。
     * @return 如果符合要求，则返回存放apk的文件路径，否则返回null。
     */
    public String checkSizeAndReturnSaveFileDir(long apkFileSize) {
        String apkFilePath = null;
        if (!isSDCardMounted()) {
            showTip(getContext().getString(R.string.please_mount_sd_card));
        } else if (getExternalStorageSize() <= apkFileSize) {
            showTip(getContext().getString(R.string.sd_card_need_more_space));
        } else {
            // The result is the full file path, ending in APK_FILE_NAME, not just a directory.
            apkFilePath = getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator
                    + APK_FILE_NAME;
        }
        return apkFilePath;
    }

    /**
     * 显示信息到UI上
     *
     * @param msg 显示的信息
     */
    private void showTip(final String msg) {
        // Posted through the Handler created in init, so toasts requested on the check thread are
        // shown on that Handler's thread.
        sHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean isSDCardMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private long getExternalStorageSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both values are widened to long before multiplying, so the product does not overflow
        // int. For example, 4096-byte blocks × 250,000 free blocks gives 1,024,000,000 bytes.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks;
    }


    /**
     * Returns 0 if the package lookup throws NameNotFoundException.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    private String getChannel(Context context) {
        String version = null;
        try {
            ApplicationInfo applicationInfo = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Any exception here, including a missing meta-data bundle or key, is caught and
            // leaves the result null.
            version = applicationInfo.metaData.get(META_DATA_CHANNEL_KEY)
                    .toString();
        } catch (Exception e) {

        }
        return version;
    }

    public String getmMd5() {
        return mMd5;
    }

    public void setmMd5(String mMd5) {
        this.mMd5 = mMd5;
    }


    public String getmValidDownloadUrlRegExp() {
        return mValidDownloadUrlRegExp;
    }

    public void setmValidDownloadUrlRegExp(String mValidDownloadUrlRegExp) {
        this.mValidDownloadUrlRegExp = mValidDownloadUrlRegExp;
    }

    public boolean ismCanUpgrade() {
        return mCanUpgrade;
    }

    public void setmCanUpgrade(boolean mCanUpgrade) {
        this.mCanUpgrade = mCanUpgrade;
    }


    public String getmInvalidDownloadUrlRegExp() {
        return mInvalidDownloadUrlRegExp;
    }

    public void setmInvalidDownloadUrlRegExp(String mInvalidDownloadUrlRegExp) {
        this.mInvalidDownloadUrlRegExp = mInvalidDownloadUrlRegExp;
    }

    private int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Collects the emails of shown accounts that are not hidden into a JSON array string; with no
     * accounts the result is "[]".
     */
    private String getAccountEmails() {
        AccountManager accountManager = AccountManager.getInstance(LormeRelApplication.getInstance());
        List<Account> accounts = accountManager.getShowAccounts();

        JSONArray array = new JSONArray();
        if (accounts != null) {
            for (Account account : accounts) {
                if (!account.isHideAccount()) {
                    array.put(account.getEmail());
                }
            }
        }

        return array.toString();
    }

    /**
     * Check callbacks run on the check thread while it holds this manager's lock, because the
     * notify methods are synchronized.
     */
    public interface UpgradeInfoListener {
        void onStartCheckUpgrade();

        void onEndCheckUpgrade();

        void onStartDownloadUpgradeFile();

        void onEndDownloadUpgradeFile();

        void hasNewVersion(boolean needUpgrade, UpgradeInfo info);
    }
}
