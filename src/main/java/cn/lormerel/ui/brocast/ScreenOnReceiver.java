/*
 * Listens for screen-on and screen-off broadcasts for the one account given at construction.
 * Screen-on triggers a remote conversation sync for that account, while screen-off is only logged.
 */
package cn.lormerel.ui.brocast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.framework.log.MLog;

/**
 *
 * Description: 锁屏广播收听者
 */
public class ScreenOnReceiver extends BroadcastReceiver {
    private Account mAccount;

    public ScreenOnReceiver(Account account) {
        mAccount = account;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_SCREEN_ON)) { //开屏
            MLog.d("LogCollector", ">>>SCREEN_ON>>>");
            // Each screen-on wraps the stored account in a new ChatAccount, so the sync always
            // targets the account passed to the constructor.
            ChatController.getInstance(context).syncRemoteConversationList(
                    new ChatAccount(context, mAccount), false);

        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) { //锁屏

            MLog.d("LogCollector", ">>>SCREEN_OFF>>>");
        }
    }
}
