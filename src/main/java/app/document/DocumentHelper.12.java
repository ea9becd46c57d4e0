package app.document;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and static request methods, so it is used without an instance. Every
 * request reports back through one of the nested callback interfaces.
 */
public abstract class DocumentHelper {

    public static String errorMessage = "";
    public static String pendingUrl = "";
    public static boolean isLoading = false;

    private static boolean autoRefresh = true;

    private static String[] ownershipTypes = {"personal", "share"};
    private static String[] tirePositions  = {"FR", "RR", "RL", "FL"};

    private static ConnectionListener bikeListener;

    private static GroupLocationCallback bikeListListener;


    private static DoneCallback groupRideCallback;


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
                            JSONObject obj = new JSONObject(json);
                            if (statusCode == 403) {
                                callback.onForbidden();
                            } else if(statusCode >= 500 && statusCode <=599) {
                                String errorMessage = FoboApplication.instance.getString(R.string.server_is_busy);
                                callback.onFailure( errorMessage );
                            } else {
                                if(!obj.has("message")) {
                                    String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                                    callback.onFailure( errorMessage );
                                } else {
                                    if(obj.getString("message").contains("Group not found") ) {
                                        callback.onNotFound();
                                    } else {
                                        callback.onFailure( obj.getString("message") );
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
                            JSONObject obj = new JSONObject(json);
                            // The body must still parse as JSON for this branch to be reached.
                            // Otherwise the catch reports the generic message.
                            if(statusCode == 403) {
                                callback.onUnauthorized();
                            } else if(statusCode >= 500 && statusCode <=599 ) {
                                String errorMessage = FoboApplication.instance.getString(R.string.server_is_busy);
                                callback.onError2( errorMessage);
                            } else if( obj.has("message") ) {
                                String errorMessage = obj.getString("message");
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
     * updateService calls onError2 for every non-network failure except a 403.
     */
    public interface ActionCallback2 {
        void onError2(String errorMessage);
        void onUnauthorized();
        void onNoInternetConnection();
        void onSuccess();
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
                            JSONObject obj = new JSONObject(json);
                            // The server-busy check comes first, so a 5xx never shows the body's
                            // message.
                            if(statusCode >= 500 && statusCode <=599) {
                                String errorMessage = FoboApplication.instance.getString(R.string.server_is_busy);
                                callback.onFailure( errorMessage );
                            } else if( statusCode == 400) {

                                // getString throws when message is absent or null. The catch then
                                // reports the generic message, so both branches end in onFailure
                                // either way.
                                if (obj.getString("message") != JSONObject.NULL) {
                                    callback.onFailure( obj.getString("message") );
                                } else {
                                    String errorMessage = FoboApplication.instance.getString(R.string.error_please_try_again_later);
                                    callback.onFailure( errorMessage );
                                }
                            } else {
                                if (obj.getString("message") != JSONObject.NULL) {
                                    callback.onFailure( obj.getString("message") );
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
    public interface ActionCallback {
        void onComplete();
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

    public interface GroupLocationCallback {
        void onFailure();
        void onResult(boolean result);
        void onNoInternetConnection();
    }

    public interface ConnectionListener {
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

    public interface DoneCallback {
        void onComplete();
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

    public interface MapCallback {
        void onFailure(String message);
        void onForbidden();
        void onResult(Map result);
        void onNoInternetConnection();
    }

    public interface UpdateListener {
        void onComplete();
    }

    public interface DetailCallback {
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
