package app.document;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Service;
import org.json.JSONObject;

/**
 * These are static helpers that POST JSON to hub endpoints, passing the stored APP_TOKEN as a
 * query parameter. Every outcome is reported through the caller's listener, and exceptions are
 * caught and mapped to onError instead of being thrown to the caller.
 */
public abstract class DocumentHelper {

    private static boolean active = true;
    private static RequestListener bikeListener;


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
}
