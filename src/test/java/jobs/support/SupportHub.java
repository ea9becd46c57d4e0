package jobs.support;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.hub.HubStandIn;

/** Seeds the hub stand-in with what the user did earlier from another session (it has no seeding call for it). */
final class SupportHub {

    private SupportHub() {
    }

    /** Opens a support case for the account as POST /v1/support does; returns its support id. */
    static String postCase(HubStandIn hub, String email, String title, String content) throws Exception {
        URL url = new URL(hub.baseUrl() + "/v1/support?token=" + hub.issueToken(email));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("title", title).put("content", content).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return new JSONObject(body.toString("UTF-8")).getString("supportId");
    }
}
