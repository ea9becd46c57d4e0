package helpers;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.document.ConnectivityHelper;
import app.document.CrashLogReporter;
import app.document.MultipartRequest;
import app.document.VolleyRequestHelper;
import my.com.valletra.fobobike2.FoboApplication;

/**
 * Sends the user's feedback, with the zipped logs, to the hub's feedback endpoint.
 */
public abstract class FeedbackHelper {

    private static final String TAG = "FeedbackHelper";

    /**
     * The HTTP status of the hub's answer, or no connection.
     */
    public interface FeedbackCallback {
        void onResponse(int responseCode);

        void onNoInternetConnection();
    }

    /**
     * Receives the code that confirms a feedback before it is sent.
     */
    public interface FeedbackConfirmListener {
        void onConfirm(int code);
    }

    /**
     * The confirmation code is the log server's time in seconds, or the phone's when the server
     * cannot be asked; it goes encrypted with the feedback.
     */
    public static void confirmFeedback(Context context, final FeedbackConfirmListener listener) {
        CrashLogReporter.fetchServerTime(context, new CrashLogReporter.TimeCallback() {
            @Override
            public void onTimeReceived(int seconds) {
                listener.onConfirm(seconds);
            }
        });
    }

    /**
     * Posts the fields as multipart/form-data to hubBaseUrl + "/v1/feedback", with the file
     * zipName from the external files directory under "file". Any answer with a status, success or
     * not, goes to onResponse; none at all to onNoInternetConnection.
     */
    public static void sendFeedback(Context context, final String email, final String type, final String zipName,
                                    final String message, final String subject, final String name, final String code,
                                    final FeedbackCallback callback) {
        if (!ConnectivityHelper.isConnected(context)) {
            callback.onNoInternetConnection();
            return;
        }
        String url = FoboApplication.hubBaseUrl + "/v1/feedback?token="
                + FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        MultipartRequest request = new MultipartRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        callback.onResponse(response.statusCode);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse != null) {
                            callback.onResponse(error.networkResponse.statusCode);
                        } else {
                            Log.e(TAG, "sendFeedback: no response");
                            callback.onNoInternetConnection();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("type", type);
                params.put("subject", subject);
                params.put("name", name);
                params.put("message", message);
                params.put("code", code);
                return params;
            }

            @Override
            protected Map<String, MultipartRequest.FilePart> getByteData() {
                MultipartRequest.FilePart zip = new MultipartRequest.FilePart(zipName);
                zip.setFile(new File(FoboApplication.instance.getExternalFilesDir(null), zipName));
                zip.setMimeType("application/zip");
                Map<String, MultipartRequest.FilePart> files = new HashMap<>();
                files.put("file", zip);
                return files;
            }
        };
        VolleyRequestHelper.getDefaultRequestQueue(context).add(request);
    }
}
