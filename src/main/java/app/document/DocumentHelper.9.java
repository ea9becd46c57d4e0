package app.document;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.models.Support;
import org.json.JSONObject;

/**
 * Static helpers that each post one request to the backend and report the result only through
 * their callback, never by return value. Errors are sorted into forbidden, server error (5xx), no
 * response, and server message or generic message.
 */
public abstract class DocumentHelper {


    /**
     * Sends one sensor to the hub and reports the outcome through the callback only. A 403 goes to
     * onUnauthorized, a 5xx to the generic error message, a missing response to
     * onNoInternetConnection, and everything else to onError2, except the "no longer exist" case.
     */
    public static void saveSensorDocument(Sensor sensor, boolean isNew, final ActionCallback2 callback) {

        Log.e("DocumentHelper", "saveSensorDocument " + sensor.getBda());
        String strURLToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String strURLPath = "/v1/bike/sensor";
        String strUrl = FoboApplication.hubBaseUrl + strURLPath + "?token=" + strURLToken + "&key=" + sensor.getKey();
        // the token stays out of the log
        Log.e("DocumentHelper", "saveSensorDocument: url = " + FoboApplication.hubBaseUrl + strURLPath);
        Log.e("DocumentHelper", "saveSensorDocument: _id = " + sensor.getId());

        // Both the key and the BDA must be non-null and non-empty. Otherwise no request is sent
        // and the caller gets onError2 with the generic unknown message.
        if (sensor.getKey() != null && ! sensor.getKey().isEmpty() &&
            sensor.getBda() != null && ! sensor.getBda().isEmpty()) {

            try {

                JSONObject postDataParams = new JSONObject();

                // An update must carry the server "_id" and "version". A new sensor sends neither
                // and gets its id from the response.
                if (! isNew) {
                    postDataParams.put("_id", sensor.getId());
                    postDataParams.put("version", sensor.getVersion());
                }

                postDataParams.put("key", sensor.getKey());
                postDataParams.put("airpair", sensor.getAirpair());
                postDataParams.put("sensorBda", sensor.getBda());
                postDataParams.put("tireId", sensor.getTireId());
                postDataParams.put("tirePosition", sensor.getTirePosition());
                postDataParams.put("lastSeen", sensor.getLastSeenTimestamp());
                postDataParams.put("isRotating", sensor.getIsRotating());
                postDataParams.put("mode", sensor.getMode());
                postDataParams.put("pressure", sensor.getPressure());
                postDataParams.put("battery", sensor.getBattery());
                postDataParams.put("temperature", sensor.getTemperature());
                postDataParams.put("alertType", sensor.getAlertType());
                postDataParams.put("status", sensor.getStatus());
                postDataParams.put("firmware", sensor.getFirmware());
                postDataParams.put("hardware", sensor.getHardware());
                postDataParams.put("secretKey", sensor.getSecretKey());
                postDataParams.put("type", sensor.getType());

                // the sensor's secret key stays out of the log
                JSONObject loggedParams = new JSONObject(postDataParams.toString());
                loggedParams.remove("secretKey");
                Log.e("DocumentHelper", "saveSensorDocument: postDataParams = " + loggedParams);

                VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
                VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), strUrl, postDataParams,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    Log.e("DocumentHelper", "saveSensorDocument: onResponse: " + response.toString());
                                    boolean success = response.getBoolean("success");
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        Log.e("DocumentHelper", "saveSensorDocument: success save sensor message: " + message);
                                    }
                                    if (success) {

                                        Log.e("DocumentHelper", "saveSensorDocument: success save sensor " + sensor.getBda());

                                        // Only a new sensor reads "sensor_id". If a new save
                                        // succeeds without that field, getString throws and the
                                        // caller gets onError2 even though the server stored the
                                        // sensor.
                                        if (isNew) {
                                            String sensorId = response.getString("sensor_id");
                                            sensor.setId(sensorId); // update _id
                                        }
                                        // The cache and the static sensor list are updated only
                                        // after a confirmed success, and after the server id has
                                        // been set. This way both hold the id that later updates
                                        // send as "_id".
                                        CacheMemoryHelper.storeSensor(sensor);
                                        Sensor.putSensorList(sensor.getBda(), sensor);
                                        callback.onSuccess();

                                    } else {

                                        Log.e("DocumentHelper", "saveSensorDocument: save sensor failed");
                                        if (response.has("message")) {
                                            String message = response.getString("message");
                                            if (message != null && ! message.isEmpty()) {
                                                if (! message.equals("")) {
                                                    Log.e("DocumentHelper", "saveSensorDocument: save sensor failed message = " + message);
                                                    // A failure whose message contains "no longer
                                                    // exist", in any case, is only logged. No callback
                                                    // method runs for that save, so a caller must not
                                                    // wait on this callback to finish a flow.
                                                    if (message.toLowerCase().contains("no longer exist")) {
                                                        Log.e("DocumentHelper", "saveSensorDocument: skip save sensor @ " + message);
                                                    } else {
                                                        callback.onError2(message);
                                                    }
                                                } else {
                                                    String message2 = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                                    callback.onError2(message2);
                                                }
                                            } else {
                                                String message2 = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                                callback.onError2(message2);
                                            }
                                        } else {
                                            String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                            callback.onError2(message);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                    callback.onError2(message);
                                }
                            }

                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("DocumentHelper", "saveSensorDocument: onErrorResponse: ");
                                // A null networkResponse means no HTTP response came back at all,
                                // for example on a timeout or with no connection. That case alone
                                // is reported as no internet.
                                NetworkResponse response = error.networkResponse;
                                if (response != null) {
                                    int statusCode = response.statusCode;
                                    try {
                                        String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                        Log.e("DocumentHelper", "saveSensorDocument: onErrorResponse: save sensor ResponseCode = " + statusCode + ", JSON = " + str);
                                        // The body is parsed as JSON before the status is
                                        // examined. A non-JSON body, even on a 403 or a 5xx,
                                        // throws here and ends in onError2 with the generic
                                        // unknown message rather than onUnauthorized.
                                        JSONObject jsonObject = new JSONObject(str);
                                        // 403 is the only status routed to onUnauthorized. Any
                                        // other 4xx goes through the message path below.
                                        if (statusCode == 403) {
                                            callback.onUnauthorized();
                                        }
                                        else if (statusCode <= 599 && statusCode >= 500) {
                                            String message = FoboApplication.instance.getString(R.string.generic_error_message);
                                            callback.onError2(message);
                                        }
                                        else {
                                            if (jsonObject.has("message")) {
                                                String message = jsonObject.getString("message");
                                                // As in the success-path check, a "no longer exist"
                                                // message from an error response fires no callback
                                                // at all.
                                                if (message.toLowerCase().contains("no longer exist")) {
                                                    Log.e("DocumentHelper", "saveSensorDocument: skip save sensor @ " + message);
                                                }
                                                else {
                                                    callback.onError2(message);
                                                }
                                            } else {
                                                String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                                callback.onError2(message);
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                        callback.onError2(message);
                                    }
                                } else {
                                    callback.onNoInternetConnection();
                                }
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
                String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                callback.onError2(message);
            }
        } else {
            String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
            callback.onError2(message);
        }
    }

    /**
     * Fetches the firmware for the given code from the OTA server and writes the raw bytes to a
     * zip file before calling onSuccess. There is no 403 branch here, so an unauthorized reply
     * ends in onFailure.
     */
    public static void downloadFirmware(
            final Context context,
            String request,
            final String fileName,
            final FirmwareCallback2 callback) {
        Log.e("DocumentHelper", "downloadFirmware: ");

        String strURLPath = "/v1/firmware-download";
        // The request code goes unencoded into the query string, so it must already be URL-safe.
        String strUrl = FoboApplication.otaUrl + strURLPath + "?code=" + request;
        Log.e("DocumentHelper", "downloadFirmware: url: " + strUrl);

        try {

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            // Method 0 is GET in Volley. The trailing null means no request parameters are sent
            // beyond the code in the query string.
            Request req = new ByteArrayParamsRequest(
                    0, strUrl,
                    new Response.Listener<byte[]>() {
                        @Override
                        public void onResponse(byte[] response) {
                            try {

                                if (response != null) {

                                    // The file goes to the app's external files directory as
                                    // fileName plus ".zip", and an existing file of that name is
                                    // overwritten.
                                    File file = new File(FoboApplication.instance.getExternalFilesDir(null),
                                            fileName + ".zip");

                                    FileOutputStream outputStream = new FileOutputStream(file);
                                    if(!file.exists()) {
                                        file.createNewFile();
                                    }

                                    outputStream.write(response);
                                    outputStream.flush();
                                    outputStream.close();

                                    callback.onSuccess();
                                }
                                else {
                                    // A null body reports failure with an empty message, not the
                                    // generic one.
                                    callback.onFailure("");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                callback.onFailure(message);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int statusCode = response.statusCode;
                        try {
                            String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e("DocumentHelper","downloadFirmware: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + str);

                            JSONObject jsonObject = new JSONObject(str);

                            // Any 5xx gets the generic error message. Every other status, 400
                            // included, reports the server's "message" the same way. A body
                            // without "message" throws and falls to the generic unknown message.
                            if (statusCode >= 500 && statusCode <= 599) {
                                String message = FoboApplication.instance.getString(R.string.generic_error_message);
                                callback.onFailure(message);
                            }
                            else if (statusCode == 400) {
                                if (jsonObject.getString("message") != JSONObject.NULL) {
                                    callback.onFailure(jsonObject.getString("message"));
                                } else {
                                    String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                    callback.onFailure(message);
                                }
                            }
                            else {
                                if (jsonObject.getString("message") != JSONObject.NULL) {
                                    callback.onFailure(jsonObject.getString("message"));
                                } else {
                                    String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                    callback.onFailure(message);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.e("DocumentHelper", "downloadFirmware: response code: 504 - 1");
                            String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                            callback.onFailure(message);
                        }
                    }
                    else {
                        Log.e("DocumentHelper", "downloadFirmware: response code: 504 - 2");
                        callback.onNoInternetConnection();
                    }
                }
            }, null);

            // The timeout of 0 ms is passed by Volley to the HTTP connection, where 0 means no
            // time limit, so a slow firmware download is never cut short by a timer. The 1 allows
            // one retry and the multiplier 1f keeps that retry's timeout at 0 as well.
            req.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1f));

            Volley.newRequestQueue(context);
            VolleyRequestHelper.getRequestQueue(context).add(req);
        }
        catch (Exception e) {
            e.printStackTrace();

            Log.e("DocumentHelper", "downloadFirmware: Exception e " + e.getMessage());
            String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
            callback.onFailure(message);
        }
    }

    private static RequestListener bikeListener;

    /**
     * Adds or removes a sharee for the given key. Success hands the callback a map with "name" and
     * "bikeId".
     */
    public static void saveSharee(String strFoboKey,
                                  String strEmail,
                                  boolean isAddSharee,
                                  final MapCallback callback) {

        Log.e("DocumentHelper", "saveSharee " + strEmail + " @ " + strFoboKey + ", isAdd = " + isAddSharee);

        String strURLToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String strURLPath = "/v1/fobo-share";
        String strUrl = FoboApplication.hubBaseUrl + strURLPath + "?token=" + strURLToken;
        // the token stays out of the log
        Log.e("DocumentHelper", "saveSharee: url = " + FoboApplication.hubBaseUrl + strURLPath);

        try {

            JSONObject postDataParams = new JSONObject();
            // Adding sends only the key with action 1, and the email is not included. Removing
            // sends action 2 together with the email.
            if (isAddSharee) {
                postDataParams.put("key", strFoboKey);
                postDataParams.put("action", 1);
            }
            else {
                postDataParams.put("key", strFoboKey);
                postDataParams.put("action", 2);
                postDataParams.put("email", strEmail);
            }

            Log.e("DocumentHelper", "saveSharee: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), strUrl, postDataParams,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("DocumentHelper", "onResponse: " + response.toString());
                                boolean result = response.getBoolean("success");
                                if (result) {
                                    Log.e("DocumentHelper", "saveSharee: success " + strEmail);
                                    // "bikeId" in the map is taken from the response's "airpair".
                                    // If "name" or "airpair" is missing, getString throws and the
                                    // caller gets onFailure with the generic unknown message.
                                    Map map = new HashMap();
                                    map.put("name", response.getString("name"));
                                    map.put("bikeId", response.getString("airpair"));
                                    callback.onResult(map);
                                } else {
                                    Log.e("DocumentHelper", "saveSharee: failed");
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        callback.onFailure(message);
                                    }
                                    else {
                                        String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                        callback.onFailure(message);
                                    }
                                }
                            }
                            catch (Exception e) {
                                Log.e("DocumentHelper", "saveSharee: Exception e " + e.getMessage());
                                e.printStackTrace();
                                String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                callback.onFailure(message);
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                try {
                                    String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + str);
                                    JSONObject jsonObject = new JSONObject(str);

                                    // Here 403 maps to onForbidden, while in saveSensorDocument it
                                    // maps to onUnauthorized.
                                    if (statusCode == 403) {
                                        callback.onForbidden();
                                    }
                                    else if (statusCode >= 500 && statusCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.generic_error_message);
                                        callback.onFailure(message);
                                    }
                                    else {
                                        if (jsonObject.has("message")) {
                                            String message = jsonObject.getString("message");
                                            callback.onFailure(message);
                                        }
                                        else {
                                            String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                            callback.onFailure(message);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Log.e("DocumentHelper", "saveSharee: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                    callback.onFailure(message);
                                }
                            }
                            else {
                                callback.onNoInternetConnection();
                            }
                        }
                    });

        }
        catch (Exception e) {
            Log.e("DocumentHelper", "saveSharee: Exception e " + e.getMessage());
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
            callback.onFailure(message);
        }
    }

    /**
     * Switches the event state of a group ride. The request always uses action 4, and eventActive
     * carries the requested state.
     */
    public static void setEventStatus(boolean isEventActivated,
                                      String strGroupId,
                                      final EventStatusCallback callback) {


        Log.e("DocumentHelper", "eventStatus ");
        String strURLToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String strURLPath = "/v1/bike/group-ride";
        String strUrl = FoboApplication.hubBaseUrl + strURLPath + "?token=" + strURLToken;
        // the token stays out of the log
        Log.e("DocumentHelper", "Url " + FoboApplication.hubBaseUrl + strURLPath);

        try {

            // The group id is sent as given, and a null id simply leaves "groupId" out of the
            // JSON.
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("groupId", strGroupId);
            postDataParams.put("action", 4);

            if (isEventActivated) {
                postDataParams.put("eventActive", true);
            }
            else {
                postDataParams.put("eventActive", false);
            }

            Log.e("DocumentHelper", "eventStatus: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), strUrl, postDataParams,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean result = response.getBoolean("success");
                                if (result) {
                                    callback.onSuccess();
                                }
                                else {
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        callback.onFailure(message);
                                    }
                                    else {
                                        String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                        callback.onFailure(message);
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                Log.e("DocumentHelper", "eventStatus On Catch Error, message: " + e.getMessage());
                                String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                callback.onFailure(message);
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                try {
                                    String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + str);
                                    JSONObject jsonObject = new JSONObject(str);

                                    if (statusCode == 403) {
                                        callback.onForbidden();
                                    }
                                    else if (statusCode >= 500 && statusCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.generic_error_message);
                                        callback.onFailure(message);
                                    }
                                    else {
                                        if (jsonObject.has("message")) {
                                            String message = jsonObject.getString("message");
                                            callback.onFailure(message);
                                        }
                                        else {
                                            String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                            callback.onFailure(message);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Log.e("DocumentHelper", "eventStatus: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                    callback.onFailure(message);
                                }
                            }
                            else {
                                callback.onNoInternetConnection();
                            }
                        }
                    });

        }
        catch (Exception e) {
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
            callback.onFailure(message);
        }
    }

    /**
     * Posts a support entry. Only a new entry sends "support_id", and success returns the server's
     * supportId and logId.
     */
    public static void saveSupport(Support support,
                                  boolean isNew,
                                  final DetailCallback callback) {

        Log.e("DocumentHelper", "saveSupport " + support.getSupportId());

        String strURLToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String strURLPath = "/v1/support";
        String strUrl = FoboApplication.hubBaseUrl + strURLPath + "?token=" + strURLToken;
        // the token stays out of the log
        Log.e("DocumentHelper", "Url " + FoboApplication.hubBaseUrl + strURLPath);

        try {

            JSONObject postDataParams = new JSONObject();
            postDataParams.put("title", support.getTitle());
            postDataParams.put("content", support.getContent());

            if (isNew) {
                postDataParams.put("support_id", support.getSupportId());
            }

            Log.e("DocumentHelper", "saveSupport: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), strUrl, postDataParams,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("DocumentHelper", "saveSupport: onResponse: " + response.toString());
                                boolean result = response.getBoolean("success");
                                if (result) {
                                    String supportId = response.getString("supportId");
                                    String logId = response.getString("logId");
                                    // On success the response must also have "message". Without
                                    // it, getString throws after the ids were read, and the caller
                                    // gets onFailure although the server reported success.
                                    Log.e("DocumentHelper", "saveSupport Success: " + response.getString("message"));
                                    callback.onResult(supportId,logId);
                                } else {
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        callback.onFailure(message);
                                    }
                                    else {
                                        String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                        callback.onFailure(message);
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                Log.e("DocumentHelper", "saveSupport On Catch Error, message: " + e.getMessage());
                                String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                callback.onFailure(message);
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                try {
                                    String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "saveSupport: ResponseCode = " + statusCode + ", JSON = " + str);
                                    JSONObject jsonObject = new JSONObject(str);

                                    // There is no 403 branch here, so a forbidden reply is
                                    // reported through onFailure with the server's message.
                                    if (statusCode >= 500 && statusCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.generic_error_message);
                                        callback.onFailure(message);
                                    }
                                    else {
                                        if (jsonObject.has("message")) {
                                            String message = jsonObject.getString("message");
                                            callback.onFailure(message);
                                        }
                                        else {
                                            String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                            callback.onFailure(message);
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Log.e("DocumentHelper", "saveSupport: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
                                    callback.onFailure(message);
                                }
                            }
                            else {
                                callback.onNoInternetConnection();
                            }
                        }
                    });

        }
        catch (Exception e) {
            Log.e("DocumentHelper", "saveSupport: Exception e " + e.getMessage());
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.generic_error_message_unknown);
            callback.onFailure(message);
        }
    }

    /**
     * Fetches the current advertisement and stores it in preferences. onSuccess means a different
     * advertisement was stored, and every other outcome, including the same one again, is
     * onFailure with no reason given.
     */
    public static void getAdvertisement(final AdvertisementCallback callback){

        String strUrl = FoboApplication.authV3Url;
        Log.e("DocumentHelper", "Url " + strUrl );
        Log.e("getAdvertisement", "Url " + strUrl );
        try {

            JSONObject postDataParams = new JSONObject();

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), strUrl, postDataParams,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean result = response.getBoolean("success");
                                if (result) {
                                    // Both "data" and "object" must be present and non-null, but
                                    // only "object" is read.
                                    if(!response.isNull("data")) {
                                        if (!response.isNull("object")) {
                                            JSONObject jsonObject = response.getJSONObject("object");
                                            String strTitle = jsonObject.getString("title");
                                            String strDescription = jsonObject.getString("description");
                                            String strId = jsonObject.getString("id");
                                            String strImage = "";
                                            // A missing or null image is stored as an empty
                                            // string, while a missing title, description, id or
                                            // is_question throws and ends in onFailure.
                                            if(!jsonObject.isNull("image")) {
                                                strImage = jsonObject.getString("image");
                                            }

                                            int isQuestion = jsonObject.getInt("is_question");

                                            String lastId = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_ID", "");
                                            // The preferences are rewritten only when the id
                                            // differs from the stored one. Receiving the same id
                                            // again counts as a failure, so the caller reacts only
                                            // to a new advertisement.
                                            if(!lastId.equals(strId)) {
                                                // The id is written first, together with the fields,
                                                // so the stored title, description, image and flag
                                                // always belong to the stored id.
                                                FoboApplication.instance.putStringPreference("PREFERENCE_ADV_ID", strId);
                                                FoboApplication.instance.putStringPreference("PREFERENCE_ADV_TITLE", strTitle);
                                                FoboApplication.instance.putStringPreference("PREFERENCE_ADV_DESCRIPTION", strDescription);
                                                FoboApplication.instance.putStringPreference("PREFERENCE_ADV_IMAGE", strImage);

                                                boolean isQuestionCheck = false;
                                                // Only the value 1 marks a question. Any other
                                                // number, for example 0 or 2, is stored as false.
                                                if(isQuestion == 1) {
                                                    isQuestionCheck = true;
                                                }
                                                FoboApplication.instance.putBooleanPreference("PREFERENCE_ADV_IS_QUESTION", isQuestionCheck);
                                                callback.onSuccess();
                                            }
                                            else{
                                                callback.onFailure();
                                            }
                                        }
                                        else{
                                            Log.e("DocumentHelper", "getAdvertisement: failed");
                                            callback.onFailure();
                                        }
                                    }
                                    else{
                                        Log.e("DocumentHelper", "getAdvertisement: failed");
                                        callback.onFailure();
                                    }
                                } else {
                                    Log.e("DocumentHelper", "getAdvertisement: failed");
                                    callback.onFailure();
                                }
                            }
                            catch (Exception e) {
                                Log.e("DocumentHelper", "getAdvertisement: e " + e.getMessage());
                                e.printStackTrace();
                                callback.onFailure();
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Every error ends in onFailure, whether there was a response or not.
                            // Parsing the body only decides which log line appears.
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                try {
                                    String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: save bike ResponseCode = " + statusCode + ", JSON = " + str);
                                    new JSONObject(str);
                                    callback.onFailure();
                                }
                                catch (Exception e) {
                                    Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    callback.onFailure();
                                }
                            }
                            else {
                                Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: no internet");
                                callback.onFailure();
                            }
                        }
                    }, null);

        } catch (Exception e) {
            Log.e("DocumentHelper", "getAdvertisement: e " + e.getMessage());
            e.printStackTrace();
            callback.onFailure();
        }
    }

    /**
     * Result of saveSharee. The map holds "name" and "bikeId", and onForbidden is used for a 403.
     */
    public interface MapCallback{
        void onResult(Map map);
        void onFailure(String message);
        void onForbidden();
        void onNoInternetConnection();
    }

    /**
     * Result of saveSupport. With no forbidden method, a 403 reaches onFailure.
     */
    public interface DetailCallback{
        void onResult(String supportId, String logId);
        void onFailure(String message);
        void onNoInternetConnection();
    }

    /**
     * Result of setEventStatus. onForbidden is used for a 403.
     */
    public interface EventStatusCallback{
        void onSuccess();
        void onFailure(String message);
        void onForbidden();
        void onNoInternetConnection();
    }

    /**
     * Result of downloadFirmware. onSuccess runs only after the zip has been written and closed.
     */
    public interface FirmwareCallback2 {
        void onSuccess();
        void onFailure(String message);
        void onNoInternetConnection();
    }

    /**
     * Result of getAdvertisement. onSuccess means a new advertisement is stored in preferences,
     * and onFailure carries no reason.
     */
    public interface AdvertisementCallback{
        void onSuccess();
        void onFailure();
    }

    /**
     * Result of saveSensorDocument. onUnauthorized is used for a 403, and no method runs when the
     * server says the sensor no longer exists.
     */
    public interface ActionCallback2 {
        void onSuccess();
        void onUnauthorized();
        void onError2(String message);
        void onNoInternetConnection();
    }

}
