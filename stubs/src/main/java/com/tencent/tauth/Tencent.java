<<<<<<< HEAD
<<<<<<< HEAD
// Stand-in for the QQ open SDK entry point: QQ is not available here, so sharing to it does nothing.
=======
// Stand-in for the QQ open SDK entry point: QQ sign-in and sharing are not available here.
>>>>>>> fwcore
=======
// Stand-in for the QQ open SDK entry point: QQ is not available here, so sharing to it does nothing.
>>>>>>> chat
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

<<<<<<< HEAD
<<<<<<< HEAD
    /** Nothing is shared and the listener is never called. */
    public void shareToQQ(Activity activity, Bundle params, Object listener) {
=======
    /**
     * Without QQ nothing is shared, and the listener hears nothing.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
>>>>>>> fwcore
=======
    /** Nothing is shared and the listener is never called. */
    public void shareToQQ(Activity activity, Bundle params, Object listener) {
>>>>>>> chat
    }
}
