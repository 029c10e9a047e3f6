/*
 * Checks that opening a notice list for the non-default account makes that account the default,
 * and that screens already open update to follow. setUp clears the cached account and contact
 * managers, creates li and wang bound to one server user with li as the default, and writes one
 * frequent contact into each account's own store. The test first opens the contacts screen and the
 * account list, then builds NoticeMsgListActivity with wang's UUID. Afterwards it checks the
 * default account, the contacts shown and the marked account row.
 */
package cn.lormerel.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.ui.activity.NoticeMsgListActivity;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.database.ContactRepository;
import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.contact.ui.activity.ContactsActivity;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.stub.server.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Switching the default account. No screen of the app offers an account switcher (the
 * AccountAdapter rows have no host); the app switches when a notification of another account is
 * opened, and the screens listening to AccountManager follow.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSwitchJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Application app;
    private AccountManager accounts;
    private Account li;
    private Account wang;

    @Before
    public void twoAccounts() throws Exception {
        LoginJobsTest.forgetManagers();
        // Also clears ContactManager's static sInstance field, so ContactsActivity gets a manager
        // created within this test.
        FreshProcess.forget(ContactManager.class, "sInstance");
        app = RuntimeEnvironment.getApplication();
        accounts = AccountManager.getInstance(app);
        String userId = backend.authorizeDevice("device-secret");
        li = AccountJobsTest.account(backend, userId, "li@corp.example");
        wang = AccountJobsTest.account(backend, userId, "wang@corp.example");
        accounts.setDefaultAccount(li);
        // Each account gets a different contact, so bob shows only while li is the default and cat
        // only while wang is.
        frequent(li, "bob@example.org");
        frequent(wang, "cat@example.org");
    }

    /** A contact the account has written to, so it is among its frequent contacts. */
    private void frequent(Account account, String email) throws Exception {
        ContactInfoWrapper wrapper = new ContactInfoWrapper();
        wrapper.contactInfo = new ContactInfo();
        wrapper.contactInfo.setEmail(email);
        wrapper.remarkInfo = new ContactRemarkInfo();
        wrapper.remarkInfo.setEmail(email);
        // The repository is fetched per account, so the contact is written only to that account's
        // store.
        ContactRepository repository = ContactRepository.getInstance(account, app);
        repository.insertContactAndRemark(wrapper);
        // The two singleton lists are matched by index, giving this contact a send count of 3.
        repository.batchUpgradeSendCount(Collections.singletonList(wrapper.contactInfo), Collections.singletonList(3));
    }

    /**
     * Starts at getHeaderViewsCount to skip header rows. Every later item is cast to
     * ContactInfoWrapper, so the list must hold only wrappers after its headers.
     */
    private static List<String> emails(ListView list) {
        List<String> emails = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            emails.add(((ContactInfoWrapper) list.getItemAtPosition(i)).getEmail());
        }
        return emails;
    }

    /**
     * Returns the first row whose selected mark is visible, or -1 when none is. Each row is built
     * fresh from the adapter, so the result reflects the adapter's current data.
     */
    private static int checkedRow(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.img_setting_account_selected).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aNotificationOfTheOtherAccountMakesItTheDefaultAndTheOpenScreensFollow() throws Exception {
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, new Intent(app, ContactsActivity.class)).setup().get();
        ListView contactList = contacts.findViewById(cn.lormerel.ares.contact.R.id.listview_contact);
        // Contacts load asynchronously, so the test waits until bob, li's contact, appears.
        BackendRule.idleMainUntil(() -> emails(contactList).contains("bob@example.org"));
        assertEquals(true, emails(contactList).contains("bob@example.org"));
        DispalyFragmentActivity settings = AccountJobsTest.page(DisplayFragmentEnum.SETTING_ACCOUNT_LIST, new Bundle());
        ListView accountList = settings.findViewById(R.id.message_switch_account);
        // Row 0 is li, added first, and it carries the mark while li is the default.
        assertEquals(0, checkedRow(accountList));

        // setup alone is enough: creating the notice list with wang's UUID switches the default
        // during its lifecycle.
        Robolectric.buildActivity(NoticeMsgListActivity.class, ChatHelper.createNoticeListActivityIntent(app, null, wang.getUuid())).setup();

        assertEquals(wang.getUuid(), accounts.getDefaultAccount().getUuid());
        // The open contacts screen reloads after the switch. Waiting for cat confirms the reload
        // reached the list, and bob is gone after it.
        BackendRule.idleMainUntil(() -> emails(contactList).contains("cat@example.org"));
        assertEquals(false, emails(contactList).contains("bob@example.org"));
        assertEquals(true, emails(contactList).contains("cat@example.org"));
        // The account list that was already open now marks row 1, which is wang.
        assertEquals(1, checkedRow(accountList));
    }
}
