package cn.lormerel.ares.chat.core.mqtt.listener;

import android.util.Log;

import cn.lormerel.ares.chat.core.mqtt.MqttManager;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Listener of one MqttManager action (connect, subscribe, unsubscribe, publish). This base logs the
 * outcome; callers that must react extend it.
 */
public class MQTTCallback implements IMqttActionListener {

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        Log.d(MqttManager.TAG_MQTT, ">>>action success, topics=" + Arrays.toString(asyncActionToken.getTopics()));
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.e(MqttManager.TAG_MQTT, ">>>action failed, topics=" + Arrays.toString(asyncActionToken.getTopics()), exception);
    }
}
