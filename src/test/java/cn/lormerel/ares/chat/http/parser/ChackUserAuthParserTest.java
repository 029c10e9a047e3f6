/*
 * Feeds ChackUserAuthParser hand-built OkHttp responses, one with status 200 and one with 500.
 * Both the parsed DeviceInfo and the status and message the parser keeps are checked.
 */
package cn.lormerel.ares.chat.http.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import cn.lormerel.ares.chat.model.DeviceInfo;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The user-auth reply is read into a DeviceInfo; a failed HTTP status is an error with its code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChackUserAuthParserTest {

    /**
     * Builds a Response with no network call; the message is OK for 200 and Server Error
     * otherwise, which the failure test reads back.
     */
    private static Response reply(int code, String body) {
        return new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/user/auth").build())
                .protocol(Protocol.HTTP_1_1).code(code).message(code == 200 ? "OK" : "Server Error")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    @Test
    public void readsTheUserObject() throws IOException {
        ChackUserAuthParser<DeviceInfo> parser = new ChackUserAuthParser<>(DeviceInfo.class);
        // The fields come from the nested user object, not the top level.
        DeviceInfo info = parser.parseResponse(reply(200, "{\"result\":1,\"user\":{\"_id\":\"u7\",\"device_id\":\"dev-3\"}}"));
        assertEquals("u7", info.get_id());
        assertEquals("dev-3", info.getDevice_id());
        assertEquals(200, parser.getHttpResponseCode());
    }

    @Test
    public void failedStatusIsAnError() {
        ChackUserAuthParser<DeviceInfo> parser = new ChackUserAuthParser<>(DeviceInfo.class);
        try {
            // The body is not JSON, but the status alone must raise the IOException; fail()
            // catches a normal return.
            parser.parseResponse(reply(500, "oops"));
            fail();
        } catch (IOException expected) {
            // The parser still holds the code and message after throwing, so they can be read in
            // the catch block.
            assertEquals(500, parser.getHttpResponseCode());
            assertEquals("Server Error", parser.getErrMessage());
        }
    }
}
