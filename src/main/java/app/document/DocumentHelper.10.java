package app.document;

import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for server requests. Each request appends the stored APP_TOKEN as a query
 * parameter to FoboApplication.baseUrl, and answers the caller through the given callback from
 * Volley's listeners.
 */
public abstract class DocumentHelper {
    private static ConnectionListener bikeListener;
    private static GroupLocationCallback bikeListListener;
    private static DoneCallback groupRideCallback;
    /**
     * Each type must be present in "result" as an array, or getJSONArray throws and the refresh is
     * abandoned. The literal "share" is also compared when isSharee is set, so the two must match.
     */
    private static String[] ownershipTypes = new String[] {"personal","share"};
    /**
     * Every position listed here must exist in pressureSettings with all seven int fields.
     * Otherwise getJSONObject or getInt throws and the whole bike list falls back to local memory.
     */
    private static String[] tirePositions = new String[] {"FR","RR","RL","FL"};

    public static String errorMessage = "";
    public static String statusMessage = "";
    public static boolean isBusy = false;

    /**
     * Posts the unit preferences. Each path reports exactly one outcome: onSuccess; onError2 with
     * the server message or a default text; onUnauthorized for 403; onNoInternetConnection when
     * there is no network response.
     */
    public static void saveUserPreference(int pressureUnit, int temperatureUnit, final ActionCallback2 callback){
        String token = FoboApplication.instance.getPrefString("APP_TOKEN","");
        String url = FoboApplication.baseUrl + "/v1/user?token=" + token;
        // The logged URL leaves out the token query.
        Log.e("DocumentHelper", "saveUserPreference: url = "+FoboApplication.baseUrl + "/v1/user");
        try {
            final JSONObject postDataParams = new JSONObject();
            postDataParams.put("pressureUnit",pressureUnit);
            postDataParams.put("temperatureUnit",temperatureUnit);
            Log.e("DocumentHelper", "saveUserPreference: postDataParams = "+postDataParams);
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentContext());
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
    public static void getBikeList(final RideCallback callback){
        Log.e("DocumentHelper", "getBikeList ");
        String token = FoboApplication.instance.getPrefString("APP_TOKEN","");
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

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentContext());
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
                                        FoboApplication.instance.putPrefString("PROFILE_IMAGE_URL" + sn, item.getString("image"));
                                    }else{
                                        mBike.setImage("");
                                        FoboApplication.instance.removePref("PROFILE_IMAGE_URL" + sn);
                                        FoboApplication.instance.removePref("PROFILE_IMAGE" + sn);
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
                            FoboApplication.instance.putPrefString("BIKE_LIST_LOCAL_MEMORY",bikes);
                            String sensors = "";
                            for(Map.Entry m : mapSensors.entrySet()){
                                sensors += ((Sensor)m.getValue()).getBda()+",";
                                CacheMemoryHelper.storeSensor((Sensor)m.getValue());
                            }
                            FoboApplication.instance.putPrefString("SENSOR_LIST_LOCAL_MEMORY",sensors);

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
        String token = FoboApplication.instance.getPrefString("APP_TOKEN","");
        String url = FoboApplication.baseUrl + "/v1/bike/group-ride?token=" + token + "&groupId=" + Uri.encode(groupId);
        Log.e("DocumentHelper", "searchGroupRideProfile: url = "+FoboApplication.baseUrl + "/v1/bike/group-ride?groupId=" + Uri.encode(groupId));
        try {
            final JSONObject postDataParams = new JSONObject();

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentContext());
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
     * saveUserPreference calls exactly one of these per request.
     */
    public interface ActionCallback2 {
        void onUnauthorized();
        void onError2(String message);
        void onNoInternetConnection();
        void onSuccess();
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

}
