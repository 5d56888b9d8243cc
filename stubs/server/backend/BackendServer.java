// Stand-in for the app's backend: a small HTTP server on 127.0.0.1 (the port the manifest's
// BASE_URL names) with in-memory state, started in the same JVM as the app by tests and the start.
package backend;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Each part of the backend is a class with a static register(BackendServer) that adds its routes;
 * start() calls them.
 */
public class BackendServer {

    public static final int PORT = 18080;
    /** The data files, relative to the project directory the JVM runs in. */
    public static final File DATA = new File("stubs/server/data");

    private static BackendServer instance;

    private final HttpServer http;

    public interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend");
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
                instance = new BackendServer(http);
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in cannot listen on " + PORT, e);
            }
            FileStore.register(instance);
            Upgrade.register(instance);
            Accounts.register(instance);
            Recording.register(instance);
            Home.register(instance);
            DealerInterview.register(instance);
            Interview.register(instance);
            Login.register(instance);
            Splash.register(instance);
            Qr.register(instance);
            Talk.register(instance);
            DocView.register(instance);
            log("listening on http://127.0.0.1:" + PORT);
        }
        return instance;
    }

    private BackendServer(HttpServer http) {
        this.http = http;
    }

    /**
     * Sends requests whose path starts with path to route; a route given again for the same path
     * replaces the earlier one. A route that throws answers 500 with the exception's text.
     */
    public void route(String path, Route route) {
        try {
            http.removeContext(path);
        } catch (IllegalArgumentException ignored) {
            // none yet
        }
        http.createContext(path, exchange -> {
            try {
                route.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public static void json(HttpExchange exchange, int status, Object body) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    /** "http://host:port" as the client addressed this server. */
    public static String baseUrl(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    /** The server's log; texts a real service would send elsewhere (e.g. SMS) are printed here. */
    public static void log(String text) {
        System.out.println("[backend] " + text);
    }
}
