package cn.lormerel.ares.ad;

import android.app.Application;
import android.os.Looper;

import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.stub.server.BackendServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The recommendation red dot follows the config the server hands out, until it is marked seen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdApiTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer().start(0);
        System.setProperty(ServerHost.PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerHost.PROPERTY);
        server.stop();
    }

    @Test
    public void newerUnexpiredConfigShowsTheRedDotUntilSeen() throws Exception {
        server.state().putScript("android_recommend",
                new JSONObject().put("version", 2).put("due_date", "2099-01-01 10:00").put("url", "http://127.0.0.1/recommend"));
        AdApi api = AdApi.getInstance(RuntimeEnvironment.getApplication(), ServerHost.of("https://adserver.example"));
        assertFalse(api.isRecommendRedDot());

        api.update();
        for (int i = 0; i < 200 && !api.isRecommendRedDot(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(api.isRecommendRedDot());

        api.setRecommendRedDot();
        assertFalse(api.isRecommendRedDot());
    }
}
