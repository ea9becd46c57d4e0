/*
 * Sends JSON requests through Volley with a single lazily created static RequestQueue. sendRequest
 * issues a GET and sendPostRequest a POST; both go through sendJsonRequest, which sets a 10-second
 * timeout with no retries and enqueues the request. checkServerVersion uses this path to ask the
 * hub's /v1 endpoint and turns the answer into a boolean. A null context makes the send methods do
 * nothing.
 */
package app.document;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import my.com.valletra.fobobike2.FoboApplication;

import org.json.JSONObject;

public abstract class VolleyRequestHelper {

    /**
     * Created once by whichever getter runs first. getRequestQueue builds it with HurlStack and
     * the other two with Volley's default stack, so the first caller decides which one is used.
     */
    private static RequestQueue requestQueue;

    /**
     * Checks whether the server answers the version endpoint with a version.
     */
    public static void checkServerVersion(Context context, final BooleanCallback callback) {

        // Built from FoboApplication.hubBaseUrl, with an empty JSON body.
        String url = FoboApplication.hubBaseUrl + "/v1";
        // Has no effect, since prepare does nothing.
        prepareContext(context);
        // The null fallback keeps sendRequest from dropping the call.
        if (context == null) {
            context = FoboApplication.instance;
        }
        JSONObject params = new JSONObject();

        sendRequest(context, url, params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            private void handleResponse(JSONObject response) {
                // isNull is true both for a missing key and for JSON null, so success needs a
                // non-null "version" value.
                if (!response.isNull("version")) {
                    callback.onVersionChecked(true);
                } else {
                    callback.onVersionChecked(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network, timeout or HTTP error is reported as false.
                callback.onVersionChecked(false);
            }
        }, null);
    }

    public interface BooleanCallback {
        void onVersionChecked(boolean success);
    }

    /**
     * Returns null when no queue exists yet and the context is null.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null && context != null) {
            requestQueue = Volley.newRequestQueue(context, new HurlStack());
        }

        return requestQueue;
    }
    /**
     * Method 0 is Volley's GET; a null context sends nothing and calls neither listener.
     */
    public static void sendRequest(Context context, String uri, JSONObject params, Response.Listener listener, Response.ErrorListener errorListener, RequestQueue requestQueue) {
        if (context != null) {
            sendJsonRequest(context, 0, uri, params, listener, errorListener);
        }
    }

    public static RequestQueue getDefaultRequestQueue(Context context) {
        if (requestQueue == null && context != null) {
            requestQueue =
                    Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

    private static RequestQueue ensureRequestQueue(Context context) {

        if (requestQueue == null && context != null) {
            requestQueue =
                    Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

    public static void prepare(Context context) {
        // No preparation is needed.
    }

    /**
     * Falls back to the application instance when context is null, then calls prepare.
     */
    public static void prepareContext(Context context) {
        Context instance;

        if (context != null) {
            instance = context;
        } else {
            instance = FoboApplication.instance;
        }

        prepare(instance);
    }

    public static void prepareFallbackContext(Context context) {
        Context instance;

        if (context != null) {
            instance = context;
        } else {
            instance = FoboApplication.instance;
        }

        prepare(instance);
    }

    /**
     * A network that is still connecting counts as connected; no active network gives false.
     */
    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }

    /**
     * Same as sendRequest but with POST.
     */
    public static void sendPostRequest(Context context, String uri, JSONObject params, Response.Listener listener, Response.ErrorListener errorListener) {
        if (context != null) {
            sendJsonRequest(context, Request.Method.POST, uri, params, listener, errorListener);
        }
    }

    private static void sendJsonRequest(Context context, int type, String uri, JSONObject params, Response.Listener listener, Response.ErrorListener errorListener) {
        if (context != null) {
            JsonObjectRequest jsonRequest = new JsonObjectRequest(
                    type,
                    uri.toString(),
                    params,
                    listener, errorListener);

            // DefaultRetryPolicy with a 10,000 ms timeout, 0 retries and a backoff multiplier of
            // 1.0 means exactly one attempt.
            int socketTimeout = 10000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
            jsonRequest.setRetryPolicy(policy);

            // Add the request to the RequestQueue.
            RequestQueue requestQueue = ensureRequestQueue(context);
            // The queue is not null here, because the context checked above is passed to
            // ensureRequestQueue.
            requestQueue.add(jsonRequest);
        }
    }

}
