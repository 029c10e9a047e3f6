/*
 * Launch screen that requests storage and phone-state permissions, starts account checks, then
 * waits before opening the main screen or the account selection screen. The wait is chosen from a
 * start-page config cached in GlobalPreferences by the previous launch: a countdown is used only
 * if that config's resources are already downloaded, the current time is inside its window and its
 * per-version show limit is not reached. Otherwise there is a one-second delay. Each launch also
 * fetches a fresh config and downloads its resources for the next launch. State is shared through
 * the cached JSON string, a SharedPreferences file of show counts keyed by version, files in the
 * welcome directory named from version and index, and recLen, which the countdown timer and the
 * skip button both change.
 */
package cn.lormerel.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import cn.lormerel.AppHelper;
import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.app.BuildConfig;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.contact.utils.StringUtil;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.glide.OkHttpDownLoader;
import cn.lormerel.ares.framework.log.XlogApi;
import cn.lormerel.ares.framework.permissions.PermissionsManager;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.Md5Utils;
import cn.lormerel.ares.framework.util.PathUtil;
import cn.lormerel.ares.framework.util.PermissionsUtil;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.http.Protocol;

import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * The integer "mode" from the config is used as an ordinal: 0 is SINGLE_IMAGE, 1 is
     * MULTIPLE_IMAGE. Only SINGLE_IMAGE gets a countdown.
     */
    enum StartPageModol {
        SINGLE_IMAGE, MULTIPLE_IMAGE

    }

    /**
     * Private prefs file holding show counts. Each key is the prefix plus the version string, so
     * version 3 counts under prefix + "3".
     */
    private static final String SHAREDPREFERENCE_FILE_CONFIG_START_PAGE_SHOW_TIME = "SHAREDPREFERENCE_FILE_CONFIG_START_PAGE_SHOW_TIME";
    private static final String SHAREDPREFERENCE_KEY_CONFIG_START_PAGE_SHOW_TIME_PREFIX = "SHAREDPREFERENCE_KEY_CONFIG_START_PAGE_SHOW_TIME_PREFIX";

    private final int REQUEST_CODE_PERMISSION = 100;

    /**
     * Used only for postDelayed on the main thread. handleMessage adds no behaviour of its own.
     */
    private MyHandler mMyHandler = new MyHandler();
    /**
     * In seconds; normalDelay multiplies it by 1000.
     */
    private final int MIM_STAY_DURATION = 1;   //最小停留周期
    /** 校验用户权限的轮询时间：一天 **/
    private final long CHECK_USER_AUTH_DURATION = 24 * 60 * 60 * 1000;

    private ChatController mChatController;
    private Button timeBt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When an instance is launched on top of a running task instead of at its root, it closes
        // at once and does no startup work.
        if(!isTaskRoot()){
            finish();
            return;
        }

        setContentView(R.layout.activity_welcom);

        initView();
        initData();
        setListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left (back) before its delay or countdown ends opens no next screen.
        mMyHandler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runtime permission checks exist only from API 23. Older devices go straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            // Any missing permission is requested, and the flow continues in
            // onRequestPermissionsResult. Otherwise it proceeds now.
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[]{}), REQUEST_CODE_PERMISSION);
            } else {
                pendingToNext();
            }
        } else {
            pendingToNext();
        }
    }

    protected boolean isHaveSdcardPermissions() {
        return PermissionsManager.getInstance().hasPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1001, the flow continues only if storage permission is now held.
        // Otherwise the screen stays as it is.
        if (requestCode == 1001) {
            if (isHaveSdcardPermissions()) {
                ToastUtil.showToast(this, getString(R.string.have_sdcard_permissions));
                pendingToNext();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void initView() {
        timeBt = (Button) findViewById(R.id.bt_time);
        timeBt.getBackground().setAlpha(122);
    }

    public void initData() {
        // The start-page state below is separate from this account setup, which only triggers
        // controller calls.
        clearOldPush();
        mChatController = ChatController.getInstance(this);
        AccountManager accountManager = AccountManager.getInstance(this);
        List<Account> accounts = accountManager.getAccounts();
        int removeEnabled = 0;
        Account deleteAccount = null;
        if(accounts != null && accounts.size() > 0){
            boolean needRemoveAccount = false;
            if(needRemoveAccount && removeEnabled != 0){
                accountManager.deleteAccount(deleteAccount);
                mChatController.checkUserAuth(null);
            }
        }

        //判断是否需要【重新】校验账号
        if(StringUtils.isEmpty(GlobalPreferences.getUserDevice()) ||
                System.currentTimeMillis() - GlobalPreferences.getLastCheckAuthTime() > CHECK_USER_AUTH_DURATION){
            //为了获取用户权限，需要校验账号
            mChatController.checkUserAuth(null);
        }else {
            //不需要校验，获取所有邮箱
            mChatController.getEmailList();

            //获取服务器时间戳
            mChatController.getServerSystemTime();
        }

        //由于可能发消息离开app等原因，消息发送中状态需要重置为发送失败状态（即红点标记）
        mChatController.updatChatMessageSending2failSendState();
    }

    public void setListener() {
        timeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting recLen to 0 makes the next timer tick drop it to -1, which ends the
                // countdown. Skipping therefore takes effect within one second.
                recLen = 0;
            }
        });
    }


    private boolean isPendingToNext = false;

    /**
     * 此方法中判断准备跳转
     */
    private void pendingToNext() {
        // Once the next screen is scheduled, a return to this screen (or from the settings) schedules nothing more.
        if (isPendingToNext) {
            return;
        }
        isPendingToNext = true;
        // The log is started only once per process.
        if (!XlogApi.isStarted) {
            XlogApi.startXlog(this, BuildConfig.DEBUG);
        }
        // The decision uses the config cached by the previous launch. getStartPageInfo then
        // refreshes that cache asynchronously for the next launch.
        setStartPage(canShowConfigStartPage());
        getStartPageInfo();
    }

    private boolean canShowConfigStartPage() {
        // All three conditions must hold. Any missing or unparseable cache makes at least one of
        // them false.
        return isStartPageDownloaded() &&
                isShowBetweenTime() &&
                !reachShowLimitTimes();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Access is refused only when storage is missing. A denied READ_PHONE_STATE alone
                // still proceeds, via isHaveSdcardPermissions.
                boolean isAllGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                    }
                }
                if (isAllGranted) {
                    pendingToNext();
                } else {
                    if (isHaveSdcardPermissions()) { //如果有sd卡权限直接进入
                        pendingToNext();
                    } else {
                        PermissionsUtil.showAskSdcardPermissionsDialog(this,
                                null, true);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void getStartPageInfo() {
        // Sends the cached config version (0 when there is none) and the app version code.
        Protocol.getInstance().getStartPage(getStartPageVersion(),
                SystemTool.getAppVersionCode(this), new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject startPageJson = new JSONObject(response);
                    // On success with data, the whole response is cached and its resources
                    // downloaded. Null data clears the cache, so later launches use the normal
                    // delay. On failure, the cached config is downloaded again if its files are
                    // incomplete.
                    if (startPageJson.optInt("result") == 1) {
                        if (!startPageJson.isNull("data")) {
                            GlobalPreferences.setStartPage(response);
                            dowmloadStartPage(startPageJson);
                        } else {
                            GlobalPreferences.setStartPage("");
                        }
                    } else {//失败时check是否需要下载
                        if (!isStartPageDownloaded()) {
                            String lastTimePage = GlobalPreferences.getStartPage();
                            if (!StringUtil.isEmpty(lastTimePage)) {
                                dowmloadStartPage(new JSONObject(lastTimePage));
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns 0 when nothing is cached or the cache cannot be parsed.
     */
    private int getStartPageVersion() {
        int version = 0;
        String lastTimePage = GlobalPreferences.getStartPage();
        if (!StringUtil.isEmpty(lastTimePage)) {
            try {
                JSONObject jsonObject = new JSONObject(lastTimePage);
                version = jsonObject.getJSONObject("data").optInt("version");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    private boolean reachShowLimitTimes() {
        // Defaults to reached, so a missing or unparseable config blocks the start page.
        boolean isReach = true;

        int configShowTimes = -1;
        String version = null;
        int localShowTime = 0;
        try {
            String lastTimePage = GlobalPreferences.getStartPage();
            JSONObject jsonObject = new JSONObject(lastTimePage);
            JSONObject dataJSONObject = jsonObject.getJSONObject("data");
            version = dataJSONObject.optString("version");
            configShowTimes = dataJSONObject.optInt("times", 0);
        } catch (Exception e) {
        }

        if (configShowTimes == -1 || org.apache.commons.lang3.StringUtils.isEmpty(version)) {
            return true;
        }

        localShowTime = getStartPageShowTime(version);
        // A times value of 0 means unlimited. With times 3: a local count of 2 gives false, so the
        // page may show, and a count of 3 gives true.
        if (configShowTimes == 0) {//不限制次数
            isReach = false;
        } else {
            if (localShowTime < configShowTimes) {
                isReach = false;
            }
        }

        return isReach;
    }

    /**
     * Returns 0 for a version that has never been shown.
     */
    private int getStartPageShowTime(String version) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHAREDPREFERENCE_FILE_CONFIG_START_PAGE_SHOW_TIME, Context.MODE_PRIVATE);
        int showTimes = sharedPreferences.getInt(SHAREDPREFERENCE_KEY_CONFIG_START_PAGE_SHOW_TIME_PREFIX + version, 0);
        return showTimes;
    }

    private void setStartPageShowTime(String version, int nowShowTime) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHAREDPREFERENCE_FILE_CONFIG_START_PAGE_SHOW_TIME, Context.MODE_PRIVATE); //私有数据
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        editor.putInt(SHAREDPREFERENCE_KEY_CONFIG_START_PAGE_SHOW_TIME_PREFIX + version, nowShowTime);
        // commit writes synchronously before the countdown starts.
        editor.commit();
    }

    /**
     * The start and end values are compared with currentTimeMillis, and 0 leaves that side open.
     * For example, start 0 and end 0 means always; start 100 and end 0 means any time after 100.
     * Both bounds are exclusive, and a parse failure gives false.
     */
    private boolean isShowBetweenTime() {
        boolean isBetween = false;

        String lastTimePage = GlobalPreferences.getStartPage();
        if (!StringUtil.isEmpty(lastTimePage)) {
            try {
                JSONObject jsonObject = new JSONObject(lastTimePage);
                JSONObject dataJSONObject = jsonObject.getJSONObject("data");

                long startTime = dataJSONObject.optLong("start");
                long endTime = dataJSONObject.optLong("end");
                long nowTime = System.currentTimeMillis();

                if (startTime == 0 && endTime == 0) {
                    isBetween = true;
                } else if (startTime < nowTime && nowTime < endTime) {
                    isBetween = true;
                } else if (startTime < nowTime && endTime == 0) {
                    isBetween = true;
                } else if (startTime == 0 && nowTime < endTime) {
                    isBetween = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isBetween;
    }

    /**
     * True only when the number of existing files named getStartPageFileName(version, i) in the
     * welcome directory equals the length of resources. An empty resources array therefore counts
     * as downloaded.
     */
    private synchronized boolean isStartPageDownloaded() {
        boolean isExist = false;
        String lastTimePage = GlobalPreferences.getStartPage();
        if (!StringUtil.isEmpty(lastTimePage)) {
            try {
                JSONObject jsonObject = new JSONObject(lastTimePage);
                JSONObject dataJSONObject = jsonObject.getJSONObject("data");
                JSONArray resourcesJSONArray = dataJSONObject.getJSONArray("resources");
                int version = dataJSONObject.optInt("version");
                int existsCount = 0;
                for (int i = 0; i < resourcesJSONArray.length(); i++) {
                    JSONArray resJSONArray = resourcesJSONArray.optJSONArray(i);//同时下载的数组
                    if (resJSONArray != null) {
                        File file = new File(PathUtil.getInstance().getWelComeDir(this) + getStartPageFileName(version, i));
                        if (file.exists()) {
                            existsCount++;
                        }
                    }
                }
                if (existsCount == resourcesJSONArray.length()) {
                    isExist = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isExist;
    }

    /**
     * Starts one asynchronous download per resources entry, using the first URL of an inner array.
     * The file is saved under the same version and index name that isStartPageDownloaded checks.
     */
    private void dowmloadStartPage(JSONObject startPageJson) {
        try {
            JSONObject dataJSONObject = startPageJson.getJSONObject("data");
            JSONArray resourcesJSONArray = dataJSONObject.getJSONArray("resources");
            int version = dataJSONObject.optInt("version");
            for (int i = 0; i < resourcesJSONArray.length(); i++) {
                JSONArray resJSONArray = resourcesJSONArray.optJSONArray(i);//同时下载的数组
                if (resJSONArray != null) {
                    String startPageUrl = resJSONArray.optString(0);//默认一次下载一个
                    if (startPageUrl == null) {
                        startPageUrl = "";
                    }
                    OkHttpDownLoader.downAsynFile(startPageUrl,
                            PathUtil.getInstance().getWelComeDir(this),
                            getStartPageFileName(version, i));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is an MD5 of the version and index, so version 5 at index 0 becomes md5("5_0").
     */
    private String getStartPageFileName(int version, int count) {
        return Md5Utils.getMd5(version + "_" + count);
    }

    /**
     * A countdown happens only when enable is 1 and mode is SINGLE_IMAGE. A delay of 0 becomes 1
     * second, and skip 1 shows the skip button. Every other path, including a JSON error, falls
     * back to normalDelay.
     */
    private void setStartPage(boolean canShowStartPage) {
        if (canShowStartPage) {
            String lastTimePage = GlobalPreferences.getStartPage();
            if (!StringUtil.isEmpty(lastTimePage)) {
                try {
                    JSONObject jsonObject = new JSONObject(lastTimePage);
                    JSONObject dataJSONObject = jsonObject.getJSONObject("data");
                    dataJSONObject.optJSONArray("resources");
                    int version = dataJSONObject.optInt("version");
                    if (dataJSONObject.optInt("enable") == 1) {//是否启用闪屏
                        switch (StartPageModol.values()[dataJSONObject.optInt("mode")]) {
                            case SINGLE_IMAGE://单张图片
                                int delayTime = 1;//延时时间
                                if (dataJSONObject.optInt("delay") == 0) {
                                    delayTime = 1;
                                } else {
                                    delayTime = dataJSONObject.optInt("delay");
                                }

                                // The count is raised when the page is scheduled, so
                                // reachShowLimitTimes sees it on the next launch.
                                int nowShowTimes = getStartPageShowTime("" + version);
                                nowShowTimes += 1;
                                setStartPageShowTime("" + version, nowShowTimes);

                                int skip = dataJSONObject.optInt("skip");
                                startPageDelay(((skip == 1) ? true : false), delayTime);

                                break;
                            default:
                                normalDelay(MIM_STAY_DURATION);
                                break;
                        }
                    } else {
                        normalDelay(MIM_STAY_DURATION);
                    }

                } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                    // A mode this version does not know takes the normal delay too.
                    normalDelay(MIM_STAY_DURATION);
                }
            } else {
                normalDelay(MIM_STAY_DURATION);
            }
        } else {
            normalDelay(MIM_STAY_DURATION);
        }
    }

    //普通延时
    private void normalDelay(int delayS) {
        // Converts seconds to milliseconds and navigates once the delay ends.
        mMyHandler.postDelayed(() -> actionJoin(), delayS * 1000);
    }

    /**
     * Written by the timer task, on the UI thread through runOnUiThread, and by the skip button.
     * Both run on the main thread.
     */
    private long recLen = 1;

    private Timer timer;


    /**
     * The first tick comes after 1s and then one every second. With delayS 3, recLen goes 2, 1, 0,
     * -1, and the screen leaves at -1, about 4 seconds in. The timer is cancelled at that point, or
     * when the screen is destroyed first.
     */
    private void startPageDelay(final boolean isShow, int delayS) {
        if (isShow) {
            timeBt.setVisibility(View.VISIBLE);
        }
        recLen = delayS;
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                runOnUiThread(() -> {
                    recLen--;
                    if (isShow) {
                        timeBt.setText("跳过 " + recLen);
                    }
                    if (recLen < 0) {
                        timer.cancel();
                        if (isShow) {
                            timeBt.setVisibility(View.GONE);
                        }
                        actionJoin();
                    }
                });
            }
        };
        timer.schedule(task, 1000, 1000);
    }

    /**
     * 跳转到下一个界面
     */
    private void actionJoin() {
        // Opens the main screen when a default account exists, otherwise account selection. finish
        // removes the launch screen from the back stack.
        Account account = AppHelper.isHaveDefalutAccount(WelcomeActivity.this);   //是不是有默认的邮箱账号
        if (account != null) {
            MainActivity.actionMain(this, false);
        } else {
            BaseActionManager.getInstance().actionSelectEmailActivity(WelcomeActivity.this);
        }
        finish();
    }

    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    private void clearOldPush(){
        // Runs only above that app version code and until the preference records that the old push
        // data was cleared.
        if(SystemTool.getAppVersionCode(this) > 30315 && !GlobalPreferences.isClearOldPushSuccess()){
            ChatController.getInstance(this).clearOldPush();
        }
    }
}
