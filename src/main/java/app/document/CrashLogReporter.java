package app.document;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import my.com.valletra.fobobike2.FoboApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects information and sends internal crash reports to the app's server.
 * The reports can be different types like the sensor crash report or a detailed crash report
 * including file, function and a short description of the crash.
 */
public abstract class CrashLogReporter {

    /**
     * Callback interface for the result of sending a crash report.
     */
    public interface CrashReportListener {
        /** Called when the crash report is successfully sent. */
        void onSuccess();

        /** Called when an error occurs while sending the report (e.g., server error). */
        void onError();

        /** Called when there is no internet connection during the report attempt. */
        void onNoInternetConnection();

        /** Called when sending an internal crash log is not allowed (based on user settings). */
        void onNotAllowToSendInternalCrashLog();
    }

    /**
     * Receives time in whole seconds, either from the server or from the local clock as a
     * fallback.
     */
    public interface TimeCallback {
        void onTimeReceived(int seconds);
    }

    // Returns the current Android version.
    private static String getAndroidVersion() {
        // A "Baklava" codename is reported as 16. Otherwise RELEASE is parsed as an integer, which
        // throws for a release string that is not a plain whole number.
        String release = "";
        try {
            int androidVersion;
            if (Objects.equals(Build.VERSION.CODENAME, "Baklava"))
                androidVersion = 16;
            else
                androidVersion = Integer.parseInt(Build.VERSION.RELEASE);
            release = String.valueOf(androidVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return release;
    }

    public static String getAppVersion() {
        // Stays empty when the package lookup fails.
        String appVersion = "";
        try {
            PackageManager pm = FoboApplication.instance.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(FoboApplication.instance.getPackageName(), 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    // Returns the device info.
    private static String getDeviceInfo() {
        String deviceName = "";
        try {

            // Example: manufacturer "maker" and model "phone 7" give "Maker Phone 7". Model "maker
            // m2" gives "Maker m2", since it already starts with the capitalised manufacturer. An
            // empty manufacturer or model makes substring throw, and the result falls back to "".
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            deviceName = model.substring(0, 1).toUpperCase() + model.substring(1);
            String capitalizedManufacturer = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);
            if (!deviceName.startsWith(capitalizedManufacturer)) {
                deviceName = capitalizedManufacturer + " " + deviceName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            deviceName = "";
        }
        return deviceName;
    }

    public static void fetchServerTime(Context context, TimeCallback callback) {
        // Taken before the request, so a fallback carries the time the fetch started, not the time
        // it failed.
        final int now = (int) (System.currentTimeMillis() / 1000);  // fallback

        try {
            final String url = FoboApplication.logUrl+"/server-time";

            JSONObject json = new JSONObject();
            VolleyRequestHelper.prepareContext(context);
            // Every outcome reaches the callback with some time: the server's "time" field, or the
            // local fallback when the field is missing, the request fails, or setting it up
            // throws.
            VolleyRequestHelper.sendRequest(context, url, json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        int serverTime = response.getInt("time");
                        callback.onTimeReceived(serverTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onTimeReceived(now);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onTimeReceived(now);
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback to the local time
            callback.onTimeReceived(now);
        }
    }

    /**
     * Sends a sensor crash report with the given context and sensor details.
     */
    public static void sendSensorCrashReport(Context context, String sensorBda, String sensorOwnerEmail,
                                             String pressure, String batteryLevel, String temperatureLevel,
                                             String hexValue, boolean isMidgetSensor,
                                             CrashReportListener listener){
        String deviceInfo = "\nApp Name: FOBO Bike 2" +
                "\nSensorBda: " + sensorBda +
                "\nOwner Email: " + sensorOwnerEmail +
                "\nPressure Reading: " + pressure +
                "\nBattery Reading: " + batteryLevel +
                "\nTemperature Reading: " + temperatureLevel +
                "\nisMidget Sensor: " + isMidgetSensor +
                "\nhexValue Sensor: " + hexValue;

        // Nothing is sent unless a context is given and the CRASH_ANALYTIC preference (default
        // off) is on. Both refusals call onNotAllowToSendInternalCrashLog, so listener must not be
        // null.
        if (context!=null){
            if (FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false)){
                fetchServerTime(context, new SensorReportCallback(context, deviceInfo, listener));
            }else {
                listener.onNotAllowToSendInternalCrashLog();
            }
        }else {
            listener.onNotAllowToSendInternalCrashLog();
        }
    }

    /**
     * Sends a detailed crash report including file, function, and description.
     */
    public static void sendCrashReport(Context context, String file, String function, String desc, CrashReportListener listener) {
        String deviceInfo = "\nApp Name: FOBO Bike 2" +
                "\nApp version: " + getAppVersion() +
                "\nDevice Info: " + getDeviceInfo() +
                "\nAndroid Version: " + getAndroidVersion() +
                "\nFile Name: " + file +
                "\nFunction Name: " + function +
                "\n" + desc;

        // Same gate and refusal path as the sensor report.
        if (context!=null){
            if (FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false)){
                fetchServerTime(context, new DetailedReportCallback(context, deviceInfo, listener));
            }else {
                listener.onNotAllowToSendInternalCrashLog();
            }
        }else {
            listener.onNotAllowToSendInternalCrashLog();
        }
    }

    /**
     * Sends a POST request to the server with the provided system log details.
     * This method handles different server responses and triggers appropriate callbacks based on the result.
     *
     * @param context    The context from which the request is being made.
     * @param type       The type of system log (e.g, "and" for Android).
     * @param os         The operating system version of the device.
     * @param time       The time of the log in seconds.
     * @param device     The device information (e.g., brand and model).
     * @param content    The content or description of the crash log.
     * @param encryptedSecret The token
     * @param listener   The listener that will get notified when the log is successfully uploaded or when an error occurs.
     */
    private static void postSystemLog(final Context context,final String type, final String os, final String time, final String device, final String content ,final String encryptedSecret,
                                      final CrashReportListener listener
    ) {
        String url = FoboApplication.logUrl+"/system-log";
        VolleyRequestHelper.prepareContext(context);
        ServerPostRequest request = new ServerPostRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The outcome follows the body's "success" flag, not the HTTP status. A
                        // body that is not JSON or lacks the flag counts as an error.
                        final boolean success;
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response.data));
                            success = jsonResponse.getBoolean("success");
                            Log.e("InternalCrashFeedback", "success: " + success);
                            if (success) {
                                listener.onSuccess();
                            } else {
                                listener.onError();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("InternalCrashFeedback", "response code: catch - 1");
                            listener.onError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A server reply with an error status always ends in onError, whatever its
                        // body. No reply at all is reported as no internet connection.
                        NetworkResponse response = error.networkResponse;

                        // Check the networkResponse or response for detailed information
                        if (response != null) {
                            int statusCode = response.statusCode;
                            try {
                                String responseBody = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                JSONObject jsonResponse = new JSONObject(responseBody);
                                listener.onError();
                            } catch (Exception e) {
                                e.printStackTrace();
                                listener.onError();
                            }
                        } else {
                            Log.e("InternalCrashFeedback", "error.networkResponse is null");
                            listener.onNoInternetConnection();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getDataParams() {
                return new HashMap<>();
            }

            @Override
            protected Map<String, String> getParams() {
                // These form the POST parameters. "time" carries the same seconds that were
                // encrypted into the bearer token.
                Map<String, String> p = new HashMap<>();
                p.put("type", type);
                p.put("os", os);
                p.put("time", time);
                p.put("device", device);
                p.put("content", content);
                return p;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + encryptedSecret);
                return headers;
            }
        };

        // One 10 000 ms attempt and no retry, as VolleyRequestHelper sends its requests, so a slow
        // server is not sent the same log twice.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));

        Volley.newRequestQueue(context).stop();
        VolleyRequestHelper.getDefaultRequestQueue(context).add(request);

    }

    /**
     * Sends at most one log per 30 seconds of local clock. A call inside that window returns
     * without sending and without calling the listener. Example: with the last send at 1000, a
     * call at 1025 is dropped and one at 1030 goes out.
     */
    static void sendThrottledCrashLog(Context context, int seconds, String message, CrashReportListener listener) {
        long lastTime = FoboApplication.instance.getLongPreference("CRASH_LOG_LAST_UPDATE_TIME", 0);
        long now = (new Date().getTime()/1000);  // Convert milliseconds to seconds
        if (now - lastTime >= 30){

            // The token is the encrypted decimal string of the received seconds.
            byte[] encrypted = AesCrypto.encrypt(String.valueOf(seconds).getBytes());
            String token = AesCrypto.encode(encrypted);

            String type = "and";
            String os = "";
            try {
                if (Objects.equals(Build.VERSION.CODENAME, "Baklava"))
                    os = String.valueOf(16);
                else
                    os = String.valueOf(Integer.parseInt(Build.VERSION.RELEASE));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String timeSeconds = String.valueOf(seconds);
            // Brand and model are used as they are, not in getDeviceInfo's capitalised form.
            String device = Build.BRAND + " " + Build.MODEL;
            String content = message;

            // Stored before posting, so a failed or offline send also starts a new 30-second
            // window.
            FoboApplication.instance.putLongPreference("CRASH_LOG_LAST_UPDATE_TIME", (new Date().getTime()/1000));

            // Forwards each result to the caller's listener unchanged.
            postSystemLog(context,type, os, timeSeconds, device, content, token, new CrashReportListener() {
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }

                @Override
                public void onError() {
                    listener.onError();
                }

                @Override
                public void onNoInternetConnection() {
                    listener.onNoInternetConnection();
                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {
                    listener.onNotAllowToSendInternalCrashLog();
                }
            });
        }
    }

}
