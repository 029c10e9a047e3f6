/*
 * Estimates the offset between the server and device clocks from a server-time reply and stores it
 * in global preferences. startTime is the device time in milliseconds when the request was sent.
 * Transport errors, a missing time field or a non-JSON body leave the stored offset unchanged.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

class ChatController$50 extends StringCallback {

    final ChatController chatController;
    final long startTime;

    ChatController$50(ChatController controller, long startTime) {
        this.chatController = controller;
        this.startTime = startTime;
    }

    public void onError(Call call, Exception e, int id) {
    }

    public void onResponse(String response, int id) {
        Log.i("ChatController", ">>>WORKSPACE# get server time success.>>>");
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                if (!json.isNull("time")) {
                    Double serverSysTime = Double.valueOf(json.optDouble("time"));
                    // The server sends seconds, possibly fractional; e.g. 1700000000.5 becomes
                    // 1700000000500 ms.
                    long timeMillis = (long) (1000.0d * serverSysTime.doubleValue());
                    // Compare against the midpoint of the request round trip
                    long realTimeDifference = timeMillis - (System.currentTimeMillis() + this.startTime) / 2;
                    // Example: sent at 1000 ms, reply at 1200 ms and a server time of 1300 ms give
                    // 1300 - 1100 = 200, so the server runs 200 ms ahead.
                    GlobalPreferences.setLocalServerTimeDifference(realTimeDifference);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
