/*
 * Runs as a started service that takes one account and track id from its start intent and starts a
 * continuous location manager once. On each fix it writes the latitude and longitude to that
 * account. Stopping through stopOATrackService ends the service, and onDestroy then stops the
 * location manager. Binding is not supported.
 */
package cn.lormerel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.mars.xlog.Log;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.core.baidu.LocationInfo;
import cn.lormerel.ares.chat.core.baidu.LocationManager;

/**
 * 外勤轨迹: while an OA field track runs, follows the location in a cycle and keeps the latest
 * point on the account (Account.updateOATrackLatLon) for the workspace to report.
 */
public class OATrackService extends Service implements LocationManager.OnLocationReceivedListener {
    private static final String TAG = "OATrackService";
    public static final String EXTRA_ACCOUNT_UUID = "account_uuid";
    public static final String EXTRA_TRACK_ID = "track_id";

    private LocationManager mLocationManager;
    private Account mAccount;
    private String mTrackId;

    /**
     * The account is passed by its uuid and looked up again in onStartCommand.
     */
    public static void startOATrackService(Context context, String accountUuid, String trackId) {
        Intent intent = new Intent(context, OATrackService.class);
        intent.putExtra(EXTRA_ACCOUNT_UUID, accountUuid);
        intent.putExtra(EXTRA_TRACK_ID, trackId);
        context.startService(intent);
    }

    public static void stopOATrackService(Context context) {
        context.stopService(new Intent(context, OATrackService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent, the account and track id from an earlier start are kept.
        if (intent != null) {
            mAccount = AccountManager.getInstance(this).getAccount(intent.getStringExtra(EXTRA_ACCOUNT_UUID));
            mTrackId = intent.getStringExtra(EXTRA_TRACK_ID);
        }
        // Without a known account there is nowhere to write positions, so the service stops and
        // asks not to be restarted.
        if (mAccount == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start only replaces the account and track id; the location manager is created
        // and started once, so later fixes go to the newest account.
        if (mLocationManager == null) {
            mLocationManager = new LocationManager(this, true);
            mLocationManager.setOnLocationReceivedListener(this);
            mLocationManager.start();
        }
        Log.i(TAG, "track " + mTrackId + " started for " + mAccount.getEmail());
        // The system restarts a killed service with its last intent, so tracking resumes for the
        // same account.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onReceiveLocation(LocationInfo info) {
        // Null fixes are dropped.
        if (info != null && mAccount != null) {
            mAccount.updateOATrackLatLon(info.getLatitude(), info.getLongitude());
        }
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            // Stopping the manager before the service goes ends the location updates sent to this
            // listener.
            mLocationManager.stop();
            mLocationManager = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service is only started and stopped.
        return null;
    }
}
