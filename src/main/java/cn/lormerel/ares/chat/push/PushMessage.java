/*
 * Channel-independent record of one arrived push: its parsed JSON body and the PushMessageType it
 * came through. CreatePushMessage fills the body and MessageArrivedManager sets the type.
 */
package cn.lormerel.ares.chat.push;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    public PushMessageType pushMessageType;
    public JSONObject messagejson;

    public PushMessageType getPushMessageType() {
        return pushMessageType;
    }

    public void setPushMessageType(PushMessageType pushMessageType) {
        this.pushMessageType = pushMessageType;
    }

    /**
     * On malformed JSON the stack trace is printed and messagejson keeps its previous value, which
     * is null on a fresh object.
     */
    public void setMessagejson(String json) {
        try {
            messagejson = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "PushMessage{" +
                "pushMessageType=" + pushMessageType +
                ", messagejson=" + messagejson +
                '}';
    }

    /**
     * One constant per channel; MessageArrivedManager.messageArrived switches on these to choose
     * the converter.
     */
    public enum PushMessageType {
        MQTT_PUSH,
        MI_PUSH,
        UMENG_PUSH,
        HUAWEI_PUSH,
    }
}
