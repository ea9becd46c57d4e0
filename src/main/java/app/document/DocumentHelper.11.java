package app.document;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and static listener references, so every caller in the process shares
 * one loading listener and one set of flags.
 */
public abstract class DocumentHelper {

    private static ConnectionListener bikeListener;

    private static GroupLocationCallback bikeListListener;

    /**
     * The order is fixed as FR, RR, RL, FL, so index 0 is FR and index 3 is FL. Reordering changes
     * what every index refers to.
     */
    private static String[] tirePositions = {"FR","RR","RL","FL"};

    private static DoneCallback groupRideCallback;

    public static String errorMessage = "";
    public static String pendingUrl = "";

    public static boolean isLoading = false;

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
     * Loading listener stored by setLoadingCallback. It stays null until a caller registers with
     * active set to true.
     */
    public interface ConnectionListener {
        public void onLoadingChanged(boolean active);
        public void onNoInternetConnection();
        public void onComplete();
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

    /**
     * Set only through setAutoRefresh.
     */
    private static boolean autoRefresh = true;
    private static boolean active = true;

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
                                JSONObject obj = list.getJSONObject(i);
                                // Each of these keys is required. One missing key throws, ends the
                                // loop and goes to the catch. Groups stored before that point stay
                                // stored, but the id list preference is not rewritten.
                                String groupRideID =obj.getString("groupId");
                                boolean eventActive = obj.getBoolean("eventActive");
                                String group_created_date =obj.getString("group_created_date");
                                String name =obj.getString("name");
                                String owner =obj.getString("owner");
                                String invitation =obj.getString("invitation");


                                // Route and rider details below are only created when null.
                                // Anything the instance already holds in them survives this
                                // refresh.
                                GroupRide group = GroupRide.getInstance(groupRideID);
                                group.setGroupID(groupRideID);
                                group.setEventActive(eventActive);
                                // isNull is true for a missing key and for JSON null alike.
                                if (!obj.isNull("image")) {
                                    String image = obj.getString("image");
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
                                    group.setRoute_location(new HashMap<String, HashMap<String, String>>());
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

    public interface DoneCallback{
        public void onComplete();
    }

    public interface GroupLocationCallback{
        public void onComplete();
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
                                JSONObject obj = list.getJSONObject(i);
                                String name =obj.getString("name");
                                String email =obj.getString("email");
                                // A missing or null bikeType becomes 0, and a missing or null
                                // bikeId becomes "". lastSeen, name, email, involve and
                                // getZeroAlert are required and throw if absent.
                                int bikeType =0;
                                if (!obj.isNull("bikeType")) {
                                    bikeType = obj.getInt("bikeType");
                                }
                                long lastSeen = obj.getLong("lastSeen");
                                String bikeId = "";
                                if (!obj.isNull("bikeId")) {
                                    bikeId = obj.getString("bikeId");
                                }
                                boolean involve = obj.getBoolean("involve");
                                boolean getZeroAlert = obj.getBoolean("getZeroAlert");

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
                                if (!obj.isNull("position")) {
                                    Map<String, String> position = new HashMap<String, String>();
                                    JSONObject obj_position = obj.getJSONObject("position");
                                    position.put("lat", obj_position.getString("lat"));
                                    position.put("long", obj_position.getString("long"));
                                    member.setPosition(position);
                                } else {
                                    member.setPosition(new HashMap<String, String>());
                                }

                                if (!obj.isNull("sensors")) {
                                    Map<Integer, Map<String, String>> sensors = new HashMap<Integer, Map<String, String>>();
                                    JSONArray list_sensors = obj.getJSONArray("sensors");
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
}
