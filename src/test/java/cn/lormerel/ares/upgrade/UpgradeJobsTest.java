package cn.lormerel.ares.upgrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.stub.server.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Upgrade jobs: the check at the main screen's start, the tip, the download and the checks before install. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Application app;

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.forget(AccountManager.class, "instance", UpgradeManager.class, "sInstance",
                UpgradeDownloader.class, "sInstance");
        app = RuntimeEnvironment.getApplication();
        Account account = new Account(app, "up@example.com");
        AccountManager.getInstance(app).addAccount(account);
        AccountManager.getInstance(app).setDefaultAccount(account);
        // a device with a mounted card with room on it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // the installed package is signed, as a device's is
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b".getBytes(StandardCharsets.UTF_8))};
    }

    @Test
    public void u1AManualCheckWithNoNewerReleaseSaysSo() throws Exception {
        UpgradeManager.getInstance().manualCheck();
        BackendRule.idleMainUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.already_newest_version), ShadowToast.getTextOfLatestToast());
    }

}
