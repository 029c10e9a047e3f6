// Stand-in for the QQ open SDK entry point: QQ sign-in and sharing are not available here.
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

    /**
     * Without QQ nothing is shared, and the listener hears nothing.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
    }
}
