/*
 * Process-wide holder for one push manager implementation, stored in a static field. getInstance
 * returns null until setInstance is called. Subclasses supply the Mi, UMeng and Huawei
 * registration logic.
 */
package cn.lormerel.ares.framework.push;

import android.app.Activity;

public abstract class BasePushManager {
    protected static BasePushManager mBasePushManager;
    protected static Activity sHuaweiPushHostActivity;

    public static synchronized BasePushManager getInstance() {
        return mBasePushManager;
    }

    public static synchronized BasePushManager setInstance(BasePushManager basePushManager) {
        mBasePushManager = basePushManager;
        return basePushManager;
    }

    public static synchronized void setsHuaweiPushHostActivity(Activity sHuaweiPushHostActivity) {
        BasePushManager.sHuaweiPushHostActivity = sHuaweiPushHostActivity;
    }

    public abstract void registerMiPush();

    public abstract void registerUMengPush();
    /**
     * Forwards to the abstract overload with the activity saved by setsHuaweiPushHostActivity,
     * which is null if that setter was never called.
     */
    public void huaweiApiConnect() {
        huaweiApiConnect(sHuaweiPushHostActivity);
    }

    public abstract void huaweiApiConnect(Activity activity);

}
