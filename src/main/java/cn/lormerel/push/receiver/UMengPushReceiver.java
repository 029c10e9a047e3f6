package cn.lormerel.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mars.xlog.Log;

/**
 * Receives the umeng push broadcasts that PushManager registers it for and logs them; the
 * messages themselves are shown by the push SDK's own notification handler.
 */
public class UMengPushReceiver extends BroadcastReceiver {
    private static final String TAG = "UMengPushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "umeng push: " + intent.getAction());
    }
}
