// Replacement back end (test/run only): the product's own HTTP API hosts and its object storage, served on loopback from BackendState.
package cn.lormerel.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One server answers every host the app calls (IM, account, contacts, app config, upgrade, logs)
 * and the object storage. Point the app at it with the system property "lormerel.server" set to
 * {@link #url()}.
 */
public class BackendServer {

    interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    private final BackendState state = new BackendState();
    private final Map<String, Endpoint> routes = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() {
        AccountEndpoints accounts = new AccountEndpoints(state);
        accounts.register(routes);
        new ContactEndpoints(state, accounts).register(routes);
        new ChatEndpoints(state, accounts).register(routes);
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public BackendState state() {
        return state;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            Endpoint endpoint = routes.get(request.path);
            if (endpoint != null) {
                Object reply = endpoint.handle(request);
                if (reply instanceof byte[]) {
                    send(exchange, 200, "application/octet-stream", (byte[]) reply, null);
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8), null);
                }
            } else {
                serveObject(exchange, request);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            exchange.close();
        }
    }

    /** Object storage: PUT stores, GET/HEAD read back, DELETE removes; bucket from the host name or the first path part. */
    private void serveObject(HttpExchange exchange, Request request) throws IOException {
        String key = request.path.startsWith("/") ? request.path.substring(1) : request.path;
        String host = request.host.split(":")[0];
        if (!host.equals("127.0.0.1") && !host.equals("localhost") && host.indexOf('.') > 0) {
            key = host.substring(0, host.indexOf('.')) + "/" + key;
        }
        key = java.net.URLDecoder.decode(key, "UTF-8");
        if (key.indexOf('/') <= 0) {
            send(exchange, 404, "text/plain", new byte[0], null);
        } else if ("PUT".equals(request.method)) {
            state.objects.put(key, request.body);
            send(exchange, 200, "text/plain", new byte[0], BackendState.md5(request.body).toUpperCase());
        } else if ("DELETE".equals(request.method)) {
            state.objects.remove(key);
            send(exchange, 204, "text/plain", null, null);
        } else {
            byte[] data = state.objects.get(key);
            if (data == null) {
                send(exchange, 404, "application/xml", ("<Error><Code>NoSuchKey</Code><Key>" + key + "</Key></Error>")
                        .getBytes(StandardCharsets.UTF_8), null);
            } else {
                send(exchange, 200, "application/octet-stream", "HEAD".equals(request.method) ? null : data,
                        BackendState.md5(data).toUpperCase());
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String etag) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 1);
    }

    static JSONObject fail(int code, String error) throws JSONException {
        return new JSONObject().put("result", 0).put("code", code).put("error", error);
    }

    static JSONObject unauthorized() throws JSONException {
        return fail(1001, "device not authorized");
    }
}
