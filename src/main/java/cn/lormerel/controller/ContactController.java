/*
 * Keeps an in-memory cache of contacts, keyed by account email, filled from each account's local
 * store, and serves sorted, filtered and address views of it. The two load methods each run an
 * AsyncTask that reads the store off the UI thread. In onPostExecute they cache the result and
 * tell every registered listener whether the load started, finished or failed. The query methods
 * read only that cache for the default account taken from Preferences, so they return empty or
 * null results until a matching load has finished. One lazily created instance holds the caches,
 * and a static list holds the listeners.
 */
package cn.lormerel.controller;

import android.content.Context;
import android.os.AsyncTask;

import cn.lormerel.Account;
import cn.lormerel.Preferences;
import cn.lormerel.contacts.beans.ContactAttribute;
import cn.lormerel.mail.Address;
import cn.lormerel.mail.MessagingException;
import cn.lormerel.mail.store.LocalStore;
import cn.lormerel.utils.ContactComparator;
import cn.lormerel.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactController {

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static ContactController instance;
    private Context mContext;
    /**
     * Listeners are notified in the order they were registered, and addListener skips duplicates.
     */
    private static List<ContactListener> listeners;
    /**
     * Important contacts, keyed by account email.
     */
    private Map<String, List<ContactAttribute>> commContacts;
    /**
     * Full contact lists, keyed by account email; they are written and read under this
     * controller's lock.
     */
    private Map<String, ArrayList<ContactAttribute>> contacts;

    private ContactController(Context context) {
        this.mContext = context;
        commContacts = new HashMap<>();
        contacts = new HashMap<>();
        listeners = new ArrayList<>();
    }

    /**
     * Only the context passed on the first call is kept; contexts passed on later calls are
     * ignored.
     */
    public static ContactController getInstance(Context context) {
        if (instance == null) {
            instance = new ContactController(context);
        }
        return instance;
    }

    //加载通讯录里所有的联系人
    public void loadAllContactForView(final Account account, ContactListener listener) {
        AsyncTask<String, Void, List<ContactAttribute>> task = new AsyncTask<String, Void, List<ContactAttribute>>() {

            @Override
            protected void onPreExecute() {
                for (ContactListener l : listeners)
                    l.loadAllContactForViewStarted(account);
            }

            @Override
            protected List<ContactAttribute> doInBackground(String... arg0) {
                Account mAccount = account;
                // This stays null when the account is null or the store read throws, and
                // onPostExecute treats null as a failure.
                List<ContactAttribute> tempContactAttributes = null;
                if (mAccount != null) {
                    try {
                        LocalStore localStore = mAccount.getLocalStore();
                        List<ContactAttribute> allContacts = localStore.getAllContacts();
                        tempContactAttributes = new ArrayList<ContactAttribute>();
                        // An empty store gives an empty list, which onPostExecute also reports as
                        // failed, so any earlier cached list for the account stays in place.
                        if (allContacts.size() > 0) {
                            tempContactAttributes.addAll(allContacts);
                            Collections.sort(tempContactAttributes, new ContactComparator());
                        }
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }
                return tempContactAttributes;
            }

            @Override
            protected void onPostExecute(List<ContactAttribute> results) {
                if (results != null && results.size() > 0) {
                    synchronized (ContactController.this) {
                        // The cast holds because doInBackground always builds an ArrayList. The
                        // lock matches the synchronized readers restructureContacts and
                        // hasDefaultContacts.
                        contacts.put(account.getEmail(), (ArrayList<ContactAttribute>) results);
                    }
                    for (ContactListener l : listeners)
                        l.loadAllContactForViewFinished(account, results);
                } else {
                    for (ContactListener l : listeners)
                        l.loadAllContactForViewFailed(account);
                }
            }

        };
        task.execute();

    }

    //加载所有的重要联系人
    public void loadCommonContactForView(final Account account, ContactListener listener) {
        AsyncTask<String, Void, List<ContactAttribute>> task = new AsyncTask<String, Void, List<ContactAttribute>>() {

            @Override
            protected void onPreExecute() {
                for (ContactListener l : listeners)
                    l.loadCommonContactForViewStarted(account);
            }

            @Override
            protected List<ContactAttribute> doInBackground(String... arg0) {
                Account mAccount = account;
                List<ContactAttribute> commonContacts = null;
                if (mAccount != null) {
                    try {
                        LocalStore localStore = mAccount.getLocalStore();
                        // A version flag of 1 selects the query that takes the whole account; any
                        // other value uses getImportantContacts.
                        if (mAccount.getVersion_35Mail() == 1) {
                            commonContacts = localStore.getImportantContactsWith35Eis(mAccount);
                        } else {
                            commonContacts = localStore.getImportantContacts("");
                        }
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                }

                return commonContacts;
            }

            @Override
            protected void onPostExecute(List<ContactAttribute> results) {
                if (results != null && results.size() > 0) {
                    // Only a non-empty result replaces the cached entry for this account's email.
                    commContacts.put(account.getEmail(), results);
                    for (ContactListener l : listeners)
                        l.loadCommonContactForViewFinished(account, results);
                } else {
                    for (ContactListener l : listeners)
                        l.loadCommonContactForViewFailed(account);
                }
            }

        };
        task.execute();

    }

    //获取根据字母排序好的通讯录
    public List<ContactAttribute> getLetterSortContacts() {
        String defaultEmail = this.getDefaultAccountEmail();
        // This checks for a cached key for the default account; without one, callers get a new
        // empty list rather than null.
        if (contacts.containsKey(defaultEmail)) {
            return restructureContacts();
        } else {
            return new ArrayList<ContactAttribute>(0);
        }
    }

    //获取重要联系人
    public List<ContactAttribute> getCommonContact() {
        List<ContactAttribute> tempContact = null;
        // The result is null, not an empty list, when no important contacts are cached for the
        // default account.
        if (commContacts.get(getDefaultAccountEmail()) != null) {
            tempContact = commContacts.get(getDefaultAccountEmail());
        }
        return tempContact;
    }

    //搜索联系人
    public void search(final String keyword) {
        // An empty keyword returns at once, without starting a task or calling onSearch.
        if (StringUtil.isEmpty(keyword))
            return;
        AsyncTask<String, Void, List<ContactAttribute>> task = new AsyncTask<String, Void, List<ContactAttribute>>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected List<ContactAttribute> doInBackground(String... params) {
                List<ContactAttribute> results = new ArrayList<ContactAttribute>();
                String key = params[0].trim().toLowerCase(Locale.ENGLISH);
                if (hasDefaultContacts()) {
                    List<ContactAttribute> comoContactTemp = restructureContacts();
                    for (ContactAttribute c : comoContactTemp) {
                        if (c.getEmail().toLowerCase(Locale.ENGLISH).contains(key) || c.getNickName().toLowerCase(Locale.ENGLISH).contains(key)) {
                            results.add(c);
                        }
                    }
                    // Clearing only empties the fresh copy from restructureContacts; the cached
                    // list is untouched.
                    comoContactTemp.clear();
                }
                return results;
            }

            @Override
            protected void onPostExecute(List<ContactAttribute> results) {
                // This runs on the UI thread and passes the results to every listener, even when
                // the list is empty.
                fireOnSearch(results);
            }

        };
        task.execute(keyword);
    }

    public void addListener(ContactListener listener) {
        // Duplicates are detected with equals, so re-adding the same listener does nothing.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ContactListener listener) {
        listeners.remove(listener);
    }

    private void fireOnSearch(final List<ContactAttribute> results) {
        for (ContactListener listener : listeners) {
            listener.onSearch(results);
        }
    }

    //获取根据字母排序后的所有联系人
    public synchronized ArrayList<ContactAttribute> restructureContacts() {
        ArrayList<ContactAttribute> tempContactAttributes = new ArrayList<ContactAttribute>();

        if (contacts.get(getDefaultAccountEmail()) != null) {
            tempContactAttributes.addAll(contacts.get(getDefaultAccountEmail()));
            Collections.sort(tempContactAttributes, new ContactComparator());
        }

        return tempContactAttributes;
    }

    /**
     * The default account is looked up on each call, so every query follows the current default.
     */
    private String getDefaultAccountEmail() {
        String email = Preferences.getPreferences(mContext).getDefaultAccount().getEmail();
        return email;
    }

    private synchronized boolean hasDefaultContacts() {
        return contacts.get(getDefaultAccountEmail()) != null;
    }

    public List<Address>[] getAllContactsAddress() {
        // The array has two slots; only slot 0 is ever filled, slot 1 stays null, and both stay
        // null when nothing is cached for the default account.
        List<Address>[] addresses = new List[2];
        Address address;
        ArrayList<Address> oneaddress = new ArrayList<>();
        HashMap<String, String> emailMap = new HashMap<>();
        ContactAttribute contactAttribute;
        ArrayList<ContactAttribute> tempContact = contacts.get(getDefaultAccountEmail());
        if (contacts.get(getDefaultAccountEmail()) != null) {
            for (int i = 0; i < tempContact.size(); i++) {
                // Builds one Address per cached contact, in cache order, carrying the contact's
                // email, nickname and head image path.
                address = new Address("");
                contactAttribute = tempContact.get(i);
                address.setAddress(contactAttribute.getEmail());
                address.setPersonal(contactAttribute.getNickName());
                address.setmUserHeadPath(contactAttribute.getImgHeadPath());
                oneaddress.add(address);
                emailMap.put(contactAttribute.getEmail(), contactAttribute.getEmail());
            }
            addresses[0] = oneaddress;
            emailMap.clear();
            return addresses;
        } else {
            return addresses;
        }
    }

    /**
     * Returns the nickname of the last cached contact of the given account whose email equals the
     * argument exactly, case included. It returns an empty string when there is no match or no
     * cache. For example, if two entries share an email, the second entry's nickname wins.
     */
    public String getContactAttributeByEmail(Account account, String email) {
        String displayName = "";
        String emailStr;
        String nameStr;
        ArrayList<ContactAttribute> accountContacts = contacts.get(account.getEmail());
        if (accountContacts != null && accountContacts.size() > 0) {
            for (int i = 0; i < accountContacts.size(); i++) {
                emailStr = accountContacts.get(i).getEmail();
                nameStr = accountContacts.get(i).getNickName();
                if (emailStr.equals(email)) {
                    displayName = nameStr;
                }
            }
            return displayName;
        } else {
            return displayName;
        }
    }

}
