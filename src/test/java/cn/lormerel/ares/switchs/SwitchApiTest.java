/*
 * Checks that SwitchApi reports the OA-url switch as on by default and as off once update has read
 * the stub backend's android_switch script, in which switchOaUrl is false. The script is put on
 * the backend before the API is built, yet the first assertion still sees true, because the
 * server's value is only read by update.
 */
package cn.lormerel.ares.switchs;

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

/** The OA-url switch is on until the server's config turns it off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwitchApiTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void serverConfigTurnsTheSwitchOff() throws Exception {
        backend.state().putScript("android_switch", new JSONObject().put("switchOaUrl", false));
        SwitchApi api = SwitchApi.getInstance(RuntimeEnvironment.getApplication(), ServerHost.of("https://adserver.example"));
        assertTrue(api.isSwitchOaUrl());

        api.update();
        // The result of update arrives through main-looper work, so the looper is idled until the
        // switch reads off.
        BackendRule.idleMainUntil(() -> !api.isSwitchOaUrl());
        assertFalse(api.isSwitchOaUrl());
    }
}
