/*
 * Coordinates contact data for mail accounts as a singleton between UI or framework callers, a
 * per-account ContactRepository and the Protocol network client. Most public operations are queued
 * on one pool of 20 threads and report through callbacks, while methods ending in Sync run on the
 * caller's thread and back those queued wrappers. Server syncs read remote fields into existing
 * local ContactInfo rows, write them back and then notify the registered ContactInfoListener or
 * EISInfoListener lists. init must run before getInstance, since the constructor and every
 * repository lookup use the stored context; framework overrides resolve their bindAccount email
 * through AccountManager.
 */
package cn.lormerel.ares.contact.business;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.Log;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.listener.AccountManagerListener;
import cn.lormerel.ares.contact.business.callback.AddNewContactCallback;
import cn.lormerel.ares.contact.business.callback.DeleteContactCallback;
import cn.lormerel.ares.contact.business.callback.LoadEISContactCallbak;
import cn.lormerel.ares.contact.business.callback.LoadImportantAndFrequentContactCallback;
import cn.lormerel.ares.contact.business.callback.LoadPersonalContactCallback;
import cn.lormerel.ares.contact.business.callback.LoadSameDomainContactCallback;
import cn.lormerel.ares.contact.business.callback.SearchContactCallback;
import cn.lormerel.ares.contact.business.callback.UpdateContactCallback;
import cn.lormerel.ares.contact.business.listener.ContactInfoListener;
import cn.lormerel.ares.contact.business.listener.EISInfoListener;
import cn.lormerel.ares.contact.business.listener.GroupContactAsyncCallback;
import cn.lormerel.ares.contact.database.ContactRepository;
import cn.lormerel.ares.contact.models.ContactAsyncInfo;
import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.contact.models.GroupInfo;
import cn.lormerel.ares.contact.models.eis.EISNode;
import cn.lormerel.ares.contact.models.eis.EISTreeHelper;
import cn.lormerel.ares.contact.network.Protocol;
import cn.lormerel.ares.contact.ui.activity.ChooseContactActivityNew;
import cn.lormerel.ares.contact.ui.activity.ContactInfoActivity;
import cn.lormerel.ares.contact.utils.StringUtil;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.contact.ContactManagerLock;
import cn.lormerel.ares.framework.contact.callback.LoadContactCallback;
import cn.lormerel.ares.framework.contact.callback.LoadMemberContactCallback;
import cn.lormerel.ares.framework.contact.callback.SendInvitationEmailCallback;
import cn.lormerel.ares.framework.util.StringUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the framework contact interface; its overrides take a bindAccount email, look the
 * Account up through AccountManager, and return null, an empty list or an empty callback result
 * when no account matches.
 */
public class ContactManager extends BaseContactManager {
    /**
     * Size of the fixed pool; when 20 tasks are already running, further submissions wait in the
     * pool's queue, including the tasks that other pool tasks submit themselves.
     */
    private static final int CONTACT_WORK_THREAD_COUNT = 20;
    /**
     * Prefix of the preference key; the account uuid is appended, so each account keeps its own
     * last EIS refresh time inside the one preferences file named below.
     */
    private static final String SHAREDPREFERENCE_KEY_AUTO_REFRESH_EIS = "SHAREDPREFERENCE_KEY_AUTO_REFRESH_EIS_";
    private static final String SHAREDPREFERENCE_FILE_AUTO_REFRESH_EIS = "SHAREDPREFERENCE_KEY_AUTO_REFRESH_EIS";
    /**
     * Twelve hours in milliseconds: 1000 × 60 × 60 × 12 = 43,200,000.
     */
    private static final long AUTO_REFRESH_EIS_DURATION = 1000 * 60 * 60 *12;
    /**
     * First wait, in seconds, between EIS polls in fetchEISInfo; the wait halves after each empty
     * reply, 10, 5, 2, 1, so at most four extra polls follow the first request, with 18 seconds of
     * sleep in total.
     */
    private static final int BEGIN_DURATION_TRY_FETCH_EIS = 10;//s
    public static final String TAG = ContactManager.class.getName();
    /**
     * Batch size used by splitToLimit, so each Protocol.contacts request in syncContactsInfoSync
     * carries at most 100 addresses.
     */
    private static final int SYNCH_MAIL_LIST_LIMIT = 100; //单次同步允许的最多联系人条数
    /**
     * Largest array handed to one repository getContacts query; devidedEmails cuts longer arrays
     * into pieces of at most this size.
     */
    private static final int Sql_In_Arg_Group_Limit = 900;
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    /**
     * Created lazily under the ContactManagerLock class monitor in getInstance.
     */
    protected static ContactManager sInstance ;
    /**
     * Shared by every asynchronous method; some tasks submit further tasks to it, such as
     * fetchEISInfo queuing the enterprise overwrite and addNewContactSync queuing syncContactInfo.
     */
    private final ExecutorService mThreadPool = Executors.newFixedThreadPool(CONTACT_WORK_THREAD_COUNT);
    /**
     * Copy-on-write so the notify loops iterate a snapshot even if a listener is added or removed
     * while they run.
     */
    private List<EISInfoListener> mEISInfoListeners = new CopyOnWriteArrayList<>();
    private List<ContactInfoListener> mContactInfoListeners = new CopyOnWriteArrayList<>();
    private AccountManager mAccountManager;
    private AccountManagerListener mAccountManagerListener;
    /**
     * Tracks the default account through the AccountManager listener; sendInvitationEmail uses it
     * as the sender, while most other methods take their account as a parameter.
     */
    private Account mAccount;
    /**
     * Address of the helper contact whose profile is refreshed on construction and on every
     * default-account switch, but only when it is already stored locally.
     */
    public static final String LormerelHelperEmail = "assistant@helper.example";

    /**
     * Every failure here is swallowed, so the singleton may still be built with mAccount or
     * mAccountManager left null. The listener keeps mAccount in step with the default account, and
     * on each switch it refreshes the LormerelHelperEmail contact and the EIS data for the new
     * account.
     */
    private ContactManager(Context context) {
        try {
            mAccountManager = AccountManager.getInstance(context);
            mAccount = mAccountManager.getDefaultAccount();
            mAccountManagerListener = new AccountManagerListener(){
                @Override
                public void changeAccount(Account newDefaultAccount) {
                    // The base listener runs first, then the field is switched before both
                    // refreshes so they see the new default account.
                    super.changeAccount(newDefaultAccount);
                    mAccount = newDefaultAccount;
                    updateLormeRelHelperContact(mAccount);
                    autoRefreshEisInfo(mAccount);
                }
            };
            // The listener is registered before the first refresh, so a switch during construction
            // still updates mAccount.
            mAccountManager.addCallback(mAccountManagerListener);
            updateLormeRelHelperContact(mAccount);
            autoRefreshEisInfo(mAccount);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Must be called before the first getInstance; the context is kept in a static field for the
     * life of the process.
     */
    public static void init(Context context) {
        sContext = context;
    }

    public static ContactManager getInstance() {
        // Locks the ContactManagerLock class so the check and the construction happen once even
        // when several threads ask at the same time; setInstance then hands the object to the base
        // class.
        synchronized (ContactManagerLock.class){
            if(sInstance == null) {
                sInstance = new ContactManager(sContext);
                setInstance(sInstance);
            }
            return sInstance;
        }
    }

    /**
     * 自动定时更新EIS信息
     * 如果距离上次更新时间超过12小时那么自动更新一次EIS信息
     *
     */
    public void autoRefreshEisInfo(Account account) {
        SharedPreferences sharedPreferences = sContext.getSharedPreferences(
                SHAREDPREFERENCE_FILE_AUTO_REFRESH_EIS, Context.MODE_PRIVATE);
        // The stored time defaults to 0 when the key is absent, so the first call for a new
        // account always passes the 12-hour check and fetches.
        long lastTime = sharedPreferences.getLong(SHAREDPREFERENCE_KEY_AUTO_REFRESH_EIS + account.getUuid(), 0);
        long curTime = System.currentTimeMillis();
        // Example: a stamp saved 13 hours ago gives a difference of 46,800,000 ms, above
        // 43,200,000, so a fetch is queued; 11 hours ago gives 39,600,000 and nothing happens.
        if(curTime - lastTime > AUTO_REFRESH_EIS_DURATION) {
            fetchEISInfo(account);

            // The new time is saved as soon as fetchEISInfo has queued its task, not when that
            // task ends; commit writes the value synchronously.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(SHAREDPREFERENCE_KEY_AUTO_REFRESH_EIS + account.getUuid(), curTime);
            editor.commit();
        }
    }

    private void updateLormeRelHelperContact(Account account) {
        // Only a helper contact already stored for the account is refreshed; syncContactInfo
        // itself never inserts rows.
        if(contactExist(LormerelHelperEmail, account)) {
            syncContactInfo(LormerelHelperEmail, mAccount);
        }
    }

    /**
     * 判断本地是否存有EIS信息;
     *
     * @param account
     * @return true:存在;false:不存在
     */
    public boolean existsEisData(Account account){
        // Any failure, including a missing repository, is reported as false, so callers treat
        // errors as absent EIS data.
        boolean result = false;
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            result = contactRepository.existsEisData();
        }catch (Exception e){
        }
        return result;
    }

    public void fetchEisDataIfNeed(Account account) {
        // The existence check runs on the pool; when it passes, fetchEISInfo submits a second task
        // for the actual download.
        mThreadPool.submit(() -> {
            if (account.is35User() && !existsEisData(account)) {
                fetchEISInfo(account);
            }
        });
    }

    /**
     * Runs on the caller's thread, reports nothing and notifies no listener; addNewContactManual
     * uses it to clear a row before inserting the same address again.
     */
    public void deleteContactReal(String accountEmail, Account account) {
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            contactRepository.deleteContactReal(accountEmail);
        } catch (Exception e) {

        }
    }

    /**
     * The callback may be null; on success it runs before the DELETE notification, and a failure
     * gets a null exception when the repository returns false or the thrown exception otherwise.
     */
    public void deleteContact(final String accountEmail, DeleteContactCallback callback, Account account) {
        mThreadPool.submit(() -> {
            try {
                ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                boolean result = contactRepository.deleteContact(accountEmail);
                if(result) {
                    if (null != callback) {
                        callback.deleteSuccess(accountEmail);
                    }
                    ContactInfoWrapper contact = new ContactInfoWrapper();
                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.setEmail(accountEmail);
                    contact.contactInfo = contactInfo;
                    notifyContactInfoUpdate(accountEmail, ContactInfoListener.ContactInfoChangeMode.DELETE);
                } else {
                    if (null != callback) {
                        callback.deleteFail(accountEmail, null);
                    }
                }
            } catch (Exception e) {
                if (null != callback) {
                    callback.deleteFail(accountEmail, e);
                }
            }
        });
    }

    public void loadEISContact(LoadEISContactCallbak callbak, Account account) {
        mThreadPool.submit(() -> {
            try {
                // The first call per account whose pinyin flag is still false reports no local
                // data and sets the flag, so only later calls read and return the EIS tree.
                if (!account.isDBContactPinYinUpdate()) {
                    callbak.loadEISContactNoLocalData();
                    //拼音更新表已更新一次就不再给更新中的通知
                    account.setDBContactPinYinUpdate(true);
                }else {
                    List<EISNode> result = getEISContact(account);
                    // A null list, returned by getEISContact after an error, and an empty list
                    // both end in loadEISContactNoLocalData rather than the fail callback.
                    if (null != result && result.size() > 0) {
                        callbak.loadEISContactSuccess(result);
                    } else {
                        callbak.loadEISContactNoLocalData();
                    }
                }
            } catch (Exception e) {
                callbak.loadEISContactFail(e);
            }
        });
    }

    /**
     * Reads the stored nodes and orders them with EISTreeHelper; any exception is logged and
     * yields null instead of a list.
     */
    private List<EISNode> getEISContact(Account account) {
        List<EISNode> eisNodes = null;
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            List<EISNode> result = contactRepository.getEISNodes();
            List<EISNode> listResult = EISTreeHelper.sortEISNodes(result);
            eisNodes = listResult;
        }catch (Exception e){
            Log.d("xxx", "e=" + e);
        }
        return eisNodes;
    }

    /**
     * Runs on the caller's thread and builds EIS nodes from group contacts, ordered the same way
     * as getEISContact; returns null after any exception.
     */
    public List<EISNode> syncLoadGroupEISContact(Account account) {
        List<EISNode> nodeList= null;
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            List<EISNode> result = contactRepository.getGroupContactToEISNodes();
            List<EISNode> eisNodes = EISTreeHelper.sortEISNodes(result);
            nodeList = eisNodes;
        }catch (Exception e){
            Log.d("xxx", "e=" + e);
        }
        return nodeList;
    }

    /**
     * The callback is required here: it is called without a null check on both the success and
     * failure paths.
     */
    public void loadPersonalContact(LoadPersonalContactCallback callback, Account account) {
        mThreadPool.submit(() -> {
            try {
                ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                List<ContactInfoWrapper> result = contactRepository.getPersonalContact();
                callback.loadPersonalContactSuccess(result);
            } catch (Exception e) {
                callback.loadPersonalContactFail(e);
            }
        });
    }

    public void loadSameDomainContact(LoadSameDomainContactCallback callback, Account account) {
        mThreadPool.submit(() -> {
            try {
                ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                // The account's own domain picks the contacts; an account email without "@" makes
                // getDomainSuffix throw, which ends in loadSameDomainContactFail.
                List<ContactInfoWrapper> result = contactRepository.getSameDomainContacts(getDomainSuffix(account.getEmail()));
                callback.loadSameDomainContactSuccess(result);
            } catch (Exception e) {
                callback.loadSameDomainContactFail(e);
            }
        });
    }

    private String getDomainSuffix(String emailAddress) {
        return "@" + emailAddress.split("@")[1];
    }

    public void loadImportantAndFrequentContact(LoadImportantAndFrequentContactCallback callback, Account account) {
        mThreadPool.submit(() -> {
            try {
                ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                // Both lists are read one after the other on the same pool thread and delivered
                // together in one callback.
                List<ContactInfoWrapper> resultImportant = contactRepository.getImportantContact();
                List<ContactInfoWrapper> resultFrequent = contactRepository.getFrequentContact();
                callback.loadImportantAndFrequentContactSuccess(resultImportant, resultFrequent);

            } catch (Exception e) {
                callback.loadImportantAndFrequentContactFail(e);
            }
        });
    }

    /**
     * The address is first passed through the repository's filterEmailString; returns null on any
     * exception, and whatever the repository returns otherwise, which may also be null.
     */
    public ContactInfo getContactInfo(final String accountEmail, Account account) {
        final ContactInfo contactInfo;
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            contactInfo = contactRepository.getContactInfo(
                    contactRepository.filterEmailString(accountEmail));
        } catch (Exception e) {
            return null;
        }
        return contactInfo;
    }

    /**
     * Defaults getPinyin to false.
     */
    public ContactInfoWrapper getContact(final String accountEmail, Account account) {
        return getContact(accountEmail, false, account);
    }

    public ContactInfoWrapper getContact(final String accountEmail, final boolean getPinyin, Account account) {
        final ContactInfoWrapper contactInfoWrapper;
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            // Same address filtering as getContactInfo; any exception makes the method return
            // null.
            contactInfoWrapper = contactRepository.getContact(contactRepository.filterEmailString(accountEmail), getPinyin);
        } catch (Exception e) {
            return null;
        }
        return contactInfoWrapper;
    }

    /**
     * Filters the caller's array in place, then queries it in chunks of at most 900; chunk results
     * that are null are skipped, and an exception returns whatever was gathered, which is an empty
     * list for a null array.
     */
    public List<ContactInfoWrapper> getContacts(final String[] accountEmail, final Account account, boolean getPinyin) {
        List<ContactInfoWrapper> resultAll = new ArrayList<>();
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            for (int i = 0; i < accountEmail.length; i++) {
                // Writes back into the caller's array, so the caller sees the filtered addresses
                // afterwards.
                accountEmail[i] = contactRepository.filterEmailString(accountEmail[i]);
            }
            List<String[]> mailGroups = devidedEmails(accountEmail);
            for (String[] iMailGroup:mailGroups) {
                List<ContactInfoWrapper> result1 = contactRepository.getContacts(iMailGroup, getPinyin);
                if(result1 != null){
                    resultAll.addAll(result1);
                }
            }
        } catch (Exception e) {

        }
        return resultAll;
    }

    /**
     * sql批量查询参数分组，每组不能超过900
     * @param mails 邮件数组
     * @return 返回每个子数组都小余900个成员的二维数组
     */
    public static List<String[]> devidedEmails(String[] mails) {
        List<String[]> result = new ArrayList<>();

        if(mails == null || mails.length == 0 ) {
            //do nothing.
        } else  if(mails.length < Sql_In_Arg_Group_Limit){
            result.add(mails);
        } else {
            int len = mails.length;
            int end_mark = 0;
            while (end_mark < len) {
                String[] newMailGroups;
                int remainItem = len - end_mark;

                // When what remains fits in one group it is copied to the end and the loop stops;
                // exactly 900 addresses therefore take this branch once and give one copied group.
                if(remainItem <= Sql_In_Arg_Group_Limit) {
                    newMailGroups =
                            Arrays.copyOfRange(mails, end_mark, len);
                    result.add(newMailGroups);

                    end_mark = len;
                } else {
                    newMailGroups =
                            Arrays.copyOfRange(mails, end_mark, end_mark + Sql_In_Arg_Group_Limit);
                    result.add(newMailGroups);

                    end_mark += Sql_In_Arg_Group_Limit;
                }
            }
        }

        return result;
    }

    public List<ContactInfoWrapper> getContacts(final List<String> accountEmails, final Account account) {
        return getContacts(accountEmails, account, false);
    }

    /**
     * Unlike the array overload, a null list makes toArray throw here and the method returns null,
     * so callers must handle both null and empty results.
     */
    public List<ContactInfoWrapper> getContacts(final List<String> accountEmails, final Account account, boolean getPinyin) {
        List<ContactInfoWrapper> list = null;
        try {
            list = getContacts(accountEmails.toArray(new String[0]), account, getPinyin);
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Unlike getContact, the address is passed to the repository unfiltered; any exception counts
     * as not existing.
     */
    public boolean contactExist(final String accountEmail, Account account) {
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            return contactRepository.contactExists(accountEmail);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The callback runs only when the search succeeds; an exception is logged and the callback is
     * never called.
     */
    public void searchContact(final String content, SearchContactCallback callback, Account account) {
        mThreadPool.submit(() -> {
            try {
                ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                List<ContactInfoWrapper> result = contactRepository.searchAllContact(content);
                callback.searchContactCallback(content, result);
            } catch (Exception e) {
                Log.d("xx", "search false:" + e.toString());
            }
        });
    }

    private void addNewContactSync(ContactInfoWrapper contactInfoWrapper,
                                   AddNewContactCallback addNewContactCallback,
                                   Account account) {
        // Read before the try, so a wrapper without contactInfo throws to the caller instead of
        // reaching addNewContactFail.
        final String accountEmail = contactInfoWrapper.contactInfo.getEmail();
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);

            if (contactRepository.contactExists(accountEmail)) {
                if (null != addNewContactCallback) {
                    addNewContactCallback.contactExist(accountEmail);
                }
            } else {
                // A remark record is created when absent and always carries the contact's address,
                // so insertContactAndRemark always receives both parts keyed by the same email.
                ContactRemarkInfo contactRemarkInfo = contactInfoWrapper.remarkInfo;

                if (contactRemarkInfo == null) {
                    contactRemarkInfo = new ContactRemarkInfo();
                    contactInfoWrapper.remarkInfo = contactRemarkInfo;
                }

                contactRemarkInfo.setEmail(accountEmail);

                // On success the order is callback, ADD notification, then a queued server sync
                // that fills in profile fields for the new row.
                if (contactRepository.insertContactAndRemark(contactInfoWrapper)) {
                    if (null != addNewContactCallback) {
                        addNewContactCallback.addNewContactSuccess(accountEmail);
                    }

                    notifyContactInfoUpdate(accountEmail, ContactInfoListener.ContactInfoChangeMode.ADD);
                    //get other info
                    syncContactInfo(contactInfoWrapper.getEmail(), account);
                } else {
                    if (null != addNewContactCallback) {
                        addNewContactCallback.addNewContactFail(accountEmail);
                    }
                }
            }
        } catch (Exception e) {
            if (null != addNewContactCallback) {
                addNewContactCallback.addNewContactFail(accountEmail);
            }
        }

        return;
    }

    /**
     * Queues addNewContactSync on the pool; the callback may be null.
     */
    public void addNewContact(final ContactInfoWrapper contactInfoWrapper,
                              final AddNewContactCallback addNewContactCallback,
                              final Account account) {
        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                addNewContactSync(contactInfoWrapper, addNewContactCallback, account);
            }
        });
    }

    /** 支持被删除的用户再次保存
     *
     * @param contactInfoWrapper
     * @param addNewContactCallback
     * @param account
     */
    public void addNewContactManual(final ContactInfoWrapper contactInfoWrapper,
                                    final AddNewContactCallback addNewContactCallback,
                                    final Account account) {
        // Runs on the pool and calls addNewContactCallback without a null check. When getContact
        // finds nothing, deleteContactReal removes any stored row for the address and
        // addNewContact queues the insert as a further pool task, so it finishes after this task
        // returns.
        mThreadPool.submit(() -> {
            ContactInfoWrapper contactInfoWrapper1 = getContact(contactInfoWrapper.getEmail(), account);
            if (contactInfoWrapper1 != null) {
                addNewContactCallback.contactExist(contactInfoWrapper.getEmail());
            } else {
                deleteContactReal(contactInfoWrapper.getEmail(), account);
                addNewContact(contactInfoWrapper, addNewContactCallback, account);
            }
        });
    }

    /**
     * Writes the fields on the caller's thread and swallows errors; callers send their own
     * notifications afterwards.
     */
    private void updateContactInfoSync(final ContactInfo contactInfo, Account account) {
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            contactRepository.updateContactInfo(contactInfo);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the caller's thread: a missing contact fails with a null exception, the remark
     * record is created or re-keyed to the contact's address as in addNewContactSync, and a
     * successful update sends an UPDATE notification after the callback.
     */
    public void updateContactAndRemarkSync(ContactInfoWrapper contactInfoWrapper,
                                       UpdateContactCallback callback, Account account) {
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            String accountEmail = contactInfoWrapper.contactInfo.getEmail();

            if (!contactRepository.contactExists(accountEmail)) {
                if (null != callback) {
                    callback.updateContactFail(contactInfoWrapper, null);
                }
            } else {
                ContactRemarkInfo contactRemarkInfo = contactInfoWrapper.remarkInfo;

                if (contactRemarkInfo == null) {
                    contactRemarkInfo = new ContactRemarkInfo();
                    contactInfoWrapper.remarkInfo = contactRemarkInfo;
                }

                contactRemarkInfo.setEmail(accountEmail);

                if (contactRepository.updateContactAndRemark(contactInfoWrapper)) {
                    if (null != callback) {
                        callback.updateContactSuccess(contactInfoWrapper);
                    }
                    notifyContactInfoUpdate(accountEmail, ContactInfoListener.ContactInfoChangeMode.UPDATE);
                } else {
                    if (null != callback) {
                        callback.updateContactFail(contactInfoWrapper, null);
                    }
                }
            }
        } catch (Exception e) {
            if (null != callback) {
                callback.updateContactFail(contactInfoWrapper, e);
            }
        }
    }

    public void updateContactAndRemark(final ContactInfoWrapper contactInfoWrapper,
                                   final UpdateContactCallback callback, final Account account) {
        mThreadPool.submit(() -> {
            updateContactAndRemarkSync(contactInfoWrapper, callback, account);
        });
    }

    public void syncContactInfo(final String argEmail, final Account account) {
        mThreadPool.submit(() -> {
            // The address is rewritten by StringUtils.replaceChinaChannelto35cn before the
            // request, and the rewritten form is also used for the local lookup and the
            // notification.
            String email = StringUtils.replaceChinaChannelto35cn(argEmail);
            JSONObject result = Protocol.getInstance().getUserNew(account.getEmail(), email);
            // Only a reply whose "result" is 1 is applied; any other reply, or a null one, leaves
            // local data unchanged without a callback.
            if (result != null && result.optInt("result") == 1) {
                String name;
                String avatarHash;
                ContactInfo contactInfo = getContactInfo(email, account);

                // A contact not stored locally is skipped, so this sync never creates rows.
                if (null != contactInfo) {
                    // optString returns an empty string for a missing key, so any field absent
                    // from the reply overwrites the stored value with "".
                    name = result.optString("name");
                    avatarHash = result.optString("checksum");
                    String phone = result.optString("tel");
                    String other = result.optString("other");
                    String realName = result.optString("real_name");
                    String com = result.optString("com");
                    String department = result.optString("dep");
                    String title = result.optString("title");
                    String comTel = result.optString("com_tel");
                    String address = result.optString("address");
                    contactInfo.setName(name);
                    contactInfo.setAvatarHash(avatarHash);
                    contactInfo.setPhone(phone);
                    contactInfo.setOthers(other);
                    contactInfo.setRealName(realName);
                    contactInfo.setCompany(com);
                    contactInfo.setDepartment(department);
                    contactInfo.setPosition(title);
                    contactInfo.setComTel(comTel);
                    contactInfo.setAddress(address);
                    // Any user the server returns is marked as a LormeRel user.
                    contactInfo.setUsedLormeRel(true);

                    updateContactInfoSync(contactInfo, account);
                    notifyContactInfoUpdate(email, ContactInfoListener.ContactInfoChangeMode.UPDATE);

                    // One [email, avatar hash] pair is passed on, so if the contact is also one of
                    // the shown accounts, that account's avatar follows the new hash.
                    String[] ea = {email, contactInfo.getAvatarHash()};
                    List<String[]> eas = new LinkedList<>();
                    eas.add(ea);
                    updateAccountAvatarIfSuit(eas);
                }
            }
        });
    }

    /**
     * Each pair is [email, avatar hash]; every shown account is compared with every pair using
     * null-safe equality, and when several pairs carry the same email the last one wins.
     */
    private void updateAccountAvatarIfSuit(List<String[]> emailAvatarList) {
        if(emailAvatarList == null || emailAvatarList.size() <= 0) {
            return;
        }

        List<Account> accounts = mAccountManager.getShowAccounts();
        if(accounts == null || accounts.size() <= 0) {
            return;
        }

        for (Account ac : accounts) {
            for (String[] ea: emailAvatarList) {
                if(org.apache.commons.lang3.StringUtils.equals(ac.getEmail(), ea[0])) {
                    ac.setAvatar(ea[1]);
                }
            }
        }

    }

    /**
     * Runs on the caller's thread: addresses are rewritten as in syncContactInfo, split into
     * batches of 100 and requested one batch after another.
     */
    public void syncContactsInfoSync(final List<String> argContactsEmails, final Account account) {
        try {
            List<String> contactsEmails = new ArrayList<>();

            if(argContactsEmails != null && argContactsEmails.size() > 0) {
                for (String argContactEmail : argContactsEmails) {
                    contactsEmails.add(StringUtils.replaceChinaChannelto35cn(argContactEmail));
                }
            }

            // Example: 250 addresses make three requests of 100, 100 and 50.
            List<List<String>> splitedArgContacts = splitToLimit(contactsEmails);

            // 暂时先在单个线程中拉取所有邮件
            for (List<String> argList : splitedArgContacts) {
                // The request is made as the account argument, which also receives the local
                // writes.
                JSONObject jsonObject = Protocol.getInstance().contacts(account.getEmail(), argList);

                if (jsonObject != null) {
                    if (jsonObject.optInt("result") == 1 && jsonObject.optString("data") != null) {

                        // Any exception, including a parse failure here or a non-object array
                        // element in the cast below, is caught outside the loop, so every
                        // remaining batch is skipped.
                        JSONArray responseJsonArray = new JSONArray(jsonObject.optString("data"));
                        String name;
                        String email;
                        List<String[]> eas = new ArrayList<>();

                        for (int i = 0; i < responseJsonArray.length(); i++) {
                            JSONObject datajson = (JSONObject) responseJsonArray.get(i);
                            email = datajson.optString("email");

                            ContactInfo contactInfo = getContactInfo(email, account);

                            // Only locally stored contacts get the returned name, avatar hash and
                            // LormeRel flag; other entries in the reply are ignored.
                            if (null != contactInfo) {
                                name = datajson.optString("name");
                                contactInfo.setName(name);
                                contactInfo.setAvatarHash(datajson.optString("checksum"));
                                contactInfo.setUsedLormeRel(true);
                                updateContactInfoSync(contactInfo, account);
                                String[] ea = {email, contactInfo.getAvatarHash()};
                                eas.add(ea);
                            }
                        }

                        // One reload notice per batch, not per contact, followed by the avatar
                        // update for all matched contacts in that batch.
                        notifyOnNeedReloadContactsInfo();
                        updateAccountAvatarIfSuit(eas);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills the current list until it holds 100 addresses, then starts a new one; empty or null
     * input gives an empty result.
     */
    private List<List<String>> splitToLimit(List<String> rawList) {
        List<List<String>> result = new ArrayList<>();

        if(rawList == null || rawList.size() <= 0) {
            return result;
        }

        int count = 0;
        List<String> tempList = new ArrayList<>();
        result.add(tempList);
        for (String mail : rawList) {
            tempList.add(mail);
            count++;

            if(count >= SYNCH_MAIL_LIST_LIMIT) {
                count = 0;
                tempList = new ArrayList<>();
                result.add(tempList);
            }
        }

        return result;
    }

    /**
     * Queues syncContactsInfoSync on the pool with nothing reported to the caller.
     */
    public void syncContactsInfo(final List<String> contactsEmails, final Account account) {
        mThreadPool.submit(() -> {
            syncContactsInfoSync(contactsEmails, account);
        });
    }

    public void fetchEISInfo(final Account account) {
        mThreadPool.submit(() -> {
            try {
                ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                JSONObject result = Protocol.getInstance().fetchEISAsync(account.getEmail(), account.isOAUser());
                // A "waiting" reply starts polling: sleep, request again, and stop as soon as the
                // reply holds departments, users or relations, halving the wait each round.
                if(refreshEISSuccess(result)) {
                    int waiting_duration = BEGIN_DURATION_TRY_FETCH_EIS;
                    while(waiting_duration > 0) {
                        Thread.sleep(waiting_duration * 1000);
                        result = Protocol.getInstance().fetchEISAsync(account.getEmail(), account.isOAUser());
                        if(eisDataNotEmpty(result)) {
                            break;
                        }

                        waiting_duration /= 2;
                    }
                }

                // The last reply is saved as it stands, even when polling ended without data.
                contactRepository.cleanAllAndSaveEnterpriseContact(result);

                // Listeners are told after the save and also from the catch block, so they hear
                // about both outcomes.
                notifyEISInfoUpdate();

                //拉取最新eis信息后，更新本地联系人用户数据
                updateContactInfoWithEnterpriseContact(account);
            } catch (Exception e) {
                notifyEISInfoUpdate();
            }
        });
    }

    /**
     * Starts a server-side task, then polls check_async every second while it answers "waiting",
     * until "result" is 1; any other answer, or a missing "tid" or "result" (a JSONException),
     * ends in onGroupContactAsyncFail.
     * Existing local contacts are reused so that their other fields are kept. Group info is
     * written before the contacts, and all are inserted with conflicts ignored.
     */
    public void personalContactAsync(final Account account, GroupContactAsyncCallback callback) {
        mThreadPool.submit(() -> {
            try {
                JSONObject personalContactAsyncTask = Protocol.getInstance().personalContactAsync(account.getEmail());
                // getString and getInt throw JSONException for missing keys, which drops to the
                // shared failure callback at the end.
                String tid = personalContactAsyncTask.getString("tid");
                JSONObject resultObj = Protocol.getInstance().check_async(tid);
                while (true) {
                    int result = resultObj.getInt("result");
                    if (result == 1) {
                        break;
                    } else if (!refreshEISSuccess(resultObj)) {
                        // Only a "waiting" answer is polled again; any other ends the task as failed.
                        callback.onGroupContactAsyncFail();
                        return;
                    } else {
                        Thread.sleep(1000);
                        resultObj = Protocol.getInstance().check_async(tid);
                        // The fresh reply is checked here as well, so a result of 1 leaves the
                        // loop without another pass.
                        result = resultObj.getInt("result");
                        if (result == 1)
                            break;
                    }
                }
                ContactAsyncInfo contactAsyncInfo = new Gson().fromJson(resultObj.toString(), ContactAsyncInfo.class);
                // When the parsed reply has no data list, the task returns without calling either
                // callback.
                if (contactAsyncInfo.data!= null && contactAsyncInfo.data.data != null) {
                    List<ContactInfo> contactList = new ArrayList<>();
                    List<GroupInfo> groupInfoList = new ArrayList<>();
                    for (ContactAsyncInfo.Data data : contactAsyncInfo.data.data) {
                        GroupInfo groupInfo = new GroupInfo();
                        groupInfo.id = data.id;
                        groupInfo.count = data.count;
                        groupInfo.name = data.name;
                        groupInfoList.add(groupInfo);
                        // A group whose users list is null throws a NullPointerException, which
                        // ends in onGroupContactAsyncFail.
                        for (ContactAsyncInfo.Users user : data.users) {
                            ContactInfo contactInfo = getContactInfo(user.email, account);
                            if (contactInfo == null) {
                                contactInfo = new ContactInfo();
                            }
                            contactInfo.setName(user.name);
                            contactInfo.setCompany(user.company);
                            contactInfo.setDepartment(user.department);
                            contactInfo.setEmail(user.email);
                            contactInfo.setPhone(user.mobilePhone);
                            // Each user takes the id of the group being read, and that group's
                            // info joins groupInfoList before its users are added.
                            contactInfo.setGroupId(data.id);
                            contactList.add(contactInfo);
                        }
                    }
                    ContactRepository.getInstance(account, sContext).updateGroupInfoOfContact(groupInfoList);
                    ContactRepository.getInstance(account, sContext).batchInsertGroupContactsIgnoreConflict(contactList);
                    callback.onGroupContactAsyncSuccess(groupInfoList, contactList);
                }
                return;
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (NullPointerException e) {
                ThrowableExtension.printStackTrace(e);
            }catch (Exception e){
                ThrowableExtension.printStackTrace(e);
            }
            // Reached only after an exception, since every successful path returns earlier.
            callback.onGroupContactAsyncFail();
        });
    }

    /**
     * True only when "result" is 1 and at least one of "deps", "users" or "rels" is non-empty; a
     * missing key throws and gives false, even if a later array would have had data.
     */
    private boolean eisDataNotEmpty(JSONObject result) {
        try {
            if(1 == result.getInt("result")) {
                if(result.getJSONArray("deps").length() > 0 ||
                        result.getJSONArray("users").length() > 0) {
                    return true;
                }
                if(result.getJSONArray("rels").length() > 0) {
                    return true;
                }
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * True only for the polling reply: message "waiting", result 0 and code 1; any missing key or
     * other value gives false.
     */
    private boolean refreshEISSuccess(JSONObject result) {
        try {
            if("waiting".equals(result.getString("message")) && result.getInt("result") == 0) {
                if(1 == result.getInt("code")) {
                    return true;
                }
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * On the pool; a thrown exception leads to an EIS update notice for the listeners.
     */
    public void checkIs35User(Account account) {
        mThreadPool.submit(() -> {
            try {
                JSONObject result = Protocol.getInstance().check35(account.getEmail());
                if(result != null) {
                    result.optInt("result");
                }
            } catch (Exception e) {
                notifyEISInfoUpdate();
            }
        });
    }

    /**
     * 使用eis服务中拉取的信息覆盖本地信息
     *
     */
    private void updateContactInfoWithEnterpriseContact(Account account) {
        // Reads every enterprise contact and lets the repository apply them to local rows in one
        // batch, logging the count and the elapsed seconds.
        mThreadPool.submit(() -> {
            try {
                ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                List<ContactInfo> list = contactRepository.getAllEnterpriseContact();
                Log.d("xxx", "eis覆盖本地信息数据量:" + list.size());
                long bgTime = System.currentTimeMillis();

                contactRepository.batchUpdateContactEIS(list);

                long duration = System.currentTimeMillis() - bgTime;
                // Milliseconds become seconds as a double, e.g. 2500 ms logs 2.5.
                Log.d("xxx", "eis覆盖本地信息完成, 间隔（秒）：" + (duration*1.0/1000.0));
            }catch (Exception e) {
                Log.d("xxx", "eis覆盖本地信息异常");
                ThrowableExtension.printStackTrace(e);
            }
        });
    }

    /**
     * Address passed unfiltered; returns null when the repository throws.
     */
    public ContactRemarkInfo getContactRemarkInfo(String accountEmail, Account account) {
        ContactRemarkInfo contactRemarkInfo = null;
        try {
            ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
            contactRemarkInfo = contactRepository.getContactRemarkInfo(accountEmail);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return contactRemarkInfo;
    }

    /**
     * The bindAccount lookup decides whether null is returned. When the account is found, the
     * contact is read from that account.
     */
    @Override
    public void loadContact(String accountEmail, LoadContactCallback callback, String bindAccount) {
        mThreadPool.submit(() -> {
            Account account = mAccountManager.getAccountByEmail(bindAccount);
            if(account == null) {
                callback.loadContact(null);
            } else {
                ContactInfoWrapper contactInfoWrapper = getContact(accountEmail, account);
                callback.loadContact(contactInfoWrapper);
            }
        });
    }


    @Override
    public void actionPickContact(Activity context, int requestCode, String[] selectedContact) {
        // The selection screen receives the already chosen addresses, and its result comes back to
        // the activity with requestCode.
        Intent intent = new Intent(context, ChooseContactActivityNew.class);
        intent.putExtra("arg_selected_contact_email", selectedContact);
        context.startActivityForResult(intent, requestCode);
        return;
    }

    @Override
    public void actionPickContact(Activity context, int requestCode, String[] selectedContact,
                                  boolean isIncludeEmailGroup) {
        Intent intent = new Intent(context, ChooseContactActivityNew.class);
        intent.putExtra("arg_selected_contact_email", selectedContact);
        // Adds the flag that tells the selection screen whether to show mail groups.
        intent.putExtra("ChooseContactActivityNew_show_msg_group", isIncludeEmailGroup);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void actionPickContactInternal(Activity context, int requestCode, String[] selectedContact,
                                          boolean isOnlyInternal) {
        Intent intent = new Intent(context, ChooseContactActivityNew.class);
        intent.putExtra("arg_selected_contact_email", selectedContact);
        // Same screen, with a flag limiting the choice to internal contacts.
        intent.putExtra("ChooseContactActivityNew_only_internal", isOnlyInternal);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void actionPickContact(Fragment fragment, int requestCode, String[] selectedContact) {
        Intent intent = new Intent(fragment.getActivity(), ChooseContactActivityNew.class);
        intent.putExtra("arg_selected_contact_email", selectedContact);
        // Started from the fragment, so the result is delivered to the fragment rather than its
        // activity.
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void actionContactInfoPage(Activity context, String email) {
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra("contact_email", email);
        // Opened without a request code, so no result returns to the caller.
        context.startActivity(intent);
    }

    /**
     * Runs on the caller's thread; an unknown bindAccount gives null instead of a contact.
     */
    @Override
    public BaseContact getContact(String email, String bindAccount) {
        Account account = mAccountManager.getAccountByEmail(bindAccount);
        return account == null ? null : getContact(email, account);
    }

    @Override
    public List<BaseContact> getContacts(List<String> emailList, String bindAccount) {
        List<BaseContact> wrapperList = new ArrayList<>();
        Account account = mAccountManager.getAccountByEmail(bindAccount);
        if(account != null) {
            List<ContactInfoWrapper> contactInfoWrapperList = getContacts(emailList, account);
            if(contactInfoWrapperList != null && contactInfoWrapperList.size() > 0) {
                wrapperList.addAll(contactInfoWrapperList);
            }
        }

        return wrapperList;
    }

    @Override
    public void searchContact(String content,
                              cn.lormerel.ares.framework.contact.callback.SearchContactCallback searchContactCallback,
                              String bindAccount) {
        Account account = mAccountManager.getAccountByEmail(bindAccount);
        // An unknown account is answered at once on the caller's thread with an empty list;
        // otherwise the queued search adapts each result and calls back from the pool, and a
        // failed search never calls back.
        if(account == null) {
            searchContactCallback.searchContactCallback(new ArrayList<>());
        } else {
            searchContact(content, (content1, contactInfoWrappers) -> {
                List<BaseContact> result = new ArrayList<>();
                result.addAll(contactInfoWrappers);
                searchContactCallback.searchContactCallback(result);
            }, account);
        }
    }

    /**
     * Runs on the caller's thread. The query uses the account that bindAccount names. Any error
     * clears partial results and returns an empty list.
     */
    @Override
    public List<BaseContact> searchContact(String content, String bindAccount) {
        Account account = mAccountManager.getAccountByEmail(bindAccount);

        List<BaseContact> result = new ArrayList<>();
        if(account != null) {
            try {
                ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                List<ContactInfoWrapper> resultContacts = contactRepository.searchAllContact(content);
                result.addAll(resultContacts);
            }catch (Exception e){
                ThrowableExtension.printStackTrace(e);
                result.clear();
            }
        }
        return result;
    }

    @Override
    public void addContactIfNotExist(String email, String bindAccount) {
        // Delegates with an empty mail name.
        addContactIfNotExist(email, "", bindAccount);
    }

    @Override
    public void addContactIfNotExist(String email, String mailName, String bindAccount) {
        // The account lookup and the insert both run on the pool; an unknown account does nothing.
        mThreadPool.submit(() -> {
            Account account = mAccountManager.getAccountByEmail(bindAccount);
            if(account != null) {
                addValidContactSync(email, mailName, account);
            }
        });
    }

    /**
     * Inserts the contact on the caller's thread; an invalid address is dropped quietly.
     */
    private void addValidContactSync(String email, String mailName, Account account) {
        if(StringUtil.isValidEmailAddress(email)) {
            ContactInfoWrapper contactInfoWrapper = new ContactInfoWrapper();
            ContactInfo contactInfo = new ContactInfo();
            contactInfo.setEmail(email);
            contactInfo.setMailName(mailName);
            contactInfoWrapper.contactInfo = contactInfo;
            addNewContactSync(contactInfoWrapper, null, account);
        }
    }

    @Override
    public void batchInsertContactIgnoreConflict(List<String> emailList, List<String> mailNames, String bindAccount) {
        mThreadPool.submit(() -> {
            try {
                Account account = mAccountManager.getAccountByEmail(bindAccount);
                if(account != null) {
                    ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                    List<ContactInfo> contactInfoList = new ArrayList<>();
                    // mailNames is read by the same index as emailList, so when non-null it must
                    // be at least as long; a shorter list throws before the insert, and nothing is
                    // inserted.
                    if (emailList != null && emailList.size() > 0) {
                        for (int i = 0; i < emailList.size(); i++) {
                            String email = emailList.get(i);
                            if(StringUtil.isValidEmailAddress(email)) {
                                ContactInfo contactInfo = new ContactInfo();
                                contactInfo.setEmail(email);
                                if (mailNames != null) {
                                    String mailName = mailNames.get(i);
                                    contactInfo.setMailName(mailName);
                                }
                                contactInfoList.add(contactInfo);
                            }
                        }
                    }
                    // Invalid addresses are left out before the batch call, and no listener is
                    // notified afterwards.
                    contactRepository.batchInsertContactsIgnoreConflict(contactInfoList);
                }
            } catch (Exception e) {
                Log.d(TAG, "batch insert contact error:" + e);
            }
        });
    }

    /** 收藏/取消收藏联系人
     * @param email
     * @param important
     * @param account
     */
    public void setContactImportant(String email, boolean important,Account account) {
        // Queued on the pool; a null account does nothing, and the UPDATE notice follows only a
        // repository call that did not throw.
        mThreadPool.submit(() -> {
            if (null != account) {
                try {
                    ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                    contactRepository.setContactImportant(email, important);
                    notifyContactInfoUpdate(email, ContactInfoListener.ContactInfoChangeMode.UPDATE);
                } catch (Exception e) {
                    Log.d(TAG, "setContactImportant error:" + e);
                }
            }
        });
    }

    /**
     * Weights are kept only for the valid emails, so the contact list and the weight list passed
     * on match one to one.
     */
    @Override
    public void batchUpgradeContactsWeight(List<String> emailList, List<Integer> upgradeList, String bindAccount) {
        mThreadPool.submit(() -> {
            try {
                Account account = mAccountManager.getAccountByEmail(bindAccount);
                if(account != null) {
                    ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                    List<ContactInfo> contactInfoList = new ArrayList<>();
                    List<Integer> weightList = new ArrayList<>();
                    // Example: addresses valid, invalid, valid with weights 1, 2, 3 pass two
                    // contacts with weights 1 and 3; upgradeList must be at least as long as
                    // emailList.
                    for (int i = 0; i < emailList.size(); i++) {
                        String email = emailList.get(i);
                        if(StringUtil.isValidEmailAddress(email)) {
                            ContactInfo contactInfo = new ContactInfo();
                            contactInfo.setEmail(email);
                            contactInfoList.add(contactInfo);
                            weightList.add(upgradeList.get(i));
                        }
                    }
                    contactRepository.batchUpgradeSendCount(contactInfoList, weightList);
                }
            } catch (Exception e) {
                Log.d(TAG, "batch upgrade contact send_count error:" + e);
            }
        });
    }

    @Override
    public void upgradeContactWeight(String email, int upgradeWeight, String bindAccount) {
        // Wraps the one address in a list and uses the same weight path as the batch call.
        List<String> emails = new ArrayList<>();
        emails.add(email);
        batchUpgradeContactsWeight(emails, upgradeWeight, bindAccount);
    }

    @Override
    public void batchUpgradeContactsWeight(List<String> emails, int upgradeWeight, String bindAccount) {
        List<Integer> weights = new ArrayList<>();
        // Repeats the one weight for each address, e.g. three addresses with weight 2 give [2, 2,
        // 2]; runs on the caller's thread before queuing.
        for (int i = 0; i < emails.size(); i++) {
            weights.add(upgradeWeight);
        }
        batchUpgradeContactsWeight(emails, weights, bindAccount);
    }

    @Override
    public BaseContact buildTempContact(String email) {
        // Null becomes an empty string, so ContactInfoWrapper.buildTempContact always receives a
        // non-null value.
        if(email == null) {
            email = "";
        }
        return ContactInfoWrapper.buildTempContact(email);
    }

    @Override
    public BaseContact buildTempContact(String email, String name) {
        if(email == null) {
            email = "";
        }

        // The name gets the same null-to-empty treatment as the address.
        if(name == null) {
            name = "";
        }
        return ContactInfoWrapper.buildTempContact(email, name);
    }

    /**
     * Missing contacts are inserted on this pool thread before the sync and the reload below run.
     * The callback always runs, even after an exception, with
     * whatever was collected.
     */
    @Override
    public void loadGroupMemberContacts(List<String> emailList, LoadMemberContactCallback callback, String bindAccount) {
        mThreadPool.submit(() -> {
            Account account = mAccountManager.getAccountByEmail(bindAccount);
            List<BaseContact> resultContacts = new ArrayList<>();

            if(account == null) {
                callback.loadMemberContactCallback(resultContacts);
            } else {
                try {
                    for (String email : emailList) {
                        addValidContactSync(email, "", account);
                    }

                    // Runs on this same thread, so refreshed names and avatars are already stored
                    // when the reload below reads them.
                    syncContactsInfoSync(emailList, account);

                    // reload contact in local db
                    for (String email : emailList) {
                        ContactInfoWrapper contactInfoWrapper = getContact(email, account);
                        if (contactInfoWrapper != null) {
                            resultContacts.add(contactInfoWrapper);
                        }
                    }

                } catch (Exception e) {

                }
                callback.loadMemberContactCallback(resultContacts);
            }
        });
    }

    @Override
    public List<BaseContact> loadLocalGroupMemberContacts(List<String> emailList, String bindAccount) {
        Account account = mAccountManager.getAccountByEmail(bindAccount);
        List<BaseContact> resultContacts = new ArrayList<>();

        if(account != null) {
            // addContactIfNotExist only queues the inserts, so the reload below can run before
            // them and leave newly added addresses out.
            for (String email : emailList) {
                addContactIfNotExist(email, bindAccount);
            }

            // reload contact in local db
            for (String email : emailList) {
                ContactInfoWrapper contactInfoWrapper = getContact(email, account);
                if (contactInfoWrapper != null) {
                    resultContacts.add(contactInfoWrapper);
                }
            }
        }

        return resultContacts;
    }

    public static String getLanguage(Context context) {
        // Locale.toString joins language and country, e.g. "en_US", or gives just "en" when no
        // country is set.
        Locale locale=context.getResources().getConfiguration().locale;
        String lang = locale.toString();
        return lang;
    }

    @Override
    public void sendInvitationEmail(String invitedContactEmail, SendInvitationEmailCallback sendInvitationEmailCallback) {
        mThreadPool.submit(()-> {
            boolean success = true;
            // The sender is the current default account read on the pool thread, not an account
            // passed by the caller.
            String accountEmail = mAccount.getEmail();
            String language = getLanguage(LormeRelApplication.getInstance());
            try {
                JSONObject result = Protocol.getInstance().sendInvitationEmail(accountEmail, invitedContactEmail, language);
                // Any result other than 1 counts as failure; a null reply throws and reaches
                // onFail through the catch block.
                if(result.optInt("result") != 1) {
                    success = false;
                }

                if(sendInvitationEmailCallback != null) {
                    if(success) {
                        sendInvitationEmailCallback.onSuccess(accountEmail, invitedContactEmail);
                    } else {
                        sendInvitationEmailCallback.onFail(accountEmail, invitedContactEmail);
                    }
                }

            } catch (Exception e) {
                if(sendInvitationEmailCallback != null) {
                    sendInvitationEmailCallback.onFail(accountEmail, invitedContactEmail);
                }
            }
        });
    }

    @Override
    public void updateContactAvatarHash(String accountEmail, String contactEmail, String avatarHashKey) {
        mThreadPool.submit(()-> {
            try {
                // The first argument names the owning account and the second the contact whose
                // avatar hash changes.
                Account account = mAccountManager.getAccountByEmail(accountEmail);
                if(account != null) {
                    ContactRepository contactRepository = ContactRepository.getInstance(account, sContext);
                    contactRepository.updateContactAvatarHash(contactEmail, avatarHashKey);
                    notifyContactInfoUpdate(contactEmail, ContactInfoListener.ContactInfoChangeMode.UPDATE);
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Null and already registered listeners are ignored, so each listener is called at most once
     * per notice.
     */
    public synchronized void registEISInfoListener(EISInfoListener listener) {
        if(listener != null && !mEISInfoListeners.contains(listener)) {
            mEISInfoListeners.add(listener);
        }
    }

    public synchronized void removeEISInfoListener(EISInfoListener listener) {
        mEISInfoListeners.remove(listener);
    }

    /**
     * Listeners run on whichever thread calls this, often a pool thread, while the manager's
     * monitor is held.
     */
    public synchronized void notifyEISInfoUpdate() {
        for (EISInfoListener listener : mEISInfoListeners) {
            listener.notifyEISInfoUpdate();
        }
    }

    public synchronized void registContactInfoListener(ContactInfoListener listener) {
        if(listener != null && !mContactInfoListeners.contains(listener)) {
            mContactInfoListeners.add(listener);
        }
    }

    public synchronized void removeContactInfoListener(ContactInfoListener listener) {
        mContactInfoListeners.remove(listener);
    }

    /**
     * Called after single-contact changes with the address and ADD, UPDATE or DELETE, on the
     * caller's thread while holding the manager's monitor.
     */
    public synchronized void notifyContactInfoUpdate(String email, ContactInfoListener.ContactInfoChangeMode mode) {
        for (ContactInfoListener listener : mContactInfoListeners) {
            listener.onContactInfoChanged(email, mode);
        }
    }

    /**
     * A bulk signal with no address, sent once per batch by syncContactsInfoSync instead of one
     * notice per contact.
     */
    public synchronized void notifyOnNeedReloadContactsInfo() {
        for (ContactInfoListener listener : mContactInfoListeners) {
            listener.onNeedReloadContactsInfo();
        }
    }
}
