/*
 * Receives broadcasts without acting on them, since onReceive has an empty body.
 */
package cn.lormerel.ares.framework.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChangeStatusColorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
