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

/**
 * Static helpers that fetch service records, support cases and user unit preferences from the hub.
 * Each request carries the APP_TOKEN preference as a query parameter and reports back through one
 * of the callback interfaces declared below.
 */
public abstract class DocumentHelper {

    private static String[] ownershipTypes = new String[]{"personal", "share"};
    private static String[] tirePositions = new String[]{"FR", "RR", "RL", "FL"};
    public static String errorMessage = "";
    public static String pendingUrl = "";
    public static String currentUserId = "";
    public static String currentEmail = "";
    public static boolean isSyncing = false;
    public static boolean isLoadingSupport = false;
    public static boolean isLoading = false;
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
                            q0.d_2 response = error.a;
                            if (response != null) {
                                int statusCode = response.a;
                                try {
                                    Log.e("DocumentHelper", "getServiceList: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + new String(response.b, r0.e_2.f(response.c, "utf-8")));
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
                            q0.d_2 response = error.a;
                            if (response != null) {
                                int statusCode = response.a;
                                try {
                                    Log.e("DocumentHelper", "getSupportCase: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + new String(response.b, r0.e_2.f(response.c, "utf-8")));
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
                            q0.d_2 response = error.a;
                            if (response != null) {
                                int statusCode = response.a;
                                try {
                                    Log.e("DocumentHelper", "getSupportList: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + new String(response.b, r0.e_2.f(response.c, "utf-8")));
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
                                q0.d_2 response = error.a;
                                if (response != null) {
                                    int statusCode = response.a;
                                    try {
                                        Log.e("DocumentHelper", "getUserPreference: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + new String(response.b, r0.e_2.f(response.c, "utf-8")));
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


}
