package cn.lormerel.ares.chat.core.mqtt.bean;

import java.nio.charset.Charset;

/**
 * A message to publish: its text (the JSON of a chat, group or system message) sent as UTF-8.
 */
public class MqttMsg {
    private final byte[] payload;

    public MqttMsg(String content) {
        this.payload = content.getBytes(Charset.forName("UTF-8"));
    }

    public byte[] getPayload() {
        return payload;
    }
}
