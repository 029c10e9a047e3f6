/*
 * Checks that the contact page shows a contact read from the local repository and finishes when
 * that same contact is reported deleted. Because the test runs with a plain Application, it first
 * sets the app's static instance and clears the contact manager singleton by reflection. It then
 * signs in a default account and inserts the contact straight into that account's repository.
 * After opening the page, it sends delete notices through ContactManager, first for another
 * address and then for the shown one. It idles the main looper after each step.
 */
package cn.lormerel.ares.contact.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.business.listener.ContactInfoListener;
import cn.lormerel.ares.contact.database.ContactRepository;
import cn.lormerel.ares.contact.models.ContactInfo;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.models.ContactRemarkInfo;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.stub.server.BackendRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The contact page shows the stored contact and closes when that contact is deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactInfoActivityTest {

    // the contact manager asks the server for the directory of the default account
    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void showsTheContactAndClosesWhenItIsDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // LormeRelApplication.sInstance is set by reflection to the Robolectric application, since
        // the configured application is a plain Application and does not set it.
        Field instance = LormeRelApplication.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, app);
        // The manager singleton is cleared before init, so the page gets a manager bound to this
        // application.
        Field manager = ContactManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        ContactManager.init(app);
        Account account = new Account(app, "page@example.com");
        AccountManager.getInstance(app).addAccount(account);
        // The account is made the default account before the page opens.
        AccountManager.getInstance(app).setDefaultAccount(account);

        ContactInfoWrapper wrapper = new ContactInfoWrapper();
        wrapper.contactInfo = new ContactInfo();
        wrapper.contactInfo.setEmail("zs@example.org");
        wrapper.remarkInfo = new ContactRemarkInfo();
        wrapper.remarkInfo.setEmail("zs@example.org");
        wrapper.remarkInfo.setName("张三");
        // The contact is written straight into the repository, without going through
        // ContactManager, so no server round trip is involved.
        ContactRepository.getInstance(account, app).insertContactAndRemark(wrapper);

        Intent intent = new Intent(app, ContactInfoActivity.class).putExtra("contact_email", "zs@example.org");
        ActivityController<ContactInfoActivity> controller = Robolectric.buildActivity(ContactInfoActivity.class, intent);
        // The AppCompat theme is set before setup() runs onCreate, so the layout is inflated under
        // an AppCompat theme.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        Activity activity = controller.setup().get();
        // Idling the main looper delivers any posted load results before the name is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("张三", ((TextView) activity.findViewById(R.id.textview_name)).getText().toString());

        // A delete for a different address must leave the page open.
        ContactManager.getInstance().notifyContactInfoUpdate("other@example.org", ContactInfoListener.ContactInfoChangeMode.DELETE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // A delete for the shown address must make the page finish.
        ContactManager.getInstance().notifyContactInfoUpdate("zs@example.org", ContactInfoListener.ContactInfoChangeMode.DELETE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
