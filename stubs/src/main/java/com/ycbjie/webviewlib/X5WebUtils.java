// Stand-in for the X5 (Tencent TBS) web view wrapper: its init does nothing.
package com.ycbjie.webviewlib;

import android.content.Context;

public class X5WebUtils {

    public static void init(Context context) {
    }
}
