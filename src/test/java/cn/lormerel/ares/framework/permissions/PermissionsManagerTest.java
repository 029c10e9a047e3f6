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

/** A request is granted only when every permission is, and refused at the first refusal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionsManagerTest {

    @Test
    public void grantedAfterAllDeniedAtFirstRefusal() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> answers = new ArrayList<>();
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
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        PermissionsManager manager = PermissionsManager.getInstance();

        manager.requestPermissionsIfNecessaryForResult(activity, both, record);
        manager.notifyPermissionsChange(new String[]{Manifest.permission.CAMERA}, new int[]{granted});
        assertEquals(0, answers.size());
        manager.notifyPermissionsChange(new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{granted});
        assertEquals("[granted]", answers.toString());

        answers.clear();
        manager.requestPermissionsIfNecessaryForResult(activity, both, record);
        manager.notifyPermissionsChange(both, new int[]{denied, granted});
        manager.notifyPermissionsChange(both, new int[]{granted, granted});
        assertEquals("[denied android.permission.CAMERA]", answers.toString());
    }
}
