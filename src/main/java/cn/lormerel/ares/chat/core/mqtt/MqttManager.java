/*
 * Holds one process-wide MQTT client and forwards subscribe, unsubscribe, publish, connect and
 * disconnect requests to it. The first getInstance call builds a Connection from the config, which
 * creates the MqttAndroidClient and its connect options; later calls return the same object
 * whatever arguments they pass. connect() re-reads the client, options and handle from that
 * Connection before connecting. Connect and disconnect failures are logged and added to the
 * Connection's action history. Results of the asynchronous calls reach the MQTTCallback or action
 * listener that the caller passes in.
 */
package cn.lormerel.ares.chat.core.mqtt;

import android.content.Context;
import android.util.Log;

import cn.lormerel.ares.chat.core.mqtt.bean.MqttConfig;
import cn.lormerel.ares.chat.core.mqtt.bean.MqttMsg;
import cn.lormerel.ares.chat.core.mqtt.listener.IMqttTopic;
import cn.lormerel.ares.chat.core.mqtt.listener.MQTTCallback;

import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

/**
 * 管理与MQTT服务器的连接、订阅和发布
 */
public class MqttManager {

    public static final String TAG_MQTT = "MQTT";
    private static MqttManager instance = null;
    private final Context mContext;
    /**
     * Config passed to the first getInstance call; it is never replaced afterwards.
     */
    private MqttConfig mMqttonfig;
    private Connection mConnection;
    private MqttConnectOptions mMqttConnectOptions;
    private MqttAndroidClient mMqttAndroidClient;
    /**
     * Null until connect() runs, so getClientHandle() returns null before that.
     */
    private String mClientHandle;

    /**
     * Synchronized so that concurrent first calls build only one instance; once it is built, the
     * context and config arguments are ignored, so broker settings cannot be changed through this
     * method.
     */
    public static synchronized MqttManager getInstance(Context context, MqttConfig config) {

        if (instance == null) {
            instance = new MqttManager(context, config);
        }
        return instance;
    }

    private MqttManager(Context context, MqttConfig config) {
        this.mContext = context;
        this.mMqttonfig = config;
        mConnection = new Connection(mContext, mMqttonfig);
        // Cached here so the delegating methods have a client before connect() refreshes the
        // field.
        mMqttAndroidClient = mConnection.getClient();
    }

    public boolean isConnected() {
        // Asks the client itself rather than the Connection's status field.
        return mMqttAndroidClient.isConnected();
    }

    /**
     * Builds parallel name and QoS arrays for a single subscribe call; for example, topics a (QoS
     * 1) and b (QoS 0) give ["a","b"] and [1,0]. A null element ends the call without subscribing
     * anything and without invoking mqttAction.
     */
    private void subscribeToTopics(IMqttTopic[] topics, MQTTCallback mqttAction) throws IllegalArgumentException, MqttException {
        int leg = topics.length;
        String[] topicarray = new String[leg];
        int[] prioarray = new int[leg];
        for (int i = 0; i < leg; i++) {
            if (topics[i] == null) {
                return;
            }
            topicarray[i] = topics[i].getName();
            prioarray[i] = topics[i].getQoS();
        }
        mMqttAndroidClient.subscribe(topicarray, prioarray, null, mqttAction);
    }

    /**
     * Unlike subscribeToTopics, there is no null check here, so every element has to be non-null.
     */
    private void unsubscribeToTopics(IMqttTopic[] topics, MQTTCallback mqttAction) throws IllegalArgumentException, MqttException {
        int leg = topics.length;
        String[] topicarray = new String[leg];
        for (int i = 0; i < leg; i++) {
            topicarray[i] = topics[i].getName();
            Log.d(TAG_MQTT, ">>>unsubscribe(topics name::" + i + ">" + topics[i].getName() + ")");
        }
        mMqttAndroidClient.unsubscribe(topicarray, null, mqttAction);
    }

    /**
     * A null topic is skipped without calling mqttAction; messages are sent with the topic's QoS
     * and retained set to false.
     */
    private void publishMessages(IMqttTopic topic, MqttMsg message, MQTTCallback mqttAction) throws MqttException {

        // publishes a message on the topics
        if (topic != null) {
            Log.d(TAG_MQTT, ">>>publishMessages(topic=" + topic.getName() + ")");
            mMqttAndroidClient.publish(topic.getName(), message.getPayload(), topic.getQoS(), false, null,
                    mqttAction);
        }
    }

    /**
     * Sets the client's callback for incoming messages, lost connections and completed deliveries,
     * replacing any earlier one.
     */
    public void setResponMesCallBack(MqttCallback callBack) {
        mMqttAndroidClient.setCallback(callBack);
    }

    /**
     * A null or empty list does nothing, and mqttAction is never called.
     */
    public void subscribe(List<IMqttTopic> topics, MQTTCallback mqttAction) throws MqttException {
        if (topics != null && topics.size() > 0) {
            subscribeToTopics(topics.toArray(new IMqttTopic[topics.size()]), mqttAction);
        }
    }

    public void subscribe(IMqttTopic topic, MQTTCallback mqttAction) throws IllegalArgumentException, MqttException {
        subscribeToTopics(new IMqttTopic[]{topic}, mqttAction);
    }

    public void unsubscribe(IMqttTopic topic, MQTTCallback mqttAction) throws MqttException {
        unsubscribeToTopics(new IMqttTopic[]{topic}, mqttAction);
    }

    public void unsubscribe(List<IMqttTopic> topics, MQTTCallback mqttAction) throws MqttException {
        unsubscribeToTopics(topics.toArray(new IMqttTopic[topics.size()]), mqttAction);
    }

    public void publish(IMqttTopic topic, MqttMsg message, MQTTCallback mqttAction) throws MqttException {
        publishMessages(topic, message, mqttAction);
    }

    /**
     * Publishes the same message to each topic in turn and pauses 50 ms after each one, so the
     * calling thread blocks for at least 50 ms per topic: three topics take at least 150 ms. An
     * interrupt only ends the current pause, and the remaining topics are still sent.
     */
    public void publish(List<IMqttTopic> topics, MqttMsg message, MQTTCallback mqttAction) throws MqttException {
        if (topics != null && topics.size() > 0) {
            for (int i = 0; i < topics.size(); i++) {
                IMqttTopic topic = topics.get(i);
                publishMessages(topic, message, mqttAction);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The fields are refreshed from the Connection, so options replaced through
     * setConnectionOptions take effect on the next connect. The client is returned even when
     * connecting fails.
     */
    public MqttAndroidClient connect(MQTTCallback mqttAction) {
        mMqttConnectOptions = mConnection.getConnectionOptions();
        mMqttAndroidClient = mConnection.getClient();
        mClientHandle = mConnection.getClientHandle();

        try {
            Log.d(MqttManager.TAG_MQTT, ">>>Connecting to mqtt start...");
            mMqttAndroidClient.connect(mMqttConnectOptions, null, mqttAction);
        } catch (MqttSecurityException e) {
            // A security failure is only logged and recorded in the history; mqttAction is not
            // told.
            Log.e(getClass().getCanonicalName(), "Failed to reconnect the client with the handle " + mClientHandle, e);
            mConnection.addAction("Client failed to connect");
        } catch (MqttException e) {
            // A connect already in progress is only logged. Any other failure is reported to
            // mqttAction, and the client is returned in all cases.
            if (e.getReasonCode() == MqttException.REASON_CODE_CONNECT_IN_PROGRESS) {
                Log.d(MqttManager.TAG_MQTT, ">>>Connecting already in progress.");
            } else {
                connectFailed(mqttAction, e);
            }
        } catch (Exception e) {
            connectFailed(mqttAction, e);
        }
        return mMqttAndroidClient;
    }

    /**
     * Logs the error, records it in the Connection history (which also rebroadcasts the status)
     * and reports it to mqttAction with a null token.
     */
    private void connectFailed(MQTTCallback mqttAction, Exception e) {
        Log.e(getClass().getCanonicalName(), "Failed to connect the client with the handle " + mClientHandle, e);
        mConnection.addAction("Client failed to connect");
        if (mqttAction != null) {
            mqttAction.onFailure(null, e);
        }
    }

    /**
     * Does nothing unless the client reports a live connection. With a listener, the client gets
     * up to quiesceTimeout ms to finish work and then disconnects asynchronously; without one, the
     * client's default disconnect is used.
     */
    public void disconnect(long quiesceTimeout, IMqttActionListener mqttAction) {
        if (mMqttAndroidClient != null && isConnected()) {
            if (mqttAction != null) {
                try {
                    Log.d(MqttManager.TAG_MQTT, ">>>disconnect  start...");
                    mMqttAndroidClient.disconnect(quiesceTimeout, null, mqttAction);
                } catch (MqttException e) {
                    e.printStackTrace();
                    Log.e(getClass().getCanonicalName(),
                            "Failed to disconnect the client with the handle " + mClientHandle, e);
                    mConnection.addAction("Client failed to disconnect");
                }
            } else {
                try {
                    mMqttAndroidClient.disconnect();
                } catch (MqttException e) {
                    e.printStackTrace();
                    Log.e(getClass().getCanonicalName(),
                            "Failed to disconnect the client with the handle " + mClientHandle, e);
                    mConnection.addAction("Client failed to disconnect");
                }
            }

        }
    }

    public void close() {

        // close is skipped only when there is no client.
        if (mMqttAndroidClient != null) {
            // The singleton is not cleared, so later calls on this manager use the closed client.
            mMqttAndroidClient.close();
        }
    }

    public String getClientHandle() {
        return mClientHandle;
    }

    public Connection getConnection() {
        return mConnection;
    }

    public MqttConnectOptions getMqttConnectOptions() {
        return mMqttConnectOptions;
    }

    public MqttService getMqttService() {
        // The released MqttAndroidClient keeps its bound service in a private field with no getter.
        try {
            java.lang.reflect.Field field = MqttAndroidClient.class.getDeclaredField("mqttService");
            // Needed because the field is private; if the lookup or the read fails, the catch
            // below returns null.
            field.setAccessible(true);
            return (MqttService) field.get(mMqttAndroidClient);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

}
