/*
 * Keeps one user account's profile, login and feature settings in memory and mirrors them to a
 * shared key-value Storage, where every per-account key is the account uuid, a dot and a suffix
 * constant. An account is either loaded through the protected constructor, which reads every field
 * in loadAccount, or built from an email address, which reads nothing until save registers it.
 * Most setters write their one value at once through savePreferences, while save writes the
 * identity and profile fields (email, password, auth code, hide flag and others) whose setters
 * change memory only. The shared "accountUuids" entry, a comma-joined list of uuids, records which
 * accounts exist and is maintained by save and delete. getMainTabMenuShowOrder derives the main
 * tab order string from a stored order plus the mail, workspace and advertising flags.
 */
package cn.lormerel.ares.account;

import android.content.Context;

import cn.lormerel.ares.framework.constant.FreePersonalMailDomain;
import cn.lormerel.ares.framework.db.preferences.PreferencesDBOpenHelper;
import cn.lormerel.ares.framework.db.preferences.Storage;
import cn.lormerel.ares.framework.db.preferences.StorageEditor;
import cn.lormerel.ares.framework.util.AESUtil;
import cn.lormerel.ares.framework.util.Md5Utils;
import cn.lormerel.ares.framework.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * The synchronized methods lock on the instance, so they serialize edits made through one Account
 * object; two objects for the same uuid each hold their own copy of the fields.
 */
public class Account implements IAccount {
	
	/**
	 * Single-letter tags that make up the tab order string built in getMainTabMenuShowOrder; only
	 * AdTAG is used through its constant there, the other letters appear as literals.
	 */
	public static final char MailTAG = 'a';
	public static final char AdTAG = 'd';
	public static final char WorkSpaceTAG = 'w';
	public static final char ContactTAG = 'c';
	public static final char MessageTAG = 'm';
	public static final char SettingTAG = 's';

	/**
	 * Key given to AESUtil to encrypt the password in save and decrypt it in loadAccount; changing
	 * it means passwords written earlier are decrypted with a different key.
	 */
	public final static String LOCALKEYCODE = "LOCAL_KEY_PLACEHOLDER";
	
	public static final String ACCOUNT_NICK_NAME = "account_nickName";
	public static final String ACCOUNT_AVATAR = "account_avatar";
	
	/**
	 * Key suffixes; the stored key is baseAccountKeyCharacter plus the suffix, so "account_email"
	 * for uuid u becomes "u.account_email".
	 */
	public static final String ACCOUNT_EMAIL = "account_email";
	public final static String ACCOUNT_UUID = "account_uuid";
	public final static String ACCOUNT_NUMBER = "account_number";
	//账号被隐藏
	public final static String ACCOUNT_IS_HIDE_ACCOUNT = "account_is_hide_account";
	private final static String ACCOUNT_TITLE = "account_title";
	public final static String ACCOUNT_COMPANY = "account_company";
	private final static String ACCOUNT_DEP = "account_dep";
	private final static String ACCOUNT_IS_AUTHENTICATED = "account_is_authenticated";
	public static final String ACCOUNT_AUTH_CODE = "account_auth_code";
	public static final String ACCOUNT_IS_MAIL_USER = "account_is_mail_user";
	public static final String ACCOUNT_IS_OA_USER = "account_is_oa_user";
	public static final String ACCOUNT_IS_35_USER = "account_is_35_user";
	public static final String IS_SHOW_WORKSPACE = "is_show_workspace";
	public static final String IS_SHOW_AD_TAB = "is_show_ad_tab";//广告tab页是否展示
	public static final String ACCOUNT_INTEGRAL = "integral";//积分
	/**
	 * The value under this key is the AESUtil-encrypted password, written only by save.
	 */
	public static final String ACCOUNT_PASSWORD = "account_mc";
	//是否有未读公告
	public static final String IS_RECEIVE_NEW_OA_NOTIFY = "is_receive_new_oa_notify";
	public final static String ACCOUNT_IS_RECEIVE_NEW_NOTIFY = "account_is_receive_new_notify";
	private static final String SHOW_SEND_MAIL_ERROR_HINT = "show_send_mail_error_hint";
	public static final String ACCOUNT_IS_NEW_CHAT_NOTIFY = "account_is_new_chat_notify";
	public static final String ACCOUNT_IS_NEW_MAIL_NOTIFY = "account_is_new_mail_notify";
	public static final String ACCOUNT_IS_NEW_OA_NOTIFY = "account_is_new_oa_notify";
	private static final String NO_35MAIL_PUSH_PROMPT = "no_35mail_push_prompt";
	public static final String SOUND_PLAY_WITH_SPEAKER_PHONE_ON = "sound_play_with_speaker_phone_on";
	public final static String WINDOWS_CLIENT_LOGINED = "windows_client_logined";
	public final static String WINDOWS_CLIENT_LOGINED_TURN_ON_NOTICE = "windows_client_logined_turn_on_notice";
	public static final String ASYNC_GROUP_LAST_TIME = "async_group_last_time";
	public final static String CONVERSATION_LAST_MSG_TIME = "conversation_last_mag_time";
	public final static String ACCOUNT_NEED_CHECK_TRAFFIC_EVENT = "traffic_event";
	public static final String ACCOUNT_TRACK_LATITUDE = "oa_track_latitude";
	public static final String ACCOUNT_TRACK_LONGITUDE = "oa_track_longitude";
	//是否工作台返回了邮箱名
	public final static String ACCOUNT_IS_WORKSAPCE_API_RETURN_MAIL = "account_is_workspace_api_return_email";
	/**
	 * Values kept under WORKSPACE_TYPE; loadAccount falls back to WORKSPACE_TYPE_GONE, isOAUser
	 * accepts both OA and DESKTOP, and isEisUser accepts only EIS.
	 */
	public final static int WORKSPACE_TYPE_GONE = 0;
	public final static int WORKSPACE_TYPE_EIS = 1;
	public final static int WORKSPACE_TYPE_OA = 2;
	public final static int WORKSPACE_TYPE_DESKTOP = 3;
	public final static String WORKSPACE_TYPE = "workspace_type";
	public final static String WORKSPACE_URL = "workspace_url";
	public final static String WORKSPACE_TOKEN = "workspace_token";
	public final static String WORKSPACE_TOKEN_RESPONSE_TIME = "workspace_token_response_time";
	public final static String WORKSPACE_EXPIRE = "workspace_expire";
	public final static String WORKSPACE_PASSWORD = "workspace_password";
	public final static String WORKSPACE_IS_PASSWORD_ERROR = "workspace_is_password_error";
	public final static String OA_BIND_EMAIL = "oa_bind_email";
	public final static String OA_BIND_HOST = "oa_bind_host";
	public final static String ACCOUNT_WORKSPACE_TYPE = "account_workspace_type";
	public final static String PERMISSION_IMAGE = "permission_image";
	public final static String PERMISSION_NOTICE = "permission_notice";
	public final static String PERMISSION_SEND = "permission_send";
	public final static String PERMISSION_FILE = "permission_file";
	public final static String PERMISSION_LOGIN = "permission_login";
	public final static String PERMISSION_EXTERNAL = "permission_external"; // 外部邮件
	public final static String PERMISSION_GROUP = "permission_group";

	public final static String ADVERTISE_SETTING_CONVERSATION_OPEN = "advertise_setting_conversation_open";
	public final static String ADVERTISE_SETTING_CONVERSATION_URL = "advertise_setting_conversation_url";
	public final static String ADVERTISE_SETTING_CONVERSATION_CATEGORY = "advertise_setting_conversation_category";
	public final static String ADVERTISE_SETTING_CONVERSATION_TIMESTAMP = "advertise_setting_conversation_timestamp";
	public final static String ADVERTISE_SETTING_TAB_OPEN = "advertise_setting_tab_open";
	public final static String ADVERTISE_SETTING_TAB_IS_AMB = "advertise_setting_tab_is_amb";
	public final static String ADVERTISE_SETTING_TAB_AMB_URL = "advertise_setting_tab_amb_url";
	public final static String ADVERTISE_SETTING_TAB_ADVERTISE_URL = "advertise_setting_tab_advertise_url";


	/**
	 * Values kept under ACCOUNT_AUTH_STATUS; loadAccount defaults to 0, which equals
	 * ACCOUNT_UNAUTH.
	 */
	public static final int ACCOUNT_AUTH_FAILED = -1;
	public static final int ACCOUNT_UNAUTH = 0;
	public static final int ACCOUNT_AUTH_SUCCESS = 1;
	public static final int ACCOUNT_AUTH_BY_MAIL = -2;
	/**
	 * 当前账号验证状态
	 */
	public final static String ACCOUNT_AUTH_STATUS = "account_auth_status";
	//重新发送验证邮件标志
	public static final String RESEND_AUTH_MAIL = "resend_auth_mail";
	
	private String mAuthCode;
    private String uuid; // 帐户唯一ID,取邮件地址的MD5
    private String email;
    /**
     * -1 on an account built from an email; save replaces it with the lowest free number the first
     * time the uuid is registered.
     */
    private int mAccountNumber;
    
    private String nickName;
    private String avatar;
    /**
     * These initial values only last on accounts built from an email, because loadAccount
     * overwrites every persisted field with the stored value or its own default.
     */
    private boolean isHideAccount = false;
    private String password = "";
    private String mCompany;
    private String mDep;
    private String mTitle;
    private boolean isAuthenticated = true;
    private boolean isMailUser = true;
    private boolean is35User = false;
    private boolean isShowWorkspace = true;
    private boolean localConfigAmb = true;
    private int mIntegral;
    private boolean isReceiveNewNotify;
    private boolean isReceiveOaNewNotify;
    private boolean showSendMailErrorHint;
	private boolean isChatNotify = true;
    private boolean isMailNotify = true;
    private boolean isOaNotify = true;
	private boolean isNo35MailPushPrompt = true;
	private boolean isSoundPlayWithSpeakerphoneOn = true;
	private boolean isWindowsClientLogined = false;
	private boolean isWindowsClientLoginedTurnOnNotice = false;
	private long mAsyncGroupLastTime;
	private long mConversationLastMagTime;
	private boolean mNeedCheckTraffic;
	private double mOaTrackLatitude;
	private double mOaTrackLongitude;
    private boolean isWorkspaceApiReturnMail = true;
    private String oldOABindEmail;
    private int workspaceType;
    private String workspaceUrl;
    private String workspaceToken;
    private int workspaceExpire;
    private String workspacePassword;
    private boolean isWorkspacePswError = false;
    private long workspaceTokenResponseTime;
    private int accountAuthStatus;
    private boolean isResendAuthMail;
    private boolean adConversationOpen;
    private String adConversationUrl;
    private int adConversationCategory;
    private String adConversationTs;
    private boolean serverConfigAmbTabOpen;
    private boolean isAmbUser;
    private String ambUrl;
    private String advertiseTabUrl;

    private boolean permissionNotice;
	private boolean permissionGroup;
    private boolean permissionImage;
    private boolean permissionSend;
	private boolean permissionExternal; // 外部邮件
    private boolean permissionFile;
    private boolean permissionLogin;
    private boolean isDBContactPinYinUpdate;

	/**
	 * Needed by save to reach AccountManager when allocating an account number.
	 */
	private Context mContext;



	/**
	 * Key prefix uuid + "." from getBaseKeyCharacter; every read and write goes through it, so it
	 * must be recomputed whenever uuid changes, as setUuid does.
	 */
	private String baseAccountKeyCharacter;
    
    /**
     * Loads a stored account; the prefix has to be set before loadAccount because that method
     * builds each key from it.
     */
    protected Account(Context context, cn.lormerel.ares.framework.db.preferences.Storage preferencesStorage, String uuid) {
    	mPreferencesStorage = preferencesStorage;
    	mContext = context;
        this.uuid = uuid;
        this.baseAccountKeyCharacter = getBaseKeyCharacter();
       
        loadAccount();
    }

    /**
     * Creates an account that is not yet in storage: the uuid is the MD5 of the email from
     * Md5Utils, no field is read, and the number -1 tells save to allocate one.
     */
    public Account(final Context context,String emailString) {
		mPreferencesStorage = PreferencesDBOpenHelper.getInstance(context).getStorage();
		mContext = context;
        this.uuid = Md5Utils.getMd5(emailString);
        this.baseAccountKeyCharacter = getBaseKeyCharacter();
		this.email = emailString;
		this.mAccountNumber = -1;
    }

	private String getBaseKeyCharacter(){
		return uuid + ".";
	}
    
    
	private cn.lormerel.ares.framework.db.preferences.Storage mPreferencesStorage;
    /**
     * Reads each persisted field with its own default, so a missing key yields that default; e.g.
     * no stored auth status gives 0 and no stored conversation timestamp gives "0". mFirstLogin is
     * not read because nothing stores it.
     */
    private synchronized void loadAccount() {
		mCompany = mPreferencesStorage.getString(baseAccountKeyCharacter + ACCOUNT_COMPANY, "");
		mDep = mPreferencesStorage.getString(baseAccountKeyCharacter + ACCOUNT_DEP, "");
		mTitle = mPreferencesStorage.getString(baseAccountKeyCharacter + ACCOUNT_TITLE, "");
		email = mPreferencesStorage.getString(baseAccountKeyCharacter + ACCOUNT_EMAIL, null);
        isWorkspaceApiReturnMail = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ACCOUNT_IS_WORKSAPCE_API_RETURN_MAIL, true);
		// When no password is stored, the empty string is passed to AESUtil.decrypt and its result
		// is kept as the password.
		password = AESUtil.decrypt(mPreferencesStorage.getString(baseAccountKeyCharacter + ACCOUNT_PASSWORD, ""), LOCALKEYCODE);
		mAuthCode = mPreferencesStorage.getString(baseAccountKeyCharacter + ACCOUNT_AUTH_CODE, null);
		nickName = mPreferencesStorage.getString(baseAccountKeyCharacter + ACCOUNT_NICK_NAME,"");
		avatar = mPreferencesStorage.getString(baseAccountKeyCharacter + ACCOUNT_AVATAR, "");
		mAccountNumber = mPreferencesStorage.getInt(baseAccountKeyCharacter + ACCOUNT_NUMBER, 0);
		isHideAccount = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ACCOUNT_IS_HIDE_ACCOUNT, false);
		isAuthenticated = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ACCOUNT_IS_AUTHENTICATED, true);
		isMailUser = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ACCOUNT_IS_MAIL_USER, true);
		is35User = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ACCOUNT_IS_35_USER, false);
		isShowWorkspace = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + IS_SHOW_WORKSPACE, true);
		localConfigAmb = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + IS_SHOW_AD_TAB, true);
		isReceiveNewNotify = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ACCOUNT_IS_RECEIVE_NEW_NOTIFY, false);
		isReceiveOaNewNotify = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + IS_RECEIVE_NEW_OA_NOTIFY, false);
		showSendMailErrorHint = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + SHOW_SEND_MAIL_ERROR_HINT, true);
		isChatNotify = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ACCOUNT_IS_NEW_CHAT_NOTIFY, true);
		isMailNotify = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ACCOUNT_IS_NEW_MAIL_NOTIFY, true);
		isOaNotify = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ACCOUNT_IS_NEW_OA_NOTIFY, true);
		isNo35MailPushPrompt = mPreferencesStorage.getBoolean(baseAccountKeyCharacter +  NO_35MAIL_PUSH_PROMPT, true);
		mAsyncGroupLastTime = mPreferencesStorage.getLong(baseAccountKeyCharacter +  ASYNC_GROUP_LAST_TIME, 0);
		isSoundPlayWithSpeakerphoneOn = mPreferencesStorage.getBoolean(baseAccountKeyCharacter +  SOUND_PLAY_WITH_SPEAKER_PHONE_ON, true);
		isWindowsClientLogined = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + WINDOWS_CLIENT_LOGINED, false);
		isWindowsClientLoginedTurnOnNotice = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + WINDOWS_CLIENT_LOGINED_TURN_ON_NOTICE, false);
		mConversationLastMagTime = mPreferencesStorage.getLong(baseAccountKeyCharacter + CONVERSATION_LAST_MSG_TIME, 0);
		// The Storage double is boxed and unboxed again; a missing key yields 0.
		mOaTrackLatitude = Double.valueOf(mPreferencesStorage.getDouble(baseAccountKeyCharacter + ACCOUNT_TRACK_LATITUDE, 0));
		mOaTrackLongitude = Double.valueOf(mPreferencesStorage.getDouble(baseAccountKeyCharacter + ACCOUNT_TRACK_LONGITUDE, 0));
		mIntegral = mPreferencesStorage.getInt(baseAccountKeyCharacter + ACCOUNT_INTEGRAL, 0);

		mNeedCheckTraffic = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ACCOUNT_NEED_CHECK_TRAFFIC_EVENT, true);
		oldOABindEmail = mPreferencesStorage.getString(baseAccountKeyCharacter + OA_BIND_EMAIL, null);
		workspaceType = mPreferencesStorage.getInt(baseAccountKeyCharacter + WORKSPACE_TYPE, WORKSPACE_TYPE_GONE);
		workspaceUrl = mPreferencesStorage.getString(baseAccountKeyCharacter + WORKSPACE_URL, null);
		workspaceToken = mPreferencesStorage.getString(baseAccountKeyCharacter + WORKSPACE_TOKEN, null);
		workspaceExpire = mPreferencesStorage.getInt(baseAccountKeyCharacter + WORKSPACE_EXPIRE, 0);
		workspacePassword = mPreferencesStorage.getString(baseAccountKeyCharacter + WORKSPACE_PASSWORD, null);
		isWorkspacePswError = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + WORKSPACE_IS_PASSWORD_ERROR, false);
		workspaceTokenResponseTime = mPreferencesStorage.getLong(baseAccountKeyCharacter + WORKSPACE_TOKEN_RESPONSE_TIME, 0);
		accountAuthStatus = mPreferencesStorage.getInt(baseAccountKeyCharacter + ACCOUNT_AUTH_STATUS, 0);
		isResendAuthMail = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + RESEND_AUTH_MAIL, false);
		adConversationOpen = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ADVERTISE_SETTING_CONVERSATION_OPEN, false);
		adConversationUrl = mPreferencesStorage.getString(baseAccountKeyCharacter + ADVERTISE_SETTING_CONVERSATION_URL, "");
		adConversationCategory = mPreferencesStorage.getInt(baseAccountKeyCharacter + ADVERTISE_SETTING_CONVERSATION_CATEGORY, 0);
		adConversationTs = mPreferencesStorage.getString(baseAccountKeyCharacter + ADVERTISE_SETTING_CONVERSATION_TIMESTAMP, "0");
		serverConfigAmbTabOpen = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ADVERTISE_SETTING_TAB_OPEN, true);
		isAmbUser = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + ADVERTISE_SETTING_TAB_IS_AMB, false);
		ambUrl = mPreferencesStorage.getString(baseAccountKeyCharacter + ADVERTISE_SETTING_TAB_AMB_URL, "");
		advertiseTabUrl = mPreferencesStorage.getString(baseAccountKeyCharacter + ADVERTISE_SETTING_TAB_ADVERTISE_URL, "");

		// Permission flags default to true when nothing has been stored for them.
		permissionNotice = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + PERMISSION_NOTICE, true);
		permissionGroup = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + PERMISSION_GROUP, true);
		permissionImage = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + PERMISSION_IMAGE, true);
		permissionSend = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + PERMISSION_SEND, true);
		permissionExternal = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + PERMISSION_EXTERNAL, true);
		permissionFile = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + PERMISSION_FILE, true);
		permissionLogin = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + PERMISSION_LOGIN, true);
		// The key constant for this flag is declared near the end of the class.
		isDBContactPinYinUpdate = mPreferencesStorage.getBoolean(baseAccountKeyCharacter + DB_IS_CONTACT_PINYIN_UPDATE,false);
    }

    /**
     * 是否支持服务端下发"AMB"
     *
     * @return
     */
    public boolean isServerConfigAmbTabOpen() {
        return serverConfigAmbTabOpen;
    }

    /**
     * Like most setters below, this updates the field and commits the single value at once, so no
     * later save call is needed for it.
     */
    public void setServerConfigAmbTabOpen(boolean serverConfigAmbTabOpen) {
        this.serverConfigAmbTabOpen = serverConfigAmbTabOpen;
        savePreferences(ADVERTISE_SETTING_TAB_OPEN, this.serverConfigAmbTabOpen);
    }

    /**
     * 是否为AMB用户
     *
     * @return
     */
    public boolean isAmbUser() {
        return isAmbUser;
    }

    public void setAmbUser(boolean ambUser) {
        isAmbUser = ambUser;
        savePreferences(ADVERTISE_SETTING_TAB_IS_AMB, isAmbUser);
    }


    public String getAmbUrl() {
        return ambUrl;
    }

    public void setAmbUrl(String ambUrl) {
        this.ambUrl = ambUrl;
        savePreferences(ADVERTISE_SETTING_TAB_AMB_URL, this.ambUrl);
    }

    public String getAdvertiseTabUrl() {
        return advertiseTabUrl;
    }

    public void setAdvertiseTabUrl(String advertiseTabUrl) {
        this.advertiseTabUrl = advertiseTabUrl;
        savePreferences(ADVERTISE_SETTING_TAB_ADVERTISE_URL, this.advertiseTabUrl);
    }

    /**
     * 广告时间戳
     *
     * @return
     */
    public String getAdConversationTimestamp() {
        return adConversationTs;
    }

    public void setAdConversationTimestamp(String adConversationTs) {
        this.adConversationTs = adConversationTs;
        savePreferences(ADVERTISE_SETTING_CONVERSATION_TIMESTAMP, this.adConversationTs);
    }

    /**
     * 广告会话分类
     *
     * @return
     */
    public int getAdConversationCategory() {
        return adConversationCategory;
    }

    public void setAdConversationCategory(int adConversationCategory) {
        this.adConversationCategory = adConversationCategory;
        savePreferences(ADVERTISE_SETTING_CONVERSATION_CATEGORY, this.adConversationCategory);
    }

    /**
     * 广告会话中的URL
     *
     * @return
     */
    public String getAdConversationUrl() {
        return adConversationUrl;
    }

    public void setAdConversationUrl(String adConversationUrl) {
        this.adConversationUrl = adConversationUrl;
        savePreferences(ADVERTISE_SETTING_CONVERSATION_URL, this.adConversationUrl);
    }

    /**
     * 是否支持广告会话开启
     *
     * @return
     */
    public boolean getAdConversationOpen() {
        return adConversationOpen;
    }

    public void setAdConversationOpen(boolean adConversationOpen) {
        this.adConversationOpen = adConversationOpen;
        savePreferences(ADVERTISE_SETTING_CONVERSATION_OPEN, this.adConversationOpen);
    }

    /**
     * Registers the account on first use and writes the fields whose setters keep changes in
     * memory only; after setEmail, setPassword, setAuthCode or setHideAccount this call is what
     * stores the change, otherwise a reload returns the old values.
     */
    public synchronized void save() {
		StorageEditor editor = mPreferencesStorage.edit();
		// Registration test is a substring check on the comma-joined list; an account already
		// listed keeps its current number and is not appended again.
		if(!mPreferencesStorage.getString("accountUuids","").contains(uuid)) {
			List<Account> accounts = AccountManager.getInstance(mContext).getAccounts();
			int[] accountNumbers = new int[accounts.size()];
			for (int i = 0; i < accounts.size(); i++) {
				accountNumbers[i] = accounts.get(i).getAccountNumber();
			}

			Arrays.sort(accountNumbers);
			// Walks the sorted numbers of all known accounts from the current number (-1 for a new
			// account): each number at most one above the current one becomes current, the first
			// larger gap stops the loop, and the result is one higher. With [0, 1, 3]: 0 then 1
			// are taken, 3 > 2 breaks, final number 2; with no accounts the result is 0;
			// duplicates such as [0, 0, 1] give 2.
			for (int accountNumber : accountNumbers) {
				if (accountNumber > this.mAccountNumber+1) {
					break;
				}
				this.mAccountNumber = accountNumber;
			}
			this.mAccountNumber++;

			String accountUuids = mPreferencesStorage.getString("accountUuids", "");
			// Adds a comma only when the list already has entries, so "" becomes "u2" and "u1"
			// becomes "u1,u2".
			accountUuids += (accountUuids.length() != 0 ? "," : "") + uuid;
			editor.putString("accountUuids", accountUuids);
		}

			editor.putString(baseAccountKeyCharacter + ACCOUNT_EMAIL, email);
			editor.putString(baseAccountKeyCharacter + ACCOUNT_PASSWORD, AESUtil.encrypt(password, LOCALKEYCODE));
			editor.putString(baseAccountKeyCharacter + ACCOUNT_AUTH_CODE, mAuthCode);
			// An empty nickname is replaced by the email prefix from the project's own StringUtils
			// before writing, and the field keeps that value afterwards; the emptiness test uses
			// the commons-lang3 StringUtils.
			if (StringUtils.isEmpty(nickName)){
				nickName = cn.lormerel.ares.framework.util.StringUtils.getEmailPrefix(email);
			}
			editor.putString(baseAccountKeyCharacter + ACCOUNT_NICK_NAME, nickName);
			editor.putString(baseAccountKeyCharacter + ACCOUNT_AVATAR, avatar);
			editor.putInt(baseAccountKeyCharacter + ACCOUNT_NUMBER, this.mAccountNumber);
			editor.putBoolean(baseAccountKeyCharacter + ACCOUNT_IS_HIDE_ACCOUNT, isHideAccount);
			editor.putString(baseAccountKeyCharacter + ACCOUNT_COMPANY, mCompany);
			editor.putString(baseAccountKeyCharacter + ACCOUNT_DEP, mDep);
			editor.putString(baseAccountKeyCharacter + ACCOUNT_TITLE, mTitle);
			editor.putBoolean(baseAccountKeyCharacter + IS_SHOW_WORKSPACE, isShowWorkspace);
			editor.putBoolean(baseAccountKeyCharacter + IS_SHOW_AD_TAB, localConfigAmb);

			// All puts above go out in this one commit.
			editor.commit();
    }

	/**
	 * Unregisters the account: drops its uuid from "accountUuids" and hands the key prefix to
	 * removeAll so the per-account entries go in the same commit.
	 */
	protected synchronized void delete() {
		StorageEditor editor = mPreferencesStorage.edit();
	
		String[] uuids = mPreferencesStorage.getString("accountUuids", "").split(",");
		List<String> newUuids = new ArrayList<String>(uuids.length);
		for (String uuid : uuids) {
			// The loop variable shadows the field, so the account's own uuid must be read as
			// this.uuid here.
			if (!uuid.equals(this.uuid)) {
				newUuids.add(uuid);
			}
		}
		// The list is rewritten only when at least one entry matched, e.g. "u1,u2,u3" without u2
		// becomes "u1,u3" joined by Utility.combine.
		if (newUuids.size() < uuids.length) {
			String accountUuids = Utility.combine(newUuids.toArray(), ',');
			editor.putString("accountUuids", accountUuids);
		}

		editor.removeAll(baseAccountKeyCharacter);
		editor.commit();
    }

    /**
     * Prefixes the key and commits it alone; setters that call this twice, such as
     * setOldOABindEmail and updateOATrackLatLon, therefore make two separate commits.
     */
    public synchronized void savePreferences(String key, Object value) {
		StorageEditor editor = mPreferencesStorage.edit();
		editor.putObject(baseAccountKeyCharacter + key, value);
		editor.commit();
    }

	/**
	 * Writes several values in one commit; a null map does nothing, and entries with a null key or
	 * null value are skipped rather than stored.
	 */
	public synchronized void savePreferencesMap(Map<String, ?> map) {
		if (map != null) {
			StorageEditor editor = mPreferencesStorage.edit();
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (key == null || value == null) {
					continue;
				}
				editor.putObject(baseAccountKeyCharacter + key, value);
			}
			editor.commit();
		}
	}

	/**
	 * Removes one per-account key, given without the prefix.
	 */
	public synchronized void deletePreferences(String key) {
		StorageEditor editor = mPreferencesStorage.edit();
		editor.remove(baseAccountKeyCharacter + key);
		editor.commit();
    }

	/**
	 * Removes several per-account keys in one commit; a null list does nothing and null keys are
	 * skipped.
	 */
	public synchronized void deletePreferencesMap(List<String> keys) {
		if (keys != null) {
			StorageEditor editor = mPreferencesStorage.edit();
			for (String key : keys) {
				if (key == null) {
					continue;
				}
				editor.remove(baseAccountKeyCharacter + key);
			}
			editor.commit();
		}
	}

	/**
	 * Only the runtime type of value picks the reader; its content is ignored. Defaults are "" for
	 * String, false for Boolean, -1 for Integer and -1 for Long, and any other type, e.g. Double,
	 * returns null, so getPreferences("", "tab_order") reads a string that is "" when missing.
	 */
	public synchronized Object getPreferences(Object value, String key) {
		Object retValue = null;
		String fullKey = baseAccountKeyCharacter + key;
		if (value instanceof String) {
			retValue = mPreferencesStorage.getString(fullKey, "");
		} else if (value instanceof Boolean) {
			retValue = mPreferencesStorage.getBoolean(fullKey, false);
		} else if (value instanceof Integer) {
			retValue = mPreferencesStorage.getInt(fullKey, -1);
		} else if (value instanceof Long) {
			retValue = mPreferencesStorage.getLong(fullKey, -1);
		}
		return retValue;
    }

	/**
	 * A null defaultValue falls back to the two-argument defaults above; otherwise defaultValue is
	 * cast to the same type as value, so a mismatch such as value Integer with default Long throws
	 * ClassCastException.
	 */
	public synchronized Object getPreferences(Object value, String key, Object defaultValue) {
		Object retValue = null;
		if (defaultValue == null) {
			return getPreferences(value, key);
		}
		String fullKey = baseAccountKeyCharacter + key;
		if (value instanceof String) {
			retValue = mPreferencesStorage.getString(fullKey, (String)defaultValue);
		} else if (value instanceof Boolean) {
			retValue = mPreferencesStorage.getBoolean(fullKey, (Boolean)defaultValue);
		} else if (value instanceof Integer) {
			retValue = mPreferencesStorage.getInt(fullKey, (Integer)defaultValue);
		} else if (value instanceof Long) {
			retValue = mPreferencesStorage.getLong(fullKey, (Long)defaultValue);
		}
		return retValue;
	}


    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * Redirects later reads and writes to the new prefix; values stored under the old uuid stay
     * there and the fields are not reloaded.
     */
    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
        this.baseAccountKeyCharacter = getBaseKeyCharacter();
    }

    @Override
    public String getEmail() {
        return email;
    }

    /**
     * Kept in memory only and does not change the uuid; save writes it.
     */
    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getPassword() {
		return password;
	}

    /**
     * Kept in memory in plain form; save encrypts it before writing.
     */
    @Override
    public void setPassword(String password) {
		this.password = password;
    }

	public String getAuthCode() {
		return mAuthCode;
	}

	/**
	 * Kept in memory only; save writes it.
	 */
	public void setAuthCode(String authCode) {
		mAuthCode = authCode;
	}

	public int getAccountNumber() {
		return mAccountNumber;
	}

	public boolean isHideAccount() {
		return isHideAccount;
	}

	/**
	 * Kept in memory only; save writes it.
	 */
	public void setHideAccount(boolean hideAccount) {
		isHideAccount = hideAccount;
	}

	@Override
	public String getNickName() {
		return nickName;
	}

	/**
	 * Persisted immediately, unlike email and password.
	 */
	@Override
	public void setNickName(String nickName) {
		this.nickName = nickName;
		savePreferences(ACCOUNT_NICK_NAME,nickName);
	}
	@Override
	public String getAvatar(){
		// Returns the stored avatar with "_small" appended, e.g. "abc" gives "abc_small", and null
		// when the avatar is null, empty or whitespace.
		return !StringUtils.isBlank(avatar)?avatar+"_small":null;
	}

	@Override
	public void setAvatar(String avatar){
		this.avatar = avatar;
		savePreferences(ACCOUNT_AVATAR,avatar);
	}

	public String getCompany() {
		return mCompany;
	}

	public void setCompany(String company) {
		mCompany = company;
		savePreferences(ACCOUNT_COMPANY, mCompany);
	}

	public String getDep() {
		return mDep;
	}

	public void setDep(String dep) {
		mDep = dep;
		savePreferences(ACCOUNT_DEP, mDep);
	}
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
		savePreferences(ACCOUNT_TITLE, mTitle);
	}

	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		isAuthenticated = authenticated;
		savePreferences(ACCOUNT_IS_AUTHENTICATED, isAuthenticated);
	}
	public boolean isUseable(){
		// Mail accounts are usable when authenticated; other accounts are usable unless the
		// workspace password was marked wrong.
		return isMailUser()?isAuthenticated():!isWorkspacePswError();
	}

	public boolean isMailUser() {
		return isMailUser;
	}

	public void setMailUser(boolean isMailUser) {
		this.isMailUser = isMailUser;
		savePreferences(ACCOUNT_IS_MAIL_USER, isMailUser);
	}
	public boolean is35User() {
		return is35User;
	}

	public void set35User(boolean is35User) {
		this.is35User = is35User;
		savePreferences(ACCOUNT_IS_35_USER, is35User);
	}
	public boolean isShowWorkspace() {
		return isShowWorkspace;
	}

	public void setShowWorkspace(boolean showWorkspace) {
		isShowWorkspace = showWorkspace;
		savePreferences(IS_SHOW_WORKSPACE, isShowWorkspace);
	}
	/**
	 * 本地配置是否显示AMB
	 * @return
	 */
	public boolean isLocalConfigAmb() {
		return localConfigAmb;
	}

	public void setLocalConfigAmb(boolean localConfigAmb) {
		this.localConfigAmb = localConfigAmb;
		savePreferences(IS_SHOW_AD_TAB, localConfigAmb);
	}

	public int getIntegral() {
		return mIntegral;
	}

	public void setIntegral(int integral) {
		this.mIntegral = integral;
		savePreferences(ACCOUNT_INTEGRAL, mIntegral);
	}

	public boolean isReceiveNewNotify() {
		return isReceiveNewNotify;
	}

	public void setReceiveNewNotify(boolean isReceiveNewNotify) {

		this.isReceiveNewNotify = isReceiveNewNotify;
        savePreferences(ACCOUNT_IS_RECEIVE_NEW_NOTIFY,isReceiveNewNotify);
	}

    public boolean isReceiveOaNewNotify() {
        return isReceiveOaNewNotify;
    }

    public void setReceiveOaNewNotify(boolean isReceiveOaNewNotify) {

        this.isReceiveOaNewNotify = isReceiveOaNewNotify;
        savePreferences(IS_RECEIVE_NEW_OA_NOTIFY,isReceiveOaNewNotify);
    }

	public boolean showSendMailErrorHint() {
		return showSendMailErrorHint;
	}

	public void setShowSendMailErrorHint(boolean showSendMailErrorHint) {
		this.showSendMailErrorHint = showSendMailErrorHint;
		savePreferences(SHOW_SEND_MAIL_ERROR_HINT, showSendMailErrorHint);
	}

	/**
	 * Not stored, so it is false on every newly created instance.
	 */
	private boolean mFirstLogin = false;
	public boolean isFirstLogin() {
		return mFirstLogin;
	}

	/**
	 * Posts this Account itself to the default EventBus, and only when the flag is set to true;
	 * setting false posts nothing.
	 */
	public void setIsFirstLogin(boolean isfirst) {
		mFirstLogin = isfirst;

        if(isfirst ){
			EventBus.getDefault().post(this);
        }
	}

	public boolean isChatNotify() {
		return isChatNotify;
	}

	public void setChatNotify(boolean isChatNotify) {
		this.isChatNotify = isChatNotify;
		savePreferences(ACCOUNT_IS_NEW_CHAT_NOTIFY, isChatNotify);
	}

	public boolean isMailNotify() {
		return isMailNotify;
	}

	public void setMailNotify(boolean isMailNotify) {
		this.isMailNotify = isMailNotify;
		savePreferences(ACCOUNT_IS_NEW_MAIL_NOTIFY, isMailNotify);
	}

	public boolean isOaNotify() {
		return isOaNotify;
	}

	public void setOaNotify(boolean isOaNotify) {
		this.isOaNotify = isOaNotify;
		savePreferences(ACCOUNT_IS_NEW_OA_NOTIFY, isOaNotify);
	}

	public boolean isSoundPlayWithSpeakerphoneOn() {
		return isSoundPlayWithSpeakerphoneOn;
	}

	public void setSoundPlayWithSpeakerphoneOn(boolean soundPlayWithSpeakerphoneOn) {
		isSoundPlayWithSpeakerphoneOn = soundPlayWithSpeakerphoneOn;
		savePreferences(SOUND_PLAY_WITH_SPEAKER_PHONE_ON, isSoundPlayWithSpeakerphoneOn);
	}

	public boolean isWindowsClientLogined() {
		return isWindowsClientLogined;
	}

	public void setWindowsClientLogined(boolean windowsClientLogined) {
		isWindowsClientLogined = windowsClientLogined;
		savePreferences(WINDOWS_CLIENT_LOGINED, isWindowsClientLogined);
	}

	public boolean isWindowsClientLoginedTurnOnNotice() {
		return isWindowsClientLoginedTurnOnNotice;
	}

	public void setWindowsClientLoginedTurnOnNotice(boolean windowsClientLoginedTurnOnNotice) {
		isWindowsClientLoginedTurnOnNotice = windowsClientLoginedTurnOnNotice;
		savePreferences(WINDOWS_CLIENT_LOGINED_TURN_ON_NOTICE, isWindowsClientLoginedTurnOnNotice);
	}

	public boolean isNo35MailPushPrompt() {
		return isNo35MailPushPrompt;
	}

	public void setNo35MailPushPrompt(boolean isNo35MailPushPrompt) {
		this.isNo35MailPushPrompt = isNo35MailPushPrompt;
		savePreferences(NO_35MAIL_PUSH_PROMPT, isNo35MailPushPrompt);
	}

	public long getAsyncGroupLastTime() {
		return mAsyncGroupLastTime;
	}

	public void setAsyncGroupLastTime(long asyncGroupLastTime) {
		mAsyncGroupLastTime = asyncGroupLastTime;
		savePreferences(ASYNC_GROUP_LAST_TIME, asyncGroupLastTime);
	}

	public void setConversationLastMagTime(long time) {
		mConversationLastMagTime = time;
		savePreferences(CONVERSATION_LAST_MSG_TIME, mConversationLastMagTime);
	}

	public long getConversationLastMagTime() {
		return mConversationLastMagTime;
	}
	public boolean isNeedCheckTrafficEvent() {
		return mNeedCheckTraffic;
	}

	public void setNeedCheckTrafficEvent(boolean mNeedCheckTraffic) {
		this.mNeedCheckTraffic = mNeedCheckTraffic;
		savePreferences(ACCOUNT_NEED_CHECK_TRAFFIC_EVENT, this.mNeedCheckTraffic);
	}
	/**
	 * The two coordinate setters are private, so this is the only way to change them; each
	 * coordinate commits separately while the instance lock is held.
	 */
	public synchronized void updateOATrackLatLon(double modifyLatitude,double modifyLongitude) {
		setOaTrackLatitude(modifyLatitude);
		setOaTrackLongitude(modifyLongitude);
    }

	public double getOaTrackLatitude() {
		return mOaTrackLatitude;
	}

	private void setOaTrackLatitude(double latitude) {
		this.mOaTrackLatitude = latitude;
		savePreferences(ACCOUNT_TRACK_LATITUDE, mOaTrackLatitude);
	}

	public double getOaTrackLongitude() {
		return mOaTrackLongitude;
	}

	private void setOaTrackLongitude(double longitude) {
		this.mOaTrackLongitude = longitude;
		savePreferences(ACCOUNT_TRACK_LONGITUDE, mOaTrackLongitude);
	}

	public boolean isWorkspaceApiReturnMail() {
		return isWorkspaceApiReturnMail;
	}

	public void setWorkspaceApiReturnMail(boolean isAccountApiReturnMail) {
		this.isWorkspaceApiReturnMail = isAccountApiReturnMail;
		savePreferences(ACCOUNT_IS_WORKSAPCE_API_RETURN_MAIL, this.isWorkspaceApiReturnMail);
	}

	public int getWorkspaceType() {
		return workspaceType;
	}

	public void setWorkspaceType(int workspaceType) {
		this.workspaceType = workspaceType;
		savePreferences(WORKSPACE_TYPE, workspaceType);
	}

	public String getWorkspaceUrl() {
		return workspaceUrl;
	}

	public void setWorkspaceUrl(String workspaceUrl) {
		this.workspaceUrl = workspaceUrl;
		savePreferences(WORKSPACE_URL, workspaceUrl);
	}

	public String getWorkspaceToken() {
		return workspaceToken;
	}

	public void setWorkspaceToken(String workspaceToken) {
		this.workspaceToken = workspaceToken;
		savePreferences(WORKSPACE_TOKEN,workspaceToken);
	}

	public int getWorkspaceExpire() {
		return workspaceExpire;
	}

	public void setWorkspaceExpire(int workspaceExpire) {
		this.workspaceExpire = workspaceExpire;
		savePreferences(WORKSPACE_EXPIRE, workspaceExpire);
	}

	public boolean isWorkspacePswError() {
		return isWorkspacePswError;
	}

	/**
	 * Read by isUseable for accounts that are not mail users.
	 */
	public void setWorkspacePswError(boolean workspacePswError) {
		isWorkspacePswError = workspacePswError;
		savePreferences(Account.WORKSPACE_IS_PASSWORD_ERROR, workspacePswError);
	}

	public long getWorkspaceTokenResponseTime() {
		return workspaceTokenResponseTime;
	}

	public void setWorkspaceTokenResponseTime(long time) {
		workspaceTokenResponseTime = time;
		savePreferences(WORKSPACE_TOKEN_RESPONSE_TIME, workspaceTokenResponseTime);
	}


	public int getAccountAuthStatus() {
		return accountAuthStatus;
	}

	public void setAccountAuthStatus(int accountAuthStatus) {
		this.accountAuthStatus = accountAuthStatus;
		savePreferences(ACCOUNT_AUTH_STATUS, accountAuthStatus);
	}

	public boolean isResendAuthMail() {
		return isResendAuthMail;
	}

	public void setResendAuthMail(boolean isResendAuthMail) {
		this.isResendAuthMail = isResendAuthMail;
		savePreferences(RESEND_AUTH_MAIL, isResendAuthMail);
	}

	/**
	 * Unknown keys return false; known keys return the field loaded in loadAccount, which defaults
	 * to true.
	 */
	public boolean getPermission(String key) {
		boolean result = false;
		switch (key) {
			case PERMISSION_NOTICE:
				result = permissionNotice;
				break;
			case PERMISSION_GROUP:
				result = permissionGroup;
				break;
			case PERMISSION_IMAGE:
				result = permissionImage;
				break;
			case PERMISSION_SEND:
				result = permissionSend;
				break;
			case PERMISSION_EXTERNAL:
				result = permissionExternal;
				break;
			case PERMISSION_FILE:
				result = permissionFile;
				break;
			case PERMISSION_LOGIN:
				result = permissionLogin;
				break;
		}
		return result;
	}

	/**
	 * Only value 1 grants the permission; 0, 2 or -1 all give false. A key is first mapped to an
	 * index and the index picks the field; an unknown key changes no field but the value is still
	 * stored under that key.
	 */
	public void setPermission(String key, int value) {
		boolean result = value == 1 ? true : false;
		int i = -1;
		switch (key) {
			case PERMISSION_NOTICE:
				i = 0;
				break;
			case PERMISSION_GROUP:
				i = 1;
				break;
			case PERMISSION_IMAGE:
				i = 2;
				break;
			case PERMISSION_SEND:
				i = 3;
				break;
			case PERMISSION_EXTERNAL:
				i = 4;
				break;
			case PERMISSION_FILE:
				i = 5;
				break;
			case PERMISSION_LOGIN:
				i = 6;
				break;
		}
		switch (i) {
			case 0:
				permissionNotice = result;
				break;
			case 1:
				permissionGroup = result;
				break;
			case 2:
				permissionImage = result;
				break;
			case 3:
				permissionSend = result;
				break;
			case 4:
				permissionExternal = result;
				break;
			case 5:
				permissionFile = result;
				break;
			case 6:
				permissionLogin = result;
				break;
		}
		savePreferences(key,result);
	}

	/**
	 * 判断是否是免费的邮箱
	 * @return
	 */
	public boolean isFreePersonalMailAccount(){

		// Delegates the check to FreePersonalMailDomain.in using the stored email.
		return FreePersonalMailDomain.in(getEmail());
	}
	/**
	 * 从isMailUser取值
	 * @return true 邮件业务可用；false，邮件业务不可用
	 */
	public boolean getMailAbility() {
		// Same result as isMailUser; the tab order code below uses it to decide whether the mail
		// tag belongs.
		return isMailUser();
	}

	private String getDefaultTabMenuOrder() {
		// Default orders without the workspace tag, with the mail tag only when mail is available.
		return getMailAbility() ? "amds" : "mds";
	}

	private String getDefaultTabMenuOrderWithWorkSpace() {
		// Fallback order used when no usable order is stored, e.g. "amwds" for a mail user and
		// "mwds" otherwise.
		return getMailAbility() ? "amwds" : "mwds";
	}


	/**
	 * Normalizes the stored tab order on each call: removes the contact tag, substitutes a default
	 * when empty, then adds or removes the workspace, mail and advertising tags to match the
	 * current flags. It may write workspace_index and ad_index as side effects, but the resulting
	 * order is not saved here.
	 */
	public String getMainTabMenuShowOrder() {

		// The String branch of getPreferences yields "" when no order is stored.
		String retOrder = (String) getPreferences("", PREFERENCE_KEY_TAB_ORDER);

		// Any contact tag is stripped from stored orders.
		if (retOrder.contains("c")) {//去除联系人
			retOrder = retOrder.replace("c", "");
		}
		if (StringUtils.isEmpty(retOrder)) {
			// The default is applied after the contact tag is removed, so an order that was only
			// "c" also falls back here.
			retOrder = getDefaultTabMenuOrderWithWorkSpace();
		}
		if (retOrder.contains("w")) {
			//配置中有工作台,但现在不显示.记录位置后清除
			if (!isShowWorkspace()) {
				// Records where the workspace tag sat before removing it, e.g. "amwds" stores 2
				// and becomes "amds".
				savePreferences(PREFERENCE_KEY_WORKSPACE_INDEX, retOrder.indexOf("w"));
				retOrder = retOrder.replace("w", "");
			}
		} else {
			//可能是之前的页面配置中没有工作台信息,这里扩展一下
			if (isShowWorkspace() && !retOrder.contains("w")) {
				StringBuffer sb = new StringBuffer(retOrder);
				//插入到倒数第二,我的前面
				sb.insert(retOrder.length() - 1, "w");
				retOrder = sb.toString();
			}
		}

		// The mail tag is dropped when mail is unavailable and prepended when it is available but
		// missing, e.g. "mwds" becomes "amwds".
		if (retOrder.contains("a") && !getMailAbility()) {
			//有配置邮件,不可用.清除
			retOrder = retOrder.replace("a", "");
		} else if (!retOrder.contains("a") && getMailAbility()) {
			//没有配置邮件,可用.添加
			retOrder = "a" + retOrder;
		}

		if (showAdvertiseTab()) {
			if (!retOrder.contains(String.valueOf(AdTAG))) //原本没有"d"，尝试添加
			{
				// Passing 1 selects the Integer reader, whose default is -1, so a missing index
				// falls back below.
				int index = (int) getPreferences(1, PREFERENCE_KEY_AD_INDEX);

				if (index < 0 || index > retOrder.length()) {
					// Fallback puts the tag just past the middle, e.g. "amws" (length 4) gets "d"
					// at index 3 and becomes "amwds"; an index equal to the length is kept and
					// appends at the end.
					index = retOrder.length() / 2 + 1;
				}

				StringBuilder tempRetOrder = new StringBuilder();

				for (int i = 0; i < retOrder.length(); i++) {
					tempRetOrder.append(retOrder.charAt(i));
				}
				tempRetOrder.insert(index, AdTAG);
				retOrder = tempRetOrder.toString();

			}

		} else {
			//不显示广告tab,记录位置后清除
			if (retOrder.contains(String.valueOf(AdTAG))) {
				// Stores the position of the advertising tag before removing it, so a later call
				// can put it back at the same place.
				savePreferences(PREFERENCE_KEY_AD_INDEX, retOrder.indexOf("d"));
				retOrder = retOrder.replace(String.valueOf(AdTAG), "");

			}

		}
		return retOrder;
	}

	/**
	 * Used through savePreferences and getPreferences, so these keys are also stored under the
	 * account prefix.
	 */
	private final static String PREFERENCE_KEY_TAB_ORDER = "tab_order";

	private final static String PREFERENCE_KEY_WORKSPACE_INDEX = "workspace_index";
	private final static String PREFERENCE_KEY_AD_INDEX = "ad_index";

	/**
	 * 是否在主页部展示advertisement Tab
	 *
	 * @return
	 */
	public boolean showAdvertiseTab() {
		// The advertising tab needs all three: the user is an AMB user, the local setting allows
		// it and the server switch is on.
		return isAmbUser() && isLocalConfigAmb() && isServerConfigAmbTabOpen();
	}

	public boolean showAdvertiseConversation() {
		// Same as the tab check except that the server's conversation switch replaces the tab
		// switch.
		return isAmbUser() && isLocalConfigAmb() && getAdConversationOpen();
	}


	public String getOldOABindEmail() {
		return oldOABindEmail;
	}

	public void setOldOABindEmail(String sOldOABindEmail) {
		// The same value is written under both the email and host keys; loadAccount reads back
		// only the email key.
		oldOABindEmail = sOldOABindEmail;
		savePreferences(OA_BIND_EMAIL, oldOABindEmail);
		savePreferences(OA_BIND_HOST, oldOABindEmail);
	}

	public void saveMainTabMenuShowOrder(String order) {
		// Stored exactly as given; getMainTabMenuShowOrder re-applies its rules to it on each
		// read.
		savePreferences(PREFERENCE_KEY_TAB_ORDER, order);

	}

	public boolean isOAUser() {
		// DESKTOP workspaces count as OA users as well as OA ones.
		return getWorkspaceType() == WORKSPACE_TYPE_OA || getWorkspaceType() == WORKSPACE_TYPE_DESKTOP;
	}

	public boolean isEisUser() {
		return getWorkspaceType() == WORKSPACE_TYPE_EIS;
	}

	/**
	 * Suffix read in loadAccount and written by setDBContactPinYinUpdate.
	 */
	public final static String DB_IS_CONTACT_PINYIN_UPDATE = "db_is_contact_pinyin_update";

	public void setDBContactPinYinUpdate(boolean updated) {
		isDBContactPinYinUpdate = updated;
		savePreferences(DB_IS_CONTACT_PINYIN_UPDATE,updated);
	}

	public boolean isDBContactPinYinUpdate() {
		return isDBContactPinYinUpdate;
	}
}
