/*
 * Builds a Volley request whose body is multipart/form-data: each entry of getParams becomes a
 * text part, then each FilePart from getByteData becomes a file part carrying its file name and
 * content type, and a closing boundary ends the body. Subclasses supply both maps by overriding
 * those methods. getBodyContentType announces the same boundary that getBody writes, so the server
 * can split the parts. The response is handed unparsed to the listener, together with cache data
 * taken from its headers.
 */
package app.document;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request whose body is multipart/form-data: the text fields of getParams, then the
 * files of getByteData. The listener gets the whole network response.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    private static final String TAG = "MultipartRequest";

    private final Response.Listener<NetworkResponse> listener;
    /**
     * Set once per request from the clock, so the header and the body always use the same value;
     * the multipart format needs that no part's content contains this text.
     */
    private final String boundary = "fobo-" + System.currentTimeMillis();

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The files to send, by form field name. None unless overridden.
     */
    protected Map<String, FilePart> getByteData() {
        return new HashMap<>();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Volley's base getParams returns null, so a request that does not override it sends
            // no text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    write(body, "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                            + entry.getValue() + "\r\n");
                }
            }
            Map<String, FilePart> files = getByteData();
            if (files != null) {
                for (Map.Entry<String, FilePart> entry : files.entrySet()) {
                    FilePart part = entry.getValue();
                    write(body, "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.getFileName() + "\"\r\n"
                            + "Content-Type: " + part.getMimeType() + "\r\n\r\n");
                    // Content goes out as raw bytes; the CRLF written after it separates it from
                    // the next boundary line.
                    body.write(part.getContent());
                    write(body, "\r\n");
                }
            }
            // The trailing "--" marks the final delimiter, which tells the server that no more
            // parts follow.
            write(body, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            Log.e(TAG, "getBody: " + e.getMessage());
            // getBody may only throw AuthFailureError, so a file that fails while being read is
            // rethrown as one, with the IOException as its cause.
            throw new AuthFailureError("getBody: " + e.getMessage(), e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The NetworkResponse itself is the result, so status, headers and raw bytes all reach the
        // listener.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * One file of the body: its name, type and content, read from a file or given as bytes.
     */
    public static class FilePart {
        private final String fileName;
        private String mimeType = "application/octet-stream";
        private File file;
        private byte[] data;

        public FilePart(String fileName) {
            this.fileName = fileName;
        }

        /**
         * Used for content already held in memory; getContent returns these bytes before it looks
         * at any file.
         */
        FilePart(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        String getFileName() {
            return fileName;
        }

        String getMimeType() {
            return mimeType;
        }

        /** The bytes to send; a file that cannot be read sends none. */
        byte[] getContent() throws IOException {
            if (data != null) {
                return data;
            }
            // A part with no readable file is still written, with an empty body, so the other
            // parts are sent.
            if (file == null || !file.exists()) {
                Log.e(TAG, "missing file " + file);
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closing in finally releases the stream even when read throws; the exception
                // still reaches getBody.
                in.close();
            }
            return out.toByteArray();
        }
    }
}
