/*
 * Exercises ContactManager against the local contact store of a fresh account and the stub back
 * end. Each test builds a new manager on the test application and adds a new account with a random
 * address. The manager's results come back through callbacks on its own pool. The private helpers
 * wrap each callback in a CompletableFuture and wait at most 10 s, and the tests poll where the
 * work was only started. The tests cover adding and searching contacts, ordering by send weight,
 * and building the enterprise directory tree.
 */
package cn.lormerel.ares.contact.business;

import android.app.Application;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.business.callback.AddNewContactCallback;
import cn.lormerel.ares.contact.business.callback.LoadEISContactCallbak;
import cn.lormerel.ares.contact.business.callback.LoadImportantAndFrequentContactCallback;
import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.contact.models.eis.EISNode;
import cn.lormerel.stub.server.BackendRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The contact store through ContactManager: saving, search, frequent weight, enterprise directory. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactManagerTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private ContactManager manager;
    private Account account;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The singleton is cleared before init, so the manager is rebuilt with this test's
        // application and not one left by an earlier test.
        ContactManager.sInstance = null;
        ContactManager.init(app);
        manager = ContactManager.getInstance();
        // a fresh uuid each test, so no repository of an earlier test is reused
        account = new Account(app, "ann" + UUID.randomUUID().toString().substring(0, 8) + "@example.com");
        // The account is added to the account manager, but in this class it is not made the
        // default.
        AccountManager.getInstance(app).addAccount(account);
    }

    /**
     * The same wrapper is added twice. The first call succeeds and the second reports that the
     * contact exists, so the email address decides duplicates.
     */
    @Test
    public void savedContactIsFoundByNamePinyinAndAddress() throws Exception {
        ContactInfoWrapper wrapper = new ContactInfoWrapper();
        wrapper.contactInfo = new ContactInfo();
        wrapper.contactInfo.setEmail("zs@example.org");
        wrapper.remarkInfo = new ContactRemarkInfo();
        wrapper.remarkInfo.setName("张三");
        assertEquals("added", add(wrapper));
        assertEquals("exists", add(wrapper));

        // Each key must find exactly this one contact: the Chinese name, its pinyin and a prefix
        // of the address. "lisi", an unrelated pinyin, finds nothing.
        for (String key : new String[]{"张三", "zhangsan", "zs@exa"}) {
            List<ContactInfoWrapper> found = search(key);
            assertEquals(key, 1, found.size());
            assertEquals("张三", found.get(0).getShowName());
        }
        assertTrue(search("lisi").isEmpty());
    }

    @Test
    public void frequentContactsAreThoseSentToMostFirst() throws Exception {
        // a gets weight 1 and b gets weight 3, and c is added on its own with weight 0.
        manager.batchUpgradeContactsWeight(Arrays.asList("a@example.org", "b@example.org"),
                Arrays.asList(1, 3), account.getEmail());
        manager.upgradeContactWeight("c@example.org", 0, account.getEmail());

        // the upgrades run on the manager's pool: wait until all three contacts are stored
        List<String> emails = new ArrayList<>();
        // The poll stops after at most 100 rounds of 100 ms, about 10 s. It stops earlier once at
        // least two frequent contacts are listed and c is known to the store.
        for (int tries = 0; tries < 100 && (emails.size() < 2 || !manager.contactExist("c@example.org", account)); tries++) {
            Thread.sleep(100);
            emails.clear();
            for (ContactInfoWrapper contact : frequent()) {
                emails.add(contact.getEmail());
            }
        }
        // The heavier b comes before a, and c with weight 0 is stored but not listed among the
        // frequent contacts.
        assertEquals(Arrays.asList("b@example.org", "a@example.org"), emails);
    }

    @Test
    public void enterpriseTreeFromTheDirectory() throws Exception {
        // One department, Sales, under parent "0" with order 1. Ann is the account holder, a
        // leader with a phone, and Bob is not a leader.
        backend.state().setCompany("example.com", "Example Ltd");
        backend.state().addDepartment("example.com", "d1", "Sales", "0", 1);
        backend.state().addDirectoryUser("example.com", "d1", account.getEmail(), "Ann", true, "5550100");
        backend.state().addDirectoryUser("example.com", "d1", "bob@example.com", "Bob", false);
        // The account's mailbox is bound to a device authorised with "secret", so directory
        // requests for this account can be answered.
        backend.state().bindMailbox(backend.authorizeDevice("secret"), account.getEmail());

        manager.fetchEISInfo(account);
        account.setDBContactPinYinUpdate(true);
        // the fetch runs on the manager's pool (beside its own refresh of the default account)
        List<EISNode> tree = new ArrayList<>();
        // An empty list means no local data yet, so polling goes on for at most 100 rounds of 100
        // ms.
        for (int tries = 0; tries < 100 && tree.isEmpty(); tries++) {
            Thread.sleep(100);
            tree = eisTree();
        }
        List<String> nodes = new ArrayList<>();
        for (EISNode node : tree) {
            // Each node becomes a label: the department name for a parent, the shown name for a
            // person, "*" for a leader, then "/" and the level. The department comes first at
            // level 0, with its two members at level 1.
            nodes.add((node.isParent() ? node.getDepartmentName() : node.getShowName()) + (node.isLeader() ? "*" : "") + "/" + node.getLevel());
        }
        assertEquals("[Sales/0, Ann*/1, Bob/1]", nodes.toString());
    }

    /**
     * Turns the callback into a value. No local data gives an empty list, which lets the caller
     * keep polling. A failure is rethrown by get wrapped in an ExecutionException, and get times
     * out after 10 s.
     */
    private List<EISNode> eisTree() throws Exception {
        CompletableFuture<List<EISNode>> tree = new CompletableFuture<>();
        manager.loadEISContact(new LoadEISContactCallbak() {
            @Override
            public void loadEISContactSuccess(List<EISNode> eisNode) {
                tree.complete(eisNode);
            }

            @Override
            public void loadEISContactNoLocalData() {
                tree.complete(new ArrayList<>());
            }

            @Override
            public void loadEISContactFail(Exception e) {
                tree.completeExceptionally(e);
            }
        }, account);
        return tree.get(10, TimeUnit.SECONDS);
    }

    /**
     * Only the second list of the success callback is returned. The important contacts in the
     * first list are ignored.
     */
    private List<ContactInfoWrapper> frequent() throws Exception {
        CompletableFuture<List<ContactInfoWrapper>> frequent = new CompletableFuture<>();
        manager.loadImportantAndFrequentContact(new LoadImportantAndFrequentContactCallback() {
            @Override
            public void loadImportantAndFrequentContactSuccess(List<ContactInfoWrapper> important, List<ContactInfoWrapper> result) {
                frequent.complete(result);
            }

            @Override
            public void loadImportantAndFrequentContactFail(Exception e) {
                frequent.completeExceptionally(e);
            }
        }, account);
        return frequent.get(10, TimeUnit.SECONDS);
    }

    /**
     * Maps the three outcomes to "added", "failed" and "exists". The contact id passed in is not
     * used.
     */
    private String add(ContactInfoWrapper wrapper) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        manager.addNewContact(wrapper, new AddNewContactCallback() {
            @Override
            public void addNewContactSuccess(String contactId) {
                result.complete("added");
            }

            @Override
            public void addNewContactFail(String failReason) {
                result.complete("failed");
            }

            @Override
            public void contactExist(String contactId) {
                result.complete("exists");
            }
        }, account);
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * The result list is taken as given, and the echoed search key is ignored.
     */
    private List<ContactInfoWrapper> search(String key) throws Exception {
        CompletableFuture<List<ContactInfoWrapper>> result = new CompletableFuture<>();
        manager.searchContact(key, (searchKey, found) -> result.complete(found), account);
        return result.get(10, TimeUnit.SECONDS);
    }
}
