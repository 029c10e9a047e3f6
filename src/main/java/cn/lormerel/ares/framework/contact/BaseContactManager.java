/*
 * Defines the contract for a contact manager and holds one shared instance of it. The instance is
 * either installed with setInstance or created lazily by getInstance from a ContactManagerGetter
 * registered beforehand; the static accessors all synchronize on ContactManagerLock.class, so they
 * see each other's writes. Subclasses implement contact lookup, search, insertion, weighting and
 * navigation to contact pages, while the base class only keeps an optional main page to which
 * mainPageShowMailTab forwards.
 */
package cn.lormerel.ares.framework.contact;

import android.app.Activity;
import android.support.v4.app.Fragment;

import cn.lormerel.ares.framework.contact.callback.LoadContactCallback;
import cn.lormerel.ares.framework.contact.callback.LoadMemberContactCallback;
import cn.lormerel.ares.framework.contact.callback.SearchContactCallback;
import cn.lormerel.ares.framework.contact.callback.SendInvitationEmailCallback;

import java.util.List;

public abstract class BaseContactManager {

    /**
     * 主界面
     */
    public interface MainPage {
        void showMailTab();
    }

    /**
     * Bundle key for the emails passed into the picker, paired with the result key below for the
     * emails it returns.
     */
    public static final String BUNLDE_KEY_ARG_SELECTED_CONTACT_EMAIL = "arg_selected_contact_email";
    public static final String BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL = "result_selected_contact_email";

    private static ContactManagerGetter sContactManagerGetter;
    protected static BaseContactManager sInstance;

    public static void setContactManagerGetter(ContactManagerGetter getter) {
        synchronized (ContactManagerLock.class) {
            sContactManagerGetter = getter;
        }
    }

    public static ContactManagerGetter getContactManagerGetter() {
        synchronized (ContactManagerLock.class) {
            return sContactManagerGetter;
        }
    }

    /**
     * Unless setInstance already installed an instance, setContactManagerGetter must be called
     * before the first call here; after that the getter is consulted again only if the instance is
     * reset to null.
     */
    public static BaseContactManager getInstance() {
        synchronized (ContactManagerLock.class) {
            if (sInstance == null) {
                sInstance = sContactManagerGetter.getContactManager();
            }
            return sInstance;
        }
    }

    /**
     * Replaces any existing instance and returns the argument; passing null makes the next
     * getInstance rebuild it from the getter.
     */
    public static BaseContactManager setInstance(BaseContactManager baseContactManager) {
        synchronized (ContactManagerLock.class) {
            sInstance = baseContactManager;
            return baseContactManager;
        }
    }

    private MainPage mMainPage;

    public void setMainPage(MainPage mainPage) {
        this.mMainPage = mainPage;
    }

    /**
     * Does nothing when no main page has been set.
     */
    public void mainPageShowMailTab() {
        if(mMainPage != null) {
            mMainPage.showMailTab();
        }
    }

    /**
     * 跳转到联系人列表页，选择邮箱
     *
     * @param requestCode    该action的requestCode ，该值会在{@link Activity#onActivityResult(int, int, android.content.Intent)}的requestCode字段返回。
     * @param checkedEmails  需要被勾选上的邮箱
     */
    public abstract void actionPickContact(Activity activity, int requestCode, String[] checkedEmails);
    /**
     * Fragment variant of the picker; the requestCode is returned through the fragment's result
     * callback rather than the activity's.
     */
    public abstract void actionPickContact(Fragment fragment, int requestCode, String[] checkedEmails);
    public abstract void actionPickContact(Activity activity, int requestCode, String[] checkedEmails, boolean onlyFreqUsed);
    public abstract void actionPickContactInternal(Activity activity, int requestCode, String[] checkedEmails, boolean onlyFreqUsed);

    /**
     * 跳转到联系人信息页
     * @param email 联系人邮箱
     */
    public abstract void actionContactInfoPage(Activity activity, String email);


    public abstract void sendInvitationEmail(String contactEmail, SendInvitationEmailCallback callback);

    public abstract BaseContact getContact(String contactEmail, String ownerEmail);

    public abstract BaseContact buildTempContact(String contactEmail, String contactName);

    public abstract List<BaseContact> getContacts(List<String> emails, String ownerEmail);

    public abstract BaseContact buildTempContact(String tempContactEmail);

    public abstract void updateContactAvatarHash(String contactEmail, String contactHeadAvatarHash, String ownerEmail);

    public abstract void batchInsertContactIgnoreConflict(List<String> emails, List<String> names, String ownerEmail);

    public abstract void addContactIfNotExist(String contactEmail, String contactFullName);

    public abstract void addContactIfNotExist(String contactEmail, String contactFullName, String ownerEmail);

    public abstract void upgradeContactWeight(String contactEmail, int incrementalWeight, String ownerEmail);

    public abstract void batchUpgradeContactsWeight(List<String> contactEmails, int incrementalWeight, String ownerEmail);

    public abstract void batchUpgradeContactsWeight(List<String> contactEmails, List<Integer> incrementalWeights, String ownerEmail);

    public abstract List<BaseContact> searchContact(String email, String ownerEmail);

    public abstract void searchContact(String email, SearchContactCallback callback, String ownerEmail);

    public abstract void loadGroupMemberContacts(List<String> emails, LoadMemberContactCallback callback, String ownerEmail);

    public abstract void loadContact(String contactEmail, LoadContactCallback callback, String ownerEmail);

    public abstract List<BaseContact> loadLocalGroupMemberContacts(List<String> emails, String ownerEmails);

    /**
     * Called by getInstance under the lock, and only while no instance is held.
     */
    public interface ContactManagerGetter {
        BaseContactManager getContactManager();
    }
}
