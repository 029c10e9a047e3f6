// Replacement back end (test/run only): the product's own HTTP API hosts and its object storage, served on loopback from BackendState.
package cn.lormerel.stub.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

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
    private ServerSocket serverSocket;
    private ExecutorService executor;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    public BackendServer() {
        AccountEndpoints accounts = new AccountEndpoints(state);
        accounts.register(routes);
        new ContactEndpoints(state, accounts).register(routes);
        new ChatEndpoints(state, accounts).register(routes);
        new AdEndpoints(state, accounts).register(routes);
        new SettingEndpoints(state, accounts).register(routes);
        new ChatSettingEndpoints(state, accounts).register(routes);
        new TranslateEndpoints(state, accounts).register(routes);
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public BackendServer start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor = Executors.newCachedThreadPool();
        executor.execute(this::accept);
        return this;
    }

    /** Stops listening and closes the open connections, so no client keeps talking to this instance. */
    public void stop() {
        try {
            serverSocket.close();
            for (Socket connection : connections) {
                connection.close();
            }
        } catch (IOException e) {
            // already closed
        }
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public BackendState state() {
        return state;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> connection(socket));
            } catch (IOException | RejectedExecutionException e) {
                // closed, or stopping while a connection came in
                return;
            }
        }
    }

    /** Answers the requests of one connection in turn, keeping it open for the next one. */
    private void connection(Socket socket) {
        connections.add(socket);
        try (Socket open = socket) {
            InputStream in = new BufferedInputStream(open.getInputStream());
            OutputStream out = open.getOutputStream();
            Request request;
            while ((request = Request.read(in)) != null) {
                serve(request, out);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(socket);
        }
    }

    private void serve(Request request, OutputStream out) throws IOException {
        try {
            // a path with a number in it ("/share/article_7.html") also matches its pattern ("/share/article_[n].html")
            Endpoint endpoint = routes.getOrDefault(request.path, routes.get(request.path.replaceAll("[0-9]+", "[n]")));
            if (endpoint != null) {
                Object reply = endpoint.handle(request);
                if (reply instanceof byte[]) {
                    send(out, request, 200, "application/octet-stream", (byte[]) reply, null);
                } else {
                    send(out, request, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8), null);
                }
            } else {
                serveObject(out, request);
            }
        } catch (Exception e) {
            send(out, request, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** Object storage: PUT stores, GET/HEAD read back, DELETE removes; bucket from the host name or the first path part. */
    private void serveObject(OutputStream out, Request request) throws IOException {
        String key = request.path.startsWith("/") ? request.path.substring(1) : request.path;
        String host = request.host.split(":")[0];
        if (!host.equals("127.0.0.1") && !host.equals("localhost") && host.indexOf('.') > 0) {
            key = host.substring(0, host.indexOf('.')) + "/" + key;
        }
        key = URLDecoder.decode(key, "UTF-8");
        if (key.indexOf('/') <= 0) {
            send(out, request, 404, "text/plain", new byte[0], null);
        } else if ("PUT".equals(request.method)) {
            state.objects.put(key, request.body);
            send(out, request, 200, "text/plain", new byte[0], BackendState.md5(request.body).toUpperCase());
        } else if ("DELETE".equals(request.method)) {
            state.objects.remove(key);
            send(out, request, 204, "text/plain", new byte[0], null);
        } else {
            byte[] data = state.objects.get(key);
            if (data == null) {
                send(out, request, 404, "application/xml", ("<Error><Code>NoSuchKey</Code><Key>" + key + "</Key></Error>")
                        .getBytes(StandardCharsets.UTF_8), null);
            } else {
                send(out, request, 200, "application/octet-stream", data, BackendState.md5(data).toUpperCase());
            }
        }
    }

    private static void send(OutputStream out, Request request, int status, String type, byte[] body, String etag) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error").append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("x-oss-request-id: ").append(Long.toHexString(System.nanoTime())).append("\r\n");
        if (etag != null) {
            head.append("ETag: \"").append(etag).append("\"\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(request.method)) {
            out.write(body);
        }
        out.flush();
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
