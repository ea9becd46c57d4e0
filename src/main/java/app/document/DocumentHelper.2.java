package app.document;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.models.Service;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for hub requests. Each reads APP_TOKEN from preferences, sends it as the token
 * query parameter, and reports the outcome to the caller only through the callback passed in.
 */
public abstract class DocumentHelper {
    private static RequestCallback requestCallback;
    private static ResponseCallback responseCallback;
    private static StatusCallback statusCallback;
    // Keys of the bike groups in the bike list response
    private static String[] ownershipTypes = {"personal", "share"};
    private static String[] tirePositions = {"FR", "RR", "RL", "FL"};
    public static String errorMessage = "";
    public static String pendingUrl = "";
    public static boolean isLoading = false;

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

                JsonRequestHelper.prepareContext(FoboApplication.instance.getApplicationContext());

                JsonRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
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
            JsonRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            JsonRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url_group_member_remove, postDataParams, new Response.Listener() {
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
            JsonRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            JsonRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url_insert_service, postDataParams, new Response.Listener() {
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
            JsonRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            JsonRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url_member_involve_status, postDataParams, new Response.Listener() {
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
}
