/*
 * Registers the device for push on three services (the Huawei HMS client, the mipush library
 * through MIPushManager, and UMeng's PushAgent) and keeps each service's token in
 * GlobalPreferences. getInstance creates one shared instance and hands it to BasePushManager. When
 * a token arrives, updatePushToken stores it, and if it replaced an older non-empty token, it asks
 * ChatController to delete that old token for every shown account. The Huawei path needs
 * initHuaweiApiClient before huaweiApiConnect: a successful connection requests a token, and some
 * suspensions schedule a reconnect five seconds later. UMeng custom messages are rebroadcast
 * inside the app to a receiver registered under a permission.
 */
package cn.lormerel.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.app.Manifest;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.push.BasePushManager;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.push.receiver.UMengPushReceiver;
import cn.lormerel.ui.activity.MainActivity;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.lib_push.mi.MIPushManager;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class PushManager extends BasePushManager implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {

    private Context mContext;

    private Timer mTimer;

    private PowerManager.WakeLock mWakeLock;

    private static PushManager instance;

    private HuaweiConnectionFailedListener mHuaweiConnectionFailedListener;

    private HuaweiApiClient mHuaweiApiClient;


    /**
     * This only creates the shared instance; no push service is registered here.
     */
    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. Only the context from
     * the first call is kept, and contexts passed later are ignored.
     */
    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
            BasePushManager.setInstance(instance);
        }
        return instance;
    }

    public PushManager(Context context) {
        this.mContext = context;
    }


    /** 更新pushtoken */
    public void updatePushToken(String type, String token) {
        // The type must be hwpush, mipush or umpush; any other type changes nothing.
        // StringUtils.equals treats two nulls as equal, so a null token compared with a stored
        // null does not count as a change.
        boolean token_changed = false;
        String old_token = "";
        if (StringUtils.equals(type, "hwpush")) {
            if (! StringUtils.equals(token, GlobalPreferences.getHuaweiPushToken())){
                token_changed = true;
                old_token = GlobalPreferences.getHuaweiPushToken();
                GlobalPreferences.setHuaweiPushToken(token);
            }
        }else if (StringUtils.equals(type, "mipush")){
            if (! StringUtils.equals(token, GlobalPreferences.getMiPushToken())){
                token_changed = true;
                old_token = GlobalPreferences.getMiPushToken();
                GlobalPreferences.setMiPushToken(token);
            }
        }else if (StringUtils.equals(type, "umpush")){
            if (! StringUtils.equals(token, GlobalPreferences.getUMengPushToken())){
                token_changed = true;
                old_token = GlobalPreferences.getUMengPushToken();
                GlobalPreferences.setUmengPushToken(token);
            }
        }

        // A first token, where the old value is empty, is only saved. Only a real replacement
        // triggers cleanup on the server. For example, if the stored umpush token is A and B
        // arrives, B is saved and deletePush(account, "umpush", A) runs once for each shown
        // account.
        if (token_changed && !StringUtils.isEmpty(old_token)){
            List<Account> accounts = AccountManager.getInstance(LormeRelApplication.getInstance()).getShowAccounts();
            ChatController cc = ChatController.getInstance(LormeRelApplication.getInstance());
            for (Account account : accounts) {
                cc.deletePush(account, type, old_token);
            }
        }
    }



    @Override
    public void registerMiPush() {
        MIPushManager.getInstance(mContext).registerPush();
    }

    @Override
    public void registerUMengPush() {
        // Only the main process registers the receiver for the rebroadcast action, but
        // registration with PushAgent below runs in every process that calls this.
        if (SystemTool.inMainProcess_Pro(LormeRelApplication.getInstance())) {
            final UMengPushReceiver uMengPushReceiver = new UMengPushReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.umeng.message.action.UPDATE_MSG_STATUS");
            // Only senders holding the app's own signature permission reach the receiver.
            mContext.registerReceiver(uMengPushReceiver, filter, Manifest.permission.MIPUSH_RECEIVE, null);
        }

        //注册推送服务
        try {
            // On success the callback stores the token, reports it through ChatController.addPush,
            // and only then installs the custom message handler. Custom messages therefore go
            // through messageHandler only after a successful registration in this process.
            PushAgent.getInstance(mContext).register(new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) {
                    //注册成功会返回device token
                    Log.i("pushdebug", "umeng_deviceToken ==>> " + deviceToken);
                    PushManager.getInstance(mContext).updatePushToken("umpush", deviceToken);
                    ChatController.getInstance(MainActivity.sInstance).addPush("umpush", deviceToken);
                    setUMengMessageHandler();
                    com.tencent.mars.xlog.Log.i("PushManager", "UmengPushToken ==>> " + deviceToken);
                }

                @Override
                public void onFailure(String s, String s1) {
                    com.umeng.socialize.utils.Log.i("pushdebug", "umeng_deviceToken 注册失败。。");
                }
            });
        }catch (VerifyError e){
            com.tencent.mars.xlog.Log.i("PushManager", "umeng register  VerifyError");
        }
    }

    UmengMessageHandler messageHandler = new UmengMessageHandler() {
        @Override
        public void dealWithCustomMessage(final Context context, final UMessage msg) {
            // The work is posted to the main looper, so tracking and the broadcast run on the UI
            // thread whichever thread the library calls from.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // The flag is fixed at true, so every custom message is recorded as a click.
                    boolean isClickOrDismissed = true;
                    if (isClickOrDismissed) {
                        //自定义消息的点击统计
                        UTrack.getInstance(mContext).trackMsgClick(msg);
                    } else {
                        //自定义消息的忽略统计
                        UTrack.getInstance(mContext).trackMsgDismissed(msg);
                    }

                    // The custom payload is rebroadcast under the action the receiver registered
                    // for, within this app and under its signature permission.
                    Intent intent = new Intent("com.umeng.message.action.UPDATE_MSG_STATUS");
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("MSG", msg.custom);
                    mContext.sendBroadcast(intent, Manifest.permission.MIPUSH_RECEIVE);

                }
            });
        }

    };

    /** 设置友盟自定义消息处理 */
    private void setUMengMessageHandler() {
        PushAgent.getInstance(mContext).setMessageHandler(messageHandler);
    }

    public void initHuaweiApiClient(MainActivity mainActivity) {
        // The timer and wake lock created here are used later by onConnectionSuspended, so this
        // must run before any suspension is reported. The client is built against the given
        // activity and reports to this object's connection and failure callbacks.
        mTimer = new Timer();
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HuaweiApiClient");

        mHuaweiApiClient = new HuaweiApiClient.Builder(mainActivity)
                .addApi(HuaweiPush.PUSH_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }


    /**
     * 连接华为推送服务
     */
    @Override
    public void huaweiApiConnect(Activity activity) {
        // A connection is tried only when the stored OS is HUAWEI and both the client and the
        // activity exist. Exceptions from connect are logged, not rethrown.
        if (GlobalPreferences.getOS() == GlobalPreferences.System.HUAWEI) {
            if (mHuaweiApiClient != null && activity != null){
                try {
                    mHuaweiApiClient.connect(activity);
                }catch (Exception e){
                    com.tencent.mars.xlog.Log.i("xxx","push连接华为服务器异常,e="+e.toString());
                }
            }
        }
    }

    /**
     * 华为推送服务反连接
     */
    public void huaweiApiDisconnect() {
        if (mHuaweiApiClient != null)
            mHuaweiApiClient.disconnect();
    }

    /**
     * 是否已经连接上华为推送服务
     */
    public boolean isHuaweiApiConnected() {
        return mHuaweiApiClient == null ? false : mHuaweiApiClient.isConnected();
    }

    /**
     * 华为推送服务是否正在连接
     */
    public boolean isHuaweiApiConnecting() {
        return mHuaweiApiClient == null ? false : mHuaweiApiClient.isConnecting();
    }

    @Override
    public void onConnected() {
        // Each successful connection, including a reconnect after suspension, requests the push
        // token again.
        getHuaweiPushToken();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // If no listener has been set, connection failures are dropped without any other handling.
        if (mHuaweiConnectionFailedListener != null) {
            mHuaweiConnectionFailedListener.onHuaweiConnectionFailed(connectionResult);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only causes 1 and 2 lead to a reconnect; other causes are ignored. The wake lock is
        // acquired with a 10 ms timeout, and after 5000 ms the timer calls huaweiApiConnect with
        // MainActivity.sInstance and releases the lock if it is still held.
        if (cause == 1 || cause == 2) {
            mWakeLock.acquire(10);

            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    huaweiApiConnect(MainActivity.sInstance);
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                }
            }, 5000);
        }
    }


    private void getHuaweiPushToken() {
        // Nothing is requested while disconnected. The blocking await runs on a new thread so the
        // caller's thread, here the connection callback, is not held. The awaited result is not
        // read in this method, and failures are only logged.
        if (this.isHuaweiApiConnected()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(mHuaweiApiClient);
                        tokenResult.await();
                    } catch (Exception e) {
                        Log.e("PushManager", "PushManager.getHuaweiPushToken() failed", e);
                    }
                }
            }.start();
        }
    }

    public void getState() {
        new Thread() {
            @Override
            public void run() {
                // Each call starts a new thread and passes mHuaweiApiClient as it stands, so
                // initHuaweiApiClient must have run before this is useful.
                HuaweiPush.HuaweiPushApi.getPushState(mHuaweiApiClient);
            }
        }.start();
    }


    public void setHuaweiConnectionFailedListener(HuaweiConnectionFailedListener huaweiConnectionFailedListener) {
        this.mHuaweiConnectionFailedListener = huaweiConnectionFailedListener;
    }


    /**
     * Registered through setHuaweiConnectionFailedListener and called from onConnectionFailed with
     * the ConnectionResult from the library.
     */
    public interface HuaweiConnectionFailedListener {
        void onHuaweiConnectionFailed(ConnectionResult connectionResult);
    }


    /** 解绑所有平台推送 */
    public void unbindAllPlatformPush(final String email){
        /** 删除服务器上的设备 */
        ChatController.getInstance(LormeRelApplication.getInstance()).deletePush(email, "mipush", MIPushManager.getInstance(LormeRelApplication.getInstance()).getRegId());
        // The mipush and umpush deletions are sent for this email with whatever IDs the two
        // libraries currently return. The hwpush deletion is sent only when a Huawei token is
        // stored.
        ChatController.getInstance(LormeRelApplication.getInstance()).deletePush(email, "umpush", PushAgent.getInstance(LormeRelApplication.getInstance()).getRegistrationId());
        if (! cn.lormerel.ares.framework.util.StringUtils.isEmpty(GlobalPreferences.getHuaweiPushToken())){
            ChatController.getInstance(LormeRelApplication.getInstance()).deletePush(email, "hwpush",  GlobalPreferences.getHuaweiPushToken());
        }
    }
}
