/*
 * Tests UpgradeApi.fetchUpgradeInfo against a MockWebServer, with OkHttpUtils pointed at it before
 * each test and reset to a plain client after each one. Two replies are queued in order: the first
 * answers the normal check and holds only a version, and the second answers the gray-update
 * request and holds full properties. The test checks that the info comes from the second reply. It
 * then takes both recorded requests in the order they were sent and checks their paths and form
 * fields.
 */
package cn.lormerel.ares.upgrade;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.lormerel.ares.framework.http.LoopbackClient;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The upgrade check: form posts through OkHttpUtils, and the gray channel when the normal reply is incomplete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeApiTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Before
    public void sendRequestsToTheLocalServer() {
        // Requests are sent to the local mock server so that the queued replies answer them.
        OkHttpUtils.initClient(LoopbackClient.to(server));
    }

    @After
    public void leaveNoRedirectBehind() {
        // Resetting to a plain client keeps later tests from sending requests to this closed
        // server.
        OkHttpUtils.initClient(new OkHttpClient());
    }

    @Test
    public void incompleteNormalReplyFallsBackToGrayUpdate() throws Exception {
        // The normal reply has a version but no url, forced flag or md5, which is the incomplete
        // case that leads to the gray request.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"version\":\"3.1\"}}"));
        server.enqueue(new MockResponse().setBody("{\"data\":{\"properties\":{\"version\":\"3.2\",\"forced\":1,"
                + "\"url\":\"https://d.example/a.apk\",\"type\":\"apk\",\"md5\":\"m5\"}}}"));

        UpgradeInfo info = UpgradeApi.fetchUpgradeInfo("ch", "30", "zh", "3.0", "", "Pixel", "a@b.example");

        assertTrue(info.ismResultOk());
        assertEquals("3.2", info.getmVersion());
        assertTrue(info.isForceUpgrade());
        // A reply of type apk gives the INNER approach.
        assertEquals(UpgradeApproach.INNER, info.getApproach());
        RecordedRequest normal = server.takeRequest();
        assertEquals("POST /app/android HTTP/1.1", normal.getRequestLine());
        String normalBody = normal.getBody().readUtf8();
        assertTrue(normalBody, normalBody.contains("c=ch") && normalBody.contains("v=30") && normalBody.contains("_LOCALE_=zh"));
        RecordedRequest gray = server.takeRequest();
        assertEquals("/app/agrayupdate", gray.getPath());
        String grayBody = gray.getBody().readUtf8();
        // The @ in the mail address is form-encoded as %40.
        assertTrue(grayBody, grayBody.contains("app-ver=3.0") && grayBody.contains("model=Pixel") && grayBody.contains("mails=a%40b.example"));
        // An empty OS version is left out of the form.
        assertFalse(grayBody, grayBody.contains("os="));
    }
}
