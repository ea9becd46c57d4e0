package app.document;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.Sensor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static state shared by the whole app. The flags below make sure that only one repost and one
 * migration post are in flight at a time.
 */
public abstract class DocumentHelper {

    public static String errorMessage = "";
    private static String[] ownershipTypes = {"personal", "share"};
    private static String[] tirePositions = {"FR", "RR", "RL", "FL"};
    public static String currentUserId = "";
    /**
     * While true, checkRepostData starts no repost. It is set while the hub-migrated post is
     * pending.
     */
    public static boolean isLoading = false;
    /**
     * True while a repost request is running. Every completion path resets it.
     */
    public static boolean isSyncing = false;
    private static BikeListener bikeListener;
    private static GroupRideListener bikeListListener;
    /**
     * True while the hub-migrated post is in flight.
     */
    public static boolean isLoadingSupport = false;
    private static SensorListener groupRideCallback;
    /**
     * Holds the key of the group member record being reposted. An empty value means none is in
     * flight.
     */
    public static String currentEmail = "";
    /**
     * Holds the bda of the sensor being reposted. An empty value means none is in flight.
     */
    public static String pendingUrl = "";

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
                MigrationHelper.postHubMigrated(AppConfig.getUserKey(), new MigrationHelper.MigrationStatusListener() {
                    @Override
                    public void onSuccess() {
                        Log.e("DocumentHelper", "checkMigratePost: post migrated success");
                        // Storing this flag makes checkRepostData skip checkMigratePost from now
                        // on. Clearing isLoading lets the repost check run.
                        FoboApplication.hubInstance.putIntPreference(
                                AppConfig.getUserKey() + "_IS_MIGRATED_POST_HUB", 1);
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
        if (FoboApplication.hubInstance.getIntPreference(AppConfig.getUserKey() + "_IS_MIGRATED_HUB", 0) == 1) {
            // The flags are kept per user. Example: user key "u1" gives "u1_IS_MIGRATED_POST_HUB".
            // isLoading is set so the repost block below is skipped while the migrated post is
            // pending.
            if (FoboApplication.hubInstance.getIntPreference(AppConfig.getUserKey() + "_IS_MIGRATED_POST_HUB", 0) == 0) {
                isLoading = true;
                checkMigratePost();
            }
        } else {
            // When the hub is not migrated yet, migration is started here, and this call still
            // goes on to the repost check below.
            MigrationHelper.migrateHub(AppConfig.getUserKey(), new MigrationHelper.MigrationStatusListener() {
                @Override
                public void onSuccess() {
                    notifyRideCallback(null);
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
                                        notifyRideCallback(null);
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
                                                if (email.equals(AppConfig.getUserKey())) {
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
                                                bikeListener.onResult(result[0]);
                                            }
                                        } else {
                                            Log.e("DocumentHelper", "getGroupRideProfile: failed");
                                            // Each failing group calls onFailure, so it can fire
                                            // more than once. onResult is then never reached,
                                            // because count cannot get to size.
                                            bikeListener.onFailure();
                                        }
                                    } catch (Exception e) {
                                        Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
                                        e.printStackTrace();
                                        bikeListener.onFailure();
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    bikeListener.onFailure();
                                }
                            },
                            null);
                } catch (Exception e) {
                    Log.e("DocumentHelper", "getGroupRideList: e " + e.getMessage());
                    e.printStackTrace();
                    bikeListener.onFailure();
                }
            }
        } else {
            bikeListener.onFailure();
        }
    }

}
