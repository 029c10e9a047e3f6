/*
 * Tests that chat messages and notices published to the stub broker while the app is in the
 * background turn into system notifications, and that tapping or dismissing those notifications
 * does the right thing. Each test gets a stub backend, a chat account and a connected broker in
 * setUp, plus a second Paho client, other, which publishes to the user's topic in place of the
 * other side. Most tests empty the shadow ActivityManager's process list, wait about 1.5 seconds,
 * publish, and then poll the shadow NotificationManager with ChatJobs.until until the expected
 * notification appears. tearDown disconnects both clients and passes ChatNotificationManager and
 * its "instance" to FreshProcess.forget.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.ChatNotificationManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.api.IMJsonCreater;
import cn.lormerel.ares.chat.core.mqtt.TopicHelper;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSystemMessageEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeServerEnum;
import cn.lormerel.ares.chat.model.chatenum.OaTypeEnum;
import cn.lormerel.ares.chat.service.ChatNotificationActionService;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.ChatBroker;
import cn.lormerel.ui.activity.DispalyFragmentActivity;
import cn.lormerel.ui.activity.DisplayFragmentEnum;
import cn.lormerel.ui.activity.MainActivity;
import cn.lormerel.ui.fragment.WebViewFragment;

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

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.ME;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.PEER;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat notifications: messages the other user sends through the broker while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationJobsTest {

    /**
     * Stub backend that ChatJobs.twoAccounts and ChatJobs.connectedBroker both build on; as a
     * JUnit rule it is set up around every test.
     */
    @Rule
    public final BackendRule backend = new BackendRule();
    private Application app;
    private ChatAccount account;
    private ChatBroker broker;
    /**
     * Second MQTT client on the same broker, publishing as the peer or a server; it is connected
     * in setUp and disconnected first in tearDown.
     */
    private MqttClient other;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = ChatJobs.twoAccounts(backend);
        broker = ChatJobs.connectedBroker(backend);
        // Connects to the stub broker on the loopback address and the port it reports;
        // MemoryPersistence keeps the client's in-flight QoS state in memory only.
        other = new MqttClient("tcp://127.0.0.1:" + broker.port(), "qian-phone", new MemoryPersistence());
        other.connect();
    }

    @After
    public void tearDown() throws Exception {
        other.disconnect();
        ChatJobs.disconnect(broker);
        // Runs after both disconnects, so no broker message can reach ChatNotificationManager
        // after its instance is handed to FreshProcess.forget.
        FreshProcess.forget(ChatNotificationManager.class, "instance");
    }

    /**
     * Sends a plain text from PEER to ME the way a phone client would: the message is built by
     * ChatHelper, marked as a single chat and serialised by IMJsonCreater. It is published as
     * UTF-8 at QoS 1 (at least once), not retained, on the single-chat topic for the pair (PEER,
     * ME).
     */
    private void send(String text) throws Exception {
        ChatMessage message = ChatHelper.createTextSendMessage(ME, PEER, text, null);
        message.setChatType(ChatTypeEnum.CHAT_SINGLE);
        other.publish(TopicHelper.getSingleChatTopic(PEER, ME).getName(),
                IMJsonCreater.createChatMessage(message).toString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Test
    public void messagesInTheBackgroundAreNotifiedAndDismissingResets() throws Exception {
        // An empty list of running processes is set before anything is published, for the
        // background case this class covers.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The two have chatted before.
        ChatJobs.store(account).saveOrUpdateChatConversation(ChatHelper.creataConversationBean(PEER));
        // The user's own topic is subscribed just after connecting.
        long subscribed = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > subscribed);

        send("are you free?");
        // Waits for exactly one notification, so a second one for the same chat would make this
        // wait time out.
        until(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification first = shadowOf(notifications).getAllNotifications().get(0);
        // The shadow of the notification's PendingIntent returns the Intent it wraps, so the tap
        // target can be checked without firing it.
        Intent chat = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen takes its peer as "receiver_id" inside the "BUNDLE_KEY_ARGS" bundle.
        assertEquals(PEER, chat.getBundleExtra("BUNDLE_KEY_ARGS").getString("receiver_id"));

        send("call me");
        // The second message updates the one notification in place: its title becomes
        // notify_chat_count formatted with 2. Each poll reads index 0 again instead of reusing the
        // first Notification object.
        until(() -> app.getString(R.string.notify_chat_count, 2).equals(
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString()));

        // The notification's deleteIntent, which the system fires when the user swipes it away, is
        // run through ChatNotificationActionService by building the service and calling
        // startCommand with flags 0 and start id 1.
        Intent dismissed = shadowOf(shadowOf(notifications).getAllNotifications().get(0).deleteIntent).getSavedIntent();
        Robolectric.buildService(ChatNotificationActionService.class, dismissed).create().startCommand(0, 1);
        until(() -> shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /** A chat notification of an account that has since been removed opens the chat on the account in use. */
    @Test
    public void aNotificationOfARemovedAccountOpensTheChatOnTheAccountInUse() throws Exception {
        // Builds a single-chat intent for PEER that names "removed-account", an account uuid
        // twoAccounts never registered.
        Intent chat = ChatHelper.createChatingActivityIntent(app, ChatTypeEnum.CHAT_SINGLE, PEER, 1, 0, "removed-account");
        ChattingActivity chatting = Robolectric.buildActivity(ChattingActivity.class, chat).setup().get();
        // The screen stays open instead of finishing, and the default account is still the one
        // from setUp.
        assertFalse(chatting.isFinishing());
        assertEquals(account.getUuid(), ChatAccountManager.getInstance(app).getDefaultAccount().getUuid());
    }

    /** An OA notice as the OA server sends it: a chat message of type OA in the OA chat. */
    private void sendOa(OaTypeEnum type, String url, String eventId) throws Exception {
        // OA server body with ordinals for the message type and chat type. The "p" payload carries
        // sender "li.ming", subject "Trip to Shanghai", notice type, url and event id, and is put
        // in as a JSON string rather than a nested object.
        JSONObject body = new JSONObject().put("f", "oa@example.com").put("to", ME)
                .put("t", ChatMessageTypeEnum.OA.ordinal()).put("tt", ChatTypeEnum.CHAT_OA.ordinal())
                .put("p", new JSONObject().put("sp", "li.ming").put("s", "Trip to Shanghai").put("t", type.ordinal())
                        .put("url", url).put("eid", eventId).toString());
        // The message id "oa-" + eventId is what the settings test later looks up in the store, as
        // "oa-73".
        publish("oa@example.com", ChatTypeServerEnum.CHAT_MSG, "oa-" + eventId, body);
    }

    /**
     * Wraps a body in the broker envelope: "mid", the current time as "ts", the server message
     * type's ordinal as "t" and the body as a JSON string under "b". It then publishes it from
     * sender to ME like send does, so the body is JSON encoded twice.
     */
    private void publish(String sender, ChatTypeServerEnum type, String mid, JSONObject body) throws Exception {
        JSONObject envelope = new JSONObject().put("mid", mid).put("ts", System.currentTimeMillis())
                .put("t", type.ordinal()).put("b", body.toString());
        other.publish(TopicHelper.getSingleChatTopic(sender, ME).getName(),
                envelope.toString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Test
    public void oaNoticesOpenTheirOaPageOrWithoutUrlTheWorkspaceTab() throws Exception {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The OA workspace type and token are set on the base account before any notice arrives;
        // the token reappears as accesstoken in the expected page URL below.
        Account me = account.getBaseAccount();
        me.setWorkspaceType(Account.WORKSPACE_TYPE_OA);
        me.setWorkspaceToken("oa-token");
        long subscribed = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > subscribed);

        sendOa(OaTypeEnum.OA_NEW_TRANS, "http://oa.example.com/event/71", "71");
        // Notification ids are the account number plus a fixed offset per kind, so the same kind
        // of notice for two accounts gets two different ids.
        int newTrans = account.getAccountNumber() + ChatNotificationManager.OA_NEW_TRANS_NOTIFICATION_ID;
        until(() -> shadowOf(notifications).getNotification(newTrans) != null);
        Notification trans = shadowOf(notifications).getNotification(newTrans);
        assertEquals("li.ming", shadowOf(trans).getContentTitle().toString());
        assertEquals("Trip to Shanghai", shadowOf(trans).getContentText().toString());
        // Handling a new-transaction notice also sets the account's isReceiveOaNewNotify flag.
        assertTrue(me.isReceiveOaNewNotify());
        // The tap opens the OA site's page of the event (an outside site, not loaded here).
        Intent page = shadowOf(trans.contentIntent).getSavedIntent();
        assertEquals(DispalyFragmentActivity.class.getName(), page.getComponent().getClassName());
        // The page opened is not the url that was sent but one built for the OA site. It carries
        // the user's mail (with @ escaped as %40 in oausername), the token from above, msgType
        // NEW_TRANS and eventId 71.
        assertEquals("https://oa.example.com/outerPostAction.do?actionType=4005&oausername=zhao%40example.com"
                        + "&accesstoken=oa-token&mail=zhao@example.com&msgType=NEW_TRANS&eventId=71",
                page.getBundleExtra(DispalyFragmentActivity.BUNDLE_KEY_ARGS).getString(WebViewFragment.URL));

        // An announcement without a page has a notification of its own, which opens the workspace tab.
        sendOa(OaTypeEnum.OA_ANNOUNCE, "", "72");
        // An announcement has its own id offset, so it does not replace the new-transaction
        // notification.
        int announce = account.getAccountNumber() + ChatNotificationManager.OA_ANNOUNCE_NOTIFICATION_ID;
        until(() -> shadowOf(notifications).getNotification(announce) != null);
        Intent tab = shadowOf(shadowOf(notifications).getNotification(announce).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        // The workspace tab is picked with the char 'w' in EXTRA_MAIN_TAB; the ' ' default would
        // only come back if the extra were missing.
        assertEquals('w', tab.getCharExtra(MainActivity.EXTRA_MAIN_TAB, ' '));
        // Both OA notifications are shown at the same time.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aNoticeCenterNoticeCountsAsUnreadAndOpensTheNoticeList() throws Exception {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long subscribed = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > subscribed);

        // A system message of type NOTICE_MSG sent as CHAT_SYSTEM_MSG; the envelope mid "n1"
        // matches the notice's "_id".
        publish("notice@example.com", ChatTypeServerEnum.CHAT_SYSTEM_MSG, "n1", new JSONObject()
                .put("t", ChatSystemMessageEnum.NOTICE_MSG.ordinal()).put("to", ME)
                .put("p", new JSONObject().put("m", ME).put("_id", "n1").put("subject", "Maintenance tonight").toString()));
        // Notice-centre notifications use the SYSTEM_NOTICE_ID offset on the account number.
        int id = account.getAccountNumber() + ChatNotificationManager.SYSTEM_NOTICE_ID;
        until(() -> shadowOf(notifications).getNotification(id) != null);
        Notification notice = shadowOf(notifications).getNotification(id);
        assertEquals("Maintenance tonight", shadowOf(notice).getContentText().toString());
        Intent list = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(NoticeMsgListActivity.class.getName(), list.getComponent().getClassName());
        // The notice is counted on a conversation whose peer id is the
        // chat_list_peer_id_notice_msg string resource, not on the sender's address.
        assertEquals(1, ChatJobs.store(account).getChatConversationByPeerId(
                app.getString(R.string.chat_list_peer_id_notice_msg)).getUnreadCount());
        // On the Messages tab the notices row has its name.
        RecyclerView chats = ChatListJobsTest.messages(ChatJobs.host()).getView().findViewById(R.id.recycleview);
        // Row 1 is read because row 0 of the Messages list is the search entry.
        until(() -> app.getString(R.string.chat_list_notice_message).equals(ChatListJobsTest.name(chats, 1)));
    }

    /** With OA notifications off in Settings, an OA notice is kept but not notified; a chat message still is. */
    @Test
    public void oaNoticesAreNotNotifiedWhenSettingsTurnOaOff() throws Exception {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The conversation with PEER is stored first so that the chat message sent later is
        // notified.
        ChatJobs.store(account).saveOrUpdateChatConversation(ChatHelper.creataConversationBean(PEER));
        // Opens the notification settings page and clicks its OA row once; the assertion shows
        // that this click turns OA notifications off.
        DispalyFragmentActivity.showSimpleBack(app, DisplayFragmentEnum.SETTING_NOTIFY, new Bundle());
        DispalyFragmentActivity settings = ChatJobs.startedFrom(null, DispalyFragmentActivity.class);
        settings.findViewById(cn.lormerel.R.id.layout_setting_is_new_oa_notify).performClick();
        // The switch is kept in GlobalPreferences, not on the account.
        assertFalse(GlobalPreferences.isOANotify());
        long subscribed = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > subscribed);

        sendOa(OaTypeEnum.OA_NEW_TRANS, "http://oa.example.com/event/73", "73");
        // Messages are handled in the order they arrive: once the chat message is notified, the notice was handled.
        send("the trip is approved");
        // Exactly one notification, the chat one, means the OA notice raised none.
        until(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // The notice is still saved under the message id that sendOa built from "73".
        assertNotNull(ChatJobs.store(account).getChatMessageByMsgId("oa-73"));
        assertNull(shadowOf(notifications).getNotification(account.getAccountNumber() + ChatNotificationManager.OA_NEW_TRANS_NOTIFICATION_ID));
        // Turned on again (the setting outlives this test's application).
        settings.findViewById(cn.lormerel.R.id.layout_setting_is_new_oa_notify).performClick();
        // The second click of the same row turns the preference back on.
        assertTrue(GlobalPreferences.isOANotify());
    }
}
