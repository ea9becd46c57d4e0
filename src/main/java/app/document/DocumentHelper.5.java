package app.document;

import alarmLayout.NetworkResponse;
import android.util.Log;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;
import org.json.JSONObject;
import storageButton.CharsetUtil;

/**
 * Static helpers for bike, sensor and group ride requests and for cleaning up locally cached group
 * ride data. All state lives in static fields, so every caller shares one errorMessage and one
 * isSyncing.
 */
public abstract class DocumentHelper {
    private static final String TAG = "DocumentHelper";

    private static GroupLocationCallback groupLocationCallback;
    private static ResultCallback resultCallback;
    private static StatusCallback statusCallback;
    // tire positions used as keys of the pressure settings
    private static String[] tirePositions = {"FR", "RR", "RL", "FL"};
    /**
     * Used as the in-flight marker for bike reposts. Empty means no repost is running.
     * resendFailedBikes sets it to the queued id it is reposting, and every finishing path of
     * repostBike sets it back to "". resendFailedBikes does nothing while it is non-empty.
     */
    public static String errorMessage = "";
    public static String pendingUrl = "";
    public static String currentEmail = "";
    /**
     * Within this class it is only ever cleared. Every finished or abandoned repost path sets it
     * to false together with errorMessage.
     */
    public static boolean isSyncing = false;
    public static boolean isLoading = false;

    public interface ActionCallback2 {
        void onSuccess();
        void onError(String message);
        void onUnauthorized();
        void onNoInternetConnection();
    }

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
            String[] str = myGroupRideList.split(",");
            myGroupRideListArray = Arrays.asList(str);
        }

        String myPreviousGroupRideList = FoboApplication.instance.getStringPreference("PREVIOUS_GROUP_RIDE_LIST_LOCAL_MEMORY", "");
        if (!myPreviousGroupRideList.equals("")) {
            String[] str2 = myPreviousGroupRideList.split(",");
            List<String> myPreviousGroupRideListArray = Arrays.asList(str2);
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
                        String[] str2a = myGroupMemberList.split(",");
                        myGroupMemberListArray = Arrays.asList(str2a);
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
     * error.a calls onNoInternetConnection.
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
                            if (error.a != null) {
                                int code = error.a.statusCode;
                                try {
                                    NetworkResponse errorNetworkResponse = error.a;
                                    String jsonError = new String(errorNetworkResponse.data,
                                            CharsetUtil.parseCharset(errorNetworkResponse.headers, "utf-8"));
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
                                            listener.onError(message);
                                        } else {
                                            String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                            listener.onError(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "onResponse: exception 1 "+e.getMessage());
                                    e.printStackTrace();
                                    String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                    listener.onError(message);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error)  {
                                if (error.a != null) {
                                    int code = error.a.statusCode;
                                    Log.e(TAG, "onErrorResponse: code = "+code);
                                    try {
                                        String jsonError = new String(error.a.data,
                                                CharsetUtil.parseCharset(error.a.headers, "utf-8"));
                                        Log.e(TAG, "replaceSensorDocument: onErrorResponse: replace sensor ResponseCode = " + code + ", JSON = " + jsonError);
                                        // As in removeGroupRide, a non-JSON error body makes even
                                        // a 403 land in the catch as an unknown error, not in
                                        // onUnauthorized.
                                        JSONObject errorResponse = new JSONObject(jsonError);

                                        if (code == 403) {
                                            listener.onUnauthorized();
                                        } else if (code <= 599 && code >= 500) {
                                            String message = FoboApplication.instance.getString(R.string.general_network_error);
                                            listener.onError(message);
                                        } else {

                                            if (!errorResponse.has("message")) {
                                                String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                                listener.onError(message);
                                            } else {
                                                listener.onError(errorResponse.getString("message"));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                        String message = FoboApplication.instance.getString(R.string.general_unknown_network_error);
                                        listener.onError(message);
                                    }
                                } else {
                                    listener.onNoInternetConnection();
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "replaceSensorDocument: exception 2 "+e.getMessage());
                e.printStackTrace();
                listener.onError( FoboApplication.instance.getString(R.string.general_unknown_network_error) );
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
            String[] str = myFailedBikes.split(",");
            List<String> myFailedBikesArray = Arrays.asList(str);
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
     * error.a calls onDone. A null error.a calls onNoInternetConnection. Exactly one of these runs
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
                                if (error.a != null) {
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
                        Map<String, Object> value = bike.getPressureSettings().get(key);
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
                                        DocumentHelper.notifyRideCallback(null);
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
                                if (error.a != null) {
                                    int code = error.a.statusCode;
                                    try {
                                        String jsonError = new String(error.a.data,
                                                CharsetUtil.parseCharset(error.a.headers, "utf-8"));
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
}
