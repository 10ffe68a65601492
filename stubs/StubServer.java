/*
 * Stand-in for the event platform's web API, which cannot be had here. It answers only the
 * requests that the app's own clients send, computing each answer from the event's social data
 * that it keeps in memory (seeded from files in stubs/), and serves the images in stubs/images/.
 * It listens on localhost, port 8080 (system property stub.port), the app's api_url.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** Answers one request: the JSON text to send back. */
    public interface Route {
        String answer(Map<String, String> params) throws Exception;
    }

    /** A request the platform refuses: answered with this status and message. */
    public static class Refused extends RuntimeException {
        final int status;

        public Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static final Path DIR = Paths.get("stubs");
    private static final Map<String, Route> routes = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        // Robolectric may load this class again in another sandbox: the server started there
        // gives way to this one, which serves this copy's data, and back again.
        Object other = System.getProperties().get("stubs.server");
        if (server != null && other == server) {
            return;
        }
        if (other instanceof HttpServer) {
            ((HttpServer) other).stop(0);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("stub.port", 8080)), 0);
        server.createContext("/", StubServer::handle);
        // each feature's requests (one line each)
        LeaderboardStub.install();
        QuestionStub.install();
        PostStub.install();
        server.start();
        System.getProperties().put("stubs.server", server);
    }

    /** Answers requests whose path (without the leading slash) is path. */
    public static void route(String path, Route route) {
        routes.put(path, route);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            if (path.startsWith("images/")) {
                Path file = DIR.resolve(path).normalize();
                if (!file.startsWith(DIR.resolve("images")) || !Files.isRegularFile(file)) {
                    throw new Refused(404, "no image " + path);
                }
                body = Files.readAllBytes(file);
                type = "image/png";
            } else {
                Route route = routes.get(path);
                if (route == null) {
                    throw new Refused(404, "no such request: " + path);
                }
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                body = route.answer(params).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused e) {
            status = e.status;
            body = Json.object("error", e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = Json.object("error", String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form or query parameters: name=value pairs joined by &, URL-encoded. */
    static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toByteArray();
    }
}
