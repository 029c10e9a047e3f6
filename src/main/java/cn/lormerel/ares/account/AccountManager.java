/*
 * Keeps the locally stored mail accounts and runs the network calls that sync each account's
 * profile, avatar, points, workspace login and permissions. Account uuids are stored as one
 * comma-separated string, which loadAccounts parses into a uuid map and an ordered list that every
 * lookup shares; the default account's uuid is stored under its own key. Network methods go
 * through the Protocol singleton and read JSON replies in which "result" equal to 1 means success.
 * They write what they learn back into the Account, then report to the listeners from getCallbacks
 * or to a per-call callback. When the server forbids login, a sticky ForbidLoginEvent is posted
 * for an account that is still shown.
 */
package cn.lormerel.ares.account;

import android.content.Context;

import cn.lormerel.ares.account.event.ForbidLoginEvent;
import cn.lormerel.ares.account.event.PushDeleteEvent;
import cn.lormerel.ares.account.http.Protocol;
import cn.lormerel.ares.account.http.callback.GetPointsCallback;
import cn.lormerel.ares.account.http.callback.GetWorkspaceParamsCallback;
import cn.lormerel.ares.account.http.callback.VerifyEisCallback;
import cn.lormerel.ares.account.listener.AccountManagerListener;
import cn.lormerel.ares.account.model.UserPermissionInfo;
import cn.lormerel.ares.account.model.VerifyEisInfo;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.base.BaseFrameworkController;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.contact.netcallback.EntityCallback;
import cn.lormerel.ares.framework.db.preferences.PreferencesDBOpenHelper;
import cn.lormerel.ares.framework.db.preferences.Storage;
import cn.lormerel.ares.framework.image.StringUtil;
import cn.lormerel.ares.framework.model.event.NotificationMayRefreshAdvertiseTab;
import cn.lormerel.ares.framework.oss.upload.OSSFileUploadCallback;
import cn.lormerel.ares.framework.oss.upload.OSSUploadFile;
import cn.lormerel.ares.framework.util.FileUtil;
import cn.lormerel.ares.framework.util.StringUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameterised with AccountManagerListener, so getCallbacks(null) yields the listeners that the
 * add, delete, default-change, profile and avatar notifications below are sent to.
 */
public class AccountManager extends BaseFrameworkController<AccountManagerListener> {
    /**
     * Storage key whose value joins every account uuid with commas; the order in that string
     * becomes the order of accountsInOrder.
     */
    public static final String KEY_ACCOUNT_UUIDS = "accountUuids";
    /**
     * Storage key holding the uuid of the default account; read by getDefaultAccount and written
     * by both setDefaultAccount overloads and by initHideAccount2Default.
     */
    public static final String KEY_DEFAULT_ACCOUNT = "defaultAccountUuid";
    /**
     * Created lazily by getInstance; the constructor is public too, and any extra instance loads
     * its own separate copy of the accounts.
     */
    private static AccountManager instance;
    private static String LOG_TAG = "AccountManager";
    /**
     * Handed to every Account built in loadAccounts and used to look up string resources such as
     * the forbid-login message.
     */
    private Context mContext;
    private PreferencesDBOpenHelper preferencesDBOpenHelper;
    private Storage mStorage;
    /**
     * Maps uuid to the same Account objects held in accountsInOrder. addAccount and deleteAccount
     * change both collections together, so they must stay in step.
     */
    private Map<String, Account> accounts = null;
    /**
     * Holds the accounts in stored order, followed by any added since in the order of addAccount
     * calls; getAccounts and getShowAccounts read this list rather than the map.
     */
    private List<Account> accountsInOrder = null;

    /**
     * Loads accounts eagerly, so lookups work as soon as the manager exists and the null checks in
     * the getters only guard the not-yet-loaded case.
     */
    public AccountManager(Context context) {
        mContext = context;
        preferencesDBOpenHelper = PreferencesDBOpenHelper.getInstance(context);
        mStorage = preferencesDBOpenHelper.getStorage();
        loadAccounts();
    }

    /**
     * Synchronized on the class so concurrent first calls cannot build two instances; only the
     * context from the first call is kept, and later contexts are ignored.
     */
    public static synchronized AccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager(context);
        }
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    public Storage getStorage() {
        return mStorage;
    }

    /**
     * Replaces both collections with fresh ones built from storage. Example: a stored value
     * "a1,b2" gives a map with keys a1 and b2 and the list [a1, b2]. A null or empty value leaves
     * both empty. If a uuid repeats, the map keeps the last Account built for it while the list
     * holds both.
     */
    private synchronized void loadAccounts() {
        this.accounts = new HashMap<String, Account>();
        this.accountsInOrder = new LinkedList<Account>();
        String accountUuids = getStorage().getString(KEY_ACCOUNT_UUIDS, null);

        if ((accountUuids != null) && (accountUuids.length() != 0)) {
            String[] uuids = accountUuids.split(",");

            for (String uuid : uuids) {
                // Each Account is built from the shared storage plus its uuid, so the manager
                // itself only tracks identity and order.
                Account newAccount = new Account(mContext, mStorage, uuid);
                this.accounts.put(uuid, newAccount);
                this.accountsInOrder.add(newAccount);
            }
        }
    }

    /**
     * A uuid that is already loaded is ignored entirely: nothing is added and save is not called,
     * so a second Account object with the same uuid never replaces the first.
     */
    public synchronized void addAccount(Account account) {
        if (!this.accounts.containsKey(account.getUuid())) {
            this.accounts.put(account.getUuid(), account);
            this.accountsInOrder.add(account);
            account.save();
        }
    }

    /**
     * Returns a read-only view over the live list, not a copy, so later addAccount or
     * deleteAccount calls show through it, but callers cannot change it.
     */
    public synchronized List<Account> getAccounts() {
        if (this.accounts == null) {
            loadAccounts();
        }
        return Collections.unmodifiableList(this.accountsInOrder);
    }

    /**
     * Calls getAccounts only to make sure the collections are loaded, then copies the non-hidden
     * accounts into a new list in stored order; the caller may change the returned list freely.
     */
    public synchronized List<Account> getShowAccounts() {
        getAccounts();
        List<Account> accountList = new ArrayList<>();

        for (Account account : this.accountsInOrder) {
            if (!account.isHideAccount()) {
                accountList.add(account);
            }
        }
        return accountList;
    }

    /**
     * Returns null when no loaded account has the uuid, including a null uuid; getDefaultAccount
     * relies on that null to trigger its fallback.
     */
    public synchronized Account getAccount(String uuid) {
        if (this.accounts == null) {
            loadAccounts();
        }
        Account account = accounts.get(uuid);
        return account;
    }

    /**
     * Walks the map's values, so it follows hash order, not stored order; if two accounts share an
     * address, which one comes back is not fixed. The comparison is exact, so case differences do
     * not match.
     */
    public synchronized Account getAccountByEmail(String email) {
        if (this.accounts == null) {
            loadAccounts();
        }

        Account account = null;

        for (Iterator<Account> iterator = accounts.values().iterator(); iterator.hasNext(); ) {
            account = (Account) iterator.next();
            if (account.getEmail().equals(email)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Removes the account from both collections before calling delete on it, then tells each
     * listener. Listeners therefore already see the shortened list when deleteAccount reaches
     * them.
     */
    public synchronized void deleteAccount(Account account) {
        if (this.accounts != null) {
            this.accounts.remove(account.getUuid());
        }
        if (this.accountsInOrder != null) {
            this.accountsInOrder.remove(account);
        }
        account.delete();

        for (AccountManagerListener l : getCallbacks(null)) {
            l.deleteAccount(account);
        }
    }

    /**
     * Falls back to the first account in stored order when no default uuid is stored or the stored
     * uuid is no longer loaded, and it persists that choice. Example: the stored uuid x was
     * deleted and the list is [a1, b2], so a1 becomes the default and listeners get
     * changeAccount(a1). With no accounts it returns null and stores nothing.
     */
    public Account getDefaultAccount() {
        String defaultAccountUuid = getStorage().getString(KEY_DEFAULT_ACCOUNT, null);
        Account defaultAccount = getAccount(defaultAccountUuid);

        if (defaultAccount == null) {
            Collection<Account> accounts = getAccounts();
            if (!accounts.isEmpty()) {
                defaultAccount = (Account) accounts.iterator().next();
                setDefaultAccount(defaultAccount);
            }
        }

        return defaultAccount;
    }

    /**
     * Stores the uuid before any listener hears changeAccount, so a listener that calls
     * getDefaultAccount already sees the new account.
     */
    public void setDefaultAccount(Account newDefaultAccount) {
        getStorage().edit().putString(KEY_DEFAULT_ACCOUNT, newDefaultAccount.getUuid()).commit();
        for (AccountManagerListener l : getCallbacks(null)) {
            l.changeAccount(newDefaultAccount);
        }
    }

    /**
     * Stores the uuid as given, even if no account has it. Listeners receive whatever getAccount
     * returns for it, which is null when the uuid is not loaded.
     */
    public void setDefaultAccount(String newDefaultAccountUuid) {
        getStorage().edit().putString(KEY_DEFAULT_ACCOUNT, newDefaultAccountUuid).commit();
        Account newDefaultAccount = getAccount(newDefaultAccountUuid);
        for (AccountManagerListener l : getCallbacks(null)) {
            l.changeAccount(newDefaultAccount);
        }
    }

    //处理邮箱没有设置默认邮箱问题
    public void initHideAccount2Default() {
        // Stores the first hidden account in list order as the default, overwriting any stored
        // default. Unlike setDefaultAccount, it sends no changeAccount to listeners. If no account
        // is hidden, storage is left unchanged.
        for (Account account : accountsInOrder) {
            if (account.isHideAccount()) {
                getStorage().edit().putString(KEY_DEFAULT_ACCOUNT, account.getUuid()).commit();
                break;
            }
        }
    }

    /**
     * Only shown accounts count, so an address that belongs only to a hidden account gives false;
     * the match is exact and case-sensitive.
     */
    public boolean isAccountExist(String email) {
        List<Account> accounts = getShowAccounts();
        for (Account account : accounts) {
            if (account.getEmail().equals(email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the server's profile for the address and copies the name and avatar checksum into
     * the account. Unlike the update calls below, a network error, a non-1 result or an
     * unparseable reply is dropped silently and no listener hears of it.
     */
    public void syncAccountInfo(final Account account) {
        Protocol.getInstance().getUserInfo(account.getEmail(), new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt gives 0 when "result" is missing or not a number, so such a reply
                    // counts as a failure.
                    boolean isSuccess = (json.optInt("result") == 1);
                    if (isSuccess) {
                        String checksum = json.optString("checksum");
                        String name = json.optString("name");
                        // An empty server name falls back to StringUtils.getEmailPrefix of the
                        // address, so the account always ends up with some nickname.
                        if (StringUtils.isEmpty(name)) {
                            name = StringUtils.getEmailPrefix(account.getEmail());
                        }
                        account.setNickName(name);
                        // The avatar is only replaced when the server sends a non-empty checksum,
                        // so a reply without one keeps the current avatar.
                        if (!StringUtils.isEmpty(checksum)) {
                            account.setAvatar(checksum);
                        }
                        for (AccountManagerListener l : getCallbacks(null)) {
                            l.syncUserInfoSuccess(account);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the account's current nickname, then on success takes the name the server returns, so
     * the server's value replaces the local one. A network error, a non-1 result and an
     * unparseable reply all end in updateUserInfoFail.
     */
    public void setUserName(final Account account) {
        Protocol.getInstance().setUserName(account.getEmail(), account.getNickName(), new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                for (AccountManagerListener l : getCallbacks(null)) {
                    l.updateUserInfoFail(account);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean isSuccess = (json.optInt("result") == 1);
                    if (isSuccess) {
                        String checksum = json.optString("checksum");
                        String name = json.optString("name");
                        if (StringUtils.isEmpty(name)) {
                            name = StringUtils.getEmailPrefix(account.getEmail());
                        }
                        account.setNickName(name);
                        if (!StringUtils.isEmpty(checksum)) {
                            account.setAvatar(checksum);
                        }
                        for (AccountManagerListener l : getCallbacks(null)) {
                            l.updateUserInfoSuccess(account);
                        }
                    } else {
                        for (AccountManagerListener l : getCallbacks(null)) {
                            l.updateUserInfoFail(account);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    for (AccountManagerListener l : getCallbacks(null)) {
                        l.updateUserInfoFail(account);
                    }
                }
            }
        });
    }

    /**
     * An empty avPath means no avatar file, and null is passed in its place. The nickname,
     * company, department and title are sent from the account as they stand. Success and failure
     * are reported as in setUserName.
     */
    public void syncSetAccountInfo(final Account account, String avPath) {
        File avFile = null;
        if (!StringUtils.isEmpty(avPath)) {
            avFile = new File(avPath);
        }
        Protocol.getInstance().setUserInfo(account.getEmail(), avFile, account.getNickName(),
                account.getCompany(), account.getDep(), account.getTitle(), new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        for (AccountManagerListener l : getCallbacks(null)) {
                            l.updateUserInfoFail(account);
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject json = new JSONObject(response);
                            boolean isSuccess = (json.optInt("result") == 1);
                            if (isSuccess) {
                                String checksum = json.optString("checksum");
                                String name = json.optString("name");
                                if (StringUtils.isEmpty(name)) {
                                    name = StringUtils.getEmailPrefix(account.getEmail());
                                }
                                account.setNickName(name);
                                if (!StringUtils.isEmpty(checksum)) {
                                    account.setAvatar(checksum);
                                }
                                for (AccountManagerListener l : getCallbacks(null)) {
                                    l.updateUserInfoSuccess(account);
                                }
                            } else {
                                for (AccountManagerListener l : getCallbacks(null)) {
                                    l.updateUserInfoFail(account);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            for (AccountManagerListener l : getCallbacks(null)) {
                                l.updateUserInfoFail(account);
                            }
                        }
                    }
                });
    }


    /**
     * Same as the three-argument form with delLocal true, so the local image is deleted once the
     * upload's eTag checks out.
     */
    public void syncSetAccountAvatar(final Account account, String avPath) {
        syncSetAccountAvatar(account, avPath, true);
    }

    /**
     * Avatar change in two steps: upload the file to OSS under "avatar/" plus a key derived from
     * the file, then register that key with the server in uploadUserInfo. A file that does not
     * exist fails at once with updateUserAvatarFail and no network call is made.
     */
    public void syncSetAccountAvatar(final Account account, String avPath, final boolean delLocal) {
        final File avFile = new File(avPath);
        if (!avFile.exists()) {
            for (AccountManagerListener l : getCallbacks(null)) {
                l.updateUserAvatarFail(account);
            }
            return;
        }
        // The same derived key names the OSS object and is checked against the eTag in onFinished,
        // so both steps must use the same value.
        final String OSSObjectKey = FileUtil.aliOSSMD5Str(avFile);
        new OSSUploadFile(mContext, account.getUuid(), LormeRelApplication.getOSSClient(),
                "avatar/" + OSSObjectKey, avPath).upload(
                new OSSFileUploadCallback() {

                    @Override
                    public void onProgress(String objectKey, int progress) {

                    }

                    @Override
                    public void onFinished(String objectKey, String eTag) {
                        // The eTag is lower-cased before it is compared with the key. A mismatch
                        // is treated as a failed upload: the key is not registered and the local
                        // file is kept.
                        if (eTag.toLowerCase().equals(OSSObjectKey)) {
                            uploadUserInfo(account, "avatar/" + eTag.toLowerCase());
                            // Deletion follows straight after uploadUserInfo is started, without
                            // waiting for its reply, so the local file is gone even if the server
                            // later rejects the key.
                            if (delLocal) {
                                FileUtil.deleteFile(avFile);
                            }
                        } else {
                            for (AccountManagerListener l : getCallbacks(null)) {
                                l.updateUserAvatarFail(account);
                            }
                        }
                    }

                    @Override
                    public void onError(String objectKey, ClientException clientExcepion, ServiceException serviceException) {
                        for (AccountManagerListener l : getCallbacks(null)) {
                            l.updateUserAvatarFail(account);
                        }
                    }
                }
        );
    }

    /**
     * Tells the server which OSS object now holds the avatar. On success it stores the returned
     * checksum on the account and updates the contact cache for the account's own address, so both
     * views show the new image.
     */
    private void uploadUserInfo(final Account account, String ossObjectKey) {
        Protocol.getInstance().uploadUserInfo(account.getEmail(), ossObjectKey, new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                for (AccountManagerListener l : getCallbacks(null)) {
                    l.updateUserAvatarFail(account);
                }
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean isSuccess = (json.optInt("result") == 1);
                    if (isSuccess) {
                        String checksum = json.optString("checksum");
                        if (checksum != null) {
                            account.setAvatar(checksum);
                            BaseContactManager.getInstance().updateContactAvatarHash(account.getEmail(), account.getEmail(), checksum);
                        }
                        for (AccountManagerListener l : getCallbacks(null)) {
                            l.updateUserAvatarSuccess(account);
                        }
                    } else {
                        for (AccountManagerListener l : getCallbacks(null)) {
                            l.updateUserAvatarFail(account);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    for (AccountManagerListener l : getCallbacks(null)) {
                        l.updateUserAvatarFail(account);
                    }
                }
            }
        });
    }

    /**
     * Reports points through the caller's callback rather than to listeners. On success it passes
     * integral, invites, history and by, which default to 0 or an empty string when absent. A
     * server failure passes its code and error, and a network or parse failure passes code 0 with
     * a null message.
     */
    public void getPoints(Account account, final GetPointsCallback getPointsCallback) {
        Protocol.getInstance().getUserPoints(account.getEmail(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                getPointsCallback.OnFail(0, null);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    boolean isSuccess = (json.optInt("result") == 1);
                    if (isSuccess) {
                        int integral = json.optInt("integral");
                        int invites = json.optInt("invites");
                        int history = json.optInt("history");
                        String by = json.optString("by");
                        getPointsCallback.OnSuccess(integral, invites, history, by);
                    } else {
                        int code = json.optInt("code");
                        String error = json.optString("error");
                        getPointsCallback.OnFail(code, error);
                    }
                } catch (JSONException e) {
                    getPointsCallback.OnFail(0, null);
                }
            }
        });
    }

    /**
     * 获取workspace信息
     *
     * @param account                     登录邮箱
     * @param workspaceParamsCallback 页面回调
     */
    public void getWorkspaceParams(final Account account,
                                   final GetWorkspaceParamsCallback workspaceParamsCallback) {
        // Logs in to the workspace with the account's address and password and copies the result
        // into the account. The steps are: permissions, then amb info, the mail flags, the first
        // service that has a url, the token and the token time. Every exit reports to the optional
        // callback, except a null response, which ends with no callback at all.
        Log.i("FrameworkController", ">>>WORKSPACE#LoginActivity try login [Mail]="
                + account.getEmail());
        Protocol.getInstance().getWorkspackParams(account.getEmail(),
                account.getPassword(), new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i("FrameworkController", ">>>WORKSPACE#LoginActivity login Workspack failed.>>> "
                                + e);
                        // The callback may be null; every branch checks it before use.
                        if (workspaceParamsCallback != null) {
                            workspaceParamsCallback.onFailed(account, id, e.getMessage());
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // the response may carry the workspace token, so its body is not logged here
                        Log.i("FrameworkController", ">>>WORKSPACE#LoginActivity login Workspack [Response]");
                        if (response != null) {
                            try {
                                final JSONObject json = new JSONObject(response);
                                boolean isSuccess = (json.optInt("result") == 1);
                                // Read before the success check; optLong gives 0 when "ts" is
                                // missing, which selects the local-clock branch further down.
                                long requestTime = json.optLong("ts");
                                if (isSuccess) {
                                    Log.i("FrameworkController", ">>>WORKSPACE#LoginActivity login Workspack success.>>> ");
                                    // "data" and "services" are parsed from their string form. If
                                    // either is missing or malformed, new JSONObject throws
                                    // JSONException and the catch below reports onFailed with the
                                    // request id.
                                    JSONObject jsonData = new JSONObject(
                                            json.optString("data"));
                                    JSONObject jsonService = new JSONObject(
                                            jsonData.optString("services"));
                                    //添加Permission权限 "permission": {"notice":1,"group":1,"image":1,"send":1,"external":1,"file":1,"login":1}
                                    String permissionText = json.optString("permission");
                                    JSONObject jsonPermission = StringUtil.isEmpty(permissionText)
                                            ? null : new JSONObject(permissionText);
                                    if (jsonPermission != null) {
                                        // Each flag is stored under its own key, and optInt gives
                                        // 0 for a missing flag. The login flag is read straight
                                        // back with getPermission to decide whether this login may
                                        // go on.
                                        account.setPermission("permission_notice", jsonPermission.optInt("notice"));
                                        account.setPermission("permission_group", jsonPermission.optInt("group"));
                                        account.setPermission("permission_image", jsonPermission.optInt("image"));
                                        account.setPermission("permission_send", jsonPermission.optInt("send"));
                                        account.setPermission("permission_external", jsonPermission.optInt("external"));
                                        account.setPermission("permission_file", jsonPermission.optInt("file"));
                                        account.setPermission("permission_login", jsonPermission.optInt("login"));
                                        if (!account.getPermission("permission_login")) {
                                            if (workspaceParamsCallback != null) {
                                                // When login is forbidden, the callback gets the
                                                // server's code with the localized forbid-login
                                                // text, the account is unbound, and the amb, mail
                                                // and workspace fields are left as they were.
                                                workspaceParamsCallback.onFailed(account, json.optInt("code"), AccountManager.this.mContext.getString(R.string.account_forbid_login));
                                            }
                                            unbindAccountIfLoginForbid(account);
                                            return;
                                        }
                                    }
                                    // 解析amb信息
                                    extractAmbInfo(jsonService,account);

                                    // 通知可能需要刷新广告页
                                    EventBus.getDefault().post(new NotificationMayRefreshAdvertiseTab());

                                    // if jsonService contains the mail service, it means the account is case 1 even if the login is failed
                                    // method isWorkspaceApiReturnMail() and isMailUser() be false, and disableEmail when case 1 auth check failed
                                    account.setWorkspaceApiReturnMail(!jsonService.isNull("mail"));
                                    // in case of api return mail service failed, if isMailUser is true, then it can not be set to false;
                                    if (!account.isMailUser() && account.isWorkspaceApiReturnMail()) {
                                        account.setMailUser(!jsonService.isNull("mail"));
                                    }
                                    // 解析出eis/oa/crm/desktop其中有一个即可
                                    JSONObject jsonObject = null;
                                    // The order of keys is the priority: the first service whose
                                    // url is not null wins. Example: if both "oa" and "desktop"
                                    // have urls, "oa" is used and "desktop" is never looked at.
                                    String[] keys = {"eis", "oa", "crm", "desktop"};
                                    for (String key : keys) {
                                        jsonObject = getJSONObjectHasUrl(jsonService, key);
                                        if (jsonObject != null) {
                                            break;
                                        }
                                    }

                                    // If no service carries a url, the caller is told the login
                                    // failed, with the server's code (0 if it is absent).
                                    if (jsonObject == null) {
                                        // if json object is null, means there is no cases above
                                        Log.i("FrameworkController", ">>>WORKSPACE#LoginActivity login Workspack failed.>>> "
                                                + response);
                                        if (workspaceParamsCallback != null) {
                                            workspaceParamsCallback.onFailed(account, json.optInt("code"), null);
                                        }
                                        return;
                                    }

                                    // isNull("url") is false here because getJSONObjectHasUrl
                                    // drops objects without a url, so the type depends on the
                                    // object's own "name" field alone. A "crm" object, or any
                                    // other name, gives type 0.
                                    account.setWorkspaceType(getWorkspaceType(
                                            jsonObject.optString("name"),
                                            jsonObject.isNull("url")));
                                    account.setWorkspaceUrl(jsonObject.optString("url"));
                                    account.setWorkspaceToken(jsonObject.optString("token"));
                                    account.setWorkspaceExpire(jsonObject.optInt("expire"));
                                    // If is mail user, auth must be working,
                                    // or invalid token or api access failed
                                    // we will consider if the email can login via
                                    // mail, it have token, through the mail auth
                                    if (account.getMailAbility()) {
                                        account.setAuthenticated(true);
                                    } else {
                                        account.setWorkspacePswError(false);
                                    }

                                    // Both branches give seconds. Example: a server "ts" of 1000
                                    // stores 997; with no "ts", the local clock in seconds minus 3
                                    // is stored instead.
                                    if (requestTime != 0) {
                                        requestTime -= 3;    // fix the server delay
                                    } else {
                                        // fix when the server does not response ts.
                                        requestTime = (long) (System.currentTimeMillis() / 1000) - 3;    // seconds
                                    }
                                    account.setWorkspaceTokenResponseTime(requestTime);   // workspace token refresh time

                                    if (workspaceParamsCallback != null) {
                                        workspaceParamsCallback.onSuccess(account);
                                    }
                                } else {
                                    Log.i("FrameworkController", ">>>WORKSPACE#LoginActivity login Workspack failed.>>> "
                                            + response);

                                    // optInt gives 0 when the failure reply has no "code", and
                                    // that 0 is what the callback receives.
                                    int code = json.optInt("code");
                                    // 当code为1004时，如果是普通登录应将帐号状态改为无法使用的状态，
                                    // 如果是绑定邮箱，只将workspace密码错误标示置true即可
                                    String errorStr = null;
                                    // 增加解析array方式
                                    String errorStrArray = json.optString("info");
                                    // When "info" is present it must be a JSON array, and its
                                    // third entry is the message. Example: ["a","b","bad
                                    // password"] gives "bad password", while an array of two
                                    // entries leaves the message null. Without "info", the "error"
                                    // field is used.
                                    if (!StringUtil.isEmpty(errorStrArray)) {
                                        JSONArray array = new JSONArray(errorStrArray);
                                        if (array != null && array.length() > 2) {
                                            errorStr = (String) array.get(2);
                                        }
                                        // 有时会收到error这个key对应的错误信息，因此也解析此key
                                    } else {
                                        errorStr = json.optString("error");
                                    }
                                    // Code 1004 is acted on only for an account whose workspace
                                    // type is already non-zero. A mail user is marked
                                    // unauthenticated and its address is disabled on the server
                                    // with the default callback; any other account only gets the
                                    // workspace password error flag.
                                    if (account.getWorkspaceType() != 0) {
                                        if (code == 1004) {
                                            if (account.isMailUser()) {
                                                account.setAuthenticated(false);
                                                disableEmail(account, null);
                                            } else {
                                                account.setWorkspacePswError(true);
                                            }
                                        }
                                    }
                                    // Code 9014 unbinds whatever the workspace type, and the
                                    // callback still receives onFailed with that code afterwards.
                                    if (code == 9014) {
                                        unbindAccountIfLoginForbid(account);
                                    }
                                    if (workspaceParamsCallback != null) {
                                        workspaceParamsCallback.onFailed(account, code, errorStr);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.i("FrameworkController", ">>>WORKSPACE#LoginActivity login Workspack failed.>>> "
                                        + e);
                                e.printStackTrace();
                                if (workspaceParamsCallback != null) {
                                    // In this path the id passed as the code is the request id,
                                    // not a server code, and the message is the parser's.
                                    workspaceParamsCallback.onFailed(account, id, e.getMessage());
                                }
                            }
                        }
                    }
                });

    }

    /**
     * Returns the nested service object for the key only when the key is present and its "url" is
     * not null; otherwise returns null. Example: services {"oa":{"name":"oa"}} gives null for
     * "oa". A value that is not valid object text throws JSONException to the caller.
     */
    private JSONObject getJSONObjectHasUrl(JSONObject jsonService, String key) throws JSONException {
        JSONObject jsonObject = null;
        if (!jsonService.isNull(key)) {
            jsonObject = new JSONObject(jsonService.optString(key));
            if (jsonObject.isNull("url")) {
                jsonObject = null;
            }
        }
        return jsonObject;
    }

    /**
     * Asks for the same workspace parameters, mapped into VerifyEisInfo. Code 9014, or a
     * permission block whose login is not 1, gives forbidLogin. A login of 1 gives verifyPass and
     * then stores the block. With no permission block, verifyPass is called first and permissions
     * are fetched separately, which may still forbid the login later.
     */
    public void verifyEis(Account account, final VerifyEisCallback verifyEisCallback) {
        final Account finalAccount = account;
        Protocol.getInstance().getWorkspaceParams(account.getEmail(), account.getPassword(),
                new EntityCallback<VerifyEisInfo>() {
                    @Override
                    public Class getBeanClass() {
                        return VerifyEisInfo.class;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Any network error gives only onError; no permission is stored and
                        // nothing is unbound.
                        verifyEisCallback.onError();
                    }

                    @Override
                    public void onResponse(VerifyEisInfo verifyEisInfo, int id) {
                        if (verifyEisInfo.code == 9014) {
                            // 无权限登录,服务器返回code
                            verifyEisCallback.forbidLogin(verifyEisInfo.error);
                        } else if (verifyEisInfo.permission != null) {
                            if (verifyEisInfo.permission.login != 1) {
                                // 服务器无code返回，权限都返回0
                                verifyEisCallback.forbidLogin(verifyEisInfo.error);
                            } else {
                                verifyEisCallback.verifyPass();
                                // Runs after verifyPass, so the callback sees the old permissions.
                                // It writes into whatever getDefaultAccount returns at that
                                // moment, not necessarily the account that was verified.
                                savePermission(verifyEisInfo.permission);
                            }
                        } else {
                            // 客户端获取权限接口
                            verifyEisCallback.verifyPass();
                            getUserPermission(finalAccount);
                        }
                    }
                });
    }

    /**
     * Fetches the seven permission flags for the address and writes them into the current default
     * account rather than the account passed in. Network errors are only printed, and an
     * unsuccessful or empty reply changes nothing.
     */
    private void getUserPermission(Account account) {
        Protocol.getInstance().getUserPermission(account.getEmail(), new EntityCallback<UserPermissionInfo>() {

            @Override
            public Class getBeanClass() {
                return UserPermissionInfo.class;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(UserPermissionInfo permissionInfo, int id) {
                if (permissionInfo.isSuccess() && permissionInfo.data != null) {
                    Account account = getDefaultAccount();
                    account.setPermission("permission_notice", permissionInfo.data.notice);
                    account.setPermission("permission_group", permissionInfo.data.group);
                    account.setPermission("permission_image", permissionInfo.data.image);
                    account.setPermission("permission_send", permissionInfo.data.send);
                    account.setPermission("permission_external", permissionInfo.data.external);
                    account.setPermission("permission_file", permissionInfo.data.file);
                    account.setPermission("permission_login", permissionInfo.data.login);
                    // A mail login let in before this reply came: the server forbids it after all.
                    if (!account.getPermission("permission_login")) {
                        unbindAccountIfLoginForbid(account);
                    }
                }
            }
        });
    }

    /**
     * Goes through the singleton's isAccountExist, which matches shown accounts by address, so a
     * hidden or unknown account gets no ForbidLoginEvent.
     */
    private void unbindAccountIfLoginForbid(Account account) {
        if (AccountManager.getInstance(mContext).isAccountExist(account.getEmail())) {
            // Sticky: after a mail login the main screen that removes the account may not be up yet.
            EventBus.getDefault().postSticky(new ForbidLoginEvent(account));
        }
    }

    /**
     * Writes the same seven keys as getWorkspaceParams and getUserPermission into the current
     * default account. Unlike those two, it never checks the login flag or unbinds.
     */
    private void savePermission(VerifyEisInfo.Permission permission) {
        Account account = getDefaultAccount();
        account.setPermission("permission_notice", permission.notice);
        account.setPermission("permission_group", permission.group);
        account.setPermission("permission_image", permission.image);
        account.setPermission("permission_send", permission.send);
        account.setPermission("permission_external", permission.external);
        account.setPermission("permission_file", permission.file);
        account.setPermission("permission_login", permission.login);
    }

    /**
     * A JSON object under "amb" marks the account as an amb user and stores its url, which is
     * empty when "url" is missing. optJSONObject gives null for a missing key or a non-object
     * value, and either case clears the flag. Exceptions are swallowed, so a failure here never
     * stops the login.
     */
    private void extractAmbInfo(JSONObject jsonService,Account account){
        try {
            JSONObject amb = jsonService.optJSONObject("amb");
            if (amb!=null){
                String ambUrl = amb.optString("url");
                account.setAmbUser(true);
                account.setAmbUrl(ambUrl);
            }else
                account.setAmbUser(false);
        } catch (Exception e) {
        }
    }

    /**
     * 确定当前的workspce类型，如果为eis或oa，同时有url，为case 2，否则为case 1，或login失败其中一个或两个未执行之一，
     * Workspack type; 0 - login failed <LoginActivity>; 1 - eis;
     * 2 - oa; 3 - desktop
     *
     * @param workspaceName 类型
     * @param isWorkspaceUrlNull
     * @return
     */
    public int getWorkspaceType(String workspaceName, boolean isWorkspaceUrlNull) {
        // A null url always gives 0, whatever the name. Example: ("oa", false) gives 2, ("oa",
        // true) gives 0, and ("crm", false) gives 0 because only three names are mapped.
        if (!isWorkspaceUrlNull) {
            if (workspaceName.equals("eis")) {
                return 1;
            } else if (workspaceName.equals("oa")) {
                return 2;
            } else if (workspaceName.equals("desktop")) {
                return 3;
            }
        }
        return 0;
    }


    /**
     * Passes straight through to Protocol; all handling of the reply is left to the caller's
     * callback.
     */
    public void addEmail(String email, String pwd, String authCode, boolean isRealMail, StringCallback stringCallback) {
        Protocol.getInstance().addEmail(email, pwd, authCode, isRealMail, stringCallback);
    }


    /**
     * Disables the account's address on the server. A null callback is replaced by a default one
     * that logs network errors and, when "result" is 1, posts PushDeleteEvent with the address; a
     * non-1 reply is only logged.
     */
    public void disableEmail(Account account, StringCallback callback) {
        // Copied into a final local so the default callback can post the address after the call
        // returns, without keeping the account itself.
        final String email = account.getEmail();
        if (callback == null)
            callback = new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    Log.i("FrameworkController", ">>Disable email failed.>>> " + e);
                }

                @Override
                public void onResponse(String response, int id) {
                    if (response != null) {
                        try {
                            JSONObject json = new JSONObject(response);
                            boolean isSuccess = (json.optInt("result") == 1) ? true
                                    : false;
                            if (isSuccess) {
                                Log.i("FrameworkController", ">>Disable email success.>>> ");
                                EventBus.getDefault().post(new PushDeleteEvent(email));
                            } else {
                                Log.i("FrameworkController", ">>Disable email success.>>> "
                                        + response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        // A caller-supplied callback replaces the default one entirely, so no PushDeleteEvent is
        // posted unless that callback posts it.
        Protocol.getInstance().disableEmail(email, callback);
    }


}
