/*
 * On a boot-completed intent, gets the ChatController instance and calls reConnect(1L). Any other
 * action fetches the instance and does nothing more.
 */
package cn.lormerel.ares.chat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.lormerel.ares.chat.core.ChatController;

public class BootBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ChatController chatController = ChatController.getInstance(context);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            chatController.reConnect(1L);
        }
    }
}
