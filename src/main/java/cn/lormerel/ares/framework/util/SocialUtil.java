/*
 * Holds one shared Tencent SDK instance, created at class load with the application object.
 */
package cn.lormerel.ares.framework.util;

import cn.lormerel.ares.framework.LormeRelApplication;

import com.tencent.tauth.Tencent;

public class SocialUtil {
    public static Tencent sTencent = Tencent.createInstance("YOUR_QQ_APP_ID", LormeRelApplication.getInstance());
}
