package cn.lormerel.stub.server;

import cn.lormerel.ares.chat.http.Command;
import cn.lormerel.ares.chat.http.HttpUrlUtil;
import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the back-end replacement for one test on the loopback port that the build's
 * "lormerel.server" names (a free port picked once when no build set it), so that API classes
 * which build their URLs once per class load reach it. Also gives the app's HTTP client a plain
 * start, as the application's start does.
 */
public class BackendRule extends ExternalResource {

    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        String url = System.getProperty(ServerHost.PROPERTY);
        server = new BackendServer().start(url == null ? 0 : Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        System.setProperty(ServerHost.PROPERTY, server.url());
        OkHttpUtils.initClient(new OkHttpClient());
    }

    @Override
    protected void after() {
        server.stop();
    }

    public BackendState state() {
        return server.state();
    }

    /** Registers this device at /user/auth and keeps its credentials as the app does; gives the user id. */
    public String authorizeDevice(String secret) throws Exception {
        JSONObject user = post(HttpUrlUtil.getUrl(Command.USER_AUTH), "p", secret).getJSONObject("user");
        GlobalPreferences.init(RuntimeEnvironment.getApplication());
        GlobalPreferences.setUserDevice(user.getString("device_id"));
        GlobalPreferences.setUserDevicePwd(secret);
        return user.getString("_id");
    }

    /** Posts a form to the URL and reads the JSON reply. */
    public static JSONObject post(String url, String... keysAndValues) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.add(keysAndValues[i], keysAndValues[i + 1]);
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Runs the main looper, where replies are delivered, until the condition holds or 5 s pass. */
    public static void idleMainUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
