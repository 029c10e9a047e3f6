// The program's start: the host's part that an Android device would do, under Robolectric, which only runs
// inside its JUnit runner. It starts the back-end replacement and the chat broker on loopback, points the app
// at them, boots the app from its manifest (Application, then the LAUNCHER activity, then each screen it goes
// on to), prints the screen it reaches and writes a PNG of it.
package cn.lormerel.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.stub.server.BackendServer;
import cn.lormerel.stub.server.ChatBroker;

public class AppStart {

    static final File SCREEN_PNG = new File("target/start-screen.png");

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer().start(0);
        ChatBroker broker = new ChatBroker().start(backend.state(), 0);
        System.setProperty(ServerHost.PROPERTY, backend.url());
        System.setProperty(ServerHost.BROKER_PROPERTY, "127.0.0.1:" + broker.port());
        Result result = JUnitCore.runClasses(Boot.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        broker.stop();
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class Boot {

        /** The storage is mounted before the application is made, as on a device. */
        @Test
        public void boot() throws Exception {
            mountStorage();
            show(launch(RuntimeEnvironment.getApplication()));
        }

    }

    /**
     * Does what the device and its user do at a start: mounts the external storage (which the host has
     * not), gives the installed package a signature (the package name's bytes stand for a signing
     * certificate), grants the permissions the manifest asks for, starts the LAUNCHER activity and each
     * screen it goes on to, and returns the last one. MqttService is bound for real
     * (robolectric.bindRealServices, set by the build).
     */
    public static Activity launch(Application app) throws Exception {
        mountStorage();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        Shadows.shadowOf(app).grantPermissions(permissions);
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(app.getPackageName().getBytes(StandardCharsets.UTF_8))};
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // Each screen may start the next one after a delay or a server's answer.
        for (int hop = 0; intent != null && hop < 8; hop++) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            intent = nextStarted(app, screen, 8);
        }
        return screen;
    }

    /** A device's external storage is mounted before the application starts. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static Intent nextStarted(Application app, Activity screen, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                next = Shadows.shadowOf(app).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                return next;
            }
            if (screen.isFinishing()) {
                return null;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREEN_PNG.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(SCREEN_PNG)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + SCREEN_PNG.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
