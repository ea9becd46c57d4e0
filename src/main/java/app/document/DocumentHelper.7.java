package app.document;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DocumentHelper {
    private static BikeListener bikeListener;
    private static GroupRideListener groupRideListener;
    private static SensorListener sensorListener;

    /**
     * Fixed order of tire position keys; saveBikeDocument reads pressure settings for exactly
     * these four and no others.
     */
    private static String[] tirePositions
            = { "FR", "RR", "RL", "FL" };

    public static String errorMessage = "";
    public static String pendingUrl = "";

    public static boolean isLoadingSupport = false;
    public static boolean isLoading = false;
    private static boolean autoRefresh = true;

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

        // Key and bda are both required; if either is null or empty, onFailed runs with the
        // generic error and no request is sent.
        if (sensor.getKey() == null || sensor.getKey().isEmpty()) {
            error = true;
        }
        if (sensor.getBda() == null || sensor.getBda().isEmpty()) {
            error = true;
        }

        if (error) {
            callback.onFailed(FoboApplication.instance.getString(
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
                                        callback.onFailed(message);
                                    } else {
                                        String message = FoboApplication.instance.getString(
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
                                    // reports onFailed with the generic error instead of
                                    // onForbidden.
                                    errorObj = new JSONObject(json);

                                    if (ResponseCode == 403) {
                                        callback.onForbidden();
                                    } else if (ResponseCode <= 599 && ResponseCode >= 500) {
                                        // server error
                                        String message = FoboApplication.instance.getString(
                                                2131887021);
                                        callback.onFailed(message);

                                    } else { // client error
                                        if (!errorObj.has("message")) {
                                            String message = FoboApplication.instance.getString(
                                                    R.string.app_generic_error);
                                            callback.onFailed(message);

                                        } else {
                                            String message = errorObj.getString("message");
                                            callback.onFailed(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "saveInCarDocument: onErrorResponse: " +
                                            "Exception e " + e.getMessage());
                                    e.printStackTrace();

                                    String message = FoboApplication.instance.getString(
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

    public static void checkInvolvedGroups() {
        // check involvement
        Log.e("DocumentHelper", "checkingInvolveStatues ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String httpUrl = FoboApplication.hubBaseUrl + "/v1/bike/group-ride";

        String url = httpUrl + "?token=" + token;
        Log.e("DocumentHelper", "checkingInvolveStatues: url = " + httpUrl);

        // With no stored token the request is skipped and listeners see onFailed, the same as a
        // server failure.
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
                                        // reply into onFailed. An empty array still calls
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
                                        groupRideListener.onFailed();
                                    }
                                } catch (Exception e) {
                                    Log.e("DocumentHelper", "checkingInvolveStatues: e " +
                                            e.getMessage());
                                    e.printStackTrace();
                                    groupRideListener.onFailed();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any HTTP error status maps to onFailed; only a missing network
                                // response maps to onNoInternetConnection.
                                if (error.networkResponse != null) {
                                    groupRideListener.onFailed();
                                } else {
                                    Log.e("DocumentHelper", "checkingInvolveStatues: " +
                                            "onErrorResponse: error " + error.getMessage() +
                                            ", " + error.getLocalizedMessage());
                                    groupRideListener.onNoInternetConnection();
                                }
                            }
                        }, null);
            } catch (Exception e) {
                Log.e("DocumentHelper", "checkingInvolveStatues: e " +
                        e.getMessage());
                e.printStackTrace();
                groupRideListener.onFailed();
            }
        } else {
            Log.e("DocumentHelper", "checkingInvolveStatues: skip for empty token");
            groupRideListener.onFailed();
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
            final BikeSaveCallback callback)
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
        // onSaved, onFailed or other signal for this case.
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
                    // the whole save ends in onFailed with the generic error.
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
                                    // reported as onFailed.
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
                                    // onSaved runs, so the callback can read it from either.
                                    Bike.putBikeList(bike.getBikeId(), bike);
                                    CacheMemoryHelper.storeBike(bike);

                                    Log.e("DocumentHelper", "saveBikeDocument: " +
                                            "success save bike " + bike.getBikeId());

                                    callback.onSaved(message, secret);
                                } else {
                                    Log.e("DocumentHelper", "saveBikeDocument: " +
                                            "save bike failed");

                                    // getString throws when "message" is absent, so that case goes
                                    // to the catch and the generic error; the empty check below
                                    // only handles a message that is present but empty.
                                    message = response.getString("message");
                                    if (message == null || message.isEmpty() || message.equals("")) {
                                        callback.onFailed(FoboApplication.instance.getString(
                                                R.string.app_generic_error));
                                    } else {
                                        Log.e("DocumentHelper", "saveBikeDocument: " +
                                                "save bike message = " + message);
                                        callback.onFailed(message);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("DocumentHelper", "saveBikeDocument: " +
                                        "Exception e " + e.getMessage());
                                e.printStackTrace();

                                // Any exception while handling a successful HTTP reply, including
                                // a missing field, ends in onFailed with the generic error.
                                String messageS =
                                        FoboApplication.instance.getString(
                                        R.string.app_generic_error);
                                callback.onFailed(messageS);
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
                                    Log.e("DocumentHelper", "saveBikeDocument: " +
                                            "onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();

                                    message = FoboApplication.instance.getString(
                                            R.string.app_generic_error);
                                    callback.onFailed(message);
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
            callback.onFailed(message);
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
    public interface BikeSaveCallback {
        void onFailed(String message); // error

        void onForbidden(); // forbidden

        /**
         * airpair is the bike id from the server and secret is the bike key; in add mode they
         * become the bike's id and key.
         */
        void onSaved(String airpair, String secret);

        void onNoInternetConnection();
    }

    /**
     * Used by rotateSensor; onFailed always gets a message, either the server's or the generic
     * string.
     */
    public interface ActionCallback2 {
        void onFailed(String message); // error

        void onForbidden(); // forbidden

        void onSuccess();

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
}
