package jobs.rides;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import my.com.valletra.fobobike2.FoboApplication;

/**
 * A hub in trouble, on a loopback port of its own: it still answers the version check (GET /v1) but every other
 * request gets the given 5xx status with a JSON refusal. While it is in use the app's hub addresses point at it.
 */
final class FailingHub implements AutoCloseable {

    private final HttpServer server;
    private final String hub;
    private final String base;

    /** Starts it and points the app's hub addresses at it until close. */
    FailingHub(int status) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean version = exchange.getRequestURI().getPath().equals("/v1");
            byte[] out = (version ? "{\"success\":true,\"version\":\"1.0.0\",\"message\":\"\"}"
                    : "{\"success\":false,\"message\":\"Service unavailable\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(version ? 200 : status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        hub = FoboApplication.hubBaseUrl;
        base = FoboApplication.baseUrl;
        FoboApplication.hubBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        FoboApplication.baseUrl = FoboApplication.hubBaseUrl;
    }

    /** Points the app back at the hub stand-in and stops. */
    @Override
    public void close() {
        FoboApplication.hubBaseUrl = hub;
        FoboApplication.baseUrl = base;
        server.stop(0);
    }
}
