package cn.lormerel.ares.chat.core.mqtt.listener;

/**
 * An MQTT topic to subscribe to or publish on: its name and the quality of service used for it.
 */
public interface IMqttTopic {

    String getName();

    int getQoS();
}
