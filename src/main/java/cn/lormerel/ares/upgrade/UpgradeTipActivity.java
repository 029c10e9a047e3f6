/*
 * Shows an upgrade prompt as a dialog-style activity whose layout and behavior are chosen by the
 * mode extra of the launching intent, read together with the upgrade info extra. onCreate
 * dispatches to one init method per mode. Each init method wires buttons to the UpgradeManager
 * singleton, which can install a downloaded APK, open the upgrade web page, start the upgrade
 * service, save the "don't prompt again" choice or relaunch this activity in the in-app download
 * mode. The in-app download mode starts UpgradeDownloader and mirrors its callbacks into a
 * progress bar. Back presses are ignored while the upgrade info marks the upgrade as forced.
 */
package cn.lormerel.ares.upgrade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

/**
 * 对话框形式的升级提示
 */
public class UpgradeTipActivity extends Activity {
    /**
     * Intent extra keys: the mode and upgrade info are read as Serializable, the prompt flag as a
     * boolean defaulting to false, and the APK path as a string.
     */
    public static final String INTENT_EXTRA_MODE           = "intent_extra_mode";
    public static final String INTENT_EXTRA_UPGRADE_INFO   = "intent_extra_upgrade_info";
    public static final String INTENT_EXTRA_SHOW_PROMPT_SETTING   = "intent_extra_show_prompt_setting";
    public static final String INTENT_EXTRA_DOWNLOADED_APK_PATH   = "intent_extra_downloaded_apk_path";

    //各种状态下的布局
    private TextView mUpgradeInfoTextView;

    private ProgressBar mProgressBar;

    /**
     * Fields down to mNUNotPromptCheckBox are set only by initNormalUpgrade.
     */
    private Button mNUSureButton;
    private Button mNUCancelButton;
    private boolean mNUShowPromptSetting;
    private LinearLayout mNUPromptSettingLayout;
    private CheckBox     mNUNotPromptCheckBox;

    /**
     * Set only by initForceUpgrade.
     */
    private Button mFUSureButton;

    /**
     * Set by initInnerDownloading; mDLDownloadedApkPath stays null until the download reports it
     * has finished.
     */
    private Button mDLInstallButton;
    private LinearLayout mDLInstallLinearLayout;
    private String       mDLDownloadedApkPath;

    /**
     * Set only by initReadyInstall.
     */
    private TextView       mRIUpdateInfo;
    private Button         mRISureButton;
    private Button         mRIDelayButton;
    private String         mDownloadedApkPath;


    private MODE mMode;
    private UpgradeInfo mUpgradeInfo;
    private UpgradeManager mUpgradeManager;

    /**
     * Each value maps to exactly one layout and one init method in onCreate.
     */
    public enum MODE {
        READY_TO_INSTALL,
        NORMAL_UPGRADE_HINT,
        FORCE_UPGRADE_HINT,
        INNER_DOWNLOADING
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A missing mode finishes the activity before any layout is set, so no init method runs.
        mMode = (MODE) getIntent().getSerializableExtra(INTENT_EXTRA_MODE);
        // Every mode's init reads from this info, so callers pass it with each mode; onBackPressed
        // is the only place that tolerates null.
        mUpgradeInfo = (UpgradeInfo) getIntent().getSerializableExtra(INTENT_EXTRA_UPGRADE_INFO);

        if (mMode == null) {
            finish();
        } else {
            switch (mMode) {
                case READY_TO_INSTALL:
                    setContentView(R.layout.activity_upgrade_ready);
                    initReadyInstall();
                    break;
                case NORMAL_UPGRADE_HINT:
                    setContentView(R.layout.activity_upgrade_tip);
                    initNormalUpgrade();
                    break;
                case FORCE_UPGRADE_HINT:
                    setContentView(R.layout.activity_upgrade_force_tip);
                    initForceUpgrade();
                    break;
                case INNER_DOWNLOADING:
                    setContentView(R.layout.activity_upgrade_inner_download);
                    initInnerDownloading();
                    break;
                default:
                    finish();
            }

            // Fetched after the init method returns; it is used only inside the listeners and
            // callbacks those methods register, never during init itself.
            mUpgradeManager = UpgradeManager.getInstance();
        }
    }

    /**
     * 更新下载完毕，准备安装
     */
    private void initReadyInstall() {
        // The path is passed unchanged to installApk when the positive button is pressed.
        mDownloadedApkPath = getIntent().getStringExtra(INTENT_EXTRA_DOWNLOADED_APK_PATH);

        mRISureButton = (Button) findViewById(R.id.positiveButton);
        mRIDelayButton = (Button) findViewById(R.id.negativeButton);

        mRIUpdateInfo = (TextView) findViewById(R.id.message);
        mRIUpdateInfo.setText(mUpgradeInfo.getmDescription());

        // Installs, then closes the dialog; the delay button below closes it without saving
        // anything.
        mRISureButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mUpgradeManager.installApk(mDownloadedApkPath);
                finish();
            }
        });

        mRIDelayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 普通更新提醒
     */
    private void initNormalUpgrade() {
        // Defaults to false, so the "don't prompt again" row stays hidden unless the caller asks
        // for it.
        mNUShowPromptSetting = getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_PROMPT_SETTING, false);

        mUpgradeInfoTextView = (TextView) findViewById(R.id.textivew_upgrade_info);
        mNUSureButton = (Button) findViewById(R.id.positiveButton);
        mNUCancelButton = (Button) findViewById(R.id.negativeButton);

        mNUNotPromptCheckBox = (CheckBox) findViewById(R.id.cb_not_notice_again);
        mNUPromptSettingLayout = (LinearLayout) findViewById(R.id.linearlayout_prompt_setting);
        mNUPromptSettingLayout.setVisibility(mNUShowPromptSetting ? View.VISIBLE : View.GONE);

        mUpgradeInfoTextView.setText(mUpgradeInfo.getmDescription());

        mNUSureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // THIRD_PART_PAGE opens the upgrade web page and INNER starts the upgrade service
                // with the info's URL; any other approach value matches no case and the dialog
                // stays open.
                switch (mUpgradeInfo.getApproach()) {
                    case THIRD_PART_PAGE:
                        mUpgradeManager.forceStartUpgradeWebView(mUpgradeInfo);
                        finish();
                        break;
                    case INNER:
                        mUpgradeManager.startUpgradeService(mUpgradeInfo.getmUrl(), mUpgradeInfo, true);
                        finish();
                        break;
                }
            }
        });

        mNUCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state is saved against this upgrade's version only when the setting
                // row was shown; otherwise cancel just closes.
                if (mNUShowPromptSetting) {
                    boolean notPromptSetting = mNUNotPromptCheckBox.isChecked();

                    mUpgradeManager.saveNotPromptSetting(notPromptSetting, mUpgradeInfo.getmVersion());
                }

                finish();
            }
        });
    }

    /**
     * 应用内下载
     */
    private void initInnerDownloading(){
        mProgressBar = (ProgressBar) findViewById(R.id.progress_inner_download);
        // The bar starts at 0 of 100 before any download callback arrives.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        mDLInstallButton = (Button) findViewById(R.id.button_insatll);
        mDLInstallButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Until onDownLoadFinish stores the path, pressing install does nothing.
                if (StringUtils.isNotEmpty(mDLDownloadedApkPath)) {
                    mUpgradeManager.installApk(mDLDownloadedApkPath);
                }
            }
        });

        mDLInstallLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_insatll);
        // The install row stays hidden until the download finishes.
        mDLInstallLinearLayout.setVisibility(View.GONE);

        // The download starts as soon as this mode is set up, with no button press needed.
        UpgradeDownloader.getInstance().launchDonwload(mUpgradeInfo.getmUrl(), new UpgradeDownloader.DownloadListener() {
            @Override
            public void onDownLoadStart(String downloadedApkPath) {
                mProgressBar.setMax(100);
                // On start the bar shows 2 of 100 before the first progress report.
                mProgressBar.setProgress(2);
            }

            @Override
            public void onProgressUpdate(int total, int curProgress) {
                // The max is replaced with total on every update, so curProgress is drawn as a
                // share of it: 512 of 2048 fills a quarter of the bar.
                mProgressBar.setMax(total);
                mProgressBar.setProgress(curProgress);
            }

            @Override
            public void onDownLoadFinish(String apkFilePath) {
                mProgressBar.setMax(100);
                mProgressBar.setProgress(100);

                // The visibility change is posted to the UI thread; the progress bar calls above
                // are not wrapped this way.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDLInstallLinearLayout.setVisibility(View.VISIBLE);
                    }
                });


                // Stored so the install button can run the install again after the automatic
                // attempt below.
                mDLDownloadedApkPath = apkFilePath;
                mUpgradeManager.installApk(apkFilePath);
            }

            @Override
            public void onDownLoadError(String downloadedApkPath) {
                // An error only shows a toast on the UI thread; the progress bar keeps its last
                // value and nothing retries.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(UpgradeTipActivity.this,
                                getString(R.string.download_exception_warning),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * 强制升级
     */
    private void initForceUpgrade() {
        // No cancel button is wired in this mode, and while the upgrade is forced, back is ignored
        // as well.
        mFUSureButton = (Button) findViewById(R.id.positiveButton);
        mFUSureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mUpgradeInfo.getApproach()) {
                    case THIRD_PART_PAGE:
                        mUpgradeManager.forceStartUpgradeWebView(mUpgradeInfo);
                        finish();
                        break;
                    case INNER:
                        // For INNER, this activity is relaunched through the manager in
                        // INNER_DOWNLOADING mode instead of the service being started directly,
                        // and the current instance closes.
                        mUpgradeManager.forceStartTipActivity(MODE.INNER_DOWNLOADING, mUpgradeInfo);
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back works when the info is absent or the upgrade is not forced; for a forced upgrade
        // the press is dropped.
        if (mUpgradeInfo == null || !mUpgradeInfo.isForceUpgrade()) {
            super.onBackPressed();
        }
    }
}
