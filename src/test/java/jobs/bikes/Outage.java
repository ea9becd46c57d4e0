package jobs.bikes;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import stubs.hub.HubStandIn;

/**
 * The hub's failures that its stand-in does not make: the hub down (no answer at all) and the hub failing inside
 * (HTTP 500 with a JSON body, on every request). Each takes the stand-in off its port for a while and puts it back,
 * with its data, by {@link #end()}.
 */
final class Outage {

    /** The outage under way, if any, so that a test that fails during one still frees the port. */
    private static Outage current;

    private final HubStandIn hub;
    private final int port;
    private HttpServer failing;

    private Outage(HubStandIn hub) {
        this.hub = hub;
        this.port = android.net.Uri.parse(hub.baseUrl()).getPort();
        hub.stop();
        current = this;
    }

    /** The hub does not answer: requests find nothing listening. */
    static Outage down(HubStandIn hub) {
        return new Outage(hub);
    }

    /** The hub answers every request with 500 and {"success":false,"message":...}. */
    static Outage serverError(HubStandIn hub) throws IOException {
        Outage outage = new Outage(hub);
        outage.failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), outage.port), 50);
        outage.failing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"success\":false,\"message\":\"Internal error\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        outage.failing.start();
        return outage;
    }

    /** The hub is back, with everything it held. */
    void end() throws IOException {
        if (failing != null) {
            failing.stop(0);
        }
        current = null;
        hub.start(port);
    }

    /** Ends an outage a failed test left behind (call before stopping the hub). */
    static void cleanUp() throws IOException {
        if (current != null) {
            current.end();
        }
    }
}
