/*
 * Checks the contact page's mail list against mails seeded on the server. Three mails are
 * delivered, two of them from one address, and the mail tab is opened and waited on until its list
 * holds all three. ContactInfoActivity is then started for that address, and its rows must show
 * exactly the two matching subjects. Account and server setup, delivery, the looper waits and text
 * gathering come from MailJobs.
 */
package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.lormerel.AppHelper;
import cn.lormerel.R;
import cn.lormerel.ares.contact.ui.activity.ContactInfoActivity;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;

/** The mails exchanged with a contact: the contact page's mails tab, after the mail tab has loaded the inbox. */
@RunWith(RobolectricTestRunner.class)
public class MailContactJobsTest {

    @Rule
    public final MailJobs.AccountRule mail = new MailJobs.AccountRule();

    /**
     * Field initializers run in order, so the rule built just above already exists when its server
     * is read.
     */
    private final GreenMailAccountRule server = mail.server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theContactPageListsTheMailsFromThatContact() throws Exception {
        // The same address appears once with a display name and once bare; both must count for the
        // contact.
        MailJobs.deliver(server, "Alice <alice@example.com>", "Lunch plans", "at noon");
        MailJobs.deliver(server, "bob@example.com", "Quarterly numbers", "see below");
        MailJobs.deliver(server, "alice@example.com", "Minutes", "attached");
        MailJobs.openMailTab(app);
        MailListFragment list = MailListFragment.sInstance;
        MailJobs.until(() -> list.getAdapter().mailInfoSize() == 3);

        AppHelper.actionContactInfoActivity(app, "alice@example.com");
        // AppHelper starts the screen from the application, so the intent is queued on the
        // application's shadow.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        ContactInfoActivity contact = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();
        RecyclerView mails = contact.findViewById(R.id.contact_mail_rv);
        MailJobs.until(() -> mails.getAdapter().getItemCount() == 2);
        // Each row as the list binds it.
        RecyclerView.Adapter adapter = mails.getAdapter();
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Holders are made and bound directly through the adapter, so each row's texts are
            // read without scrolling.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(mails, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            subjects.addAll(MailJobs.texts(holder.itemView));
        }
        List<String> found = new ArrayList<>();
        // Only the known subjects are kept; any other text in a row is ignored.
        for (String subject : new String[]{"Lunch plans", "Minutes", "Quarterly numbers"}) {
            if (subjects.contains(subject)) {
                found.add(subject);
            }
        }
        // Sorting removes any dependence on row order.
        Collections.sort(found);
        assertEquals("[Lunch plans, Minutes]", found.toString());
    }
}
