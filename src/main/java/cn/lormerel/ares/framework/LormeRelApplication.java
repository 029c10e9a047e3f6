package cn.lormerel.ares.framework;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.alibaba.sdk.android.oss.OSSClient;
import com.tencent.tinker.entry.DefaultApplicationLike;

/**
 * Framework base of the application delegate that Tinker creates. It gives library modules
 * process-wide access to the Android application, the OSS client and the pending WebView file
 * chooser callbacks.
 */
public abstract class LormeRelApplication extends DefaultApplicationLike {

    /**
     * The Android application; the subclass sets it in onCreate().
     */
    protected static Application sInstance;

    /**
     * The Aliyun OSS client; the subclass creates it.
     */
    protected static OSSClient mOSSClient;

    /**
     * File chooser callbacks of a WebView, kept until the picked file comes back.
     */
    public static ValueCallback<Uri> uploadUri;
    public static ValueCallback<Uri[]> uploadUris;

    public LormeRelApplication(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                               long applicationStartElapsedTime, long applicationStartMillisTime,
                               Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
                applicationStartMillisTime, tinkerResultIntent);
    }

    public static Application getInstance() {
        return sInstance;
    }

    public static OSSClient getOSSClient() {
        return mOSSClient;
    }

    /**
     * Whether the application finished its start-up work.
     */
    public abstract boolean initedComplete();
}
