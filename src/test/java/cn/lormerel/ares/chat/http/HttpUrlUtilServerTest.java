package cn.lormerel.ares.chat.http;

import android.app.Application;

import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.stub.server.BackendServer;

import static org.junit.Assert.assertEquals;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Device credentials from /user/auth, reached through the URLs HttpUrlUtil builds, gate the next request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUrlUtilServerTest {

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

    private static JSONObject post(Command command, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        Request request = new Request.Builder().url(HttpUrlUtil.getUrl(command)).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    @Test
    public void authGivesDeviceCredentialsThatTheNextRequestCarries() throws Exception {
        JSONObject user = post(Command.USER_AUTH, "p", "secret").getJSONObject("user");
        String device = user.getString("device_id");

        assertEquals(1, post(Command.USER_EMAILS, "d", device, "p", "secret").getInt("result"));
        assertEquals(1001, post(Command.USER_EMAILS, "d", device, "p", "guess").getInt("code"));
        assertEquals(1002, post(Command.USER_AUTH, "d", device, "p", "guess").getInt("code"));
        assertEquals(user.getString("_id"), post(Command.USER_AUTH, "d", device, "p", "secret").getJSONObject("user").getString("_id"));
    }
}
