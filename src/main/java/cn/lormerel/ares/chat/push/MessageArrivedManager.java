/*
 * Single hand-off point for arrived pushes from every channel. messageArrived converts the payload
 * through CreatePushMessage according to its PushMessageType. It then stamps that type on the
 * result and queues it with ChatController.addPushMessage. MI_PUSH, UMENG_PUSH and HUAWEI_PUSH
 * also call alarmStartMqttService2Connection(2L) on the controller; MQTT_PUSH does not.
 */
package cn.lormerel.ares.chat.push;

import android.content.Context;

import cn.lormerel.ares.chat.core.ChatController;

import com.umeng.socialize.utils.Log;

public class MessageArrivedManager {

    private static MessageArrivedManager instance;
    private Context mContext;

    /**
     * Lazily created on first call, and the Context from that first call is the one kept; contexts
     * passed later are ignored.
     */
    public synchronized static MessageArrivedManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageArrivedManager(context);
        }
        return instance;
    }

    public MessageArrivedManager(Context context) {
        this.mContext = context;
    }

    /**
     * Synchronized on the instance, so arrivals from different channel callbacks are converted and
     * queued one at a time.
     */
    public synchronized void messageArrived(PushMessage.PushMessageType type, Object... param) {
        PushMessage pushMessage = null;
        ChatController chatController = ChatController.getInstance(mContext);
        switch (type) {
            case MQTT_PUSH:
                pushMessage = CreatePushMessage.MQTT2PushMessage(param);
                Log.i("PushManager", "messageArrived:MQTT_PUSH");
                break;
            case MI_PUSH:
                pushMessage = CreatePushMessage.MIPushMessage2PushMessage(param);
                Log.i("PushManager", "messageArrived:MI_PUSH");
                // Issued before the message is queued, with the same 2L argument for each of the
                // three non-MQTT channels.
                chatController.alarmStartMqttService2Connection(2L);
                break;
            case UMENG_PUSH:
                pushMessage = CreatePushMessage.UmengPushMessage2PushMessage(param);
                Log.i("PushManager", "messageArrived:UMENG_PUSH");
                chatController.alarmStartMqttService2Connection(2L);
                break;
            case HUAWEI_PUSH:
                pushMessage = CreatePushMessage.HuaweiPushMessage2PushMessage(param);
                Log.i("PushManager", "messageArrived:HuaweiPush");
                chatController.alarmStartMqttService2Connection(2L);
                break;
        }
        // The converters always return an object, so this only skips a type no case handles.
        // Setting the type here is required because the converters leave it null.
        if (pushMessage != null) {
            pushMessage.setPushMessageType(type);
            chatController.addPushMessage(pushMessage);
        }
    }
}
