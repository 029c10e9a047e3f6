package cn.lormerel.ares.mail;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.auth.AuthApi;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.constant.PushChannel;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.file.FileTempDir;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.mail.BaseMailManager;
import cn.lormerel.ares.framework.mail.MainActivityAbilityForMail;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.SimpleServerLogger;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.api.ExternalApi;
import cn.lormerel.ares.mail.api.K9Api;
import cn.lormerel.ares.mail.api.MaApi;
import cn.lormerel.ares.mail.core.MailActionCallback;
import cn.lormerel.ares.mail.core.MailListener;
import cn.lormerel.ares.mail.core.MailProgressCallback;
import cn.lormerel.ares.mail.core.MailUpdateCallback;
import cn.lormerel.ares.mail.db.MailDbApi;
import cn.lormerel.ares.mail.http.Protocol;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.model.MailAddress;
import cn.lormerel.ares.mail.model.MailAddressBean;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailAttachmentBean;
import cn.lormerel.ares.mail.model.MailBean;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.model.MailFolderBean;
import cn.lormerel.ares.mail.model.MailServerSetting;
import cn.lormerel.ares.mail.ui.activity.CalendarActivity;
import cn.lormerel.ares.mail.ui.fragment.FolderListFragment;

import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.K9MailLib;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ProgressCallback;
import com.melletix.k9.mail.internet.DecoderUtil;
import com.melletix.k9.mail.oauth.OAuth2TokenProvider;
import com.tencent.mars.xlog.Log;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthState;

import okhttp3.Call;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MailListener so that the same onSwitch/onUpdate/onMove/onDelete calls it makes on
 * itself after local changes are fanned out to every registered listener.
 */
public class MailManager extends BaseMailManager implements MailListener {

    /**
     * Created lazily inside the class-locked getInstance, so there is at most one per process. The
     * Context given on the first call becomes mContext for the life of the process.
     */
    private static MailManager sInstance;
    private static final String TAG = MailManager.class.getSimpleName();
    /**
     * Appended after the calling method's name in "400" replies, giving for example "loadMails()
     * illegal parameter".
     */
    private static final String ERROR_ILLEGAL_PARAMETER = "illegal parameter";
    /**
     * Appended after the calling method's name in "500" replies, giving for example "moveMails()
     * invoke failed". sendMail is the exception: it reports the root-cause message instead when it
     * has one.
     */
    private static final String ERROR_INVOKE_FAILED = "invoke failed";
    /**
     * Instance field despite its prefix. It is read and written only through the two synchronized
     * accessors below.
     */
    private BridgeInterface sBridgeInterface;

    private Context mContext;

    /**
     * Becomes true the first time getInstance sees an Activity context, so the OAuth token
     * provider is set up at most once.
     */
    private boolean mIsOauthProviderInited;
    /**
     * Cache of MailAccount wrappers keyed by email, filled by getAccount. The OAuth token provider
     * looks accounts up here by username, so an account must have passed through getAccount before
     * its token can be refreshed.
     */
    private HashMap<String, MailAccount> mMailAccountMap;

    /**
     * Current selection state. The constructor seeds the account and folder, onSwitch replaces
     * them, and all accessors synchronize on the manager.
     */
    private MailAccount mCurrentMailAccount;
    private MailFolder mCurrentMailFolder;
    private Mail mCurrentMail;
    private MailAttachment mCurrentMailAttachment;
    /**
     * Decoded text of the last validation failure. Written by validateK9Account and read by
     * goOnValidateK9 and getCurrentLoginMainTip. It is one shared slot, so a later validation
     * overwrites it.
     */
    private String mCurrentValidateError;
    /**
     * Holds a localized message chosen from the root exception's class name, not the class name
     * itself; see setCurrentValidateErrorClass.
     */
    private String mCurrentValidateErrorClass;

    /**
     * Unbounded cached pool. Every asynchronous callback in this class therefore runs on one of
     * its worker threads, never on the caller's thread, and UI code must switch threads itself.
     */
    private ExecutorService mThreadPool;
    private K9Api mK9Api;
    private MaApi mMaApi;
    private MailDbApi mDbApi;

    private ExternalApi mExternalApi;

    /**
     * A synchronized list. The dispatch methods still iterate over a snapshot copy, so a listener
     * may add or remove listeners from inside its own callback without a
     * ConcurrentModificationException.
     */
    private List<MailListener> mMailListeners;
    /**
     * Maps a mail id to its send percentage for sends started without a callback. An absent id
     * reads as -1, and the whole map is cleared once the average reaches 100.
     */
    private HashMap<Long, Integer> mSendMailProgressMap;
    /**
     * Receives show, hide and percentage updates for the aggregate send progress. It may be null,
     * in which case progress is only recorded.
     */
    private MainActivityAbilityForMail mMainActivity;

    @Override
    public void getSendFailMailCount(String accountEmail, final GetSendFailMailCountCallback getSendFailMailCountCallback) {
        // The outbox folder comes from the folder list fragment's static instance. Without that
        // fragment there is no folder to load, and the reply is 0.
        FolderListFragment folderListFragment = FolderListFragment.sInstance;
        if (folderListFragment != null) {
            MailFolder mailFolder = folderListFragment.getFolderByType(MailFolder.Type.OUTBOX);
            // Wraps the Account in a new MailAccountBean rather than the cached one from
            // getAccount. Any state held on the cached wrapper is therefore not seen by this load.
            Account account = AccountManager.getInstance(LormeRelApplication.getInstance()).getAccountByEmail(accountEmail);
            MailAccount mailAccount = new MailAccountBean(account);
            if (mailFolder != null) {
                loadMails(mailAccount, mailFolder, 1, new MailUpdateCallback<List<Mail>>() {
                    @Override
                    public void onUpdate(int state) {

                    }

                    @Override
                    public void onRefresh(List<Mail> mails) {

                    }

                    @Override
                    public void onSuccess(List<Mail> mails) {
                        int mailCount = mails.size();
                        getSendFailMailCountCallback.onGetSendFailMailCount(mailCount);
                    }

                    @Override
                    public void onFailure(String code, String error) {

                    }
                });
            } else {
                // No OUTBOX folder in the fragment's list is treated as an empty outbox.
                getSendFailMailCountCallback.onGetSendFailMailCount(0);
            }
        } else {
            getSendFailMailCountCallback.onGetSendFailMailCount(0);
        }
    }

    @Override
    public void switchToOutbox() {
        FolderListFragment folderListFragment = FolderListFragment.sInstance;
        if (folderListFragment != null) {
            MailFolder mailFolder = folderListFragment.getFolderByType(MailFolder.Type.OUTBOX);
            if (mailFolder != null) {
                onSwitch(getCurrentAccount(), mailFolder);
            }
        }
    }

    /**
     * Class-locked lazy singleton. The first call decides mContext. Any later call that passes an
     * Activity also triggers the one-time OAuth setup, so an instance first built from an
     * application context gets OAuth support once some Activity calls in.
     */
    public synchronized static MailManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MailManager(context);
            // Also hands the new instance to BaseMailManager through setInstance.
            MailManager.setInstance(sInstance);
        }

        // Checked on every call but runs once, because initOauthTokenProvider sets
        // mIsOauthProviderInited as its first step.
        if (!sInstance.mIsOauthProviderInited && context instanceof Activity) {
            sInstance.initOauthTokenProvider((Activity) context);
        }
        return sInstance;
    }

    public synchronized BridgeInterface getBridgeInterface() {
        return sBridgeInterface;
    }

    public synchronized void setBridgeInterface(BridgeInterface sBridgeInterface) {
        this.sBridgeInterface = sBridgeInterface;
    }



    /**
     * Private so only getInstance can build it. It wires up the three backends and, when a default
     * account exists and is not hidden, preselects that account with a synthesized INBOX folder
     * from getDefaultFolder rather than one read from the store.
     */
    private MailManager(Context context) {
        mContext = context;
        mMailAccountMap = new HashMap<String, MailAccount>();

        mThreadPool = Executors.newCachedThreadPool();
        mK9Api = K9Api.getInstance(mContext);
        mMaApi = MaApi.getInstance(mContext);
        mDbApi = MailDbApi.getInstance(mContext);

        mExternalApi = null;

        mMailListeners = Collections.synchronizedList(new ArrayList<MailListener>());
        mSendMailProgressMap = new HashMap<Long, Integer>();
        mMainActivity = null;

        // With no default account, or a hidden one, the current account and folder stay null until
        // onSwitch sets them, so callers of getCurrentAccount must allow null.
        Account account = AccountManager.getInstance(context).getDefaultAccount();
        if (account != null && !account.isHideAccount()) {
            // Goes through getAccount so the wrapper is cached in mMailAccountMap and OAuth
            // lookups by email can find it.
            mCurrentMailAccount = getAccount(account);

            mCurrentMailFolder = getDefaultFolder(mCurrentMailAccount, MailFolder.Type.INBOX);
        }

        mIsOauthProviderInited = false;
    }
    @Override
    public synchronized void onSwitch(MailAccount account, MailFolder folder) {
        Log.i(TAG, "切换账号到【%s】的【%s】", account.getEmail(), folder.getPath());
        Log.i(TAG, "IMAP配置【%s】", account.getImapServer() + ":" + account.getImapPort() + " " + account.getImapSecurity());
        Log.i(TAG, "SMTP配置【%s】", account.getSmtpServer() + ":" + account.getSmtpPort() + " " + account.getSmtpSecurity());
        if (account.is35User()) {
            Log.i(TAG, "三五企业邮箱账号，【%s】三五企业邮箱云服务", GlobalPreferences.is35CloudService() ? "已开启" : "未开启");
        }

        setCurrentAccount(account);
        setCurrentFolder(folder);

        // The cast means account must be a MailAccountBean, otherwise a ClassCastException is
        // thrown. Listeners are only told about the switch when the underlying Account has mail
        // ability; the current account and folder change either way.
        if (((MailAccountBean) account).getBaseAccount().getMailAbility()) {
            for (final MailListener listener : new ArrayList<MailListener>(mMailListeners)) {
                // Passes the just-stored current values, which equal the arguments because this
                // thread still holds the manager lock.
                listener.onSwitch(getCurrentAccount(), getCurrentFolder());
            }
        }
    }


    @Override
    public void onDelete(MailAccount account) {
        Log.i(TAG, "删除账号【%s】", account.getEmail());
        try {
            mMaApi.deleteMaAccount(account);
        } catch (Exception e) {
            android.util.Log.e(TAG, "删除MA账号失败", e);
        }
        // Local mail data survives account removal unless the delete-data-with-account preference
        // is on.
        if (GlobalPreferences.isEnableDeleteDataWhileDeletingAccount()) {
            try {
                mDbApi.delete(account);
            } catch (Exception e) {
                android.util.Log.e(TAG, "删除数据库失败", e);
            }
        }
        for (final MailListener listener : new ArrayList<MailListener>(mMailListeners)) {
            listener.onDelete(account);
        }
    }


    @Override
    public void onUpdate(MailAccount account, MailFolder folder, List<Mail> mails) {
        Log.i(TAG, "账号【%s】的【%s】文件夹更新【%d】封邮件", account.getEmail(), folder.getPath(), mails.size());
        for (final MailListener listener : new ArrayList<MailListener>(mMailListeners)) {
            listener.onUpdate(account, folder, mails);
        }
    }


    @Override
    public void onMove(MailAccount account, MailFolder folder, List<Mail> mails, MailFolder targetFolder) {
        Log.i(TAG, "账号【%s】的【%s】文件夹移动【%d】封邮件到【%s】文件夹", account.getEmail(), folder.getPath(), mails.size(), targetFolder.getPath());
        for (final MailListener listener : new ArrayList<MailListener>(mMailListeners)) {
            listener.onMove(account, folder, mails, targetFolder);
        }
    }


    @Override
    public void onDelete(MailAccount account, MailFolder folder, List<Mail> mails) {
        Log.i(TAG, "账号【%s】的【%s】文件夹删除【%d】封邮件", account.getEmail(), folder.getPath(), mails.size());
        for (final MailListener listener : new ArrayList<MailListener>(mMailListeners)) {
            listener.onDelete(account, folder, mails);
        }
    }


    /**
     * The manager lock is taken on top of the list's own lock. Adding the same listener twice
     * makes it receive every event twice.
     */
    public synchronized void addMailListener(MailListener mailListener) {
        mMailListeners.add(mailListener);
    }

    public synchronized void removeMailListener(MailListener mailListener) {
        mMailListeners.remove(mailListener);
    }


    public ExternalApi getExternalApi() {
        return mExternalApi;
    }

    public void setExternalApi(ExternalApi externalApi) {
        this.mExternalApi = externalApi;
    }


    /**
     * Builds a fresh Account from only the email and password of orgAccount, so other fields of
     * the original are not carried into validation. The check then runs on the pool, and every
     * LoginProcessController callback arrives on worker threads.
     */
    public void login(Account orgAccount, final boolean needCheckTransport, final LoginProcessController loginProcessController) {
        final Account account = new Account(LormeRelApplication.getInstance(), orgAccount.getEmail());
        account.setPassword(orgAccount.getPassword());
        final MailAccount mailAccount = new MailAccountBean(account);

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                goOnValidateK9(account, mailAccount, needCheckTransport, loginProcessController);

            }
        });
    }

    /**
     * Same as the three-argument form with needCheckTransport false.
     */
    public void login(Account orgAccount, final LoginProcessController loginProcessController) {
        login(orgAccount, false, loginProcessController);
    }

    /**
     * Hands the IMAP/SMTP settings to the controller before validation starts, so it can read them
     * whatever the outcome. The result callback arrives on yet another pool thread, because
     * validateK9Account submits its own task.
     */
    private void goOnValidateK9(final Account account, final MailAccount mailAccount, boolean needCheckTransport, final LoginProcessController loginProcessController) {
        loginProcessController.setImapSmtpSetting(mailAccount);

        validateK9Account(mailAccount, needCheckTransport, new MailActionCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                loginProcessController.onLoginSuccess(mailAccount);
                loginReport(account.getEmail(),
                        true,
                        "",
                        "");
            }

            @Override
            public void onFailure(String code, String error) {
                // The controller is told first, then the outcome is reported to the server.
                // getCurrentValidateError() was written by validateK9Account just before it called
                // onFailure, but it is a shared slot and a concurrent validation can overwrite it.
                loginProcessController.onLoginFail(mailAccount);
                String email = account.getEmail();
                loginReport(email,
                        false,
                        getCurrentValidateError(),
                        code);
            }
        });
    }


    /**
     * Fire-and-forget report of a login outcome with the app version code. Any exception, network
     * or otherwise, is silently dropped, so it can never affect the login flow.
     */
    private void loginReport(final String email, final boolean ok, final String info, final String errorCode) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = Protocol.getInstance().loginReport(email, ok, info, errorCode, getVersionCode());
                    android.util.Log.d("MailProtocol", "loginReport==> " + result);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Fire-and-forget request. A response counts as success only when it is non-null and its
     * "result" field equals 1. Either way the outcome is only logged.
     */
    public void sendNotifySms(final String email, final String nums) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                JSONObject result = Protocol.getInstance().sendSms(email, nums);
                if (result != null && result.optInt("result") == 1) {
                    android.util.Log.d("xxx", "send notify sms success,result = " + result.toString());
                } else {
                    android.util.Log.d("xxx", "send notify sms fail,result = " + result);
                }
            }
        });
    }


    /**
     * Returns the package versionCode as a decimal string, for example 123 becomes "123", despite
     * the variable's name. Falls back to "0" when the package lookup throws NameNotFoundException.
     */
    public String getVersionCode() {
        String versionName = "0";
        try {
            PackageInfo pi = LormeRelApplication.getInstance().getPackageManager().getPackageInfo(LormeRelApplication.getInstance().getPackageName(), 0);
            versionName = pi.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Convenience form that wraps a plain Account before copying the settings.
     */
    public void saveMailServerSetting(MailAccount outMailAccount, Account account) {
        MailAccount mailAccount = new MailAccountBean(account);
        saveMailServerSetting(outMailAccount, mailAccount);
    }


    /**
     * Copies the six folder paths, both server configurations, the password and the 35-user flag
     * from outMailAccount onto mailAccount. Only then does it call save(), so the stored account
     * never holds half-copied settings.
     */
    public void saveMailServerSetting(MailAccount outMailAccount, MailAccount mailAccount) {
        mailAccount.setFolders(outMailAccount.getInboxFolder(), outMailAccount.getOutboxFolder(), outMailAccount.getSentFolder(), outMailAccount.getDraftFolder(), outMailAccount.getTrashFolder(), outMailAccount.getSpamFolder());
        mailAccount.setImap(outMailAccount.getImapServer(), outMailAccount.getImapUser(), outMailAccount.getImapPort(), outMailAccount.getImapSecurity(), outMailAccount.getImapAuthType());
        mailAccount.setSmtp(outMailAccount.getSmtpServer(), outMailAccount.getSmtpUser(), outMailAccount.getSmtpPort(), outMailAccount.getSmtpSecurity(), outMailAccount.getSmtpAuthType());
        mailAccount.setPassword(outMailAccount.getPassword());
        mailAccount.set35User(outMailAccount.is35User());

        mailAccount.save();
    }

    /**
     * A null account fails at once on the caller's thread. Otherwise MaApi validation runs on the
     * pool with one retry. On success the account is marked as a 35 user in memory only; nothing
     * here saves it.
     */
    public void validateMaAccount(final MailAccount account, final MailActionCallback<Void> callback) {
        if (account == null) {
            if (callback != null) {
                callback.onFailure("400", "validateMaAccount()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mMaApi.validateAccount(account);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MaApi.validateAccount() failed", e);

                    try {
                        mMaApi.validateAccount(account);
                    } catch (Exception f) {
                        android.util.Log.e(TAG, "MaApi.validateAccount() failed again", f);

                        if (callback != null) {
                            callback.onFailure("500", "validateAccount()" + " " + ERROR_INVOKE_FAILED);
                        }
                        return;
                    }
                }
                // Reached only when the first attempt or the retry returned normally; a second
                // failure has already returned.
                account.set35User(true);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }


    /**
     * Checks the account against its servers through K9Api, and optionally the outgoing server too
     * when needCheckTransport is true. On failure it records a readable message and a localized
     * class message before calling onFailure, so the callback can read both through the getters.
     */
    public void validateK9Account(final MailAccount account, final boolean needCheckTransport, final MailActionCallback<Void> callback) {
        if (account == null) {
            if (callback != null) {
                callback.onFailure("400", "validateK9Account()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "验证账号【%s】", account.getEmail());
        Log.i(TAG, "IMAP配置【%s】", account.getImapServer() + ":" + account.getImapPort() + " " + account.getImapSecurity());
        Log.i(TAG, "SMTP配置【%s】", account.getSmtpServer() + ":" + account.getSmtpPort() + " " + account.getSmtpSecurity());

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mK9Api.validateAccount(account, needCheckTransport);
                } catch (Exception e) {
                    Throwable ee = e;
                    // Walks to the innermost cause, because transport errors are usually wrapped
                    // and the root exception names the real failure, such as a DNS or handshake
                    // error.
                    while (ee.getCause() != null) {
                        ee = ee.getCause();
                    }
                    String msg = ee.getMessage();
                    if (StringUtils.isBlank(msg)) {
                        // A root exception with a blank message is described by its simple class
                        // name, so for example a bare ConnectException yields "ConnectException".
                        msg = ee.getClass().getSimpleName();
                    }

                    // The root class's simple name is what setCurrentValidateErrorClass maps to a
                    // localized message, for example "SSLHandshakeException" maps to the SSL error
                    // text.
                    String clsName = ee.getClass().getSimpleName();

                    setCurrentValidateError(msg);
                    setCurrentValidateErrorClass(clsName);

                    android.util.Log.e("LogCollector", "【Email】" + account.getEmail());
                    android.util.Log.e("LogCollector", "【IMAP】" + account.getImapServer() + ":" + account.getImapPort() + " " +
                            account.getImapSecurity());
                    android.util.Log.e("LogCollector", "【SMTP】" + account.getSmtpServer() + ":" + account.getSmtpPort() + " " +
                            account.getSmtpSecurity());
                    // Logs the decoded form in mCurrentValidateError, which was set just above,
                    // not the raw msg.
                    android.util.Log.e("LogCollector", "【错误信息】" + ee.getClass().getSimpleName() + ":" + mCurrentValidateError);

                    android.util.Log.e(TAG, "K9Api.validateAccount() failed", e);
                    Log.e(TAG, "错误信息【%s】", ee.getClass().getSimpleName() + ":" + mCurrentValidateError);
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    Log.v(TAG, "验证账号失败");

                    if (callback != null) {
                        callback.onFailure("500", "validateK9Account()" + " " + ERROR_INVOKE_FAILED);
                    }
                    return;
                }
                Log.v(TAG, "验证账号成功");

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }


    /**
     * Loads an account's folder list. The stored list is returned directly when isRemote is false
     * and it is non-empty. Otherwise the stored list is first sent through onRefresh, then the
     * list is fetched with K9Api and stored, and for 35 users it is then fetched again through
     * MaApi with one retry and stored. Success depends only on the K9Api step.
     */
    public void loadFolders(final MailAccount account, final boolean isRemote, final MailUpdateCallback<List<MailFolder>> callback) {
        if (account == null) {
            if (callback != null) {
                callback.onFailure("400", "loadFolderList()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "【%s】加载账号【%s】的文件夹列表", isRemote ? "远程" : "本地", account.getEmail());

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                List<MailFolder> folders = null;

                try {
                    folders = mDbApi.getFolders(account);
                    // A local request with stored folders never touches the network. An empty or
                    // null store list falls through to the remote fetch even when isRemote is
                    // false.
                    if (!isRemote && folders != null && folders.size() > 0) {
                        Log.v(TAG, "加载文件夹列表成功");

                        if (callback != null) {
                            callback.onSuccess(folders);
                        }
                        return;
                    } else {
                        if (callback != null) {
                            // onRefresh may receive null or an empty list here, so callbacks must
                            // tolerate both before the final result arrives.
                            callback.onRefresh(folders);
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.getFolders() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }

                boolean isSucceed = false;

                try {
                    folders = mK9Api.getFolders(account);

                    try {
                        // The true argument is used for the K9Api list and false for the MaApi
                        // list. When storing fails, folders keeps the raw K9Api list and the load
                        // still counts as successful.
                        folders = mDbApi.setFolders(account, folders, true);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MailDbApi.setFolders() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                    }
                    isSucceed = true;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.getFolders() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }

                // MaApi runs only after K9Api succeeded. Since isSucceed is already true, a double
                // MaApi failure still reports success, with the K9Api folders.
                if (isSucceed && account.is35User()) {
                    try {
                        folders = mMaApi.getFolders(account);

                        try {
                            folders = mDbApi.setFolders(account, folders, false);
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "MailDbApi.setFolders() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                        }
                        isSucceed = true;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MaApi.getFolders() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");

                        try {
                            folders = mMaApi.getFolders(account);

                            try {
                                folders = mDbApi.setFolders(account, folders, false);
                            } catch (Exception g) {
                                android.util.Log.e(TAG, "MailDbApi.setFolders() failed", g);
                                Log.printErrStackTrace(TAG, g, "\r\n");
                            }
                            isSucceed = true;
                        } catch (Exception g) {
                            android.util.Log.e(TAG, "MaApi.getFolders() failed again", g);
                            Log.printErrStackTrace(TAG, g, "\r\n");
                        }
                    }
                }

                if (isSucceed) {
                    Log.v(TAG, "加载文件夹列表成功");

                    if (callback != null) {
                        callback.onSuccess(folders);
                    }
                } else {
                    Log.v(TAG, "加载文件夹列表失败");

                    if (callback != null) {

                        callback.onFailure("500", "loadFolders()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Updates folder status through MaApi, but only when both the cloud-service and
     * folder-unread-count preferences are on; otherwise it succeeds at once with no network call.
     * Only account is null-checked, and folders is read in the log line, so folders must be
     * non-null. The same list object goes to onSuccess, carrying whatever getFoldersStatus did to
     * it.
     */
    public void loadFoldersStatus(final MailAccount account, final List<MailFolder> folders, final MailActionCallback<List<MailFolder>> callback) {
        if (account == null) {
            if (callback != null) {
                callback.onFailure("400", "loadFoldersStatus()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "获取账号【%s】的【%s】个文件夹列表状态", account.getEmail(), folders.size());

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSucceed = false;

                // Either preference being off counts as success without a call, so the caller
                // always gets onSuccess in that case.
                if (!GlobalPreferences.is35CloudService() || !GlobalPreferences.is35FolderUnreadCount()) {
                    isSucceed = true;
                }

                if (!isSucceed) {
                    try {
                        mMaApi.getFoldersStatus(account, folders);
                        isSucceed = true;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MaApi.getFoldersStatus() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");

                        try {
                            mMaApi.getFoldersStatus(account, folders);
                            isSucceed = true;
                        } catch (Exception g) {
                            android.util.Log.e(TAG, "MaApi.getFoldersStatus() failed again", g);
                            Log.printErrStackTrace(TAG, g, "\r\n");
                        }
                    }
                }

                if (isSucceed) {
                    Log.v(TAG, "获取文件夹列表状态成功");

                    if (callback != null) {
                        callback.onSuccess(folders);
                    }
                } else {
                    Log.v(TAG, "获取文件夹列表状态失败");

                    if (callback != null) {
                        callback.onFailure("500", "loadFoldersStatus()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Synchronous store lookup by path. Null arguments throw the illegal-parameter exception, and
     * any store exception is logged and rethrown as the invoke-failed exception.
     */
    public MailFolder getFolder(MailAccount account, String folderPath) throws LormeRelException {
        if (account == null || folderPath == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        try {
            return mDbApi.getFolder(account, folderPath);
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.getFolder() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }
        throw new LormeRelException(ERROR_INVOKE_FAILED);
    }


    /**
     * Synchronous lookup of the folder a given mail belongs to, with the same error mapping as the
     * path form.
     */
    public MailFolder getFolder(MailAccount account, Mail mail) throws LormeRelException {
        if (account == null || mail == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        try {
            return mDbApi.getFolder(account, mail);
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.getFolder() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }
        throw new LormeRelException(ERROR_INVOKE_FAILED);
    }

    /**
     * Synchronous, in-place body fill for mails that are neither partial nor downloaded. Tiers:
     * store, then MaApi with K9Api id lookup, then K9Api for what is still missing, then the
     * filled mails are written back. For example, given 5 mails with 2 already downloaded, 3 go
     * on; if the store fills 1, 2 remain; if MaApi fills both, K9Api is skipped and those 2 are
     * written. It throws unless every mail ends up downloaded and the write succeeds.
     */
    public void getMails(MailAccount account, MailFolder folder, List<Mail> mails) throws LormeRelException {
        if (account == null || folder == null || mails == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        Log.i(TAG, "同步加载账号【%s】的【%s】文件夹【%d】封指定邮件", account.getEmail(), folder.getPath(), mails.size());

        boolean isUseMa = GlobalPreferences.is35CloudService() && account.is35User();

        // Nothing needs fetching when every mail is partial or already downloaded, so this returns
        // with no store or network access.
        List<Mail> remoteMails = collectRemoteMails(mails);
        if (remoteMails.size() == 0) {
            return;
        }

        try {
            mDbApi.getMails(account, folder, remoteMails);

            // Re-filtered because the store read marks mails it filled as downloaded.
            remoteMails = collectRemoteMails(remoteMails);
            if (remoteMails.size() == 0) {
                return;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.getMails() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }

        if (isUseMa) {
            try {
                // K9Api.getMailsMaId and MaApi.getMails run in this order and are retried together
                // as a pair. A second failure is only logged, and K9Api then gets the remaining
                // mails.
                mK9Api.getMailsMaId(account, folder, remoteMails);
                mMaApi.getMails(account, folder, remoteMails);
            } catch (Exception e) {
                android.util.Log.e(TAG, "K9Api.getMailsMaId() or MaApi.getMails() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");

                try {
                    mK9Api.getMailsMaId(account, folder, remoteMails);
                    mMaApi.getMails(account, folder, remoteMails);
                } catch (Exception f) {
                    android.util.Log.e(TAG, "K9Api.getMailsMaId() or MaApi.getMails() failed again", f);
                    Log.printErrStackTrace(TAG, f, "\r\n");
                }
            }
        }

        List<Mail> remoteMailsAgain = collectRemoteMails(remoteMails);
        if (remoteMailsAgain.size() > 0) {
            try {
                mK9Api.getMails(account, folder, remoteMailsAgain, null);
            } catch (Exception e) {
                android.util.Log.e(TAG, "K9Api.getMails() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
        }

        // Writes remoteMails, the set left after the store read, so mails filled by either MaApi
        // or K9Api are all stored.
        remoteMailsAgain = collectRemoteMails(remoteMailsAgain);
        if (remoteMailsAgain.size() == 0) {
            try {
                mDbApi.setMails(account, folder, remoteMails);
                return;
            } catch (Exception e) {
                android.util.Log.e(TAG, "MailDbApi.setMails() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
        }

        // Reached when a mail is still not downloaded after every tier, or when the final write
        // threw.
        throw new LormeRelException(ERROR_INVOKE_FAILED);
    }


    /**
     * Synchronous single-mail form of getMails with the same tiers: an already downloaded mail
     * returns at once, then the store, MaApi with one retry, K9Api, and a write back. It throws
     * unless the mail ends up downloaded and stored.
     */
    public void getMail(MailAccount account, MailFolder folder, Mail mail) throws LormeRelException {
        if (account == null || folder == null || mail == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        Log.i(TAG, "同步加载账号【%s】的【%s】文件夹的指定邮件详情【%d】", account.getEmail(), folder.getPath(), mail.getUid());

        boolean isUseMa = GlobalPreferences.is35CloudService() && account.is35User();

        if (mail.isDownloaded()) {
            return;
        }

        try {
            mDbApi.getMail(account, folder, mail);
            if (mail.isDownloaded()) {
                return;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.getMail() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }

        if (isUseMa) {
            try {
                mMaApi.getMail(account, folder, mail);
            } catch (Exception e) {
                android.util.Log.e(TAG, "MaApi.getMail() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");

                try {
                    mMaApi.getMail(account, folder, mail);
                } catch (Exception f) {
                    android.util.Log.e(TAG, "MaApi.getMail() failed again", f);
                    Log.printErrStackTrace(TAG, f, "\r\n");
                }
            }
        }

        if (!mail.isDownloaded()) {
            try {
                mK9Api.getMail(account, folder, mail);
            } catch (Exception e) {
                android.util.Log.e(TAG, "K9Api.getMail() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
        }

        if (mail.isDownloaded()) {
            try {
                mDbApi.setMail(account, folder, mail);
                return;
            } catch (Exception e) {
                android.util.Log.e(TAG, "MailDbApi.setMail() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }
        }

        throw new LormeRelException(ERROR_INVOKE_FAILED);
    }


    /**
     * Synchronous store-only read of up to count mails. An exception leaves the initial empty
     * list, so the caller gets an empty list rather than an exception.
     */
    public List<Mail> loadMails(MailAccount account, MailFolder folder, int count) {
        List<Mail> mails = new ArrayList<Mail>();
        try {
            mails = mDbApi.getMails(account, folder, count);
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.getMails() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }
        return mails;
    }

    /**
     * Asynchronous refresh of the newest count mails in a folder. Stored mails go to onRefresh
     * first. Then the server id list is compared with the stored remote mails, stored mails
     * missing on the server are deleted, new mails are fetched and stored, deleted ones are
     * dropped, flags of already known mails are refreshed, and optionally local Sent mails are
     * uploaded. onRefresh may fire several times, and either onSuccess or one onFailure ends the
     * call.
     */
    public void loadMails(final MailAccount account, final MailFolder folder, final int count, final MailUpdateCallback<List<Mail>> callback) {
        if (account == null || folder == null || count < 1) {
            if (callback != null) {
                callback.onFailure("400", "loadMails()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }
        // An OUTBOX load with count 1 is the polling pattern used by getSendFailMailCount, and
        // every progress log in this method is skipped for it.
        if (!(folder.getType() == MailFolder.Type.OUTBOX && count == 1)) {
            Log.i(TAG, "异步加载账号【%s】的【%s】文件夹的最新【%d】封邮件列表", account.getEmail(), folder.getPath(), count);
        }

        final boolean isUseMa = GlobalPreferences.is35CloudService() && account.is35User();
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                List<Mail> mails = new ArrayList<>();
                try {
                    mails = mDbApi.getMails(account, folder, count);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.getMails() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }
                List<Mail> oldRemoteMails = new ArrayList<Mail>();
                try {
                    // oldRemoteMails holds the stored mails excluding local ones. They are the
                    // baseline compared against the server's id list below.
                    oldRemoteMails = mDbApi.getMailsExcludeLocal(account, folder, count);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.getMails() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }

                // Each non-local entry is replaced with the uid-matched object from
                // oldRemoteMails. If none matches, including any uid of -1, the slot becomes null,
                // and the null check further down turns that into a "500" failure.
                for (int i = 0; i < mails.size(); i++) {
                    Mail mail = mails.get(i);
                    if (!mail.isLocal()) {
                        Mail oldMail = getMailFromMails(oldRemoteMails, mail.getUid());
                        mails.set(i, oldMail);
                    }
                }

                if (callback != null) {
                    callback.onRefresh(mails);
                }

                List<Mail> remoteMails;
                try {
                    // The OUTBOX is never asked for server ids. An empty remote list means nothing
                    // new is fetched and every stored remote mail there counts as gone from the
                    // server.
                    if (folder.getType() == MailFolder.Type.OUTBOX) {
                        remoteMails = new ArrayList<Mail>();
                    } else {
                        remoteMails = mK9Api.getMailsId(account, folder, count);
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.getMailsId() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    Throwable ee = e;
                    while (ee.getCause() != null) {
                        ee = ee.getCause();
                    }

                    if (!(folder.getType() == MailFolder.Type.OUTBOX && count == 1)) {
                        Log.v(TAG, "加载邮件列表失败");
                    }
                    if (callback != null) {
                        // Only a root AuthenticationFailedException yields "401". It also marks
                        // the account unauthenticated and disables the email in AccountManager,
                        // and every other failure yields "500".
                        if (ee instanceof AuthenticationFailedException) {
                            account.setAuthenticated(false);
                            if (account instanceof MailAccountBean) {
                                AccountManager.getInstance(mContext).disableEmail(((MailAccountBean) account).getBaseAccount(), null);
                            }
                            callback.onFailure("401", ee.getMessage());
                        } else {
                            callback.onFailure("500", "loadMails()" + " " + ERROR_INVOKE_FAILED);
                        }
                    }
                    return;
                }

                // A snapshot of the server list's size before matched mails are removed from
                // remoteMails, used in the count check below.
                List<Mail> remoteMailsAgain = new ArrayList<Mail>();
                remoteMailsAgain.addAll(remoteMails);

                List<Mail> outOfBoundsMails = new ArrayList<Mail>();

                // After this loop remoteMails holds only uids unknown to the store, and
                // outOfBoundsMails holds stored mails absent from the server.
                // oldRemoteMailsMaxIndex records how many missing mails came before the last
                // matched one.
                int oldRemoteMailsMaxIndex = 0;
                for (Mail oldRemoteMail : oldRemoteMails) {
                    Mail newRemoteMail = getMailFromMails(remoteMails, oldRemoteMail.getUid());
                    if (newRemoteMail != null) {
                        remoteMails.remove(newRemoteMail);
                        oldRemoteMailsMaxIndex = outOfBoundsMails.size();
                    } else {
                        outOfBoundsMails.add(oldRemoteMail);
                    }
                }

                // When the server returned a full page of count ids, missing mails after the last
                // matched one are kept, since they may simply lie past the page. For example, with
                // count 4, stored uids 10,9,8,7 and server uids 12,10,8,5: 10 matches (index 0), 9
                // is missing, 8 matches (index 1), 7 is missing, so only 9 is deleted, and 12 and
                // 5 are fetched. With fewer than count ids, every missing mail is deleted.
                if (remoteMailsAgain.size() == count) {
                    outOfBoundsMails = outOfBoundsMails.subList(0, oldRemoteMailsMaxIndex);
                }

                if (outOfBoundsMails.size() > 0) {
                    try {
                        // Deletes only the local copies. The list is then re-read so the next
                        // onRefresh no longer shows them.
                        mDbApi.deleteMails(account, folder, outOfBoundsMails, true);
                        mails = mDbApi.getMails(account, folder, count);

                        if (callback != null) {
                            callback.onRefresh(mails);
                        }
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MailDbApi.deleteMails() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                    }
                }

                if (remoteMails.size() > 0) {
                    boolean isSucceed = false;
                    // New mails come from MaApi first with one retry. K9Api is used only when that
                    // path is off or failed twice.
                    if (isUseMa) {
                        try {
                            mMaApi.getMails(account, folder, remoteMails);
                            isSucceed = true;
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "MaApi.getMails() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");

                            try {
                                mMaApi.getMails(account, folder, remoteMails);
                                isSucceed = true;
                            } catch (Exception f) {
                                android.util.Log.e(TAG, "MaApi.getMails() failed again", f);
                                Log.printErrStackTrace(TAG, f, "\r\n");
                            }
                        }
                    }

                    if (!isSucceed) {
                        try {

                            final List<Mail> finalRemoteMails = remoteMails;
                            // K9Api may report progress through onRefresh. Each time, the whole
                            // new-mail list is written and the first count mails are re-read and
                            // pushed on, and only when an outer callback exists. The inner
                            // onSuccess and onFailure are ignored; the surrounding try sees the
                            // real outcome.
                            mK9Api.getMails(account, folder, remoteMails, new MailUpdateCallback<List<Mail>>() {


                                @Override
                                public void onUpdate(int state) {

                                }

                                @Override
                                public void onRefresh(List<Mail> mails) {

                                    if (callback != null) {
                                        try {
                                            mDbApi.setMails(account, folder, finalRemoteMails);
                                            List<Mail> tempMails = mDbApi.getMails(account, folder, count);

                                            if (callback != null) {
                                                callback.onRefresh(tempMails);
                                            }
                                        } catch (Exception e) {
                                            android.util.Log.e(TAG, "MailDbApi.setMails() failed", e);
                                            Log.printErrStackTrace(TAG, e, "\r\n");
                                            if (!(folder.getType() == MailFolder.Type.OUTBOX && count == 1)) {
                                                Log.v(TAG, "加载邮件列表失败");
                                            }
                                            if (callback != null) {

                                                callback.onFailure("500", "loadMails()" + " " + ERROR_INVOKE_FAILED);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onSuccess(List<Mail> mails) {

                                }

                                @Override
                                public void onFailure(String code, String error) {

                                }
                            });
                        } catch (Exception e) {

                            android.util.Log.e(TAG, "K9Api.getMails() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");

                            if (!(folder.getType() == MailFolder.Type.OUTBOX && count == 1)) {
                                Log.v(TAG, "加载邮件列表失败");
                            }
                            if (callback != null) {

                                callback.onFailure("500", "loadMails()" + " " + ERROR_INVOKE_FAILED);
                            }
                            return;
                        }
                    }

                    // Writes the newly fetched mails and replaces mails with a fresh read of the
                    // newest count, so later steps work on stored objects.
                    try {
                        mDbApi.setMails(account, folder, remoteMails);
                        mails = mDbApi.getMails(account, folder, count);

                        if (callback != null) {
                            callback.onRefresh(mails);
                        }
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MailDbApi.setMails() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");

                        if (!(folder.getType() == MailFolder.Type.OUTBOX && count == 1)) {
                            Log.v(TAG, "加载邮件列表失败");
                        }
                        if (callback != null) {

                            callback.onFailure("500", "loadMails()" + " " + ERROR_INVOKE_FAILED);
                        }
                        return;
                    }
                }

                for (int i = 0; i < mails.size(); i++) {
                    Mail mail = mails.get(i);
                    // A null slot, which comes from a missing uid match or the store, aborts the
                    // refresh with "500".
                    if (mail == null) {
                        android.util.Log.e(TAG, "loadMails() got empty mail");

                        if (!(folder.getType() == MailFolder.Type.OUTBOX && count == 1)) {
                            Log.v(TAG, "加载邮件列表失败");
                        }
                        if (callback != null) {

                            callback.onFailure("500", "loadMails()" + " " + ERROR_INVOKE_FAILED);
                        }
                        return;
                    }
                    // Server-side deleted remote mails are dropped from the result. The i-- keeps
                    // the index on the element that slid into the removed slot: with [a,
                    // b(deleted), c], b goes at i=1, i becomes 0 then 1, and c is checked next.
                    if (!mail.isLocal() && mail.isDeleted()) {
                        mails.remove(mail);
                        i--;
                    }
                }

                List<Mail> oldMails = new ArrayList<Mail>();
                for (Mail mail : mails) {
                    if (mail.isLocal()) {
                        continue;
                    }
                    // In the SENT folder every remote mail has its flags refreshed. Elsewhere the
                    // mails fetched just above are skipped because their flags came with the
                    // fetch.
                    if (folder.getType() == MailFolder.Type.SENT || getMailFromMails(remoteMails, mail.getUid()) == null) {
                        oldMails.add(mail);
                    }
                }

                if (oldMails.size() > 0) {
                    boolean isSucceed = false;
                    // MaApi supplies flags only for the SENT folder; every other folder, or a
                    // double MaApi failure, uses K9Api.
                    if (isUseMa && folder.getType() == MailFolder.Type.SENT) {
                        try {
                            mMaApi.getMailsFlag(account, folder, oldMails);
                            isSucceed = true;
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "MaApi.getMailsFlag() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");

                            try {
                                mMaApi.getMailsFlag(account, folder, oldMails);
                                isSucceed = true;
                            } catch (Exception f) {
                                android.util.Log.e(TAG, "MaApi.getMailsFlag() failed again", f);
                                Log.printErrStackTrace(TAG, f, "\r\n");
                            }
                        }
                    }

                    if (!isSucceed) {
                        try {
                            mK9Api.getMailsFlag(account, folder, oldMails);
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "K9Api.getMailsFlag() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");

                            if (!(folder.getType() == MailFolder.Type.OUTBOX && count == 1)) {
                                Log.v(TAG, "加载邮件列表失败");
                            }
                            if (callback != null) {

                                callback.onFailure("500", "loadMails()" + " " + ERROR_INVOKE_FAILED);
                            }
                            return;
                        }
                    }

                    // Sends the refreshed flags to the UI before storing them, so the display
                    // updates even if the write below fails.
                    if (callback != null) {
                        callback.onRefresh(mails);
                    }

                    // Only mails whose flags actually changed are written. The changed marker is
                    // cleared after a successful write, so the next refresh does not write them
                    // again.
                    List<Mail> changedMails = new ArrayList<Mail>();
                    for (Mail mail : oldMails) {
                        if (mail.isChanged()) {
                            changedMails.add(mail);
                        }
                    }

                    if (changedMails.size() > 0) {
                        try {
                            mDbApi.setMails(account, folder, changedMails);

                            for (Mail mail : changedMails) {
                                mail.setChanged(false);
                            }
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "MailDbApi.setMails() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");

                            if (!(folder.getType() == MailFolder.Type.OUTBOX && count == 1)) {
                                Log.v(TAG, "加载邮件列表失败");
                            }
                            if (callback != null) {

                                callback.onFailure("500", "loadMails()" + " " + ERROR_INVOKE_FAILED);
                            }
                            return;
                        }
                    }
                }

                // Stamped only when every step above got through, since each failure path
                // returned. It is set on the folder object in memory.
                folder.setLastRefreshTime(System.currentTimeMillis());

                // With the upload-sent-mail preference on, local mails shown in Sent are appended
                // to the server folder and rewritten to the store. A failure here is only logged
                // and the refresh still reports success.
                if (GlobalPreferences.isUploadSentMail() && folder.getType() == MailFolder.Type.SENT) {
                    List<Mail> localMails = new ArrayList<Mail>();
                    for (Mail mail : mails) {
                        if (mail.isLocal()) {
                            localMails.add(mail);
                        }
                    }

                    if (localMails.size() > 0) {
                        try {
                            mK9Api.appendMails(account, folder, localMails);
                            mDbApi.setMails(account, folder, localMails);
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "K9Api.appendMails() or MailDbApi.setMails() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                        }
                    }
                }

                if (!(folder.getType() == MailFolder.Type.OUTBOX && count == 1)) {
                    Log.v(TAG, "加载邮件列表成功");
                }

                if (callback != null) {
                    callback.onSuccess(mails);
                }
            }
        });
    }


    /**
     * Store-only search for mails exchanged with a contact. The account's own address uses the
     * to-self query. contactEmail must be non-null, because equals is called on it.
     */
    public void searchMails(final MailAccount account, final String contactEmail, final MailActionCallback<List<Mail>> callback) {
        if (account == null) {
            if (callback != null) {
                callback.onFailure("400", "searchMails()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "搜索账号【%s】与账号【%s】的往来邮件", account.getEmail(), contactEmail);

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                List<Mail> mails = null;
                boolean isSucceed = false;
                try {
                    if (contactEmail.equals(account.getEmail())) {
                        mails = mDbApi.searchMailToSelf(account, contactEmail);
                    } else {
                        mails = mDbApi.searchMail(account, contactEmail);
                    }
                    isSucceed = true;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.searchMails() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }
                if (isSucceed) {
                    Log.v(TAG, "搜索往来邮件成功");

                    if (callback != null) {
                        callback.onSuccess(mails);
                    }
                } else {
                    Log.v(TAG, "搜索往来邮件失败");

                    if (callback != null) {
                        callback.onFailure("500", "searchMails()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Keyword search within one folder. A blank keyword succeeds at once with an empty list.
     * Otherwise the trimmed keyword goes to K9Api (server ids) when isRemote is true, else to the
     * store. No result is fetched from the other source on failure.
     */
    public void searchMails(final MailAccount account, final MailFolder folder, final Mail.SearchRange searchRange, final String keyword, final boolean isRemote, final MailActionCallback<List<Mail>> callback) {
        if (account == null || folder == null) {
            if (callback != null) {
                callback.onFailure("400", "searchMails()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "以【%s】关键字【%s】搜索账号【%s】的【%s】文件夹", keyword, isRemote ? "远程" : "本地", account.getEmail(), folder.getPath());

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                List<Mail> mails = null;
                boolean isSucceed = false;
                if (StringUtils.isBlank(keyword)) {
                    mails = new ArrayList<Mail>();
                    isSucceed = true;
                } else {
                    String key = keyword.trim();

                    if (isRemote) {
                        try {
                            mails = mK9Api.searchMailsId(account, folder, searchRange, key);
                            isSucceed = true;
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "K9Api.searchMailsId() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                        }
                    } else {
                        try {
                            mails = mDbApi.searchMails(account, folder, searchRange, key);
                            isSucceed = true;
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "MailDbApi.searchMails() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                        }
                    }
                }

                if (isSucceed) {
                    Log.v(TAG, "搜索邮件成功");

                    if (callback != null) {
                        callback.onSuccess(mails);
                    }
                } else {
                    Log.v(TAG, "搜索邮件失败");
                    if (callback != null) {
                        callback.onFailure("500", "searchMails()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Synchronous server part of setMailsFlag. Only ANSWERED, UNREAD and FLAGGED are accepted. A
     * list with no remote mails succeeds without any network call. A K9Api failure is rethrown as
     * "500", carrying whether K9Api marked it as a permanent failure.
     */
    private void setMailsFlagSync(MailAccount account, MailFolder folder, List<Mail> mails, Mail.Flag flag, boolean value) throws LormeRelException {
        if (account == null || folder == null || mails == null || mails.size() < 1 || (flag != Mail.Flag.ANSWERED && flag != Mail.Flag.UNREAD && flag != Mail.Flag.FLAGGED)) {
            throw new LormeRelException("400", true);
        }

        List<Mail> remoteMails = new ArrayList<Mail>();
        for (Mail mail : mails) {
            if (mail.isLocal()) {
                continue;
            }
            remoteMails.add(mail);
        }

        boolean isSucceed = false;
        Exception exception = null;

        if (remoteMails.size() > 0) {
            if (!isSucceed || flag == Mail.Flag.FLAGGED) {
                try {
                    mK9Api.setMailsFlag(account, folder, mails, flag, value);
                    isSucceed = true;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.setMailsFlag() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                    isSucceed = false;
                    exception = e;
                }
            }
        } else {
            isSucceed = true;
        }

        if (!isSucceed) {
            // The boolean is true only when the caught exception is a MessagingException reporting
            // a permanent failure; any other exception gives false.
            throw new LormeRelException("500", (exception instanceof MessagingException && ((MessagingException) exception).isPermanentFailure()), exception);
        }
    }


    /**
     * Applies a flag change optimistically: the in-memory mails and the store are updated,
     * onSuccess fires and listeners are told, all before the server is contacted on the pool. A
     * later server failure calls onFailure on the same callback, and the in-memory and stored
     * flags are not reverted.
     */
    public void setMailsFlag(final MailAccount account, final MailFolder folder, List<Mail> mails, final Mail.Flag flag, final boolean value, final MailActionCallback<Void> callback) {
        if (account == null || folder == null || mails == null || mails.size() < 1 || (flag != Mail.Flag.ANSWERED && flag != Mail.Flag.UNREAD && flag != Mail.Flag.FLAGGED)) {
            if (callback != null) {
                callback.onFailure("400", "setMailsFlag()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "设置账号【%s】的【%s】文件夹【%d】封邮件的状态", account.getEmail(), folder.getPath(), mails.size());

        try {
            // Setting FLAGGED raises the contact weight of each mail's first sender by 1. Any
            // exception, such as from an empty sender list, is swallowed, which also skips the
            // remaining mails' weight updates.
            if (flag == Mail.Flag.FLAGGED && value) {
                for (Mail mail : mails) {
                    String email = mail.getFrom().get(0).getAddress();
                    BaseContactManager baseContactManager = BaseContactManager.getInstance();
                    baseContactManager.upgradeContactWeight(email, 1, account.getEmail());
                }
            }
        } catch (Exception e) {
        }

        // A private copy so the background sync is unaffected if the caller later changes its
        // list.
        final List<Mail> pendingMails = new ArrayList<Mail>();
        for (Mail mail : mails) {
            pendingMails.add(mail);

            switch (flag) {
                case ANSWERED:
                    mail.setAnswered(value);
                    break;
                case UNREAD:
                    mail.setUnread(value);
                    break;
                case FLAGGED:
                    mail.setFlagged(value);
                    break;
                default:
                    break;
            }
        }

        try {
            // A store failure is only logged; success and the listener update still follow.
            mDbApi.setMails(account, folder, mails);
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.setMailsFlag() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }

        if (callback != null) {
            callback.onSuccess(null);
        }

        onUpdate(account, folder, mails);

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    setMailsFlagSync(account, folder, pendingMails, flag, value);
                    Log.v(TAG, "设置邮件状态成功");
                } catch (LormeRelException e) {
                    Log.v(TAG, "设置邮件状态失败");

                    if (callback != null) {
                        callback.onFailure("500", "setMailsFlag()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Synchronous server part of moveMails. Remote mails go through MaApi with one retry, except
     * when moving out of TRASH, then through K9Api if still needed. The error mapping is the same
     * as in setMailsFlagSync. A list of only local mails succeeds without any call.
     */
    private void moveMailsSync(MailAccount account, MailFolder folder, List<Mail> mails, MailFolder targetFolder) throws LormeRelException {
        if (account == null || folder == null || mails == null || mails.size() < 1 || targetFolder == null) {
            throw new LormeRelException("400", true);
        }

        boolean isUseMa = GlobalPreferences.is35CloudService() && account.is35User();

        List<Mail> remoteMails = new ArrayList<Mail>();
        List<Mail> localMails = new ArrayList<Mail>();
        for (Mail mail : mails) {
            if (mail.isLocal()) {
                localMails.add(mail);
            } else {
                remoteMails.add(mail);
            }
        }

        boolean isSucceed = false;
        Exception exception = null;

        if (remoteMails.size() > 0) {
            // Moves out of the TRASH folder always use K9Api, even for 35 users with the cloud
            // service on.
            if (isUseMa && folder.getType() != MailFolder.Type.TRASH) {
                try {
                    mMaApi.moveMails(account, folder, remoteMails, targetFolder);
                    isSucceed = true;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MaApi.moveMails() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    try {
                        mMaApi.moveMails(account, folder, remoteMails, targetFolder);
                        isSucceed = true;
                    } catch (Exception f) {
                        android.util.Log.e(TAG, "MaApi.moveMails() failed again", f);
                        Log.printErrStackTrace(TAG, f, "\r\n");
                    }
                }
            }

            if (!isSucceed) {
                try {
                    mK9Api.moveMails(account, folder, remoteMails, targetFolder);
                    isSucceed = true;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.moveMails() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    exception = e;
                }
            }
        } else {
            isSucceed = true;
        }

        if (!isSucceed) {
            throw new LormeRelException("500", (exception instanceof MessagingException && ((MessagingException) exception).isPermanentFailure()), exception);
        }
    }


    /**
     * Optimistic move. Remote mails are only deleted from the source folder's store, while local
     * mails are moved inside the store. Then onSuccess fires, listeners get onMove and the server
     * move runs in the background. A server failure later calls onFailure on the same callback.
     */
    public void moveMails(final MailAccount account, final MailFolder folder, List<Mail> mails, final MailFolder targetFolder, final MailActionCallback<Void> callback) {
        if (account == null || folder == null || mails == null || mails.size() < 1 || targetFolder == null) {
            if (callback != null) {
                callback.onFailure("400", "moveMails()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "移动账号【%s】的【%s】文件夹中【%d】封邮件到【%s】文件夹", account.getEmail(), folder.getPath(), mails.size(), targetFolder.getPath());

        List<Mail> remoteMails = new ArrayList<Mail>();
        List<Mail> localMails = new ArrayList<Mail>();
        final List<Mail> pendingMails = new ArrayList<Mail>();
        for (Mail mail : mails) {
            if (mail.isLocal()) {
                localMails.add(mail);
            } else {
                remoteMails.add(mail);
            }
            pendingMails.add(mail);
        }

        try {
            if (remoteMails.size() > 0) {
                // Remote mails are not written into the target folder's store here; only their
                // source copies are removed.
                mDbApi.deleteMails(account, folder, remoteMails, true);
            }
            if (localMails.size() > 0) {
                mDbApi.moveMails(account, folder, localMails, targetFolder);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.moveMails() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }

        if (callback != null) {
            callback.onSuccess(null);
        }

        onMove(account, folder, mails, targetFolder);

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    moveMailsSync(account, folder, pendingMails, targetFolder);
                    Log.v(TAG, "移动邮件成功");
                } catch (LormeRelException e) {
                    Log.v(TAG, "移动邮件失败");

                    if (callback != null) {
                        callback.onFailure("500", "moveMails()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Synchronous server part of deleteMails. MaApi with one retry when enabled, then K9Api. mode
     * is passed unchanged to both, and the error mapping matches the other sync methods.
     */
    private void deleteMailsSync(MailAccount account, MailFolder folder, List<Mail> mails, boolean mode) throws LormeRelException {
        if (account == null || folder == null || mails == null || mails.size() < 1) {
            throw new LormeRelException("400", true);
        }

        boolean isUseMa = GlobalPreferences.is35CloudService() && account.is35User();

        List<Mail> remoteMails = new ArrayList<Mail>();
        List<Mail> localMails = new ArrayList<Mail>();
        for (Mail mail : mails) {
            if (mail.isLocal()) {
                localMails.add(mail);
            } else {
                remoteMails.add(mail);
            }
        }

        boolean isSucceed = false;
        Exception exception = null;

        if (remoteMails.size() > 0) {
            if (isUseMa) {
                try {
                    mMaApi.deleteMails(account, folder, remoteMails, mode);
                    isSucceed = true;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MaApi.deleteMails() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    try {
                        mMaApi.deleteMails(account, folder, remoteMails, mode);
                        isSucceed = true;
                    } catch (Exception f) {
                        android.util.Log.e(TAG, "MaApi.deleteMails() failed again", f);
                        Log.printErrStackTrace(TAG, f, "\r\n");
                    }
                }
            }

            if (!isSucceed) {
                try {
                    mK9Api.deleteMails(account, folder, remoteMails, mode);
                    isSucceed = true;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.deleteMails() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    exception = e;
                }
            }
        } else {
            isSucceed = true;
        }

        if (!isSucceed) {
            throw new LormeRelException("500", (exception instanceof MessagingException && ((MessagingException) exception).isPermanentFailure()), exception);
        }
    }


    /**
     * Optimistic delete. The store is updated, onSuccess and listener onDelete fire, then the
     * server delete runs in the background and may later call onFailure on the same callback.
     */
    public void deleteMails(final MailAccount account, final MailFolder folder, List<Mail> mails, final boolean mode, final MailActionCallback<Void> callback) {
        if (account == null || folder == null || mails == null || mails.size() < 1) {
            if (callback != null) {
                callback.onFailure("400", "deleteMailList()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "删除账号【%s】的【%s】文件夹中【%d】封邮件", account.getEmail(), folder.getPath(), mails.size());

        List<Mail> remoteMails = new ArrayList<Mail>();
        List<Mail> localMails = new ArrayList<Mail>();
        final List<Mail> pendingMails = new ArrayList<Mail>();
        for (Mail mail : mails) {
            if (mail.isLocal()) {
                localMails.add(mail);
            } else {
                remoteMails.add(mail);
            }
            pendingMails.add(mail);
        }

        boolean isUseMa = GlobalPreferences.is35CloudService() && account.is35User();
        try {
            if (remoteMails.size() > 0) {
                // For remote mails the caller's mode reaches the store only on the MaApi path;
                // otherwise the store delete always uses true. Local mails always use the caller's
                // mode.
                if (isUseMa) {
                    mDbApi.deleteMails(account, folder, remoteMails, mode);
                } else {
                    mDbApi.deleteMails(account, folder, remoteMails, true);
                }
            }
            if (localMails.size() > 0) {
                mDbApi.deleteMails(account, folder, localMails, mode);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "MailDbApi.deleteMails() failed", e);
            Log.printErrStackTrace(TAG, e, "\r\n");
        }

        if (callback != null) {
            callback.onSuccess(null);
        }

        onDelete(account, folder, mails);

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteMailsSync(account, folder, pendingMails, mode);
                    Log.v(TAG, "删除邮件成功");
                } catch (LormeRelException e) {
                    Log.v(TAG, "删除邮件失败");

                    if (callback != null) {
                        callback.onFailure("500", "deleteMails()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Loads one mail's full content. An already downloaded mail, or a downloaded stored copy,
     * returns at once unless isRemote forces a server fetch. Otherwise the stored copy goes to
     * onRefresh, then MaApi (with K9Api flags, retried as a pair), then K9Api, and the result is
     * stored before onSuccess. If storing fails, the fetched mail goes to onRefresh and the call
     * still ends in onFailure.
     */
    public void loadMail(final MailAccount account, final MailFolder folder, final Mail mail, final boolean isRemote, final MailUpdateCallback<Mail> callback) {
        if (account == null || folder == null || mail == null) {
            if (callback != null) {
                callback.onFailure("400", "loadMail()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "从【%s】异步加载账号【%s】的【%s】文件夹的指定邮件详情【%d】", isRemote ? "远程" : "本地", account.getEmail(), folder.getPath(), mail.getUid());

        final boolean isUseMa = GlobalPreferences.is35CloudService() && account.is35User();

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Mail detailMail = mail;

                if (detailMail.isDownloaded() && !isRemote) {
                    Log.v(TAG, "加载邮件成功");

                    if (callback != null) {
                        callback.onSuccess(detailMail);
                    }
                    return;
                } else {
                    try {
                        // The store may return a different object than mail. If the read throws,
                        // detailMail stays the caller's mail.
                        detailMail = mDbApi.getMail(account, folder, mail);

                        if (detailMail.isDownloaded() && !isRemote) {
                            Log.v(TAG, "加载邮件成功");

                            if (callback != null) {
                                callback.onSuccess(detailMail);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MailDbApi.getMail() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                    }

                    if (callback != null) {
                        callback.onRefresh(detailMail);
                    }

                    if (isRemote) {
                        // For a forced remote load the downloaded marker is cleared, so the K9Api
                        // step below runs unless MaApi already refilled the mail.
                        detailMail.setDownloaded(false);
                    }
                }

                if (isUseMa) {
                    try {
                        // MaApi.getMail and K9Api.getMailsFlag are retried together as a pair, so
                        // flags always come from the server whose body was just fetched.
                        detailMail = mMaApi.getMail(account, folder, mail);
                        mK9Api.getMailsFlag(account, folder, Collections.singletonList(detailMail));
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MaApi.getMail() or K9Api.getMailsFlag() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");

                        try {
                            detailMail = mMaApi.getMail(account, folder, mail);
                            mK9Api.getMailsFlag(account, folder, Collections.singletonList(detailMail));
                        } catch (Exception f) {
                            android.util.Log.e(TAG, "MaApi.getMail() or K9Api.getMailsFlag() failed again", f);
                            Log.printErrStackTrace(TAG, f, "\r\n");
                        }
                    }
                }

                if (!detailMail.isDownloaded()) {
                    try {
                        detailMail = mK9Api.getMail(account, folder, mail);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "K9Api.getMail() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                    }
                }

                if (detailMail.isDownloaded()) {
                    try {
                        mDbApi.setMail(account, folder, detailMail);
                        Log.v(TAG, "加载邮件成功");

                        if (callback != null) {
                            callback.onSuccess(detailMail);
                        }
                        return;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MailDbApi.setMail() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");

                        if (callback != null) {
                            callback.onRefresh(detailMail);
                        }
                    }
                }

                Log.v(TAG, "加载邮件失败");

                if (callback != null) {
                    callback.onFailure("500", "loadMail()" + " " + ERROR_INVOKE_FAILED);
                }
            }
        });
    }


    /**
     * Fetches the mail's EML through K9Api only. MaApi and the store are not consulted, and the
     * callback gets no value.
     */
    public void loadEml(final MailAccount account, final MailFolder folder, final Mail mail, final MailActionCallback<Void> callback) {
        if (account == null || folder == null || mail == null) {
            if (callback != null) {
                callback.onFailure("400", "loadEml()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "异步加载账号【%s】的【%s】文件夹的指定邮件EML【%d】", account.getEmail(), folder.getPath(), mail.getUid());

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mK9Api.getEml(account, folder, mail);

                    Log.v(TAG, "加载EML成功");

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.getEml() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    Log.v(TAG, "加载EML失败");

                    if (callback != null) {
                        callback.onFailure("500", "loadEml()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    public File getAttachmentPath(MailAccount account) throws LormeRelException {
        return mDbApi.getAttachmentPath(account);
    }


    public void clean(MailAccount account, boolean mode) throws LormeRelException {
        Log.i(TAG, "清除账号【%s】的缓存【%s】", account.getEmail(), mode ? "附件" : "数据");

        mDbApi.clean(account, mode);
    }


    /**
     * Synchronous attachment download, locked on the attachment so two threads fetching it run one
     * after another and the second finds the finished file. A downloaded attachment whose file
     * still exists returns at once. Otherwise MaApi with one retry is tried, then K9Api, which
     * first loads the mail structure when the section id is missing. Progress and the result go to
     * callback, which may be null. The return is the downloaded attachment, or null on failure.
     */
    public MailAttachment getAttachment(MailAccount account, MailFolder folder, Mail mail, MailAttachment attachment, MailProgressCallback<MailAttachment> callback) {
        if (account == null || folder == null || mail == null || attachment == null) {
            if (callback != null) {
                callback.onFailure("400", "getAttachment()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return null;
        }

        Log.i(TAG, "加载账号【%s】的【%s】文件夹的邮件【%d】的附件【%s】", account.getEmail(), folder.getPath(), mail.getUid(), attachment.getName());

        boolean isUseMa = GlobalPreferences.is35CloudService() && account.is35User();

        synchronized (attachment) {
            String path = attachment.getPath();
            // All three checks must hold: the downloaded flag, a non-empty path and a file that
            // still exists. A flag left set after the file was removed falls through to a fresh
            // download.
            if (attachment.isDownloaded() && path != null && path.length() > 0 && (new File(path).exists())) {
                Log.v(TAG, "加载附件成功");

                if (callback != null) {
                    callback.onSuccess(attachment);
                }
                return attachment;
            }

            File attachmentPath = null;
            try {
                // A store failure leaves the target directory null, and the download is still
                // attempted with it.
                attachmentPath = mDbApi.getAttachmentPath(account);
            } catch (Exception e) {
                android.util.Log.e(TAG, "MailDbApi.getAttachmentPath() failed", e);
                Log.printErrStackTrace(TAG, e, "\r\n");
            }

            boolean isSucceed = false;

            MailAttachment normalAttachment = null;

            if (isUseMa) {
                try {
                    normalAttachment = mMaApi.getAttachment(account, folder, mail, attachment, attachmentPath, callback);

                    isSucceed = true;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MaApi.getAttachment() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    try {
                        normalAttachment = mMaApi.getAttachment(account, folder, mail, attachment, attachmentPath, callback);

                        isSucceed = true;
                    } catch (Exception f) {
                        android.util.Log.e(TAG, "MaApi.getAttachment() failed again", f);
                        Log.printErrStackTrace(TAG, f, "\r\n");
                    }
                }
            }

            if (!isSucceed) {
                // Without a section id K9Api cannot address the part, so the structure is fetched
                // and stored first. A structure failure ends the call with onFailure and a null
                // return.
                if (attachment.getSectionId() == null) {
                    try {
                        mK9Api.getMailStructure(account, folder, mail);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "K9Api.getMailStructure() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");

                        Log.v(TAG, "加载附件失败");

                        if (callback != null) {
                            callback.onFailure("500", "getAttachment()" + " " + ERROR_INVOKE_FAILED);
                        }
                        return normalAttachment;
                    }

                    try {
                        mDbApi.setMail(account, folder, mail);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MailDbApi.setMail() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");
                    }
                }

                try {
                    normalAttachment = mK9Api.getAttachment(account, folder, mail, attachment, attachmentPath, callback);

                    isSucceed = true;
                } catch (Exception e) {
                    android.util.Log.e(TAG, "K9Api.getAttachment() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }
            }

            // Success needs both a normal return and a non-null result. The store is updated with
            // the caller's attachment object, not the returned one.
            if (isSucceed && normalAttachment != null) {
                try {
                    mDbApi.setAttachment(account, folder, mail, attachment);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "MailDbApi.setAttachment() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");
                }

                Log.v(TAG, "加载附件成功");

                if (callback != null) {
                    callback.onSuccess(normalAttachment);
                }
            } else {
                Log.v(TAG, "加载附件失败");

                if (callback != null) {
                    callback.onFailure("500", "getAttachment()" + " " + ERROR_INVOKE_FAILED);
                }
            }
            return normalAttachment;
        }
    }


    /**
     * Asynchronous wrapper around getAttachment. callback must be non-null despite the checks
     * above, because its cancel flag is reset to false here so an earlier cancellation does not
     * stop the new download.
     */
    public void loadAttachment(final MailAccount account, final MailFolder folder, final Mail mail, final MailAttachment attachment, final MailProgressCallback<MailAttachment> callback) {
        if (account == null || folder == null || mail == null || attachment == null) {
            if (callback != null) {
                callback.onFailure("400", "getAttachment()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        callback.setCanceled(false);

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                getAttachment(account, folder, mail, attachment, callback);
            }
        });
    }


    /**
     * Opens a downloaded attachment. The stored file is copied to a temporary file named after the
     * attachment, which matters because files added through createMail are stored under random
     * UUID names. ".ics" files go to CalendarActivity; everything else is handed to FileApi.open,
     * and the work runs on the pool.
     */
    public void openAttachment(final Activity activity, final MailAccount account, final MailFolder folder, final Mail mail, final MailAttachment attachment, final MailActionCallback<Void> callback) {
        if (account == null || folder == null || mail == null || attachment == null) {
            if (callback != null) {
                callback.onFailure("400", "openAttachment()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "打开账号【%s】的【%s】文件夹的邮件【%d】的附件【%s】", account.getEmail(), folder.getPath(), mail.getUid(), attachment.getName());

        final String path = attachment.getPath();
        if (!attachment.isDownloaded() || path == null || path.length() == 0 || !((new File(path)).exists())) {
            // A missing or unusable file clears the downloaded flag, so the next getAttachment
            // downloads it again, and shows a toast on the caller's thread.
            attachment.setIsDownloaded(false);

            ToastUtil.toast(R.string.mc_error_file_not_exist);

            if (callback != null) {
                callback.onFailure("400", "openAttachment()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);

                File attFile = null;
                try {
                    attFile = FileTempDir.getFileForWriting(mContext, attachment.getName());
                    FileApi.copy(file, attFile);
                } catch (Exception e) {
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    Log.v(TAG, "打开附件失败");

                    if (callback != null) {
                        callback.onFailure("500", "openAttachment()" + " " + ERROR_INVOKE_FAILED);
                    }
                    return;
                }
                if (attFile != null && attFile.exists()) {
                    boolean isSucceed = false;

                    // An exact, case-sensitive suffix match on the temporary file's name. If
                    // CalendarActivity throws, the file falls back to the generic open path.
                    if (attFile.getName().endsWith(".ics")) {
                        try {
                            CalendarActivity.actionStart(mContext, attFile);

                            isSucceed = true;
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "CalendarActivity.actionStart() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");
                        }
                    }

                    if (isSucceed) {
                        Log.v(TAG, "打开附件成功");

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        // onSuccess follows the handoff to FileApi.open regardless of what the
                        // viewer does afterwards.
                        FileApi.open(activity, attFile, GlobalPreferences.isEnableTbs(), false);

                        Log.v(TAG, "打开附件成功");

                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                } else {
                    Log.v(TAG, "打开附件失败");

                    if (callback != null) {
                        callback.onFailure("500", "openAttachment()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Same copy-to-named-temporary-file step as openAttachment, then hands the copy to
     * FileApi.share. Unlike openAttachment, a missing file neither shows a toast nor clears the
     * downloaded flag.
     */
    public void shareAttachment(final Activity activity, final MailAccount account, final MailFolder folder, final Mail mail, final MailAttachment attachment, final MailActionCallback<Void> callback) {
        if (account == null || folder == null || mail == null || attachment == null) {
            if (callback != null) {
                callback.onFailure("400", "shareAttachment()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "分享账号【%s】的【%s】文件夹的邮件【%d】的附件【%s】", account.getEmail(), folder.getPath(), mail.getUid(), attachment.getName());

        final String path = attachment.getPath();
        if (!attachment.isDownloaded() || path == null || path.length() == 0 || !((new File(path)).exists())) {
            if (callback != null) {
                callback.onFailure("400", "shareAttachment()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);

                File attFile = null;
                try {
                    attFile = FileTempDir.getFileForWriting(mContext, attachment.getName());
                    FileApi.copy(file, attFile);
                } catch (Exception e) {
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    Log.v(TAG, "分享附件失败");

                    if (callback != null) {
                        callback.onFailure("500", "shareAttachment()" + " " + ERROR_INVOKE_FAILED);
                    }
                    return;
                }

                if (attFile != null && attFile.exists()) {
                    FileApi.share(activity, attFile);

                    Log.v(TAG, "分享附件成功");

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    Log.v(TAG, "分享附件失败");

                    if (callback != null) {
                        callback.onFailure("500", "shareAttachment()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Gets a preview URL, which only the MaApi path provides. When the cloud-service preference is
     * off or the account is not a 35 user, the result is always "500". An attachment without an MA
     * id first gets one copied from the MA copy of the mail, with one retry on that fetch.
     */
    public void loadAttachmentPreview(final MailAccount account, final MailFolder folder, final Mail mail, final MailAttachment attachment, final MailActionCallback<String> callback) {
        if (account == null || folder == null || mail == null || attachment == null) {
            if (callback != null) {
                callback.onFailure("400", "loadAttachmentPreview()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        Log.i(TAG, "加载账号【%s】的【%s】文件夹的邮件【%d】的附件【%s】预览", account.getEmail(), folder.getPath(), mail.getUid(), attachment.getName());

        final boolean isUseMa = GlobalPreferences.is35CloudService() && account.is35User();

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSucceed = false;
                String url = null;

                if (isUseMa) {
                    String maAttId = attachment.getMaId();
                    if (maAttId == null || maAttId.length() == 0) {
                        Mail maMail = null;
                        try {
                            maMail = mMaApi.getMail(account, folder, mail);
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "MaApi.getMail() failed", e);
                            Log.printErrStackTrace(TAG, e, "\r\n");

                            try {
                                maMail = mMaApi.getMail(account, folder, mail);
                            } catch (Exception f) {
                                android.util.Log.e(TAG, "MaApi.getMail() failed again", f);
                                Log.printErrStackTrace(TAG, f, "\r\n");
                            }
                        }

                        if (maMail != null) {
                            for (MailAttachment a : maMail.getAttachments()) {
                                // Matched by name. When several attachments share a name, the
                                // first match supplies the MA id and MA attachment. No match
                                // leaves the id empty and the preview call runs anyway.
                                if (attachment.getName().equals(a.getName())) {
                                    attachment.setMaId(a.getMaId());
                                    attachment.setMaAttachment(a.getMaAttachment());
                                    break;
                                }
                            }
                        }
                    }

                    try {
                        url = mMaApi.getAttachmentPreview(account, folder, mail, attachment);

                        isSucceed = true;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MaApi.getAttachmentPreview() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");

                        try {
                            url = mMaApi.getAttachmentPreview(account, folder, mail, attachment);

                            isSucceed = true;
                        } catch (Exception f) {
                            android.util.Log.e(TAG, "MaApi.getAttachmentPreview() failed again", f);
                            Log.printErrStackTrace(TAG, f, "\r\n");
                        }
                    }
                }

                if (isSucceed) {
                    Log.v(TAG, "加载附件预览成功");

                    if (callback != null) {
                        callback.onSuccess(url);
                    }
                } else {
                    Log.v(TAG, "加载附件预览失败");

                    if (callback != null) {
                        callback.onFailure("500", "loadAttachmentPreview()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Writes a mail to the store, copies the id the store assigns back onto the mail, then
     * notifies listeners with it as a one-item update.
     */
    public void saveMail(MailAccount account, MailFolder folder, Mail mail) throws LormeRelException {
        if (account == null || folder == null || mail == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        Log.i(TAG, "保存账号【%s】的【%s】文件夹的邮件【%s】", account.getEmail(), folder.getPath(), mail.getSubject());

        long mailId = mDbApi.setMail(account, folder, mail);
        mail.setId(mailId);

        onUpdate(account, folder, Collections.singletonList(mail));
    }


    /**
     * Builds an unsent local mail from the account's name and address. New files are copied into
     * the account's attachment directory as downloaded attachments, and existing attachments are
     * carried over. The result is marked local, downloaded and read, and nothing is stored here.
     */
    public Mail createMail(long id, MailAccount account, List<MailAddress> to, List<MailAddress> cc, List<MailAddress> bcc, String subject, String plain, String html, List<File> files, List<MailAttachment> attachments, String extra) throws LormeRelException {
        if (account == null || to == null || cc == null || bcc == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        List<MailAddress> from = new ArrayList<MailAddress>();
        from.add(new MailAddressBean(account.getName(), account.getEmail()));
        Mail mail = new MailBean(subject, plain, html, from, to, cc, bcc);
        mail.setId(id);

        List<MailAttachment> newAttachments = new ArrayList<MailAttachment>();
        if (files != null && files.size() > 0) {
            for (File f : files) {
                // Every file is checked before any is copied, so one missing file fails the call
                // before any copy is made.
                if (!f.exists()) {
                    throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
                }
            }

            File path = mDbApi.getAttachmentPath(account);
            for (File f : files) {
                File newFile = null;
                try {
                    // A random UUID name keeps two source files with the same name from
                    // overwriting each other. The attachment's display name still comes from the
                    // source file.
                    newFile = new File(path, UUID.randomUUID().toString());

                    // Both streams are closed in finally blocks, output before input. Any copy
                    // error is reported as an illegal parameter.
                    FileInputStream in = new FileInputStream(f);
                    try {
                        FileOutputStream out = new FileOutputStream(newFile);
                        try {
                            IOUtils.copy(in, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
                }

                // The new attachment gets id -1, belongs to the given mail id, takes its size from
                // the copied file and uses base64 transfer encoding. sendMail later relies on
                // these mail ids to tell new attachments from quoted ones.
                MailAttachment attachment = new MailAttachmentBean(-1L, mail.getId(), MailAttachment.DEFAULT_SECTION_ID, MailAttachment.DEFAULT_MA_ID, f.getName(), newFile.length(), MailAttachment.DEFAULT_CID, newFile.getPath(), "base64", 0L);
                attachment.setIsDownloaded(true);

                newAttachments.add(attachment);
            }
        }
        if (attachments != null && attachments.size() > 0) {
            for (MailAttachment attachment : attachments) {
                if (attachment.isInline()) {
                    // An inline attachment is kept only when its cid appears in the HTML as a
                    // plain substring. A cid "abc" is kept for HTML containing "cid:abc" but also
                    // for "abcd", and a null html drops every inline attachment.
                    if (!StringUtils.contains(html, attachment.getCid())) {
                        continue;
                    }
                }
                newAttachments.add(attachment);
            }
        }

        mail.setAttachments(newAttachments);

        // The count covers only non-inline attachments; inline images are stored but not counted.
        int attachmentCount = 0;
        for (MailAttachment attachment : newAttachments) {
            if (!attachment.isInline()) {
                attachmentCount++;
            }
        }
        mail.setAttachmentCount(attachmentCount);

        mail.setExtra(extra);

        mail.setLocal(true);
        mail.setDownloaded(true);
        mail.setUnread(false);

        return mail;
    }


    /**
     * Adds a file as an attachment of a stored mail on the pool. Any store exception becomes
     * "500".
     */
    public void addMailAttachment(final MailAccount account, final MailFolder folder, final Mail mail, final File file, final String name, final String cid, final MailActionCallback<Void> callback) {
        if (account == null || folder == null || mail == null || file == null) {
            if (callback != null) {
                callback.onFailure("400", "addMailAttachment()" + " " + ERROR_ILLEGAL_PARAMETER);
            }
            return;
        }

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mDbApi.addAttachment(account, folder, mail, file, name, cid);

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {
                    android.util.Log.e(TAG, "addMailAttachment() failed", e);
                    Log.printErrStackTrace(TAG, e, "\r\n");

                    if (callback != null) {
                        callback.onFailure("500", "addMailAttachment()" + " " + ERROR_INVOKE_FAILED);
                    }
                }
            }
        });
    }


    /**
     * Sends a mail on the pool. Attachments that are not yet downloaded are fetched from the
     * original mail first, except MA-addressable ones, which are deferred. The mail goes through
     * MaApi with one retry, else the deferred attachments are downloaded and K9Api sends it.
     * Afterwards the outbox copy is deleted (35 users) or moved to Sent, and a replied-to original
     * is flagged ANSWERED. Without a callback, the end of the send sets this mail's progress to
     * 100.
     */
    public void sendMail(final Mail.Type type, final MailAccount account, final Mail mail, final Mail originMail, final MailProgressCallback<Void> callback) {
        if (account == null || mail == null) {
            if (callback != null) {
                callback.onFailure("400", mContext.getString(R.string.mc_error_illegal_parameter));
            }
            return;
        }

        Log.i(TAG, "账号【%s】发送邮件【%s】", account.getEmail(), mail.getSubject());

        final boolean isUseMa = GlobalPreferences.is35CloudService() && account.is35User();

        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean isPrepared = true;
                List<MailAttachment> pendingAttachments = new ArrayList<MailAttachment>();
                List<MailAttachment> attachments = mail.getAttachments();
                if (attachments != null && attachments.size() > 0) {
                    for (MailAttachment attachment : attachments) {
                        if (attachment.isDownloaded()) {
                            continue;
                        }
                        // Deferred only on the MaApi path for non-inline attachments where both
                        // the attachment and the original mail carry an MA id. originMail must be
                        // non-null whenever the mail has attachments that are not yet downloaded,
                        // because it is read here and below.
                        if (isUseMa && !attachment.isInline() && attachment.getMaId() != MailAttachment.DEFAULT_MA_ID && originMail.getMaId() != Mail.DEFAULT_MA_ID) {
                            pendingAttachments.add(attachment);
                        } else {
                            // Downloads from the original mail's own folder. If looking that
                            // folder up fails, the current folder is used instead.
                            MailFolder targetFolder = getCurrentFolder();
                            try {
                                targetFolder = getFolder(account, originMail);
                            } catch (LormeRelException e) {
                                android.util.Log.e(TAG, "MailManager.getFolder() failed", e);
                                Log.printErrStackTrace(TAG, e, "\r\n");
                            }

                            getAttachment(account, targetFolder, originMail, attachment, null);

                            // The first attachment that cannot be fetched stops preparation, and
                            // nothing is sent.
                            if (!attachment.isDownloaded()) {
                                isPrepared = false;
                                break;
                            }
                        }
                    }
                }

                if (!isPrepared) {
                    Log.v(TAG, "发送邮件失败");

                    if (callback != null) {
                        callback.onFailure("500", mContext.getString(R.string.mc_error_send_mail_prepare_attachments));
                    }
                    return;
                }

                boolean isSucceed = false;
                Exception exception = null;

                if (isUseMa) {
                    try {

                        // A bridge that passes progress and cancellation straight through to the
                        // caller's callback. Without a callback, progress is dropped and the send
                        // is never seen as cancelled.
                        mMaApi.sendMail(account, mail, originMail, new ProgressCallback() {

                            @Override
                            public void onProgress(int progress) {

                                if (callback != null) {
                                    callback.onProgress(progress);
                                }

                            }

                            @Override
                            public boolean isCanceled() {

                                return callback != null ? callback.isCanceled() : false;
                            }

                            @Override
                            public void setCanceled(boolean isCanceled) {

                                if (callback != null) {
                                    callback.setCanceled(isCanceled);
                                }

                            }
                        });
                        isSucceed = true;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "MaApi.sendMail() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");

                        try {

                            mMaApi.sendMail(account, mail, originMail, new ProgressCallback() {

                                @Override
                                public void onProgress(int progress) {

                                    if (callback != null) {
                                        callback.onProgress(progress);
                                    }

                                }

                                @Override
                                public boolean isCanceled() {

                                    return callback != null ? callback.isCanceled() : false;
                                }

                                @Override
                                public void setCanceled(boolean isCanceled) {

                                    if (callback != null) {
                                        callback.setCanceled(isCanceled);
                                    }

                                }
                            });
                            isSucceed = true;
                        } catch (Exception f) {
                            android.util.Log.e(TAG, "MaApi.sendMail() failed again", f);
                            Log.printErrStackTrace(TAG, f, "\r\n");
                        }
                    }
                }
                // The send log is written only for MaApi sends.
                if (isUseMa && isSucceed) {
                    maSendMailLog(account.getEmail(), mail);
                }

                if (!isSucceed) {
                    // Deferred attachments were skipped on the assumption that MaApi would send
                    // them. Once falling back to K9Api they must exist locally, and any that
                    // cannot be fetched fails the send before K9Api is called.
                    if (pendingAttachments != null && pendingAttachments.size() > 0) {
                        for (MailAttachment attachment : pendingAttachments) {
                            if (attachment.isDownloaded()) {
                                continue;
                            }

                            MailFolder targetFolder = getCurrentFolder();
                            try {
                                targetFolder = getFolder(account, originMail);
                            } catch (LormeRelException e) {
                                android.util.Log.e(TAG, "MailManager.getFolder() failed", e);
                                Log.printErrStackTrace(TAG, e, "\r\n");
                            }

                            getAttachment(account, targetFolder, originMail, attachment, null);

                            if (!attachment.isDownloaded()) {
                                Log.v(TAG, "发送邮件失败");

                                if (callback != null) {
                                    callback.onFailure("500", mContext.getString(R.string.mc_error_send_mail_prepare_attachments));
                                }
                                return;
                            }
                        }
                    }

                    try {

                        mK9Api.sendMail(account, mail, new ProgressCallback() {

                            @Override
                            public void onProgress(int progress) {

                                if (callback != null) {
                                    callback.onProgress(progress);
                                }

                            }

                            @Override
                            public boolean isCanceled() {

                                return callback != null ? callback.isCanceled() : false;
                            }

                            @Override
                            public void setCanceled(boolean isCanceled) {

                                if (callback != null) {
                                    callback.setCanceled(isCanceled);
                                }

                            }
                        });
                        isSucceed = true;
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "K9Api.sendMail() failed", e);
                        Log.printErrStackTrace(TAG, e, "\r\n");

                        exception = e;
                    }
                }

                if (isSucceed) {
                    MailFolder outbox = getDefaultFolder(account, MailFolder.Type.OUTBOX);
                    MailFolder sent = getDefaultFolder(account, MailFolder.Type.SENT);

                    if (account.is35User()) {
                        // For 35 users the outbox copy is deleted with no callback, which also
                        // starts a background server delete, instead of being moved to Sent.
                        deleteMails(account, outbox, Collections.singletonList(mail), true, null);
                        // 友盟统计
                        MobclickAgent.onEvent(mContext, "save_35_sent_mail");
                    } else {
                        // The extra data is reset to its default before the mail is moved into
                        // Sent.
                        mail.setExtra(Mail.DEFAULT_EXTRA);

                        List<MailAttachment> quotedAttachments = new ArrayList<MailAttachment>();
                        for (MailAttachment attachment : mail.getAttachments()) {
                            // Attachments with mail id -1 (files added through createMail) or this
                            // mail's own id are skipped. Only those owned by another mail, such as
                            // one being forwarded, are copied onto this outbox mail. For example,
                            // an attachment with mail id 17 on mail 42 is re-added so the Sent
                            // copy has its own file.
                            if (attachment.getMailId() == -1 || attachment.getMailId() == mail.getId()) {
                                continue;
                            }
                            quotedAttachments.add(attachment);
                        }
                        for (MailAttachment attachment : quotedAttachments) {
                            try {
                                mDbApi.addAttachment(account, outbox, mail, new File(attachment.getPath()), attachment.getName(), attachment.getCid());
                            } catch (Exception e) {
                                android.util.Log.e(TAG, "DbApi.addAttachment() failed", e);
                                Log.printErrStackTrace(TAG, e, "\r\n");
                            }
                        }

                        // A mail built by createMail is local, so this only moves the stored copy
                        // to Sent and the background sync finds no remote mail to move.
                        moveMails(account, outbox, Collections.singletonList(mail), sent, null);
                        // 友盟统计
                        MobclickAgent.onEvent(mContext, "save_sent_mail");
                    }

                    if ((type == Mail.Type.REPLY || type == Mail.Type.REPLY_ALL) && originMail != null) {
                        // Flags the original mail in the current folder, which may differ from the
                        // folder originMail actually lives in.
                        setMailsFlag(account, getCurrentFolder(), Collections.singletonList(originMail), Mail.Flag.ANSWERED, true, null);
                    }

                    Log.v(TAG, "发送邮件成功");

                    if (callback != null) {
                        callback.onSuccess(null);
                    } else {
                        // A send started without a callback reports completion only through the
                        // progress map, where 100 can clear it and hide the progress UI.
                        setSendMailProgress(mail.getId(), 100);
                    }
                } else {
                    Log.v(TAG, "发送邮件失败");

                    if (callback != null) {
                        if (exception != null) {
                            // Reports the innermost cause's message, or its class name when blank,
                            // matching how validation errors are worded.
                            Throwable ee = exception;
                            while (ee.getCause() != null) {
                                ee = ee.getCause();
                            }
                            String msg = ee.getMessage();
                            if (StringUtils.isBlank(msg)) {
                                msg = ee.getClass().getSimpleName();
                            }

                            callback.onFailure("500", msg);
                        } else {
                            callback.onFailure("500", "sendMail()" + " " + ERROR_INVOKE_FAILED);
                        }
                    } else {
                        setSendMailProgress(mail.getId(), 100);
                    }
                }
            }
        });
    }

    /**
     * Writes a short record of an MaApi send to the server log on the pool: subject, senders,
     * recipients and current time. Addresses are joined through their toString forms, and the text
     * is cut to the first 1000 characters, so a 1200-character record keeps only characters 0 to
     * 999.
     */
    private void maSendMailLog(final String account, final Mail mail) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                sb.append("subject:" + mail.getSubject() + "\n");
                List<MailAddress> FROM = mail.getFrom();
                if (FROM != null && FROM.size() > 0) {
                    sb.append("sender:" + StringUtils.join(FROM, ",") + "\n");
                }
                List<MailAddress> TO = mail.getTo();
                if (TO != null && TO.size() > 0) {
                    sb.append("to:" + StringUtils.join(TO, ",") + "\n");
                }
                sb.append("ts:" + DateTime.now().toString() + "\n");

                String logBody = sb.length() > 1000 ? sb.substring(0, 1000) : sb.toString();
                SimpleServerLogger.getsInstance().maSendMailLog(account, logBody);
            }
        });
    }

    /**
     * Turns a push payload into a stored unread mail. The fields come from the "b" object; the
     * recipient must be a known, authenticated account, and the folder is the default inbox or a
     * stored folder path. A mail already in the store is accepted only when targetNotifyMsg
     * matches, otherwise the call throws. Every sender is then added to contacts if absent.
     */
    public Mail insertPushMail(JSONObject mailObject) throws LormeRelException {
        if (mailObject == null) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        long uid;
        String maId;
        long time;
        String sender;
        String recipient;
        String dir;
        String subject;
        String body;
        int attCount;
        try {
            // A missing "b" object throws here and is rethrown as an illegal parameter. The other
            // fields use opt getters, so a missing one becomes 0 or an empty string.
            JSONObject data = mailObject.getJSONObject("b");
            uid = data.optLong("i");
            maId = data.optString("id");
            time = data.optLong("t");
            sender = data.optString("f");
            recipient = data.optString("u");
            dir = data.optString("d");
            subject = data.optString("s");
            body = data.optString("m");
            attCount = data.optInt("a");
            try {
                // When an "n" array is present, its parts joined with dots replace "d", so
                // ["INBOX","Work"] becomes "INBOX.Work". A missing "n", or an empty one whose
                // substring call throws, is swallowed and "d" is kept.
                JSONArray dirs = data.getJSONArray("n");
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < dirs.length(); i++) {
                    sb.append(dirs.getString(i));
                    sb.append(".");
                }
                dir = sb.substring(0, sb.length() - 1);
            } catch (Exception e) {

            }
        } catch (Exception e) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER, e);
        }

        Account account = AccountManager.getInstance(mContext).getAccountByEmail(recipient);
        if (account == null || (!account.isAuthenticated())) {
            throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
        }

        MailAccount mailAccount = getAccount(account);
        MailFolder folder;
        // "INBOX" in any letter case maps to the synthesized default inbox. Any other path must
        // exist in the store, or getFolder throws.
        if ("INBOX".equalsIgnoreCase(dir)) {
            folder = getDefaultFolder(mailAccount, MailFolder.Type.INBOX);
        } else {
            folder = getFolder(mailAccount, dir);
        }

        Mail mail = new MailBean();
        mail.setUid(uid);
        mail.setMaId(maId);
        mail.setDate(new Date(time));
        mail.setFrom(MailBean.parseAddressString(sender));
        mail.setTo(MailBean.parseAddressString(recipient));
        mail.setCc(new ArrayList<MailAddress>());
        mail.setBcc(new ArrayList<MailAddress>());
        mail.setSubject(subject);
        String html = null;
        // The preview is built from the plain body only, since the payload carries no HTML.
        mail.setPreview(MailBean.parsePreview(null, body, html));
        mail.setPlain(body);
        mail.setAttachmentCount(attCount);
        mail.setAttachments(new ArrayList<MailAttachment>());
        mail.setUnread(true);

        // A duplicate push is not an error when it arrived on the channel matching this device's
        // OS, and then the mail is returned without being stored again.
        if (mDbApi.isMailExist(mailAccount, folder, mail)) {
            if (!targetNotifyMsg(mailObject)) {
                throw new LormeRelException(ERROR_ILLEGAL_PARAMETER);
            }
        } else {
            saveMail(mailAccount, folder, mail);
        }

        if (mail.getFrom() != null && mail.getFrom().size() > 0) {
            for (MailAddress mailAddress : mail.getFrom()) {
                BaseContactManager.getInstance().addContactIfNotExist(mailAddress.getAddress(), mailAddress.getName(), mailAccount.getEmail());
            }
        }

        return mail;
    }

    private boolean targetNotifyMsg(JSONObject mailObject) {
        // A missing or unknown channel name is treated as no match.
        PushChannel pushChannel;
        try {
            pushChannel = PushChannel.valueOf(mailObject.optString("push_channel"));
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Only two OS and channel pairs match, each requiring the device OS and the channel name
        // to be the same one of the two checked; every other combination returns false.
        if (GlobalPreferences.getOS() == GlobalPreferences.System.MI && pushChannel == PushChannel.MI) {
            return true;
        }

        if (GlobalPreferences.getOS() == GlobalPreferences.System.HUAWEI && pushChannel == PushChannel.HUAWEI) {
            return true;
        }

        return false;
    }

    public File getDatabseFile(MailAccount account) throws LormeRelException {
        return mDbApi.getDatabaseFile(account);
    }

    /**
     * Fetches server settings for an address. Any failure, including a bad or empty response,
     * returns null rather than throwing.
     */
    public MailServerSetting fetchMailServerSetting(String email) {
        MailServerSetting mailServerSetting = null;

        try {
            JSONObject result = Protocol.getInstance().mailSetting(email);
            mailServerSetting = MailServerSetting.fromJson(result);
        } catch (Exception e) {

        }
        return mailServerSetting;
    }

    /**
     * Registers an email with AccountManager on the pool. An account counts as a mail user when it
     * is flagged as one or is not hidden. A response goes to actionManager.addMailSuccess on the
     * network callback thread; errors are only logged.
     */
    public void addMail(final Activity activity, final Account account, final BaseActionManager actionManager) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String email = account.getEmail();
                String pwd = account.getPassword();
                String authCode = account.getAuthCode();
                boolean isMailUser = account.isMailUser() || (!account.isHideAccount());
                AccountManager.getInstance(mContext).addEmail(
                        email, pwd, authCode, isMailUser,
                        new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                MLog.e("LogCollector", ">>>mailManager finish add email error .>>>" + e);
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                MLog.i("LogCollector", ">>>mailManager finish add email .>>>" + account.getEmail() + ">>response>" + response.toString());
                                actionManager.addMailSuccess(activity, account.getUuid(), response);
                            }
                        });
            }
        });
    }

    /**
     * Fire-and-forget server removal of an address. Failures are silently dropped.
     */
    public void delMail(final String mail) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = Protocol.getInstance().delMail(mail);
                    android.util.Log.d("MailProtocol", "delMail==> " + result);
                } catch (Exception e) {

                }
            }
        });
    }


    /**
     * Returns the cached wrapper for the account's email, creating it on first use. A later
     * Account object with the same email gets the earlier wrapper, not a new one built from its
     * own fields.
     */
    public synchronized MailAccount getAccount(Account account) {
        MailAccount mailAccount = mMailAccountMap.get(account.getEmail());
        if (mailAccount == null) {
            mailAccount = new MailAccountBean(account);
            mMailAccountMap.put(mailAccount.getEmail(), mailAccount);
        }
        return mailAccount;
    }


    /**
     * -1 marks a mail not being tracked, distinct from a valid 0 percent.
     */
    public synchronized int getSendMailProgress(long mailId) {
        Integer progress = mSendMailProgressMap.get(mailId);
        return progress != null ? progress : -1;
    }


    /**
     * Stores one mail's progress and shows the average over all tracked mails, using integer
     * division. With {1:50, 2:100} the total is 150/2 = 75. Only when every entry reaches 100 is
     * the map cleared and the UI hidden, so a finished mail stays counted until the others finish.
     */
    public synchronized void setSendMailProgress(long mailId, int progress) {
        System.out.println(progress);
        mSendMailProgressMap.put(mailId, progress);

        int totalProgress = 0;
        for (Long id : mSendMailProgressMap.keySet()) {
            totalProgress += mSendMailProgressMap.get(id);
        }
        // The put above guarantees at least one entry, so the division never divides by zero.
        totalProgress = totalProgress / mSendMailProgressMap.size();

        if (totalProgress == 100) {
            mSendMailProgressMap.clear();
        }

        if (mMainActivity != null) {
            if (totalProgress == 100) {
                mMainActivity.hideSendMailProgress();
            } else {
                mMainActivity.setSendMailProgress(totalProgress);
            }
        }
    }

    /**
     * Brings a newly attached activity up to date: it shows the progress UI while sends are
     * tracked, else hides it.
     */
    public synchronized void setMainActivity(MainActivityAbilityForMail mainActivity) {
        mMainActivity = mainActivity;
        if (mMainActivity != null) {
            if (mSendMailProgressMap.isEmpty()) {
                mMainActivity.hideSendMailProgress();
            } else {
                mMainActivity.showSendMailProgress();
            }
        }
    }


    /**
     * All current-selection accessors lock the manager, so they are consistent with onSwitch,
     * which sets account and folder under the same lock.
     */
    public synchronized MailAccount getCurrentAccount() {
        return mCurrentMailAccount;
    }


    public synchronized void setCurrentAccount(MailAccount account) {
        mCurrentMailAccount = account;
    }


    public synchronized MailFolder getCurrentFolder() {
        return mCurrentMailFolder;
    }


    public synchronized void setCurrentFolder(MailFolder folder) {
        mCurrentMailFolder = folder;
    }


    public synchronized Mail getCurrentMail() {
        return mCurrentMail;
    }


    public synchronized void setCurrentMail(Mail mail) {
        mCurrentMail = mail;
    }

    public synchronized MailAttachment getCurrentAttachment() {
        return mCurrentMailAttachment;
    }

    public synchronized void setCurrentAttachment(MailAttachment attachment) {
        mCurrentMailAttachment = attachment;
    }

    /**
     * Null until the first validation failure, or until setCurrentValidateError is called.
     */
    public String getCurrentValidateError() {
        return mCurrentValidateError;
    }

    /**
     * Re-decodes messages that arrived decoded as ISO-8859-1. Each char becomes one byte, the
     * charset is detected from those bytes, and the bytes are decoded again. When nothing is
     * detected, decoding as ISO-8859-1 returns chars up to 0xFF unchanged. Null becomes an empty
     * string.
     */
    public void setCurrentValidateError(String validateError) {
        if (validateError != null) {
            try {
                byte[] ss = validateError.getBytes("ISO-8859-1");
                String encode = DecoderUtil.getBytesEncode(ss);
                if (encode == null) {
                    encode = "ISO-8859-1";
                }
                mCurrentValidateError = new String(ss, encode);
            } catch (UnsupportedEncodingException ex) {
                mCurrentValidateError = validateError;
            }
        } else {
            mCurrentValidateError = "";
        }
    }


    public String getCurrentValidateErrorClass() {
        return mCurrentValidateErrorClass;
    }


    /**
     * Maps a root exception class name to a localized login error for five known names, with the
     * default message for any other name, including null.
     */
    public void setCurrentValidateErrorClass(String validateErrorClass) {
        String realErrorClass = mContext.getString(R.string.mc_error_login_default);
        if ("GaiException".equals(validateErrorClass)) {
            realErrorClass = mContext.getString(R.string.mc_error_login_dns);
        } else if ("AuthenticationFailedException".equals(validateErrorClass)) {
            realErrorClass = mContext.getString(R.string.mc_error_login_auth);
        } else if ("SSLHandshakeException".equals(validateErrorClass)) {
            realErrorClass = mContext.getString(R.string.mc_error_login_ssl);
        } else if ("ConnectException".equals(validateErrorClass)) {
            realErrorClass = mContext.getString(R.string.mc_error_login_connect);
        }

        mCurrentValidateErrorClass = realErrorClass;
    }


    /**
     * Installs a process-wide OAuth token provider in K9MailLib unless one is already set, and
     * marks this manager initialized even when it was already set. The stored password field holds
     * a serialized AuthState: getToken refreshes it, saves the new state and returns the access
     * token, and invalidateToken stores an invalidated state. getAccounts returns null and
     * authorizeApi does nothing.
     */
    private void initOauthTokenProvider(final Activity activity) {
        mIsOauthProviderInited = true;

        if (K9MailLib.getOauthTokenProvider() == null) {
            K9MailLib.setOauthTokenProvider(new OAuth2TokenProvider() {
                private AuthApi mAuthApi = AuthApi.getInstance(activity);

                @Override
                public List<String> getAccounts() {
                    return null;
                }


                @Override
                public void authorizeApi(String username, Activity activity, OAuth2TokenProviderAuthCallback callback) {
                }


                @Override
                public String getToken(String username, long timeoutMillis) throws AuthenticationFailedException {
                    String token;
                    try {
                        MailAccount account;
                        // Takes the same lock as getAccount, so the lookup never races with a
                        // cache insert. A username never passed through getAccount yields null,
                        // and the resulting exception becomes an AuthenticationFailedException.
                        synchronized (MailManager.this) {
                            account = mMailAccountMap.get(username);
                        }
                        AuthState authState = mAuthApi.refresh(account.getPassword());
                        account.setPassword(authState.jsonSerializeString());
                        account.save();
                        token = authState.getAccessToken();
                    } catch (Exception e) {
                        throw new AuthenticationFailedException("OAuth2TokenProvider.getToken() failed", e);
                    }
                    return token;
                }


                @Override
                public void invalidateToken(String username) {
                    try {
                        // Looked up without the manager lock. Any failure, including an unknown
                        // username, is only logged.
                        MailAccount account = mMailAccountMap.get(username);
                        AuthState authState = mAuthApi.invalidateToken(account.getPassword());
                        account.setPassword(authState.jsonSerializeString());
                        account.save();
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "OAuth2TokenProvider.invalidateToken() failed", e);
                    }
                }
            });
        }
    }

    /**
     * Maps a lowercased server or exception message to a localized login tip by substring search
     * in a fixed order; the first match wins and no match gives "". For example "failed to connect
     * to host after 10000ms" fails the first five checks and then matches the timeout pattern. The
     * Chinese phrase is unaffected by lowercasing.
     */
    public String errorToHumanRead(String errorClass) {
        if (StringUtils.isEmpty(errorClass)) {
            return "";
        }

        String serverLimitedArea = "limited area";
        String serverIpCityInvalid = "invalid ip or city";
        String serverLoginIpCityInvalid = "invalid login ip or city";
        String usernamePasswordError = "invalid username or password";
        String userLocked = "user locked";
        String passwordErrorOrServerNotOpen = "password is incorrect or service is not open";
        String userNamePwdError = "user name or password error";
        String cannotConnectServer = "a stable connection to the server could not be established";
        String userSuspended = "user suspended";
        String qqAuthCode = "please using authorized code to login. more information";
        String qqAuthCodeCn = "请使用授权码登录";
        String userNamePwdWrong = "user name or password is wrong";
        String connectionRefused = "connection refused";
        String readTimeOut = "read timed out";
        String unknowHost = "no address associated with hostname";
        String weixinToken = "please using weixin token to login";

        String realErrorClass = "";

        String errlowclass = errorClass.toLowerCase();
        // Three different location phrases share one tip; they are checked first so that a message
        // also naming credentials gets the location tip.
        if (errlowclass.contains(serverLimitedArea)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_ip_location_limit);
        } else if (errlowclass.contains(serverIpCityInvalid)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_ip_location_limit);
        } else if (errlowclass.contains(serverLoginIpCityInvalid)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_ip_location_limit);
        } else if (errlowclass.contains(usernamePasswordError)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_username_password_error);
        } else if (errlowclass.contains(userLocked)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_user_locked);
        } else if (isConnectTimeOutError(errlowclass)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_connect_timeout);
        } else if (errlowclass.contains(passwordErrorOrServerNotOpen)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_pwd_error_or_server_not_open);
        } else if (errlowclass.contains(userNamePwdError)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_username_password_error);
        } else if (errlowclass.contains(cannotConnectServer)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_cannot_connect_server);
        } else if (errlowclass.contains(userSuspended)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_user_suspended);
        } else if (errlowclass.contains(qqAuthCode) || errlowclass.contains(qqAuthCodeCn)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_qq_authcode_as_pwd);
        } else if (errlowclass.contains(userNamePwdWrong)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_username_password_error);
        } else if (errlowclass.contains(connectionRefused)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_cannot_connect_server);
        } else if (errlowclass.contains(readTimeOut)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_connect_timeout);
        } else if (errlowclass.contains(unknowHost)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_mail_address_error);
        } else if (errlowclass.contains(weixinToken)) {
            realErrorClass = mContext.getString(R.string.login_fail_tip_weixin_token);
        }

        return realErrorClass;
    }

    /**
     * Prefers the message-based tip and falls back to the class-based message stored by
     * setCurrentValidateErrorClass. It reads mCurrentValidateError directly, so a validation
     * failure must have set it first.
     */
    public String getCurrentLoginMainTip() {
        String errorClass = getCurrentValidateError().toLowerCase();
        String errTip = errorToHumanRead(errorClass);
        if (StringUtils.isEmpty(errTip)) {
            return getCurrentValidateErrorClass();
        } else {
            return errTip;
        }
    }

    /**
     * The regex must match the whole message, and "." does not cross line breaks, so a timeout
     * text spread over several lines is not recognized.
     */
    private boolean isConnectTimeOutError(String error) {
        String tip = "(.*)failed to connect(.*)after(.*)ms";
        if (StringUtils.isEmpty(error)) {
            return false;
        } else {
            return error.matches(tip);
        }
    }


    /**
     * Linear search by uid that returns the first match. A uid of -1 never matches, so mails
     * without a server uid are never paired.
     */
    private static Mail getMailFromMails(List<Mail> mails, long uid) {
        for (Mail mail : mails) {
            if (uid != -1 && uid == mail.getUid()) {
                return mail;
            }
        }
        return null;
    }

    /**
     * Collects each mail's from, to and cc addresses (bcc is not included) into parallel address
     * and name lists and inserts them in one batch per mail, ignoring conflicts with existing
     * contacts.
     */
    private void collectContactsFromMails(List<Mail> mails, String accountEmail) {
        BaseContactManager contactManager = BaseContactManager.getInstance();
        for (Mail mail : mails) {
            List<String> mailsInsert = new ArrayList<String>();
            List<String> mailNamesInsert = new ArrayList<String>();
            List<MailAddress> FROM = mail.getFrom();
            if (FROM != null && FROM.size() > 0) {
                for (MailAddress m : FROM) {
                    mailsInsert.add(m.getAddress());
                    mailNamesInsert.add(m.getName());
                }
            }
            List<MailAddress> TO = mail.getTo();
            if (TO != null && TO.size() > 0) {
                for (MailAddress m : TO) {
                    mailsInsert.add(m.getAddress());
                    mailNamesInsert.add(m.getName());
                }
            }
            List<MailAddress> CC = mail.getCc();
            if (CC != null && CC.size() > 0) {
                for (MailAddress m : CC) {
                    mailsInsert.add(m.getAddress());
                    mailNamesInsert.add(m.getName());
                }
            }
            contactManager.batchInsertContactIgnoreConflict(mailsInsert, mailNamesInsert, accountEmail);
        }
    }

    /**
     * A mail needs fetching only when it is neither partial nor downloaded; partial mails are
     * never fetched by getMails.
     */
    private List<Mail> collectRemoteMails(List<Mail> mails) {
        List<Mail> remoteMails = new ArrayList<Mail>();
        for (Mail mail : mails) {
            if (!mail.isPartial() && !mail.isDownloaded()) {
                remoteMails.add(mail);
            }
        }
        return remoteMails;
    }

    /**
     * Case-insensitive name match against the server's folders. The server's own spelling is what
     * gets returned and stored.
     */
    private static Folder getK9FolderFromK9Folders(List<Folder> k9Folders, String path) {
        for (Folder folder : k9Folders) {
            if (path.equalsIgnoreCase(folder.getName())) {
                return folder;
            }
        }
        return null;
    }


    /**
     * Builds an in-memory folder for INBOX, OUTBOX, DRAFT or SENT, using the account's stored path
     * and the type's value as id. 35 users get fixed MA ids, OUTBOX never has one, and any other
     * type returns null.
     */
    public MailFolder getDefaultFolder(MailAccount mailAccount, MailFolder.Type type) {
        MailFolder folder = null;

        switch (type) {
            case INBOX:
                folder = new MailFolderBean(MailFolder.Type.INBOX.getValue(), MailFolder.Type.INBOX, mContext.getString(R.string.mc_inbox_folder_name), mailAccount.getInboxFolder(), mailAccount.is35User() ? "inbox" : MailFolder.DEFAULT_MA_ID, 0);
                break;
            case OUTBOX:
                folder = new MailFolderBean(MailFolder.Type.OUTBOX.getValue(), MailFolder.Type.OUTBOX, mContext.getString(R.string.mc_outbox_folder_name), mailAccount.getOutboxFolder(), MailFolder.DEFAULT_MA_ID, 0);
                break;
            case DRAFT:
                folder = new MailFolderBean(MailFolder.Type.DRAFT.getValue(), MailFolder.Type.DRAFT, mContext.getString(R.string.mc_draft_folder_name), mailAccount.getDraftFolder(), mailAccount.is35User() ? ".Draft" : MailFolder.DEFAULT_MA_ID, 0);
                break;
            case SENT:
                folder = new MailFolderBean(MailFolder.Type.SENT.getValue(), MailFolder.Type.SENT, mContext.getString(R.string.mc_sent_folder_name), mailAccount.getSentFolder(), mailAccount.is35User() ? ".Sent" : MailFolder.DEFAULT_MA_ID, 0);
                break;
            default:
                break;
        }

        return folder;
    }


    /**
     * Works out the account's special folders from its stored paths, else from the server folder
     * list. For each role the first name in a fixed probe order that exists on the server wins,
     * compared case-insensitively. A role with no match is left out of the list and stored as
     * null, and the chosen paths are saved so later calls use them without probing.
     */
    public static List<MailFolder> getDefaultFolders(Context context, MailAccount account, List<Folder> k9Folders) {
        List<MailFolder> folders = new ArrayList<MailFolder>();


        String inboxPath = account.getInboxFolder();
        if (inboxPath == null || inboxPath.length() == 0) {
            // Probes for the inbox begin with "INBOX", then the Chinese inbox name. The same
            // pattern, English names first then a Chinese name, repeats for sent, draft, trash and
            // spam.
            Folder folder = getK9FolderFromK9Folders(k9Folders, "INBOX");
            if (folder != null) {
                inboxPath = folder.getName();
            }
        }
        if (inboxPath == null || inboxPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "收件箱");
            if (folder != null) {
                inboxPath = folder.getName();
            }
        }


        if (inboxPath != null && inboxPath.length() > 0) {
            folders.add(new MailFolderBean(0, MailFolder.Type.INBOX, context.getString(R.string.mc_inbox_folder_name), inboxPath, account.is35User() ? "inbox" : MailFolder.DEFAULT_MA_ID, 0));
        }

        // The outbox is always a local-only folder with this fixed name, whatever the server has.
        String outboxPath = "待发送";
        folders.add(new MailFolderBean(0, MailFolder.Type.OUTBOX, context.getString(R.string.mc_outbox_folder_name), outboxPath, MailFolder.DEFAULT_MA_ID, 0));


        String sentPath = account.getSentFolder();
        if (sentPath == null || sentPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "INBOX.Sent");
            if (folder != null) {
                sentPath = folder.getName();
            }
        }
        if (sentPath == null || sentPath.length() == 0) {
            // For example, with no stored sent path and a server folder named "sent messages",
            // both "INBOX.Sent" and "Sent" miss, "Sent Messages" matches case-insensitively, and
            // the path becomes "sent messages" in the server's spelling.
            Folder folder = getK9FolderFromK9Folders(k9Folders, "Sent");
            if (folder != null) {
                sentPath = folder.getName();
            }
        }
        if (sentPath == null || sentPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "Sent Messages");
            if (folder != null) {
                sentPath = folder.getName();
            }
        }
        if (sentPath == null || sentPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "已发送");
            if (folder != null) {
                sentPath = folder.getName();
            }
        }


        if (sentPath != null && sentPath.length() > 0) {
            folders.add(new MailFolderBean(0, MailFolder.Type.SENT, context.getString(R.string.mc_sent_folder_name), sentPath, account.is35User() ? ".Sent" : MailFolder.DEFAULT_MA_ID, 0));
        }

        String draftPath = account.getDraftFolder();
        if (draftPath == null || draftPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "INBOX.Draft");
            if (folder != null) {
                draftPath = folder.getName();
            }
        }
        if (draftPath == null || draftPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "Drafts");
            if (folder != null) {
                draftPath = folder.getName();
            }
        }
        if (draftPath == null || draftPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "Draft");
            if (folder != null) {
                draftPath = folder.getName();
            }
        }
        if (draftPath == null || draftPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "草稿箱");
            if (folder != null) {
                draftPath = folder.getName();
            }
        }


        if (draftPath != null && draftPath.length() > 0) {
            folders.add(new MailFolderBean(0, MailFolder.Type.DRAFT, context.getString(R.string.mc_draft_folder_name), draftPath, account.is35User() ? ".Draft" : MailFolder.DEFAULT_MA_ID, 0));
        }

        String trashPath = account.getTrashFolder();
        if (trashPath == null || trashPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "INBOX.Trash");
            if (folder != null) {
                trashPath = folder.getName();
            }
        }
        if (trashPath == null || trashPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "Trash");
            if (folder != null) {
                trashPath = folder.getName();
            }
        }
        if (trashPath == null || trashPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "Deleted Messages");
            if (folder != null) {
                trashPath = folder.getName();
            }
        }
        if (trashPath == null || trashPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "已删除");
            if (folder != null) {
                trashPath = folder.getName();
            }
        }


        if (trashPath != null && trashPath.length() > 0) {
            folders.add(new MailFolderBean(0, MailFolder.Type.TRASH, context.getString(R.string.mc_trash_folder_name), trashPath, account.is35User() ? ".Trash" : MailFolder.DEFAULT_MA_ID, 0));
        }

        String spamPath = account.getSpamFolder();
        if (spamPath == null || spamPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "INBOX.Spam");
            if (folder != null) {
                spamPath = folder.getName();
            }
        }
        if (spamPath == null || spamPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "Junk");
            if (folder != null) {
                spamPath = folder.getName();
            }
        }
        if (spamPath == null || spamPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "Spam");
            if (folder != null) {
                spamPath = folder.getName();
            }
        }
        if (spamPath == null || spamPath.length() == 0) {
            Folder folder = getK9FolderFromK9Folders(k9Folders, "垃圾箱");
            if (folder != null) {
                spamPath = folder.getName();
            }
        }

        if (spamPath != null && spamPath.length() > 0) {
            folders.add(new MailFolderBean(0, MailFolder.Type.SPAM, context.getString(R.string.mc_spam_folder_name), spamPath, account.is35User() ? ".Spam" : MailFolder.DEFAULT_MA_ID, 0));
        }

        // All six paths are written, including nulls for roles not found, and saved at once, so
        // the account's stored folder settings always match this result.
        account.setFolders(inboxPath, outboxPath, sentPath, draftPath, trashPath, spamPath);
        account.save();

        return folders;
    }

    /**
     * Joins the display names of the known contacts for these addresses, separated by the
     * localized separator. Names follow the order of the contact lookup result, and addresses
     * without a contact are absent, so the name count can be lower than the address count.
     */
    public String getContactString(MailAccount accout, List<MailAddress> addresses) {
        BaseContactManager contactManager = BaseContactManager.getInstance();
        List<String> emails = new ArrayList<String>();
        for (MailAddress address : addresses) {
            emails.add(address.getAddress());
        }
        StringBuffer sb = new StringBuffer();
        List<BaseContact> contacts = contactManager.getContacts(emails, accout.getEmail());
        for (int i = 0; i < contacts.size(); i++) {
            BaseContact contact = contacts.get(i);
            if (i != 0) {
                sb.append(mContext.getString(R.string.mc_mail_contact_separator));
            }
            sb.append(contact.getDisplayName());
        }
        return sb.toString();
    }

    /**
     * Called from pool threads during login: setImapSmtpSetting before validation starts, then
     * exactly one of onLoginSuccess or onLoginFail.
     */
    public interface LoginProcessController {
        void setImapSmtpSetting(MailAccount account);

        void onLoginSuccess(MailAccount account);

        void onLoginFail(MailAccount account);
    }

    /**
     * Fire-and-forget invitation request. Success means a non-null response whose "result" equals
     * 1, and the outcome is only logged.
     */
    public void invite(final MailAccount account, final String... inviteEmails) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                JSONObject result = Protocol.getInstance().invite(account.getEmail(), inviteEmails);
                if (result != null && result.optInt("result") == 1) {
                    android.util.Log.d("xxx", "invite success");
                } else {
                    android.util.Log.d("xxx", "invite fail");
                }
            }
        });
    }

    private static final int ONCE_TRANSLATE_SIZE_LIMIT = 200; // 单次翻译的原文累计长度阈值

    public interface TranslateMultiCallback {

        /**
         * @param rawTextSentences  原文
         * @param tranlateTextSentences 译文
         */
        void onResult(List<String> rawTextSentences, List<String> tranlateTextSentences);

        void onError();
    }

    /**
     * Translates sentences in batches on the pool. A batch grows until its total length reaches
     * ONCE_TRANSLATE_SIZE_LIMIT, including the sentence that crosses it, and batch results are
     * appended in order. onResult always fires at the end, while each failed batch contributes
     * nothing and calls onError, so the translated list can be shorter than the raw list and out
     * of step with it. An empty input yields onResult with an empty list.
     */
    public void translateMulti(final List<String> rawSentences, final TranslateMultiCallback callback) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                List<String> all = new ArrayList<>();
                List<String> once = new ArrayList<>();

                int index = 0;
                while (index < rawSentences.size()) {
                    once.clear();
                    int size = 0;
                    // i and index advance together. A break skips the loop's own increment, so
                    // index is bumped by hand. With lengths 120, 90 and 50, the first batch takes
                    // sentences 0 and 1 (210 characters, index becomes 2), and the second takes
                    // sentence 2 alone.
                    for (int i = index; i < rawSentences.size(); i++, index++) {
                        String rawst = rawSentences.get(i);
                        once.add(rawst);
                        size += rawst.length();
                        if (size >= ONCE_TRANSLATE_SIZE_LIMIT) {
                            index++;
                            break;
                        }
                    }
                    retryTranslate(all, once, callback);
                }
                callback.onResult(rawSentences, all);
            }
        });
    }

    /**
     * Calls the translation service up to 6 times, retrying only when the reply is null or its
     * "result" is 405 or 500; any other reply ends the loop. Only a result of 1 with a "text"
     * array counts as success. If reading that array fails partway, the strings already read stay
     * in all and onError is called.
     */
    private void retryTranslate(List<String> all, List<String> once, final TranslateMultiCallback callback) {
        JSONObject result = null;
        int retry = 6;
        while (true) {
            result = Protocol.getInstance().translateMulti(once);
            retry -= 1;
            if (!(result == null || result.optInt("result") == 405 || result.optInt("result") == 500)) {
                break;
            }
            if (retry <= 0) {
                break;
            }
        }

        if ( result != null && result.optInt("result") == 1) {
            try {
                JSONArray ja = result.getJSONArray("text");
                for (int i = 0; i < ja.length(); i++) {
                    String str = ja.getString(i);
                    all.add(str);
                }

            } catch (Exception e) {
                callback.onError();
            }
        } else {
            callback.onError();
        }
    }
}
