package app.document;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Service;
import my.com.valletra.fobobike2.models.Support;

import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import java.util.Arrays;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;
import java.util.Map;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import my.com.valletra.fobobike2.widgets.BikeWidgetProvider;
import my.com.valletra.fobobike2.widgets.ChangeBikeWidgetActivity;
import java.util.Date;
import android.content.Context;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import java.io.File;
import java.io.FileOutputStream;
import android.net.Uri;
import java.net.HttpURLConnection;
import org.json.JSONException;

/**
 * Static helpers that fetch service records, support cases and user unit preferences from the hub.
 * Each request carries the APP_TOKEN preference as a query parameter and reports back through one
 * of the callback interfaces declared below.
 *
 * Static helpers for hub requests. Each reads APP_TOKEN from preferences, sends it as the token
 * query parameter, and reports the outcome to the caller only through the callback passed in.
 *
 * Static helper for hub requests and the local-to-hub migration chain; all state lives in static
 * fields shared by every caller.
 *
 * Static helper that restores bikes, sensors, services and group rides from comma-separated id
 * lists in preferences, prunes entries dropped since the last snapshot, and sends release and
 * sharee posts to the hub.
 *
 * Static helpers for bike, sensor and group ride requests and for cleaning up locally cached group
 * ride data. All state lives in static fields, so every caller shares one errorMessage and one
 * isSyncing.
 *
 * Static state shared by the whole app. The flags below make sure that only one repost and one
 * migration post are in flight at a time.
 *
 * These are static helpers that POST JSON to hub endpoints, passing the stored APP_TOKEN as a
 * query parameter. Every outcome is reported through the caller's listener, and exceptions are
 * caught and mapped to onError instead of being thrown to the caller.
 *
 * Static helpers that each post one request to the backend and report the result only through
 * their callback, never by return value. Errors are sorted into forbidden, server error (5xx), no
 * response, and server message or generic message.
 *
 * Static helpers for server requests. Each request appends the stored APP_TOKEN as a query
 * parameter to FoboApplication.baseUrl, and answers the caller through the given callback from
 * Volley's listeners.
 *
 * Holds only static members and static listener references, so every caller in the process shares
 * one loading listener and one set of flags.
 *
 * Holds only static state and static request methods, so it is used without an instance. Every
 * request reports back through one of the nested callback interfaces.
 */
public abstract class DocumentHelper {

    /**
     * Keys of the bike groups in the bike list response
     *
     * Each type must be present in "result" as an array, or getJSONArray throws and the refresh is
     * abandoned. The literal "share" is also compared when isSharee is set, so the two must match.
     */
    private static String[] ownershipTypes = new String[]{"personal", "share"};
    /**
     * Migration posts one pressure entry per position in this order, and every position must be
     * present in a bike's pressure map (see postMigrateBike).
     *
     * tire positions used as keys of the pressure settings
     *
     * Fixed order of tire position keys; saveBikeDocument reads pressure settings for exactly
     * these four and no others.
     *
     * Every position listed here must exist in pressureSettings with all seven int fields.
     * Otherwise getJSONObject or getInt throws and the whole bike list falls back to local memory.
     *
     * The order is fixed as FR, RR, RL, FL, so index 0 is FR and index 3 is FL. Reordering changes
     * what every index refers to.
     */
    private static String[] tirePositions = new String[]{"FR", "RR", "RL", "FL"};
    /**
     * Used as the in-flight marker for bike reposts. Empty means no repost is running.
     * resendFailedBikes sets it to the queued id it is reposting, and every finishing path of
     * repostBike sets it back to "". resendFailedBikes does nothing while it is non-empty.
     */
    public static String errorMessage = "";
    /**
     * Holds the bda of the sensor being reposted. An empty value means none is in flight.
     */
    public static String pendingUrl = "";
    public static String currentUserId = "";
    /**
     * Holds the key of the group member record being reposted. An empty value means none is in
     * flight.
     */
    public static String currentEmail = "";
    /**
     * Within this class it is only ever cleared. Every finished or abandoned repost path sets it
     * to false together with errorMessage.
     *
     * True while a repost request is running. Every completion path resets it.
     */
    public static boolean isSyncing = false;
    /**
     * Single in-flight guard for the migration chain: set before a bike, service or sharee post
     * starts and cleared in that post's callbacks, so at most one migration request runs at a
     * time.
     *
     * True while the hub-migrated post is in flight.
     */
    public static boolean isLoadingSupport = false;
    /**
     * While true, checkRepostData starts no repost. It is set while the hub-migrated post is
     * pending.
     */
    public static boolean isLoading = false;
    /**
     * True until the first readBikesFromLocalMemory finishes; later reloads never trigger
     * getServiceList.
     *
     * Set only through setAutoRefresh.
     */
    private static boolean autoRefresh = true;
    private static boolean active = true;

    public interface GroupLocationCallback {
        void onComplete();
    }

    public interface DoneCallback {
        void onComplete();
    }

    public interface FinishCallback {
        void onComplete();
    }

    public interface EmptyCallback {
        void onDone();
    }

    public interface CloseCallback {
        void onClose();
    }

    /**
     * Loading listener stored by setLoadingCallback. It stays null until a caller registers with
     * active set to true.
     */
    public interface ConnectionListener {
        void onLoadingChanged(boolean isLoading);
        void onComplete();
        void onNoInternetConnection();
    }

    private static GroupLocationCallback groupLocationCallback;
    private static ConnectionListener connectionListener;
    private static DoneCallback doneCallback;

    /**
     * Fetches the service records for one device and caches those that belong to known bikes.
     * Every outcome ends by handing the callback to readServicesFromLocalMemory: success, a false
     * "success" flag, a parse error, a network error, or an exception while sending. So the caller
     * goes through the same local read whether or not the network call worked.
     */
    public static void getServiceList(String deviceId, FinishCallback callback) {
        Log.e("DocumentHelper", "getServiceList ");
        final String AppToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // The token and deviceId are appended as they are, without encoding, so they must already
        // be valid in a query string.
        String url = FoboApplication.hubBaseUrl + "/v1/incar_service_list?token=" + AppToken + "&airpair=" + deviceId + "&project=3";
        // the token is left out of the logged url
        Log.e("DocumentHelper", "getServiceList: url = " + FoboApplication.hubBaseUrl + "/v1/incar_service_list?token=***&airpair=" + deviceId + "&project=3");
        try {
            JSONObject dataJson = new JSONObject();
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(),
                    url, dataJson, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                if (jsonObject.getBoolean("success")) {
                                    Log.e("DocumentHelper", "getServiceList: success");
                                    HashMap<String, Service> cargoList = new HashMap<>();
                                    JSONArray result = jsonObject.getJSONArray("result");
                                    Log.e("DocumentHelper", "getServiceList: " + result.toString());
                                    for (int i = 0; i < result.length(); i++) {
                                        JSONObject object = result.getJSONObject(i);
                                        String serialNumber = object.getString("serial_number");
                                        // Records whose serial_number is not in Bike.getBikeList()
                                        // are dropped, so only bikes this app already knows get a
                                        // cached Service.
                                        if (Bike.getBikeList().containsKey(serialNumber)) {
                                            Service service = new Service();
                                            service.setBikeName(Bike.getInstance(serialNumber).getName());
                                            service.setBikeId(serialNumber);
                                            service.setRecordId(object.getInt("record_id"));
                                            service.setLastService(object.getLong("last_service"));
                                            service.setNextService(object.getLong("next_service"));
                                            service.setItem(object.getString("item"));
                                            service.setDescription(object.getString("description"));
                                            service.setBda(object.getString("bda"));
                                            service.setUserId(object.getInt("user_id"));
                                            // alert_before may be JSON null, and getLong on a null
                                            // value throws. The null case is stored as -1, so
                                            // readers must treat -1 as "no alert set" rather than
                                            // a duration.
                                            if (!object.isNull("alert_before")) {
                                                service.setAlertBefore(object.getLong("alert_before"));
                                            } else {
                                                service.setAlertBefore(-1L);
                                            }
                                            CacheMemoryHelper.storeService(service);
                                        }
                                    }
                                    // This runs after all matching records have been stored, so
                                    // the local read sees the fresh entries.
                                    readServicesFromLocalMemory(callback);
                                } else {
                                    Log.e("DocumentHelper", "getServiceList: failed");
                                    String msg = jsonObject.getString("message");
                                    if (msg != null && !msg.isEmpty() && !msg.equals("")) {
                                        Log.e("DocumentHelper", "getServiceList: message = " + msg);
                                    }
                                    readServicesFromLocalMemory(callback);
                                }
                            } catch (Exception e) {
                                // A bad field aborts the loop partway through. Records stored
                                // before it stay cached, and the ones after it are not stored in
                                // this call.
                                Log.e("DocumentHelper", "getServiceList: e " + e.getMessage());
                                e.printStackTrace();
                                readServicesFromLocalMemory(callback);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                try {
                                    Log.e("DocumentHelper", "getServiceList: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8")));
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "getServiceList: onErrorResponse: e " + e.getMessage());
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e("DocumentHelper", "getServiceList: onErrorResponse: error " + error.getMessage() + ", " + error.getLocalizedMessage());
                            }
                            // A network or HTTP error still falls back to the local read, so
                            // previously cached services remain available offline.
                            readServicesFromLocalMemory(callback);
                        }
                    }, null);
        } catch (Exception e) {
            Log.e("DocumentHelper", "getServiceList: e " + e.getMessage());
            e.printStackTrace();
            // This covers failures while building or queuing the request, before any response
            // listener runs.
            readServicesFromLocalMemory(callback);
        }
    }

    /**
     * Fetches the message log of one support case and attaches it to Support.getInstance(id). The
     * callback is called only when parsing succeeds. A false flag, an exception or a network error
     * is only logged, so the caller gets no signal in those cases.
     */
    public static void getSupportCase(String id, CloseCallback callback) {
        Log.e("DocumentHelper", "getSupportCase ");
        final String AppToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/support/list?token=" + AppToken + "&id=" + id;
        // the token is left out of the logged url
        Log.e("DocumentHelper", "getSupportCase: url = " + FoboApplication.hubBaseUrl + "/v1/support/list?token=***&id=" + id);
        try {
            JSONObject dataJson = new JSONObject();
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(),
                    url, dataJson, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                if (jsonObject.getBoolean("success")) {
                                    Log.e("DocumentHelper", "getSupportCase: success");
                                    JSONArray result = jsonObject.getJSONArray("result");
                                    Log.e("DocumentHelper", "getSupportCase: " + result.toString());
                                    // Only the first entry of "result" is read. An empty array
                                    // throws here, which skips the callback.
                                    JSONObject jsonSupport = result.getJSONObject(0);
                                    Log.e("DocumentHelper", "getSupportCase: jsonSupport = " + jsonSupport.toString());
                                    JSONArray logs = jsonSupport.getJSONArray("logs");
                                    List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                                    for (int i = 0; i < logs.length(); i++) {
                                        JSONObject childObject = logs.getJSONObject(i);
                                        HashMap<String, Object> map = new HashMap<>();
                                        // Each log entry becomes a map with the keys from, time,
                                        // content, admin, attachment and filename. "time" holds
                                        // the created_at value as a long.
                                        map.put("from", childObject.getString("from"));
                                        map.put("time", childObject.getLong("created_at"));
                                        map.put("content", childObject.getString("content"));
                                        map.put("admin", childObject.getBoolean("admin"));
                                        // A null attachment or filename is stored as "", so
                                        // readers can always cast both keys to String without a
                                        // null check.
                                        if (!childObject.isNull("attachment")) {
                                            map.put("attachment", childObject.getString("attachment"));
                                        } else {
                                            map.put("attachment", "");
                                        }
                                        if (!childObject.isNull("filename")) {
                                            map.put("filename", childObject.getString("filename"));
                                        } else {
                                            map.put("filename", "");
                                        }
                                        list.add(map);
                                    }
                                    // The logs replace whatever list this instance held, and they
                                    // are keyed by the same id that was sent in the request.
                                    Support support  = Support.getInstance(id);
                                    support.setSupportLogs(list);
                                    callback.onClose();
                                } else {
                                    Log.e("DocumentHelper", "getSupportCase: failed");
                                    String msg = jsonObject.getString("message");
                                    if (msg != null && !msg.isEmpty() && !msg.equals("")) {
                                        Log.e("DocumentHelper", "getSupportCase: message = " + msg);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "getSupportCase: e " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                try {
                                    Log.e("DocumentHelper", "getSupportCase: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8")));
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "getSupportCase: onErrorResponse: e " + e.getMessage());
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e("DocumentHelper", "getSupportCase: onErrorResponse: error " + error.getMessage() + ", " + error.getLocalizedMessage());
                            }
                        }
                    }, null);
        } catch (Exception e) {
            Log.e("DocumentHelper", "getSupportCase: e " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Refreshes every support case of the user. Each entry is written onto the object
     * Support.getInstance returns for its support_id, so existing instances are updated in place.
     * As with getSupportCase, the callback runs only on success.
     */
    public static void getSupportList(CloseCallback callback) {
        Log.e("DocumentHelper", "getSupportList ");
        final String AppToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/support/list?token=" + AppToken;
        // the token is left out of the logged url
        Log.e("DocumentHelper", "getSupportList: url = " + FoboApplication.hubBaseUrl + "/v1/support/list?token=***");
        try {
            JSONObject dataJson = new JSONObject();
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(),
                    url, dataJson, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                if (jsonObject.getBoolean("success")) {
                                    Log.e("DocumentHelper", "getSupportList: success");
                                    HashMap<String, Support> supportList = new HashMap<>();
                                    JSONArray result = jsonObject.getJSONArray("result");
                                    Log.e("DocumentHelper", "getSupportList: " + result.toString());
                                    for (int i = 0; i < result.length(); i++) {
                                        JSONObject object = result.getJSONObject(i);
                                        int supportId = object.getInt("support_id");
                                        // The id is turned into a String to match the key form
                                        // that getSupportCase passes to getInstance.
                                        Support support = Support.getInstance(String.valueOf(supportId));
                                        support.setSupportId(supportId);
                                        support.setUserId(object.getInt("user_id"));
                                        support.setEmail(object.getString("email"));
                                        support.setName(object.getString("name"));
                                        support.setTitle(object.getString("title"));
                                        support.setContent(object.getString("content"));
                                        // "solved" is read as an int, not a boolean.
                                        support.setSolved(object.getInt("solved"));
                                        support.setSolvedBy(object.getString("solved_by"));
                                        support.setRemark(object.getString("remark"));
                                        support.setCreatedTime(object.getLong("created_at"));
                                        supportList.put(String.valueOf(support.getSupportId()), support);
                                        Support.getInstance(String.valueOf(supportId));
                                        Log.e("DocumentHelper", "onResponse: test after get support");
                                        Log.e("DocumentHelper", "onResponse: " + support.getSupportId() + " " + support.getTitle());
                                    }
                                    // This is reached only if every entry parsed. An exception in
                                    // the loop leaves the earlier entries updated and the later
                                    // ones untouched, and it skips the callback.
                                    callback.onClose();
                                } else {
                                    Log.e("DocumentHelper", "getSupportList: failed");
                                    String msg = jsonObject.getString("message");
                                    if (msg != null && !msg.isEmpty() && !msg.equals("")) {
                                        Log.e("DocumentHelper", "getSupportList: message = " + msg);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "getSupportList: e " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                try {
                                    Log.e("DocumentHelper", "getSupportList: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8")));
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "getSupportList: onErrorResponse: e " + e.getMessage());
                                    e.printStackTrace();
                                }
                            } else {
                                Log.e("DocumentHelper", "getSupportList: onErrorResponse: error " + error.getMessage() + ", " + error.getLocalizedMessage());
                            }
                        }
                    }, null);
        } catch (Exception e) {
            Log.e("DocumentHelper", "getSupportList: e " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Syncs the pressure and temperature unit preferences from the user profile. The callback may
     * be null.
     */
    public static void getUserPreference(EmptyCallback callback) {
        Log.e("DocumentHelper", "getUserPreference ");
        final String AppToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/user?token=" + AppToken;
        // the token is left out of the logged url
        Log.e("DocumentHelper", "getUserPreference: url = " + FoboApplication.hubBaseUrl + "/v1/user?token=***");
        // Without a token no request is sent and the callback runs at once, so callers are not
        // left waiting when logged out.
        if (!AppToken.equals("")) {
            try {
                JSONObject dataJson = new JSONObject();
                VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
                VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(),
                        url, dataJson, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                try {
                                    if (jsonObject.getBoolean("success")) {
                                        Log.e("DocumentHelper", "getUserPreference: success");
                                        JSONObject result = jsonObject.getJSONObject("userPreference");
                                        Log.e("DocumentHelper", "onResponse: result = " + result.toString());
                                        String pressureUnit = result.getString("pressureUnit");
                                        // The field holds either the text "Not Set" or a unit
                                        // code. Reading it first as a String lets the code test
                                        // for "Not Set" before calling getInt. Any other
                                        // non-numeric text makes getInt throw, which skips the
                                        // remaining steps and the callback.
                                        if (!pressureUnit.equals("Not Set")) {
                                            FoboApplication.instance.putStringPreference("PRESSURE_UNIT", UnitHelper.getUnitName(true, result.getInt("pressureUnit")));
                                        } else {
                                            // Removing the preference, rather than keeping the old
                                            // one, makes "Not Set" on the server clear a unit
                                            // chosen earlier on this device.
                                            FoboApplication.instance.removePreference("PRESSURE_UNIT");
                                        }
                                        // Pressure is saved before temperature is read. If the
                                        // temperature value fails to parse, the new pressure unit
                                        // is kept and the callback does not run.
                                        String temperatureUnit = result.getString("temperatureUnit");
                                        if (!temperatureUnit.equals("Not Set")) {
                                            FoboApplication.instance.putStringPreference("TEMP_UNIT", UnitHelper.getUnitName(false, result.getInt("temperatureUnit")));
                                        } else {
                                            FoboApplication.instance.removePreference("TEMP_UNIT");
                                        }
                                        // The callback runs only after both units are saved or
                                        // removed, and not on a false flag or a network error.
                                        if (callback != null) {
                                            callback.onDone();
                                        }
                                    } else {
                                        Log.e("DocumentHelper", "getUserPreference: failed");
                                        String msg = jsonObject.getString("message");
                                        if (msg != null && !msg.isEmpty() && !msg.equals("")) {
                                            Log.e("DocumentHelper", "getUserPreference: message = " + msg);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "getUserPreference: e " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                NetworkResponse response = error.networkResponse;
                                if (response != null) {
                                    int statusCode = response.statusCode;
                                    try {
                                        Log.e("DocumentHelper", "getUserPreference: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8")));
                                    } catch (Exception e) {
                                        Log.e("DocumentHelper", "getUserPreference: onErrorResponse: e " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.e("DocumentHelper", "getUserPreference: onErrorResponse: error " + error.getMessage() + ", " + error.getLocalizedMessage());
                                }
                            }
                        }, null);
            } catch (Exception e) {
                Log.e("DocumentHelper", "getUserPreference: e " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            if (callback != null) {
                callback.onDone();
            }
        }
    }

    private static RequestCallback requestCallback;
    private static StatusCallback statusCallback;

    /**
     * Used by removeGroupMember. onForbidden is for HTTP 403 and onNoInternetConnection for an
     * error with no HTTP response. Every other failure goes to onFailure with a message to show.
     */
    public interface GroupMemberCallback {
        void onSuccess();

        void onFailure(String message);

        void onForbidden();

        void onNoInternetConnection();
    }

    /**
     * Used by insertService. It has the same outcome mapping as the member callbacks, except that
     * HTTP 403 is reported as onUnauthorized.
     *
     * Used by rotateSensor; onError2 always gets a message, either the server's or the generic
     * string.
     *
     * Result of saveSensorDocument. onUnauthorized is used for a 403, and no method runs when the
     * server says the sensor no longer exists.
     *
     * saveUserPreference calls exactly one of these per request.
     *
     * updateService calls onError2 for every non-network failure except a 403.
     */
    public interface ActionCallback2 {
        void onSuccess();

        void onError2(String message);

        void onUnauthorized();

        void onNoInternetConnection();
    }

    /**
     * Used by setMemberInvolved, with the same mapping as GroupMemberCallback.
     */
    public interface MemberStatusCallback {
        void onSuccess();

        void onFailure(String message);

        void onForbidden();

        void onNoInternetConnection();
    }

    /**
     * onError carries no detail. Every failure path in fetchWidgetBikes ends here, so callers
     * cannot tell an empty token from a network or parse error.
     */
    public interface BikeListCallback {
        void onBikesLoaded(ArrayList<Bike> bikeList);

        void onError();
    }

    /**
     * Loads both bike groups and their sensors, then calls exactly one of onBikesLoaded or
     * onError. With an empty token no request is sent and onError runs before this method returns.
     */
    public static void fetchWidgetBikes(final BikeListCallback callback) {
        Log.e("DocumentHelper", "getWidgetBikeList ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        String url = FoboApplication.hubBaseUrl + "/v1/bike/list?token=" + token;

        // Logs only the part before "?token=" so the token stays out of the log. indexOf always
        // finds it because the url was just built with it.
        Log.e("DocumentHelper", "getWidgetBikeList: url = " + url.substring(0, url.indexOf("?token=")));

        if (!token.isEmpty()) {
            try {
                JSONObject postDataParams = new JSONObject();

                VolleyRequestHelper.prepareContext(FoboApplication.instance.getApplicationContext());

                VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        parseBikeResponse((JSONObject) response);
                    }

                    public void parseBikeResponse(JSONObject response) {
                        String profile_type;
                        String bike_s_n;
                        JSONObject jBike_result;
                        ArrayList<Bike> bikes;
                        try {
                            Boolean success = response.getBoolean("success");
                            if (success) {
                                Log.e("DocumentHelper", "getWidgetBikeList: success");
                                bikes = new ArrayList<>();
                                HashMap<String, String> bikeAndSensors = new HashMap<>();

                                Log.e("DocumentHelper", "getWidgetBikeList: response received");
                                JSONObject jBikeResult = response.getJSONObject("result");

                                // Reads "personal" first, then "share". getJSONArray throws if
                                // either key is missing, and that aborts the whole parse into
                                // onError. No partial list is returned.
                                for (int j = 0; j < DocumentHelper.ownershipTypes.length; j++) {
                                    profile_type = DocumentHelper.ownershipTypes[j];
                                    JSONArray jBikeType = jBikeResult.getJSONArray(profile_type);
                                    for (int i = 0; i < jBikeType.length(); i++) {
                                        jBike_result = jBikeType.getJSONObject(i);
                                        bike_s_n = jBike_result.getString("s_n");

                                        Log.e("DocumentHelper", "getWidgetBikeList: profileType = " + profile_type);
                                        Log.e("DocumentHelper", "getWidgetBikeList: bikeId = " + bike_s_n);

                                        // Every field below is reassigned from this entry. A
                                        // missing required key throws, which drops every bike, not
                                        // just this one.
                                        Bike bike = Bike.getInstance(bike_s_n);
                                        bike.setProfileType(profile_type.toLowerCase());
                                        bike.setBikeId(bike_s_n);
                                        bike.setKey(jBike_result.getString("secret"));
                                        bike.setId(jBike_result.getString("_id"));
                                        bike.setName(jBike_result.getString("name"));
                                        bike.setOwner(jBike_result.getString("owner"));
                                        bike.setBikeType(jBike_result.getInt("bikeType"));
                                        bike.setLastSync(jBike_result.getString("last_sync"));
                                        bike.setLastSeenTimestamp(jBike_result.getLong("lastSeen"));
                                        bike.setVersion(jBike_result.getInt("version"));
                                        bike.setShareeLink(jBike_result.getString("invitation_key"));
                                        // isNull is true both for an absent key and for a JSON
                                        // null, so either case gives false.
                                        if (!jBike_result.isNull("getZeroAlert")) {
                                            bike.setGetZeroAlert(jBike_result.getBoolean("getZeroAlert"));
                                        } else {
                                            bike.setGetZeroAlert(false);
                                        }

                                        // The sharee flag comes from which group the bike was
                                        // listed under, not from a field in the entry.
                                        if (profile_type.equals("share")) {
                                            bike.setIsSharee(true);
                                        } else {
                                            bike.setIsSharee(false);
                                        }

                                        // Reset first, so a bike whose "sensor" is absent, null or
                                        // an empty array ends with an empty map rather than
                                        // whatever it held before.
                                        bike.setSensors(new HashMap<>());
                                        if (!jBike_result.isNull("sensor")) {
                                            Log.e("DocumentHelper", "getWidgetBikeList: sensor not null");
                                            // The isNull check above has to come first. Otherwise
                                            // getJSONArray would throw for a null "sensor" value.
                                            if (jBike_result.getJSONArray("sensor").length() > 0) {
                                                HashMap<Integer, String> sensorMap = new HashMap<>();
                                                JSONArray jBike_sensor = jBike_result.getJSONArray("sensor");
                                                for (int k = 0; k < jBike_sensor.length(); k++) {
                                                    JSONObject jSensor = jBike_sensor.getJSONObject(k);
                                                    String sensor_bda = jSensor.getString("bda");
                                                    Sensor sensor = Sensor.getInstance(sensor_bda);
                                                    sensor.setId(jSensor.getString("_id"));
                                                    sensor.setKey(jSensor.getString("secret"));
                                                    sensor.setVersion(jSensor.getInt("version"));
                                                    sensor.setBda(sensor_bda);
                                                    sensor.setBikeId(bike_s_n);
                                                    sensor.setTireId(jSensor.getInt("tireId"));
                                                    sensor.setTirePosition(jSensor.getInt("tirePosition"));
                                                    // Read as a string and then parsed. This accepts a
                                                    // JSON number or a numeric string, but a non-numeric
                                                    // value throws NumberFormatException and fails the
                                                    // whole list.
                                                    sensor.setLastSeenTimestamp(Long.parseLong(jSensor.getString("lastSeenTimestamp")));
                                                    sensor.setPressure(jSensor.getInt("pressure"));
                                                    sensor.setBattery(jSensor.getInt("battery"));
                                                    sensor.setTemperature(jSensor.getInt("temperature"));
                                                    sensor.setStatus(jSensor.getInt("status"));
                                                    sensor.setIsRotating(jSensor.getInt("isRotating"));
                                                    sensor.setType(jSensor.getString("type"));
                                                    sensor.setOwner(jSensor.getString("owner"));
                                                    sensor.setLastSync(jSensor.getString("last_sync"));
                                                    sensor.setSecretKey(jSensor.getString("secretKey"));
                                                    // Kept after the readings above are stored, so the
                                                    // check is given the sensor with this response's
                                                    // values.
                                                    sensor.setAlertType(Sensor.checkAlertType(sensor));
                                                    // Uses has(), unlike the isNull checks above, so
                                                    // only an absent key falls back to the empty string.
                                                    if (jSensor.has("firmware")) {
                                                        sensor.setFirmware(jSensor.getString("firmware"));
                                                    } else {
                                                        sensor.setFirmware("");
                                                    }
                                                    if (jSensor.has("hardware")) {
                                                        sensor.setHardware(jSensor.getString("hardware"));
                                                    } else {
                                                        sensor.setHardware("");
                                                    }
                                                    // Keyed by tire position, with the bda as the value.
                                                    // If two sensors report the same position, the later
                                                    // one in the array replaces the earlier.
                                                    sensorMap.put(sensor.getTirePosition(), sensor_bda);
                                                    Log.e("DocumentHelper", "onResponse: end sensor " + sensor_bda);
                                                }
                                                // Only replaces the empty map set above when the
                                                // array had at least one entry.
                                                bike.setSensors(sensorMap);
                                            }
                                        }

                                        Log.e("DocumentHelper", "getWidgetBikeList: onResponse: end get sensors");
                                        bikes.add(bike);
                                        Log.e("DocumentHelper", "getWidgetBikeList: " + bike.getBikeId() + " end");
                                    }
                                }

                                callback.onBikesLoaded(bikes);
                            } else {
                                Log.e("DocumentHelper", "getWidgetBikeList: failed");
                                // getString throws when "message" is absent. The catch below then
                                // calls onError, so the caller sees the same result either way.
                                String sMessage = response.getString("message");
                                if (sMessage != null && !sMessage.isEmpty() && !sMessage.equals("")) {
                                    Log.e("DocumentHelper", "getWidgetBikeList: message = " + sMessage);
                                }
                                callback.onError();
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "getWidgetBikeList: e " + e.getMessage());
                            e.printStackTrace();
                            callback.onError();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley leaves networkResponse null when no HTTP response arrived, for
                        // example on a timeout or no connection. Both branches end in onError;
                        // only the log differs.
                        final NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null)
                        {
                            int httpResponseCode = networkResponse.statusCode;
                            try {
                                // parseCharset falls back to utf-8 when the response headers name
                                // no charset.
                                String responseJson = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                Log.e("DocumentHelper", "getWidgetBikeList: onErrorResponse: ResponseCode = " + httpResponseCode + ", JSON = " + responseJson);
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "getWidgetBikeList: onErrorResponse: e " + e.getMessage());
                                e.printStackTrace();
                            }
                            callback.onError();
                        }
                        else //its not a response so it's network error
                        {
                            Log.e("DocumentHelper", "getWidgetBikeList: onErrorResponse: error " + error.getMessage() + ", " + error.getLocalizedMessage());
                            callback.onError();
                        }
                    }
                }, null);

            } catch (Exception e) {
                Log.e("DocumentHelper", "getWidgetBikeList: e " + e.getMessage());
                e.printStackTrace();
                callback.onError();
            }
        } else {
            Log.e("DocumentHelper", "getWidgetBikeList: skip for empty token");
            callback.onError();
        }
    }




    /**
     * Removes the member with this email from the group. Outcomes: success -> onSuccess; success
     * false -> onFailure with the server message or a generic string; 403 -> onForbidden; 5xx ->
     * server-error string; no HTTP response -> onNoInternetConnection.
     */
    public static void removeGroupMember(String email, String groupId, final GroupMemberCallback callback) {
        Log.e("DocumentHelper", "groupMemberRemove ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        // The path is group-ride-member, which is not the group-ride/member path that
        // setMemberInvolved posts to.
        String url_group_member_remove = FoboApplication.hubBaseUrl + "/v1/bike/group-ride-member?token=" + token;

        Log.e("DocumentHelper", "Url " + url_group_member_remove.substring(0, url_group_member_remove.indexOf("?token=")));

        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("groupId", groupId);
            postDataParams.put("action", 2);
            postDataParams.put("email", email);

            Log.e("DocumentHelper", "groupMemberRemove: postDataParams = " + postDataParams);
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url_group_member_remove, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    // The response is cast straight to JSONObject. A cast failure here is not
                    // inside the try below.
                    parseRemoveResponse((JSONObject) response);
                }

                public void parseRemoveResponse(JSONObject response) {
                    try {
                        Boolean success = response.getBoolean("success");
                        if (success) {
                            callback.onSuccess();
                        } else {
                            // The message is optional on failure; without it the generic
                            // request-failed string is shown.
                            if (response.has("message")) {
                                String sMessage = response.getString("message");
                                callback.onFailure(sMessage);
                            } else {
                                String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                                callback.onFailure(sMessage);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DocumentHelper", "groupMemberRemove On Catch Error, message: " + e.getMessage());
                        String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                        callback.onFailure(sMessage);
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    final NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {

                        int httpResponseCode = networkResponse.statusCode;
                        try {
                            String responseJson = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + httpResponseCode + ", JSON = " + responseJson);

                            // The body is parsed before the status is checked. A non-JSON body,
                            // such as an empty or HTML error page, throws and gives the generic
                            // request-failed string even for 403 or 5xx.
                            JSONObject response = new JSONObject(responseJson);

                            // Only 403 goes to onForbidden. Other 4xx codes, 401 included, take
                            // the message branch below.
                            if (httpResponseCode == 403) {
                                callback.onForbidden();
                            } else if (httpResponseCode >= 500 && httpResponseCode <= 599) {
                                String sMessage = FoboApplication.instance.getString(R.string.server_error_please_try_again_later);
                                callback.onFailure(sMessage);
                            } else {
                                if (response.has("message")) {
                                    String sMessage = response.getString("message");
                                    callback.onFailure(sMessage);
                                } else {
                                    String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                                    callback.onFailure(sMessage);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "groupMemberRemove: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                            callback.onFailure(sMessage);
                        }
                    } else {
                        // No HTTP response at all, which includes timeouts as well as a missing
                        // connection.
                        callback.onNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
            callback.onFailure(sMessage);
        }
    }




    /**
     * Rebuilds the in-memory bike, sensor, group ride and group member lists from ids cached in
     * preferences. All four lists are reset to empty first. A missing or unreadable cache
     * therefore leaves them empty, not holding earlier contents.
     */
    public static void restoreFromLocalMemory() {
        Log.e("DocumentHelper", "initReadFromLocalMemory: ");

        Bike.setBikeList(new HashMap<>());
        Sensor.setSensorList(new HashMap<>());
        GroupRide.setGroupRideList(new HashMap<>());
        GroupMember.setGroupMemberList(new HashMap<>());


        HashMap<String, Bike> myBikeList = new HashMap<>();
        HashMap<String, Sensor> mySensorList = new HashMap<>();
        HashMap<String, GroupRide> myGroupRideList = new HashMap<>();
        HashMap<String, GroupMember> myGroupMemberList = new HashMap<>();


        String sBikeLocalMemory = FoboApplication.instance.getStringPreference("BIKE_LIST_LOCAL_MEMORY", "");
        String sBikeMigratePost = FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "");

        String sGroupRideLocalMemory = FoboApplication.instance.getStringPreference("GROUP_RIDE_LIST_LOCAL_MEMORY", "");
        String sGroupMemberLocalMemory = FoboApplication.instance.getStringPreference("GROUP_MEMBER_LIST_LOCAL_MEMORY_1", "");


        // Bike ids can come from both preference keys. The merged string is read below as a
        // comma-separated id list.
        String bikeListLocalMemoryMerged = CacheMemoryHelper.mergePrefStrings(sBikeLocalMemory, sBikeMigratePost);
        Log.e("DocumentHelper", "initReadFromLocalMemory: bikeListLocalMemoryMerged = " + bikeListLocalMemoryMerged);

        if (!bikeListLocalMemoryMerged.isEmpty()) {
            // split(",") drops trailing empty entries but keeps leading and middle ones, so the
            // check below is still needed. Example: ",a,,b," gives ["", "a", "", "b"].
            List<String> bikeIds = Arrays.asList(bikeListLocalMemoryMerged.split(","));
            for (int i = 0; i < bikeIds.size(); i++) {
                if (!bikeIds.get(i).equals("")) {
                    Bike bike = CacheMemoryHelper.getBike(bikeIds.get(i));
                    // Ids with no cached bike are skipped rather than added as null.
                    if (bike != null) {
                        myBikeList.put(bikeIds.get(i), bike);
                        if (bike.getSensors() != null && !bike.getSensors().isEmpty()) {
                            List<String> bdas = new ArrayList<>();
                            for (String bda : bike.getSensors().values()) {
                                Sensor sensor = CacheMemoryHelper.getSensor(bda);
                                // Only bdas whose sensor is cached are added to the list and to
                                // the scan filter.
                                if (sensor != null) {
                                    bdas.add(bda);
                                    mySensorList.put(bda, sensor);
                                }
                            }
                            if (!bdas.isEmpty()) {
                                // Filters are updated once per bike, each time with that bike's
                                // bdas only.
                                BluetoothHelper.updateSensorFilters(bdas, true);
                            }
                            // Runs for every bike with a non-empty sensor map, even when none of
                            // its sensors were cached. It can therefore be called several times in
                            // one restore.
                            BluetoothHelper.startScanContinuous();
                        }
                    }
                }
            }
            // Replaced only when something was restored. Otherwise the empty map set at the start
            // stays in place.
            if (myBikeList.size() > 0) {
                Bike.setBikeList(myBikeList);
            }
            if (mySensorList.size() > 0) {
                Sensor.setSensorList(mySensorList);
            }
        }

        // Same id-list format and empty-entry handling as the bike list, without a merge step.
        if (!sGroupRideLocalMemory.equals("")) {
            List<String> groupRideIds = Arrays.asList(sGroupRideLocalMemory.split(","));
            for (int i = 0; i < groupRideIds.size(); i++) {
                if (!groupRideIds.get(i).equals("")) {
                    GroupRide groupRide = CacheMemoryHelper.getGroupRide(groupRideIds.get(i));
                    if (groupRide != null) {
                        myGroupRideList.put(groupRideIds.get(i), groupRide);

                    }
                }
            }
            if (myGroupRideList.size() > 0) {
                GroupRide.setGroupRideList(myGroupRideList);
            }
        }

        // Same handling for group members. Entries with no cached member are skipped.
        if (!sGroupMemberLocalMemory.equals("")) {
            List<String> groupMemberIds = Arrays.asList(sGroupMemberLocalMemory.split(","));
            for (int i = 0; i < groupMemberIds.size(); i++) {
                if (!groupMemberIds.get(i).equals("")) {
                    GroupMember groupMember = CacheMemoryHelper.getGroupMember(groupMemberIds.get(i));
                    if (groupMember != null) {
                        myGroupMemberList.put(groupMemberIds.get(i), groupMember);
                    }
                }
            }
            if (myGroupMemberList.size() > 0) {
                GroupMember.setGroupMemberList(myGroupMemberList);
            }
        }
    }




    /**
     * Posts one service record for the bike in service.getBikeId(). A 403 is reported as
     * onUnauthorized, and a missing HTTP response as onNoInternetConnection.
     */
    public static void insertService(Service service, final ActionCallback2 callback) {
        Log.e("DocumentHelper", "insertService " + service.getItem());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        String url_insert_service = FoboApplication.hubBaseUrl + "/v1/insert_service?token=" + token;

        Log.e("DocumentHelper", "Url " + url_insert_service.substring(0, url_insert_service.indexOf("?token=")));

        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("incar", service.getBikeId());
            postDataParams.put("next", service.getNextService());
            postDataParams.put("previous", service.getLastService());
            postDataParams.put("item", service.getItem());
            postDataParams.put("description", service.getDescription());
            postDataParams.put("alert_receive", service.isAlertService());
            postDataParams.put("alert_before", service.getAlertBefore());
            postDataParams.put("project", 3);


            Log.e("DocumentHelper", "insertService: postDataParams = " + postDataParams);
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url_insert_service, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    parseInsertResponse((JSONObject) response);
                }

                public void parseInsertResponse(JSONObject response) {
                    try {
                        Boolean success = response.getBoolean("success");
                        if (success) {
                            // getString throws if a successful response has no "message". The
                            // catch then reports onError2 instead of onSuccess.
                            String sMessage = response.getString("message");
                            Log.e("DocumentHelper", "insertService Success: " + sMessage);
                            callback.onSuccess();
                        } else {
                            if (response.has("message")) {
                                String sMessage = response.getString("message");
                                callback.onError2(sMessage);
                            } else {
                                String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                                callback.onError2(sMessage);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DocumentHelper", "insertService On Catch Error, message: " + e.getMessage());
                        String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                        callback.onError2(sMessage);
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    final NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int httpResponseCode = networkResponse.statusCode;
                        try {
                            String responseJson = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "insertService: onErrorResponse: ResponseCode = " + httpResponseCode + ", JSON = " + responseJson);

                            // As in removeGroupMember, a body that is not JSON ends in the generic
                            // request-failed string, whatever the status code.
                            JSONObject response = new JSONObject(responseJson);

                            if (httpResponseCode == 403) {
                                callback.onUnauthorized();
                            } else if (httpResponseCode >= 500 && httpResponseCode <= 599) {
                                String sMessage = FoboApplication.instance.getString(R.string.server_error_please_try_again_later);
                                callback.onError2(sMessage);
                            } else {
                                if (response.has("message")) {
                                    String sMessage = response.getString("message");
                                    callback.onError2(sMessage);
                                } else {
                                    String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                                    callback.onError2(sMessage);
                                }
                            }

                        } catch (Exception e) {
                            Log.e("DocumentHelper", "insertService: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                            callback.onError2(sMessage);
                        }
                    } else {
                        callback.onNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
            callback.onError2(sMessage);
        }
    }




    /**
     * Sends action 1 when involved is true and 2 otherwise, for the given group. Callback outcomes
     * follow the same mapping as removeGroupMember.
     */
    public static void setMemberInvolved(boolean involved, String groupId, final MemberStatusCallback callback) {
        Log.e("DocumentHelper", "memberInvolveStatus ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");


        String url_member_involve_status = FoboApplication.hubBaseUrl + "/v1/bike/group-ride/member?token=" + token;

        Log.e("DocumentHelper", "Url " + url_member_involve_status.substring(0, url_member_involve_status.indexOf("?token=")));
        Log.e("DocumentHelper", "groupId: "+groupId);

        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("groupId", groupId);
            if(involved) {
                postDataParams.put("action", 1);
            } else {
                postDataParams.put("action", 2);
            }


            Log.e("DocumentHelper", "memberInvolveStatus: postDataParams = " + postDataParams);
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url_member_involve_status, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    parseInvolveResponse((JSONObject) response);
                }

                public void parseInvolveResponse(JSONObject response) {
                    try {
                        Boolean success = response.getBoolean("success");
                        if (success) {
                            callback.onSuccess();
                        } else {
                            if (response.has("message")) {
                                String sMessage = response.getString("message");
                                callback.onFailure(sMessage);
                            } else {
                                String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                                callback.onFailure(sMessage);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DocumentHelper", "memberInvolveStatus On Catch Error, message: " + e.getMessage());
                        String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                        callback.onFailure(sMessage);
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    final NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null) {
                        int httpResponseCode = networkResponse.statusCode;
                        try {
                            String responseJson = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + httpResponseCode + ", JSON = " + responseJson);

                            // Parsed before the status check, so a non-JSON error body gives the
                            // generic request-failed string even for 403 or 5xx.
                            JSONObject response = new JSONObject(responseJson);

                            if (httpResponseCode == 403) {
                                callback.onForbidden();
                            } else if (httpResponseCode >= 500 && httpResponseCode <= 599) {
                                String sMessage = FoboApplication.instance.getString(R.string.server_error_please_try_again_later);
                                callback.onFailure(sMessage);
                            } else {
                                if (response.has("message")) {
                                    String sMessage = response.getString("message");
                                    callback.onFailure(sMessage);
                                } else {
                                    String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                                    callback.onFailure(sMessage);
                                }
                            }

                        } catch (Exception e) {
                            Log.e("DocumentHelper", "memberInvolveStatus: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
                            callback.onFailure(sMessage);
                        }
                    } else {
                        // No HTTP response reached the client, which includes timeouts.
                        callback.onNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            String sMessage = FoboApplication.instance.getString(R.string.request_failed_please_try_again_later);
            callback.onFailure(sMessage);
        }
    }

    private static final String TAG = "DocumentHelper";


    public interface JoinCallback {
        void onSuccess();

        void onError(String message);

        void onForbidden();

        void onNoInternetConnection();
    }

    /**
     * Reports exactly one callback per call: onSuccess, onError, onForbidden or
     * onNoInternetConnection.
     */
    public static void postGroupRideMember(String groupId, String bikeId, double lat, double lng, String name, JoinCallback callback) {
        Log.e(TAG, "memberJoinGroupStatus ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String endpoint = FoboApplication.hubBaseUrl + "/v1/bike/group-ride-member";
        // The token travels in the query string, so only the bare endpoint is logged.
        String url = endpoint + "?token=" + token;
        Log.e(TAG, "Url " + endpoint);

        try {
            final JSONObject postDataParams = new JSONObject();
            postDataParams.put("groupId", groupId);
            postDataParams.put("action", 1);
            postDataParams.put("bike", bikeId);
            postDataParams.put("lat", lat);
            postDataParams.put("long", lng);
            postDataParams.put("name", name);

            Log.e(TAG, "memberJoinGroupStatus: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject dataObject) {
                    try {
                        // A body without a "success" field throws here and ends in the generic
                        // error message below.
                        if (dataObject.getBoolean("success")) {
                            callback.onSuccess();
                        } else {
                            if (dataObject.has("message")) {
                                String message = dataObject.getString("message");
                                callback.onError(message);
                            } else {
                                String message = FoboApplication.instance.getString(2131887022);
                                callback.onError(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "memberJoinGroupStatus On Catch Error, message: " + e.getMessage());

                        String message = FoboApplication.instance.getString(2131887022);
                        callback.onError(message);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failure with no HTTP response at all is reported as no connection.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(TAG, "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);

                            // The body is parsed before the status is checked, so a 403 or 5xx
                            // whose body is not JSON falls into the catch and reports the generic
                            // error instead of onForbidden.
                            JSONObject dataObject = new JSONObject(json);
                            if (responseCode == 403) {
                                callback.onForbidden();
                            } else if (responseCode >= 500 && responseCode <= 599) {
                                String message = FoboApplication.instance.getString(2131887021);
                                callback.onError(message);
                            } else {
                                if (dataObject.has("message")) {
                                    String message = dataObject.getString("message");
                                    callback.onError(message);
                                } else {
                                    String message = FoboApplication.instance.getString(2131887022);
                                    callback.onError(message);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "memberJoinGroupStatus: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String message = FoboApplication.instance.getString(2131887022);
                            callback.onError(message);
                        }
                    } else {
                        callback.onNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            String message = FoboApplication.instance.getString(2131887022);
            callback.onError(message);
        }
    }

    /**
     * Result of getAdvertisement. onSuccess means a new advertisement is stored in preferences,
     * and onFailure carries no reason.
     */
    public interface AdvertisementCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Every failure path, whether a network error, an error status, a false "success" or a parse
     * problem, collapses into onFailure; callers cannot tell them apart.
     */
    public static void postAdvertisement(String adsKey, boolean response, AdvertisementCallback callback) {
        String url = FoboApplication.adUrl;
        Log.e(TAG, "Url " + url);
        Log.e(TAG, "postAdvertisement " + url);

        try {
            final JSONObject postDataParams = new JSONObject();
            postDataParams.put("key", adsKey);
            postDataParams.put("response", response);
            postDataParams.put("email", UserSession.getEmail());
            Log.e(TAG, "postAdvertisement: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject dataObject) {
                    try {
                        Log.e(TAG, "postAdvertisement: onResponse: " + dataObject.toString());
                        if (dataObject.getBoolean("success")) {
                            Log.e(TAG, "postAdvertisement: success");
                            callback.onSuccess();
                        } else {
                            Log.e(TAG, "postAdvertisement: not success");
                            callback.onFailure();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "postAdvertisement: Exception e " + e.getMessage());
                        callback.onFailure();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(TAG, "postAdvertisement: onErrorRespons ResponseCode = " + responseCode + ", JSON = " + json);

                            // The error body is only parsed, never read; the parse only decides
                            // whether the failure is logged as an exception.
                            new JSONObject(json);
                            callback.onFailure();
                        } catch (Exception e) {
                            Log.e(TAG, "postAdvertisement: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    } else {
                        Log.e(TAG, "postAdvertisement: onErrorResponse: no internet");
                        callback.onFailure();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "postAdvertisement: Exception e " + e.getMessage());
            callback.onFailure();
        }
    }

    /**
     * Walks the comma-separated bike ids in BIKE_MIGRATE_POST and advances at most one bike that
     * is not yet migrated per call. Migrated bikes move on to their services; ids whose record is
     * gone are dropped from the pending list.
     */
    public static void postMigrateBikes() {
        String bikeRecords = FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "");
        Log.e(TAG, "postMigrateBike: bikeRecord = " + bikeRecords);

        if (!bikeRecords.equals("")) {
            // Empty segments, e.g. from "a,,b" or a trailing comma, are skipped below.
            List<String> items = Arrays.asList(bikeRecords.split(","));

            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).equals("")) {
                    Bike bike = CacheMemoryHelper.getBikeMigratePost(items.get(i));
                    if (bike != null) {
                        CsvLogger.appendMigrationLog("Prepare to store migrated bike profile: " + bike.getBikeId());
                        // The break statements in this branch stop the walk at the first
                        // unmigrated bike, so later bikes wait until this one completes and the
                        // chain calls back in.
                        if (!bike.isMigrated()) {
                            // if bike is already store, use stored key
                            if (Bike.getBikeList().containsKey(bike.getBikeId())) {
                                // Reuses a key the bike already holds locally only when it is
                                // non-null and non-empty, and skips the hub post for it.
                                Bike storedBike = Bike.getInstance(bike.getBikeId());
                                if (storedBike.getKey() != null && (storedBike.getKey() == null || !storedBike.getKey().isEmpty())) {
                                    bike.setKey(storedBike.getKey());
                                    bike.setMigrated(true);
                                    // update stored migrate post bike value
                                    CacheMemoryHelper.storeBikeMigratePost(bike);
                                    postMigrateServices(bike.getBikeId());
                                    break;
                                }
                            }

                            // If another migration post is in flight, nothing is sent, but the
                            // loop still stops here; a later checkMigratePost or the next call
                            // picks the bike up again.
                            if (!isLoadingSupport) {
                                isLoadingSupport = true;
                                CsvLogger.appendMigrationLog("Start to store migrated bike profile: " + bike.getBikeId());
                                postMigrateBike(bike);
                            }

                            break;
                        } else {
                            CsvLogger.appendMigrationLog("Bike profile: " + bike.getBikeId() + " is migrated");
                            postMigrateServices(bike.getBikeId());
                        }
                    } else {
                        CacheMemoryHelper.removeBikeMigratePost(items.get(i));
                    }
                }
            }
        }
    }

    /**
     * Posts one bike profile. On success the key returned in "secret" is stored and the bike is
     * marked migrated. Callers set isLoadingSupport first; every callback path clears it.
     */
    public static void postMigrateBike(Bike migrateBike) {
        Log.e(TAG, "postMigrateBikeDocument " + migrateBike.getBikeId());

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String endpoint = FoboApplication.hubBaseUrl + "/v1/bike";
        String url = endpoint + "?token=" + token;
        Log.e(TAG, "postMigrateBikeDocument: url = " + endpoint);

        try {
            CsvLogger.appendMigrationLog("Start posting migrated bike profile: " + migrateBike.getBikeId());

            final JSONObject postDataParams = new JSONObject();
            postDataParams.put("name", migrateBike.getName());
            postDataParams.put("getZeroAlert", migrateBike.isGetZeroAlert());
            postDataParams.put("bikeType", migrateBike.getBikeType());
            postDataParams.put("createdTimestamp", migrateBike.getCreatedTimestamp());
            postDataParams.put("lastSeenTimestamp", migrateBike.getLastSeenTimestamp());
            postDataParams.put("owner", migrateBike.getOwner());

            // "s_n" is sent only for a non-empty bike id; otherwise the field is absent from the
            // body.
            if (migrateBike.getBikeId() != null && !migrateBike.getBikeId().isEmpty()) {
                postDataParams.put("s_n", migrateBike.getBikeId());
            }

            JSONObject details = new JSONObject();
            details.put("vehicleMake", migrateBike.getVehicleMake());
            details.put("vehicleModel", migrateBike.getVehicleModel());
            details.put("vehicleYear", migrateBike.getVehicleYear());
            postDataParams.put("details", details);

            // "pressureSettings" is always present, as an empty object when the bike has none,
            // while "sensors" is left out entirely when there are none.
            if (migrateBike.getPressureSettings() != null && migrateBike.getPressureSettings().size() > 0) {
                JSONObject pressureSetting = new JSONObject();
                for (int i = 0; i < tirePositions.length; i++) {
                    String tirePosition = tirePositions[i];
                    // Each of the four positions must exist in the map; a missing one gives null
                    // here, the get below throws, and the outer catch clears the guard and
                    // rechecks pending posts without sending.
                    Map<String, Double> pressureSettings = (Map<String, Double>) migrateBike.getPressureSettings().get(tirePosition);

                    JSONObject pressure = new JSONObject();
                    pressure.put("max", pressureSettings.get("max"));
                    pressure.put("maxL2", pressureSettings.get("maxL2"));
                    pressure.put("maxL3", pressureSettings.get("maxL3"));
                    pressure.put("min", pressureSettings.get("min"));
                    pressure.put("minL2", pressureSettings.get("minL2"));
                    pressure.put("minL3", pressureSettings.get("minL3"));
                    pressure.put("rec", pressureSettings.get("rec"));

                    pressureSetting.put(tirePosition, pressure);
                }
                postDataParams.put("pressureSettings", pressureSetting);
            } else {
                postDataParams.put("pressureSettings", new JSONObject());
            }

            if (migrateBike.getBikeSensors() != null && migrateBike.getBikeSensors().size() > 0) {
                JSONArray sensors = new JSONArray();
                for (Map<String, Object> sensorValue : migrateBike.getBikeSensors()) {
                    JSONObject mappedSensor = new JSONObject();
                    // org.json drops a key whose value is null, so sensor fields missing from the
                    // map are simply absent from the posted object.
                    mappedSensor.put("sensorBda", sensorValue.get("sensorBda"));
                    mappedSensor.put("airpair", sensorValue.get("airpair"));
                    mappedSensor.put("tireId", sensorValue.get("tireId"));
                    mappedSensor.put("tirePosition", sensorValue.get("tirePosition"));
                    mappedSensor.put("firmware", sensorValue.get("firmware"));
                    mappedSensor.put("hardware", sensorValue.get("hardware"));
                    mappedSensor.put("pressure", sensorValue.get("pressure"));
                    mappedSensor.put("temperature", sensorValue.get("temperature"));
                    mappedSensor.put("battery", sensorValue.get("battery"));
                    mappedSensor.put("createdTimestamp", sensorValue.get("createdTimestamp"));
                    mappedSensor.put("lastSeen", sensorValue.get("lastSeen"));
                    mappedSensor.put("mode", sensorValue.get("mode"));
                    mappedSensor.put("alertType", sensorValue.get("alertType"));
                    mappedSensor.put("isRotating", sensorValue.get("isRotating"));
                    mappedSensor.put("type", sensorValue.get("type"));
                    mappedSensor.put("status", sensorValue.get("status"));
                    mappedSensor.put("secretKey", sensorValue.get("secretKey"));

                    sensors.put(mappedSensor);
                }
                postDataParams.put("sensors", sensors);
            }

            Log.e(TAG, "postMigrateBikeDocument: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject dataObject) {
                    try {
                        Log.e(TAG, "postMigrateBikeDocument: onResponse: " + dataObject.toString());
                        if (dataObject.getBoolean("success")) {
                            Log.e(TAG, "postMigrateBikeDocument: success save bike " + migrateBike.getBikeId());
                            String bikeKey = dataObject.getString("secret");

                            migrateBike.setKey(bikeKey);
                            migrateBike.setMigrated(true);
                            CacheMemoryHelper.storeBikeMigratePost(migrateBike);
                            // The guard is cleared before checkMigratePost so the next step of the
                            // chain can start its own post.
                            isLoadingSupport = false;

                            Bike.putBikeList(migrateBike.getBikeId(), migrateBike);
                            CacheMemoryHelper.storeBike(migrateBike);
                            checkMigratePost();

                            CsvLogger.appendMigrationLog("store migrated bike profile: " + migrateBike.getBikeId() + " success");
                        } else {
                            Log.e(TAG, "postMigrateBikeDocument: save bike failed");
                            isLoadingSupport = false;

                            if (dataObject.has("message")) {
                                String message = dataObject.getString("message");
                                // These two server messages mean the hub will never accept this
                                // bike, so its pending record is dropped and the queue is
                                // rechecked. Any other rejection leaves the record in place for a
                                // later attempt.
                                if (message.toLowerCase().contains("belong to other") || message.toLowerCase().contains("bike exist")) {
                                    CacheMemoryHelper.removeBikeMigratePost(migrateBike.getBikeId());
                                    checkMigratePost();
                                }

                                CsvLogger.appendMigrationLog("failed to store migrated bike profile: " + migrateBike.getBikeId() + " because of " + message);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "postMigrateBikeDocument: Exception e " + e.getMessage());
                        isLoadingSupport = false;
                        checkMigratePost();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "postMigrateBikeDocument: onErrorResponse ");
                    // The guard is cleared first so that any later call can retry, whatever
                    // happens while reading the error body.
                    isLoadingSupport = false;
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(TAG, "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);
                            // Error bodies are matched with the same messages as a rejected
                            // success response; a body that fails to parse is only logged and the
                            // record is kept.
                            JSONObject dataObject = new JSONObject(json);

                            if (dataObject.has("message")) {
                                String message = dataObject.getString("message");
                                if (message.toLowerCase().contains("belong to other") || message.toLowerCase().contains("bike exist")) {
                                    CacheMemoryHelper.removeBikeMigratePost(migrateBike.getBikeId());
                                    checkMigratePost();
                                }

                                CsvLogger.appendMigrationLog("failed to store migrated bike profile: " + migrateBike.getBikeId() + " because of " + message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            isLoadingSupport = false;
            checkMigratePost();
        }
    }

    /**
     * Handles pending service records for one bike. A record is posted when its bike has a key and
     * the service is not yet known locally, dropped when it is already known or its bike is
     * neither stored nor pending, and kept otherwise. Sharee migration starts only once no record
     * for this bike remains pending.
     */
    public static void postMigrateServices(String bikeId) {
        String serviceRecord = FoboApplication.instance.getStringPreference("SERVICE_MIGRATE_POST", "");
        Log.e(TAG, "postMigrateService: serviceRecord = " + serviceRecord);

        boolean hasPendingMigrateService = false;

        if (!serviceRecord.equals("")) {
            List<String> items = Arrays.asList(serviceRecord.split(","));

            CsvLogger.appendMigrationLog("start post migratePostService");
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).equals("")) {
                    Service migrateService = CacheMemoryHelper.getServiceMigratePost(items.get(i));
                    if (migrateService != null) {
                        CsvLogger.appendMigrationLog("migratePostService ");

                        // Records belonging to other bikes are left untouched for their own bike's
                        // pass.
                        if (migrateService.getBikeId().equals(bikeId)) {
                            boolean alreadyServicePost = false, alreadyServicePostStored = false;

                            // Outcomes per record, from the two flags: stored bike with key and
                            // known service gives (false, true), dropped; stored bike with key and
                            // unknown service gives (true, false), posted; stored bike without
                            // key, or an unstored bike still pending, gives (false, false), kept.
                            if (Bike.getBikeList().containsKey(migrateService.getBikeId())) {
                                Bike storedBike = Bike.getInstance(migrateService.getBikeId());

                                if (storedBike.getKey() != null && !storedBike.getKey().isEmpty()) {
                                    if (Service.getServiceList().containsKey(String.valueOf(migrateService.getRecordId()))) {
                                        alreadyServicePost = false;
                                        alreadyServicePostStored = true;
                                    } else {
                                        alreadyServicePost = true;
                                        alreadyServicePostStored = false;
                                    }
                                }
                            } else {
                                String bikeMigrate = FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "");
                                // This is a substring test on the raw pending list, so an id that
                                // appears inside a longer pending id also counts as pending, e.g.
                                // "12" inside "a,112".
                                if (bikeMigrate.isEmpty() || !bikeMigrate.contains(migrateService.getBikeId())) {
                                    alreadyServicePost = false;
                                    alreadyServicePostStored = true;
                                }
                            }

                            if (!alreadyServicePostStored) {
                                hasPendingMigrateService = true;
                            }

                            // Only one service post is started per call; its success callback
                            // drives the next step through checkMigratePost.
                            if (alreadyServicePost) {
                                if (!isLoadingSupport) {
                                    isLoadingSupport = true;
                                    CsvLogger.appendMigrationLog("prepare to post service migration");
                                    postMigrateService(migrateService);
                                }

                                // load one by one
                                break;
                            } else if (alreadyServicePostStored) {
                                CsvLogger.appendMigrationLog("Remove service post migration");
                                CacheMemoryHelper.removeServiceMigratePost(items.get(i));
                            }
                        }
                    } else {
                        CacheMemoryHelper.removeServiceMigratePost(items.get(i));
                    }
                }
            }
        }

        // A record that is being posted also counts as pending, so sharees wait until every
        // service for the bike has been stored or dropped.
        if (!hasPendingMigrateService) {
            postMigrateSharees(bikeId);
        }
    }

    /**
     * On success the pending record is removed by its record id and the chain continues; a false
     * "success" or a network error only clears the guard and keeps the record without rechecking.
     */
    public static void postMigrateService(Service mService) {
        Log.e(TAG, "postMigrateService " + mService.getItem());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String endpoint = FoboApplication.hubBaseUrl + "/v1/insert_service";
        // The token goes in the query string; the log line shows only the endpoint.
        String url = endpoint + "?token=" + token;
        Log.e(TAG, "Url " + endpoint);

        try {
            final JSONObject postDataParams = new JSONObject();
            postDataParams.put("incar", mService.getBikeId());
            postDataParams.put("next", mService.getNextService());
            postDataParams.put("previous", mService.getLastService());
            postDataParams.put("item", mService.getItem());
            postDataParams.put("description", mService.getDescription());
            postDataParams.put("alert_receive", mService.isAlertService());
            postDataParams.put("alert_before", mService.getAlertBefore());
            postDataParams.put("project", 3);

            Log.e(TAG, "postMigrateService: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject dataObject) {
                    try {
                        Log.e(TAG, "postMigrateService: onResponse: " + dataObject.toString());
                        if (dataObject.getBoolean("success")) {
                            Log.e(TAG, "postMigrateService: success save service ");
                            CsvLogger.appendMigrationLog("store service");
                            CsvLogger.appendMigrationLog("remove service migration");

                            CacheMemoryHelper.removeServiceMigratePost(String.valueOf(mService.getRecordId()));
                            isLoadingSupport = false;
                            checkMigratePost();
                        } else {
                            Log.e(TAG, "postMigrateService: save service failed");
                            isLoadingSupport = false;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "postMigrateService: Exception e " + e.getMessage());
                        isLoadingSupport = false;
                        checkMigratePost();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "postMigrateService: onErrorResponse ");
                    isLoadingSupport = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            isLoadingSupport = false;
            checkMigratePost();
        }
    }

    /**
     * Runs only for a bike record that exists and is marked migrated. With sharees, the guard is
     * set before posting them; without any, the bike's pending record is removed, which ends its
     * migration.
     */
    public static void postMigrateSharees(String bikeId) {
        Log.e(TAG, "postMigrateSharee: " + bikeId);
        Bike migrateBike = CacheMemoryHelper.getBikeMigratePost(bikeId);
        if (migrateBike != null && migrateBike.isMigrated()) {
            if (migrateBike.getSharees() != null && migrateBike.getSharees().size() > 0) {
                isLoadingSupport = true;
                postShareeDocument(migrateBike, migrateBike.getSharees());
            } else {
                Log.e(TAG, "postMigrateSharee: " + bikeId + " complete migration");
                CacheMemoryHelper.removeBikeMigratePost(bikeId);
                checkMigratePost();
            }
        }
    }

    /**
     * Sends every email in one request, keyed by the old tire id as "secret". Only a successful
     * response calls checkMigratePost; failures are only logged and nothing is retried or reset
     * here.
     */
    public static void postMigrateShareeDocument(String oldTireId, ArrayList<String> emailList) {
        Log.e(TAG, "postMigrateShareeDocument: (from old tire) " + emailList.toString());

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String endpoint = FoboApplication.hubBaseUrl + "/migration-sharee";
        String url = endpoint + "?token=" + token;
        Log.e(TAG, "Url " + endpoint);

        try {
            final JSONObject postDataParams = new JSONObject();

            JSONArray jsonArray = new JSONArray();
            for (String email : emailList) {
                jsonArray.put(email);
            }

            postDataParams.put("email", jsonArray);
            postDataParams.put("secret", oldTireId);

            Log.e(TAG, "postMigrateShareeDocument: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject dataObject) {
                    try {
                        Log.e(TAG, "postMigrateShareeDocument: onResponse: " + dataObject.toString());
                        if (dataObject.getBoolean("success")) {
                            Log.e(TAG, "postMigrateShareeDocument: success save sharee ");

                            checkMigratePost();
                        } else {
                            Log.e(TAG, "postMigrateShareeDocument: save sharee failed");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "postMigrateShareeDocument: Exception e " + e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "postMigrateShareeDocument: onErrorResponse ");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static ConnectionListener bikeListener;

    public interface ActionCallback {
        void onComplete();
    }
    private static GroupLocationCallback bikeListListener;
    private static DoneCallback groupRideCallback;



    public static void postShareeDocument(final Bike bike, ArrayList sharees)
    {
        Log.e("DocumentHelper", "postMigrateShareeDocument: " + sharees.toString());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/migration-sharee" + "?token=" + token;
        Log.e("DocumentHelper", "Url " + FoboApplication.hubBaseUrl + "/migration-sharee");
        try {
            JSONObject postDataParams = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            for (Object sharee : sharees) {
                // Every element must be a String. Any other type throws here, and the outer catch
                // resets isLoadingSupport and calls checkMigratePost without sending.
                jsonArray.put((String) sharee);
            }

            postDataParams.put("email", jsonArray);
            // The bike key is sent as the secret alongside the sharee emails.
            postDataParams.put("secret", bike.getKey());

            Log.e("DocumentHelper", "postMigrateShareeDocument: email = " + jsonArray);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(),
                    url,
                    postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("DocumentHelper", "postMigrateShareeDocument: onResponse: " + response.toString());

                                if (response.getBoolean("success"))
                                {
                                    Log.e("DocumentHelper", "postMigrateShareeDocument: success save sharee ");

                                    // clear sharee from memory
                                    bike.setSharees(new ArrayList<>());
                                    // Sharees are cleared before storing, so the saved migrate
                                    // copy no longer holds them once the server has accepted them.
                                    CacheMemoryHelper.storeBikeMigratePost(bike);

                                    isLoadingSupport = false;
                                    // The migrate-sharees post is chained only after the server
                                    // reports success.
                                    postMigrateSharees(bike.getBikeId());
                                }
                                else
                                {
                                    Log.e("DocumentHelper", "postMigrateShareeDocument: save sharee failed");

                                    isLoadingSupport = false;
                                }
                            } catch (Exception e) {
                                // A response without a boolean success field ends up here and
                                // leads to checkMigratePost; the network-error path below does
                                // not.
                                Log.e("DocumentHelper", "postMigrateShareeDocument: Exception e " + e.getMessage());

                                isLoadingSupport = false;

                                checkMigratePost();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("DocumentHelper", "postMigrateShareeDocument: onErrorResponse ");

                            // A network error only resets the flag; nothing is retried from here.
                            isLoadingSupport = false;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

            isLoadingSupport = false;

            checkMigratePost();
        }
    }

    /**
     * Rebuilds the bike map from the cached and migrate-post id lists, re-registers cached sensors
     * for scanning, then prunes stale data.
     */
    public static void readBikesFromLocalMemory(final ActionCallback listener) {
        Log.e("DocumentHelper", "readFromLocalMemory ");


        // The in-memory bike map is replaced first, so a bike missing from both preference lists
        // is gone after this call.
        Bike.setBikeList(new HashMap<String, Bike>());

        // get migrate post
        String bikeIdListMigratePostSharedPreference = FoboApplication.instance.getStringPreference("BIKE_LIST_LOCAL_MEMORY","");
        String sensorBdaListMigratePostSharedPreference = FoboApplication.instance.getStringPreference("SENSOR_LIST_LOCAL_MEMORY","");
        String sensorBdaMigratePostSharedPreference = FoboApplication.instance.getStringPreference("SENSOR_MIGRATE_POST","");
        String bikeIdMigratePostSharedPreference = FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST","");

        // The two preference strings are merged into one comma-separated id list, so sensors under
        // the migrate-post key are restored along with the cached list.
        String sensorBdaLocalMemoryMerged = CacheMemoryHelper.mergePrefStrings(sensorBdaListMigratePostSharedPreference, sensorBdaMigratePostSharedPreference);

        Log.e("DocumentHelper", "readFromLocalMemory: sensorBdaLocalMemoryMerged = " + sensorBdaLocalMemoryMerged);
        if(!sensorBdaLocalMemoryMerged.isEmpty())
        {
            List<String> sensorBdaList = Arrays.asList(sensorBdaLocalMemoryMerged.split(","));
            ArrayList<String> sensorFilterList = new ArrayList<>();
            for (int i = 0; i < sensorBdaList.size(); i++)
            {
                Sensor sensor = CacheMemoryHelper.getSensor(sensorBdaList.get(i));
                if (sensor != null)
                {
                    sensorFilterList.add(sensor.getBda());

                    CacheMemoryHelper.storeSensor(sensor);
                }
            }
            if (!sensorFilterList.isEmpty())
            {
                BluetoothHelper.updateSensorFilters(sensorFilterList, true);
            }
            // Scanning starts whenever the merged string is non-empty, even if no sensor could be
            // read from the cache.
            BluetoothHelper.startScanContinuous();
        }

        String bikeIdLocalMemoryMerged = CacheMemoryHelper.mergePrefStrings(bikeIdListMigratePostSharedPreference, bikeIdMigratePostSharedPreference);
        Log.e("DocumentHelper", "readFromLocalMemory: bikeIdLocalMemoryMerged = " + bikeIdLocalMemoryMerged);
        if(!bikeIdLocalMemoryMerged.isEmpty())
        {
            List<String> bikeIdList = Arrays.asList(bikeIdLocalMemoryMerged.split(","));
            for (int i = 0; i < bikeIdList.size(); i++)
            {
                Bike bike = CacheMemoryHelper.getBike(bikeIdList.get(i));
                if (bike != null)
                {
                    CacheMemoryHelper.storeBike(bike);

                    // Service lists are fetched only on the first call, because autoRefresh is
                    // cleared below. They are also fetched only for bikes the user owns rather
                    // than shares, and only when the bike has a key.
                    if(!bike.isSharee() && autoRefresh  && !bike.getKey().isEmpty()) {
                        getServiceList(bike.getBikeId(), null);
                    }
                }
            }
        }

        if (autoRefresh) {
            autoRefresh = false;
        }

        // The listener fires before removeExtraDataFromCacheMemory, so callers first see bikes
        // restored from the cached lists, including ones dropped since the previous snapshot;
        // those are pruned only afterwards.
        // actionCallback fires before the per-call listener, as groupRideCallback does for rides.
        if (actionCallback != null) {
            actionCallback.onComplete();
        }
        if (listener != null) {
            listener.onComplete();
        }

        Log.e("DocumentHelper", "readFromLocalMemory: end");

        removeExtraDataFromCacheMemory();


    }

    public static void readGroupRidesFromLocalMemory(final DoneCallback listener) {
        Log.e("DocumentHelper", "readFromLocalMemoryGroupRide ");
        // Both maps are reset before restoring, and members are restored before rides.
        GroupRide.setGroupRideList(new HashMap<String, GroupRide>());
        GroupMember.setGroupMemberList(new HashMap<String, GroupMember>());

        // get from local memory
        String groupRideListLocalMemory = FoboApplication.instance.getStringPreference("GROUP_RIDE_LIST_LOCAL_MEMORY","");
        String groupMemberListLocalMemory = FoboApplication.instance.getStringPreference("GROUP_MEMBER_LIST_LOCAL_MEMORY_1","");

        if (!groupMemberListLocalMemory.equals(""))
        {
            List<String> groupMemberList = Arrays.asList(groupMemberListLocalMemory.split(","));
            for (int i = 0; i < groupMemberList.size(); i++)
            {
                GroupMember groupMember = CacheMemoryHelper.getGroupMember(groupMemberList.get(i));
                if (groupMember != null)
                {
                    CacheMemoryHelper.storeGroupMember(groupMember);
                }
            }
        }

        if (!groupRideListLocalMemory.equals(""))
        {
            List<String> groupRideList = Arrays.asList(groupRideListLocalMemory.split(","));
            for (int i = 0; i < groupRideList.size(); i++)
            {
                GroupRide groupRide = CacheMemoryHelper.getGroupRide(groupRideList.get(i));
                if (groupRide != null)
                {
                    CacheMemoryHelper.storeGroupRide(groupRide);
                }
            }
        }

        // groupRideCallback fires before the per-call listener, and both fire before
        // removeUnusedGroupRideData.
        if (groupRideCallback != null) {
            groupRideCallback.onComplete();
        }

        // active only ever goes from true to false, on the first group-ride load.
        if (active) {
            active = false;
        }
        if (listener != null) {
            listener.onComplete();
        }
        Log.e("DocumentHelper", "readFromLocalMemoryGroupRide: end");


        removeUnusedGroupRideData();
    }

    private static void readGroupMemberLocationFromLocalMemory(String groupRideId, final GroupLocationCallback listener) {
        Log.e("DocumentHelper", "readFromLocalMemoryGroupRideLocation ");

        String groupMemberListLocalMemory = FoboApplication.instance.getStringPreference("GROUP_MEMBER_LIST_LOCAL_MEMORY_1","");


        List<String> groupMemberList = new ArrayList<>();

        // get from local memory
        if (!groupMemberListLocalMemory.equals(""))
        {
            groupMemberList = Arrays.asList(groupMemberListLocalMemory.split(","));
        }

        // The member map is not reset here; cached members are put into the existing map,
        // replacing entries with the same id. Empty ids are skipped because split keeps empty
        // segments between consecutive commas.
        for (String groupMember : groupMemberList)
        {
            if (!groupMember.equals(""))
            {
                GroupMember groupMember1 = CacheMemoryHelper.getGroupMember(groupMember);
                if (groupMember1 != null)
                {
                    GroupMember.putGroupMemberList(groupMember, groupMember1);
                }
            }
        }


        if (bikeListListener != null) {
            bikeListListener.onComplete();
        }
        if (listener != null) {
            listener.onComplete();
        }
        Log.e("DocumentHelper", "readFromLocalMemoryGroupRideLocation ");
        // Pruning for this ride runs only after both callbacks have fired.
        removeExtraGroupMemberDataFromCacheMemory(groupRideId);

    }


    /**
     * Rebuilds the service map from the cached id list and schedules reminder alarms.
     */
    public static void readServicesFromLocalMemory(final FinishCallback listener) {
        Log.e("DocumentHelper", "readServiceFromLocalMemory ");
        Service.setServiceList(new HashMap<String, Service>());

        // get from local memory
        String serviceListLocalMemory = FoboApplication.instance.getStringPreference("SERVICE_LIST_LOCAL_MEMORY","");

        if (!serviceListLocalMemory.equals("")) {
            List<String> serviceIdList = Arrays.asList(serviceListLocalMemory.split(","));
            for (int i = 0; i < serviceIdList.size(); i++) {
                Service service = CacheMemoryHelper.getService(serviceIdList.get(i));
                if (service != null) {
                    CacheMemoryHelper.storeService(service);
                    // A negative alertBefore schedules no alarm; zero still schedules one.
                    if(service.getAlertBefore() >= 0) {
                        ReminderHelper.addAlarm(FoboApplication.instance.getApplicationContext(), service);
                    }
                }
            }
        }

        if (listener != null) {
            listener.onComplete();
        }
        Log.e("DocumentHelper", "readServiceFromLocalMemory: end");
    }

    /**
     * Asks the hub to release a bike. The result always arrives through exactly one callback
     * method once a request has been sent.
     */
    public static void releaseBike(final Bike bike, final ActionCallback2 callback) {
        Log.e("DocumentHelper", "releaseBikeDocument " + bike.getBikeId());

        boolean errPost = false;
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String bikeUrl = FoboApplication.hubBaseUrl + "/v1/bike?token=" + token;
        // Both key and id must be non-empty before anything is sent. The key travels in the query,
        // while the id is only checked.
        if (bike.getKey() == null || bike.getKey().isEmpty())
        {
            errPost = true;
            Log.e("DocumentHelper", "releaseBikeDocument: error missing key for existing bike");
        }
        else
        {
            if (bike.getId() == null || bike.getId().isEmpty())
            {
                errPost = true;
                Log.e("DocumentHelper", "releaseBikeDocument: error missing id for existing bike");
            }
            else
            {
                bikeUrl += "&key=" + bike.getKey();
            }
        }
        Log.e("DocumentHelper", "releaseBikeDocument: url = " + FoboApplication.hubBaseUrl + "/v1/bike");
        Log.e("DocumentHelper", "releaseBikeDocument: _id = " + bike.getId());
        if (errPost == false)
        {
            try {
                JSONObject postDataParams = new JSONObject();
                // The body carries only the action code; the bike is identified by the key in the
                // URL.
                postDataParams.put("action", 2);
                Log.e("DocumentHelper", "releaseBikeDocument: postDataParams = " + postDataParams);

                VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
                VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(),
                        bikeUrl,
                        postDataParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getBoolean("success"))
                                    {
                                        Log.e("DocumentHelper", "releaseBikeDocument: success release bike " + bike.getBikeId());

                                        callback.onSuccess();
                                    }
                                    else
                                    {
                                        Log.e("DocumentHelper", "releaseBikeDocument: release bike failed");

                                        if (response.has("message")) {
                                            String message = response.getString("message");
                                            // A present but empty message falls back to the
                                            // generic error text.
                                            if (message == null || message.isEmpty() || message.equals("")) {

                                                String errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                                                callback.onError2(errmessage);
                                            } else {
                                                Log.e("DocumentHelper", "releaseBikeDocument: release bike message = " + message);

                                                callback.onError2(message);
                                            }
                                        } else {
                                            String errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                                            callback.onError2(errmessage);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "releaseBikeDocument: Exception e " + e.getMessage());

                                    e.printStackTrace();

                                    String errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                                    callback.onError2(errmessage);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A null networkResponse means no HTTP response arrived at all,
                                // such as on a timeout or with no connection, and is reported as
                                // no internet.
                                if (error.networkResponse == null) {
                                    Log.e("DocumentHelper", "releaseBikeDocument: onErrorResponse: no internet");

                                    callback.onNoInternetConnection();
                                } else {
                                    int responseCode = error.networkResponse.statusCode;
                                    try {
                                        String responseString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                                        Log.e("DocumentHelper", "releaseBikeDocument: onErrorResponse: save bike ResponseCode = " + responseCode + ", JSON = " + responseString);

                                        // The body is parsed as JSON before the status is checked,
                                        // so a 403 whose body is not JSON falls into the catch
                                        // below and reports an unknown error instead of calling
                                        // onUnauthorized.
                                        JSONObject responseJson = new JSONObject(responseString);
                                        if(responseCode == 403) {
                                            callback.onUnauthorized();
                                        }
                                        else if (responseCode > 599 || responseCode < 500) {
                                            if (!responseJson.has("message")) {
                                                String errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                                                callback.onError2(errmessage);
                                            } else {
                                                String errmessage = responseJson.getString("message");

                                                callback.onError2(errmessage);
                                            }
                                        } else {
                                            String errmessage = FoboApplication.instance.getString(R.string.error_connect_server);

                                            callback.onError2(errmessage);
                                        }
                                    } catch (Exception e) {
                                        Log.e("DocumentHelper", "releaseBikeDocument: onErrorResponse: Exception e " + e.getMessage());

                                        e.printStackTrace();

                                        String errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                                        callback.onError2(errmessage);
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e("DocumentHelper", "releaseBikeDocument: Exception e " + e.getMessage());

                e.printStackTrace();

                String errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                callback.onError2(errmessage);
            }
        }
    }

    /**
     * Asks the hub to mark a sensor as released, and reports the outcome through the callback.
     */
    public static void releaseSensor(final Sensor sensor, final ActionCallback2 callback) {
        Log.e("DocumentHelper", "releaseSensorDocument " + sensor.getBda());

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // The URL is built before the key is checked, but it is only used when both key and bda
        // are non-empty.
        String sensorUrl = FoboApplication.hubBaseUrl + "/v1/bike/sensor?token=" + token + "&key=" + sensor.getKey();
        Log.e("DocumentHelper", "releaseSensorDocument: url = " + FoboApplication.hubBaseUrl + "/v1/bike/sensor");
        Log.e("DocumentHelper", "releaseSensorDocument: _id = " + sensor.getId());

        // A missing key or bda is reported through onError2 before any request is made; the id is
        // not checked.
        if (sensor.getKey() == null || sensor.getKey().isEmpty() || sensor.getBda() == null || sensor.getBda().isEmpty()) {


            String  errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

            callback.onError2(errmessage);
        } else {


            try {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("_id", sensor.getId());
                postDataParams.put("released", true);

                Log.e("DocumentHelper", "releaseSensorDocument: postDataParams = " + postDataParams);

                VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
                VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(),
                        sensorUrl,
                        postDataParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getBoolean("success"))
                                    {
                                        Log.e("DocumentHelper", "releaseSensorDocument: success release sensor " + sensor.getBda());

                                        callback.onSuccess();
                                    }
                                    else
                                    {
                                        Log.e("DocumentHelper", "releaseSensorDocument: release sensor failed");

                                        if (response.has("message")) {
                                            String message = response.getString("message");
                                            if (message == null || message.isEmpty() || message.equals("")) {

                                                String  errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                                                callback.onError2(errmessage);
                                            } else {
                                                Log.e("DocumentHelper", "releaseSensorDocument: release sensor message = " + message);

                                                callback.onError2(message);
                                            }
                                        } else {
                                            String  errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                                            callback.onError2(errmessage);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    String  errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);
                                    callback.onError2(errmessage);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error.networkResponse == null) {
                                    callback.onNoInternetConnection();
                                } else {
                                    int responseCode = error.networkResponse.statusCode;
                                    try {
                                        String responseString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                                        Log.e("DocumentHelper", "releaseSensorDocument: onErrorResponse: release sensor ResponseCode = " + responseCode + ", JSON = " + responseString);

                                        // The body is parsed as JSON before the status is checked,
                                        // so a 403 with a non-JSON body reports an unknown error
                                        // rather than onUnauthorized.
                                        JSONObject responseJson = new JSONObject(responseString);
                                        if(responseCode == 403) {
                                            callback.onUnauthorized();
                                        }
                                        else if (responseCode > 599 || responseCode < 500) {
                                            if (!responseJson.has("message")) {
                                                String  errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                                                callback.onError2(errmessage);
                                            } else {
                                                String errmessage = responseJson.getString("message");

                                                callback.onError2(errmessage);
                                            }
                                        } else {
                                            String  errmessage = FoboApplication.instance.getString(R.string.error_connect_server);

                                            callback.onError2(errmessage);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        String  errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                                        callback.onError2(errmessage);
                                    }
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();

                String errmessage = FoboApplication.instance.getString(R.string.error_unknown_err);

                callback.onError2(errmessage);
            }
        }
    }


    public static void removeExtraDataFromCacheMemory()
    {
        Log.e("DocumentHelper", "removeExtraDataFromCacheMemory: start remove none use data from memory");


        String bikeIdListLocalMemory = FoboApplication.instance.getStringPreference("BIKE_LIST_LOCAL_MEMORY","");
        List<String> bikeIdLocalMemoryList = new ArrayList<>();
        if (!bikeIdListLocalMemory.equals("")) {
            bikeIdLocalMemoryList = Arrays.asList(bikeIdListLocalMemory.split(","));
        }

        String sensorBdaListLocalMemory = FoboApplication.instance.getStringPreference("SENSOR_LIST_LOCAL_MEMORY","");
        List<String> sensorBdaLocalMemoryList = new ArrayList<>();
        if (!sensorBdaListLocalMemory.equals("")) {
            sensorBdaLocalMemoryList = Arrays.asList(sensorBdaListLocalMemory.split(","));
        }


        // This is the earlier snapshot of bike ids. Any id in it that is absent from the current
        // BIKE_LIST_LOCAL_MEMORY is removed from cache, model and images. When the snapshot is
        // empty nothing is pruned, sensors included, because sensor pruning is keyed by previous
        // bike id.
        String previousBikeListLocalMemory = FoboApplication.instance.getStringPreference("PREVIOUS_BIKE_LIST_LOCAL_MEMORY","");
        if (!previousBikeListLocalMemory.equals(""))
        {
            List<String> previousBikeIdList = Arrays.asList(previousBikeListLocalMemory.split(","));
            for (String previousBikeId : previousBikeIdList)
            {
                Log.e("DocumentHelper", "previousBike: " + previousBikeId);
                if(bikeIdLocalMemoryList.contains(previousBikeId))
                {
                    Log.e("DocumentHelper", "myBikeList contains previousBike: " + previousBikeId);
                }
                else
                {
                    Log.e("DocumentHelper", "previousBike not contains previousBike: " + previousBikeId);

                    // release the widget showing this bike
                    if(FoboApplication.instance.getStringPreference("WIDGET_BIKE_ID","").equals(previousBikeId))
                    {
                        FoboApplication.instance.putBooleanPreference("WIDGET_BIKE_RELEASE",true);
                        ChangeBikeWidgetActivity.appWidgetManager = AppWidgetManager.getInstance(FoboApplication.instance.getApplicationContext());
                        BikeWidgetProvider.updateWidgetInstance(FoboApplication.instance.getApplicationContext(),
                                ChangeBikeWidgetActivity.appWidgetManager, BikeWidgetProvider.appWidgetId);

                        Intent intent3 = new Intent();
                        intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                                new int[] { BikeWidgetProvider.appWidgetId });
                        intent3.putExtra("EXIT",false);
                        // The result is set on whatever activity is current at this moment.
                        FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, intent3);
                    }

                    CacheMemoryHelper.removeBike(previousBikeId);

                    Bike.deleteBike(previousBikeId);
                    Bike.removeBikeImage(previousBikeId);
                }

                // remove sensor
                String previousSensorBdaListLocalMemory = FoboApplication.instance.getStringPreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY" + previousBikeId,"");
                Log.e("DocumentHelper", "removeExtraDataFromCacheMemory: previousSensorList = " + previousSensorBdaListLocalMemory);
                if (!previousSensorBdaListLocalMemory.equals(""))
                {
                    List<String> previousSensorBdaList = Arrays.asList(previousSensorBdaListLocalMemory.split(","));
                    List<String> previousBdaList = new ArrayList<>();
                    for (String previousSensor : previousSensorBdaList)
                    {
                        if(sensorBdaLocalMemoryList.contains(previousSensor))
                        {
                            Log.e("DocumentHelper", "mySensorList contains previousSensor: " + previousSensor);
                        }
                        else
                        {
                            Log.e("DocumentHelper", "mySensorList not contains previousSensor: " + previousSensor);

                            CacheMemoryHelper.removeSensor(previousSensor);

                            Sensor.deleteSensor(previousSensor);


                            previousBdaList.add(previousSensor);

                            NotificationHelper.removeNotification(previousSensor);

                        }
                    }

                    if (!previousBdaList.isEmpty())
                    {
                        // Dropped sensors are passed with false; the load path passes true when it
                        // adds cached sensors to the scan filter.
                        BluetoothHelper.updateSensorFilters(previousBdaList, false);
                    }
                    // Scanning restarts whenever this bike had a sensor snapshot, even if no
                    // sensor was dropped.
                    BluetoothHelper.startScanContinuous();
                }
                // Each per-bike snapshot is deleted after it is processed, and the bike snapshot
                // after the loop, so every snapshot is pruned against only once. Later calls do
                // nothing here until a new snapshot is written.
                FoboApplication.instance.removePreference( "PREVIOUS_SENSOR_LIST_LOCAL_MEMORY" + previousBikeId);

            }


            FoboApplication.instance.removePreference("PREVIOUS_BIKE_LIST_LOCAL_MEMORY");

        }

        Log.e("DocumentHelper", "removeExtraDataFromCacheMemory: end remove none use data from memory");

        // Runs on every call, whether or not there was a snapshot to prune.
        checkRepostData();
    }

    public static void removeExtraGroupMemberDataFromCacheMemory(String groupRideId)
    {
        Log.e("DocumentHelper", "removeExtraGroupMemberDataFromCacheMemory: start remove none use data from memory");

        // The temporary list holds this ride's current member ids. Any id in the previous snapshot
        // but not in this list is removed from the member list, the repost data and the model. If
        // the temporary list is empty, every previous member is removed.
        String tempGroupMemberListLocalMemory = FoboApplication.instance.getStringPreference("TEMPORARY_GROUP_MEMBER_LIST_LOCAL_MEMORY" + groupRideId,"");
        List<String> tempGroupMemberList = new ArrayList<>();
        if (!tempGroupMemberListLocalMemory.equals("")) {
            tempGroupMemberList = Arrays.asList(tempGroupMemberListLocalMemory.split(","));
        }
        Log.e("DocumentHelper", "temporaryGroupMemberList: " + tempGroupMemberList);


        String previousGroupMemberListLocalMemory = FoboApplication.instance.getStringPreference("PREVIOUS_GROUP_MEMBER_LIST_LOCAL_MEMORY" + groupRideId,"");
        if (!previousGroupMemberListLocalMemory.equals(""))
        {
            List<String> previousGroupmemberList = Arrays.asList(previousGroupMemberListLocalMemory.split(","));
            for (String previousGroupmember : previousGroupmemberList)
            {
                Log.e("DocumentHelper", "previousGroupMember: " + previousGroupmember);
                if(tempGroupMemberList.contains(previousGroupmember))
                {
                    Log.e("DocumentHelper", "myPreviousGroupMemberList contains previousGroupMember: " + previousGroupmember);
                }
                else
                {
                    Log.e("DocumentHelper", "previousGroupMember not contains previousGroupMember: " + previousGroupmember);

                    CacheMemoryHelper.removeGroupMemberFromList(previousGroupmember);
                    CacheMemoryHelper.removeGroupMemberRepost(previousGroupmember);
                    GroupMember.removeGroupMember(previousGroupmember);
                }
            }


            // The snapshot is deleted after pruning, so it is compared only once.
            FoboApplication.instance.removePreference("PREVIOUS_GROUP_MEMBER_LIST_LOCAL_MEMORY" + groupRideId);

        }

        // The temporary list is removed even when there was no previous snapshot to compare
        // against.
        FoboApplication.instance.removePreference("TEMPORARY_GROUP_MEMBER_LIST_LOCAL_MEMORY" + groupRideId);

        Log.e("DocumentHelper", "removeExtraGroupMemberDataFromCacheMemory: end remove none use data from memory");
    }
    private static ResultCallback resultCallback;

    public interface RemoveGroupRideListener {
        void onSuccess();
        void onError10(String errorMessage);
        void onForbidden();
        void onNoInternetConnection();
    }

    public interface GroupRideStateListener {
        void onEventState(boolean eventActive);
        void onDone();
        void onNoInternetConnection();
    }

    /**
     * Compares the previous ride list with the current one. Any ride id found in the previous list
     * but not in the current one has its members, member reposts, ride record and image removed.
     * Both lists are comma-separated preference strings. At the end checkRepostData runs whether
     * or not anything was removed.
     */
    public static void removeUnusedGroupRideData() {
        Log.e(TAG, "removeExtraGroupRideDataFromCacheMemory: start remove none use data from memory");
        String myGroupRideList = FoboApplication.instance.getStringPreference("GROUP_RIDE_LIST_LOCAL_MEMORY", "");
        List<String> myGroupRideListArray = new ArrayList<>();
        // "".split(",") gives a one-element array holding "". Without this check the list would
        // hold one blank id instead of being empty.
        if (!myGroupRideList.equals("")) {
            String[] groupRideIds = myGroupRideList.split(",");
            myGroupRideListArray = Arrays.asList(groupRideIds);
        }

        String myPreviousGroupRideList = FoboApplication.instance.getStringPreference("PREVIOUS_GROUP_RIDE_LIST_LOCAL_MEMORY", "");
        if (!myPreviousGroupRideList.equals("")) {
            String[] previousGroupRideIds = myPreviousGroupRideList.split(",");
            List<String> myPreviousGroupRideListArray = Arrays.asList(previousGroupRideIds);
            for (String previousGroupRide : myPreviousGroupRideListArray) {
                Log.e(TAG, "previousGroupRide: "+previousGroupRide);
                if (myGroupRideListArray.contains(previousGroupRide)) {
                    Log.e(TAG, "myPreviousGroupRideList contains previousGroupRide: "+previousGroupRide);
                } else {
                    Log.e(TAG, "previousGroupRide not contains previousGroupRide: "+previousGroupRide);
                    // The member list is read again for each removed ride, so removals made for an
                    // earlier ride are already reflected.
                    String myGroupMemberList = FoboApplication.instance.getStringPreference("GROUP_MEMBER_LIST_LOCAL_MEMORY_1", "");
                    List<String> myGroupMemberListArray = new ArrayList<>();
                    if (!myGroupMemberList.equals("")) {
                        String[] groupMemberEntries = myGroupMemberList.split(",");
                        myGroupMemberListArray = Arrays.asList(groupMemberEntries);
                    }

                    for (String groupMemberData : myGroupMemberListArray) {
                        if (!groupMemberData.equals("")) {
                            // Members are matched by substring. Any member entry whose text
                            // contains the ride id is removed; no field is parsed out of the
                            // entry.
                            if (groupMemberData.contains(previousGroupRide)) {
                                CacheMemoryHelper.removeGroupMemberFromList( groupMemberData );
                                CacheMemoryHelper.removeGroupMemberRepost( groupMemberData );
                                GroupMember.removeGroupMember( groupMemberData);
                            }
                        }
                    }

                    CacheMemoryHelper.removeGroupRide(previousGroupRide);
                    GroupRide.removeGroupRide(previousGroupRide);
                    GroupRide.removeImage(previousGroupRide);
                }
            }

            // Cleared only after the loop finishes. An exception partway through leaves the
            // previous list in place, so the next call sweeps it again.
            FoboApplication.instance.removePreference("PREVIOUS_GROUP_RIDE_LIST_LOCAL_MEMORY");
        }

        Log.e(TAG, "removeExtraGroupRideDataFromCacheMemory: end remove none use data from memory");
        checkRepostData();
    }
    /**
     * Sends a group ride request with action 3 for groupRideUid. Each path calls exactly one
     * listener method. A 403 calls onForbidden. A 5xx uses the general network error text. Other
     * failures pass the server message, or the unknown-error text when there is none. A null
     * error.networkResponse calls onNoInternetConnection.
     */
    public static void removeGroupRide(String groupRideUid, RemoveGroupRideListener listener) {
        Log.e(TAG, "removeGroupRide ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl+"/v1/bike/group-ride?token="+token;
        // The token is masked so it never reaches the log. Every request method here does the
        // same.
        Log.e(TAG, "Url "+url.replace("token="+token, "token=***"));

        try{
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("groupId", groupRideUid);
            postDataParams.put("action", 3);

            Log.e(TAG, "removeGroupRide: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext( FoboApplication.instance.getCurrentActivity() );
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getBoolean("success")) {
                                    listener.onSuccess();
                                } else {
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        listener.onError10( message );
                                    } else {
                                        String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                        listener.onError10( message );
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "removeGroupRide On Catch Error, message: " + e.getMessage());
                                String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                listener.onError10( message );
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)  {
                            if (error.networkResponse != null) {
                                int code = error.networkResponse.statusCode;
                                try {
                                    NetworkResponse errorNetworkResponse = error.networkResponse;
                                    String jsonError = new String(errorNetworkResponse.data,
                                            HttpHeaderParser.parseCharset(errorNetworkResponse.headers, "utf-8"));
                                    Log.e(TAG, "onErrorResponse: ResponseCode = " + code + ", JSON = " + jsonError);
                                    // The body is parsed before the status code is checked. A 403
                                    // or 5xx whose body is not JSON therefore ends in the catch
                                    // and is reported as an unknown error, not as onForbidden.
                                    JSONObject errorResponse = new JSONObject(jsonError);
                                    if (code == 403) {
                                        listener.onForbidden();
                                    } else if (code <= 599 && code >= 500) {
                                        String message = FoboApplication.instance.getString(R.string.general_network_error);
                                        listener.onError10( message );
                                    } else {
                                        if (errorResponse.has("message")) {
                                            String message = errorResponse.getString("message");
                                            listener.onError10( message );
                                        } else {
                                            String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                            listener.onError10( message );
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "removeGroupRide: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                    listener.onError10( message );
                                }
                            } else {
                                listener.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
            listener.onError10(message);
        }
    }

    /**
     * Sends the request only when the old sensor has a key and a bda and the new sensor has a bda.
     * If any of these is null or empty, nothing is posted and no listener method runs.
     */
    public static void replaceSensor(Sensor newSensor, Sensor oldSensor, ActionCallback2 listener) {
        Log.e(TAG, "replaceSensorDocument "+oldSensor.getBda()+" with new "+newSensor.getBda());

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // The URL is built before the precondition check below, so a null key is already part of
        // the string at this point.
        String url = FoboApplication.hubBaseUrl+"/v1/bike/replace?token="+token+"&key="+oldSensor.getKey();
        Log.e(TAG, "replaceSensorDocument: url = " + url.replace("token="+token, "token=***"));

        if (oldSensor.getKey() != null && !oldSensor.getKey().isEmpty()
                && oldSensor.getBda() != null && !oldSensor.getBda().isEmpty()
                && newSensor.getBda() != null && !newSensor.getBda().isEmpty()) {
            try {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("old_bda", oldSensor.getBda());
                postDataParams.put("bda", newSensor.getBda());
                postDataParams.put("airpair", newSensor.getAirpair());
                postDataParams.put("hardware", newSensor.getHardware());
                postDataParams.put("firmware", newSensor.getFirmware());
                postDataParams.put("isRotating", newSensor.getIsRotating());
                postDataParams.put("mode", newSensor.getMode());
                postDataParams.put("battery", newSensor.getBattery());
                postDataParams.put("secretKey", newSensor.getSecretKey());
                postDataParams.put("pressure", newSensor.getPressure());
                postDataParams.put("temperature", newSensor.getTemperature());
                postDataParams.put("alert_type", newSensor.getAlertType());
                postDataParams.put("type", newSensor.getType());
                // getType() must not be null. A null type throws here, and the outer catch reports
                // it through onError.
                if (newSensor.getType().equals("bike")) {
                    postDataParams.put("replaceAirpair", newSensor.getAirpair());
                }
                postDataParams.put("lastSeen", newSensor.getLastSeenTimestamp());
                postDataParams.put("status", newSensor.getStatus());

                // keep the sensor secret out of the log
                JSONObject loggedParams = new JSONObject(postDataParams.toString());
                // Only the copy made through toString() loses secretKey. postDataParams still
                // sends it to the server.
                loggedParams.remove("secretKey");
                Log.e(TAG, "replaceSensorDocument: postDataParams = " + loggedParams);

                VolleyRequestHelper.prepareContext( FoboApplication.instance.getCurrentActivity() );
                VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A response without "success" throws, and the catch reports
                                    // it as the unknown-error text. The message is logged even
                                    // when the request succeeded.
                                    boolean success = response.getBoolean("success");
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        Log.e(TAG, "replaceSensorDocument: success replace sensor message: "+message);
                                    }

                                    if (success) {
                                        Log.e(TAG, "replaceSensorDocument: success replace sensor "+newSensor.getBda());
                                        listener.onSuccess();
                                    } else {
                                        Log.e(TAG, "replaceSensorDocument: replace sensor failed");
                                        if (response.has("message")) {
                                            String message = response.getString("message");
                                            Log.e(TAG, "replaceSensorDocument: replace sensor message = "+message);
                                            listener.onError2(message);
                                        } else {
                                            String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                            listener.onError2(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "onResponse: exception 1 "+e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                    listener.onError2(message);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error)  {
                                if (error.networkResponse != null) {
                                    int code = error.networkResponse.statusCode;
                                    Log.e(TAG, "onErrorResponse: code = "+code);
                                    try {
                                        String jsonError = new String(error.networkResponse.data,
                                                HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                                        Log.e(TAG, "replaceSensorDocument: onErrorResponse: replace sensor ResponseCode = " + code + ", JSON = " + jsonError);
                                        // As in removeGroupRide, a non-JSON error body makes even
                                        // a 403 land in the catch as an unknown error, not in
                                        // onUnauthorized.
                                        JSONObject errorResponse = new JSONObject(jsonError);

                                        if (code == 403) {
                                            listener.onUnauthorized();
                                        } else if (code <= 599 && code >= 500) {
                                            String message = FoboApplication.instance.getString(R.string.general_network_error);
                                            listener.onError2(message);
                                        } else {

                                            if (!errorResponse.has("message")) {
                                                String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                                listener.onError2(message);
                                            } else {
                                                listener.onError2(errorResponse.getString("message"));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                        listener.onError2(message);
                                    }
                                } else {
                                    listener.onNoInternetConnection();
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "replaceSensorDocument: exception 2 "+e.getMessage());
                e.printStackTrace();
                listener.onError2( FoboApplication.instance.getString(R.string.general_unknown_network_error) );
            }
        }


    }

    /**
     * Reposts at most one queued bike per call, and only when no repost is in flight. Entries are
     * ids from the comma-separated BIKE_FAILED_POST list. Blank ids are skipped. Entries with no
     * stored repost, or whose record is outdated, are removed from the repost cache. The first
     * usable entry is reposted and the method returns at once.
     */
    public static void resendFailedBikes() {
        String myFailedBikes = FoboApplication.instance.getStringPreference("BIKE_FAILED_POST", "");
        if (!myFailedBikes.equals("") && errorMessage.equals("")) {
            String[] failedBikeIds = myFailedBikes.split(",");
            List<String> myFailedBikesArray = Arrays.asList(failedBikeIds);
            for (int i = 0; i < myFailedBikesArray.size(); i++) {
                if (!myFailedBikesArray.get(i).equals("")) {
                    Bike bikeNow = CacheMemoryHelper.getBikeRepost( myFailedBikesArray.get(i) );
                    if (bikeNow != null) {
                        // Bike.getInstance is expected to return a bike for this id. The
                        // comparison below dereferences it.
                        Bike currentBike = Bike.getInstance( bikeNow.getBikeId());
                        // A queued record is outdated if its version is lower or its lastSeen is
                        // older than the current bike. Example: queued version 3 against current
                        // version 4 is dropped, even if its lastSeen is newer.
                        if (bikeNow.getVersion() < currentBike.getVersion()
                        || (bikeNow.getLastSeenTimestamp() < currentBike.getLastSeenTimestamp()) ) {
                            // don't retry repost outdated bike record
                            CacheMemoryHelper.removeBikeRepost( myFailedBikesArray.get(i) );
                        } else {
                            // errorMessage is always empty here, because of the guard at the top.
                            // It is set to this id to mark the repost as in flight.
                            if (errorMessage.equals("")) {
                                errorMessage = myFailedBikesArray.get(i);
                            }

                            repostBike(bikeNow);
                            return;
                        }

                    } else {
                        CacheMemoryHelper.removeBikeRepost( myFailedBikesArray.get(i) );
                    }
                }
            }

            // Reached only when no entry was reposted. The in-flight state is cleared and
            // checkRepostData moves on to the next kind of queued data.
            errorMessage = "";
            isSyncing = false;
            checkRepostData();
        }
    }

    /**
     * Reports whether a group ride event is active. An empty token calls onDone without sending
     * anything. Success calls onEventState. A server failure, a parse failure or a non-null
     * error.networkResponse calls onDone. A null error.networkResponse calls onNoInternetConnection. Exactly one of these runs
     * per call.
     */
    public static void checkGroupRideState(String groupRideUid, GroupRideStateListener listener) {
        Log.e(TAG, "checkGroupRideStates ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl+"/v1/bike/group-ride?token="+token+"&groupId="+groupRideUid;
        Log.e(TAG, "checkGroupRideStates: url = " + url.replace("token="+token, "token=***"));

        if (token.isEmpty()) {
            Log.e(TAG, "getGroupRideList: skip for empty token");
            listener.onDone();
        } else {
            try {
                JSONObject postDataParams = new JSONObject();

                VolleyRequestHelper.prepareContext( FoboApplication.instance.getCurrentActivity() );
                VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(),
                        url, postDataParams, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    boolean success = response.getBoolean("success");
                                    if (success) {
                                        Log.e(TAG, "getGroupRideList: success");
                                        // Success requires group.eventActive in the response. If
                                        // it is missing, the method throws and reports onDone
                                        // instead of a state.
                                        JSONObject group = response.getJSONObject("group");
                                        boolean eventActive = group.getBoolean("eventActive");
                                        listener.onEventState( eventActive );
                                    } else {
                                        Log.e(TAG, "getGroupRideList: failed");
                                        listener.onDone();
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "getGroupRideList: e " + e.getMessage());
                                    e.printStackTrace();
                                    listener.onDone();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error)  {
                                if (error.networkResponse != null) {
                                    listener.onDone();
                                } else {
                                    Log.e(TAG, "getGroupRideList: onErrorResponse: error " + error.getMessage()+", "+error.getLocalizedMessage());
                                    listener.onNoInternetConnection();
                                }
                            }
                        }, null);
            } catch (Exception e) {
                Log.e(TAG, "getGroupRideList: e " + e.getMessage());
                e.printStackTrace();
                listener.onDone();
            }
        }
    }

    /**
     * Posts the bike with action 1 to update the record stored under its key. A bike without a key
     * cannot be posted. Its queued entry is dropped and the sync state is reset instead, so the
     * queue keeps moving.
     */
    public static void repostBike(Bike bike) {
        Log.e(TAG, "repostBikeRecord "+bike.getKey() + " " + bike.getBikeId());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl+"/v1/bike?token="+token;
        boolean skipRepost = false;
        if (bike.getKey() == null || bike.getKey().isEmpty()) {
            Log.e(TAG, "repostBikeRecord: error missing key for existing bike");
            skipRepost = true;
        } else {
            url += "&key=" + bike.getKey();
        }

        Log.e(TAG, "repostBikeRecord: url = " + url.replace("token="+token, "token=***"));
        Log.e(TAG, "repostBikeRecord: key = " + bike.getKey());
        if (!skipRepost) {
            //build parameters
            try {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("action", 1);
                postDataParams.put("version", bike.getVersion());
                postDataParams.put("name", bike.getName());
                postDataParams.put("getZeroAlert", bike.isGetZeroAlert());
                postDataParams.put("bikeType", bike.getBikeType());
                postDataParams.put("createdTimestamp", bike.getCreatedTimestamp());
                postDataParams.put("owner", bike.getOwner());

                JSONObject postDetailsParams = new JSONObject();
                postDetailsParams.put("vehicleMake", bike.getVehicleMake());
                postDetailsParams.put("vehicleModel", bike.getVehicleModel());
                postDetailsParams.put("vehicleYear", bike.getVehicleYear());
                postDataParams.put("details", postDetailsParams);

                // Each of the four tirePositions must be present in the map. A missing position
                // makes value null, and the exception goes to the outer catch: nothing is posted
                // and the entry stays queued.
                if (bike.getPressureSettings() != null && bike.getPressureSettings().size() > 0) {
                    JSONObject pressureSettings = new JSONObject();
                    for (int index = 0; index < tirePositions.length; index++) {
                        String key = tirePositions[index];
                        Map<String, Object> value = (Map<String, Object>) bike.getPressureSettings().get(key);
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("max", value.get("max"));
                        jsonData.put("maxL2", value.get("maxL2"));
                        jsonData.put("maxL3", value.get("maxL3"));
                        jsonData.put("min", value.get("min"));
                        jsonData.put("minL2", value.get("minL2"));
                        jsonData.put("minL3", value.get("minL3"));
                        jsonData.put("rec", value.get("rec"));
                        pressureSettings.put(key, jsonData);
                    }

                    postDataParams.put("pressureSettings", pressureSettings);
                } else {
                    // Null or empty settings are sent as an empty object rather than left out of
                    // the body.
                    postDataParams.put("pressureSettings", new JSONObject());
                }

                Log.e(TAG, "repostBikeRecord: postDataParams = " + postDataParams);

                VolleyRequestHelper.prepareContext( FoboApplication.instance.getCurrentActivity() );
                VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    Log.e(TAG, "repostBikeRecord: onResponse: "+response.toString());
                                    if (response.getBoolean("success")) {
                                        Log.e(TAG, "repostBikeRecord: success save bike "+bike.getBikeId());
                                        // The queued entry is removed by bike id.
                                        // resendFailedBikes reads repost entries by the id from
                                        // the failed list, so the two ids are expected to match.
                                        CacheMemoryHelper.removeBikeRepost( bike.getBikeId() );
                                        DocumentHelper.errorMessage = "";
                                        DocumentHelper.isSyncing = false;
                                        DocumentHelper.checkRepostData();
                                        DocumentHelper.getBikeList(null);
                                    } else {
                                        Log.e(TAG, "repostBikeRecord: save bike failed");
                                        // getString throws when "message" is absent. The catch
                                        // then clears the in-flight state but leaves the entry
                                        // queued for a later attempt.
                                        String responseMessage = response.getString("message");
                                        if (responseMessage != null && !responseMessage.isEmpty() && !responseMessage.equals("")) {
                                            Log.e(TAG, "repostBikeRecord: save bike message = "+responseMessage);
                                            // A "server version is" message means the server
                                            // rejected this version of the record. Retrying the
                                            // same data cannot succeed, so the entry is dropped
                                            // and the sync continues.
                                            if (responseMessage.toLowerCase().contains("server version is")) {
                                                // remove from cache
                                                CacheMemoryHelper.removeBikeRepost( bike.getBikeId() );
                                                DocumentHelper.errorMessage = "";
                                                DocumentHelper.isSyncing = false;
                                                DocumentHelper.checkRepostData();
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, "repostBikeRecord: Exception e " + e.getMessage());

                                    DocumentHelper.errorMessage = "";
                                    DocumentHelper.isSyncing = false;

                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error)  {
                                if (error.networkResponse != null) {
                                    int code = error.networkResponse.statusCode;
                                    try {
                                        String jsonError = new String(error.networkResponse.data,
                                                HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                                        Log.e(TAG, "repostBikeRecord: onErrorResponse: save bike ResponseCode = " + code + ", JSON = " + jsonError);

                                        // The in-flight state is cleared before the body is
                                        // inspected. Any HTTP error ends this attempt, and the
                                        // entry stays queued unless the body carries the version
                                        // message.
                                        DocumentHelper.errorMessage = "";
                                        DocumentHelper.isSyncing = false;

                                        if (!jsonError.equals("") && jsonError.toLowerCase().contains("server version is")) {
                                            // remove from cache, continue repost
                                            CacheMemoryHelper.removeBikeRepost( bike.getBikeId() );

                                            DocumentHelper.checkRepostData();
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "repostBikeRecord: onErrorResponse: Exception e " + e.getMessage());

                                        DocumentHelper.errorMessage = "";
                                        DocumentHelper.isSyncing = false;

                                        e.printStackTrace();
                                    }
                                } else {
                                    // No response was received. The in-flight state is cleared,
                                    // but the entry stays queued for a later resend.
                                    Log.e(TAG, "repostBikeRecord: onErrorResponse");

                                    DocumentHelper.errorMessage = "";
                                    DocumentHelper.isSyncing = false;
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "repostBikeRecord: Exception e " + e.getMessage());

                DocumentHelper.errorMessage = "";
                DocumentHelper.isSyncing = false;

                e.printStackTrace();
            }
        } else {
            // Reached only for a bike without a key. Its queued entry is dropped and
            // checkRepostData continues with the rest.
            CacheMemoryHelper.removeBikeRepost( bike.getBikeId() );
            DocumentHelper.errorMessage = "";
            DocumentHelper.isSyncing = false;
            checkRepostData();
        }
    }

    /**
     * Used by checkTokenStatus. Each reply path calls exactly one of these methods.
     */
    public interface ReadyCallback {
        void onSuccess();

        void onFailure();

        void onForbidden();
    }

    /**
     * Used by checkInstall. onError3 receives either the server message or a localized fallback
     * string.
     */
    public interface FirmwareCallback {
        void onResult(boolean result);

        void onError3(String errorMessage);

        void onNoInternetConnection();

        void onForbidden();
    }

    /**
     * Reposts at most one queued group member record per call, taken from the
     * GROUP_MEMBER_FAILED_POST list.
     */
    public static void repostGroupMember() {
        String bikeKeys2 = FoboApplication.hubInstance.getStringPreference("GROUP_MEMBER_FAILED_POST", "");
        // This runs only when no group member repost is in flight, that is, when currentEmail is
        // empty. Keys without a cached record are dropped. The first key with a record is posted,
        // and the method returns.
        if (!bikeKeys2.equals("") && currentEmail.equals("")) {
            List<String> bikeList = Arrays.asList(bikeKeys2.split(","));
            for (int i = 0; i < bikeList.size(); i++) {
                if (!bikeList.get(i).equals("")) {
                    GroupMember groupMember = CacheMemoryHelper.getGroupMemberRepost(bikeList.get(i));
                    if (groupMember != null) {
                        if (currentEmail.equals("")) {
                            currentEmail = bikeList.get(i);
                        }
                        repostGroupMemberRecord(groupMember);
                        return;
                    } else {
                        CacheMemoryHelper.removeGroupMemberRepost(bikeList.get(i));
                    }
                }

            }
            // No key had a record. The markers are cleared and checkRepostData looks for other
            // work.
            currentEmail = "";
            isSyncing = false;
            checkRepostData();
        }
    }

    public static void checkMigratePost() {
        Log.e("DocumentHelper", "checkMigratePost start");
        if (CacheMemoryHelper.hasBikeMigratePost()) {
            Log.e("DocumentHelper", "migrate post bike Record");
            // isLoadingSupport stays set while a migration post is in flight, which keeps a second
            // call from posting again.
            if (!isLoadingSupport) {
                postMigrateBikes();
            }
        } else {
            Log.e("DocumentHelper", "checkMigratePost: full hub migration completed");
            if (!isLoadingSupport) {
                isLoadingSupport = true;
                MigrationHelper.postHubMigrated(UserSession.getUserId(), new MigrationHelper.MigrationStatusListener() {
                    @Override
                    public void onSuccess() {
                        Log.e("DocumentHelper", "checkMigratePost: post migrated success");
                        // Storing this flag makes checkRepostData skip checkMigratePost from now
                        // on. Clearing isLoading lets the repost check run.
                        FoboApplication.hubInstance.putIntPreference(
                                UserSession.getUserId() + "_IS_MIGRATED_POST_HUB", 1);
                        isLoadingSupport = false;
                        isLoading = false;
                        checkRepostData();
                    }

                    @Override
                    public void onFailure() {
                        Log.e("DocumentHelper", "checkMigratePost: post migrated failed");
                        // isLoading is left as it was, so reposts stay held back until a later
                        // successful post clears it.
                        isLoadingSupport = false;
                    }
                });
            }
        }
        Log.e("DocumentHelper", "checkMigratePost end");
    }

    public static void checkRepostData() {
        Log.e("DocumentHelper", "checkRepostData start");
        // The hub migration has to be finished before failed records are reposted.
        if (FoboApplication.hubInstance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 0) == 1) {
            // The flags are kept per user. Example: user key "u1" gives "u1_IS_MIGRATED_POST_HUB".
            // isLoading is set so the repost block below is skipped while the migrated post is
            // pending.
            if (FoboApplication.hubInstance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_POST_HUB", 0) == 0) {
                isLoading = true;
                checkMigratePost();
            }
        } else {
            // When the hub is not migrated yet, migration is started here, and this call still
            // goes on to the repost check below.
            MigrationHelper.postHubMigrationLogin(UserSession.getUserId(), new MigrationHelper.MigrationStatusListener() {
                @Override
                public void onSuccess() {
                    getBikeList(null);
                }

                @Override
                public void onFailure() {
                }
            });
        }
        // Only one kind of repost runs at a time: bikes first, then sensors, then group members.
        // isSyncing is set before the repost starts so a nested call cannot start a second one,
        // and each repost path clears it again.
        if (!isSyncing && !isLoading) {
            Log.e("DocumentHelper", "start checking repost data");
            if (CacheMemoryHelper.hasBikeRepost()) {
                Log.e("DocumentHelper", "repost bike Record");
                isSyncing = true;
                resendFailedBikes();
            } else if (CacheMemoryHelper.hasSensorRepost()) {
                Log.e("DocumentHelper", "repost sensor Record");
                isSyncing = true;
                repostSensors();
            } else if (CacheMemoryHelper.hasGroupMemberRepost()) {
                Log.e("DocumentHelper", "repost group member Record");
                isSyncing = true;
                repostGroupMember();
            }
        }
        Log.e("DocumentHelper", "checkRepostData end");
    }

    /**
     * Reposts at most one queued sensor per call, taken from the SENSOR_FAILED_POST list.
     */
    public static void repostSensors() {

        String bikeKeys2 = FoboApplication.hubInstance.getStringPreference("SENSOR_FAILED_POST", "");
        // The queue is a comma-separated list of bdas. Empty pieces, as in "a,,b", are skipped.
        if (!bikeKeys2.equals("") && pendingUrl.equals("")) {
            List<String> bikeList = Arrays.asList(bikeKeys2.split(","));
            for (int i = 0; i < bikeList.size(); i++) {
                if (!bikeList.get(i).equals("")) {
                    String bda = bikeList.get(i);
                    Sensor sensor = CacheMemoryHelper.getSensorRepost(bda);
                    if (sensor != null) {
                        Map<String, Bike> MapData = Bike.getBikeList();
                        if (MapData.containsKey(sensor.getBikeId())) {
                            Bike bike = Bike.getInstance(sensor.getBikeId());
                            // A sensor whose key differs from the key of its bike is dropped
                            // instead of posted.
                            if (!sensor.getKey().equals(bike.getKey())) {
                                CacheMemoryHelper.removeSensorRepost(bda);
                                continue;
                            }

                            // The alert type is recomputed and lastSeen is set to now in seconds
                            // before resending. Example: 1700000000123 ms / 1000 = 1700000000. The
                            // sensor is stored back so the cached entry matches what is posted.
                            sensor.setAlertType(Sensor.checkAlertType(sensor));
                            long unixTime = new Date().getTime() / 1000L;
                            sensor.setLastSeenTimestamp(unixTime);

                            CacheMemoryHelper.storeSensorRepost(sensor);
                            // pendingUrl holds the bda in flight. repostSensors does nothing while
                            // it is non-empty, so only one sensor post runs at a time.
                            if (pendingUrl.equals("")) {
                                pendingUrl = bda;
                            }

                            repostSensorDocument(sensor);
                            // Only one sensor is posted per call. The response handlers call
                            // checkRepostData, which picks the next entry.
                            return;
                        } else {

                            CacheMemoryHelper.removeSensorRepost(bda);
                        }
                    } else {
                        CacheMemoryHelper.removeSensorRepost(bda);
                    }
                }
            }
            // This is reached when every listed entry was dropped or skipped. The markers are
            // cleared and the next kind of repost is tried.
            pendingUrl = "";
            isSyncing = false;
            checkRepostData();
        }
    }

    public static void repostSensorDocument(final Sensor sensor) {
        Log.e("DocumentHelper", "repostSaveSensorDocument " + sensor.getBda());

        String authToken = FoboApplication.hubInstance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/bike/sensor?token=" + authToken + "&key=" + sensor.getKey();
        // The token is masked before logging; the real URL still carries it.
        Log.e("DocumentHelper", "repostSaveSensorDocument: url = " + url.replace("token=" + authToken, "token=***"));
        // An entry without key or bda cannot be posted. It is dropped and the next repost is
        // looked for.
        if (sensor.getKey() == null || sensor.getKey().isEmpty() ||
                sensor.getBda() == null || sensor.getBda().isEmpty()) {
            CacheMemoryHelper.removeSensorRepost(sensor.getBda());
            pendingUrl = "";
            isSyncing = false;
            checkRepostData();
        } else {
            try {
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("_id", sensor.getId());
                postDataParams.put("key", sensor.getKey());
                postDataParams.put("version", sensor.getVersion());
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
                // The copy is made through a string round trip, so secretKey is removed only from
                // the logged object and still goes out in the posted one.
                JSONObject loggedParams = new JSONObject(postDataParams.toString());
                loggedParams.remove("secretKey");
                Log.e("DocumentHelper", "repostSaveSensorDocument: postDataParams = " + loggedParams);
                VolleyRequestHelper.prepareContext(FoboApplication.hubInstance.getCurrentActivity());
                VolleyRequestHelper.sendPostRequest(FoboApplication.hubInstance.getApplicationContext(),
                        url,
                        postDataParams,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                try {

                                    Log.e("DocumentHelper", "repostSaveSensorDocument: onResponse: " + response.toString());
                                    boolean success = response.getBoolean("success");
                                    if (success) {
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: success save sensor " + sensor.getBda());
                                        CacheMemoryHelper.removeSensorRepost(sensor.getBda());
                                        pendingUrl = "";
                                        isSyncing = false;
                                        checkRepostData();
                                        getBikeList(null);
                                    } else {
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: save sensor failed");
                                        if (response.has("message")) {
                                            String message = response.getString("message");
                                            boolean removeBda = false;
                                            // These two server messages are treated as permanent
                                            // and matched case-insensitively, so the entry is
                                            // dropped and never retried. Any other refusal keeps
                                            // the entry queued.
                                            if (message.toLowerCase().contains("no longer exist")) {
                                                removeBda = true;
                                            } else if (message.toLowerCase().contains("cannot install more than one sensor")) {
                                                removeBda = true;
                                            }
                                            if (removeBda) {
                                                CacheMemoryHelper.removeSensorRepost(sensor.getBda());
                                            }
                                        }
                                        pendingUrl = "";
                                        isSyncing = false;
                                        checkRepostData();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The markers are cleared, but checkRepostData is not called,
                                    // so an unreadable reply halts the chain.
                                    pendingUrl = "";
                                    isSyncing = false;
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Volley leaves networkResponse null when no HTTP response
                                // arrived, such as on a lost connection or a timeout.
                                NetworkResponse response = error.networkResponse;
                                if (response != null) {
                                    int statusCode = response.statusCode;
                                    pendingUrl = "";
                                    isSyncing = false;
                                    try {
                                        String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                        Log.e("DocumentHelper", "repostSaveSensorDocument: onErrorResponse: sensor ResponseCode = "
                                                + statusCode + ", JSON = " + responseString);
                                        JSONObject responseObject = new JSONObject(responseString);

                                        if (responseObject.has("message")) {
                                            String message = responseObject.getString("message");
                                            boolean removeBda = false;
                                            if (message.toLowerCase().contains("no longer exist")) {
                                                removeBda = true;
                                            } else if (message.toLowerCase().contains("cannot install more than one sensor")) {
                                                removeBda = true;
                                            }
                                            // The chain continues only when the entry is dropped.
                                            // Otherwise the markers are cleared and reposting
                                            // waits for the next checkRepostData call.
                                            if (removeBda) {
                                                CacheMemoryHelper.removeSensorRepost(sensor.getBda());
                                                checkRepostData();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    pendingUrl = "";
                                    isSyncing = false;
                                }
                            }
                        });

            } catch (Exception e) {
                pendingUrl = "";
                isSyncing = false;
                e.printStackTrace();
            }
        }
    }

    public static void checkTokenStatus(ReadyCallback callback) {
        String authToken = FoboApplication.hubInstance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/token-validity?token=" + authToken;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + authToken, "token=***"));
        Log.e("checkTokenStatus","Url "+ url.replace("token=" + authToken, "token=***"));
        try {

            JSONObject postDataParams = new JSONObject();
            VolleyRequestHelper.prepareContext(FoboApplication.hubInstance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.hubInstance.getApplicationContext(),
                    url,
                    postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                Log.e("DocumentHelper", "checkTokenStatus: onResponse: " + response.toString());
                                // A reply carrying a "token" key, with success false or absent, is
                                // treated as an expired token. A reply with success true always
                                // goes to onSuccess.
                                if (response.has("success")) {
                                    boolean success = response.getBoolean("success");
                                    if (success) {
                                        callback.onSuccess();
                                    } else {
                                        Log.e("DocumentHelper", "checkTokenStatus: failed");
                                        if (response.has("token")) {
                                            // expired token.
                                            callback.onForbidden();
                                        } else {
                                            callback.onFailure();
                                        }
                                    }
                                } else {
                                    if (response.has("token")) {
                                        // expired token.
                                        callback.onForbidden();
                                    } else {
                                        callback.onFailure();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "checkTokenStatus: e " + e.getMessage());
                                e.printStackTrace();
                                callback.onFailure();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                try {
                                    String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "checkTokenStatus: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + responseString);
                                    JSONObject responseObject = new JSONObject(responseString);
                                    // An error body is judged the same way: a "token" key means
                                    // forbidden, and anything else means failure.
                                    if (responseObject.has("token")) {
                                        callback.onForbidden();
                                    } else {
                                        callback.onFailure();
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    callback.onFailure();
                                }
                            } else {
                                Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: no internet");
                                callback.onFailure();
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            Log.e("DocumentHelper", "getAdvertisement: e " + e.getMessage());
            e.printStackTrace();
            callback.onFailure();
        }
    }

    public static void checkInstall(String bda, String airpair, FirmwareCallback callback) {
        Log.e("DocumentHelper", "checkInstall " + bda + " " + airpair);

        String authToken = FoboApplication.hubInstance.getStringPreference("APP_TOKEN", "");

        String url = FoboApplication.hubBaseUrl + "/v1/check-install?"
                + "token=" + authToken
                + "&search=2"
                + "&bda=" + bda;
        // airpair must not be null. An empty string leaves the parameter out of the URL.
        if (!airpair.isEmpty()) {
            url = url + "&airpair=" + airpair;
        }
        Log.e("DocumentHelper", "checkInstall: url = " + url.replace("token=" + authToken, "token=***"));

        try {

            JSONObject postDataParams = new JSONObject();
            VolleyRequestHelper.prepareContext(FoboApplication.hubInstance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.hubInstance.getApplicationContext(),
                    url,
                    postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {

                                // A missing "installed" or "message" field throws, and the catch
                                // then reports general_error through onError3.
                                boolean success = response.getBoolean("success");
                                if (success) {
                                    boolean result = response.getBoolean("installed");
                                    Log.e("DocumentHelper", "checkInstall: success, installed = " + result);
                                    callback.onResult(result);
                                } else {
                                    Log.e("DocumentHelper", "checkInstall: failed");
                                    String message = response.getString("message");
                                    if (message != null && !message.isEmpty() && !message.equals("")) {
                                        Log.e("DocumentHelper", "checkInstall: message = " + message);
                                    }
                                    callback.onError3(message);
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "checkInstall: e " + e.getMessage());
                                e.printStackTrace();
                                String message = FoboApplication.hubInstance.getString(R.string.general_error);
                                callback.onError3(message);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                try {
                                    String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "releaseSensorDocument: onErrorResponse: release sensor ResponseCode = " + statusCode + ", JSON = " + responseString);
                                    // The body is parsed before the status is checked. A 403 or
                                    // 5xx reply whose body is not JSON therefore lands in the
                                    // catch and reports general_error instead of onForbidden or
                                    // general_hub_error.
                                    JSONObject responseObject = new JSONObject(responseString);
                                    if (statusCode == 403) {
                                        callback.onForbidden();
                                    } else if (statusCode >= 500 && statusCode <= 599) {
                                        String message = FoboApplication.hubInstance.getString(R.string.general_hub_error);
                                        callback.onError3(message);
                                    } else {
                                        if (responseObject.has("message")) {
                                            String message = responseObject.getString("message");
                                            callback.onError3(message);
                                        } else {
                                            String message = FoboApplication.hubInstance.getString(R.string.general_error);
                                            callback.onError3(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    String message = FoboApplication.hubInstance.getString(R.string.general_error);
                                    callback.onError3(message);
                                }
                            } else {
                                // No HTTP response at all is reported as onNoInternetConnection,
                                // kept apart from the error-string cases.
                                callback.onNoInternetConnection();
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            Log.e("DocumentHelper", "checkInstall: e " + e.getMessage());
            e.printStackTrace();
            String message = FoboApplication.hubInstance.getString(R.string.general_error);
            callback.onError3(message);
        }
    }

    public static void repostGroupMemberRecord(final GroupMember groupMember) {

        // A record without a group id or member id cannot be posted. It is dropped and the chain
        // moves on.
        if (groupMember.getGroupId() == null || groupMember.getGroupMemberId() == null) {
            CacheMemoryHelper.removeGroupMemberRepost(groupMember.getGroupMemberId());
            currentEmail = "";
            isSyncing = false;
            checkRepostData();
            return;
        }

        String authToken = FoboApplication.hubInstance.getStringPreference("APP_TOKEN", "");

        String url = FoboApplication.hubBaseUrl + "/v1/bike/group-ride-location?token=" + authToken;
        Log.e("DocumentHelper", "Url " + url.replace("token=" + authToken, "token=***"));
        try {
            // Add Parameters

            JSONObject postDataParams = new JSONObject();
            postDataParams.put("groupId", groupMember.getGroupId());
            Map<String, String> pos = groupMember.getPosition();
            postDataParams.put("lat", pos.get("lat"));
            postDataParams.put("long", pos.get("long"));
            // A repost always sends sos as false.
            postDataParams.put("sos", false);
            postDataParams.put("lastSeen", groupMember.getLastSeenTimestamp());

            JSONObject tirePostData = new JSONObject();
            // post log bike.
            boolean isEmpty = groupMember.getSensors().isEmpty();
            // Sensors are read by tire position 1 to 4 and sent under the string keys "1" to "4",
            // with empty positions left out. Example: sensors at positions 1 and 3 give
            // bike_details {"1":{...},"3":{...}}. With no sensors, bike_details is sent as an
            // empty object.
            if (!isEmpty) {
                for (int i = 0; i < 4; i++) {
                    if (groupMember.getSensors().get(i + 1) != null) { // tire position is always started from 1.
                        JSONObject tiredata = new JSONObject();
                        tiredata.put("tirePosition", groupMember.getSensors().get(i + 1).get("tirePosition"));
                        tiredata.put("tireId", groupMember.getSensors().get(i + 1).get("tireId"));
                        tiredata.put("alertType", groupMember.getSensors().get(i + 1).get("alertType"));
                        tiredata.put("temperature", groupMember.getSensors().get(i + 1).get("temperature"));
                        tiredata.put("pressure", groupMember.getSensors().get(i + 1).get("pressure"));
                        tiredata.put("status", groupMember.getSensors().get(i + 1).get("status"));
                        tiredata.put("battery", groupMember.getSensors().get(i + 1).get("battery"));
                        tiredata.put("lastSeen", groupMember.getSensors().get(i + 1).get("lastSeen"));
                        tiredata.put("lastSync", groupMember.getSensors().get(i + 1).get("lastSync"));
                        tiredata.put("sensorType", groupMember.getSensors().get(i + 1).get("sensorType"));
                        tirePostData.put(String.valueOf(i + 1), tiredata);
                    }
                }
            }
            postDataParams.put("bike_details", tirePostData);

            Log.e("DocumentHelper", "repostGroupMemberRecord: postDataParams = " + postDataParams);
            VolleyRequestHelper.prepareContext(FoboApplication.hubInstance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.hubInstance.getApplicationContext(),
                    url,
                    postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean success = response.getBoolean("success");
                                if (success) {
                                    CacheMemoryHelper.removeGroupMemberRepost(groupMember.getGroupMemberId());
                                    currentEmail = "";
                                    isSyncing = false;
                                    checkRepostData();
                                } else {
                                    // A refusal from the server drops the record just like a
                                    // success does. Only HTTP or transport errors leave it queued
                                    // for another attempt.
                                    CacheMemoryHelper.removeGroupMemberRepost(groupMember.getGroupMemberId());
                                    currentEmail = "";
                                    isSyncing = false;
                                    checkRepostData();
                                }
                            } catch (Exception e) {
                                currentEmail = "";
                                isSyncing = false;
                                e.printStackTrace();
                                Log.e("DocumentHelper", "repostGroupMemberRecord On Catch Error, message: " + e.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                try {
                                    String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + responseString);
                                    JSONObject responseObject = new JSONObject(responseString);

                                    // Only a 400 whose message contains "Event not active" drops
                                    // the record. Other errors keep it, and the chain stops here
                                    // until checkRepostData is called again.
                                    if (statusCode == 400) {
                                        if (responseObject.getString("message") != JSONObject.NULL) {
                                            String message = responseObject.getString("message");
                                            if (message.contains("Event not active")) {
                                                CacheMemoryHelper.removeGroupMemberRepost(groupMember.getGroupMemberId());
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "updateGroupRideLocation: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            // The markers are cleared on every error path so that a later
                            // checkRepostData can start a new repost.
                            currentEmail = "";
                            isSyncing = false;
                        }
                    });
        } catch (Exception e) {
            currentEmail = "";
            isSyncing = false;
            e.printStackTrace();
        }
    }

    /**
     * Asks for every listed group ride in parallel and reports through bikeListener whether the
     * user is involved in any of them.
     */
    public static void checkInvolve(List<String> groupRideList) {
        Log.e("DocumentHelper", "checkInvolve ");
        final int size = groupRideList.size();
        // One-element arrays are used because the anonymous listeners can only capture effectively
        // final locals. The arrays let every reply share and update the same counter and result.
        final int[] count = {0};
        final boolean[] result = {false};
        // An empty list sends no request and reports onFailure. bikeListener must be set before
        // this is called, since every path here uses it.
        if (size != 0) {
            for (final String groupId : groupRideList) {
                String authToken = FoboApplication.hubInstance.getStringPreference("APP_TOKEN", "");
                String url = FoboApplication.hubBaseUrl + "/v1/bike/group-ride?"
                        + "token=" + authToken
                        + "&groupId=" + groupId;
                Log.e("DocumentHelper", "getGroupRideProfile Involve: url = " + url.replace("token=" + authToken, "token=***"));
                try {
                    JSONObject postDataParams = new JSONObject();
                    VolleyRequestHelper.prepareContext(FoboApplication.hubInstance.getCurrentActivity());
                    VolleyRequestHelper.sendRequest(FoboApplication.hubInstance.getApplicationContext(),
                            url,
                            postDataParams,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    try {
                                        boolean success = response.getBoolean("success");
                                        if (success) {
                                            Log.e("DocumentHelper", "getGroupRideProfile: success");
                                            count[0] = count[0] + 1;

                                            JSONArray responseArray = response.getJSONArray("members");
                                            for (int l = 0; l < responseArray.length(); l++) {
                                                JSONObject gr = responseArray.getJSONObject(l);
                                                String email = gr.getString("email");
                                                boolean invoLve = gr.getBoolean("involve");

                                                // Members are matched by email against the user key.
                                                // The first match decides for that group, even when
                                                // its involve is false.
                                                if (email.equals(UserSession.getUserId())) {
                                                    if (invoLve) {
                                                        result[0] = true;
                                                        // One involved group is enough for a true result, so
                                                        // the counter is set to size to stop waiting for the
                                                        // other replies.
                                                        count[0] = size;
                                                    }
                                                    break;
                                                }
                                            }

                                            // onResult fires once. That happens either when every
                                            // group has answered with success and none showed
                                            // involvement, or at once after count was forced to
                                            // size above. Any later reply pushes count past size,
                                            // so the equality is not met again. Example: with 3
                                            // groups, if the second reply shows involve true,
                                            // count jumps to 3 and onResult(true) fires; the third
                                            // reply makes it 4 and is ignored.
                                            if (count[0] == size) {
                                                Log.e("DocumentHelper", "Result in Checking Invoving: " + result[0]);
                                                bikeListener.onLoadingChanged(result[0]);
                                            }
                                        } else {
                                            Log.e("DocumentHelper", "getGroupRideProfile: failed");
                                            // Each failing group calls onFailure, so it can fire
                                            // more than once. onResult is then never reached,
                                            // because count cannot get to size.
                                            bikeListener.onComplete();
                                        }
                                    } catch (Exception e) {
                                        Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
                                        e.printStackTrace();
                                        bikeListener.onComplete();
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    bikeListener.onComplete();
                                }
                            },
                            null);
                } catch (Exception e) {
                    Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
                    e.printStackTrace();
                    bikeListener.onComplete();
                }
            }
        } else {
            bikeListener.onComplete();
        }
    }

    public static void rotateSensor(final Sensor sensor, int oldPosition, int newPosition,
            final ActionCallback2 callback)
    {

        Log.e("DocumentHelper", "rotateSensorDocument " + sensor.getBda() + " from " + oldPosition + " to " + newPosition);

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        String httpUrl = FoboApplication.hubBaseUrl + "/v1/bike/rotate";

        // The token and sensor key travel in the query string; an empty token is still sent as
        // "token=".
        String url = httpUrl + "?token=" + token + "&key=" + sensor.getKey();

        // Only the base url is logged, so the token and key query parameters are not written to
        // the log.
        Log.e("DocumentHelper", "rotateSensorDocument: url = " + httpUrl);

        boolean error = false;

        // Key and bda are both required; if either is null or empty, onError2 runs with the
        // generic error and no request is sent.
        if (sensor.getKey() == null || sensor.getKey().isEmpty()) {
            error = true;
        }
        if (sensor.getBda() == null || sensor.getBda().isEmpty()) {
            error = true;
        }

        if (error) {
            callback.onError2(FoboApplication.instance.getString(
                    R.string.app_generic_error));
            return;
        }

        try {
            JSONObject postDataParams = new JSONObject();

            postDataParams.put("bda", sensor.getBda());
            postDataParams.put("oldTirePosition", oldPosition);
            postDataParams.put("tirePosition", newPosition);

            Log.e("DocumentHelper",
                    "rotateSensorDocument: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(
                    FoboApplication.instance.getCurrentActivity());

            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(),
                    url, postDataParams, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            boolean success;
                            try {
                                // getBoolean throws when "success" is missing or not a boolean,
                                // which sends the reply to the catch and the generic error.
                                success = response.getBoolean("success");

                                if (response.has("message")) {
                                    Log.e("DocumentHelper", "rotateSensorDocument: " +
                                            "success rotate sensor message: " +
                                            response.getString("message"));
                                }

                                if (success) {
                                    Log.e("DocumentHelper", "rotateSensorDocument: " +
                                            "success rotate sensor " + sensor.getBda());

                                    callback.onSuccess();
                                } else {
                                    Log.e("DocumentHelper", "rotateSensorDocument: " +
                                            "rotate sensor failed");

                                    // A server message is passed through unchanged when present;
                                    // otherwise the generic string is used.
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        callback.onError2(message);
                                    } else {
                                        String message = FoboApplication.instance.getString(
                                                R.string.app_generic_error);
                                        callback.onError2(message);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                String message = FoboApplication.instance.getString(
                                        R.string.app_generic_error);
                                callback.onError2(message);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            final NetworkResponse networkResponse = error.networkResponse;
                            JSONObject errorObj;

                            if (networkResponse != null) {
                                final int ResponseCode = networkResponse.statusCode;
                                try {
                                    final String json = new String(networkResponse.data,
                                            HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " +
                                            ResponseCode + ", JSON = " + json);
                                    // The body is parsed as JSON before the status is checked, so
                                    // a 403 or 5xx whose body is not JSON lands in the catch and
                                    // reports onError2 with the generic error instead of
                                    // onUnauthorized.
                                    errorObj = new JSONObject(json);

                                    if (ResponseCode == 403) {
                                        callback.onUnauthorized();
                                    } else if (ResponseCode <= 599 && ResponseCode >= 500) {
                                        // server error
                                        String message = FoboApplication.instance.getString(
                                                2131887021);
                                        callback.onError2(message);

                                    } else { // client error
                                        if (!errorObj.has("message")) {
                                            String message = FoboApplication.instance.getString(
                                                    R.string.app_generic_error);
                                            callback.onError2(message);

                                        } else {
                                            String message = errorObj.getString("message");
                                            callback.onError2(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: " +
                                            "Exception e " + e.getMessage());
                                    e.printStackTrace();

                                    String message = FoboApplication.instance.getString(
                                            R.string.app_generic_error);
                                    callback.onError2(message);
                                }
                            } else {
                                callback.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

            callback.onError2(FoboApplication.instance.getString(
                    R.string.app_generic_error));
        }
    }

    public static void checkInvolvedGroups() {
        // check involvement
        Log.e("DocumentHelper", "checkingInvolveStatues ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String httpUrl = FoboApplication.hubBaseUrl + "/v1/bike/group-ride";

        String url = httpUrl + "?token=" + token;
        Log.e("DocumentHelper", "checkingInvolveStatues: url = " + httpUrl);

        // With no stored token the request is skipped and the listener sees onComplete, the same as
        // a server failure.
        if (!token.isEmpty()) {
            try {
                JSONObject postDataParams = new JSONObject();

                VolleyRequestHelper.prepareContext(
                        FoboApplication.instance.getCurrentActivity());

                VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(),
                        url, postDataParams, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                boolean success;
                                try {
                                    success = response.getBoolean("success");
                                    List<String> list = new ArrayList<>();

                                    if (success) {
                                        Log.e("DocumentHelper", "checkingInvolveStatues: success");
                                        // A reply that reports success must carry a "list" array;
                                        // an item without "groupId" throws and turns the whole
                                        // reply into onComplete. An empty array still calls
                                        // checkInvolve with an empty list.
                                        JSONArray involveList = response.getJSONArray("list");
                                        JSONObject bRow;

                                        for (int i = 0; i < involveList.length(); i++) {
                                            bRow = involveList.getJSONObject(i);
                                            list.add(bRow.getString("groupId"));
                                        }

                                        checkInvolve(list);
                                    } else {
                                        Log.e("DocumentHelper", "checkingInvolveStatues: failed");
                                        bikeListener.onComplete();
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "checkingInvolveStatues: e " +
                                            e.getMessage());
                                    e.printStackTrace();
                                    bikeListener.onComplete();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any HTTP error status maps to onComplete; only a missing network
                                // response maps to onNoInternetConnection.
                                if (error.networkResponse != null) {
                                    bikeListener.onComplete();
                                } else {
                                    Log.e("DocumentHelper", "checkingInvolveStatues: " +
                                            "onErrorResponse: error " + error.getMessage() +
                                            ", " + error.getLocalizedMessage());
                                    bikeListener.onNoInternetConnection();
                                }
                            }
                        }, null);
            } catch (Exception e) {
                Log.e("DocumentHelper", "checkingInvolveStatues: e " +
                        e.getMessage());
                e.printStackTrace();
                bikeListener.onComplete();
            }
        } else {
            Log.e("DocumentHelper", "checkingInvolveStatues: skip for empty token");
            bikeListener.onComplete();
        }
    }

    public static void saveAppVersion(String appVersion,
            final AppVersionCallback callback)
    {
        Log.e("DocumentHelper", "saveAppVersion " + appVersion);

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // Without a stored notification token the "identity" field is sent as an empty string.
        String identity = FoboApplication.instance.getStringPreference(
                "NOTIFICATION_TOKEN", "");

        String httpUrl = FoboApplication.hubBaseUrl + "/v1/app-version";

        String url = httpUrl + "?token=" + token;
        Log.e("DocumentHelper", "Url " + httpUrl);

        // An empty version is reported through onError, not onFailed, and no request is sent;
        // appVersion must not be null, since equals is called on it.
        if (appVersion.equals("")) {
            callback.onError();
            return;
        }

        try {
            JSONObject postData = new JSONObject();

            postData.put("app_version", appVersion);
            postData.put("identity", identity);

            Log.e("DocumentHelper", "saveAppVersion: " +
                    "postDataParams = " + postData);

            VolleyRequestHelper.prepareContext(
                    FoboApplication.instance.getCurrentActivity());

            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(),
                    url, postData, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                String message;
                                boolean success = response.getBoolean("success");

                                if (success) {
                                    callback.onSuccess();
                                } else {
                                    if (response.has("message")) {
                                        message = response.getString("message");
                                        Log.e("DocumentHelper", "save app version Failed: " +
                                                message);
                                        callback.onFailed(message);
                                    } else {
                                        message = FoboApplication.instance.getString(
                                                R.string.app_generic_error);
                                        callback.onFailed(message);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                String message = FoboApplication.instance.getString(
                                        R.string.app_generic_error);
                                callback.onFailed(message);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String message;
                            Log.e("DocumentHelper", "onErrorResponse 2");

                            NetworkResponse networkResponse = error.networkResponse;

                            JSONObject errorObj;
                            if (networkResponse != null) {
                                int responseCode = networkResponse.statusCode;
                                try {
                                    String json = new String(networkResponse.data,
                                            HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));

                                    Log.e("DocumentHelper", "onErrorResponse: " +
                                            "ResponseCode = " + responseCode + ", JSON = " + json);

                                    errorObj = new JSONObject(json);

                                    // Same status handling as rotateSensor: 403 gives onForbidden,
                                    // 500 to 599 gives the server-error string, anything else uses
                                    // the body's message or the generic error.
                                    if (responseCode == 403) {
                                        callback.onForbidden();
                                    } else if (responseCode <= 599 && responseCode >= 500) {
                                        // server error
                                        message = FoboApplication.instance.getString(
                                                2131887021);
                                        callback.onFailed(message);
                                    } else { // client error
                                        if (!errorObj.has("message")) {
                                            message = FoboApplication.instance.getString(
                                                    R.string.app_generic_error);
                                            callback.onFailed(message);
                                        } else {
                                            message = errorObj.getString("message");
                                            callback.onFailed(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveAppVersion: " +
                                            "On Catch Error 2, message: " + e.getMessage());
                                    e.printStackTrace();
                                    message = FoboApplication.instance.getString(
                                            R.string.app_generic_error);
                                    callback.onFailed(message);
                                }
                            } else {
                                callback.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

            callback.onFailed(FoboApplication.instance.getString(
                    R.string.app_generic_error));
        }
    }

    public static void collectAllPreviousData() {
        Log.e("DocumentHelper", "collectAllPreviousData: ");

        String bikeListConstraint = FoboApplication.instance.getStringPreference(
                "BIKE_LIST_LOCAL_MEMORY", "");

        // An empty bike list saves nothing, so the previous snapshot stays as it was.
        if (!bikeListConstraint.equals("")) {
            FoboApplication.instance.putStringPreference(
                    "PREVIOUS_BIKE_LIST_LOCAL_MEMORY", bikeListConstraint);

            // The stored value is a comma-separated list of bike ids; an id with no cached bike
            // returns null and is skipped below.
            List<String> bikeIdList = Arrays.asList(
                    bikeListConstraint.split(","));

            Bike bike;
            for (int i = 0; i < bikeIdList.size(); i++) {
                bike = CacheMemoryHelper.getBike(bikeIdList.get(i));
                // Bikes missing from the cache or with no sensors are skipped, which leaves any
                // older PREVIOUS_SENSOR_LIST entry for that bike unchanged.
                if (bike != null && bike.getSensors() != null &&
                        bike.getSensors().size() > 0)
                {
                    String sensorListConstraint = "";
                    for (String bda : bike.getSensors().values()) {
                        // Each sensor value is followed by a comma, so sensors "A" and "B" are
                        // stored as "A,B," with a trailing comma; readers splitting this get no
                        // empty last item, because String.split drops trailing empty strings.
                        sensorListConstraint += bda + ",";
                    }

                    FoboApplication.instance.putStringPreference(
                            "PREVIOUS_SENSOR_LIST_LOCAL_MEMORY" + bike.getBikeId(),
                            sensorListConstraint);
                }
            }
        }
    }

    public static void saveBikeDocument(final Bike bike, boolean isAddMode,
            final SaveBikeListener callback)
    {
        Log.e("DocumentHelper", "saveBikeDocument " + bike.getKey() + " " + bike.getBikeId());

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String httpUrl = FoboApplication.hubBaseUrl + "/v1/bike";

        boolean error = false;
        String url = httpUrl + "?token=" + token;

        // In edit mode the bike's key goes into the query string; add mode sends no key.
        if (!isAddMode) {
            if (bike.getKey() == null || bike.getKey().isEmpty()) {
                Log.e("DocumentHelper", "saveBikeDocument: " +
                        "error missing key for existing bike");
                error = true;
            } else {
                url += "&key=" + bike.getKey();
            }
        }

        Log.e("DocumentHelper", "saveBikeDocument: url = " + httpUrl);
        Log.e("DocumentHelper", "saveBikeDocument: key = " + bike.getKey());

        // An edit without a key returns here without calling any callback, so the caller gets no
        // onResult, onFailure or other signal for this case.
        if (error) {
            return;
        }

        try {

            JSONObject postDataParams = new JSONObject();
            JSONArray sensorListJson;

            // Only edits send "action" 1 and the bike's version; adds send neither.
            if (!isAddMode) {
                postDataParams.put("action", 1);
                postDataParams.put("version", bike.getVersion());
            }

            postDataParams.put("name", bike.getName());
            postDataParams.put("getZeroAlert", bike.isGetZeroAlert());
            postDataParams.put("bikeType", bike.getBikeType());
            postDataParams.put("createdTimestamp", bike.getCreatedTimestamp());
            postDataParams.put("owner", bike.getOwner());

            JSONObject detailsObj = new JSONObject();
            detailsObj.put("vehicleMake", bike.getVehicleMake());
            detailsObj.put("vehicleModel", bike.getVehicleModel());
            detailsObj.put("vehicleYear", bike.getVehicleYear());
            postDataParams.put("details", detailsObj);

            Map<String, Object> pressureSettings =
                    bike.getPressureSettings();

            // A null or empty settings map is still sent as an empty object, so the
            // "pressureSettings" field is always present in the body.
            if (pressureSettings != null && bike.getPressureSettings().size() > 0) {

                JSONObject pressureSettingsObj = new JSONObject();

                for (int i = 0; i < tirePositions.length; i++) {

                    String pos = tirePositions[i];

                    // Every one of the four positions must be present as a map once any settings
                    // exist; a missing position makes get() return null, the put below throws, and
                    // the whole save ends in onFailure with the generic error.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> pos_pressureSettings =
                            (Map<String, Object>) bike.getPressureSettings().get(pos);

                    JSONObject pos_pressureSettingsObj = new JSONObject();

                    pos_pressureSettingsObj.put("max", pos_pressureSettings.get("max"));
                    pos_pressureSettingsObj.put("maxL2", pos_pressureSettings.get("maxL2"));
                    pos_pressureSettingsObj.put("maxL3", pos_pressureSettings.get("maxL3"));
                    pos_pressureSettingsObj.put("min", pos_pressureSettings.get("min"));
                    pos_pressureSettingsObj.put("minL2", pos_pressureSettings.get("minL2"));
                    pos_pressureSettingsObj.put("minL3", pos_pressureSettings.get("minL3"));
                    pos_pressureSettingsObj.put("rec", pos_pressureSettings.get("rec"));

                    pressureSettingsObj.put(pos, pos_pressureSettingsObj);
                }

                postDataParams.put("pressureSettings", pressureSettingsObj);
            } else {
                postDataParams.put("pressureSettings", new JSONObject());
            }

            if (isAddMode) {

                // The serial number is sent only when the bike already has a non-empty id;
                // otherwise the server's "airpair" becomes the id after saving.
                if (bike.getBikeId() != null && !bike.getBikeId().isEmpty()) {
                    postDataParams.put("s_n", bike.getBikeId());
                }

                // The sensors array is sent only in add mode and only when there is at least one
                // sensor; an edit never changes sensors through this call.
                if (bike.getBikeSensors() != null && bike.getBikeSensors().size() > 0) {

                    sensorListJson = new JSONArray();

                    for (Map<String, Object> sensor : bike.getBikeSensors()) {
                        JSONObject sensorObj = new JSONObject();

                        sensorObj.put("sensorBda", sensor.get("sensorBda"));
                        sensorObj.put("airpair", sensor.get("airpair"));
                        sensorObj.put("tireId", sensor.get("tireId"));
                        sensorObj.put("tirePosition", sensor.get("tirePosition"));
                        sensorObj.put("pressure", sensor.get("pressure"));
                        sensorObj.put("battery", sensor.get("battery"));
                        sensorObj.put("temperature", sensor.get("temperature"));
                        sensorObj.put("lastSeen", sensor.get("lastSeen"));
                        sensorObj.put("secretKey", sensor.get("secretKey"));

                        sensorListJson.put(sensorObj);
                    }

                    postDataParams.put("sensors", sensorListJson);
                }
            }

            Log.e("DocumentHelper", "saveBikeDocument: " +
                    "postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(
                    FoboApplication.instance.getCurrentActivity());

            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(),
                    url, postDataParams, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            String message;
                            boolean success;

                            try {
                                Log.e("DocumentHelper", "saveBikeDocument: " +
                                        "onResponse: " + response.toString());
                                success = response.getBoolean("success");

                                if (success) {
                                    Log.e("DocumentHelper", "onResponse: " + response.toString());

                                    // Both "secret" and "airpair" are read in edit mode too; if
                                    // either is absent getString throws and a successful save is
                                    // reported as onFailure.
                                    String secret = response.getString("secret");
                                    message = response.getString("airpair");

                                    // Only add mode takes the server's secret and airpair as the
                                    // bike's key and id, and this happens before caching, so the
                                    // bike is stored under the server-issued id rather than any id
                                    // typed in.
                                    if (isAddMode) {
                                        bike.setKey(secret);
                                        bike.setBikeId(message);
                                    }

                                    // The bike is put in the in-memory list and the cache before
                                    // onResult runs, so the callback can read it from either.
                                    Bike.putBikeList(bike.getBikeId(), bike);
                                    CacheMemoryHelper.storeBike(bike);

                                    Log.e("DocumentHelper", "saveBikeDocument: " +
                                            "success save bike " + bike.getBikeId());

                                    callback.onResult(message, secret);
                                } else {
                                    Log.e("DocumentHelper", "saveBikeDocument: " +
                                            "save bike failed");

                                    // getString throws when "message" is absent, so that case goes
                                    // to the catch and the generic error; the empty check below
                                    // only handles a message that is present but empty.
                                    message = response.getString("message");
                                    if (message == null || message.isEmpty() || message.equals("")) {
                                        callback.onFailure(FoboApplication.instance.getString(
                                                R.string.app_generic_error));
                                    } else {
                                        Log.e("DocumentHelper", "saveBikeDocument: " +
                                                "save bike message = " + message);
                                        callback.onFailure(message);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "saveBikeDocument: " +
                                        "Exception e " + e.getMessage());
                                e.printStackTrace();

                                // Any exception while handling a successful HTTP reply, including
                                // a missing field, ends in onFailure with the generic error.
                                String messageS =
                                        FoboApplication.instance.getString(
                                        R.string.app_generic_error);
                                callback.onFailure(messageS);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String message;
                            NetworkResponse networkResponse = error.networkResponse;

                            JSONObject errorObj;
                            if (networkResponse != null) {
                                int responseCode = networkResponse.statusCode;
                                try {
                                    String json = new String(networkResponse.data,
                                            HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "saveBikeDocument: " +
                                            "onErrorResponse: " +
                                            "save bike ResponseCode = " + responseCode +
                                            ", JSON = " + json);

                                    errorObj = new JSONObject(json);
                                    if (responseCode == 403) {
                                        callback.onForbidden();
                                    } else if (responseCode <= 599 && responseCode >= 500) {
                                        // server error
                                        message = FoboApplication.instance.getString(
                                                2131887021);
                                        callback.onFailure(message);
                                    } else { // client error
                                        if (!errorObj.has("message")) {
                                            message = FoboApplication.instance.getString(
                                                    R.string.app_generic_error);
                                            callback.onFailure(message);
                                        } else {
                                            message = errorObj.getString("message");
                                            callback.onFailure(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveBikeDocument: " +
                                            "onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();

                                    message = FoboApplication.instance.getString(
                                            R.string.app_generic_error);
                                    callback.onFailure(message);
                                }
                            } else {
                                Log.e("DocumentHelper", "saveBikeDocument: " +
                                        "onErrorResponse: no internet connection");
                                callback.onNoInternetConnection();
                                // no network response... no internet connection?
                            }
                        }
                    });

        } catch (Exception e) {
            Log.e("DocumentHelper", "saveBikeDocument: Exception e " + e.getMessage());
            e.printStackTrace();
            String message = FoboApplication.instance.getString(
                    R.string.app_generic_error);
            callback.onFailure(message);
        }
    }

    public static void filterGroupMembers(String myUserId) {
        String constraint = FoboApplication.instance.getStringPreference(
                "GROUP_MEMBER_LIST_LOCAL_MEMORY_1", "");
        if (!constraint.equals("")) {
            // The stored value is comma separated; each entry is checked on its own and the kept
            // entries are joined with commas, with no trailing comma.
            List<String> list = Arrays.asList(constraint.split(","));

            String valueFiltered = "";
            for (int i = 0; i < list.size(); i++) {
                // This matches with contains, not equality, so an entry is kept when myUserId
                // appears anywhere in it; an empty myUserId keeps every entry.
                if (list.get(i).contains(myUserId)) {
                    // For entries "g1_u7,g2_u8,g3_u7" and myUserId "u7", this builds
                    // "g1_u7,g3_u7".
                    if (!valueFiltered.equals("")) {
                        valueFiltered += "," +list.get(i);
                    } else {
                        valueFiltered += list.get(i);
                    }
                }
            }

            // The filtered result is written even when nothing matched, replacing any earlier
            // value for this user with an empty string.
            FoboApplication.instance.putStringPreference(
                    "PREVIOUS_GROUP_MEMBER_LIST_LOCAL_MEMORY" + myUserId,
                    valueFiltered);
        }
    }

    /**
     * Each save ends in exactly one of these methods, except an edit without a key, which calls
     * none of them.
     */
    public interface SaveBikeListener {
        void onFailure(String message); // error

        void onForbidden(); // forbidden

        /**
         * airpair is the bike id from the server and secret is the bike key; in add mode they
         * become the bike's id and key.
         */
        void onResult(String airpair, String secret);

        void onNoInternetConnection();
    }

    /**
     * onError is used only for an empty version before sending; all other failures use onFailed,
     * onForbidden or onNoInternetConnection.
     */
    public interface AppVersionCallback {
        void onForbidden(); // forbidden

        void onFailed(String message); // error

        void onError();

        void onNoInternetConnection();

        void onSuccess();
    }


    /**
     * This is used by saveCountryFlag. onAuthFailure fires only for HTTP 403, and
     * onNoInternetConnection fires when no HTTP response came back.
     */
    public interface ResultCallback {
        void onError(String message);
        void onAuthFailure();
        void onNoInternetConnection();
        void onSuccess();
    }

    /**
     * This is used by deleteService. HTTP 403 is reported as onUnauthorized here rather than
     * onAuthFailure.
     */
    public interface ServiceDeleteListener {
        void onError(String message);
        void onUnauthorized();
        void onNoInternetConnection();
        void onSuccess();
    }

    /**
     * This is used by saveGroupRideDocument. onResult echoes back the rider and location passed
     * in, along with the new group id, which is empty for updates.
     */
    public interface GroupRideSaveListener {
        void onError(String message);

        void onResult(boolean isNew, String rider
                , String riderLocationLatitude, String riderLocationLongitude, String groupID);

        void onAuthFailure();

        void onNoInternetConnection();
    }

    /**
     * onGroupRideNotFound is chosen only by matching the server message text, never by a status
     * code.
     */
    public interface GroupMemberLocationListener {
        void onError(String message);

        void onSuccess();

        void onGroupRideNotFound();
        void onAuthFailure();
        void onNoInternetConnection();
    }

    public interface GroupRideImageDeleteListener {
        void onError(String message);

        void onSuccess();

        void onAuthFailure();
        void onNoInternetConnection();
    }

    /**
     * The email and country are posted as JSON. A server message is passed through on failure, and
     * the generic text is used when none is sent.
     */
    public static void saveCountryFlag(String email, String country, final DocumentHelper.ResultCallback listener) {
        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlS = FoboApplication.hubBaseUrl + "/v1/user/update-country?token=" + APP_TOKEN;
        // The logged URL leaves out the token query parameter.
        Log.d("DocumentHelper", "saveFlag >> url : " + FoboApplication.hubBaseUrl + "/v1/user/update-country");
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("email", email);
            postDataParams.put("country", country);

            Log.d("DocumentHelper", "saveFlag >> postDataParams : " + postDataParams);

            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), urlS, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("DocumentHelper", "saveFlag: onResponse: " + response.toString());
                                // getBoolean throws if "success" is missing or is not a boolean,
                                // so such a response ends in the catch with the generic error.
                                boolean success = response.getBoolean("success");
                                Log.e("DocumentHelper", "Full Response: " + response.toString());
                                if (success) {
                                    listener.onSuccess();
                                    return;
                                }
                                // optString yields an empty string, not null, when "message" is
                                // missing. The empty check is what sends that case to the generic
                                // text.
                                String serverMessage = response.optString("message");
                                if (serverMessage != null && !serverMessage.isEmpty()) {
                                    listener.onError(serverMessage);
                                } else {
                                    // The fallback text comes from resources, so it follows the
                                    // device language.
                                    String message = FoboApplication.instance.getString(R.string.something_wrong);
                                    listener.onError(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                String message = FoboApplication.instance.getString(R.string.something_wrong);
                                listener.onError(message);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failure with no HTTP response is reported as no connection,
                            // whatever its cause.
                            if (error.networkResponse != null) {
                                int statusCode = error.networkResponse.statusCode;
                                Log.e("DocumentHelper", "onErrorResponse: code = " + statusCode);
                                try {
                                    NetworkResponse networkResponse = error.networkResponse;
                                    String jsonString = new String(networkResponse.data,
                                            HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "replaceSensorDocument: onErrorResponse: replace sensor ResponseCode = " + statusCode + ", JSON = " + jsonString);
                                    // The body is parsed before the status code is checked, so a
                                    // 403 or 5xx whose body is not valid JSON throws here and ends
                                    // in the catch below with the generic message. onAuthFailure
                                    // then never fires for that response.
                                    JSONObject response = new JSONObject(jsonString);
                                    if (statusCode == 403) {
                                        listener.onAuthFailure();
                                    } else if (statusCode >= 500 && statusCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.server_is_unreachable);
                                        listener.onError(message);
                                    } else if (response.has("message")) {
                                        listener.onError(response.getString("message"));
                                    } else {
                                        String message = FoboApplication.instance.getString(R.string.something_wrong);
                                        listener.onError(message);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.something_wrong);
                                    listener.onError(message);
                                }
                            } else {
                                listener.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DocumentHelper", "e: message" + e.getMessage());
            String message = FoboApplication.instance.getString(R.string.something_wrong);
            listener.onError(message);
        }
    }

    /**
     * The current list is copied into the previous slot only when it is non-empty, so an empty
     * current list never wipes the earlier copy.
     */
    public static void collectPreviousGroupRides() {
        Log.e("DocumentHelper", "collectAllPreviousGroupRideData: ");
        String groupRideCacheVal = FoboApplication.instance.getStringPreference("GROUP_RIDE_LIST_LOCAL_MEMORY", "");
        // The comparison with "" is what keeps the previous list when nothing is cached, and the
        // stored default is also "".
        if (!groupRideCacheVal.equals(""))
            FoboApplication.instance.putStringPreference("PREVIOUS_GROUP_RIDE_LIST_LOCAL_MEMORY", groupRideCacheVal);
    }

    /**
     * lastSeen is sent as a number, while the latitude and longitude go as the strings given. sos
     * is always false from this method.
     */
    public static void saveGroupMemberLocation(String groupID, String groupMemberLatitude, String groupMemberLongitude, Map sensorsLocal, long lastSeen, GroupMemberLocationListener listener) {
        Log.e("DocumentHelper", "saveGroupMemberLocation ");

        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // The token travels in the query string, and the body carries only group and location
        // data.
        String urlS = FoboApplication.hubBaseUrl + "/v1/bike/group-ride-location?token=" + APP_TOKEN;
        Log.e("DocumentHelper", "Url " + FoboApplication.hubBaseUrl + "/v1/bike/group-ride-location");

        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("groupId", groupID);
            postDataParams.put("lat", groupMemberLatitude);
            postDataParams.put("long", groupMemberLongitude);
            postDataParams.put("sos", false);
            postDataParams.put("lastSeen", lastSeen);

            final JSONObject object = new JSONObject();
            // An empty map still sends bike_details as an empty object. A null map throws here,
            // and the outer catch turns that into onError with no request sent.
            if (!sensorsLocal.isEmpty()) {
                // tire positions are keyed 1 to 4
                for (int i = 0; i < 4; i++) {
                    int position = i + 1;
                    // The map is read with an int, which boxes to Integer, so only entries keyed
                    // by Integer 1 to 4 match. String keys such as "1" are skipped without error,
                    // and missing positions are left out of bike_details.
                    if (sensorsLocal.get(position) != null) {
                        JSONObject positionObject = new JSONObject();
                        // A null from the inner map makes JSONObject.put drop that key, so a
                        // sensor with a missing field is sent without it rather than with a null.
                        positionObject.put("tirePosition", ((Map) sensorsLocal.get(position)).get("tirePosition"));
                        positionObject.put("tireId", ((Map) sensorsLocal.get(position)).get("tireId"));
                        positionObject.put("alertType", ((Map) sensorsLocal.get(position)).get("alertType"));
                        positionObject.put("temperature", ((Map) sensorsLocal.get(position)).get("temperature"));
                        positionObject.put("pressure", ((Map) sensorsLocal.get(position)).get("pressure"));
                        positionObject.put("status", ((Map) sensorsLocal.get(position)).get("status"));
                        positionObject.put("battery", ((Map) sensorsLocal.get(position)).get("battery"));
                        positionObject.put("lastSeen", ((Map) sensorsLocal.get(position)).get("lastSeen"));
                        positionObject.put("lastSync", ((Map) sensorsLocal.get(position)).get("lastSync"));
                        positionObject.put("sensorType", ((Map) sensorsLocal.get(position)).get("sensorType"));

                        // The output keys are the strings "1" to "4", matching the position. For
                        // example, sensors at positions 1 and 3 give {"1":{...},"3":{...}}.
                        object.put(String.valueOf(position), positionObject);
                    }
                }
            }

            // bike_details is always present, even when it is empty.
            postDataParams.put("bike_details", object);

            Log.e("DocumentHelper", "saveGroupMember: postDataParams = " + postDataParams);

            // This is called before every request except saveCountryFlag, while the request itself
            // is built with the application context.
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());

            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), urlS, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The success flag decides first. A server message is used only
                                // when success is false, and the generic text is used when there
                                // is neither.
                                if (response.getBoolean("success")) {
                                    listener.onSuccess();
                                } else if (response.has("message")) {
                                    String message = response.getString("message");
                                    // This is a substring match on the server text, so any message
                                    // containing "Group ride not found" goes to
                                    // onGroupRideNotFound. The same check is repeated in the error
                                    // path and must stay in step with it.
                                    if (message.contains("Group ride not found")) {
                                        listener.onGroupRideNotFound();
                                    } else {
                                        listener.onError(message);
                                    }
                                } else {
                                    String message = FoboApplication.instance.getString(R.string.something_wrong);
                                    listener.onError(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("DocumentHelper", "saveGroupMember On Catch Error, message: " + e.getMessage());
                                String message = FoboApplication.instance.getString(R.string.something_wrong);
                                listener.onError(message);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.networkResponse != null) {
                                int statusCode = error.networkResponse.statusCode;
                                try {
                                    NetworkResponse networkResponse = error.networkResponse;
                                    String json = new String(networkResponse.data,
                                            HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);
                                    // Parsing comes before the status checks, so a 403 or 5xx
                                    // whose body is not JSON reaches the catch and reports the
                                    // generic message. It never reaches onAuthFailure in that
                                    // case.
                                    JSONObject response = new JSONObject(json);
                                    if (statusCode == 403) {
                                        listener.onAuthFailure();
                                    } else if (statusCode >= 500 && statusCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.server_is_unreachable);
                                        listener.onError(message);
                                    } else if (response.has("message")) {
                                        String message = response.getString("message");
                                        // This mirrors the substring check in onResponse, so the
                                        // server can signal a missing ride through either a
                                        // success=false body or an error status.
                                        if (message.contains("Group ride not found")) {
                                            listener.onGroupRideNotFound();
                                        } else {
                                            listener.onError(message);
                                        }
                                    } else {
                                        String message = FoboApplication.instance.getString(R.string.something_wrong);
                                        listener.onError(message);
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "updateGroupRideLocation: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.something_wrong);
                                    listener.onError(message);
                                }
                            } else {
                                listener.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.something_wrong);
            listener.onError(message);
        }
    }

    /**
     * The action is carried only in the query string as groupId and remove=true, and the JSON body
     * is empty.
     */
    public static void deleteGroupRideImage(String groupID, GroupRideImageDeleteListener listener) {
        Log.e("DocumentHelper", "deleteGroupRideImage ");

        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlS = FoboApplication.hubBaseUrl + "/v1/bike/group-ride?token=" + APP_TOKEN + "&groupId=" + groupID + "&remove=true";

        // This log repeats the request URL without the token.
        Log.e("DocumentHelper", "Url " + FoboApplication.hubBaseUrl + "/v1/bike/group-ride?groupId=" + groupID + "&remove=true");

        try {
            JSONObject postDataParams = new JSONObject();

            Log.e("DocumentHelper", "deleteGroupRideImage: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());

            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), urlS, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getBoolean("success")) {
                                    listener.onSuccess();
                                } else if (response.has("message")) {
                                    String message = response.getString("message");
                                    listener.onError(message);
                                } else {
                                    String message = FoboApplication.instance.getString(R.string.something_wrong);
                                    listener.onError(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                String message = FoboApplication.instance.getString(R.string.something_wrong);
                                listener.onError(message);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("DocumentHelper", "onErrorResponse 2");
                            if (error.networkResponse != null) {
                                int statusCode = error.networkResponse.statusCode;
                                try {
                                    NetworkResponse networkResponse = error.networkResponse;
                                    String jsonString = new String(networkResponse.data,
                                            HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + jsonString);
                                    JSONObject response = new JSONObject(jsonString);
                                    if (statusCode == 403) {
                                        listener.onAuthFailure();
                                    } else if (statusCode >= 500 && statusCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.server_is_unreachable);
                                        listener.onError(message);
                                    } else if (response.has("message")) {
                                        String message = response.getString("message");
                                        listener.onError(message);
                                    } else {
                                        String message = FoboApplication.instance.getString(R.string.something_wrong);
                                        listener.onError(message);
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "deleteGroupRideImage: On Catch Error 2, message: " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.something_wrong);
                                    listener.onError(message);
                                }
                            } else {
                                listener.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.something_wrong);
            listener.onError(message);
        }
    }

    /**
     * When isNew is true, action 1 is sent with the creator fields and airpair. Otherwise action 2
     * is sent with groupId and an active flag of 1 or 0. The route coordinates are added in both
     * cases.
     */
    public static void saveGroupRideDocument(boolean isNew, GroupRide ride, String rider, String riderLocationLatitude, String riderLocationLongitude, String airpair, GroupRideSaveListener listener) {
        Log.e("DocumentHelper", "saveGroupRideDocument ");

        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlS = FoboApplication.hubBaseUrl + "/v1/bike/group-ride?token=" + APP_TOKEN;
        Log.e("DocumentHelper", "Url " + FoboApplication.hubBaseUrl + "/v1/bike/group-ride");

        try {
            JSONObject postDataParams = new JSONObject();
            if (isNew) {
                postDataParams.put("action", 1);
                postDataParams.put("allow_to_join", ride.isAllowJoin());
                postDataParams.put("name", ride.getName());
                postDataParams.put("rider", rider);
                postDataParams.put("rider_lat", riderLocationLatitude);
                postDataParams.put("rider_long", riderLocationLongitude);
                postDataParams.put("airpair", airpair);
            } else {
                postDataParams.put("action", 2);
                postDataParams.put("groupId", ride.getGroupID());
                postDataParams.put("name", ride.getName());
                // The event state is sent as the integer 1 or 0, not as a boolean.
                if (ride.isEventActive()) {
                    Log.e("DocumentHelper", "saveGroupRideDocument: event start");
                    postDataParams.put("active", 1);
                } else {
                    Log.e("DocumentHelper", "saveGroupRideDocument: event stop");
                    postDataParams.put("active", 0);
                }
            }

            // The route map is expected to hold "origin" and "destination" entries, each with
            // string "lat" and "long" values.
            Map<String, Map<String, String>> location = ride.getRoute_location();
            if (location != null) {
                Map<String, String> origin = location.get("origin");
                Map<String, String> destination = location.get("destination");

                if (origin != null) {
                    Log.e("DocumentHelper", "saveGroupRideDocument: origin = " + origin);
                    // A missing "lat" or "long" makes parseDouble throw a NullPointerException,
                    // and non-numeric text throws a NumberFormatException. Either way the outer
                    // catch reports onError and nothing is posted.
                    postDataParams.put("origin_lat", Double.parseDouble(origin.get("lat")));
                    postDataParams.put("origin_long", Double.parseDouble(origin.get("long")));
                } else {
                    // A route with no origin is sent as 0, 0 rather than leaving the keys out, so
                    // the request always carries all four coordinate keys.
                    postDataParams.put("origin_lat", 0);
                    postDataParams.put("origin_long", 0);
                }
                if (destination != null) {
                    Log.e("DocumentHelper", "saveGroupRideDocument: destination = " + destination);
                    postDataParams.put("destination_lat", Double.parseDouble(destination.get("lat")));
                    postDataParams.put("destination_long", Double.parseDouble(destination.get("long")));
                } else {
                    postDataParams.put("destination_lat", 0);
                    postDataParams.put("destination_long", 0);
                }
            } else {
                // With no route map at all, all four coordinates are sent as 0.
                postDataParams.put("destination_lat", 0);
                postDataParams.put("destination_long", 0);
                postDataParams.put("origin_lat", 0);
                postDataParams.put("origin_long", 0);
            }

            Log.e("DocumentHelper", "saveGroupRideDocument: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());

            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), urlS, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean success = response.getBoolean("success");
                                Log.e("DocumentHelper", "saveGroupRideDocument: success = " + success);
                                if (success) {
                                    // An update reports an empty groupID to onResult. Only a
                                    // create reads the id from the response.
                                    String groupID = "";
                                    if (isNew) {
                                        // When a create succeeds but the response lacks "groupId",
                                        // this throws. The catch then reports onError, and the
                                        // ride is neither given an id nor cached.
                                        groupID = response.getString("groupId");
                                        ride.setGroupID(groupID);
                                    }
                                    // The ride is cached before the listener runs, so the listener
                                    // already sees the stored copy. On a create, that copy carries
                                    // the new group id.
                                    CacheMemoryHelper.storeGroupRide(ride);
                                    listener.onResult(isNew, rider, riderLocationLatitude, riderLocationLongitude, groupID);
                                } else if (response.has("message")) {
                                    String message = response.getString("message");
                                    listener.onError(message);
                                } else {
                                    String message = FoboApplication.instance.getString(R.string.something_wrong);
                                    listener.onError(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("DocumentHelper", "saveGroupRideDocument On Catch Error, message: " + e.getMessage());
                                String message = FoboApplication.instance.getString(R.string.something_wrong);
                                listener.onError(message);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.networkResponse != null) {
                                int statusCode = error.networkResponse.statusCode;
                                try {
                                    NetworkResponse networkResponse = error.networkResponse;
                                    String jsonString = new String(networkResponse.data,
                                            HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + jsonString);
                                    JSONObject response = new JSONObject(jsonString);
                                    if (statusCode == 403) {
                                        listener.onAuthFailure();
                                    } else if (statusCode >= 500 && statusCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.server_is_unreachable);
                                        listener.onError(message);
                                    } else if (response.has("message")) {
                                        String message = response.getString("message");
                                        listener.onError(message);
                                    } else {
                                        String message = FoboApplication.instance.getString(R.string.something_wrong);
                                        listener.onError(message);
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveGroupRideDocument: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.something_wrong);
                                    listener.onError(message);
                                }
                            } else {
                                listener.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DocumentHelper", "saveGroupRideDocument: Exception e " + e.getMessage());
            String message = FoboApplication.instance.getString(R.string.something_wrong);
            listener.onError(message);
        }
    }

    /**
     * Only the record id is posted. The item name is used for the log alone.
     */
    public static void deleteService(Service service, ServiceDeleteListener listener) {
        Log.e("DocumentHelper", "deleteService " + service.getItem());

        String APP_TOKEN = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String urlS = FoboApplication.hubBaseUrl + "/v1/delete_service?token=" + APP_TOKEN;
        Log.e("DocumentHelper", "Url " + FoboApplication.hubBaseUrl + "/v1/delete_service");

        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("id", service.getRecordId());

            Log.e("DocumentHelper", "deleteService: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());

            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), urlS, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getBoolean("success")) {
                                    Log.e("DocumentHelper", "deleteService Success: " + response.getString("message"));
                                    listener.onSuccess();
                                } else if (response.has("message")) {
                                    String message = response.getString("message");
                                    listener.onError(message);
                                } else {
                                    String message = FoboApplication.instance.getString(R.string.something_wrong);
                                    listener.onError(message);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("DocumentHelper", "deleteService On Catch Error, message: " + e.getMessage());
                                String message = FoboApplication.instance.getString(R.string.something_wrong);
                                listener.onError(message);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.networkResponse != null) {
                                int statusCode = error.networkResponse.statusCode;
                                try {
                                    NetworkResponse networkResponse = error.networkResponse;
                                    String jsonString = new String(networkResponse.data,
                                            HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + jsonString);
                                    JSONObject response = new JSONObject(jsonString);
                                    // This is the one handler where 403 calls onUnauthorized.
                                    if (statusCode == 403) {
                                        listener.onUnauthorized();
                                    } else if (statusCode >= 500 && statusCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.server_is_unreachable);
                                        listener.onError(message);
                                    } else if (response.has("message")) {
                                        String message = response.getString("message");
                                        listener.onError(message);
                                    } else {
                                        String message = FoboApplication.instance.getString(R.string.something_wrong);
                                        listener.onError(message);
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "deleteService: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.something_wrong);
                                    listener.onError(message);
                                }
                            } else {
                                listener.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            String message = FoboApplication.instance.getString(R.string.something_wrong);
            listener.onError(message);
        }
    }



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
                                        String responseJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                        Log.e("DocumentHelper", "saveSensorDocument: onErrorResponse: save sensor ResponseCode = " + statusCode + ", JSON = " + responseJson);
                                        // The body is parsed as JSON before the status is
                                        // examined. A non-JSON body, even on a 403 or a 5xx,
                                        // throws here and ends in onError2 with the generic
                                        // unknown message rather than onUnauthorized.
                                        JSONObject jsonObject = new JSONObject(responseJson);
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
                            String responseJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e("DocumentHelper","downloadFirmware: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + responseJson);

                            JSONObject jsonObject = new JSONObject(responseJson);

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
                                    String responseJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + responseJson);
                                    JSONObject jsonObject = new JSONObject(responseJson);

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
                                    String responseJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + responseJson);
                                    JSONObject jsonObject = new JSONObject(responseJson);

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
                                    String responseJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "saveSupport: ResponseCode = " + statusCode + ", JSON = " + responseJson);
                                    JSONObject jsonObject = new JSONObject(responseJson);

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
                                    String responseJson = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "getAdvertisement: onErrorResponse: save bike ResponseCode = " + statusCode + ", JSON = " + responseJson);
                                    new JSONObject(responseJson);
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
    public static String statusMessage = "";
    public static boolean isBusy = false;

    /**
     * Posts the unit preferences. Each path reports exactly one outcome: onSuccess; onError2 with
     * the server message or a default text; onUnauthorized for 403; onNoInternetConnection when
     * there is no network response.
     */
    public static void saveUserPreference(int pressureUnit, int temperatureUnit, final ActionCallback2 callback){
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN","");
        String url = FoboApplication.baseUrl + "/v1/user?token=" + token;
        // The logged URL leaves out the token query.
        Log.e("DocumentHelper", "saveUserPreference: url = "+FoboApplication.baseUrl + "/v1/user");
        try {
            final JSONObject postDataParams = new JSONObject();
            postDataParams.put("pressureUnit",pressureUnit);
            postDataParams.put("temperatureUnit",temperatureUnit);
            Log.e("DocumentHelper", "saveUserPreference: postDataParams = "+postDataParams);
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<org.json.JSONObject>() {
                @Override
                public void onResponse(org.json.JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(org.json.JSONObject response) {
                    try {
                        String message;
                        if (response.getBoolean("success")) {
                            Log.e("DocumentHelper", "saveUserPreference: success "+response.getString("message"));
                            callback.onSuccess();
                        } else {
                            Log.e("DocumentHelper", "saveUserPreference: failed");
                            // A failure body without "message" falls back to the default
                            // connection error text.
                            if(response.has("message")){
                                message = response.getString("message");
                            }else{
                                message = FoboApplication.instance.getString(R.string.connection_error_default);
                            }
                            callback.onError2(message);
                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "saveUserPreference: Exception e " + e.getMessage());
                        e.printStackTrace();
                        String message = FoboApplication.instance.getString(R.string.connection_error_default);
                        callback.onError2(message);
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if(response != null) {
                                int code = response.statusCode;
                                try {
                                    // Decodes using the charset named in the response headers, or
                                    // UTF-8 when none is given.
                                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = " + code + ", JSON = " + json);
                                    // The body is parsed before the status code is checked. A
                                    // non-JSON body therefore throws and reports the default
                                    // connection error even for a 403 or 5xx, and onUnauthorized
                                    // is not called.
                                    org.json.JSONObject errorObj = new org.json.JSONObject(json);
                                    String message;
                                    if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                                        callback.onUnauthorized();
                                    } else if(code>=HttpURLConnection.HTTP_INTERNAL_ERROR&&code<=599){
                                        message = FoboApplication.instance.getString(R.string.remote_system_error_default);
                                        callback.onError2(message);
                                    }else{
                                        if(errorObj.has("message")){
                                            message = errorObj.getString("message");
                                            callback.onError2(message);
                                        }else{
                                            message = FoboApplication.instance.getString(R.string.connection_error_default);
                                            callback.onError2(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveUserPreference: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.connection_error_default);
                                    callback.onError2(message);
                                }
                            } else{
                                // No network response (for example a timeout or no connection) is
                                // reported as having no internet connection.
                                callback.onNoInternetConnection();
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e("DocumentHelper", "saveUserPreference: Exception e " + e.getMessage());
            e.printStackTrace();
            callback.onError2(FoboApplication.instance.getString(R.string.connection_error_default));
        }
    }

    /**
     * Except for the certificate case below, every outcome ends in
     * readBikesFromLocalMemory(callback). The caller is therefore answered from locally stored
     * data whether the server call succeeded or not.
     */
    public static void getBikeList(final ActionCallback callback){
        Log.e("DocumentHelper", "getBikeList ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN","");
        String url = FoboApplication.baseUrl + "/v1/bike/list?token=" + token;
        Log.e("DocumentHelper", "getBikeList: url = "+FoboApplication.baseUrl + "/v1/bike/list");
        // Without a token the server is not contacted and only locally stored bikes are returned.
        if (token.isEmpty()){
            Log.e("DocumentHelper", "getBikeList: skip for empty token");
            readBikesFromLocalMemory(callback);
            return;
        }
        try {
            final JSONObject postDataParams = new JSONObject();

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<org.json.JSONObject>() {
                @Override
                public void onResponse(org.json.JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(org.json.JSONObject response) {
                    try {
                        String message="";
                        if (response.getBoolean("success")) {
                            Bike mBike;
                            Log.e("DocumentHelper", "getBikeList: success");
                            collectAllPreviousData();
                            Map<String,Bike> mapBikes = new HashMap<>();
                            Map<String,Sensor> mapSensors = new HashMap<>();
                            Map<String,String> allSensors = new HashMap<>();
                            Log.e("DocumentHelper", "getBikeList: response = "+response.toString());
                            JSONObject result = response.getJSONObject("result");
                            for(int k=0;k<ownershipTypes.length;k++) {
                                String profileType = ownershipTypes[k];
                                JSONArray jsonArray = result.getJSONArray(profileType);
                                for(int a=0;a<jsonArray.length();a++){
                                    // Any missing or mistyped required field throws and abandons
                                    // the whole refresh, which falls back to
                                    // readBikesFromLocalMemory. Bikes and sensors handled earlier
                                    // in the loop are already in Bike's and Sensor's lists, but
                                    // the local memory prefs are not rewritten.
                                    JSONObject item = jsonArray.getJSONObject(a);
                                    String sn = item.getString("s_n");
                                    Log.e("DocumentHelper", "getBikeList: profileType = "+profileType);
                                    Log.e("DocumentHelper", "getBikeList: bikeId = "+sn);
                                    mBike = Bike.getInstance(sn);
                                    mBike.setProfileType(profileType.toLowerCase());
                                    mBike.setBikeId(sn);
                                    mBike.setKey(item.getString("secret"));
                                    mBike.setId(item.getString("_id"));
                                    mBike.setName(item.getString("name"));
                                    mBike.setOwner(item.getString("owner"));
                                    mBike.setBikeType(item.getInt("bikeType"));
                                    mBike.setLastSync(item.getString("last_sync"));
                                    mBike.setLastSeenTimestamp(item.getLong("lastSeen"));
                                    mBike.setVersion(item.getInt("version"));
                                    mBike.setShareeLink(item.getString("invitation_key"));
                                    // isNull is also true for a missing key, so an absent or null
                                    // getZeroAlert counts as false.
                                    if(!item.isNull("getZeroAlert")){
                                        mBike.setGetZeroAlert(item.getBoolean("getZeroAlert"));
                                    }else{
                                        mBike.setGetZeroAlert(false);
                                    }

                                    // The image URL is kept in prefs per serial number. When the
                                    // server has no image, both the URL and the cached image
                                    // entries for that bike are removed.
                                    if(!item.isNull("image")){
                                        mBike.setImage(item.getString("image"));
                                        FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL" + sn, item.getString("image"));
                                    }else{
                                        mBike.setImage("");
                                        FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + sn);
                                        FoboApplication.instance.removePreference("PROFILE_IMAGE" + sn);
                                    }
                                    // Cleared before reading details so that make, model or year
                                    // dropped by the server do not survive from a previous
                                    // refresh.
                                    mBike.setVehicleMake("");
                                    mBike.setVehicleModel("");
                                    mBike.setVehicleYear(0);
                                    if(!item.isNull("details")){
                                        JSONObject detailJson = item.getJSONObject("details");
                                        if(detailJson.has("vehicleMake") && !detailJson.isNull("vehicleMake")){
                                            mBike.setVehicleMake(detailJson.getString("vehicleMake"));
                                        }
                                        if(detailJson.has("vehicleModel") && !detailJson.isNull("vehicleModel")){
                                            mBike.setVehicleModel(detailJson.getString("vehicleModel"));
                                        }
                                        if(detailJson.has("vehicleYear") && !detailJson.isNull("vehicleYear")){
                                            mBike.setVehicleYear(detailJson.getInt("vehicleYear"));
                                        }
                                    }

                                    ArrayList<String> userSharee = new ArrayList<>();
                                    if(!item.isNull("sharees")){
                                        JSONArray shareeArray = item.getJSONArray("sharees");
                                        for(int s=0;s<shareeArray.length();s++){
                                            userSharee.add(shareeArray.get(s).toString());
                                        }
                                    }
                                    Log.e("DocumentHelper", "getBikeList: sharees = "+userSharee);
                                    mBike.setSharees(userSharee);
                                    // A bike listed under both "personal" and "share" is processed
                                    // twice, and "share" comes second, so it ends up as a sharee.
                                    // mapBikes also keeps only that last entry, because it is
                                    // keyed by bikeId.
                                    if (profileType.equals("share")) {
                                        mBike.setIsSharee(true);
                                    }else{
                                        mBike.setIsSharee(false);
                                    }
                                    // Absent or null settings give an empty map, while present
                                    // settings must cover every tire position.
                                    if(!item.isNull("pressureSettings")){
                                        JSONObject settings = item.getJSONObject("pressureSettings");
                                        Map<String,Map<String,Integer>> pressures = new HashMap<>();
                                        for(int p=0;p<tirePositions.length;p++){
                                            String position = tirePositions[p];
                                            JSONObject positionObj = settings.getJSONObject(position);
                                            Map<String,Integer> pressure = new HashMap<>();
                                            pressure.put("max",positionObj.getInt("max"));
                                            pressure.put("maxL2",positionObj.getInt("maxL2"));
                                            pressure.put("maxL3",positionObj.getInt("maxL3"));
                                            pressure.put("min",positionObj.getInt("min"));
                                            pressure.put("minL2",positionObj.getInt("minL2"));
                                            pressure.put("minL3",positionObj.getInt("minL3"));
                                            pressure.put("rec",positionObj.getInt("rec"));
                                            pressures.put(position,pressure);
                                        }
                                        mBike.setPressureSettings(pressures);
                                    }else{
                                        mBike.setPressureSettings(new HashMap<String, Map<String, Integer>>());
                                    }
                                    // Reset first so a bike whose sensor list is null, missing or
                                    // empty drops the mapping from the previous refresh.
                                    mBike.setSensors(new HashMap<Integer, String>());
                                    if(!item.isNull("sensor")){
                                        Log.e("DocumentHelper", "getbikeList: sensor not null");
                                        JSONArray sensors = item.getJSONArray("sensor");
                                        if (sensors.length()>0) {
                                            Map<Integer,String> bdas = new HashMap<>();
                                            JSONArray sensorArray = item.getJSONArray("sensor");
                                            for(int m=0;m<sensorArray.length();m++){
                                                JSONObject sensorObject = sensorArray.getJSONObject(m);
                                                String bda = sensorObject.getString("bda");
                                                Sensor mSensor = Sensor.getInstance(bda);
                                                mSensor.setId(sensorObject.getString("_id"));
                                                mSensor.setKey(sensorObject.getString("secret"));
                                                mSensor.setVersion(sensorObject.getInt("version"));
                                                mSensor.setBda(bda);
                                                mSensor.setBikeId(sn);
                                                mSensor.setTireId(sensorObject.getInt("tireId"));
                                                mSensor.setTirePosition(sensorObject.getInt("tirePosition"));
                                                // lastSeenTimestamp is sent as a string. A value
                                                // that is not a number throws NumberFormatException
                                                // and abandons the refresh like any other parse
                                                // error.
                                                mSensor.setLastSeenTimestamp(Long.parseLong(sensorObject.getString("lastSeenTimestamp")));
                                                mSensor.setPressure(sensorObject.getInt("pressure"));
                                                mSensor.setBattery(sensorObject.getInt("battery"));
                                                mSensor.setTemperature(sensorObject.getInt("temperature"));
                                                mSensor.setStatus(sensorObject.getInt("status"));
                                                mSensor.setIsRotating(sensorObject.getInt("isRotating"));
                                                mSensor.setType(sensorObject.getString("type"));
                                                mSensor.setOwner(sensorObject.getString("owner"));
                                                mSensor.setLastSync(sensorObject.getString("last_sync"));
                                                mSensor.setSecretKey(sensorObject.getString("secretKey"));
                                                if(sensorObject.has("firmware")){
                                                    mSensor.setFirmware(sensorObject.getString("firmware"));
                                                }else{
                                                    mSensor.setFirmware("");
                                                }
                                                if(sensorObject.has("hardware")){
                                                    mSensor.setHardware(sensorObject.getString("hardware"));
                                                }else{
                                                    mSensor.setHardware("");
                                                }
                                                // The alert type is recomputed locally and overrides
                                                // the server's value. When the two differ, the
                                                // sensor is saved back with lastSeenTimestamp raised
                                                // by one (for example 1000 becomes 1001). On an
                                                // error or with no connection it is queued for
                                                // repost. The save is asynchronous and parsing does
                                                // not wait for it.
                                                int serverAlertType = sensorObject.getInt("alertType");

                                                mSensor.setAlertType(Sensor.checkAlertType(mSensor));
                                                if(mSensor.getAlertType()!=serverAlertType){
                                                    Log.e("DocumentHelper", "getbikeList: auto save sensor "+mSensor.getBda()+" for alert type diff, server "+serverAlertType+" vs "+mSensor.getAlertType());
                                                    mSensor.setLastSeenTimestamp(mSensor.getLastSeenTimestamp()+1);
                                                    DocumentHelper.saveSensorDocument(mSensor, false, new ActionCallback2() {
                                                        // Unauthorized and success need no action here. Only
                                                        // failures that may succeed later are queued for
                                                        // repost.
                                                        @Override
                                                        public void onUnauthorized() {
                                                        }

                                                        @Override
                                                        public void onError2(String message) {
                                                            CacheMemoryHelper.storeSensorRepost(mSensor);
                                                        }

                                                        @Override
                                                        public void onNoInternetConnection() {
                                                            CacheMemoryHelper.storeSensorRepost(mSensor);
                                                        }

                                                        @Override
                                                        public void onSuccess() {
                                                        }
                                                    });
                                                }

                                                // Keyed by tire position, so two sensors reporting
                                                // the same tirePosition leave only the later bda.
                                                bdas.put(mSensor.getTirePosition(), bda);
                                                Log.e("DocumentHelper", "onResponse: end sensor " + bda);
                                                // Sensors are keyed by bda. If the same bda appears
                                                // under two bikes, the later one wins, and its
                                                // bikeId is the later bike's.
                                                mapSensors.put(bda, mSensor);
                                                Sensor.putSensorList(bda, mSensor);
                                            }
                                            mBike.setSensors(bdas);
                                        }
                                    }
                                    Log.e("DocumentHelper", "getBikeList: onResponse: end get sensors");
                                    mapBikes.put(mBike.getBikeId(),mBike);
                                    Bike.putBikeList(mBike.getBikeId(), mBike);

                                    Log.e("DocumentHelper", "getBikeList: " + mBike.getBikeId() + " end");
                                }
                            }

                            // Builds a comma list with a trailing comma: bikes A and B give
                            // "A,B,", and no bikes give "". The order follows HashMap iteration,
                            // not server order.
                            String bikes = "";
                            for(Map.Entry m : mapBikes.entrySet()){
                                bikes += ((Bike)m.getValue()).getBikeId()+",";
                                CacheMemoryHelper.storeBike((Bike)m.getValue());
                            }
                            // Overwritten on every successful refresh, so bikes the server no
                            // longer returns drop out of local memory.
                            FoboApplication.instance.putStringPreference("BIKE_LIST_LOCAL_MEMORY",bikes);
                            String sensors = "";
                            for(Map.Entry m : mapSensors.entrySet()){
                                sensors += ((Sensor)m.getValue()).getBda()+",";
                                CacheMemoryHelper.storeSensor((Sensor)m.getValue());
                            }
                            FoboApplication.instance.putStringPreference("SENSOR_LIST_LOCAL_MEMORY",sensors);

                            Log.e("DocumentHelper", "getBikeList: end");
                            // Read back after persisting so that success and failure take the same
                            // path to the callback.
                            readBikesFromLocalMemory(callback);
                        } else {
                            Log.e("DocumentHelper", "getBikeList: failed");
                            // A failure body without "message" throws here, but the catch still
                            // serves local data.
                            message = response.getString("message");
                            if(message!=null && !message.isEmpty() && !message.equals("")) {
                                Log.e("DocumentHelper", "getBikeList: message = " + message);
                            }
                            readBikesFromLocalMemory(callback);
                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "getBikeList: e " + e.getMessage());
                        e.printStackTrace();
                        readBikesFromLocalMemory(callback);
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            // Any HTTP error status, 403 included, only logs the body and serves
                            // local data.
                            if(response != null) {
                                int code = response.statusCode;
                                try {
                                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "getBikeList: onErrorResponse: ResponseCode = " + code + ", JSON = " + json);
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "getBikeList: onErrorResponse: e " + e.getMessage());
                                    e.printStackTrace();
                                }
                                readBikesFromLocalMemory(callback);
                            } else{
                                Log.e("DocumentHelper", "getBikeList: onErrorResponse: error "+error.getMessage()+", "+error.getLocalizedMessage());
                                if(error.getMessage()!=null){
                                    // certificate errors leave the callback unanswered
                                    if(!error.getMessage().contains("Trust anchor for certification path not found.")){
                                        readBikesFromLocalMemory(callback);
                                    }
                                }else{
                                    readBikesFromLocalMemory(callback);
                                }
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            Log.e("DocumentHelper", "getBikeList: e " + e.getMessage());
            e.printStackTrace();
            readBikesFromLocalMemory(callback);
        }
    }

    /**
     * The groupId is URL-encoded into the query. A server message containing "Group not found" is
     * routed to onGroupNotFound whether it arrives in a success=false body or an HTTP error body.
     * Any change to that wording sends it to onError12 instead.
     */
    public static void searchGroupRideProfile(String groupId, final GroupRideCallback2 callback){
        Log.e("DocumentHelper", "searchGroupRideProfile ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN","");
        String url = FoboApplication.baseUrl + "/v1/bike/group-ride?token=" + token + "&groupId=" + Uri.encode(groupId);
        Log.e("DocumentHelper", "searchGroupRideProfile: url = "+FoboApplication.baseUrl + "/v1/bike/group-ride?groupId=" + Uri.encode(groupId));
        try {
            final JSONObject postDataParams = new JSONObject();

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<org.json.JSONObject>() {
                @Override
                public void onResponse(org.json.JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(org.json.JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            Log.e("DocumentHelper", "searchGroupRideProfile: success");
                            JSONObject group = response.getJSONObject("group");
                            String foundGroupId = group.getString("groupId");
                            // read only to fail on an incomplete group
                            group.getBoolean("eventActive");
                            group.getString("group_created_date");
                            group.getString("name");
                            String owner = group.getString("owner");
                            group.getString("invitation");
                            callback.onGroupFound(owner, foundGroupId);
                        } else {
                            Log.e("DocumentHelper", "getGroupRideProfile: failed");
                            if(!response.has("message")){
                                String message = FoboApplication.instance.getString(R.string.connection_error_default);
                                callback.onError12(message);
                            }else if(response.getString("message").contains("Group not found")){
                                callback.onGroupNotFound();
                            }else{
                                callback.onError12(response.getString("message"));
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
                        e.printStackTrace();
                        String message = FoboApplication.instance.getString(R.string.connection_error_default);
                        callback.onError12(message);
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if(response != null) {
                                int code = response.statusCode;
                                try {
                                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "releaseBikeDocument: onErrorResponse: save bike ResponseCode = " + code + ", JSON = " + json);
                                    org.json.JSONObject errorObj = new org.json.JSONObject(json);
                                    // 403 goes to onForbidden before the body is examined. A 5xx
                                    // error gets the remote-error text even if the message says
                                    // the group was not found.
                                    if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                                        callback.onForbidden();
                                    } else if(code<=599&&code>=HttpURLConnection.HTTP_INTERNAL_ERROR){
                                        String message = FoboApplication.instance.getString(R.string.remote_system_error_default);
                                        callback.onError12(message);
                                    }else if(!errorObj.has("message")){
                                        String message = FoboApplication.instance.getString(R.string.connection_error_default);
                                        callback.onError12(message);
                                    }else if(errorObj.getString("message").contains("Group not found")){
                                        callback.onGroupNotFound();
                                    }else{
                                        callback.onError12(errorObj.getString("message"));
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "releaseBikeDocument: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.connection_error_default);
                                    callback.onError12(message);
                                }
                            } else{
                                // With no network response there is no separate no-connection
                                // callback, so onError12 is called with a fixed string resource.
                                String message = FoboApplication.instance.getString(2131886364);
                                callback.onError12(message);
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
            e.printStackTrace();
            callback.onError12(FoboApplication.instance.getString(R.string.connection_error_default));
        }
    }

    public interface RideCallback {
        void onComplete();
    }

    /**
     * searchGroupRideProfile calls exactly one of these per request. onError12 carries either a
     * server message or a default text.
     */
    public interface GroupRideCallback2 {
        void onGroupFound(String owner, String groupId);
        void onGroupNotFound();
        void onError12(String message);
        void onForbidden();
    }

    /**
     * Only one listener is kept at a time. A new registration replaces the previous one, and
     * passing false clears it whatever listener is given.
     */
    public static void setLoadingCallback(boolean active, ConnectionListener listener) {
        if (active){
            bikeListener = listener;
        }else {
            bikeListener = null;
        }
    }

    /**
     * Told each time readBikesFromLocalMemory has rebuilt the bike list, whether the list came
     * from the server or from local memory only.
     */
    private static ActionCallback actionCallback;

    /**
     * Registers the callback told after every bike list load. Only one is kept at a time: a new
     * registration replaces the previous one, and null clears it.
     */
    public static void setActionCallback(ActionCallback callback) {
        actionCallback = callback;
    }

    /**
     * There is no callback here. The only result is the stored country preference, and a failed or
     * error response leaves the stored value as it was.
     */
    public static void fetchUserCountry(){
        String jwt = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/user/list-country?token=" + jwt;
        try {
            JSONObject postDataParams = new JSONObject();

            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");

                        if (success) {
                            // A missing key stores "Unknown". An explicit JSON null comes back
                            // from optString as the text "null", which the next check turns into
                            // an empty string.
                            String strFlag = response.optString("country", "Unknown");
                            Log.e("DocumentHelper", "getFlag: success, country = "+strFlag);
                            if (strFlag.equals("null")){
                                strFlag = "";
                                Log.d("DocumentHelper", "getFlag: country is null");
                            }
                            FoboApplication.instance.putStringPreference("PREFERENCE_COUNTRY_USER", strFlag);
                        }else{
                            Log.e("DocumentHelper", "getFlag: failed");
                        }

                    } catch (Exception e) {
                        Log.e("DocumentHelper", "getFlag: e " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e("DocumentHelper", "getFlag: ResponseCode = "+responseCode+", JSON = "+json);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }, null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void setAutoRefresh(boolean active){
        autoRefresh = active;
    }

    /**
     * This writes the show-errors flag. It does not touch the loading listener set by
     * setLoadingCallback.
     */
    public static void setShowErrors(boolean show){
        active = show;
    }

    /**
     * Clears the hold on reposts, which checkRepostData sets again while the hub-migrated post is
     * pending, so a new migration pass starts without a hold an earlier pass left. The in-flight
     * guards and markers of the repost and migration posts are left to their requests' callbacks,
     * so a post still under way is not sent a second time.
     */
    public static void resetRequests() {
        isLoading = false;
    }

    /**
     * Every path ends in readGroupRidesFromLocalMemory, which receives finished. The one exception
     * is an error with no HTTP response whose message contains the trust-anchor text; then
     * finished is never reached.
     */
    public static void fetchGroupRideList(DoneCallback finished) {
        Log.e("DocumentHelper", "getGroupRideList ");

        String jwt = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/bike/group-ride?token=" + jwt;
        Log.e("DocumentHelper", "getGroupRideList: url = "+url);

        // With no token the network is skipped and only the locally stored list is read.
        if (jwt.isEmpty()){
            Log.e("DocumentHelper", "getGroupRideList: skip for empty token");
            readGroupRidesFromLocalMemory(finished);
            return;
        }

        try {
            JSONObject postDataParams = new JSONObject();

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");

                        if (success) {
                            Log.e("DocumentHelper", "getGroupRideList: success");
                            // Runs before any group from this response is stored, so it sees the
                            // groups as they were before this refresh.
                            collectPreviousGroupRides();

                            // Keyed by group id, so a group id repeated in the response keeps only
                            // its last entry.
                            Map<String, GroupRide> listOfGroup = new HashMap<>();
                            JSONArray list = response.getJSONArray("list");
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject groupJson = list.getJSONObject(i);
                                // Each of these keys is required. One missing key throws, ends the
                                // loop and goes to the catch. Groups stored before that point stay
                                // stored, but the id list preference is not rewritten.
                                String groupRideID =groupJson.getString("groupId");
                                boolean eventActive = groupJson.getBoolean("eventActive");
                                String group_created_date =groupJson.getString("group_created_date");
                                String name =groupJson.getString("name");
                                String owner =groupJson.getString("owner");
                                String invitation =groupJson.getString("invitation");


                                // Route and rider details below are only created when null.
                                // Anything the instance already holds in them survives this
                                // refresh.
                                GroupRide group = GroupRide.getInstance(groupRideID);
                                group.setGroupID(groupRideID);
                                group.setEventActive(eventActive);
                                // isNull is true for a missing key and for JSON null alike.
                                if (!groupJson.isNull("image")) {
                                    String image = groupJson.getString("image");
                                    group.setImage(image);
                                    FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL"+groupRideID, image);
                                }else{
                                    group.setImage("");
                                    FoboApplication.instance.removePreference("PROFILE_IMAGE_URL"+groupRideID);
                                    FoboApplication.instance.removePreference("PROFILE_IMAGE"+groupRideID);
                                }
                                group.setGroup_created_date(group_created_date);
                                group.setName(name);
                                group.setOwner(owner);
                                group.setInvitation(invitation);

                                if (group.getRoute_location() == null){
                                    group.setRoute_location(new HashMap<String, Map<String, String>>());
                                }
                                if (group.getRider_details() ==null) {
                                    group.setRider_details(new ArrayList<String>());
                                }

                                GroupRide.putGroupRideList(groupRideID, group);

                                listOfGroup.put(groupRideID, group);
                            }
                            // Ids are joined with a trailing comma, for example "a,b,". An empty
                            // list stores "". HashMap iteration means the order is not the
                            // response order.
                            String groupIds = "";
                            for (Map.Entry<String, GroupRide> entry : listOfGroup.entrySet()) {
                                groupIds = groupIds + entry.getValue().getGroupID() + ",";
                                CacheMemoryHelper.storeGroupRide(entry.getValue());
                            }
                            // Written only after every group has parsed and been cached.
                            FoboApplication.instance.putStringPreference("GROUP_RIDE_LIST_LOCAL_MEMORY", groupIds);

                            //Continue call
                            readGroupRidesFromLocalMemory(finished);

                        }else{
                            Log.e("DocumentHelper", "getGroupRideList: failed");
                            // getString throws if "message" is absent. The catch still reads local
                            // memory, so finished is still reached.
                            String message = response.getString("message");
                            if (message != null && !message.isEmpty() && !message.equals("")){
                                Log.e("DocumentHelper", "getGroupRideList: message = "+message);
                            }

                            //Continue call
                            readGroupRidesFromLocalMemory(finished);
                        }

                    } catch (Exception e) {
                        Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
                        e.printStackTrace();

                        //Continue call
                        readGroupRidesFromLocalMemory(finished);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e("DocumentHelper", "getGroupRideList: onErrorResponse: ResponseCode = "+responseCode+", JSON = "+json);
                        }catch (Exception e){
                            Log.e("DocumentHelper", "getGroupRideList: onErrorResponse: e "+e.getMessage());
                            e.printStackTrace();
                        }

                        //Continue call
                        readGroupRidesFromLocalMemory(finished);
                    }else{
                        Log.e("DocumentHelper", "getGroupRideList: onErrorResponse: error "+error.getMessage()+", "+error.getLocalizedMessage());
                        // Errors without an HTTP response carry no body. Only the message text
                        // decides whether local memory is read.
                        if (error.getMessage() != null){
                            // When the message contains this text, neither local memory nor
                            // finished is reached.
                            if (!error.getMessage().contains("Trust anchor for certification path not found.")){

                                //Continue call
                                readGroupRidesFromLocalMemory(finished);
                            }
                        }else{

                            //Continue call
                            readGroupRidesFromLocalMemory(finished);
                        }
                    }
                }
            }, null);

        }
        catch (Exception e) {
            Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
            e.printStackTrace();

            //Continue call
            readGroupRidesFromLocalMemory(finished);
        }
    }

    /**
     * Same shape as fetchGroupRideList. Every path ends in readGroupMemberLocationFromLocalMemory,
     * except an error with no response whose message contains the trust-anchor text. There is no
     * empty-token check here.
     */
    public static void fetchGroupRideLocation(String groupId, GroupLocationCallback finished) {
        Log.e("DocumentHelper", "getGroupRideList ");

        String jwt = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/bike/group-ride-location?token=" + jwt+"&group="+groupId;
        Log.e("DocumentHelper", "getGroupRideList: url = "+url);

        try {
            JSONObject postDataParams = new JSONObject();

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");

                        if (success) {
                            Log.e("DocumentHelper", "getGroupRideList: success");

                            // Called before any member from this response is stored.
                            filterGroupMembers(groupId);

                            Map<String, GroupMember> listOfMembers = new HashMap<>();
                            JSONArray list = response.getJSONArray("result");
                            String groupIds = "";
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject memberJson = list.getJSONObject(i);
                                String name =memberJson.getString("name");
                                String email =memberJson.getString("email");
                                // A missing or null bikeType becomes 0, and a missing or null
                                // bikeId becomes "". lastSeen, name, email, involve and
                                // getZeroAlert are required and throw if absent.
                                int bikeType =0;
                                if (!memberJson.isNull("bikeType")) {
                                    bikeType = memberJson.getInt("bikeType");
                                }
                                long lastSeen = memberJson.getLong("lastSeen");
                                String bikeId = "";
                                if (!memberJson.isNull("bikeId")) {
                                    bikeId = memberJson.getString("bikeId");
                                }
                                boolean involve = memberJson.getBoolean("involve");
                                boolean getZeroAlert = memberJson.getBoolean("getZeroAlert");

                                String memberGroupID = groupId+"_" + email;
                                GroupMember member = GroupMember.getInstance(memberGroupID);
                                member.setGroupMemberId(memberGroupID);
                                member.setGroupId(groupId);
                                member.setInvolve(involve);
                                member.setEmail(email);
                                member.setBikeType(bikeType);
                                member.setBikeId(bikeId);
                                member.setName(name);
                                member.setGetZeroAlert(getZeroAlert);
                                member.setLastSeenTimestamp(lastSeen);
                                // Absent or null position gives an empty map rather than null. lat
                                // and long are kept as strings.
                                if (!memberJson.isNull("position")) {
                                    Map<String, String> position = new HashMap<String, String>();
                                    JSONObject obj_position = memberJson.getJSONObject("position");
                                    position.put("lat", obj_position.getString("lat"));
                                    position.put("long", obj_position.getString("long"));
                                    member.setPosition(position);
                                } else {
                                    member.setPosition(new HashMap<String, String>());
                                }

                                if (!memberJson.isNull("sensors")) {
                                    Map<Integer, Map<String, String>> sensors = new HashMap<Integer, Map<String, String>>();
                                    JSONArray list_sensors = memberJson.getJSONArray("sensors");
                                    for (int x = 0; x < list_sensors.length(); x++) {
                                        JSONObject obj_sensor = list_sensors.getJSONObject(x);
                                        Map<String, String> sensor = new HashMap<String, String>();

                                        // Sensors are keyed by position, so two sensors reporting
                                        // the same position keep only the later one. Every value
                                        // is stored as text, for example pressure 32 becomes "32".
                                        int tirePosition = obj_sensor.getInt("position");
                                        int tireId = obj_sensor.getInt("tireId");
                                        int alertType = obj_sensor.getInt("alertType");
                                        int temperature = obj_sensor.getInt("temperature");
                                        int pressure = obj_sensor.getInt("pressure");
                                        int status = obj_sensor.getInt("status");
                                        int battery = obj_sensor.getInt("battery");
                                        String lastSeenString = obj_sensor.getString("lastSeen");
                                        String sensorType = obj_sensor.getString("type");

                                        sensor.put("tirePosition", String.valueOf(tirePosition));
                                        sensor.put("tireId", String.valueOf(tireId));
                                        sensor.put("alertType", String.valueOf(alertType));
                                        sensor.put("temperature", String.valueOf(temperature));
                                        sensor.put("pressure", String.valueOf(pressure));
                                        sensor.put("status", String.valueOf(status));
                                        sensor.put("battery", String.valueOf(battery));
                                        sensor.put("lastSeen", lastSeenString);
                                        sensor.put("sensorType", sensorType);

                                        sensors.put(tirePosition, sensor);//Important, this needs int
                                    }
                                    member.setSensors(sensors);
                                } else {
                                    member.setSensors(new HashMap<Integer, Map<String, String>>());
                                }
                                listOfMembers.put(memberGroupID, member);

                                // Each member is cached as soon as it parses. A failure on a later
                                // entry leaves earlier members cached while the id list preference
                                // stays unchanged.
                                CacheMemoryHelper.storeGroupMember(member);
                                // Joined without a trailing comma, for example "g1_a,g1_b". This
                                // differs from the group id list, which ends in a comma.
                                groupIds = !groupIds.equals("") ? groupIds + "," + memberGroupID : groupIds + memberGroupID;
                            }
                            // One list per group, keyed by the group id suffix.
                            FoboApplication.instance.putStringPreference("TEMPORARY_GROUP_MEMBER_LIST_LOCAL_MEMORY"+groupId, groupIds);

                            //Continue call
                            readGroupMemberLocationFromLocalMemory(groupId, finished);

                        }else{
                            Log.e("DocumentHelper", "getGroupRideList: failed");
                            String message = response.getString("message");
                            if (message != null && !message.isEmpty() && !message.equals("")){
                                Log.e("DocumentHelper", "getGroupRideList: message = "+message);
                            }

                            //Continue call
                            readGroupMemberLocationFromLocalMemory(groupId, finished);
                        }

                    } catch (Exception e) {
                        Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
                        e.printStackTrace();

                        //Continue call
                        readGroupMemberLocationFromLocalMemory(groupId, finished);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e("DocumentHelper", "getGroupRideList: onErrorResponse: ResponseCode = "+responseCode+", JSON = "+json);
                        }catch (Exception e){
                            Log.e("DocumentHelper", "getGroupRideList: onErrorResponse: e "+e.getMessage());
                            e.printStackTrace();
                        }

                        //Continue call
                        readGroupMemberLocationFromLocalMemory(groupId, finished);
                    }else{
                        Log.e("DocumentHelper", "getGroupRideList: onErrorResponse: error "+error.getMessage()+", "+error.getLocalizedMessage());
                        if (error.getMessage() != null){
                            if (!error.getMessage().contains("Trust anchor for certification path not found.")){

                                //Continue call
                                readGroupMemberLocationFromLocalMemory(groupId, finished);
                            }
                        }else{

                            //Continue call
                            readGroupMemberLocationFromLocalMemory(groupId, finished);
                        }
                    }
                }
            }, null);

        }
        catch (Exception e) {
            Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
            e.printStackTrace();

            //Continue call
            readGroupMemberLocationFromLocalMemory(groupId, finished);
        }
    }

    /**
     * Each path calls exactly one callback method. involve is sent as an int.
     */
    public static void updateGroupMember(String groupId, String bike, int involve, String name, NoticeCallback callback) {
        Log.e("DocumentHelper", "updateGroupMember ");

        String jwt = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/bike/group-ride-member?token=" + jwt;
        Log.e("DocumentHelper", "Url "+url);
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("groupId", groupId);
            postDataParams.put("action", 3);
            postDataParams.put("bike", bike);
            postDataParams.put("involve", involve);
            postDataParams.put("name", name);
            Log.e("DocumentHelper", "updateGroupMember: postDataParams = "+postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            // Unlike the other requests, this goes through sendPostRequest and passes no trailing
            // argument.
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                boolean success = response.getBoolean("success");
                                if (success)
                                {
                                    callback.onSuccess();
                                }else {
                                    if (response.has("message")) {
                                        String message = response.getString("message");
                                        callback.onError(message);
                                    }else {
                                        String message = FoboApplication.instance.getString(R.string.unknown_error_try_again);
                                        callback.onError(message);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("DocumentHelper", "updateGroupMember On Catch Error, message: " + e.getMessage());
                                String message = FoboApplication.instance.getString(R.string.unknown_error_try_again);
                                callback.onError(message);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int responseCode = response.statusCode;
                                try {
                                    String json = new String(response.data,
                                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("DocumentHelper", "onErrorResponse: ResponseCode = "+responseCode+", JSON = "+json);
                                    // The body is parsed before the status checks. A non-JSON body
                                    // on a 403 or 5xx goes to the catch and gives the
                                    // unknown-error message, not onAuthFailed or the maintenance
                                    // message.
                                    JSONObject jsonObject = new JSONObject(json);

                                    // The status is checked before the body. 403 means an auth
                                    // failure, and any 500 to 599 shows the maintenance text even
                                    // when the body has a message.
                                    if (responseCode == 403) {
                                        callback.onAuthFailed();
                                    }else if (responseCode >= 500 && responseCode <= 599) {
                                        String message = FoboApplication.instance.getString(R.string.system_under_maintenance);
                                        callback.onError(message);
                                    }else if (jsonObject.has("message")) {
                                        String message = jsonObject.getString("message");
                                        callback.onError(message);
                                    }else {
                                        String message = FoboApplication.instance.getString(R.string.unknown_error_try_again);
                                        callback.onError(message);
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "updateGroupMember: onErrorResponse: Exception e "+e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.unknown_error_try_again);
                                    callback.onError(message);
                                }
                            }else{
                                // Any error without an HTTP response lands here, not only a lost
                                // connection.
                                callback.onNoInternetConnection();
                            }
                        }
                    });
        }
        catch (Exception e) {
            e.printStackTrace();
            callback.onError(FoboApplication.instance.getString(R.string.unknown_error_try_again));
        }
    }

    public interface NoticeCallback{
        public void onNoInternetConnection();
        public void onAuthFailed();
        public void onError(String message);
        public void onSuccess();
    }

    /**
     * Same response handling as updateGroupMember. The difference is that success passes the
     * server message to onResult.
     */
    public static void deactivateAccount(AccountDeleteCallback callback) {
        String jwt = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/request-delete?token=" + jwt;
        Log.e("DocumentHelper", "getDeactivateAccount Url "+url);
        try {
            JSONObject postDataParams = new JSONObject();
            Log.e("DocumentHelper", "getDeactivateAccount: postDataParams = "+postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.e("DocumentHelper", "getDeactivateAccount: onResponse: "+response.toString());

                        boolean success = response.getBoolean("success");
                        String message = "";

                        // The message defaults to "" when the key is absent. On success that empty
                        // string reaches onResult unchanged.
                        if (response.has("message")) {
                            message = response.getString("message");
                        }

                        if (success) {
                            Log.e("DocumentHelper", "getDeactivateAccount: success");
                            callback.onResult(message);
                        }else{
                            Log.e("DocumentHelper", "getDeactivateAccount: not success");
                            // Only the failure path swaps an empty message for the generic text.
                            message = message.equals("") ? FoboApplication.instance.getString(R.string.unknown_error_try_again) : message;
                            callback.onError(message);
                        }

                    } catch (Exception e) {
                        // An exception thrown inside onResult or onError is also caught here. The
                        // callback then gets an onError call in addition to the one already made.
                        Log.e("DocumentHelper", "getDeactivateAccount: Exception e "+e.getMessage());
                        String message = FoboApplication.instance.getString(R.string.unknown_error_try_again);
                        callback.onError(message);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e("DocumentHelper", "getDeactivateAccount: onErrorRespons ResponseCode = "+responseCode+", JSON = "+json);
                            JSONObject jsonObject = new JSONObject(json);

                            if (responseCode == 403) {
                                callback.onAuthFailed();
                            }else if (responseCode >= 500 && responseCode <= 599) {
                                String message = FoboApplication.instance.getString(R.string.system_under_maintenance);
                                callback.onError(message);
                            }else if (jsonObject.has("message")) {
                                String message = jsonObject.getString("message");
                                callback.onError(message);
                            }else {
                                String message = FoboApplication.instance.getString(R.string.unknown_error_try_again);
                                callback.onError(message);
                            }

                        }catch (Exception e){
                            Log.e("DocumentHelper", "getDeactivateAccount: onErrorResponse: Exception e "+e.getMessage());
                            e.printStackTrace();
                            String message = FoboApplication.instance.getString(R.string.unknown_error_try_again);
                            callback.onError(message);
                        }
                    }else{
                        // Reported as no connection whenever Volley gives no HTTP response.
                        Log.e("DocumentHelper", "getDeactivateAccount: onErrorResponse: no internet");
                        callback.onNoInternetConnection();
                    }
                }
            }, null);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("DocumentHelper", "getDeactivateAccount: Exception e "+e.getMessage());
            String message = FoboApplication.instance.getString(R.string.unknown_error_try_again);
            callback.onError(message);
        }
    }

    /**
     * onResult means the request succeeded. Its message may be empty.
     */
    public interface AccountDeleteCallback{
        public void onNoInternetConnection();
        public void onAuthFailed();
        public void onError(String message);
        public void onResult(String message);
    }


    /**
     * Fetches one group ride and its members, then writes them into the models, the cache and
     * preferences. Success and failure are both reported through the given callback.
     */
    public static void getGroupRideProfile(final String groupId, final GroupRideCallback callback) {
        Log.e( "DocumentHelper","getGroupRideProfile ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/bike/group-ride?" + "token=" + token
                + "&groupId=" + groupId;
        Log.e("DocumentHelper", "getGroupRideProfile: url = " + url);

        try {

            final JSONObject postDataParams = new JSONObject();

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            Log.e("DocumentHelper", "getGroupRideProfile: success");

                            // This runs with the requested id before the response is parsed.
                            // Everything stored below uses the id returned in the response body
                            // instead.
                            filterGroupMembers(groupId);
                            HashMap<String, GroupMember> hashMap = new HashMap<String, GroupMember>();

                            // The group fields read with getString or getBoolean are required. A
                            // missing key throws JSONException, which the catch below turns into
                            // onFailure with the generic message.
                            JSONObject jsonGroup = response.getJSONObject("group");
                            String groupID = jsonGroup.getString("groupId");
                            boolean enable_disable = jsonGroup.getBoolean("eventActive");
                            String group_created_date = jsonGroup.getString("group_created_date");
                            String name = jsonGroup.getString("name");
                            String owner = jsonGroup.getString("owner");
                            String invitation = jsonGroup.getString("invitation");

                            GroupRide groupRide = GroupRide.getInstance(groupID);
                            groupRide.setGroupID(groupID);
                            groupRide.setEventActive(enable_disable);
                            groupRide.setGroup_created_date(group_created_date);
                            groupRide.setName(name);
                            groupRide.setOwner(owner);
                            groupRide.setInvitation(invitation);

                            // When an image is present, only its URL preference is written. When
                            // the image is null, both the URL and PROFILE_IMAGE preferences for
                            // this group are removed, so nothing from an earlier image is left
                            // behind.
                            if(!jsonGroup.isNull("image")) {
                                String image = jsonGroup.getString("image");
                                groupRide.setImage(image);
                                FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL"+groupID, image);
                            } else {
                                groupRide.setImage("");
                                FoboApplication.instance.removePreference("PROFILE_IMAGE_URL"+groupID);
                                FoboApplication.instance.removePreference("PROFILE_IMAGE"+groupID);
                            }

                            // A missing route gives an empty map rather than null, so readers can
                            // call get() on it without a null check. When a route is present,
                            // origin and destination must each carry lat and long.
                            if( !jsonGroup.isNull("route_location") ){
                                JSONObject locationValue = jsonGroup.getJSONObject("route_location");
                                Map<String, Map<String,String>> objMap = new HashMap<String, Map<String, String>>();
                                Map<String, String> origin = new HashMap<String, String>();
                                Map<String, String> destination = new HashMap<String, String>();
                                JSONObject originData = locationValue.getJSONObject("origin");
                                JSONObject destinationData = locationValue.getJSONObject("destination");
                                origin.put("lat", originData.getString("lat") );
                                origin.put("long", originData.getString("long") );
                                destination.put("lat", destinationData.getString("lat") );
                                destination.put("long", destinationData.getString("long") );

                                objMap.put("destination", destination);
                                objMap.put("origin", origin);
                                groupRide.setRoute_location(objMap);
                            } else {
                                Map<String, Map<String,String>> mapHashMap = new HashMap<String, Map<String, String>>();
                                groupRide.setRoute_location(mapHashMap);
                            }
                            List<String> list = new ArrayList<String>();
                            String groupMemberList = "";
                            
                            // An empty members array still succeeds. In that case the saved member
                            // list is "" and the rider list is empty.
                            JSONArray jsonMemberArray = response.getJSONArray("members");
                            for(int i = 0; i < jsonMemberArray.length(); i++)
                            {
                                JSONObject nameObj = jsonMemberArray.getJSONObject(i);
                                String memberName = nameObj.getString("name");
                                boolean foboUser = nameObj.getBoolean("foboUser");

                                // These optional fields fall back to 0, "", 0 and false when they
                                // are absent or null. In contrast, name, foboUser, email and
                                // involve are required and throw when missing.
                                int bikeSensorType = 0;
                                if(!nameObj.isNull("bikeType")) {
                                    bikeSensorType = nameObj.getInt("bikeType");
                                }
                                
                                String bikeId = "";
                                if (!nameObj.isNull("bikeId")) {
                                    bikeId = nameObj.getString("bikeId");
                                }

                                long lastSeenTimestamp = 0;
                                if (!nameObj.isNull("lastSeen")) {
                                    lastSeenTimestamp = nameObj.getLong("lastSeen");
                                }                                
                                
                                String email = nameObj.getString("email");
                                boolean isInvolve = nameObj.getBoolean("involve");
                                boolean getZeroAlert = false;
                                if(!nameObj.isNull("getZeroAlert")) {
                                    getZeroAlert = nameObj.getBoolean("getZeroAlert");
                                }

                                String groupMemberId = groupID + "_" +email;

                                GroupMember groupMember = GroupMember.getInstance(groupMemberId);
                                groupMember.setGroupMemberId(groupMemberId);
                                groupMember.setFoboUser(foboUser);
                                groupMember.setInvolve(isInvolve);
                                groupMember.setEmail(email);
                                groupMember.setBikeType(bikeSensorType);
                                groupMember.setBikeId(bikeId);
                                groupMember.setGroupId(groupID);
                                groupMember.setName(memberName);
                                groupMember.setGetZeroAlert(getZeroAlert);
                                groupMember.setLastSeenTimestamp(lastSeenTimestamp);

                                // This must stay after setInvolve(isInvolve). It overrides the
                                // server's involve flag so that no member counts as involved while
                                // the event is inactive.
                                if(!enable_disable)
                                {
                                    groupMember.setInvolve(false);
                                }

                                // Like the route, a missing position is stored as an empty map
                                // rather than null.
                                if(!nameObj.isNull("position")){
                                    Map<String,String> mapHashMap = new HashMap<String, String>();
                                    JSONObject positionValue = nameObj.getJSONObject("position");
                                    mapHashMap.put("lat", positionValue.getString("lat") );
                                    mapHashMap.put("long", positionValue.getString("long") );
                                    groupMember.setPosition( mapHashMap );
                                } else  {
                                    Map<String,String> mapHashMap = new HashMap<String, String>();
                                    groupMember.setPosition(mapHashMap);
                                }


                                // Sensors are keyed by their position number. If two entries share
                                // a position, the later one replaces the earlier. All values are
                                // stored as strings, so a temperature of 25 is kept as "25".
                                if(!nameObj.isNull("sensors"))  {
                                    Map<Integer, Map<String, String>> mapHashMap = new HashMap<Integer, Map<String, String>>();

                                    JSONArray sensorArray = nameObj.getJSONArray("sensors");
                                    for(int j = 0; j < sensorArray.length(); j++)
                                    {
                                        JSONObject nameObj1 = sensorArray.getJSONObject(j);
                                        Map<String,String> objMap = new HashMap<String, String>();
                                        int position = nameObj1.getInt("position");
                                        int tireId = nameObj1.getInt("tireId");
                                        int alertType = nameObj1.getInt("alertType");
                                        int temperature = nameObj1.getInt("temperature");
                                        int pressure = nameObj1.getInt("pressure");
                                        int status = nameObj1.getInt("status");
                                        int battery = nameObj1.getInt("battery");
                                        String lastSeen = nameObj1.getString("lastSeen");
                                        String sensorType = nameObj1.getString("type");

                                        objMap.put("tirePosition", String.valueOf(position) );
                                        objMap.put("tireId", String.valueOf(tireId));
                                        objMap.put("alertType", String.valueOf(alertType));
                                        objMap.put("temperature", String.valueOf(temperature));
                                        objMap.put("pressure", String.valueOf(pressure));
                                        objMap.put("status", String.valueOf(status));
                                        objMap.put("battery", String.valueOf(battery));
                                        objMap.put("lastSeen", lastSeen);
                                        objMap.put("sensorType", sensorType);

                                        mapHashMap.put(position, objMap);
                                    }
                                    groupMember.setSensors(mapHashMap);
                                } else {
                                    Map<Integer, Map<String, String>> mapHashMap = new HashMap<Integer, Map<String, String>>();
                                    groupMember.setSensors(mapHashMap);
                                }
                                // The rider list holds the emails, not the composite member ids.
                                list.add(email);

                                hashMap.put(groupMemberId, groupMember );

                                CacheMemoryHelper.storeGroupMember(groupMember);
                                // This builds a comma-separated list of member ids without a
                                // leading comma. For example, two members give "g1_a@x,g1_b@y".
                                if(!groupMemberList.equals("")) {
                                    groupMemberList += "," + groupMemberId;
                                } else {
                                    groupMemberList += groupMemberId;
                                }
  
                            }
                            // The list is stored under a key suffixed with the group id, so each
                            // group keeps its own list.
                            FoboApplication.instance.putStringPreference("TEMPORARY_GROUP_MEMBER_LIST_LOCAL_MEMORY"+groupID, groupMemberList);
                            Log.e("DocumentHelper", "groupmember List id: " +groupMemberList);
                            groupRide.setRider_details(list);
                            GroupRide.putGroupRideList(groupID, groupRide);
                            CacheMemoryHelper.storeGroupRide(groupRide);

                            // This runs only after every member, the group list entry and the
                            // cached group have been written. onSuccess is called last.
                            removeExtraGroupMemberDataFromCacheMemory(groupID);
                            callback.onSuccess();

                        } else {
                            Log.e("DocumentHelper", "getGroupRideProfile: failed");
                            // When success is false, a message containing "Group not found" maps
                            // to onNotFound. Any other message is passed on as is. With no message
                            // at all, the generic string is used.
                            if(!response.has("message")) {
                                String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                                callback.onFailure( errorMessage );
                            } else {
                                if(response.getString("message").contains("Group not found") ) {
                                    callback.onNotFound();
                                } else {
                                    callback.onFailure( response.getString("message") );
                                }
                            }

                        }
                    } catch (Exception e) {
                        Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
                        e.printStackTrace();
                        String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                        callback.onFailure( errorMessage );
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A null networkResponse means no HTTP response arrived at all, and that case
                    // is reported as no internet connection.
                    NetworkResponse networkResponse = error.networkResponse;

                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            // The body is decoded with the charset from the response headers,
                            // falling back to UTF-8 when none is given.
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "getGroupDocument: onErrorResponse: save bike ResponseCode = " + statusCode + ", JSON = " + json);
                            // The body is parsed before the status code is checked. A non-JSON
                            // body therefore ends in the generic failure message, even for a 403
                            // or a 5xx.
                            JSONObject errorResponse = new JSONObject(json);
                            if (statusCode == 403) {
                                callback.onForbidden();
                            } else if(statusCode >= 500 && statusCode <=599) {
                                String errorMessage = FoboApplication.instance.getString(R.string.server_is_busy);
                                callback.onFailure( errorMessage );
                            } else {
                                if(!errorResponse.has("message")) {
                                    String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                                    callback.onFailure( errorMessage );
                                } else {
                                    if(errorResponse.getString("message").contains("Group not found") ) {
                                        callback.onNotFound();
                                    } else {
                                        callback.onFailure( errorResponse.getString("message") );
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "getGroupDocument: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                            callback.onFailure( errorMessage );
                        }
                    } else {
                        callback.onNoInternetConnection();
                    }
                }
            }, null);
        } catch (Exception e) {
            Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
            e.printStackTrace();
            String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
            callback.onFailure( errorMessage );
        }
    }


    /**
     * Sends the service record as a POST body and reports through ActionCallback2. A 403 maps to
     * onUnauthorized rather than an error message.
     */
    public static void updateService(final Service service, final ActionCallback2 callback) {
        Log.e( "DocumentHelper", "updateService " + service.getItem() );
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/v1/update_service?" + "token=" + token;
        Log.e("DocumentHelper", "Url " + url);

        try {

            // Every field is sent as returned by the Service getters, with no conversion.
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("id", service.getRecordId());
            postDataParams.put("next", service.getNextService());
            postDataParams.put("previous", service.getLastService());
            postDataParams.put("item", service.getItem());
            postDataParams.put("description", service.getDescription());
            postDataParams.put("alert_receive", service.isAlertService());
            postDataParams.put("alert_before", service.getAlertBefore());

            Log.e("DocumentHelper", "updateService: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if ( response.getBoolean("success") ) {
                            Log.e("DocumentHelper", "updateService Success: " + response.getString("message"));
                            callback.onSuccess();
                        } else  {
                            if( response.has("message") ) {
                                // When success is false, the server's message is passed to
                                // onError2. Without a message, the generic string is used.
                                String errorMessage = response.getString("message");
                                callback.onError2( errorMessage );
                            }
                            else {
                                String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                                callback.onError2( errorMessage );
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("DocumentHelper", "updateService On Catch Error, message: "+e.getMessage());
                        String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                        callback.onError2( errorMessage );
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;

                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "updateService: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);
                            JSONObject errorResponse = new JSONObject(json);
                            // The body must still parse as JSON for this branch to be reached.
                            // Otherwise the catch reports the generic message.
                            if(statusCode == 403) {
                                callback.onUnauthorized();
                            } else if(statusCode >= 500 && statusCode <=599 ) {
                                String errorMessage = FoboApplication.instance.getString(R.string.server_is_busy);
                                callback.onError2( errorMessage);
                            } else if( errorResponse.has("message") ) {
                                String errorMessage = errorResponse.getString("message");
                                callback.onError2( errorMessage );
                            } else {
                                String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                                callback.onError2( errorMessage );
                            }
                        } catch (Exception e) {
                            Log.e("DocumentHelper", "updateService: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                            callback.onError2( errorMessage );
                        }
                    } else {
                        callback.onNoInternetConnection();
                    }
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
            String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
            callback.onError2( errorMessage );
        }
    }


    /**
     * Looks up the latest released firmware for a device family. The context parameter is not
     * read; the application context is used for the request.
     */
    public static void getFirmwareList(final Context context, boolean isFbm5Model, boolean isHomePage, final VersionCallback callback) {
        Log.e("DocumentHelper", "getFirmwareList");
        String url = FoboApplication.otaUrl+"/v1/firmware-search"+ "?code=";

        // Only released (non-beta) firmware is searched; the code picks the device family
        if(isFbm5Model) {
            // The code is FBM3 when both flags are true, FBM5 for an FBM5 model off the home page,
            // and FB otherwise.
            if (isHomePage) {
                url += "FBM3&beta=0";
            } else {
                url += "FBM5&beta=0";
            }
        } else {
            url += "FB&beta=0";
        }
        Log.e("DocumentHelper", "getFirmwareList: url: "+url);


        try {
            JSONObject postDataParams = new JSONObject();
            Log.e("DocumentHelper", "getFirmwareList: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext( FoboApplication.instance.getCurrentActivity() );
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String message = "";
                        Log.e("DocumentHelper", "getFirmwareList: onResponse: "+ response.toString());
                        if ( response.getBoolean("success") ) {
                            Log.e("DocumentHelper", "getFirmwareList: success");
                            String version = "" ;
                            String description = "";
                            String date = "";
                            String code = "";

                            // Each field defaults to "" when it is absent or empty, so onResult
                            // never receives a missing field as an exception.
                            if( response.has("version") &&  response.getString("version") != null && !response.getString("version").equals("") ) {
                                version = response.getString("version");
                            }
                            if( response.has("description") && response.getString("description") != null && !response.getString("description").equals("") ) {
                                description = response.getString("description");
                            }

                            if( response.has("date") && response.getString("date") != null && !response.getString("date").equals("") ) {
                                date = response.getString("date");
                            }

                            if( response.has("code") && response.getString("code") != null && !response.getString("code").equals("") ) {
                                code = response.getString("code");
                            }

                            callback.onResult(version, description, code, date);
                        } else  {
                            // The failure message stays "" when the response has no message, so
                            // onFailure can receive an empty string.
                            if( response.has("message") ) {
                                message = response.getString("message");
                            }
                            Log.e("DocumentHelper", "getFirmwareList: message: "+ message);
                            callback.onFailure( message );
                            
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                        Log.e("DocumentHelper", "getFirmwareList: response code: 503");
                        callback.onFailure( errorMessage );
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;

                    if (networkResponse != null) {
                        int statusCode = networkResponse.statusCode;
                        try {
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e("DocumentHelper", "getFirmwareList: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);
                            JSONObject errorResponse = new JSONObject(json);
                            // The server-busy check comes first, so a 5xx never shows the body's
                            // message.
                            if(statusCode >= 500 && statusCode <=599) {
                                String errorMessage = FoboApplication.instance.getString(R.string.server_is_busy);
                                callback.onFailure( errorMessage );
                            } else if( statusCode == 400) {

                                // getString throws when message is absent or null. The catch then
                                // reports the generic message, so both branches end in onFailure
                                // either way.
                                if (errorResponse.getString("message") != JSONObject.NULL) {
                                    callback.onFailure( errorResponse.getString("message") );
                                } else {
                                    String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                                    callback.onFailure( errorMessage );
                                }
                            } else {
                                if (errorResponse.getString("message") != JSONObject.NULL) {
                                    callback.onFailure( errorResponse.getString("message") );
                                } else {
                                    String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                                    callback.onFailure( errorMessage );
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                            Log.e("DocumentHelper", "getFirmwareList: response code: 504 - 1");
                            callback.onFailure( errorMessage );
                        }
                    } else {
                        Log.e("DocumentHelper", "getFirmwareList: response code: 504 - 2");
                        callback.onNoInternetConnection();
                    }
                }
            }, null);
        }catch (Exception e) {
            e.printStackTrace();
            Log.e("DocumentHelper", "getFirmwareList: Exception e " + e.getMessage());
            String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
            callback.onFailure( errorMessage );
        }
    }


    /**
     * getGroupRideProfile calls onNotFound when a message contains "Group not found", and
     * onForbidden only for an HTTP 403 response.
     */
    public interface GroupRideCallback {
        void onFailure(String message);
        void onForbidden();
        void onNotFound();
        void onNoInternetConnection();
        void onSuccess();
    }

    /**
     * getFirmwareList passes the response's code field in the mode slot and its date in
     * latestVersionReleaseDate. Any of them may be "".
     */
    public interface VersionCallback {
        void onFailure(String errorMessage);
        void onResult(String version, String description, String mode, String latestVersionReleaseDate);
        void onNoInternetConnection();
    }

    public interface GroupLocationResultCallback {
        void onFailure();
        void onResult(boolean result);
        void onNoInternetConnection();
    }

    public interface ConnectionCompleteListener {
        void onComplete();
    }

    public interface ListCallback {
        void onResult(ArrayList items);
        void onError();
    }

    public interface PairResultCallback {
        void onFailure(String message);
        void onForbidden();
        void onResult(String first, String second);
        void onNotFound();
    }

    public interface CompleteListener {
        void onComplete();
    }

    public interface PairCallback {
        void onFailure(String message);
        void onForbidden();
        void onResult(String first, String second);
        void onNoInternetConnection();
    }

    public interface RequestCallback {
        void onFailure(String message);
        void onForbidden();
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface FlagCallback {
        void onFailure(String message);
        void onForbidden();
        void onResult(boolean result);
        void onNoInternetConnection();
    }

    public interface UpdateListener {
        void onComplete();
    }

    public interface DetailResultCallback {
        void onFailure(String message);
        void onForbidden();
        void onResult(boolean flag, String first, String second, String third, String fourth);
        void onNoInternetConnection();
    }

    public interface SubmitCallback {
        void onFailure(String message);
        void onForbidden();
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface SaveCallback {
        void onFailure(String message);
        void onForbidden();
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface ToggleCallback {
        void onFailure(String message);
        void onForbidden();
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface TaskCallback {
        void onFailure(String message);
        void onForbidden();
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface SendCallback {
        void onFailure(String message);
        void onForbidden();
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface PostCallback {
        void onFailure(String message);
        void onForbidden();
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface LookupCallback {
        void onFailure(String message);
        void onForbidden();
        void onNotFound();
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface ChangeCallback {
        void onFailure(String message);
        void onForbidden();
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface MessageCallback {
        void onForbidden();
        void onResult(String message);
        void onError();
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface SimpleCallback {
        void onFailure();
        void onSuccess();
    }

    public interface FinishListener {
        void onComplete();
    }

    public interface ValueCallback {
        void onFailure(String message);
        void onResult(String first, String second);
        void onNoInternetConnection();
    }

    public interface StringResultCallback {
        void onFailure(String message);
        void onForbidden();
        void onResult(String result);
        void onNoInternetConnection();
    }

    public interface StatusCallback {
        void onFailure();
        void onForbidden();
        void onSuccess();
    }

    public interface BasicCallback {
        void onFailure(String message);
        void onNoInternetConnection();
        void onSuccess();
    }

    public interface CheckCallback {
        void onFailure();
        void onResult(boolean result);
        void onNoInternetConnection();
    }

}
