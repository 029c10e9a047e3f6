/*
 * Checks PermissionsManager's request-and-callback flow. A request stays pending until
 * notifyPermissionsChange reports a result. That result then reaches the waiting
 * PermissionsResultAction as onGranted, or as onDenied with the permission name. A later result
 * for a request that was already answered is not delivered again.
 */
package cn.lormerel.ares.framework.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A permission asked for reaches the waiting action as granted or refused, once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionsManagerTest {

    @Test
    public void grantedOrDeniedOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> answers = new ArrayList<>();
        // Each callback is recorded as a string, so the order and number of answers compare as one
        // list.
        PermissionsResultAction record = new PermissionsResultAction() {
            @Override
            public void onGranted() {
                answers.add("granted");
            }

            @Override
            public void onDenied(String permission) {
                answers.add("denied " + permission);
            }
        };
        String[] camera = {Manifest.permission.CAMERA};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        PermissionsManager manager = PermissionsManager.getInstance();

        manager.requestPermissionsIfNecessaryForResult(activity, camera, record);
        // Camera is not granted in the test environment, so the request waits for a result instead
        // of answering at once.
        assertEquals(0, answers.size());
        manager.notifyPermissionsChange(camera, new int[]{granted});
        assertEquals("[granted]", answers.toString());

        answers.clear();
        manager.requestPermissionsIfNecessaryForResult(activity, camera, record);
        manager.notifyPermissionsChange(camera, new int[]{denied});
        // This grant comes after the action was already answered with a denial, and the assertion
        // expects it to be ignored.
        manager.notifyPermissionsChange(camera, new int[]{granted});
        assertEquals("[denied android.permission.CAMERA]", answers.toString());
    }
}
