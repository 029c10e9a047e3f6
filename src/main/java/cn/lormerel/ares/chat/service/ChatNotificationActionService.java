/*
 * Started service that clears one account's chat notifications when the PendingIntent from
 * getCleanIntent fires. The intent carries the account uuid and CHAT_CLEAN_ACTION. onStartCommand
 * resolves the account through ChatAccountManager and calls ChatNotificationManager.reset on it.
 * onBind returns null, so the service cannot be bound.
 */
package cn.lormerel.ares.chat.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatNotificationManager;

public class ChatNotificationActionService extends Service {
    private static final String EXTRA_ACCOUNT_UUID = "account_uuid";

    private static final String CHAT_CLEAN_ACTION = "cn.lormerel.service.ChatNotificationActionService.CLEAN_ACTION";

    public static PendingIntent getCleanIntent(Context context, String accountUuid, int requestCode) {
        Intent intent = new Intent(context, ChatNotificationActionService.class);
        intent.putExtra(EXTRA_ACCOUNT_UUID, accountUuid);
        intent.setAction(CHAT_CLEAN_ACTION);
        // With FLAG_UPDATE_CURRENT, a matching existing PendingIntent for the same requestCode
        // gets its uuid extra replaced. Distinct request codes give each notification its own
        // PendingIntent.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String accountUuid = intent.getStringExtra(EXTRA_ACCOUNT_UUID);
        ChatAccount account = ChatAccountManager.getInstance(this).getAccountByUuid(accountUuid);
        String action = intent.getAction();
        // An unknown uuid, or an action other than CHAT_CLEAN_ACTION, makes the start a no-op.
        if (account != null) {
            if (CHAT_CLEAN_ACTION.equals(action)) {
                ChatNotificationManager.getInstance(this).reset(account);
            }
        }
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service to redeliver this intent; the clean is simply dropped.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
