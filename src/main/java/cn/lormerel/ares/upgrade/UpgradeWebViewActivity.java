/*
 * A swipe-back activity that loads the upgrade info's URL into an UpgradeWebView and registers
 * itself as that view's callback target. When a link is clicked, the view calls validUrl to test
 * it as a download link; if it is one, the view calls startDownloadService. That method starts the
 * manager's upgrade service unless the downloader reports that a download is already running.
 */
package cn.lormerel.ares.upgrade;

import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;

public class UpgradeWebViewActivity extends BaseSwipeBackActivity {
    public static final String INTENT_EXTRA_UPGRADE_INFO   = "intent_extra_upgrade_info";

    private UpgradeWebView mUpgradeWebView;

    private UpgradeInfo mUpgradeInfo;
    private UpgradeManager mUpgradeManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_upgrade_webview);
        setSwipeBack();

        mUpgradeInfo = (UpgradeInfo) getIntent().getSerializableExtra(INTENT_EXTRA_UPGRADE_INFO);

        mUpgradeWebView = (UpgradeWebView) findViewById(R.id.webview_upgrade);

        mUpgradeWebView.loadUrl(mUpgradeInfo.getmUrl());
        // Clicked links call back into this activity, and those calls use mUpgradeManager, which
        // is assigned just below.
        mUpgradeWebView.setmUpgradeWebViewActivity(this);

        mUpgradeManager = UpgradeManager.getInstance();
    }

    //开始下载
    public void startDownloadService(String downloadUrl) {
        // A second download is refused with a toast while one is still running.
        if (UpgradeDownloader.getInstance().isDownloading()) {
            Toast.makeText(this, getString(R.string.now_downloading_upgrade), Toast.LENGTH_SHORT).show();
        } else {
            mUpgradeManager.startUpgradeService(downloadUrl, mUpgradeInfo, true);
        }
    }

    //检查URL是否为有效的下载链接
    public boolean validUrl(String url) {
        // The manager decides what counts as a download link.
        return mUpgradeManager.validDownloadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // A forced upgrade ignores back, so the page can only be left another way.
        if (!mUpgradeInfo.isForceUpgrade()) {
            super.onBackPressed();
        }
    }

    public UpgradeInfo getmUpgradeInfo() {
        return mUpgradeInfo;
    }

    /**
     * Replaces the info used by later download starts and by back handling.
     */
    public void setmUpgradeInfo(UpgradeInfo mUpgradeInfo) {
        this.mUpgradeInfo = mUpgradeInfo;
    }
}
