/*
 * Keeps app-wide settings in static fields backed by a Storage obtained from
 * PreferencesDBOpenHelper, so reads are plain field accesses while writes go through to storage.
 * init creates the single instance and copies every stored value into the static fields, but only
 * when SystemTool.inMainProcess_Pro returns true for the given context. Each static setter first
 * assigns its field and then calls saveObject on that instance, which commits one key per call;
 * the getters never touch storage. Two helpers derive answers from the cached values: isQuietTime
 * compares the current local time with the quiet window, and getTargetThirdPartPushInfo picks a
 * push channel type and token from the stored OS value.
 */
package cn.lormerel.ares.framework.preferences;

import android.content.Context;
import android.text.format.Time;

import cn.lormerel.ares.framework.constant.PushChannel;
import cn.lormerel.ares.framework.db.preferences.PreferencesDBOpenHelper;
import cn.lormerel.ares.framework.db.preferences.Storage;
import cn.lormerel.ares.framework.db.preferences.StorageEditor;
import cn.lormerel.ares.framework.util.SystemTool;

import java.util.List;

public class GlobalPreferences {
    /**
     * 讯飞
     */
    public static final String PREF_NAME_IFLYTEK     = "pref_name_iflytek";
    /**
     * Storage key for the voice-to-text language; it has no cached static field, so
     * getIflyTekVoice2WordLanguage reads storage on every call.
     */
    public static final String VOICE2WORD_LANGUAGE_CHOSE_KEY = "voice2word_language_chose_key";
    //语音转文字语言选项
    public static final String LANGUAGE_MANDARIN = "mandarin";//普通话
    public static final String LANGUAGE_CANTONESE = "cantonese";//广东话
    public static final String LANGUAGE_ENGLISH = "en_us";//英文

    /**
     * Inside this class the name System means this enum and hides java.lang.System, so the
     * platform class would need its full name here. UNCHECK is what loading yields when the OS key
     * is absent, and HUAWEI and MI are the values for which isPushSpecialOS returns true.
     */
    public enum System {UNCHECK, OTHER, MI, HUAWEI}

    /**
     * These initializers only hold until loadGlobalPreferences runs; after that each field holds
     * the stored value or the default passed to its Storage getter, and a few differ, for example
     * sIsGestureUnlock starts false but loads as true when its key is absent.
     */
    private static String sUserId = "";
    private static String sUserDevice = "";
    private static String sUserDevicePwd = "";
    /**
     * Notification switches: all load as true when absent except sIsNotifyVibrate, which loads as
     * false.
     */
    private static boolean sIsChatNotify = true;
    private static boolean sIsMailNotify = true;
    private static boolean sIsOANotify = true;
    private static boolean sIsNotifySound = true;
    private static boolean sIsNotifyDetails = true;
    private static boolean sIsNotifyVibrate = false;
    /**
     * The ringtone index and name load as 0 and an empty string when absent.
     */
    private static int sSelectNotifyRingtone = 0;
    private static String sSelectNotifyRingtoneName = "";
    private static long sNotifyTimeStamp = 0;

    /**
     * Null until loaded, then an empty string when no gesture password is stored.
     */
    private static String sGesturePassword;
    private static boolean sIsGestureUnlock = false;
    /**
     * Loads as 0 when absent; this class only stores the count and never changes it on its own.
     */
    private static int sCheckedGesturePasswordCount = 0;

    private static int sFunctionGuideVersion = 0;

    /**
     * Loaded defaults when absent: list avatar, cloud service and Tbs are true; folder unread
     * count and upload sent mail are false.
     */
    private static boolean sIsMailListAvatar;
    private static boolean sIs35CloudService;
    private static boolean sIs35FolderUnreadCount;
    private static boolean sIsUploadSentMail;
    private static boolean sIsEnableTbs;
    private static String sMailGlobalSign;
    /**
     * Loads as 100 when the key is absent, although the field is 0 before loading.
     */
    private static int sMailDetailFontSize;
    /**
     * Stored and read back as a long; 0 when absent.
     */
    private static long sLastCheckAuthTime;

    private static int sAccountUpdateVersion;

    private static boolean sIsAccountDbToOaUpdated;
    private static boolean sIsShortcutCreated;
    /**
     * Loads as 2 when absent, the same value as this initializer.
     */
    private static int sLogLevel = 2;

    private static int sLanguage = 0;
    private static String sLanguageAuto = "";

    private static String sStartPage = "";

    /**
     * Attachment size limit and folder push load as true when absent; deleting data together with
     * the account loads as false.
     */
    private static boolean sIsEnableMailAttachmentsSizeLimit = true;
    private static boolean sIsEnable35FolderPush = true;
    private static boolean sIsEnableDeleteDataWhileDeletingAccount = false;

    /**
     * Only stored and returned here; nothing in this class applies it to a time calculation.
     */
    private static long sLocalServerTimeDifference = 0;
    private static long sLastGetInvitionGroup =0;

    /**
     * Push tokens are null before loading and empty strings when absent afterwards;
     * getTargetThirdPartPushInfo returns whichever one matches sOS.
     */
    private static String sHuaweiPushToken;
    private static String sMIPushToken;
    private static String sUMengPushToken;
    private static boolean sIsHuaweiPushErrorChecked = false; //是否检测过 华为push token 传输错误问题
    /**
     * Null until loadGlobalPreferences runs; getTargetThirdPartPushInfo switches on it, so calling
     * that before loading throws NullPointerException.
     */
    private static System sOS;

    /**
     * Translate counter and flags load as 0 and false when absent; this class only persists what
     * callers set.
     */
    private static int sUseTranslateCount = 0;
    private static boolean sUnLockTranslateLimit = false;
    private static boolean sShowedTranslateFuntionPopwin = false;
    private static boolean sIsClearOldPushSuccess = false;
    private static boolean sIsShowWindowsClientCommingView = true;

    /**
     * Together with sQuietTimeStarts and sQuietTimeEnds this drives isQuietTime; the two time
     * strings are null before loading and then default to "22:00" and "8:00".
     */
    private static boolean sQuietTimeEnabled = false;
    private static String sQuietTimeStarts;
    private static String sQuietTimeEnds;

    private static boolean sShowedMsgNotifyTip = false;

    /**
     * Each key string below is the exact name under which its value is persisted; renaming one
     * leaves the previously stored data unread, and the field then falls back to its load default.
     */
    private static final String OS = "OS";
    public static final String IS_CHAT_NOTIFY = "is_chat_notify";
    public static final String IS_MAIL_NOTIFY = "is_mail_notify";
    private static final String IS_OA_NOTIFY = "is_oa_notify";
    public static final String SELECT_NOTIFY_RINGTONE = "select_notify_ringtone";
    public static final String SELECT_NOTIFY_RINGTONE_NAME = "select_notify_ringtone_name";
    private static final String NOTIFY_TIME_STAMP = "notify_time_stamp";
    public static final String GESTURE_PASSWORD = "gesture_password";
    public static final String IS_GESTURE_PASSWORD_UNLOCK = "is_gesture_unlock";
    public static final String CHECKED_GESTURE_PASSWORD_COUNT = "checked_gesture_password_count";
    private static final String USER_ID_KEY = "user_id";
    private static final String USER_DEVICE_KEY = "user_device_key";
    private static final String USER_DEVICE_PWD_KEY = "user_device_pwd_key";

    private static final String IS_MAIL_LIST_AVATAR = "is_mail_list_avatar";
    private static final String IS_35_CLOUD_SERVICE = "is_35_cloud_service";
    private static final String IS_35_FOLDER_UNREAD_COUNT = "is_show_folder_unread_count";
    private static final String IS_UPLOAD_SENT_MAIL = "is_upload_sent_mail";
    private static final String IS_ENABLE_TBS = "is_enable_tbs";
    private static final String MAIL_GLOBAL_SIGN = "mail_global_sign";
    private static final String MAIL_DETAIL_FONT_SIZE = "mail_detail_font_size";
    private static final String IS_NOTIFY_DETAILS = "is_notify_details";
    public static final String IS_NOTIFY_SOUND = "is_notify_sound";
    public static final String IS_NOTIFY_VIBRATE = "is_notify_vibrate";
    private static final String ACCOUNT_DB_UPDATE_VERSION = "account_db_update_version";
    private static final String IS_ACCOUNT_DB_TO_OA_UPDATED = "is_account_db_to_oa_updated";
    private static final String IS_SHORTCUT_CREATED = "is_shortcut_created";
    private static final String FUNCTION_GUIDE_VERSION = "function_guide_version";
    private static final String LOG_LEVEL = "log_level";
    private static final String LANGUAGE = "language";
    private static final String LAST_CHECK_AUTH_TIME = "last_check_auth_time";
    private static final String LAST_GET_INVITION_GROUP = "get_invition_group";
    private static final String LANGUAGE_AUTO = "language_auto";

    private static final String STRAT_PAGE = "start_page";

    private static final String IS_ENABLE_MAIL_ATTACHMENTS_SIZE_LIMIT = "is_enable_mail_attachments_size_limit";
    private static final String IS_ENABLE_35_FOLDER_PUSH = "is_enable_35_folder_push";
    private static final String IS_ENABLE_DELETE_DATA_WHILE_DELETING_ACCOUNT = "is_enable_delete_data_while_deleting_account";

    private static final String TIME_DIFFERENCE = "time_difference";
    private static final String HUAWEI_PUSH_TOKEN = "huwei_push_token";
    private static final String MI_PUSH_TOKEN = "mi_push_token";
    private static final String UMENG_PUSH_TOKEN = "umeng_push_token";
    private static final String IS_HUAWEI_PUSH_ERROR_CHECKED = "huwei_push_error_checked_new20170918";

    private static final String TRANSLATE_USE_COUNT = "translate_use_count";
    private static final String UNLOCK_TRANSLATE_LIMIT = "unlock_translate_limit";
    private static final String SHOWED_TRANSLATE_FUNCTION_POPWIN = "showed_translate_function_popwin";
    private static final String IS_CLEAR_OLD_PUSH_SUCCESS = "is_clear_old_push_success";
    private static final String IS_WINDOWS_CLIENT_COMMING = "is_windows_client_comming";

    private static final String QUITE_TIME_ENABLED = "quite_time_enabled";
    private static final String QUITE_TIME_START = "quite_time_start";
    private static final String QUITE_TIME_END = "quite_time_end";
    public static final String SHOWED_MSG_NOTIFY_TIP = "showed_msg_notify_tip";

    /**
     * Set only by getInstance, which only init calls; every static setter dereferences it, so in a
     * process where init has not created it those setters throw NullPointerException.
     */
    private static GlobalPreferences sGlobalPreferences;

    /**
     * Obtained once in the constructor from the helper; every load, save and delete in this class
     * goes through it.
     */
    private Storage mPreferencesStorage;
    private PreferencesDBOpenHelper preferencesDBOpenHelper;

    /**
     * Private so that the only instance comes from getInstance.
     */
    private GlobalPreferences(Context context) {

        preferencesDBOpenHelper = PreferencesDBOpenHelper.getInstance(context);
        mPreferencesStorage = preferencesDBOpenHelper.getStorage();
    }

    /**
     * Must run before any setter or getIflyTekVoice2WordLanguage is used; when
     * SystemTool.inMainProcess_Pro returns false nothing is created, so the fields keep their
     * initializers and sGlobalPreferences stays null. A second call reuses the instance and
     * reloads every field from storage.
     */
    public static void init(Context context) {
        if (SystemTool.inMainProcess_Pro(context)) {
            GlobalPreferences globalPreferences = getInstance(context);
            globalPreferences.loadGlobalPreferences();
        }
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one instance.
     */
    private static synchronized GlobalPreferences getInstance(Context context) {
        if (sGlobalPreferences == null) {
            sGlobalPreferences = new GlobalPreferences(context);
        }
        return sGlobalPreferences;
    }

    /**
     * Overwrites every cached static field from storage, using the same key and value type that
     * the matching setter writes. It is synchronized on the instance, like saveObject, so a reload
     * and a save do not interleave, although setters assign their field before taking that lock.
     */
    private synchronized void loadGlobalPreferences() {
        sUserId = mPreferencesStorage.getString(USER_ID_KEY, "");
        sUserDevice = mPreferencesStorage.getString(USER_DEVICE_KEY, "");
        sUserDevicePwd = mPreferencesStorage.getString(USER_DEVICE_PWD_KEY, "");
        sIsChatNotify = mPreferencesStorage.getBoolean(IS_CHAT_NOTIFY, true);
        sIsMailNotify = mPreferencesStorage.getBoolean(IS_MAIL_NOTIFY, true);
        sSelectNotifyRingtone = mPreferencesStorage.getInt(SELECT_NOTIFY_RINGTONE, 0);
        sNotifyTimeStamp = mPreferencesStorage.getLong(NOTIFY_TIME_STAMP, 0l);
        sGesturePassword = mPreferencesStorage.getString(GESTURE_PASSWORD, "");
        sIsGestureUnlock = mPreferencesStorage.getBoolean(IS_GESTURE_PASSWORD_UNLOCK, true);
        sCheckedGesturePasswordCount = mPreferencesStorage.getInt(CHECKED_GESTURE_PASSWORD_COUNT, 0);
        sIsMailListAvatar = mPreferencesStorage.getBoolean(IS_MAIL_LIST_AVATAR, true);
        sIs35CloudService = mPreferencesStorage.getBoolean(IS_35_CLOUD_SERVICE, true);
        sIs35FolderUnreadCount = mPreferencesStorage.getBoolean(IS_35_FOLDER_UNREAD_COUNT, false);
        sIsUploadSentMail = mPreferencesStorage.getBoolean(IS_UPLOAD_SENT_MAIL, false);
        sIsEnableTbs = mPreferencesStorage.getBoolean(IS_ENABLE_TBS, true);
        sLastCheckAuthTime = mPreferencesStorage.getLong(LAST_CHECK_AUTH_TIME, 0l);
        sMailGlobalSign = mPreferencesStorage.getString(MAIL_GLOBAL_SIGN, "");
        sIsOANotify = mPreferencesStorage.getBoolean(IS_OA_NOTIFY, true);
        sIsNotifyDetails = mPreferencesStorage.getBoolean(IS_NOTIFY_DETAILS, true);
        sIsNotifySound = mPreferencesStorage.getBoolean(IS_NOTIFY_SOUND, true);
        sIsNotifyVibrate = mPreferencesStorage.getBoolean(IS_NOTIFY_VIBRATE, false);
        sSelectNotifyRingtoneName = mPreferencesStorage.getString(SELECT_NOTIFY_RINGTONE_NAME, "");
        sMailDetailFontSize = mPreferencesStorage.getInt(MAIL_DETAIL_FONT_SIZE, 100);
        sAccountUpdateVersion = mPreferencesStorage.getInt(ACCOUNT_DB_UPDATE_VERSION, 0);
        sIsAccountDbToOaUpdated = mPreferencesStorage.getBoolean(IS_ACCOUNT_DB_TO_OA_UPDATED, false);
        sFunctionGuideVersion = mPreferencesStorage.getInt(FUNCTION_GUIDE_VERSION, 0);
        sIsShortcutCreated = mPreferencesStorage.getBoolean(IS_SHORTCUT_CREATED, false);
        sLogLevel = mPreferencesStorage.getInt(LOG_LEVEL, 2);
        sLanguage = mPreferencesStorage.getInt(LANGUAGE, 0);
        sLanguageAuto = mPreferencesStorage.getString(LANGUAGE_AUTO, "");
        sStartPage = mPreferencesStorage.getString(STRAT_PAGE, "");
        sIsEnableMailAttachmentsSizeLimit = mPreferencesStorage.getBoolean(IS_ENABLE_MAIL_ATTACHMENTS_SIZE_LIMIT, true);
        sIsEnable35FolderPush = mPreferencesStorage.getBoolean(IS_ENABLE_35_FOLDER_PUSH, true);
        sIsEnableDeleteDataWhileDeletingAccount = mPreferencesStorage.getBoolean(IS_ENABLE_DELETE_DATA_WHILE_DELETING_ACCOUNT, false);
        sLocalServerTimeDifference = mPreferencesStorage.getLong(TIME_DIFFERENCE, 0);
        sLastGetInvitionGroup = mPreferencesStorage.getLong(LAST_GET_INVITION_GROUP, 0);
        sHuaweiPushToken = mPreferencesStorage.getString(HUAWEI_PUSH_TOKEN, "");
        sMIPushToken = mPreferencesStorage.getString(MI_PUSH_TOKEN, "");
        sUMengPushToken = mPreferencesStorage.getString(UMENG_PUSH_TOKEN, "");
        sIsHuaweiPushErrorChecked = mPreferencesStorage.getBoolean(IS_HUAWEI_PUSH_ERROR_CHECKED, false);
        sUseTranslateCount = mPreferencesStorage.getInt(TRANSLATE_USE_COUNT, 0);
        sUnLockTranslateLimit = mPreferencesStorage.getBoolean(UNLOCK_TRANSLATE_LIMIT, false);
        sShowedTranslateFuntionPopwin = mPreferencesStorage.getBoolean(SHOWED_TRANSLATE_FUNCTION_POPWIN, false);
        sIsClearOldPushSuccess = mPreferencesStorage.getBoolean(IS_CLEAR_OLD_PUSH_SUCCESS, false);
        sIsShowWindowsClientCommingView = mPreferencesStorage.getBoolean(IS_WINDOWS_CLIENT_COMMING, true);
        sQuietTimeEnabled = mPreferencesStorage.getBoolean(QUITE_TIME_ENABLED, false);
        sQuietTimeStarts = mPreferencesStorage.getString(QUITE_TIME_START, "22:00");
        // isQuietTime needs both strings in hour:minute form, as these defaults are.
        sQuietTimeEnds = mPreferencesStorage.getString(QUITE_TIME_END, "8:00");
        sShowedMsgNotifyTip = mPreferencesStorage.getBoolean(SHOWED_MSG_NOTIFY_TIP, false);
        // The stored string is the constant name written by setOS; System.valueOf throws
        // IllegalArgumentException for any other text, after all the fields above have already
        // been assigned.
        sOS = System.valueOf(mPreferencesStorage.getString(OS, System.UNCHECK.name()));
    }

    /**
     * Opens an editor, writes one key and commits at once, so each setter call is its own commit;
     * the value's Java type must match the Storage getter loadGlobalPreferences uses for that key
     * (boolean, int, long or String).
     */
    public synchronized void saveObject(String key, Object object) {
        StorageEditor editor = mPreferencesStorage.edit();
        editor.putObject(key, object);
        editor.commit();
    }

    /**
     * Removes the key from storage only; the cached static field for that key keeps its value
     * until loadGlobalPreferences runs again.
     */
    public synchronized void deleteObject(String key) {
        StorageEditor editor = mPreferencesStorage.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Removes every non-null key in a single commit; a null list does nothing, and an empty list
     * still opens and commits an editor with no changes. Like deleteObject, it leaves the cached
     * fields as they are.
     */
    public synchronized void deleteObjectMap(List<String> keys) {
        if (keys != null) {
            StorageEditor editor = mPreferencesStorage.edit();
            for (String key : keys) {
                if (key != null) {
                    editor.remove(key);
                }
            }
            editor.commit();
        }
    }

    /**
     * Reads storage directly instead of a cached field, so it sees values saved under keys that
     * have no static field.
     */
    public synchronized String getString(String key, String defValue) {
        return mPreferencesStorage.getString(key, defValue);
    }

    public static String getUserId() {
        return sUserId;
    }

    /**
     * Every static setter follows this pattern: assign the cached field, then persist it through
     * the singleton. The field is already changed if the save then throws, for instance when
     * sGlobalPreferences is null.
     */
    public static void setUserId(String userId) {
        sUserId = userId;
        sGlobalPreferences.saveObject(USER_ID_KEY, sUserId);
    }

    public static String getUserDevice() {
        return sUserDevice;
    }

    public static void setUserDevice(String userDevice) {
        sUserDevice = userDevice;
        sGlobalPreferences.saveObject(USER_DEVICE_KEY, sUserDevice);
    }

    public static long getLastCheckAuthTime() {
        return sLastCheckAuthTime;
    }

    public static void setLastCheckAuthTime(long checkAuthTime) {
        sLastCheckAuthTime = checkAuthTime;
        sGlobalPreferences.saveObject(LAST_CHECK_AUTH_TIME, sLastCheckAuthTime);
    }

    public static String getUserDevicePwd() {
        return sUserDevicePwd;
    }

    public static void setUserDevicePwd(String userDevicePwd) {
        sUserDevicePwd = userDevicePwd;
        sGlobalPreferences.saveObject(USER_DEVICE_PWD_KEY, sUserDevicePwd);
    }

    public static boolean isChatNotify() {
        return sIsChatNotify;
    }

    public static void setChatNotify(boolean isChatNotify) {
        sIsChatNotify = isChatNotify;
        sGlobalPreferences.saveObject(IS_CHAT_NOTIFY, sIsChatNotify);
    }

    public static boolean isMailNotify() {
        return sIsMailNotify;
    }

    public static void setMailNotify(boolean isMailNotify) {
        sIsMailNotify = isMailNotify;
        sGlobalPreferences.saveObject(IS_MAIL_NOTIFY, sIsMailNotify);
    }

    public static int getSelectNotifyRingtone() {
        return sSelectNotifyRingtone;
    }

    public static void setSelectNotifyRingtone(int selectNotifyRingtone) {
        sSelectNotifyRingtone = selectNotifyRingtone;
        sGlobalPreferences.saveObject(SELECT_NOTIFY_RINGTONE, sSelectNotifyRingtone);
    }

    public static long getNotifyTimeStamp() {
        return sNotifyTimeStamp;
    }

    public static void setNotifyTimeStamp(long notifyTimeStamp) {
        sNotifyTimeStamp = notifyTimeStamp;
        sGlobalPreferences.saveObject(NOTIFY_TIME_STAMP, sNotifyTimeStamp);
    }

    public static String getGesturePassword() {
        return sGesturePassword;
    }

    public static void setGesturePassword(String gesturePassword) {
        sGesturePassword = gesturePassword;
        sGlobalPreferences.saveObject(GESTURE_PASSWORD, sGesturePassword);
    }

    public static boolean isGestureUnlock() {
        return sIsGestureUnlock;
    }

    public static void setGestureUnlock(boolean isGestureUnlock) {
        sIsGestureUnlock = isGestureUnlock;
        sGlobalPreferences.saveObject(IS_GESTURE_PASSWORD_UNLOCK, sIsGestureUnlock);
    }

    public static int getCheckedGesturePasswordCount() {
        return sCheckedGesturePasswordCount;
    }

    public static void setCheckedGesturePasswordCount(int checkedGesturePasswordCount) {
        sCheckedGesturePasswordCount = checkedGesturePasswordCount;
        sGlobalPreferences.saveObject(CHECKED_GESTURE_PASSWORD_COUNT, sCheckedGesturePasswordCount);
    }

    public static boolean isMailListAvatar() {
        return sIsMailListAvatar;
    }

    public static void setMailListAvatar(boolean isMailListAvatar) {
        sIsMailListAvatar = isMailListAvatar;
        sGlobalPreferences.saveObject(IS_MAIL_LIST_AVATAR, sIsMailListAvatar);
    }

    public static boolean is35CloudService() {
        return sIs35CloudService;
    }

    public static void set35CloudService(boolean is35CloudService) {
        sIs35CloudService = is35CloudService;
        sGlobalPreferences.saveObject(IS_35_CLOUD_SERVICE, sIs35CloudService);
    }

    public static boolean is35FolderUnreadCount() {
        return sIs35FolderUnreadCount;
    }

    public static void set35FolderUnreadCount(boolean is35FolderUnreadCount) {
        sIs35FolderUnreadCount = is35FolderUnreadCount;
        sGlobalPreferences.saveObject(IS_35_FOLDER_UNREAD_COUNT, sIs35FolderUnreadCount);
    }

    public static boolean isUploadSentMail() {
        return sIsUploadSentMail;
    }

    public static void setUploadSentMail(boolean isUploadSentMail) {
        sIsUploadSentMail = isUploadSentMail;
        sGlobalPreferences.saveObject(IS_UPLOAD_SENT_MAIL, sIsUploadSentMail);
    }

    public static boolean isEnableTbs() {
        return sIsEnableTbs;
    }

    public static void setEnableTbs(boolean isEnableTbs) {
        sIsEnableTbs = isEnableTbs;
        sGlobalPreferences.saveObject(IS_ENABLE_TBS, sIsEnableTbs);
    }

    public static String getMailGlobalSign() {
        return sMailGlobalSign;
    }

    /**
     * The parameter shadows the static field, so the assignment must be qualified with the class
     * name; the saved value is the parameter, which equals the field just set. The setters below
     * with s-prefixed parameters work the same way.
     */
    public static void setMailGlobalSign(String sMailGlobalSign) {
        GlobalPreferences.sMailGlobalSign = sMailGlobalSign;
        sGlobalPreferences.saveObject(MAIL_GLOBAL_SIGN, sMailGlobalSign);
    }

    public static boolean isOANotify() {
        return sIsOANotify;
    }

    /**
     * Parameter shadows the field; qualified assignment as in setMailGlobalSign.
     */
    public static void setOANotify(boolean sIsOANotify) {
        GlobalPreferences.sIsOANotify = sIsOANotify;
        sGlobalPreferences.saveObject(IS_OA_NOTIFY, sIsOANotify);
    }

    public static boolean isNotifyDetails() {
        return sIsNotifyDetails;
    }

    public static void setNotifyDetails(boolean sIsNotifyDetails) {
        GlobalPreferences.sIsNotifyDetails = sIsNotifyDetails;
        sGlobalPreferences.saveObject(IS_NOTIFY_DETAILS, sIsNotifyDetails);
    }

    public static boolean isNotifySound() {
        return sIsNotifySound;
    }

    public static void setNotifySound(boolean sIsNotifySound) {
        GlobalPreferences.sIsNotifySound = sIsNotifySound;
        sGlobalPreferences.saveObject(IS_NOTIFY_SOUND, sIsNotifySound);
    }

    public static boolean isNotifyVibrate() {
        return sIsNotifyVibrate;
    }

    public static void setNotifyVibrate(boolean sIsNotifyVibrate) {
        GlobalPreferences.sIsNotifyVibrate = sIsNotifyVibrate;
        sGlobalPreferences.saveObject(IS_NOTIFY_VIBRATE, sIsNotifyVibrate);
    }

    public static String getSelectNotifyRingtoneName() {
        return sSelectNotifyRingtoneName;
    }

    public static void setSelectNotifyRingtoneName(String sSelectNotifyRingtoneName) {
        GlobalPreferences.sSelectNotifyRingtoneName = sSelectNotifyRingtoneName;
        sGlobalPreferences.saveObject(SELECT_NOTIFY_RINGTONE_NAME, sSelectNotifyRingtoneName);
    }

    public static int getMailDetailFontSize() {
        return sMailDetailFontSize;
    }

    public static void setMailDetailFontSize(int fontSize) {
        sMailDetailFontSize = fontSize;
        sGlobalPreferences.saveObject(MAIL_DETAIL_FONT_SIZE, sMailDetailFontSize);
    }

    public static int getAccountUpdateVersion() {
        return sAccountUpdateVersion;
    }

    public static void setAccountUpdateVersion(int version) {
        sAccountUpdateVersion = version;
        sGlobalPreferences.saveObject(ACCOUNT_DB_UPDATE_VERSION, sAccountUpdateVersion);
    }

    public static boolean isAccountDbToOaUpdated() {
        return sIsAccountDbToOaUpdated;
    }

    public static void setAccountDbToOaUpdated(boolean isAccountDbToOaUpdated) {
        sIsAccountDbToOaUpdated = isAccountDbToOaUpdated;
        sGlobalPreferences.saveObject(IS_ACCOUNT_DB_TO_OA_UPDATED, sIsAccountDbToOaUpdated);
    }

    public static boolean isShortcutCreated() {
        return sIsShortcutCreated;
    }

    public static void setShortcutCreated(boolean isShortcutCreated) {
        sIsShortcutCreated = isShortcutCreated;
        sGlobalPreferences.saveObject(IS_SHORTCUT_CREATED, sIsShortcutCreated);
    }

    public static int getFunctionGuideVersion() {
        return sFunctionGuideVersion;
    }

    /**
     * Saves the parameter instead of the field; both hold the same int, so the stored value
     * matches the cache.
     */
    public static void setFunctionGuideVersion(int functionGuideVersion) {
        sFunctionGuideVersion = functionGuideVersion;
        sGlobalPreferences.saveObject(FUNCTION_GUIDE_VERSION, functionGuideVersion);
    }

    public static int getLogLevel() {
        return sLogLevel;
    }

    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
        sGlobalPreferences.saveObject(LOG_LEVEL, logLevel);
    }

    public static int getLanguage() {
        return sLanguage;
    }

    public static void setLanguage(int language) {
        sLanguage = language;
        sGlobalPreferences.saveObject(LANGUAGE, language);
    }

    public static String getLanguageAuto() {
        return sLanguageAuto;
    }

    public static void setLanguageAuto(String languageAuto) {
        sLanguageAuto = languageAuto;
        sGlobalPreferences.saveObject(LANGUAGE_AUTO, languageAuto);
    }

    public static String getStartPage() {
        return sStartPage;
    }

    public static void setStartPage(String startPage) {
        sStartPage = startPage;
        sGlobalPreferences.saveObject(STRAT_PAGE, sStartPage);
    }

    public static boolean isEnableMailAttachmentsSizeLimit() {
        return sIsEnableMailAttachmentsSizeLimit;
    }

    public static void setEnableMailAttachmentsSizeLimit(boolean isEnableMailAttachmentsSizeLimit) {
        sIsEnableMailAttachmentsSizeLimit = isEnableMailAttachmentsSizeLimit;
        sGlobalPreferences.saveObject(IS_ENABLE_MAIL_ATTACHMENTS_SIZE_LIMIT, sIsEnableMailAttachmentsSizeLimit);
    }

    public static boolean isEnable35FolderPush() {
        return sIsEnable35FolderPush;
    }

    public static void setEnable35FolderPush(boolean isEnable35FolderPush) {
        sIsEnable35FolderPush = isEnable35FolderPush;
        sGlobalPreferences.saveObject(IS_ENABLE_35_FOLDER_PUSH, sIsEnable35FolderPush);
    }

    public static boolean isEnableDeleteDataWhileDeletingAccount() {
        return sIsEnableDeleteDataWhileDeletingAccount;
    }

    public static void setEnableDeleteDataWhileDeletingAccount(boolean isEnableDeleteDataWhileDeletingAccount) {
        sIsEnableDeleteDataWhileDeletingAccount = isEnableDeleteDataWhileDeletingAccount;
        sGlobalPreferences.saveObject(IS_ENABLE_DELETE_DATA_WHILE_DELETING_ACCOUNT, sIsEnableDeleteDataWhileDeletingAccount);
    }

    public static long getLocalServerTimeDifference() {
        return sLocalServerTimeDifference;
    }

    /**
     * Cached and stored exactly as given; no sign or unit conversion happens here.
     */
    public static void setLocalServerTimeDifference(long timeDifference) {
        sLocalServerTimeDifference = timeDifference;
        sGlobalPreferences.saveObject(TIME_DIFFERENCE, sLocalServerTimeDifference);
    }
    public static long getLastGetInvitionGroup(){
        return sLastGetInvitionGroup;
    }

    public static void setLastGetInvitionGroup(long lastGetInvitionGroup){
        sLastGetInvitionGroup=lastGetInvitionGroup;
        sGlobalPreferences.saveObject(LAST_GET_INVITION_GROUP,sLastGetInvitionGroup);
    }

    public static boolean ifShowedTranslateFunctionPopwin() {
        return sShowedTranslateFuntionPopwin;
    }

    /**
     * Paired with ifShowedTranslateFunctionPopwin; the getter's field name differs in spelling but
     * it is the same value saved under SHOWED_TRANSLATE_FUNCTION_POPWIN.
     */
    public static void setShowedTranslateFunctionPopwin(boolean showed) {
        sShowedTranslateFuntionPopwin = showed;
        sGlobalPreferences.saveObject(SHOWED_TRANSLATE_FUNCTION_POPWIN, sShowedTranslateFuntionPopwin);
    }

    public static int getUseTranslateCount() {
        return sUseTranslateCount;
    }

    public static void setUseTranslateCount(int usetime) {
        sUseTranslateCount = usetime;
        sGlobalPreferences.saveObject(TRANSLATE_USE_COUNT, sUseTranslateCount);
    }

    public static boolean ifUnlockTranslateLimit() {
        return sUnLockTranslateLimit;
    }

    public static void setUnlockTranslateLimit(boolean unlock) {
        sUnLockTranslateLimit = unlock;
        sGlobalPreferences.saveObject(UNLOCK_TRANSLATE_LIMIT, sUnLockTranslateLimit);

    }

    public static String getMiPushToken() {
        return sMIPushToken;
    }

    /**
     * Read back by getTargetThirdPartPushInfo when sOS is MI.
     */
    public static void setMiPushToken(String MIPushToken) {
        sMIPushToken = MIPushToken;
        sGlobalPreferences.saveObject(MI_PUSH_TOKEN, sMIPushToken);
    }
    public static String getUMengPushToken() {
        return sUMengPushToken;
    }

    /**
     * Read back by getTargetThirdPartPushInfo when sOS is OTHER.
     */
    public static void setUmengPushToken(String UMengPushToken) {
        sUMengPushToken = UMengPushToken;
        sGlobalPreferences.saveObject(UMENG_PUSH_TOKEN, sUMengPushToken);
    }
    public static String getHuaweiPushToken() {
        return sHuaweiPushToken;
    }

    /**
     * Read back by getTargetThirdPartPushInfo when sOS is HUAWEI.
     */
    public static void setHuaweiPushToken(String HuaweiPushToken) {
        sHuaweiPushToken = HuaweiPushToken;
        sGlobalPreferences.saveObject(HUAWEI_PUSH_TOKEN, sHuaweiPushToken);
    }
    public static boolean isHuaweiPushErrorChecked() {
        return sIsHuaweiPushErrorChecked;
    }

    public static void setHuaweiPushErrorChecked(boolean isHuaweiPushErrorChecked) {
        sIsHuaweiPushErrorChecked = isHuaweiPushErrorChecked;
        sGlobalPreferences.saveObject(IS_HUAWEI_PUSH_ERROR_CHECKED, sIsHuaweiPushErrorChecked);
    }

    public static boolean isClearOldPushSuccess() {
        return sIsClearOldPushSuccess;
    }

    public static void setClearOldPushSuccess(boolean sIsClearOldPushSuccess) {
        GlobalPreferences.sIsClearOldPushSuccess = sIsClearOldPushSuccess;
        sGlobalPreferences.saveObject(IS_CLEAR_OLD_PUSH_SUCCESS, sIsClearOldPushSuccess);
    }


    public static boolean isIsShowWindowsClientCommingView() {
        return sIsShowWindowsClientCommingView;
    }

    public static void setIsShowWindowsClientCommingView(boolean sIsShowWindowsClientCommingView) {
        GlobalPreferences.sIsShowWindowsClientCommingView = sIsShowWindowsClientCommingView;
        sGlobalPreferences.saveObject(IS_WINDOWS_CLIENT_COMMING, sIsShowWindowsClientCommingView);
    }
    public static boolean isQuietTimeEnabled() {
        return sQuietTimeEnabled;
    }

    public static void setQuietTimeEnabled(boolean sQuietTimeEnabled) {
        GlobalPreferences.sQuietTimeEnabled = sQuietTimeEnabled;
        sGlobalPreferences.saveObject(QUITE_TIME_ENABLED, sQuietTimeEnabled);
    }


    public static String getQuietTimeStarts() {
        return sQuietTimeStarts;
    }

    public static void setQuietTimeStarts(String sQuietTimeStarts) {
        GlobalPreferences.sQuietTimeStarts = sQuietTimeStarts;
        sGlobalPreferences.saveObject(QUITE_TIME_START, sQuietTimeStarts);
    }

    public static String getQuietTimeEnds() {
        return sQuietTimeEnds;
    }

    public static void setQuietTimeEnds(String sQuietTimeEnds) {
        GlobalPreferences.sQuietTimeEnds = sQuietTimeEnds;
        sGlobalPreferences.saveObject(QUITE_TIME_END, sQuietTimeEnds);
    }

    /**
     * Returns false whenever quiet time is disabled; otherwise compares the minutes since local
     * midnight, taken from Time.setToNow in the default time zone, with the start and end minutes,
     * both ends inclusive.
     */
    public static boolean isQuietTime() {
        boolean result = false;
        if (isQuietTimeEnabled()) {
            Time time = new Time();
            time.setToNow();
            // Each time string must contain a colon with digits on both sides: "8:00" gives hour 8
            // and minute 0, while text without a colon throws ArrayIndexOutOfBoundsException and
            // non-digit parts throw NumberFormatException.
            Integer startHour = Integer.parseInt(GlobalPreferences.getQuietTimeStarts().split(":")[0]);
            Integer startMin = Integer.parseInt(GlobalPreferences.getQuietTimeStarts().split(":")[1]);
            Integer endHour = Integer.parseInt(GlobalPreferences.getQuietTimeEnds().split(":")[0]);
            Integer endMin = Integer.parseInt(GlobalPreferences.getQuietTimeEnds().split(":")[1]);
            //当前时间
            Integer curTotalMin = time.hour * 60 + time.minute;
            //静音开始时间
            Integer quietTimeStartTotalMin = startHour * 60 + startMin;
            //静音结束时间
            Integer quietTimeEndTotalMin = endHour * 60 + endMin;
            // Equal start and end give an empty window, so the result stays false; equals compares
            // the boxed values rather than references.
            if (!quietTimeStartTotalMin.equals(quietTimeEndTotalMin)) {
                // A start later than the end means the window crosses midnight: with the defaults
                // 22:00 to 8:00, start is 1320 and end is 480, so 23:30 (1410) and 07:00 (420) are
                // quiet while 12:00 (720) is not.
                if (quietTimeStartTotalMin > quietTimeEndTotalMin) {
                    if (curTotalMin >= quietTimeStartTotalMin || curTotalMin <= quietTimeEndTotalMin) {
                        result = true;
                    }
                } else {
                    if (curTotalMin >= quietTimeStartTotalMin && curTotalMin <= quietTimeEndTotalMin) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public static boolean showedMsgNotifyTip() {
        return sShowedMsgNotifyTip;
    }

    /**
     * Named differently from its getter showedMsgNotifyTip, but both use the SHOWED_MSG_NOTIFY_TIP
     * key and the same field.
     */
    public static void setShowedNotifyTip(boolean showed) {
        sShowedMsgNotifyTip = showed;
        sGlobalPreferences.saveObject(SHOWED_MSG_NOTIFY_TIP, showed);
    }

    /**
     * True only for HUAWEI or MI; UNCHECK, OTHER and a null value before loading all give false.
     */
    public static boolean isPushSpecialOS() {
        return getOS() == System.HUAWEI || getOS() == System.MI;
    }

    public static System getOS() {
        return sOS;
    }

    /**
     * Persists the constant name, which loadGlobalPreferences turns back into the enum with
     * System.valueOf; a null argument throws NullPointerException at os.name() after the field has
     * already been set to null.
     */
    public static void setOS(System os) {
        sOS = os;
        sGlobalPreferences.saveObject(OS, os.name());
    }

    /**
     * Returns null for UNCHECK, otherwise a two-element array holding the channel type from
     * PushChannel and the cached token for that channel; for example MI gives PushChannel.MI.type
     * and getMiPushToken(), and OTHER maps to the UMENG channel. The token may be an empty string
     * when none was stored.
     */
    public static String[] getTargetThirdPartPushInfo() {
        String[] ret=new String[2];
        switch (getOS()) {
            case UNCHECK:
                // The array allocated above is dropped here, so callers receive null for an OS
                // that has not been determined yet.
                ret = null;
                break;
            case OTHER:
                ret[0]= PushChannel.UMENG.type;
                ret[1] = getUMengPushToken();
                break;
            case MI:
                ret[0]= PushChannel.MI.type;
                ret[1] = getMiPushToken();
                break;
            case HUAWEI:
                ret[0]= PushChannel.HUAWEI.type;
                ret[1] = getHuaweiPushToken();
                break;
        }

        return ret;
    }

    /**
     * Written straight to storage with no cached field, so the next getIflyTekVoice2WordLanguage
     * call sees it.
     */
    public static void putIflyTekVoice2WordLanguage(String language) {
        sGlobalPreferences.saveObject(VOICE2WORD_LANGUAGE_CHOSE_KEY, language);
    }

    /**
     * Falls back to LANGUAGE_MANDARIN when no language has been stored.
     */
    public static String getIflyTekVoice2WordLanguage() {
        return sGlobalPreferences.getString(VOICE2WORD_LANGUAGE_CHOSE_KEY, LANGUAGE_MANDARIN);
    }

}
