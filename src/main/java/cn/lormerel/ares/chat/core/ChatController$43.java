/*
 * Handles the result of the user-auth check. A parsed DeviceInfo with a non-null device id stores
 * its user id, device id and the current time in GlobalPreferences. Then, whenever any user id is
 * stored, the controller runs createHideAccount and subscribUserTopics, notifies the callback, and
 * requests the email list and server time. A failure only logs and calls onFailed.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.chat.callback.CheckUserAuthCallback;
import cn.lormerel.ares.chat.http.base.OkBaseParser;
import cn.lormerel.ares.chat.http.base.OkCallback;
import cn.lormerel.ares.chat.model.DeviceInfo;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

class ChatController$43 extends OkCallback<DeviceInfo> {
    final ChatController chatController;
    final CheckUserAuthCallback checkUserAuthCallback;

    ChatController$43(ChatController chatController, OkBaseParser parser, CheckUserAuthCallback checkUserAuthCallback) {
        super(parser);
        this.chatController = chatController;
        this.checkUserAuthCallback = checkUserAuthCallback;
    }

    public void onSuccess(int httpResponseCode, DeviceInfo deviceInfoBean) {
        MLog.i("LogCollector", ">>>finish check user auth success.>>>");
        // A null bean or null device id leaves the stored preferences untouched, so a user id
        // saved earlier still drives the steps below.
        if (!(deviceInfoBean == null || deviceInfoBean.getDevice_id() == null)) {
            GlobalPreferences.setUserId(deviceInfoBean.get_id());
            GlobalPreferences.setUserDevice(deviceInfoBean.getDevice_id());
            GlobalPreferences.setLastCheckAuthTime(System.currentTimeMillis());
        }
        String userId = GlobalPreferences.getUserId();
        // With no stored user id, success triggers no follow-up and the callback's onSuccess is
        // not called.
        if (userId != null) {
            this.chatController.createHideAccount();
            this.chatController.subscribUserTopics();
            if (this.checkUserAuthCallback != null) {
                this.checkUserAuthCallback.onSuccess();
            }
            this.chatController.getEmailList();
            this.chatController.getServerSystemTime();
        }
    }

    public void onFailure(Throwable throwable, int httpResponseCode, String errorMessage) {
        MLog.e("LogCollector", ">>>finish check user auth failed.>>>" + throwable);
        if (this.checkUserAuthCallback != null) {
            this.checkUserAuthCallback.onFailed();
        }
    }
}
