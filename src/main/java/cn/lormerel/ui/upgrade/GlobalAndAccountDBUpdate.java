/*
 * Migrates settings from the old key-value database into the current preferences storage, once,
 * and only in the main process. doUpdateAccountDB opens the old database, and
 * readAndParseOldAllKeyValue feeds each row to parseValues. parseValues sorts the rows into three
 * maps: per-account keys, account-UUID keys, and global keys already renamed by parseGlobaValues.
 * changeOld2NewAccount renames the account keys and adds the UUID keys unchanged, and
 * savePreferencesMap writes everything in one commit. The three maps are instance state created at
 * the start of each migration, so the parsing methods only work after doUpdateAccountDB has
 * allocated them.
 */
package cn.lormerel.ui.upgrade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.framework.db.preferences.PreferencesDBOpenHelper;
import cn.lormerel.ares.framework.db.preferences.Storage;
import cn.lormerel.ares.framework.db.preferences.StorageEditor;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.AESUtil;
import cn.lormerel.ares.framework.util.Base64Utils;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.framework.util.Utility;
import cn.lormerel.ares.mail.model.MailAccount;

import com.melletix.k9.mail.AuthType;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.Transport;
import com.melletix.k9.mail.store.RemoteStore;
import com.umeng.socialize.utils.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GlobalAndAccountDBUpdate {

    /**
     * Created lazily by getInstance under the class lock; the public constructor does not set it.
     */
    private static GlobalAndAccountDBUpdate instance;
    private static final String TAG = GlobalAndAccountDBUpdate.class.getSimpleName();
    private Context mContext;
    private PreferencesDBOpenHelper preferencesDBOpenHelper;
    private Storage mPreferencesStorage;
    /**
     * Migration runs only while the version stored in GlobalPreferences is below this value, so
     * raising it reruns the migration if the old file still exists.
     */
    private static final int ACCOUNT_DB_UPDATE_VERSION = 1;
    /**
     * Filled by parseValues with raw old keys whose part before the first dot is 32 characters
     * long, as in "<32-char id>.email.0".
     */
    private Map<String, String> oldAccountMaps;
    private Map<String, String> oldAccountUidMaps;
    /**
     * Starts with the renamed global keys; the converted account keys are added to it before
     * saving.
     */
    private Map<String, String> newGlobalMaps;
    private static String OLD_DB_NAME = "preferences_storage";
    private static String DB_NAME = "preferences_storage.mc";

    public static synchronized GlobalAndAccountDBUpdate getInstance(Context context) {
        if (instance == null) {
            instance = new GlobalAndAccountDBUpdate(context);
        }
        return instance;
    }

    public GlobalAndAccountDBUpdate(Context context) {
        this.mContext = context;
        // savePreferencesMap writes to the storage taken from the shared open helper.
        preferencesDBOpenHelper = PreferencesDBOpenHelper.getInstance(context);
        mPreferencesStorage = preferencesDBOpenHelper.getStorage();
    }

    /**
     * 执行老版本到新版全局设置和账户设置文件数据库升级
     */
    public void doUpdateAccountDB() {
        // Other processes of the app skip the whole migration and never open the old database.
        if (SystemTool.inMainProcess_Pro(mContext)) {
            File old_dbFile = mContext.getDatabasePath(OLD_DB_NAME);
            if (old_dbFile.exists()) {
                // The version is written after this block even when this check fails, so an old
                // file left on disk is migrated at most once per version bump.
                if (GlobalPreferences.getAccountUpdateVersion() < ACCOUNT_DB_UPDATE_VERSION) {
                    Log.i(TAG, "执行升级。。。");
                    SQLiteDatabase mOldDb = mContext.openOrCreateDatabase(OLD_DB_NAME,0,null);

                    oldAccountMaps = new HashMap<>();
                    oldAccountUidMaps = new HashMap<>();
                    newGlobalMaps = new HashMap<>();
                    //升级旧数据到新表
                    try {
                        readAndParseOldAllKeyValue(mOldDb);
                    } finally {
                        // The old database is closed even if parsing throws; the exception then
                        // propagates and the version is not recorded, so the next start tries
                        // again.
                        mOldDb.close();
                    }
                    // Must follow parsing, because changeOld2NewAccount reads the account maps
                    // filled above; an account entry overwrites any global entry with the same
                    // key.
                    newGlobalMaps.putAll(changeOld2NewAccount());
                    savePreferencesMap(newGlobalMaps);
                    // Called only after the commit in savePreferencesMap, so it runs against the
                    // migrated values.
                    GlobalPreferences.init(mContext);
                }
                GlobalPreferences.setAccountUpdateVersion(ACCOUNT_DB_UPDATE_VERSION);
            } else {
                Log.i(TAG, "不存在存在老数据库。。。");
            }
        }
    }

    /**
     * Reads every row of the old table, taking column 0 as key and column 1 as value, so it
     * depends on that column order; the cursor is closed quietly even on failure.
     */
    private void readAndParseOldAllKeyValue(SQLiteDatabase mDb) {
        Cursor c = null;
        try {
            c = mDb.query(OLD_DB_NAME, null, null, null, null, null, null);
            while (c.moveToNext()) {
                String key = c.getString(0);
                String value = c.getString(1);
                parseValues(key, value);
            }
        } finally {
            Utility.closeQuietly(c);
        }
    }

    private void parseValues(String key, String value) {
        // Splits on the first dot only: for "<32-char id>.name.0" the prefix is the 32-character
        // id, and the whole key is kept; dotted keys with any other prefix length are dropped.
        int index = key.indexOf(".");
        if (index != -1) {
            String uid = key.substring(0, index);
            if (uid.length() == 32) {
                oldAccountMaps.put(key, value);
            }
        } else {
            // Undotted keys containing either UUID marker are copied unchanged later; this is a
            // substring match, so any key containing those words qualifies.
            if (key.contains("accountUuids") || key.contains("defaultAccountUuid")) {
                oldAccountUidMaps.put(key, value);
            } else {
                parseGlobaValues(key, value);
            }
        }
    }

    /**
     * Maps five known notification keys to their new names and keeps their values; any other
     * undotted key is discarded.
     */
    private void parseGlobaValues(String key, String value) {
        //全局设置中的通知
        if (key.equals("notifySwitch")) {
            newGlobalMaps.put("is_mail_notify", value);
        } else if (key.equals("topMsgNotify")) {
            newGlobalMaps.put("is_chat_notify", value);
        } else if (key.equals("notifyRingSwitch")) {
            newGlobalMaps.put("is_notify_sound", value);
        } else if (key.equals("selectNotifyRingtone")) {
            newGlobalMaps.put("select_notify_ringtone", value);
        } else if (key.equals("selectNotifyRingtoneName")) {
            newGlobalMaps.put("select_notify_ringtone_name", value);
        }
    }

    /**
     * Skips entries whose key or value is null and writes the rest through one editor, so they are
     * applied in a single commit; a null map writes nothing. Values reach putObject with their own
     * types, for example the boxed int ports.
     */
    public void savePreferencesMap(Map<String, ?> valuesMap) {
        if (valuesMap != null) {
            StorageEditor editor = mPreferencesStorage.edit();
            for (Map.Entry<String, ?> entry : valuesMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (key != null && value != null) {
                    editor.putObject(key, value);
                }
            }
            editor.commit();
        }
    }

    /**
     * Returns a raw map so that string values and boxed ports can share it. Each key keeps its id
     * prefix and only the suffix is renamed; the first matching suffix in the chain wins, and keys
     * with no matching suffix are dropped.
     */
    private Map changeOld2NewAccount() {
        Map accountMaps = new HashMap<>();
        for (Map.Entry<String, String> entry : oldAccountMaps.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String uid = key.substring(0, key.indexOf("."));
            String baseAccountKeyCharacter = uid + ".";
            // Example: "<32-char id>.email.0" becomes "<32-char id>.account_email" with the same
            // value.
            if (key.endsWith(".email.0")) {
                accountMaps.put(baseAccountKeyCharacter + "account_email", value);
            } else if (key.endsWith(".name.0")) {
                accountMaps.put(baseAccountKeyCharacter + "account_nickName", value);
            } else if (key.endsWith(".userHeadPath.0")) {
                accountMaps.put(baseAccountKeyCharacter + "account_avatar", value);
            } else if (key.endsWith(".companyName")) {
                accountMaps.put(baseAccountKeyCharacter + "account_company", value);
            } else if (key.endsWith(".storeUri")) {
                String result = null;
                try {
                    // The old URI is stored Base64-encoded; a decoding exception is printed and
                    // not rethrown.
                    result = new String(Base64Utils.decode(value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ServerSettings server = RemoteStore.decodeStoreUri(result);
                // Splits the decoded IMAP settings into host, port and user keys; the password is
                // AES-encrypted with Account.LOCALKEYCODE and stored under account_mc.
                accountMaps.put(baseAccountKeyCharacter + "mail_imap_server", server.host);
                accountMaps.put(baseAccountKeyCharacter + "mail_imap_port", server.port);
                accountMaps.put(baseAccountKeyCharacter + "mail_imap_user", server.username);
                accountMaps.put(baseAccountKeyCharacter + "account_mc", AESUtil.encrypt(server.password, Account.LOCALKEYCODE));
                // Only NONE, SSL_TLS_REQUIRED and STARTTLS_REQUIRED write a security key; any
                // other value leaves it unset.
                switch (server.connectionSecurity) {
                    case NONE:
                        accountMaps.put(baseAccountKeyCharacter + "mail_imap_security", MailAccount.Security.NONE.getValue());
                        break;
                    case SSL_TLS_REQUIRED:
                        accountMaps.put(baseAccountKeyCharacter + "mail_imap_security", MailAccount.Security.SSL.getValue());
                        break;
                    case STARTTLS_REQUIRED:
                        accountMaps.put(baseAccountKeyCharacter + "mail_imap_security", MailAccount.Security.STARTTLS.getValue());
                        break;
                }

            } else if (key.endsWith(".transportUri")) {
                String result = null;
                try {
                    result = new String(Base64Utils.decode(value));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Decoded the same way as the store URI, but only the host, port, user and
                // security keys are written for SMTP.
                ServerSettings server = Transport.decodeTransportUri(result);
                accountMaps.put(baseAccountKeyCharacter + "mail_smtp_server", server.host);
                accountMaps.put(baseAccountKeyCharacter + "mail_smtp_port", server.port);
                accountMaps.put(baseAccountKeyCharacter + "mail_smtp_user", server.username);
                switch (server.connectionSecurity) {
                    case NONE:
                        accountMaps.put(baseAccountKeyCharacter + "mail_smtp_security", MailAccount.Security.NONE.getValue());
                        break;
                    case SSL_TLS_REQUIRED:
                        accountMaps.put(baseAccountKeyCharacter + "mail_smtp_security", MailAccount.Security.SSL.getValue());
                        break;
                    case STARTTLS_REQUIRED:
                        accountMaps.put(baseAccountKeyCharacter + "mail_smtp_security", MailAccount.Security.STARTTLS.getValue());
                        break;
                }
            } else if (key.endsWith(".inboxFolderName")) {
                accountMaps.put(baseAccountKeyCharacter + "mail_inbox_folder", value);
            } else if (key.endsWith(".sentFolderName")) {
                accountMaps.put(baseAccountKeyCharacter + "mail_sent_folder", value);
            } else if (key.endsWith(".draftsFolderName")) {
                accountMaps.put(baseAccountKeyCharacter + "mail_draft_folder", value);
            } else if (key.endsWith(".trashFolderName")) {
                accountMaps.put(baseAccountKeyCharacter + "mail_trash_folder", value);
            } else if (key.endsWith(".spamFolderName")) {
                accountMaps.put(baseAccountKeyCharacter + "mail_spam_folder", value);
            } else if (key.endsWith(".signature.0")) {
                accountMaps.put(baseAccountKeyCharacter + "mail_signature", value);
            } else if (key.endsWith(".alwaysBcc")) {
                // Becomes a flag: a blank value (null, empty or whitespace only) gives "false",
                // and anything else gives "true".
                accountMaps.put(baseAccountKeyCharacter + "mail_is_bcc_self", StringUtils.isBlank(value) ? "false" : "true");
            } else if (key.endsWith(".accountNumber")) {
                accountMaps.put(baseAccountKeyCharacter + "account_number", value);
            } else if (key.endsWith(".isHideAccount")) {
                accountMaps.put(baseAccountKeyCharacter + "account_is_hide_account", value);
            } else if (key.endsWith(".is35Mail")) {
                accountMaps.put(baseAccountKeyCharacter + "account_is_35_user", value);
            } else if (key.endsWith(".isOAUser")) {
                accountMaps.put(baseAccountKeyCharacter + "is_show_workspace", value);
            } else if (key.endsWith(".isBindOA") || key.endsWith(".oAHost") || key.endsWith(".oAEmail") || key.endsWith(".oAPwd")) {//OA的若干个字段
                // not migrated
            } else if (key.endsWith(".isNewOANotifation")) {
                accountMaps.put(baseAccountKeyCharacter + "account_is_new_oa_notify", value);
            } else if (key.endsWith(".isNewMsgNotifation")) {
                accountMaps.put(baseAccountKeyCharacter + "account_is_new_chat_notify", value);
            } else if (key.endsWith(".isNewMailNotifation")) {
                accountMaps.put(baseAccountKeyCharacter + "account_is_new_mail_notify", value);
            }
        }
        // UUID keys are copied unchanged after the conversion; they contain no dot, so they cannot
        // collide with the converted "<id>.name" keys.
        for (Map.Entry<String, String> entry : oldAccountUidMaps.entrySet()) {
            accountMaps.put(entry.getKey(), entry.getValue());
        }
        return accountMaps;
    }

    /**
     * Returns the password from a URI's user info, or null. There are three accepted forms.
     * "<AuthType>:<user>:" carries no password. "<user>:<password>" is PLAIN.
     * "<AuthType>:<user>:<secret>" returns the third part, except under EXTERNAL, where that part
     * is a certificate alias and null is returned. Parts are URL-decoded as UTF-8; an unknown
     * AuthType name makes valueOf throw IllegalArgumentException, and any other part count gives
     * null.
     */
    public static String getUserPassword(URI imapUri) {
        String password = null;

        String userInfo = imapUri.getUserInfo();
        try {
            if (userInfo != null) {
                String[] userInfoParts = imapUri.getUserInfo().split(":");
                // The trailing colon is tested before counting parts because split drops trailing
                // empty strings. "PLAIN:u:" yields two parts and would otherwise be read as user
                // "PLAIN" with password "u".
                if (imapUri.getUserInfo().endsWith(":")) {
                    /*
                     * If the user info ends with a :, then it is of the
                     * form <AuthType>:<UserName>:
                     * which carries no password.
                     */
                    AuthType authType = AuthType.valueOf(userInfoParts[0]);
                    String username = URLDecoder.decode(userInfoParts[1], "UTF-8");
                } else if (userInfoParts.length == 2) {
                    // <UserName>:<Password>
                    AuthType authType = AuthType.PLAIN;
                    String username = URLDecoder.decode(userInfoParts[0], "UTF-8");
                    password = URLDecoder.decode(userInfoParts[1], "UTF-8");
                } else if (userInfoParts.length == 3) {
                    // <AuthType>:<UserName>:<Password>
                    AuthType authType = AuthType.valueOf(userInfoParts[0]);
                    String username = URLDecoder.decode(userInfoParts[1], "UTF-8");
                    if (AuthType.EXTERNAL == authType) {
                        String clientCertificateAlias = URLDecoder.decode(userInfoParts[2], "UTF-8");
                    } else {
                        password = URLDecoder.decode(userInfoParts[2], "UTF-8");
                    }
                }
            }
        } catch (UnsupportedEncodingException enc) {
            // This shouldn't happen since the encoding is hardcoded to UTF-8
            throw new IllegalArgumentException("Couldn't urldecode username or password.", enc);
        }
        return password;
    }

}
