/*
 * Runs the upgrade flow as if in a fresh process, against a stub backend. freshProcess resets the
 * account and upgrade singletons, adds a default account, mounts external storage with room on it
 * and signs the installed package. release puts a package and a release entry on the backend and
 * registers the signature the device will read from the downloaded file. downloadAndInstall opens
 * the main screen, accepts the upgrade tip, runs the download service and returns the next started
 * activity, or null when none started. The tests cover the about page's manual check with no
 * release, an install after a good download, and a refusal when the MD5 differs.
 */
package cn.lormerel.ares.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.ui.activity.DispalyFragmentActivity;
import cn.lormerel.ui.activity.DisplayFragmentEnum;
import cn.lormerel.ui.activity.MainActivity;
import cn.lormerel.ui.activity.MainTab;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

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
        // 1000 blocks, all of them free and available, are enough room for the small test package.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // the installed package is signed, as a device's is
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b".getBytes(StandardCharsets.UTF_8))};
    }

    /** A package the test makes, served for download; the device reads its signature as given. */
    private String release(byte[] apk, String md5, String signer) throws Exception {
        // The stub backend serves the package bytes at this path, and the release's url points
        // there through the lormerel.server system property.
        backend.state().putObject("apps/lormerel-9.apk", apk);
        String url = System.getProperty("lormerel.server") + "/apps/lormerel-9.apk";
        // The md5 given here is what the downloaded bytes are checked against; the digest test
        // passes the digest of other bytes.
        backend.state().putRelease("lormerel", new JSONObject().put("code", 99999).put("version", "9.0").put("forced", 0)
                .put("url", url).put("type", "apk").put("md5", md5).put("update", "faster mail"));
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature(signer.getBytes(StandardCharsets.UTF_8))};
        // The archive info is registered at the path where the download is saved, so the signature
        // check reads signer; passing the same string as setUp makes the two signatures match.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                app.getExternalFilesDir(null) + File.separator + UpgradeManager.APK_FILE_NAME, archive);
        return url;
    }

    private static String md5(byte[] data) throws Exception {
        // Zero-padded to 32 hex digits, so a digest that starts with a zero byte still gives a
        // full-length string.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private Intent downloadAndInstall() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.actionNotifyMainForIntent(app, AccountManager.getInstance(app).getDefaultAccount().getUuid(), MainTab.MessageTAG)).setup().get();
        // The upgrade check runs when the main screen starts, and the tip appears as a started
        // activity once the backend has answered.
        BackendRule.idleMainUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent tip = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeTipActivity.class.getName(), tip.getComponent().getClassName());
        UpgradeTipActivity activity = Robolectric.buildActivity(UpgradeTipActivity.class, tip).setup().get();
        activity.findViewById(R.id.positiveButton).performClick();

        // Other services may have been started before it, so started services are skipped until
        // the upgrade service's intent is found.
        Intent download = shadowOf(app).getNextStartedService();
        while (download != null && !UpgradeService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(app).getNextStartedService();
        }
        assertEquals(UpgradeService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(UpgradeService.class, download).create().startCommand(0, 1);
        // Either an install activity starts or a toast reports a problem; callers tell these apart
        // by the returned intent, which is null after a refused download.
        BackendRule.idleMainUntil(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aManualCheckWithNoNewerReleaseSaysSo() throws Exception {
        // the about page's check
        DispalyFragmentActivity.showSimpleBack(app, DisplayFragmentEnum.SETTING_ABOUT, new Bundle());
        Robolectric.buildActivity(DispalyFragmentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()
                .findViewById(R.id.tv_about_check_upgrade).performClick();
        // With no release on the backend, the check ends with the already-newest toast.
        BackendRule.idleMainUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.already_newest_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMainScreenOffersTheReleaseWhichIsDownloadedCheckedAndInstalled() throws Exception {
        byte[] apk = "a package made by the test".getBytes(StandardCharsets.UTF_8);
        release(apk, md5(apk), "0a0b");

        Intent install = downloadAndInstall();
        // The installer is opened with ACTION_VIEW and the package archive MIME type.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aDownloadWhoseDigestDiffersIsRefusedAndDeleted() throws Exception {
        byte[] apk = "a package made by the test".getBytes(StandardCharsets.UTF_8);
        // The release's digest is of other bytes, so the downloaded package fails the MD5 check.
        release(apk, md5("another package".getBytes(StandardCharsets.UTF_8)), "0a0b");

        assertEquals(null, downloadAndInstall());
        assertEquals(app.getString(R.string.md5_error_warning), ShadowToast.getTextOfLatestToast());
        // The refused file is also deleted from the external files directory.
        assertFalse(new File(app.getExternalFilesDir(null), UpgradeManager.APK_FILE_NAME).exists());
    }
}
