/*
 * Sends account requests through Protocol to a MockWebServer and checks both what goes over the
 * wire and how the reply comes back. OkHttpUtils is pointed at the server before each test. The
 * callback records each delivered reply or error message and the thread it ran on, and
 * awaitDelivery drives the main looper until something arrives. Each test therefore asserts the
 * request first, then the delivery.
 */
package cn.lormerel.ares.account.http;

import android.app.Application;
import android.os.Looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.lormerel.ares.framework.http.LoopbackClient;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Account requests through OkHttpUtils: what is posted, and that the reply reaches the callback on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolTest {

    /**
     * As a JUnit rule, the server is started before each test and shut down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * Holds replies and error texts in delivery order; it is a list so that a second, unexpected
     * delivery would show up in the asserted string.
     */
    private final List<String> delivered = new ArrayList<>();
    /**
     * The thread the last callback ran on, which the tests compare with the main looper's thread.
     */
    private Thread deliveredOn;

    private final StringCallback callback = new StringCallback() {
        @Override
        public void onError(Call call, Exception e, int id) {
            delivered.add("error: " + e.getMessage());
            deliveredOn = Thread.currentThread();
        }

        @Override
        public void onResponse(String response, int id) {
            delivered.add(response);
            deliveredOn = Thread.currentThread();
        }
    };

    @Before
    public void sendRequestsToTheLocalServer() {
        OkHttpUtils.initClient(LoopbackClient.to(server));
    }

    /**
     * Replaces the client bound to the mock server with a new default OkHttpClient.
     */
    @After
    public void leaveNoRedirectBehind() {
        OkHttpUtils.initClient(new OkHttpClient());
    }

    /** Later tests get the default client back, not one bound to this test's closed server. */
    @After
    public void forgetTheLocalServer() {
        OkHttpUtils.initClient(null);
    }

    /** Idles the main looper until the background call has handed its result over. */
    private void awaitDelivery() throws InterruptedException {
        // Sets a ten-second deadline; the loop also ends as soon as any reply or error has been
        // recorded.
        long end = System.currentTimeMillis() + 10000;
        while (delivered.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Callbacks posted to the main looper run only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void avatarGoesAsMultipartFileAndTheReplyArrivesOnTheMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"result\":0}"));
        File icon = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // The file contents are plain text so they can be found in the multipart body exactly as
        // written.
        Files.write(icon.toPath(), "PNGDATA".getBytes(StandardCharsets.UTF_8));

        Protocol.getInstance().setUserAvatar("a@b.example", icon, callback);

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/user/set_profile", request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        // Field e carries the email address.
        assertTrue(body, body.contains("name=\"e\"") && body.contains("a@b.example"));
        // The file goes as part av, under its own file name.
        assertTrue(body, body.contains("name=\"av\"; filename=\"me.png\"") && body.contains("PNGDATA"));
        awaitDelivery();
        assertEquals("[{\"result\":0}]", delivered.toString());
        assertSame(Looper.getMainLooper().getThread(), deliveredOn);
    }

    @Test
    public void serverErrorGoesToOnError() throws Exception {
        // A 500 status goes to onError even though the body is well-formed.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"result\":0}"));

        Protocol.getInstance().getUserInfo("a@b.example", callback);

        // The form body is URL-encoded, so "@" appears as %40.
        assertEquals("email=a%40b.example", formField(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8(), "email"));
        awaitDelivery();
        assertEquals("[error: request failed, response's code is : 500]", delivered.toString());
        assertSame(Looper.getMainLooper().getThread(), deliveredOn);
    }

    /**
     * Returns the first "name=value" pair in an &-separated form whose key is name, or null when
     * none matches.
     */
    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair;
            }
        }
        return null;
    }
}
