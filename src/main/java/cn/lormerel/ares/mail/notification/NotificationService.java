/*
 * Clears mail notifications when the user dismisses them. getCleanIntent builds a service
 * PendingIntent that carries the account uuid, and MailNotificationManager sets it as the
 * notification's delete intent. onHandleIntent then finds that account and resets both its pending
 * mail list and its notification.
 */
package cn.lormerel.ares.mail.notification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;

public class NotificationService extends IntentService {

    private static String name = NotificationService.class.getSimpleName();
    private static final String MAIL_CLEAN_ACTION = "cn.lormerel.ares.mail.notification.NotificationService.CLEAN_ACTION";
    private static final String EXTRA_ACCOUNT_UUID = "account_uuid";

    public NotificationService() {
        super(name);
    }


    public static PendingIntent getCleanIntent(Context context, String accountUid , int requestCode) {
        Intent i = new Intent(context, NotificationService.class);
        i.putExtra(EXTRA_ACCOUNT_UUID, accountUid);
        i.setAction(MAIL_CLEAN_ACTION);
        // The request code keeps each account's intent separate, and FLAG_UPDATE_CURRENT refreshes
        // the uuid extra on an existing intent.
        return PendingIntent.getService(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();
        // Any other action is ignored, as are uuids that no longer match an account.
        if (MAIL_CLEAN_ACTION.equals(action)) {
            Account account = AccountManager.getInstance(this).getAccount(intent.getStringExtra(EXTRA_ACCOUNT_UUID));
            if (account != null) {
                MailNotificationManager.getInstance(this).reset(account);
            }
        }

    }
}
