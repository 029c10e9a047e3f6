/*
 * Registers this device's push token with ChatController for exactly one channel, chosen by the OS
 * that GlobalPreferences reports. HUAWEI is checked first, then MI, and every other OS falls back
 * to the PushAgent registration id. When the token is empty, the call instead asks BasePushManager
 * to connect or register for that channel and adds nothing to the controller.
 */
package cn.lormerel.ares.chat.push;

import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.push.BasePushManager;
import cn.lormerel.ares.framework.util.StringUtils;

import com.lib_push.mi.MIPushManager;
import com.tencent.mars.xlog.Log;
import com.umeng.message.PushAgent;

public class PushHelper {
    /**
     * Channel identifiers passed as the first argument of ChatController.addPush alongside the
     * matching token.
     */
    public static final String PUSH_TYPE_UMENG = "umpush";
    public static final String PUSH_TYPE_HUAWEI = "hwpush";
    public static final String PUSH_TYPE_MI = "mipush";

    /**
     * Static synchronized, so concurrent callers run the check-then-add or register sequence one
     * after another.
     */
    public static synchronized void addAppPush() {
        ChatController controller = ChatController.getInstance(LormeRelApplication.getInstance());
        if (GlobalPreferences.getOS() == GlobalPreferences.System.HUAWEI) {
            String HuaweiPushToken = GlobalPreferences.getHuaweiPushToken();
            Log.i("PushHelper", "HuaweiPushToken ==>> " + HuaweiPushToken);
            // The HUAWEI token is read from stored preferences rather than asked of an SDK, unlike
            // the other two branches.
            if (!StringUtils.isEmpty(HuaweiPushToken)) {
                controller.addPush(PUSH_TYPE_HUAWEI, HuaweiPushToken);
            } else {
                // No token yet, so an API connection is started instead; no token is sent to the
                // controller on this call.
                BasePushManager.getInstance().huaweiApiConnect();
            }
        } else if (GlobalPreferences.getOS() == GlobalPreferences.System.MI) {
            String MiPushToken = MIPushManager.getInstance(LormeRelApplication.getInstance()).getRegId();
            Log.i("PushHelper", "MiPushToken ==>> " + MiPushToken);
            if (!StringUtils.isEmpty(MiPushToken)) {
                controller.addPush(PUSH_TYPE_MI, MiPushToken);
            } else {
                BasePushManager.getInstance().registerMiPush();
            }
        } else {
            // Any OS value other than HUAWEI or MI, including unrecognised ones, takes this
            // branch.
            String UmengPushToken = PushAgent.getInstance(LormeRelApplication.getInstance()).getRegistrationId();
            Log.i("PushHelper", "UmengPushToken ==>> " + UmengPushToken);
            if (!StringUtils.isEmpty(UmengPushToken)) {
                controller.addPush(PUSH_TYPE_UMENG, UmengPushToken);
            } else {
                BasePushManager.getInstance().registerUMengPush();
            }
        }
    }
}
