/*
 * Drives MqttManager directly, without ChatController. It binds a Robolectric-built Paho
 * MqttService, connects to a ChatBroker on a local port, and subscribes to the topic TopicHelper
 * builds for a single chat. A separate plain Paho MqttClient then publishes to that topic. Each
 * asynchronous step is awaited through a Flag or the received reference while the main looper is
 * pumped.
 */
package cn.lormerel.ares.chat.core.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cn.lormerel.ares.chat.core.mqtt.bean.MqttConfig;
import cn.lormerel.ares.chat.core.mqtt.listener.IMqttTopic;
import cn.lormerel.ares.chat.core.mqtt.listener.MQTTCallback;
import cn.lormerel.stub.server.BackendState;
import cn.lormerel.stub.server.ChatBroker;


import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chat connection: MqttManager connects to a broker on loopback and gets what is sent to the account's topic. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MqttManagerTest {

    private ChatBroker broker;
    private int port;

    @Before
    public void startBroker() throws Exception {
        broker = new ChatBroker().start(new BackendState(), 0);
        port = broker.port();
    }

    @After
    public void stopBroker() {
        broker.stop();
    }

    @Test
    public void connectsSubscribesAndReceivesOnTheAccountTopic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: Robolectric binds the Paho service that MqttAndroidClient asks for.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));

        MqttConfig config = new MqttConfig("127.0.0.1", port, "android-me");
        MqttManager manager = MqttManager.getInstance(app, config);
        AtomicReference<String> received = new AtomicReference<>();
        // The callback is set before connect and subscribe; its messageArrived records topic and
        // payload as one string.
        manager.setResponMesCallBack(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                received.set(topic + "=" + new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        Flag connected = new Flag();
        // Flag sets done only in onSuccess, so a failed connect shows up as the timeout assertion.
        manager.connect(connected);
        waitFor(() -> connected.done);
        assertTrue(manager.isConnected());

        // The peer is given first and the own address second; the expected topic below is built
        // from the own address only, with the domain before the local part.
        IMqttTopic topic = TopicHelper.getSingleChatTopic("peer@example.com", "me@example.com");
        Flag subscribed = new Flag();
        manager.subscribe(topic, subscribed);
        waitFor(() -> subscribed.done);

        // A second client with its own id and in-memory persistence acts as the peer and talks to
        // the broker directly, not through the Android service.
        MqttClient peer = new MqttClient("tcp://127.0.0.1:" + port, "peer", new MemoryPersistence());
        peer.connect();
        // QoS 1 and not retained, so the message reaches only subscribers present at publish time.
        peer.publish(topic.getName(), "{\"c\":\"hi\"}".getBytes(StandardCharsets.UTF_8), 1, false);
        peer.disconnect();
        waitFor(() -> received.get() != null);
        assertEquals("lormerel/user/example.com/me/chat={\"c\":\"hi\"}", received.get());
    }

    private static class Flag extends MQTTCallback {
        /**
         * volatile, so a write from whichever thread runs the callback is seen by the polling
         * loop.
         */
        volatile boolean done;

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            done = true;
        }
    }

    /** Paho reports through broadcasts on the main looper, so run it while waiting. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
