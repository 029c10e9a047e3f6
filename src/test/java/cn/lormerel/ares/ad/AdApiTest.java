/*
 * Checks that AdApi shows the recommendation red dot only after fetching a newer, unexpired config
 * from the back-end replacement, and hides it again once the dot is marked seen.
 */
package cn.lormerel.ares.ad;

import android.app.Application;

import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.stub.server.BackendRule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The recommendation red dot follows the config the server hands out, until it is marked seen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdApiTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void newerUnexpiredConfigShowsTheRedDotUntilSeen() throws Exception {
        // Version 2 with a due date far in the future, so the config counts as newer and
        // unexpired.
        backend.state().putScript("android_recommend",
                new JSONObject().put("version", 2).put("due_date", "2099-01-01 10:00").put("url", "http://127.0.0.1/recommend"));
        AdApi api = AdApi.getInstance(RuntimeEnvironment.getApplication(), ServerHost.of("https://adserver.example"));
        // Before update nothing has been fetched, so there is no red dot.
        assertFalse(api.isRecommendRedDot());

        api.update();
        // update answers asynchronously, so the main looper is idled until the dot appears.
        BackendRule.idleMainUntil(() -> api.isRecommendRedDot());
        assertTrue(api.isRecommendRedDot());

        api.setRecommendRedDot();
        assertFalse(api.isRecommendRedDot());
    }
}
