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
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Service;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helper for hub requests and the local-to-hub migration chain; all state lives in static
 * fields shared by every caller.
 */
public abstract class DocumentHelper {
    private static final String TAG = "DocumentHelper";
    private static String[] ownershipTypes = new String[]{"personal", "share"};
    /**
     * Migration posts one pressure entry per position in this order, and every position must be
     * present in a bike's pressure map (see postMigrateBike).
     */
    private static String[] tirePositions = new String[]{"FR", "RR", "RL", "FL"};
    private static SyncCallback groupRideCallback;
    private static LocalMemoryCallback bikeListListener;
    private static RequestListener bikeListener;

    public static String errorMessage = "";
    public static String pendingUrl = "";
    public static String currentUserId = "";
    public static boolean isSyncing = false;
    /**
     * Single in-flight guard for the migration chain: set before a bike, service or sharee post
     * starts and cleared in that post's callbacks, so at most one migration request runs at a
     * time.
     */
    public static boolean isLoadingSupport = false;
    public static boolean isLoading = false;


    public interface JoinCallback {
        void onSuccess();

        void onError(String message);

        void onForbidden();

        void onNoInternetConnection();
    }

    /**
     * Reports exactly one callback per call: onSuccess, onError, onForbidden or
     * onNoInternetConnection.
     */
    public static void postGroupRideMember(String groupId, String bikeId, long lat, long lng, String name, JoinCallback callback) {
        Log.e(TAG, "memberJoinGroupStatus ");
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String endpoint = FoboApplication.hubBaseUrl + "/v1/bike/group-ride-member";
        // The token travels in the query string, so only the bare endpoint is logged.
        String url = endpoint + "?token=" + token;
        Log.e(TAG, "Url " + endpoint);

        try {
            final JSONObject postDataParams = new JSONObject();
            postDataParams.put("groupId", groupId);
            postDataParams.put("action", 1);
            postDataParams.put("bike", bikeId);
            // Coordinates arrive as long and are narrowed to int; values outside the int range
            // wrap rather than fail.
            postDataParams.put("lat", (int) lat);
            postDataParams.put("long", (int) lng);
            postDataParams.put("name", name);

            Log.e(TAG, "memberJoinGroupStatus: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject dataObject) {
                    try {
                        // A body without a "success" field throws here and ends in the generic
                        // error message below.
                        if (dataObject.getBoolean("success")) {
                            callback.onSuccess();
                        } else {
                            if (dataObject.has("message")) {
                                String message = dataObject.getString("message");
                                callback.onError(message);
                            } else {
                                String message = FoboApplication.instance.getString(2131887022);
                                callback.onError(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "memberJoinGroupStatus On Catch Error, message: " + e.getMessage());

                        String message = FoboApplication.instance.getString(2131887022);
                        callback.onError(message);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failure with no HTTP response at all is reported as no connection.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(TAG, "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);

                            // The body is parsed before the status is checked, so a 403 or 5xx
                            // whose body is not JSON falls into the catch and reports the generic
                            // error instead of onForbidden.
                            JSONObject dataObject = new JSONObject(json);
                            if (responseCode == 403) {
                                callback.onForbidden();
                            } else if (responseCode >= 500 && responseCode <= 599) {
                                String message = FoboApplication.instance.getString(2131887021);
                                callback.onError(message);
                            } else {
                                if (dataObject.has("message")) {
                                    String message = dataObject.getString("message");
                                    callback.onError(message);
                                } else {
                                    String message = FoboApplication.instance.getString(2131887022);
                                    callback.onError(message);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "memberJoinGroupStatus: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            String message = FoboApplication.instance.getString(2131887022);
                            callback.onError(message);
                        }
                    } else {
                        callback.onNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            String message = FoboApplication.instance.getString(2131887022);
            callback.onError(message);
        }
    }

    public interface AdvertisementCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Every failure path, whether a network error, an error status, a false "success" or a parse
     * problem, collapses into onFailure; callers cannot tell them apart.
     */
    public static void postAdvertisement(String adsKey, boolean response, AdvertisementCallback callback) {
        String url = FoboApplication.adUrl;
        Log.e(TAG, "Url " + url);
        Log.e(TAG, "postAdvertisement " + url);

        try {
            final JSONObject postDataParams = new JSONObject();
            postDataParams.put("key", adsKey);
            postDataParams.put("response", response);
            postDataParams.put("email", UserSession.getEmail());
            Log.e(TAG, "postAdvertisement: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject dataObject) {
                    try {
                        Log.e(TAG, "postAdvertisement: onResponse: " + dataObject.toString());
                        if (dataObject.getBoolean("success")) {
                            Log.e(TAG, "postAdvertisement: success");
                            callback.onSuccess();
                        } else {
                            Log.e(TAG, "postAdvertisement: not success");
                            callback.onFailure();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "postAdvertisement: Exception e " + e.getMessage());
                        callback.onFailure();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(TAG, "postAdvertisement: onErrorRespons ResponseCode = " + responseCode + ", JSON = " + json);

                            // The error body is only parsed, never read; the parse only decides
                            // whether the failure is logged as an exception.
                            new JSONObject(json);
                            callback.onFailure();
                        } catch (Exception e) {
                            Log.e(TAG, "postAdvertisement: onErrorResponse: Exception e " + e.getMessage());
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    } else {
                        Log.e(TAG, "postAdvertisement: onErrorResponse: no internet");
                        callback.onFailure();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "postAdvertisement: Exception e " + e.getMessage());
            callback.onFailure();
        }
    }

    /**
     * Walks the comma-separated bike ids in BIKE_MIGRATE_POST and advances at most one bike that
     * is not yet migrated per call. Migrated bikes move on to their services; ids whose record is
     * gone are dropped from the pending list.
     */
    public static void postMigrateBikes() {
        String bikeRecords = FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "");
        Log.e(TAG, "postMigrateBike: bikeRecord = " + bikeRecords);

        if (!bikeRecords.equals("")) {
            // Empty segments, e.g. from "a,,b" or a trailing comma, are skipped below.
            List<String> items = Arrays.asList(bikeRecords.split(","));

            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).equals("")) {
                    Bike bike = CacheMemoryHelper.getBikeMigratePost(items.get(i));
                    if (bike != null) {
                        MigrationTracker.appendMigrationLog("Prepare to store migrated bike profile: " + bike.getBikeId());
                        // The break statements in this branch stop the walk at the first
                        // unmigrated bike, so later bikes wait until this one completes and the
                        // chain calls back in.
                        if (!bike.isMigrated()) {
                            // if bike is already store, use stored key
                            if (Bike.getBikeList().containsKey(bike.getBikeId())) {
                                // Reuses a key the bike already holds locally only when it is
                                // non-null and non-empty, and skips the hub post for it.
                                Bike storedBike = Bike.getInstance(bike.getBikeId());
                                if (storedBike.getKey() != null && (storedBike.getKey() == null || !storedBike.getKey().isEmpty())) {
                                    bike.setKey(storedBike.getKey());
                                    bike.setMigrated(true);
                                    // update stored migrate post bike value
                                    CacheMemoryHelper.storeBikeMigratePost(bike);
                                    postMigrateServices(bike.getBikeId());
                                    break;
                                }
                            }

                            // If another migration post is in flight, nothing is sent, but the
                            // loop still stops here; a later checkMigratePost or the next call
                            // picks the bike up again.
                            if (!isLoadingSupport) {
                                isLoadingSupport = true;
                                MigrationTracker.appendMigrationLog("Start to store migrated bike profile: " + bike.getBikeId());
                                postMigrateBike(bike);
                            }

                            break;
                        } else {
                            MigrationTracker.appendMigrationLog("Bike profile: " + bike.getBikeId() + " is migrated");
                            postMigrateServices(bike.getBikeId());
                        }
                    } else {
                        CacheMemoryHelper.removeBikeMigratePost(items.get(i));
                    }
                }
            }
        }
    }

    /**
     * Posts one bike profile. On success the key returned in "secret" is stored and the bike is
     * marked migrated. Callers set isLoadingSupport first; every callback path clears it.
     */
    public static void postMigrateBike(Bike migrateBike) {
        Log.e(TAG, "postMigrateBikeDocument " + migrateBike.getBikeId());

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String endpoint = FoboApplication.hubBaseUrl + "/v1/bike";
        String url = endpoint + "?token=" + token;
        Log.e(TAG, "postMigrateBikeDocument: url = " + endpoint);

        try {
            MigrationTracker.appendMigrationLog("Start posting migrated bike profile: " + migrateBike.getBikeId());

            final JSONObject postDataParams = new JSONObject();
            postDataParams.put("name", migrateBike.getName());
            postDataParams.put("getZeroAlert", migrateBike.isGetZeroAlert());
            postDataParams.put("bikeType", migrateBike.getBikeType());
            postDataParams.put("createdTimestamp", migrateBike.getCreatedTimestamp());
            postDataParams.put("lastSeenTimestamp", migrateBike.getLastSeenTimestamp());
            postDataParams.put("owner", migrateBike.getOwner());

            // "s_n" is sent only for a non-empty bike id; otherwise the field is absent from the
            // body.
            if (migrateBike.getBikeId() != null && !migrateBike.getBikeId().isEmpty()) {
                postDataParams.put("s_n", migrateBike.getBikeId());
            }

            JSONObject details = new JSONObject();
            details.put("vehicleMake", migrateBike.getVehicleMake());
            details.put("vehicleModel", migrateBike.getVehicleModel());
            details.put("vehicleYear", migrateBike.getVehicleYear());
            postDataParams.put("details", details);

            // "pressureSettings" is always present, as an empty object when the bike has none,
            // while "sensors" is left out entirely when there are none.
            if (migrateBike.getPressureSettings() != null && migrateBike.getPressureSettings().size() > 0) {
                JSONObject pressureSetting = new JSONObject();
                for (int i = 0; i < tirePositions.length; i++) {
                    String tirePosition = tirePositions[i];
                    // Each of the four positions must exist in the map; a missing one gives null
                    // here, the get below throws, and the outer catch clears the guard and
                    // rechecks pending posts without sending.
                    Map<String, Double> pressureSettings = migrateBike.getPressureSettings().get(tirePosition);

                    JSONObject pressure = new JSONObject();
                    pressure.put("max", pressureSettings.get("max"));
                    pressure.put("maxL2", pressureSettings.get("maxL2"));
                    pressure.put("maxL3", pressureSettings.get("maxL3"));
                    pressure.put("min", pressureSettings.get("min"));
                    pressure.put("minL2", pressureSettings.get("minL2"));
                    pressure.put("minL3", pressureSettings.get("minL3"));
                    pressure.put("rec", pressureSettings.get("rec"));

                    pressureSetting.put(tirePosition, pressure);
                }
                postDataParams.put("pressureSettings", pressureSetting);
            } else {
                postDataParams.put("pressureSettings", new JSONObject());
            }

            if (migrateBike.getBikeSensors() != null && migrateBike.getBikeSensors().size() > 0) {
                JSONArray sensors = new JSONArray();
                for (Map<String, Object> sensorValue : migrateBike.getBikeSensors()) {
                    JSONObject mappedSensor = new JSONObject();
                    // org.json drops a key whose value is null, so sensor fields missing from the
                    // map are simply absent from the posted object.
                    mappedSensor.put("sensorBda", sensorValue.get("sensorBda"));
                    mappedSensor.put("airpair", sensorValue.get("airpair"));
                    mappedSensor.put("tireId", sensorValue.get("tireId"));
                    mappedSensor.put("tirePosition", sensorValue.get("tirePosition"));
                    mappedSensor.put("firmware", sensorValue.get("firmware"));
                    mappedSensor.put("hardware", sensorValue.get("hardware"));
                    mappedSensor.put("pressure", sensorValue.get("pressure"));
                    mappedSensor.put("temperature", sensorValue.get("temperature"));
                    mappedSensor.put("battery", sensorValue.get("battery"));
                    mappedSensor.put("createdTimestamp", sensorValue.get("createdTimestamp"));
                    mappedSensor.put("lastSeen", sensorValue.get("lastSeen"));
                    mappedSensor.put("mode", sensorValue.get("mode"));
                    mappedSensor.put("alertType", sensorValue.get("alertType"));
                    mappedSensor.put("isRotating", sensorValue.get("isRotating"));
                    mappedSensor.put("type", sensorValue.get("type"));
                    mappedSensor.put("status", sensorValue.get("status"));
                    mappedSensor.put("secretKey", sensorValue.get("secretKey"));

                    sensors.put(mappedSensor);
                }
                postDataParams.put("sensors", sensors);
            }

            Log.e(TAG, "postMigrateBikeDocument: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject dataObject) {
                    try {
                        Log.e(TAG, "postMigrateBikeDocument: onResponse: " + dataObject.toString());
                        if (dataObject.getBoolean("success")) {
                            Log.e(TAG, "postMigrateBikeDocument: success save bike " + migrateBike.getBikeId());
                            String bikeKey = dataObject.getString("secret");

                            migrateBike.setKey(bikeKey);
                            migrateBike.setMigrated(true);
                            CacheMemoryHelper.storeBikeMigratePost(migrateBike);
                            // The guard is cleared before finishMigration so the next step of the
                            // chain can start its own post.
                            isLoadingSupport = false;

                            Bike.putBikeList(migrateBike.getBikeId(), migrateBike);
                            CacheMemoryHelper.storeBike(migrateBike);
                            finishMigration(null);

                            MigrationTracker.appendMigrationLog("store migrated bike profile: " + migrateBike.getBikeId() + " success");
                        } else {
                            Log.e(TAG, "postMigrateBikeDocument: save bike failed");
                            isLoadingSupport = false;

                            if (dataObject.has("message")) {
                                String message = dataObject.getString("message");
                                // These two server messages mean the hub will never accept this
                                // bike, so its pending record is dropped and the queue is
                                // rechecked. Any other rejection leaves the record in place for a
                                // later attempt.
                                if (message.toLowerCase().contains("belong to other") || message.toLowerCase().contains("bike exist")) {
                                    CacheMemoryHelper.removeBikeMigratePost(migrateBike.getBikeId());
                                    checkMigratePost();
                                }

                                MigrationTracker.appendMigrationLog("failed to store migrated bike profile: " + migrateBike.getBikeId() + " because of " + message);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "postMigrateBikeDocument: Exception e " + e.getMessage());
                        isLoadingSupport = false;
                        checkMigratePost();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "postMigrateBikeDocument: onErrorResponse ");
                    // The guard is cleared first so that any later call can retry, whatever
                    // happens while reading the error body.
                    isLoadingSupport = false;
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int responseCode = response.statusCode;
                        try {
                            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(TAG, "onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);
                            // Error bodies are matched with the same messages as a rejected
                            // success response; a body that fails to parse is only logged and the
                            // record is kept.
                            JSONObject dataObject = new JSONObject(json);

                            if (dataObject.has("message")) {
                                String message = dataObject.getString("message");
                                if (message.toLowerCase().contains("belong to other") || message.toLowerCase().contains("bike exist")) {
                                    CacheMemoryHelper.removeBikeMigratePost(migrateBike.getBikeId());
                                    checkMigratePost();
                                }

                                MigrationTracker.appendMigrationLog("failed to store migrated bike profile: " + migrateBike.getBikeId() + " because of " + message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            isLoadingSupport = false;
            checkMigratePost();
        }
    }

    /**
     * Handles pending service records for one bike. A record is posted when its bike has a key and
     * the service is not yet known locally, dropped when it is already known or its bike is
     * neither stored nor pending, and kept otherwise. Sharee migration starts only once no record
     * for this bike remains pending.
     */
    public static void postMigrateServices(String bikeId) {
        String serviceRecord = FoboApplication.instance.getStringPreference("SERVICE_MIGRATE_POST", "");
        Log.e(TAG, "postMigrateService: serviceRecord = " + serviceRecord);

        boolean hasPendingMigrateService = false;

        if (!serviceRecord.equals("")) {
            List<String> items = Arrays.asList(serviceRecord.split(","));

            MigrationTracker.appendMigrationLog("start post migratePostService");
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).equals("")) {
                    Service migrateService = CacheMemoryHelper.getServiceMigratePost(items.get(i));
                    if (migrateService != null) {
                        MigrationTracker.appendMigrationLog("migratePostService ");

                        // Records belonging to other bikes are left untouched for their own bike's
                        // pass.
                        if (migrateService.getBikeId().equals(bikeId)) {
                            boolean alreadyServicePost = false, alreadyServicePostStored = false;

                            // Outcomes per record, from the two flags: stored bike with key and
                            // known service gives (false, true), dropped; stored bike with key and
                            // unknown service gives (true, false), posted; stored bike without
                            // key, or an unstored bike still pending, gives (false, false), kept.
                            if (Bike.getBikeList().containsKey(migrateService.getBikeId())) {
                                Bike storedBike = Bike.getInstance(migrateService.getBikeId());

                                if (storedBike.getKey() != null && !storedBike.getKey().isEmpty()) {
                                    if (Service.getServiceList().containsKey(String.valueOf(migrateService.getRecordId()))) {
                                        alreadyServicePost = false;
                                        alreadyServicePostStored = true;
                                    } else {
                                        alreadyServicePost = true;
                                        alreadyServicePostStored = false;
                                    }
                                }
                            } else {
                                String bikeMigrate = FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "");
                                // This is a substring test on the raw pending list, so an id that
                                // appears inside a longer pending id also counts as pending, e.g.
                                // "12" inside "a,112".
                                if (bikeMigrate.isEmpty() || !bikeMigrate.contains(migrateService.getBikeId())) {
                                    alreadyServicePost = false;
                                    alreadyServicePostStored = true;
                                }
                            }

                            if (!alreadyServicePostStored) {
                                hasPendingMigrateService = true;
                            }

                            // Only one service post is started per call; its success callback
                            // drives the next step through checkMigratePost.
                            if (alreadyServicePost) {
                                if (!isLoadingSupport) {
                                    isLoadingSupport = true;
                                    MigrationTracker.appendMigrationLog("prepare to post service migration");
                                    postMigrateService(migrateService);
                                }

                                // load one by one
                                break;
                            } else if (alreadyServicePostStored) {
                                MigrationTracker.appendMigrationLog("Remove service post migration");
                                CacheMemoryHelper.removeServiceMigratePost(items.get(i));
                            }
                        }
                    } else {
                        CacheMemoryHelper.removeServiceMigratePost(items.get(i));
                    }
                }
            }
        }

        // A record that is being posted also counts as pending, so sharees wait until every
        // service for the bike has been stored or dropped.
        if (!hasPendingMigrateService) {
            postMigrateSharees(bikeId);
        }
    }

    /**
     * On success the pending record is removed by its record id and the chain continues; a false
     * "success" or a network error only clears the guard and keeps the record without rechecking.
     */
    public static void postMigrateService(Service mService) {
        Log.e(TAG, "postMigrateService " + mService.getItem());
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String endpoint = FoboApplication.hubBaseUrl + "/v1/insert_service";
        // The token goes in the query string; the log line shows only the endpoint.
        String url = endpoint + "?token=" + token;
        Log.e(TAG, "Url " + endpoint);

        try {
            final JSONObject postDataParams = new JSONObject();
            postDataParams.put("incar", mService.getBikeId());
            postDataParams.put("next", mService.getNextService());
            postDataParams.put("previous", mService.getLastService());
            postDataParams.put("item", mService.getItem());
            postDataParams.put("description", mService.getDescription());
            postDataParams.put("alert_receive", mService.isAlertService());
            postDataParams.put("alert_before", mService.getAlertBefore());
            postDataParams.put("project", 3);

            Log.e(TAG, "postMigrateService: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject dataObject) {
                    try {
                        Log.e(TAG, "postMigrateService: onResponse: " + dataObject.toString());
                        if (dataObject.getBoolean("success")) {
                            Log.e(TAG, "postMigrateService: success save service ");
                            MigrationTracker.appendMigrationLog("store service");
                            MigrationTracker.appendMigrationLog("remove service migration");

                            CacheMemoryHelper.removeServiceMigratePost(String.valueOf(mService.getRecordId()));
                            isLoadingSupport = false;
                            checkMigratePost();
                        } else {
                            Log.e(TAG, "postMigrateService: save service failed");
                            isLoadingSupport = false;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "postMigrateService: Exception e " + e.getMessage());
                        isLoadingSupport = false;
                        checkMigratePost();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "postMigrateService: onErrorResponse ");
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
     * Runs only for a bike record that exists and is marked migrated. With sharees, the guard is
     * set before posting them; without any, the bike's pending record is removed, which ends its
     * migration.
     */
    public static void postMigrateSharees(String bikeId) {
        Log.e(TAG, "postMigrateSharee: " + bikeId);
        Bike migrateBike = CacheMemoryHelper.getBikeMigratePost(bikeId);
        if (migrateBike != null && migrateBike.isMigrated()) {
            if (migrateBike.getSharees() != null && migrateBike.getSharees().size() > 0) {
                isLoadingSupport = true;
                postSharees(migrateBike, migrateBike.getSharees());
            } else {
                Log.e(TAG, "postMigrateSharee: " + bikeId + " complete migration");
                CacheMemoryHelper.removeBikeMigratePost(bikeId);
                finishMigration(null);
            }
        }
    }

    /**
     * Sends every email in one request, keyed by the old tire id as "secret". Only a successful
     * response calls finishMigration; failures are only logged and nothing is retried or reset
     * here.
     */
    public static void postMigrateShareeDocument(String oldTireId, ArrayList<String> emailList) {
        Log.e(TAG, "postMigrateShareeDocument: (from old tire) " + emailList.toString());

        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String endpoint = FoboApplication.hubBaseUrl + "/migration-sharee";
        String url = endpoint + "?token=" + token;
        Log.e(TAG, "Url " + endpoint);

        try {
            final JSONObject postDataParams = new JSONObject();

            JSONArray jsonArray = new JSONArray();
            for (String email : emailList) {
                jsonArray.put(email);
            }

            postDataParams.put("email", jsonArray);
            postDataParams.put("secret", oldTireId);

            Log.e(TAG, "postMigrateShareeDocument: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject dataObject) {
                    try {
                        Log.e(TAG, "postMigrateShareeDocument: onResponse: " + dataObject.toString());
                        if (dataObject.getBoolean("success")) {
                            Log.e(TAG, "postMigrateShareeDocument: success save sharee ");

                            finishMigration(null);
                        } else {
                            Log.e(TAG, "postMigrateShareeDocument: save sharee failed");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "postMigrateShareeDocument: Exception e " + e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "postMigrateShareeDocument: onErrorResponse ");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
