// Replacement back end (test/run only): the chat broker (Moquette on loopback); every chat message that passes through it goes into the back end's history.
package cn.lormerel.stub.server;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import org.json.JSONObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

public class ChatBroker {

    private final Server broker = new Server();
    private int port;

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public ChatBroker start(final BackendState state, int port) throws IOException {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
        }
        this.port = port;
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("websocket_port", "disabled");
        broker.startServer(new MemoryConfig(properties), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "history";
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                byte[] payload = new byte[message.getPayload().readableBytes()];
                message.getPayload().getBytes(message.getPayload().readerIndex(), payload);
                record(state, payload);
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        return this;
    }

    public void stop() {
        broker.stopServer();
    }

    public int port() {
        return port;
    }

    /** A chat message: an envelope with "mid" whose body names sender "f", receiver "to" and chat type "tt". */
    private static void record(BackendState state, byte[] payload) {
        try {
            JSONObject envelope = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            JSONObject body = new JSONObject(envelope.optString("b", "{}"));
            if (envelope.has("mid") && body.has("f") && body.has("to") && body.has("tt") && body.has("p")) {
                state.recordMessage(body.getString("f"), body.getString("to"), body.getInt("tt"), envelope);
            }
        } catch (Exception e) {
            // not a chat message
        }
    }
}
