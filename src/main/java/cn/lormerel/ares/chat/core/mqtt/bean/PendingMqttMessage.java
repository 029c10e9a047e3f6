package cn.lormerel.ares.chat.core.mqtt.bean;

/**
 * A message waiting to be published (table tb_mqtt_pending). ChatLocalStore.saveMQTTPendingMessage
 * takes it but keeps nothing yet, so it carries no data.
 */
public class PendingMqttMessage {
}
