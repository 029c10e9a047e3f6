// Stand-in for the iFlytek usage statistics collector: events are dropped.
package com.iflytek.sunflower;

import android.content.Context;

public class FlowerCollector {

    public static void onEvent(Context context, String eventId) {
    }
}
