/*
 * Tracks the screen's on/off state for the whole process through a receiver that lives exactly as
 * long as the service. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package cn.lormerel.ares.chat.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Long-running chat service, started with action cn.lormerel.ACTION.PENDING once MQTT is set up. While it runs it
 * keeps screenOn up to date, which ChatNotificationManager reads to decide whether to notify.
 */
public class PendingService extends Service {

    /**
     * Static and preset to true, so readers see the screen as on before the service is first
     * created. After the service stops, the last value stays.
     */
    public static boolean screenOn = true;

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn = false;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With no PowerManager available, the screen counts as on.
        screenOn = powerManager == null || powerManager.isScreenOn();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: if the system kills the process it recreates the service, possibly with a null
        // intent. That is harmless here, since the intent is ignored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mScreenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
