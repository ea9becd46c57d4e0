package app.document;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A multipart POST of form fields (getParams) and of text sent as files (getDataParams, each under
 * its name as file name), for the log server.
 */
public class ServerPostRequest extends MultipartRequest {

    public ServerPostRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * Text to send as files, by form field name. None unless overridden.
     */
    protected Map<String, String> getDataParams() {
        return new HashMap<>();
    }

    @Override
    protected Map<String, FilePart> getByteData() {
        Map<String, FilePart> files = new HashMap<>();
        Map<String, String> data = getDataParams();
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                FilePart part = new FilePart(entry.getKey(), entry.getValue().getBytes(StandardCharsets.UTF_8));
                part.setMimeType("text/plain");
                files.put(entry.getKey(), part);
            }
        }
        return files;
    }
}
