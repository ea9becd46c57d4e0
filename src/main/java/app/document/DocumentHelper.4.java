package app.document;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.util.Log;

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
import my.com.valletra.fobobike2.widgets.BikeWidgetProvider;
import my.com.valletra.fobobike2.widgets.ChangeBikeWidgetActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helper that restores bikes, sensors, services and group rides from comma-separated id
 * lists in preferences, prunes entries dropped since the last snapshot, and sends release and
 * sharee posts to the hub.
 */
public abstract class DocumentHelper {
    private static String[] tirePositions = new String[]{"FR", "RR", "RL", "FL"};
    public static String errorMessage = "";
    public static String pendingUrl = "";
    public static String currentUserId = "";
    public static String currentEmail = "";
    public static boolean isSyncing = false;
    public static boolean isLoadingSupport = false;
    public static boolean isLoading = false;
    /**
     * True until the first readBikesFromLocalMemory finishes; later reloads never trigger
     * getServiceList.
     */
    private static boolean autoRefresh = true;
    private static boolean active = true;

    public interface ActionCallback2 {
        void onSuccess();
        void onError2(String errorMessage);
        void onUnauthorized();
        void onNoInternetConnection();
    }

    private static ConnectionListener bikeListener;

    public interface ActionCallback {
        void onComplete();
    }

    public interface GroupLocationCallback {
        void onComplete();
    }
    private static GroupLocationCallback bikeListListener;
    private static DoneCallback groupRideCallback;

    public interface FinishCallback {
        void onComplete();
    }

    public interface DoneCallback {
        void onComplete();
    }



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

}
