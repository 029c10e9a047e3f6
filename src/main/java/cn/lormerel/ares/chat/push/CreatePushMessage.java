/*
 * Converts an arrived push payload from any channel into a PushMessage holding a parsed
 * JSONObject. MessageArrivedManager picks the converter by PushMessageType and tags the result
 * with that type itself, since no converter sets it. Each converter reads only param[0] and casts
 * it to that channel's payload class. When the JSON does not parse, the stack trace is printed and
 * a PushMessage with a null messagejson is returned instead of an exception.
 */
package cn.lormerel.ares.chat.push;

import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePushMessage {
    public static PushMessage MQTT2PushMessage(Object... param) {
        PushMessage pushMessage = new PushMessage();
        // A param[0] of any other class throws ClassCastException here; only the JSON failure is
        // caught.
        MqttMessage message = (MqttMessage) param[0];
        // Payload bytes are decoded with the platform default charset. The byte[] branch of the
        // HUAWEI converter names UTF-8 explicitly instead. setMessagejson swallows a
        // JSONException.
        pushMessage.setMessagejson(new String(message.getPayload()));
        return pushMessage;
    }

    // Drops the leading 8-byte time prefix from the payload
    private static String MQTTCutMessage(MqttMessage message) {
        byte[] timemesssage = message.getPayload();
        byte[] tmp = Arrays.copyOfRange(timemesssage, 8, timemesssage.length);
        return new String(tmp);
    }

    public static PushMessage MIPushMessage2PushMessage(Object... param) {
        PushMessage pushMessage = new PushMessage();
        MiPushMessage message = (MiPushMessage) param[0];
        try {
            // The message content string must itself be a JSON object; a JSON array or plain text
            // leaves messagejson null.
            JSONObject miPushMessagejson = new JSONObject(message.getContent());
            pushMessage.messagejson = miPushMessagejson;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pushMessage;
    }

    public static PushMessage UmengPushMessage2PushMessage(Object... param) {
        PushMessage pushMessage = new PushMessage();

        // The caller hands over the custom string already pulled out of the channel's message, so
        // no SDK type is read here.
        String custom = (String) param[0];

        try {
            JSONObject UmengMessagejson = new JSONObject(custom);
            pushMessage.messagejson = UmengMessagejson;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pushMessage;
    }

    public static PushMessage HuaweiPushMessage2PushMessage(Object... param) {
        PushMessage pushMessage = new PushMessage();

        // Accepts either a String or raw bytes. A null param[0], or any other type, matches
        // neither branch, so an empty PushMessage is returned.
        if (param[0] instanceof String) {
            try {
                JSONObject HuaweiPushMessagejson = new JSONObject((String) param[0]);
                pushMessage.messagejson = HuaweiPushMessagejson;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (param[0] instanceof byte[]) {
            byte[] msg = (byte[]) param[0];
            try {
                JSONObject HuaweiPushMessagejson = new JSONObject(new String(msg, "UTF-8"));
                pushMessage.messagejson = HuaweiPushMessagejson;
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return pushMessage;
    }
}
