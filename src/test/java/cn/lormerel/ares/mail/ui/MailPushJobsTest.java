package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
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
import cn.lormerel.stub.server.Device;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.core.mqtt.MqttManager;
import cn.lormerel.ares.chat.core.mqtt.TopicHelper;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeServerEnum;
import cn.lormerel.ares.chat.ui.activity.ChatJobs;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.notification.MailNotificationManager;
import cn.lormerel.ares.mail.notification.NotificationService;
import cn.lormerel.ares.mail.ui.activity.MailDetailActivity;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.ChatBroker;

/** A new mail pushed through the chat broker and a mail that failed to send waiting in the Outbox. */
@RunWith(RobolectricTestRunner.class)
public class MailPushJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Rule
    public final GreenMailAccountRule server = new GreenMailAccountRule();

    private Application app;
    private Account account;
    private ChatBroker broker;
    private MqttClient mailServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = MailJobs.defaultAccount(app, server, GreenMailAccountRule.PASSWORD);
        // The chat connection the application's start made is forgotten: it knew no broker.
        FreshProcess.forget(ChatController.class, "sInstance", MqttManager.class, "instance");
        broker = ChatJobs.connectedBroker(backend);
        mailServer = new MqttClient("tcp://127.0.0.1:" + broker.port(), "mail-server", new MemoryPersistence());
        mailServer.connect();
        // The account's own topic is subscribed just after connecting.
        long subscribed = System.currentTimeMillis() + 1500;
        MailJobs.until(() -> System.currentTimeMillis() > subscribed);
    }

    /** The next test's application starts afresh. */
    @After
    public void tearDown() throws Exception {
        mailServer.disconnect();
        ChatJobs.disconnect(broker);
        MailJobs.forgetAfterTest();
    }

    /**
     * The push of a new mail in the account's inbox, as the server publishes it to the account's topic; its
     * sender comes with a name.
     */
    private void push(long uid, String subject) throws Exception {
        JSONObject body = new JSONObject().put("i", uid).put("id", "ma-" + uid).put("t", System.currentTimeMillis())
                .put("f", "Alice <alice@example.com>").put("u", server.email).put("d", "inbox").put("s", subject)
                .put("m", "see the mail").put("a", 0);
        JSONObject push = new JSONObject().put("mid", "ma-" + uid).put("ts", System.currentTimeMillis())
                .put("t", ChatTypeServerEnum.CHAT_APP_PUSH.ordinal()).put("b", body);
        mailServer.publish(TopicHelper.createTopic(TopicHelper.USER_CHAT_TOPIC, server.email).getName(),
                push.toString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getNotification(MailNotificationManager.getInstance(app).createNotificationId(account));
    }

    @Test
    public void aPushedMailIsNotifiedAndOpensAndASwipeStartsTheCountAnew() throws Exception {
        // The app runs in the background (its screens closed), on a device where it is installed and signed.
        Device.signed(app);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        MailJobs.deliver(server, "Alice <alice@example.com>", "Lunch plans", "see the mail");
        push(1, "Lunch plans");
        MailJobs.until(() -> shown() != null);
        assertEquals("Lunch plans", Shadows.shadowOf(shown()).getContentTitle().toString());
        // The tap: the screen opens on what the notification knows (a sender that is not a plain address
        // shows as missing) until the mail is loaded.
        shown().contentIntent.send();
        Intent tap = Shadows.shadowOf(app).getNextStartedActivity();
        MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class, tap).setup().get();
        MailJobs.until(() -> "Lunch plans".equals(((TextView) detail.findViewById(R.id.subject_tv)).getText().toString()));
        assertEquals("Lunch plans", ((TextView) detail.findViewById(R.id.subject_tv)).getText().toString());

        // Opening it started the count anew: two more pushes make one notification of both.
        push(2, "Minutes");
        push(3, "Budget");
        MailJobs.until(() -> shown() != null && app.getString(R.string.notify_mail_count, 2).equals(Shadows.shadowOf(shown()).getContentTitle().toString()));
        assertEquals(app.getString(R.string.notify_mail_count, 2), Shadows.shadowOf(shown()).getContentTitle().toString());
        Intent swipe = Shadows.shadowOf(shown().deleteIntent).getSavedIntent();
        Robolectric.buildIntentService(NotificationService.class, swipe).create().handleIntent();
        assertNull(shown());
        push(4, "Agenda");
        MailJobs.until(() -> shown() != null);
        assertEquals("Agenda", Shadows.shadowOf(shown()).getContentTitle().toString());
    }
}
