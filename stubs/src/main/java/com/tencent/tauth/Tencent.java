// Stand-in for the QQ open SDK entry point: QQ is not available here, so sharing to it does nothing.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Nothing is shared and the listener is never called. */
    public void shareToQQ(Activity activity, Bundle params, Object listener) {
    }
}
