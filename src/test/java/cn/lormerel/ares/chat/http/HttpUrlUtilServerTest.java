package cn.lormerel.ares.chat.http;

import android.app.Application;

import cn.lormerel.stub.server.BackendRule;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Device credentials from /user/auth, reached through the URLs HttpUrlUtil builds, gate the next request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUrlUtilServerTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void authGivesDeviceCredentialsThatTheNextRequestCarries() throws Exception {
        JSONObject user = BackendRule.post(HttpUrlUtil.getUrl(Command.USER_AUTH), "p", "secret").getJSONObject("user");
        String device = user.getString("device_id");

        assertEquals(1, BackendRule.post(HttpUrlUtil.getUrl(Command.USER_EMAILS), "d", device, "p", "secret").getInt("result"));
        assertEquals(1001, BackendRule.post(HttpUrlUtil.getUrl(Command.USER_EMAILS), "d", device, "p", "guess").getInt("code"));
        assertEquals(1002, BackendRule.post(HttpUrlUtil.getUrl(Command.USER_AUTH), "d", device, "p", "guess").getInt("code"));
        assertEquals(user.getString("_id"), BackendRule.post(HttpUrlUtil.getUrl(Command.USER_AUTH), "d", device, "p", "secret").getJSONObject("user").getString("_id"));
    }
}
