/*
 * Boots the app's process-wide services from the Tinker application lifecycle.
 * onBaseContextAttached installs MultiDex and Tinker first. onCreate then initialises crash
 * reporting, speech, logging, push and the X5 web engine in every process, and everything else
 * only in the main process. That main-process part wires mail, contacts, chat, MQTT, upgrade, OSS
 * and OkHttp. It runs in a fixed order because later steps read the shared static sInstance and
 * the mMailManager field set by earlier ones. It also hosts small helpers for language, shortcut
 * creation and extracting an exception's root-cause message.
 */
package cn.lormerel;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.util.Log;

import cn.lormerel.action.ActionManager;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.app.BuildConfig;
import cn.lormerel.ares.chat.ChatInterface;
import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.service.PendingService;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.constant.PushChannel;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.gesture.GesturePasswordManager;
import cn.lormerel.ares.framework.http.MyHostnameVerifier;
import cn.lormerel.ares.framework.http.MyTrustManager;
import cn.lormerel.ares.framework.http.OkHttpHelper;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.log.XlogApi;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.MultiLanguageUtil;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAddressBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.notification.MailNotificationManager;
import cn.lormerel.ares.mail.notification.PushMailInfo;
import cn.lormerel.ares.upgrade.UpgradeManager;
import cn.lormerel.chat.keyboard.ChatKeyboardManager;
import cn.lormerel.photopicker.PhotoPick;
import cn.lormerel.push.PushManager;
import cn.lormerel.ui.activity.WelcomeActivity;
import cn.lormerel.ui.upgrade.GlobalAndAccountDBUpdate;
import cn.lormerel.ui.upgrade.LormeRelUpgradeHelper;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.iflytek.cloud.SpeechUtility;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.ycbjie.webviewlib.X5WebUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.https.HttpsUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class LormeRelApplication extends cn.lormerel.ares.framework.LormeRelApplication {
    private static final String TAG = LormeRelApplication.class.getSimpleName();
    /**
     * Set in onCreate before any callback that reads it is registered; the bridge, external API
     * and chat callbacks all dereference it later.
     */
    private MailManager mMailManager;


    /**
     * Receives the Tinker launch arguments and forwards them unchanged to the framework base
     * class.
     */
    public LormeRelApplication(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);

        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load during the rest of startup.
        MultiDex.install(base);
        Beta.installTinker(this);
    }

    public void onCreate() {
        super.onCreate();
        // Assigned first because nearly every later init call, and every callback registered
        // below, reads the static sInstance.
        sInstance = getApplication();
        Bugly.init(getApplication(), getApplication().getString(R.string.bugly_app_id), true);
        SpeechUtility.createUtility(sInstance, "appid=" + sInstance.getString(R.string.iflytek_app_id));
        CrashReport.initCrashReport(sInstance);
        // From Android M, storage permission is checked at runtime; without it Xlog is marked not
        // started rather than started, so logging never tries to write files it cannot create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (sInstance.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            //do not have permission start xlog
            XlogApi.isStarted = false;
        } else {
            XlogApi.startXlog(sInstance, BuildConfig.DEBUG);
        }
        MLog.init(true);
        // UMeng push is registered only on devices that are neither MIUI nor EMUI; MIUI devices
        // get MiPush further down instead.
        if (!SystemTool.isMISystem() && !SystemTool.isEMUI()) {
            PushManager.getInstance(sInstance).registerUMengPush();
        }

        //腾讯浏览服务初始化方法
        X5WebUtils.init(LormeRelApplication.getInstance());
        //无WiFi也开启QBSDK预加载
        QbSdk.setDownloadWithoutWifi(true);

        // Everything below runs only in the main process, so secondary processes spawned by push
        // or services skip mail, chat and database setup.
        if (SystemTool.inMainProcess_Pro(sInstance)) {
            GlobalPreferences.init(sInstance);
            // Device vendor detection runs only while the stored OS is still UNCHECK, so it is
            // persisted once and reused on later launches.
            if (GlobalPreferences.getOS() == GlobalPreferences.System.UNCHECK) {
                initSystemInfo();
            }
            initLanguage();
            initAliyunOss();
            initOkhttp();
            initEmojiFile();
            mMailManager = MailManager.getInstance(sInstance);
            mMailManager.setExternalApi((activity, url) -> {
                if (url.startsWith("mailto:")) {
                    try {
                        int queryStart = url.indexOf('?');
                        String address = URLDecoder.decode(queryStart >= 0 ? url.substring(0, queryStart) : url, "UTF-8");
                        address = address.substring("mailto:".length());
                        BaseContactManager.getInstance().addContactIfNotExist(address,
                                mMailManager.getCurrentAccount().getEmail());
                        BaseContactManager.getInstance().actionContactInfoPage(activity, address);
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        // ignore
                    }
                } else {
                    AppHelper.actionWebViewFragment(sInstance, url);
                }
            });
            ContactManager.init(sInstance);
            // The getter defers ContactManager.getInstance() until the base manager first needs
            // it, after ContactManager.init above has run.
            BaseContactManager.setContactManagerGetter(() -> ContactManager.getInstance());

            CrashHandler.getInstance().init(sInstance);
            UpgradeManager.getInstance();
            UpgradeManager.init(new LormeRelUpgradeHelper());
            PhotoPick.init(sInstance);
            // These three calls depend on mMailManager already being assigned above.
            initMailBridgeInterface();
            initChatData();
            initMqtt();
            ActionManager.init();
            GesturePasswordManager.getInstance().startWatch(sInstance);
            GlobalAndAccountDBUpdate.getInstance(sInstance).doUpdateAccountDB();
            createShortcutIfNecessary();
            PushManager.init(sInstance);
            if (GlobalPreferences.getOS() == GlobalPreferences.System.MI) {
                PushManager.getInstance(sInstance).registerMiPush();
            }
            // A fresh VmPolicy.Builder enables no detections, so this replaces whatever VM policy
            // was in effect from Android N on with an empty one.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                try {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                } catch (Exception e) {
                    Log.e(TAG, "StrictMode.setVmPolicy() failed", e);
                }
            }

            closeAndroidPDialog();
        }
    }

    /**
     * Maps the vendor checks to a stored OS value; EMUI is tested before MIUI, and anything else
     * becomes OTHER.
     */
    private void initSystemInfo() {
        if (SystemTool.isEMUI()) {
            GlobalPreferences.setOS(GlobalPreferences.System.HUAWEI);
        } else if (SystemTool.isMISystem()) {
            GlobalPreferences.setOS(GlobalPreferences.System.MI);
        } else {
            GlobalPreferences.setOS(GlobalPreferences.System.OTHER);
        }

    }

    /**
     * 初始化邮箱的第三方回调接口
     */
    public void initMailBridgeInterface() {
        // Attachment forwarding requested inside the mail module is delegated to AppHelper with
        // all five arguments passed straight through.
        mMailManager.setBridgeInterface((context, mailAccount, mailFolder, mail, mailAttachment) -> {
            AppHelper.actionForwardAttachment(context, mailAccount, mailFolder, mail, mailAttachment);
        });
    }

    @Override
    public boolean initedComplete() {
        // Always reports initialisation as complete.
        return true;
    }

    /**
     * Saves the current system locale's language code as the automatic language and reapplies the
     * app configuration. Any failure is printed and ignored, so a locale problem never aborts
     * startup.
     */
    private void initLanguage() {
        if (SystemTool.inMainProcess_Pro(sInstance)) {
            try {
                String toReviseLanguage = MultiLanguageUtil.getSysLocale().getLanguage();
                GlobalPreferences.setLanguageAuto(toReviseLanguage);
                MultiLanguageUtil.setConfiguration(sInstance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (SystemTool.inMainProcess_Pro(sInstance)) {
            // Reapplied on every configuration change so a system language switch made while the
            // app runs is picked up.
            initLanguage();
        }
    }

    private void initEmojiFile() {
        ChatKeyboardManager.init(sInstance);
    }

    /**
     * 初始化阿里云的OSS服务
     */
    private void initAliyunOss() {
        // Both strings are handed as plain text to the OSS credential provider below.
        String accessKeyId = "YOUR_OSS_ACCESS_KEY_ID";
        String accessKeySecret = "YOUR_OSS_ACCESS_KEY_SECRET";

        String endpoint = "oss-cn-beijing.aliyuncs.com";

        OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret);


        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数

        OSSLog.enableLog();

        // The endpoint is used over plain http, then wrapped by ServerHost.of before the client is
        // built into the inherited mOSSClient field.
        endpoint = "http://" + endpoint;
        mOSSClient = new OSSClient(sInstance, cn.lormerel.ares.framework.http.ServerHost.of(endpoint), credentialProvider, conf);
    }

    /**
     * Builds two separate clients. The one registered with OkHttpHelper uses an 18 s connect and
     * 30 s read timeout. The one registered with OkHttpUtils uses 28 s for connect, read and
     * write.
     */
    private static void initOkhttp() {
        try {
            //-----初始化OkhttpClient
            OkHttpClient instance = new OkHttpClient.Builder()
                    .connectTimeout(18, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            OkHttpHelper.setInstance(instance);
        } catch (Exception e) {
            // A failure building the first client is rethrown unchecked, which aborts onCreate.
            throw new RuntimeException(e);
        }
        //---初始化okhttpUtils
        OkHttpClient client;
        client = new OkHttpClient.Builder()
                .connectTimeout(28000L, TimeUnit.MILLISECONDS)
                //超时等待
                .readTimeout(28000L, TimeUnit.MILLISECONDS)
                .writeTimeout(28000L, TimeUnit.MILLISECONDS)
                .build();
        OkHttpUtils.initClient(client);
    }

    private void initChatData() {
        ChatManager mChatManager = ChatManager.getInstance();
        mChatManager.setChatInterface(new ChatInterface() {
            @Override
            public void showContactInfoActivity(String receiveEmail) {
                AppHelper.actionContactInfoActivity(sInstance, receiveEmail);
            }

            @Override
            public void forwardMessage(ChatMessage chatMessage) {
                AppHelper.actionForwardMsg(sInstance, chatMessage);
            }

            @Override
            public void forwardMessage(ArrayList<ChatMessage> chatMessageList) {
                AppHelper.actionForwardMsg(sInstance, chatMessageList);
            }

            // Handles a pushed new-mail JSON. The mail is first stored through insertPushMail. The
            // nested "b" object then fills a PushMailInfo for the notification, with the channel
            // taken from "push_channel" and the account found by the "u" email. Any exception,
            // such as an unknown push_channel enum name, or a null account making getUuid throw,
            // is logged and no notification is shown.
            @Override
            public void newMailArrived(JSONObject newMailJson) {
                MLog.d("------------------new mail arrived---------------------");
                try {
                    Mail mail = mMailManager.insertPushMail(newMailJson);
                    MailNotificationManager mailNotificationManager = MailNotificationManager.getInstance(sInstance);
                    JSONObject pushMessage = newMailJson.getJSONObject("b");
                    PushChannel pushChannel = PushChannel.valueOf(newMailJson.getString("push_channel"));
                    PushMailInfo pushMailInfo = new PushMailInfo();
                    pushMailInfo.setPushChannel(pushChannel);
                    Account account = AccountManager.getInstance(sInstance).getAccountByEmail(pushMessage.optString("u"));
                    pushMailInfo.setNotifyId(mailNotificationManager.createNotificationId(account));
                    pushMailInfo.setBelongAccountUuid(account.getUuid());
                    pushMailInfo.setBelongAccountEmail(account.getEmail());
                    String folder = pushMessage.optString("d");
                    // The folder defaults to "d", but if "n" is an array its entries are joined
                    // with dots: ["INBOX","Sub"] gives "INBOX.Sub". A missing "n" or an empty
                    // array (substring to -1 throws) leaves the "d" value.
                    try {
                        JSONArray dirs = pushMessage.getJSONArray("n");
                        StringBuffer dir = new StringBuffer();
                        for (int i = 0; i < dirs.length(); i++) {
                            dir.append(dirs.getString(i));
                            dir.append(".");
                        }
                        folder = dir.substring(0, dir.length() - 1);
                    } catch (Exception e) {
                        // ignore
                    }
                    if ("INBOX".equalsIgnoreCase(folder)) {
                        // normalize the inbox name to upper case
                        folder = "INBOX";
                    }
                    pushMailInfo.setBelongFolder(folder);
                    pushMailInfo.setSenderEmail(pushMessage.optString("f"));
                    pushMailInfo.setSubject(pushMessage.optString("s"));
                    pushMailInfo.setContent(pushMessage.optString("m"));
                    pushMailInfo.setAttachmentCount(pushMessage.optInt("a"));
                    pushMailInfo.setMail(mail);
                    mailNotificationManager.notifyReceivePushMailInfo(pushMailInfo);
                } catch (Exception e) {
                    // log mail error when push mail
                    Log.e(TAG, "handle push mail failed", e);
                }
            }

            @Override
            public void showWebViewActivity(String chatUrl) {
                AppHelper.actionWebViewFragment(sInstance, chatUrl);
            }

            @Override
            public void sendUnusedLormerelMail(Account account, String friendMail, String unUsedLormerelMailHtml) {
                MailManager mailManager = MailManager.getInstance(sInstance);
                // The friend's email prefix is used as the recipient display name; cc and bcc stay
                // empty.
                List<MailAddress> toList = new ArrayList<>();
                List<MailAddress> ccList = new ArrayList<>();
                List<MailAddress> bccList = new ArrayList<>();
                toList.add(new MailAddressBean(StringUtils.getEmailPrefix(friendMail), friendMail));
                MailAccount mailAccount = mailManager.getAccount(account);
                try {
                    Mail mail = mailManager.createMail(-1, mailAccount, toList, ccList, bccList
                            , sInstance.getString(R.string.unused_lormerel_mail_subject, account.getNickName())
                            , null, unUsedLormerelMailHtml, null, null, null);
                    // The mail is saved into the account's outbox folder first. The progress
                    // entry, keyed by mail.getId(), is then reset to 0 before sending, and a
                    // LormeRelException at any step is printed and the send abandoned.
                    mailManager.saveMail(mailAccount, mailManager.getDefaultFolder(mailAccount, MailFolder.Type.OUTBOX), mail);
                    mailManager.setSendMailProgress(mail.getId(), 0);
                    mailManager.sendMail(Mail.Type.NORMAL, mailAccount, mail, null, null);
                } catch (LormeRelException e) {
                    e.printStackTrace();
                }
            }


        });
    }

    private void initMqtt() {
        ChatController mChatController = ChatController.getInstance(sInstance);
        // The root directory is set before the MQTT service starts, so it is in place for the
        // connection.
        mChatController.setAppFileDir(PathUtil.getInstance().getLormeRelRootDir(sInstance));
        // Connection and the pending service start only when an MQTT manager instance is
        // available; otherwise chat stays disconnected.
        if (mChatController.getMqttManager() != null) {// 获取到实例
            mChatController.startMqttService2Connection();
            try {
                Intent pendingIntent = new Intent(sInstance, PendingService.class);
                pendingIntent.setAction("cn.lormerel.ACTION.PENDING");
                // Starting the service can throw, for example under background start limits; the
                // error is logged so onCreate continues.
                sInstance.startService(pendingIntent);
            } catch (Exception e) {
                Log.e(TAG, "start PendingService failed", e);
            }
        }
    }


    /**
     * Walks getCause() to the deepest throwable. LormeRelException contributes getMessage(),
     * others getLocalizedMessage(). If that is null or empty the class's simple name is used, so a
     * RuntimeException wrapping new IOException("") yields "IOException".
     */
    public static String getRootCauseMessage(Throwable th) {
        Throwable cause = th;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String message = null;
        if (cause instanceof LormeRelException) {
            message = cause.getMessage();
        } else {
            message = cause.getLocalizedMessage();
        }
        // Is message empty?
        if (message == null || message.length() <= 0) {
            message = cause.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * 如果首次安装，在首页生成桌面快捷方式
     */

    private void createShortcutIfNecessary() {

        // The persisted flag makes the shortcut broadcast happen only once per install; the
        // "duplicate" extra false also asks the launcher not to add a second icon.
        if (!GlobalPreferences.isShortcutCreated()) {
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

            shortcut.putExtra("duplicate", false); // 不允许重复创建
            // 快捷方式名称
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, sInstance.getString(R.string.mc_app_name));

            Parcelable icon = Intent.ShortcutIconResource.fromContext(sInstance, R.mipmap.mc_icon);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

            Intent intent = new Intent(sInstance, WelcomeActivity.class);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            // The broadcast uses the legacy launcher install action, and the flag is set
            // immediately afterwards whether or not a launcher handles it.
            sInstance.sendBroadcast(shortcut);
            GlobalPreferences.setShortcutCreated(true);
        }
    }

    /**
     * Each reflective step has its own try so a failure in the first does not skip the second.
     */
    private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Gets the current ActivityThread through its static currentActivityThread method and sets
        // its mHiddenApiWarningShown field to true, so the framework treats the hidden-API warning
        // as already shown.
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

}
