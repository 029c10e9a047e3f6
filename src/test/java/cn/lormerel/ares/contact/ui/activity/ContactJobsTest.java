/*
 * Runs contact jobs through the app's own screens and ContactManager against the stub back end.
 * Each test starts from reset account and contact-manager statics and signs in a new default
 * account with a random address, bound on the server to an authorised device. Contacts are seeded
 * straight into that account's repository. The tests open screens with Robolectric and wait on the
 * main looper with BackendRule.idleMainUntil. The results are then read from list adapters,
 * started intents and the repository. Small helpers turn list contents into strings and positions
 * so that order can be compared.
 */
package cn.lormerel.ares.contact.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.database.ContactRepository;
import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;
import java.util.UUID;

/** Contact jobs from the app's own screens and ContactManager, against the back-end replacement. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Application app;
    private Account account;
    /**
     * The contact repository of this test's account, used both to seed contacts and to check what
     * the screens saved.
     */
    private ContactRepository repository;

    @Before
    public void freshProcess() throws Exception {
        // The account manager and contact manager statics are named before the account is signed
        // in, so both are rebuilt for this test.
        FreshProcess.forget(AccountManager.class, "instance", ContactManager.class, "sInstance");
        app = RuntimeEnvironment.getApplication();
        // a fresh address each test, so no contact database of an earlier test is reused
        account = Device.signedWithDefaultAccount(app, "ann" + UUID.randomUUID().toString().substring(0, 6) + "@example.com");
        // The new mailbox is bound to a device authorised with "secret", so server calls for this
        // account are answered.
        backend.state().bindMailbox(backend.authorizeDevice("secret"), account.getEmail());
        repository = ContactRepository.getInstance(account, app);
    }

    /**
     * Shorthand for a contact that is not marked as using the app.
     */
    private void store(String email, String name, int sendCount) throws Exception {
        store(email, name, sendCount, false);
    }

    /**
     * Inserts the contact with a remark name. It then raises the send count by sendCount through
     * the batch call, using a one-element list of contacts and a one-element list of counts. A
     * sendCount of 0 skips that step, so such a contact gets no send count from this helper.
     */
    private void store(String email, String name, int sendCount, boolean usesTheApp) throws Exception {
        ContactInfoWrapper wrapper = new ContactInfoWrapper();
        wrapper.contactInfo = new ContactInfo();
        wrapper.contactInfo.setEmail(email);
        wrapper.contactInfo.setUsedLormeRel(usesTheApp);
        wrapper.remarkInfo = new ContactRemarkInfo();
        wrapper.remarkInfo.setEmail(email);
        wrapper.remarkInfo.setName(name);
        repository.insertContactAndRemark(wrapper);
        if (sendCount > 0) {
            ContactInfo info = new ContactInfo();
            info.setEmail(email);
            repository.batchUpgradeSendCount(Collections.singletonList(info), Collections.singletonList(sendCount));
        }
    }

    /**
     * Starts past the header views, so only contact rows appear, in list order, formatted like
     * "[a, b]".
     */
    private static String emails(ListView list) {
        List<String> emails = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            emails.add(((ContactInfoWrapper) list.getItemAtPosition(i)).getEmail());
        }
        return emails.toString();
    }

    /**
     * Returns the list position of the contact with this address, counted with the headers
     * included, or -1 when it is absent. The tests compare these numbers to check order.
     */
    private static int position(ListView list, String email) {
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            if (email.equals(((ContactInfoWrapper) list.getItemAtPosition(i)).getEmail())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds each row fresh through the adapter, with no view to reuse. A row whose group layout
     * is visible is a group and gives its title. Any other row gives its user name.
     */
    private static String titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(row.findViewById(R.id.layout_eis_group).getVisibility() == View.VISIBLE ? R.id.tv_title : R.id.tv_user_name)).getText().toString());
        }
        return titles.toString();
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and visible before it
     * is returned.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Seeds Bob with send count 2 and Cat with 5, and binds Bob's address on the server to a user
     * so that Bob counts as an app user.
     */
    @Test
    public void contactsHomeListsFrequentContactsAndAPullMarksTheAppUsers() throws Exception {
        store("bob@example.org", "Bob", 2);
        store("cat@example.org", "Cat", 5);
        backend.state().bindMailbox("u-bob", "bob@example.org");
        ContactsActivity home = open(ContactsActivity.class, new Intent(app, ContactsActivity.class));

        ListView list = home.findViewById(R.id.listview_contact);
        // Waits until the list holds more than one entry, that is, more than the first row alone.
        BackendRule.idleMainUntil(() -> list.getCount() > 1);
        // the help desk comes with every address book
        assertEquals("[help@support.example, bob@example.org, cat@example.org]", emails(list));
        // a tap on the header row opens no contact page
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Clicking the header row at position 0 must start no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
        // Clicking Bob's row starts the contact page with Bob's address in "contact_email".
        list.performItemClick(null, position(list, "bob@example.org"), 0);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals("bob@example.org", page.getStringExtra("contact_email"));

        // The synchronous sync asks the server about both addresses. Only Bob, whose mailbox is
        // bound, is marked as using the app.
        ContactManager.getInstance().syncContactsInfoSync(Arrays.asList("bob@example.org", "cat@example.org"), account);
        assertTrue(repository.getContactInfo("bob@example.org").isUsedLormeRel());
        assertTrue(!repository.getContactInfo("cat@example.org").isUsedLormeRel());
    }

    @Test
    public void enterpriseAccountsSeeTheirOrganisationTree() throws Exception {
        // set35User(true) is set on the account before the tree screen opens.
        account.set35User(true);
        backend.state().setCompany("example.com", "Example Ltd");
        // Two top-level departments under parent "0", ordered 1 and 2, each with one user.
        backend.state().addDepartment("example.com", "d1", "Sales", "0", 1);
        backend.state().addDepartment("example.com", "d2", "Support", "0", 2);
        backend.state().addDirectoryUser("example.com", "d1", "bob@example.com", "Bob", true);
        backend.state().addDirectoryUser("example.com", "d2", "cat@example.com", "Cat", false);
        EISContactActivity tree = open(EISContactActivity.class, new Intent(app, EISContactActivity.class));

        ListView list = tree.findViewById(R.id.listview_eis_contact);
        BackendRule.idleMainUntil(() -> list.getCount() >= 2);
        // The first rows are the two departments in their order, read as group titles.
        assertEquals("[Sales, Support]", titles(list));
    }

    @Test
    public void personalAddressBookIsFetchedFromTheServer() throws Exception {
        // Both personal contacts belong to the one group "Friends" on the server.
        backend.state().addPersonalContact(account.getEmail(), "Friends", "Dan", "dan@example.org", "Acme");
        backend.state().addPersonalContact(account.getEmail(), "Friends", "Eve", "eve@example.org", "Acme");
        PersonalContactActivity book = open(PersonalContactActivity.class, new Intent(app, PersonalContactActivity.class));

        ListView list = book.findViewById(R.id.listview_eis_contact);
        BackendRule.idleMainUntil(() -> list.getCount() > 0);
        // The screen shows a single group row, and the fetch also stores each contact's name in
        // the local repository.
        assertEquals(1, list.getCount());
        assertEquals("Friends", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Dan", repository.getContactInfo("dan@example.org").getName());
        assertEquals("Eve", repository.getContactInfo("eve@example.org").getName());
    }

    @Test
    public void contactPageShowsThePhonesAndDialsOne() throws Exception {
        ContactInfoWrapper wrapper = new ContactInfoWrapper();
        wrapper.contactInfo = new ContactInfo();
        wrapper.contactInfo.setEmail("bob@example.org");
        wrapper.remarkInfo = new ContactRemarkInfo();
        wrapper.remarkInfo.setEmail("bob@example.org");
        wrapper.remarkInfo.setName("Bob");
        // Two phones are added, so the page must show two phone rows in this order.
        wrapper.remarkInfo.addPhone("5550101");
        wrapper.remarkInfo.addPhone("5550102");
        repository.insertContactAndRemark(wrapper);
        ContactsActivity home = open(ContactsActivity.class, new Intent(app, ContactsActivity.class));
        // actionContactInfoPage starts the page from home, and the started intent is then used to
        // build the page.
        ContactManager.getInstance().actionContactInfoPage(home, "bob@example.org");
        ContactInfoActivity page = open(ContactInfoActivity.class, shadowOf(home).getNextStartedActivity());
        // The condition never holds, so the call only idles the main looper until the helper's
        // wait ends, which lets queued loads finish.
        BackendRule.idleMainUntil(() -> false);

        assertEquals("Bob", ((TextView) page.findViewById(R.id.textview_name)).getText().toString());
        ViewGroup phones = page.findViewById(R.id.layout_phone);
        assertEquals(2, phones.getChildCount());
        // Tapping the second phone row must start a dial intent for that number, 5550102.
        phones.getChildAt(1).findViewById(R.id.textview_phone).performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550102", dial.getDataString());

        // an address with no stored contact shows the address itself
        ContactInfoActivity unknown = open(ContactInfoActivity.class,
                new Intent(app, ContactInfoActivity.class).putExtra("contact_email", "nobody@example.org"));
        // With no stored contact, the page falls back to showing the address given in
        // "contact_email".
        assertEquals("nobody@example.org", ((TextView) unknown.findViewById(R.id.textview_name)).getText().toString());
    }

    @Test
    public void createChecksTheFormThenEditAndDelete() throws Exception {
        ContactsActivity home = open(ContactsActivity.class, new Intent(app, ContactsActivity.class));
        // The toolbar menu of the contacts home screen starts the create form.
        home.findViewById(R.id.layout_toolbar_menu_other).performClick();
        CreateOrEditContactActivity create = open(CreateOrEditContactActivity.class, shadowOf(home).getNextStartedActivity());
        ((EditText) create.findViewById(R.id.edittext_set_name)).setText("Fay");
        ((EditText) create.findViewById(R.id.edittext_set_email)).setText("fay@");
        // With "fay@", the save is refused, and the email field shows the contact_email_error
        // message as its error.
        create.findViewById(R.id.action_tv).performClick();
        // a malformed address is refused on the form
        assertEquals(create.getString(R.string.contact_email_error), ((EditText) create.findViewById(R.id.edittext_set_email)).getError().toString());
        ((EditText) create.findViewById(R.id.edittext_set_email)).setText("fay@example.org");
        // A well-formed address saves the contact and the form finishes.
        create.findViewById(R.id.action_tv).performClick();
        BackendRule.idleMainUntil(create::isFinishing);
        assertEquals("Fay", repository.getContact("fay@example.org", false).getShowName());

        // MODIFY mode with the saved address reopens the form for editing. A name change is stored
        // under the same address.
        CreateOrEditContactActivity edit = open(CreateOrEditContactActivity.class,
                new Intent(app, CreateOrEditContactActivity.class)
                        .putExtra(CreateOrEditContactActivity.EXTRA_OPERATION_MODE, CreateOrEditContactActivity.OperationMode.MODIFY)
                        .putExtra(CreateOrEditContactActivity.EXTRA_CONTACT_EMAIL, "fay@example.org"));
        ((EditText) edit.findViewById(R.id.edittext_set_name)).setText("Fay Li");
        edit.findViewById(R.id.action_tv).performClick();
        BackendRule.idleMainUntil(edit::isFinishing);
        assertEquals("Fay Li", repository.getContact("fay@example.org", false).getShowName());

        CreateOrEditContactActivity delete = open(CreateOrEditContactActivity.class,
                new Intent(app, CreateOrEditContactActivity.class)
                        .putExtra(CreateOrEditContactActivity.EXTRA_OPERATION_MODE, CreateOrEditContactActivity.OperationMode.MODIFY)
                        .putExtra(CreateOrEditContactActivity.EXTRA_CONTACT_EMAIL, "fay@example.org"));
        // The delete button asks for confirmation. The positive button of the latest dialog
        // confirms it, and afterwards the repository returns null for the address.
        delete.findViewById(R.id.button_delete_contact).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.idleMainUntil(delete::isFinishing);
        assertNull(repository.getContact("fay@example.org", false));
    }

    @Test
    public void searchFindsAsYouTypeAndSaysWhenNothingMatches() throws Exception {
        // Three contacts with send count 0: "bob" matches Bob and Bobby but not Cat.
        store("bob@example.org", "Bob", 0);
        store("bobby@example.org", "Bobby", 0);
        store("cat@example.org", "Cat", 0);
        SearchContactActivity search = open(SearchContactActivity.class, new Intent(app, SearchContactActivity.class));
        ListView list = search.findViewById(R.id.listview_contacts);

        ((EditText) search.findViewById(R.id.edittext_input)).setText("bob");
        // Typing shows the list once results arrive, with the two matches.
        BackendRule.idleMainUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getCount());
        ((EditText) search.findViewById(R.id.edittext_input)).setText("zed");
        View noResult = search.findViewById(R.id.no_result_hint);
        BackendRule.idleMainUntil(() -> noResult.getVisibility() == View.VISIBLE);
        // With no match, the no-result hint is shown and the list is hidden.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void pickerKeepsToTheOwnDomainWhenAskedAndHandsBackTheAddresses() throws Exception {
        ContactsActivity home = open(ContactsActivity.class, new Intent(app, ContactsActivity.class));
        ContactManager.getInstance().actionPickContactInternal(home, 7, new String[]{"bob@example.com"}, true);
        ChooseContactActivityNew picker = open(ChooseContactActivityNew.class, shadowOf(home).getNextStartedActivity());
        AutoCompleteTextView input = picker.findViewById(R.id.edittext_input_email);

        input.setText("eve@other.org,");
        input.setText("cat@example.com,");
        picker.findViewById(R.id.sure_tv).performClick();
        assertTrue(picker.isFinishing());
        // The result intent carries the preselected address first, then the typed one.
        assertEquals("[bob@example.com, cat@example.com]", Arrays.toString(shadowOf(picker).getResultIntent()
                .getStringArrayExtra(ChooseContactActivityNew.BUNLDE_KEY_RESULT_SELECTED_CONTACT_EMAIL)));
    }

    @Test
    public void aStarredContactMovesToTheImportantBlock() throws Exception {
        // Bob has send count 5 and Cat has 2, and Bob must start above Cat.
        store("bob@example.org", "Bob", 5);
        store("cat@example.org", "Cat", 2);
        ContactsActivity home = open(ContactsActivity.class, new Intent(app, ContactsActivity.class));
        ListView list = home.findViewById(R.id.listview_contact);
        BackendRule.idleMainUntil(() -> position(list, "cat@example.org") > 0);
        assertTrue(position(list, "bob@example.org") < position(list, "cat@example.org"));

        // The first swipe-menu action on Cat's row stars Cat. Cat then moves above Bob and reads
        // as important.
        list.getAdapter().getView(position(list, "cat@example.org"), null, list).findViewById(R.id.swipe_right_menu_1_rl).performClick();
        BackendRule.idleMainUntil(() -> position(list, "cat@example.org") < position(list, "bob@example.org"));
        assertTrue(((ContactInfoWrapper) list.getItemAtPosition(position(list, "cat@example.org"))).isImportant());
        // a star without an account changes nothing
        ContactManager.getInstance().setContactImportant("bob@example.org", true, null);
        // The star was asked for with a null account, and the idle lets any queued work run before
        // Bob is checked as still not important.
        BackendRule.idleMainUntil(() -> false);
        assertTrue(!ContactManager.getInstance().getContact("bob@example.org", account).isImportant());
    }

    @Test
    public void inviteOffersAMailToContactsWhoDoNotUseTheApp() throws Exception {
        // Bob is stored as an app user and Cat is not. The invite view on each row follows that
        // flag.
        store("bob@example.org", "Bob", 5, true);
        store("cat@example.org", "Cat", 2);
        ContactsActivity home = open(ContactsActivity.class, new Intent(app, ContactsActivity.class));
        ListView list = home.findViewById(R.id.listview_contact);
        BackendRule.idleMainUntil(() -> position(list, "cat@example.org") > 0);

        // a contact already on the app gets no invite
        assertEquals(View.GONE, list.getAdapter().getView(position(list, "bob@example.org"), null, list)
                .findViewById(R.id.tv_used_lormerel).getVisibility());
        View invite = list.getAdapter().getView(position(list, "cat@example.org"), null, list).findViewById(R.id.tv_used_lormerel);
        assertEquals(View.VISIBLE, invite.getVisibility());
        // Tapping the invite opens a dialog. Its mail option starts MailComposeActivity with Cat's
        // address somewhere in the intent extras.
        invite.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.invite_mail).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertTrue(mail.getComponent().getClassName().endsWith("MailComposeActivity"));
        assertTrue(Device.extrasText(mail), Device.extrasText(mail).contains("cat@example.org"));
    }
}
