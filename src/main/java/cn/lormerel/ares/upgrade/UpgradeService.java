/*
 * Android Service that passes the URL from its start intent to UpgradeDownloader, together with
 * one of two listeners. With the notification flag set, it shows a progress notification and calls
 * UpgradeManager.installApk when the file is ready. Without the flag, it downloads silently and
 * then opens UpgradeTipActivity in READY_TO_INSTALL mode with the saved UpgradeInfo. In every case
 * the service stops itself after the download finishes or fails.
 */
package cn.lormerel.ares.upgrade;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

/**
 * 版本更新服务类，负责下载升级文件并显示下载进度
 *
 */
public class UpgradeService extends Service {
    private Handler mHandler;
    private String mDownloadUrl;

    /**
     * These keys are shared with UpgradeManager.startUpgradeService, which writes the extras.
     */
    public static final String INTENT_EXTRA_DOWNLOAD_URL = "intent_extra_download_url";

    public static final String INTENT_EXTRA_UPGRADE_INFO = "intent_extra_upgrade_info";

    public static final String INTENT_EXTRA_DO_NOTIFICATION = "intent_extra_notification";

    private static final String NotificationChannelId = "lormerel_upgrade_notification_channel_id";

    private static final String NotificationChannelName = "lormerel_upgrade_notification_channel_name";

    private static final int UPGRADE_NOTIFICATION_ID = 10666;

    private NotificationManager mNotificationManager;
    private Notification mNotif;

    private UpgradeManager mUpgradeManager;

    private UpgradeInfo mUpgradeInfo;
    private boolean mDoNotification;

    private UpgradeDownloader.DownloadListener mNotifyDownloadListener;

    private UpgradeDownloader.DownloadListener mSilenceDownloadListener;

    /**
     * Fraction from 0 to 1 last shown in the notification. Only the notifying listener resets it
     * to 0, after finish or error.
     */
    float mLastPercent = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        mUpgradeManager = UpgradeManager.getInstance();
        initNotification();
        mNotifyDownloadListener = new UpgradeDownloader.DownloadListener() {
            @Override
            public void onDownLoadStart(String filePath) {
                // Shows the bar at 2 of 100 as soon as the download starts, before any real
                // progress arrives.
                updateNotification(100, 2);
            }

            @Override
            public void onProgressUpdate(final int total, final int curProgress) {
                // Updates only in steps of at least 5%. For example, from 0, 30 of 1000 gives 0.03
                // and is skipped, while 60 of 1000 gives 0.06 and updates.
                float p = curProgress * 1.0f / total;
                // 进度变化不足5%时不更新通知。
                if (p - mLastPercent < 0.05) {
                    return;
                }
                mLastPercent = p;

                // Posted to the Handler created in onCreate, which runs on the service's main
                // thread, so the notification is updated there.
                mHandler.post(new Runnable() {
                    public void run() {
                        updateNotification(total, curProgress);
                    }
                });
            }

            @Override
            public void onDownLoadFinish(final String apkFilePath) {

                mHandler.post(new Runnable() {
                    public void run() {
                        mNotificationManager.cancel(UPGRADE_NOTIFICATION_ID);
                        mLastPercent = 0;
                        // installApk verifies the MD5 and signature before launching the
                        // installer, and deletes the file if either check fails.
                        mUpgradeManager.installApk(apkFilePath);
                        UpgradeService.this.stopSelf();
                    }
                });


            }

            @Override
            public void onDownLoadError(String msg) {
                // Like the finish callback, this goes through the Handler, so it runs after any
                // progress updates already queued there.
                mHandler.post(new Runnable() {
                    public void run() {
                        mNotificationManager.cancel(UPGRADE_NOTIFICATION_ID);
                        mLastPercent = 0;
                        UpgradeService.this.stopSelf();
                    }
                });


            }
        };

        mSilenceDownloadListener = new UpgradeDownloader.DownloadListener() {

            @Override
            public void onDownLoadStart(String apkFilePath) {

            }

            @Override
            public void onProgressUpdate(int total, int curProgress) {

            }

            @Override
            public void onDownLoadFinish(final String apkFilePath) {

                // The silent path does not install; it hands the path and the saved UpgradeInfo to
                // the tip activity, which lets the user decide.
                mHandler.post(new Runnable() {
                    public void run() {
                        UpgradeService.this.stopSelf();
                        mUpgradeManager.forceStartTipActivity(UpgradeTipActivity.MODE.READY_TO_INSTALL,
                                apkFilePath, mUpgradeInfo);
                    }
                });


            }

            @Override
            public void onDownLoadError(String msg) {
                UpgradeService.this.stopSelf();

            }
        };

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Extras are read on each start command, so a second start replaces the URL, info and
            // flag held by this service.
            mDownloadUrl = (String) intent.getSerializableExtra(INTENT_EXTRA_DOWNLOAD_URL);
            mUpgradeInfo = (UpgradeInfo) intent.getSerializableExtra(INTENT_EXTRA_UPGRADE_INFO);
            mDoNotification = intent.getBooleanExtra(INTENT_EXTRA_DO_NOTIFICATION, false);
            if (mDoNotification) {
                UpgradeDownloader.getInstance().launchDonwload(mDownloadUrl, mNotifyDownloadListener);
            } else {
                UpgradeDownloader.getInstance().launchDonwload(mDownloadUrl, mSilenceDownloadListener);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service, so
        // the download is not resumed.
        return START_NOT_STICKY;
    }

    private void updateNotification(int totalSize, int current) {
        // The bar's maximum is totalSize, so progress is shown as current out of totalSize.
        mNotif.contentView.setProgressBar(R.id.download_pb, totalSize, current, false);
        Intent clickIntent = new Intent();
        clickIntent.setPackage(this.getPackageName());
        // FLAG_CANCEL_CURRENT replaces the previous PendingIntent on every update.
        PendingIntent pIntent = PendingIntent
                .getService(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mNotif.contentIntent = pIntent;
        // Reusing the same id updates the existing notification instead of adding a new one.
        mNotificationManager.notify(UPGRADE_NOTIFICATION_ID, mNotif);
    }

    private void initNotification() {
        // Android O and later require a notification channel, so those versions build the
        // notification through Notification.Builder with a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationAction26();
        } else {
            initNotificationAction();
        }

    }

    private void initNotificationAction() {
        Intent clickIntent = new Intent();
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, clickIntent, 0);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotif = new Notification();
        mNotif.icon = R.drawable.icon_notification_mail_small;
        mNotif.tickerText = getResources().getString(R.string.now_downloading_upgrade);
        mNotif.contentView = new RemoteViews(getPackageName(), R.layout.notification_upgrade);
        mNotif.contentIntent = pIntent;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void initNotificationAction26() {
        Intent clickIntent = new Intent();
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, clickIntent, 0);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a duplicate, so running this in
        // each onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(NotificationChannelId, NotificationChannelName,
                NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(channel);

        mNotif = new Notification.Builder(this).setChannelId(NotificationChannelId)
                .setSmallIcon(R.drawable.icon_notification_mail_small)
                .setTicker(getResources().getString(R.string.now_downloading_upgrade))
                .setCustomContentView(new RemoteViews(getPackageName(), R.layout.notification_upgrade))
                .setContentIntent(pIntent).build();
    }
}
