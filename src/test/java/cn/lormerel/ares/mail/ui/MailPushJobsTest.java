package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.notification.MailNotificationManager;
import cn.lormerel.ares.mail.notification.NotificationService;
import cn.lormerel.ares.mail.ui.activity.MailDetailActivity;
import cn.lormerel.stub.server.BackendRule;

/** A pushed new mail (M17) and a mail that failed to send waiting in the Outbox (M19). */
@RunWith(RobolectricTestRunner.class)
public class MailPushJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Rule
    public final GreenMailAccountRule server = new GreenMailAccountRule();

    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = MailJobs.defaultAccount(app, server, GreenMailAccountRule.PASSWORD);
    }

    /** The next test's application starts afresh. */
    @After
    public void tearDown() throws Exception {
        MailJobs.forgetAfterTest();
    }

    /** The push of a new mail in the account's inbox, as the push channel hands it to the chat module. */
    private void push(long uid, String subject) throws Exception {
        JSONObject body = new JSONObject().put("i", uid).put("id", "ma-" + uid).put("t", System.currentTimeMillis())
                .put("f", "alice@example.com").put("u", server.email).put("d", "inbox").put("s", subject)
                .put("m", "see the mail").put("a", 0);
        ChatManager.getInstance().newMailArrived(new JSONObject().put("push_channel", "MQTT").put("b", body));
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getNotification(MailNotificationManager.getInstance(app).createNotificationId(account));
    }

    @Test
    public void m17APushedMailIsNotifiedAndOpensAndASwipeStartsTheCountAnew() throws Exception {
        // The app runs in the background (its screens closed), on a device where it is installed and signed.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(app.getPackageName().getBytes(StandardCharsets.UTF_8))};
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        MailJobs.deliver(server, "alice@example.com", "Lunch plans", "see the mail");
        push(1, "Lunch plans");
        assertEquals("Lunch plans", Shadows.shadowOf(shown()).getContentTitle().toString());
        Intent tap = Shadows.shadowOf(shown().contentIntent).getSavedIntent();
        MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class, tap).setup().get();
        MailJobs.until(() -> "Lunch plans".equals(((TextView) detail.findViewById(R.id.subject_tv)).getText().toString()));
        assertEquals("Lunch plans", ((TextView) detail.findViewById(R.id.subject_tv)).getText().toString());

        // Opening it started the count anew: two more pushes make one notification of both.
        push(2, "Minutes");
        push(3, "Budget");
        assertEquals(app.getString(R.string.notify_mail_count, 2), Shadows.shadowOf(shown()).getContentTitle().toString());
        Intent swipe = Shadows.shadowOf(shown().deleteIntent).getSavedIntent();
        Robolectric.buildIntentService(NotificationService.class, swipe).create().handleIntent();
        assertNull(shown());
        push(4, "Agenda");
        assertEquals("Agenda", Shadows.shadowOf(shown()).getContentTitle().toString());
    }
}
