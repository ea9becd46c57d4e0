/*
 * Moves a user's bikes, sensors, sharees and service records from two older backends into the
 * app's own documents, and tells those backends when the move is done. migrateFromInternet fetches
 * bikes from the legacy server and builds Bike and Sensor objects. It saves each bike through
 * DocumentHelper, and each save callback then saves that bike's sensors and sharees; two static
 * counters decide when the result listener fires. postHubMigrationLogin logs into the hub, stores
 * its token and queues the parsed bikes, sensors and services in CacheMemoryHelper, guarded by a
 * per-user preference flag. postHubMigrated and postMigratedStatus report completion, and
 * putPressureRange derives the alert levels used by both parsing paths.
 */
package app.document;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import com.android.volley.NetworkResponse;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.models.Service;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class is abstract, so it cannot be instantiated and its methods
 * are called on the class itself.
 */
public abstract class MigrationHelper {

    /**
     * Outcome callback for postHubMigrated and postHubMigrationLogin. onSuccess also covers a hub
     * reply whose message says the email is already migrated. onFailure covers every other reply,
     * network error or parse error those methods handle.
     */
    public interface MigrationStatusListener {
        void onFailure();

        void onSuccess();
    }

    /**
     * Created on the first refresh broadcast by ensureBroadcaster and reused for every later
     * broadcast from this class.
     */
    private static androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcaster;
    /**
     * Takes the maximum, minimum and recommended pressure in that order. It writes four derived
     * alert thresholds into temp under minL2, minL3, maxL2 and maxL3, and returns the same map,
     * not a copy. For example, recommended 200, min 180 and max 250 give minL2 170, minL3 150,
     * maxL2 270 and maxL3 290. Keys min, max and rec are read from the arguments only and are
     * never written here.
     */
    private static Map putPressureRange(int max_range, int min_range, int recommended, Map temp) {
        double recommended_double = (double) recommended;
        // The lower level-2 threshold starts at 85% of recommended, truncated by the int cast. If
        // that is not below min_range it is pulled to 95% of min_range, so it lands under the
        // normal minimum. For example, rec 200 and min 160 give 170, which is at least 160, so the
        // result is int(152.0) = 152.
        int minL2Val = (int) (0.85 * recommended_double);
        minL2Val = minL2Val >= min_range ? (int) ((double) min_range * 0.95) : minL2Val;
        // Floor of 35 for minL2. For example, rec 40 and min 30 give int(34.0) = 34; 34 is at
        // least 30, so it becomes int(28.5) = 28, and the floor then raises it to 35.
        minL2Val = minL2Val < 35 ? 35 : minL2Val;
        // The lower level-3 threshold starts at 75% of recommended and is kept under minL2 by
        // dropping it to 95% of minL2 when it is not already below. For example, rec 200 and minL2
        // 152 give 150, which stays because 150 < 152.
        int minL3Val = (int) (0.75 * recommended_double);
        minL3Val = minL3Val >= minL2Val ? (int) ((double) minL2Val * 0.95) : minL3Val;
        // Overrides the previous line whenever minL2 is 35 or less, which after the floor means
        // exactly 35. minL3 is then fixed at 30 whatever the recommended value, as in the rec 40
        // case above.
        minL3Val = minL2Val <= 35 ? 30 : minL3Val;
        // The upper level-2 threshold starts at 135% of recommended. If that is not above
        // max_range it is raised to 105% of max_range. For example, rec 200 and max 280 give 270,
        // which is not above 280, so the result is int(294.0) = 294.
        int maxL2Val = (int) (1.35 * recommended_double);
        maxL2Val = maxL2Val <= max_range ? (int) ((double) max_range * 1.05) : maxL2Val;
        // Upper level-2 threshold is capped at 795 regardless of the inputs.
        maxL2Val = maxL2Val > 795 ? 795 : maxL2Val;
        // The upper level-3 threshold starts at 145% of recommended and is raised to 105% of maxL2
        // when it does not exceed maxL2. For example, rec 200 and maxL2 294 give 290, which is not
        // above 294, so it becomes int(308.7) = 308.
        int maxL3Val = (int) (1.45 * recommended_double);
        maxL3Val = maxL3Val <= maxL2Val ? (int) ((double) maxL2Val * 1.05) : maxL3Val;
        // Upper level-3 threshold is capped at 800, after the comparison with maxL2.
        maxL3Val = maxL3Val > 800 ? 800 : maxL3Val;

        // put overwrites any earlier values under these four keys, so a map that already holds
        // thresholds gets them replaced.
        temp.put("minL2", minL2Val);
        temp.put("minL3", minL3Val);
        temp.put("maxL2", maxL2Val);
        temp.put("maxL3", maxL3Val);
        return temp;
    }

    /**
     * Error callback for migrateFromInternet and postMigratedStatus. The message is an empty
     * string in the already-migrated, forbidden and no-internet paths. It is whatever getMessage
     * returns for Volley errors and exceptions, which can be null.
     */
    public interface ErrorCallback {
        void onError(String message);
    }

    /**
     * Rounds to the nearest multiple of ten with halves going up, because Math.round rounds .5
     * toward positive infinity. For example, 244 gives 24.4, which rounds to 24 and then 240; 245
     * gives 24.5, which rounds to 25 and then 250; -5 gives -0.5, which rounds to 0. Math.round
     * returns a long, hence the int cast.
     */
    private static int roundToTen(int value) {
        return (int) (Math.round(value / 10.0) * 10);
    }

    /**
     * LocalBroadcastManager.getInstance keeps the application context of the context it is given.
     * The activity current at the first call therefore only supplies that context, and later
     * broadcasts reuse the same manager even after the activity changes.
     */
    private static void ensureBroadcaster() {
        if (localBroadcaster == null) {
            localBroadcaster = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(FoboApplication.instance.getCurrentActivity());
        }
    }

    /**
     * Sends an in-process Intent with action "refreshData" and extra case = "refreshList". Only
     * receivers registered with this LocalBroadcastManager for that action get it.
     * LocalBroadcastManager.sendBroadcast queues delivery to the main thread rather than calling
     * receivers inline.
     */
    private static void sendRefreshBroadcast() {
        Log.e("MigrationHelper", "sendMigrationLocalBroadcastManager: ");
        ensureBroadcaster();
        Intent localNotification = new Intent("refreshData");
        localNotification.putExtra("case", "refreshList");
        localBroadcaster.sendBroadcast(localNotification);
    }

    /**
     * Receives the ids of the bikes newly saved from the legacy server and the Sensor objects
     * parsed for them, as raw ArrayLists.
     */
    public interface MigrationResultListener {
        void onMigrated(ArrayList bikes, ArrayList sensors);
    }

    /**
     * Package-private entry to the same refresh broadcast; postHubMigrated calls it after a
     * successful hub reply.
     */
    static void notifyRefresh() {
        sendRefreshBroadcast();
    }


    /**
     * Both counters are shared by all migrateFromInternet calls and are reset when an isMigrated =
     * 0 response starts parsing. bikeCount counts FoboBike keys the parse loop has reached.
     * savedBikeCount counts save callbacks that ended in success or in a "bike exist" failure. The
     * result listener fires only when the two match after the loop has reached every key.
     */
    private static int bikeCount, savedBikeCount;
    /**
     * Migrate a user's bike data from the old internet/cloud server.
     *
     * @param context       android context
     * @param email         user email
     * @param listener      callback for successful migration, providing migrated bike IDs
     * @param errorCallback callback for error handling
     */
    public static void migrateFromInternet(Context context, String email, MigrationResultListener listener, ErrorCallback errorCallback) {
        Log.e("MigrationHelper", "migrateFromInternet: start " + email);
        // A null email fails before any request is built; an empty email is not checked and goes
        // into the URL as is.
        if (email == null) {
            errorCallback.onError("email is null");
            return;
        }
        try {
            CsvLogger.appendMigrationLog("Get From Old Server and to firestore");
            Log.e("MigrationHelper", "Get from old server and save to firestore");
            // The email is appended as the last path segment of the legacy getBike URL, and the
            // request body stays empty, so the server identifies the user from the path alone.
            String url = FoboApplication.legacyUrl + "/getBike/" + email;
            Log.e("MigrationHelper", "url: " + url);
            VolleyRequestHelper.prepareContext(context);

            JSONObject postDataParams = new JSONObject();

            // The response is handed to parseBikeResponse after a cast to JSONObject; all JSON
            // reading and the per-bike save calls happen inside that method's try block.
            VolleyRequestHelper.sendRequest(context, url,
                    postDataParams, new Response.Listener() {
                        @Override
                        public void onResponse(Object object) {
                            parseBikeResponse((JSONObject) object);
                        }

                        public void parseBikeResponse(JSONObject response) {
                            try {
                                // Three outcomes on isMigrated. A nonzero value means the legacy
                                // data was already moved. Zero means migrate now. A missing or
                                // null value goes to the last else branch, because
                                // JSONObject.isNull is true for absent keys too. A non-numeric
                                // value makes getInt throw, which lands in the catch below.
                                if (!response.isNull("isMigrated") && response.getInt("isMigrated") != 0) {
                                    Log.e("MigrationHelper", "migrateFromInternet: getJson isMigrated = true");
                                    // The per-user key is the user id plus "_IS_MIGRATED". It is
                                    // set to 1 when the server says the data is migrated, when
                                    // isMigrated is absent, and when the server cannot be reached.
                                    FoboApplication.instance.putIntPreference(UserSession.getUserId() + "_IS_MIGRATED", 1);

                                    DialogHelper.dismissLoadingDialog();
                                    // The caller gets an empty message for this already-migrated
                                    // outcome. onForbidden and onNoInternetConnection further down
                                    // also send an empty message.
                                    errorCallback.onError("");
                                    return;
                                } else if (!response.isNull("isMigrated") && response.getInt("isMigrated") == 0) {
                                    Log.e("MigrationHelper", "migrateFromInternet: getJson isMigrated = false");

                                    // SecretKey is required, since a missing key throws before any
                                    // bike is built. It is stored under SECRET_KEY and copied into
                                    // every sensor of this response.
                                    String key = response.getString("SecretKey");
                                    FoboApplication.instance.putStringPreference("SECRET_KEY", key);

                                    // FoboBike maps each bike id to its record. Its length is the
                                    // total the completion check compares bikeCount with, so an
                                    // empty object means no saves and the listener is called
                                    // directly after the loop.
                                    JSONObject bikeDocument = response.getJSONObject("FoboBike");
                                    final ArrayList<String> bikes = new ArrayList<>();
                                    final ArrayList<Sensor> sensors = new ArrayList<>();
                                    bikeCount = 0;
                                    savedBikeCount = 0;
                                    Iterator<String> bikeIds = response.getJSONObject("FoboBike").keys();
                                    while (bikeIds.hasNext()) {
                                        String bikeAirpair = bikeIds.next();
                                        // bikeCount is raised before this bike's fields are read
                                        // and before its save starts. A save callback that runs
                                        // early therefore sees only the bikes reached so far,
                                        // never the full total.
                                        bikeCount += 1;
                                        Log.e("MigrationHelper", "migrateFromInternet: bikeAirpair = " + bikeAirpair + " " + bikeCount + " @ " + bikeDocument.length());
                                        JSONObject bikeJson = response.getJSONObject("FoboBike").getJSONObject(bikeAirpair);
                                        final Bike bike = new Bike();
                                        bike.setBikeId(bikeAirpair);
                                        CsvLogger.appendMigrationLog("Get From Old Server and to firestore profile bikeId: " + bikeAirpair);
                                        // name, type, mode and createdOn are required. A missing
                                        // one throws out of the loop into the catch, while saves
                                        // already started for earlier bikes keep running.
                                        bike.setName(bikeJson.getString("name"));
                                        CsvLogger.appendMigrationLog("Get From Old Server and to firestore profile name: " + bikeJson.getString("name"));
                                        bike.setBikeType(bikeJson.getInt("type"));
                                        CsvLogger.appendMigrationLog("Get From Old Server and to firestore profile type: " + bikeJson.getInt("type"));
                                        bike.setMode(bikeJson.getInt("mode"));
                                        bike.setCreatedTimestamp(bikeJson.getLong("createdOn"));
                                        // The quoted 'Z' is a literal, not a zone, so the format
                                        // is set to UTC to read modifiedOn.
                                        SimpleDateFormat
                                                dateFormat = new SimpleDateFormat(
                                                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        // lastSeen defaults to createdOn. A missing or unparsable
                                        // modifiedOn is caught by the inner catch, so the bike
                                        // still migrates with that default. Date.getTime returns
                                        // milliseconds, and dividing by 1000 stores seconds.
                                        long getLastSeen = bikeJson.getLong("createdOn");
                                        try {
                                            Date date = dateFormat.parse(bikeJson.getString("modifiedOn"));
                                            getLastSeen = date.getTime() / 1000;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        bike.setLastSeenTimestamp(getLastSeen);
                                        // Fields the legacy record does not carry get fixed
                                        // values: the requesting email as owner, zero alert on, a
                                        // personal profile, not a sharee, and empty key, id, image
                                        // and sharee link.
                                        bike.setOwner(email);
                                        bike.setGetZeroAlert(true);
                                        bike.setProfileType("personal");
                                        bike.setIsSharee(false);
                                        bike.setKey("");
                                        bike.setId("");
                                        bike.setImage("");
                                        bike.setShareeLink("");
                                        // Each wheel map gets min, rec and max rounded to ten,
                                        // then putPressureRange computes the four thresholds from
                                        // the same rounded values. For example, flMin 178, flRec
                                        // 203 and flMax 247 become 180, 200 and 250, giving minL2
                                        // 170, minL3 150, maxL2 270 and maxL3 290. Every one of
                                        // the twelve limit fields is required.
                                        final Map<String, Map<String, Integer>> pressureSettingsMap = new HashMap<>();
                                        Map<String, Integer> ranges = new HashMap<>();
                                        ranges.put("min", roundToTen(bikeJson.getInt("flMin")));
                                        ranges.put("rec", roundToTen(bikeJson.getInt("flRec")));
                                        ranges.put("max", roundToTen(bikeJson.getInt("flMax")));
                                        // putPressureRange returns the map it was given, so this
                                        // reassignment keeps the same object rather than a copy.
                                        ranges = putPressureRange(roundToTen(bikeJson.getInt("flMax")), roundToTen(bikeJson.getInt("flMin")), roundToTen(bikeJson.getInt("flRec")), ranges);
                                        pressureSettingsMap.put("FL", ranges);

                                        // A new map is needed per wheel because
                                        // pressureSettingsMap holds a reference to each. Reusing
                                        // one map would leave all four wheels pointing at the last
                                        // wheel's values.
                                        ranges = new HashMap<>();
                                        ranges.put("min", roundToTen(bikeJson.getInt("frMin")));
                                        ranges.put("rec", roundToTen(bikeJson.getInt("frRec")));
                                        ranges.put("max", roundToTen(bikeJson.getInt("frMax")));
                                        ranges = putPressureRange(roundToTen(bikeJson.getInt("frMax")), roundToTen(bikeJson.getInt("frMin")), roundToTen(bikeJson.getInt("frRec")), ranges);
                                        pressureSettingsMap.put("FR", ranges);

                                        ranges = new HashMap<>();
                                        ranges.put("min", roundToTen(bikeJson.getInt("rlMin")));
                                        ranges.put("rec", roundToTen(bikeJson.getInt("rlRec")));
                                        ranges.put("max", roundToTen(bikeJson.getInt("rlMax")));
                                        ranges = putPressureRange(roundToTen(bikeJson.getInt("rlMax")), roundToTen(bikeJson.getInt("rlMin")), roundToTen(bikeJson.getInt("rlRec")), ranges);
                                        pressureSettingsMap.put("RL", ranges);

                                        ranges = new HashMap<>();
                                        ranges.put("min", roundToTen(bikeJson.getInt("rrMin")));
                                        ranges.put("rec", roundToTen(bikeJson.getInt("rrRec")));
                                        ranges.put("max", roundToTen(bikeJson.getInt("rrMax")));
                                        ranges = putPressureRange(roundToTen(bikeJson.getInt("rrMax")), roundToTen(bikeJson.getInt("rrMin")), roundToTen(bikeJson.getInt("rrRec")), ranges);
                                        pressureSettingsMap.put("RR", ranges);
                                        bike.setPressureSettings(pressureSettingsMap);

                                        // The sharee array is required. Its strings are not set on
                                        // the bike; they are posted separately with the saved
                                        // bike's key once its save succeeds.
                                        ArrayList<String> shareesList = new ArrayList();
                                        JSONArray sharees = bikeJson.getJSONArray("sharee");
                                        for (int i = 0; i < sharees.length(); i++) {
                                            shareesList.add(sharees.getString(i));
                                        }

                                        // bikeSensorsList holds plain maps embedded in the bike
                                        // document, and sensorsList maps tire position to sensor
                                        // address. The Sensor objects go into the shared sensors
                                        // list, which the save callbacks filter by bike id.
                                        final ArrayList<Map<String, Object>> bikeSensorsList = new ArrayList<>();
                                        final Map<Integer, String> sensorsList = new HashMap<>();
                                        JSONArray sensorArray = bikeJson.getJSONArray("sensor");
                                        for (int i = 0; i < sensorArray.length(); i++) {
                                            JSONObject sensorJson = sensorArray.getJSONObject(i);
                                            // Only 12-character addresses other than the literal
                                            // "FFFFFFFFFFFF" are migrated; any other value is
                                            // logged and skipped.
                                            if (!sensorJson.getString("macAddr").equals("FFFFFFFFFFFF") && sensorJson.getString("macAddr").length() == 12) {
                                                String macAddr = sensorJson.getString("macAddr");
                                                // A sensor whose address is already in
                                                // Sensor.getSensorList is skipped completely. It
                                                // does not go into bikeSensorsList, sensorsList or
                                                // sensors, so the bike document does not list it.
                                                if (!Sensor.getSensorList().containsKey(macAddr)) {
                                                    final Sensor sensor = new Sensor();
                                                    // Every field read from sensorJson with get* is
                                                    // required. A missing one throws, aborting the rest
                                                    // of this response in the catch below.
                                                    sensor.setAirpair(sensorJson.getString("tireAirpair"));
                                                    sensor.setBda(macAddr);
                                                    CsvLogger.appendMigrationLog("Get From Old Server and to firestore add sensor airpair: " + macAddr);
                                                    sensor.setBikeId(bikeAirpair);
                                                    CsvLogger.appendMigrationLog("Get From Old Server and to firestore add sensor airpair: " + bikeAirpair);
                                                    sensor.setTireId(sensorJson.getInt("tireId"));
                                                    CsvLogger.appendMigrationLog("Get From Old Server and to firestore add sensor bike tire id: " + sensorJson.getInt("tireId"));
                                                    sensor.setTirePosition(sensorJson.getInt("tirePos"));
                                                    CsvLogger.appendMigrationLog("Get From Old Server and to firestore add sensor bike tire id: " + sensorJson.getInt("tirePos"));
                                                    sensor.setFirmware(sensorJson.getString("fwVersion"));
                                                    sensor.setHardware(sensorJson.getString("hwVersion"));
                                                    sensor.setPressure(sensorJson.getInt("pressure"));
                                                    sensor.setTemperature(sensorJson.getInt("temprature"));
                                                    sensor.setBattery(sensorJson.getInt("btrReadLevel"));
                                                    sensor.setCreatedTimestamp(sensorJson.getLong("createdOn"));
                                                    sensor.setLastSeenTimestamp(sensorJson.getLong("btrReadOn"));
                                                    sensor.setMode(sensorJson.getInt("mode"));
                                                    // Every sensor from this response gets the
                                                    // response-wide SecretKey, not a per-sensor key.
                                                    sensor.setSecretKey(key);
                                                    sensor.setOwner(email);
                                                    // Defaults for values the legacy record lacks: alert
                                                    // type 4, not rotating, type "bike", and empty
                                                    // lastSync, key and id.
                                                    sensor.setAlertType(4);
                                                    sensor.setIsRotating(0);
                                                    sensor.setType("bike");
                                                    sensor.setLastSync("");
                                                    sensor.setKey("");
                                                    sensor.setId("");

                                                    // Starts at version 1; the save callback raises it
                                                    // to 2 before the sensor document is written.
                                                    sensor.setVersion(1);


                                                    // Legacy statuses 5 and 6 are both stored as 2;
                                                    // every other status is copied unchanged.
                                                    if (sensorJson.getInt("status") == 5 || sensorJson.getInt("status") == 6) {
                                                        sensor.setStatus(2);
                                                    } else {
                                                        sensor.setStatus(sensorJson.getInt("status"));
                                                    }

                                                    // The embedded copy uses the same key names as the
                                                    // hub path further down. Note the field
                                                    // lastSeenTimestamp is written under "lastSeen".
                                                    Map<String, Object> bikeSensor = new HashMap<>();
                                                    bikeSensor.put("sensorBda", macAddr);
                                                    bikeSensor.put("airpair", sensor.getAirpair());
                                                    bikeSensor.put("tireId", sensor.getTireId());
                                                    bikeSensor.put("tirePosition", sensor.getTirePosition());
                                                    bikeSensor.put("firmware", sensor.getFirmware());
                                                    bikeSensor.put("hardware", sensor.getHardware());
                                                    bikeSensor.put("pressure", sensor.getPressure());
                                                    bikeSensor.put("temperature", sensor.getTemperature());
                                                    bikeSensor.put("battery", sensor.getBattery());
                                                    bikeSensor.put("createdTimestamp", sensor.getCreatedTimestamp());
                                                    bikeSensor.put("lastSeen", sensor.getLastSeenTimestamp());
                                                    bikeSensor.put("mode", sensor.getMode());
                                                    bikeSensor.put("alertType", sensor.getAlertType());
                                                    bikeSensor.put("isRotating", sensor.getIsRotating());
                                                    bikeSensor.put("type", sensor.getType());
                                                    bikeSensor.put("status", sensor.getStatus());
                                                    bikeSensor.put("secretKey", sensor.getSecretKey());
                                                    bikeSensorsList.add(bikeSensor);
                                                    // HashMap.put means a second valid sensor with the
                                                    // same tire position replaces the first address
                                                    // here, though both stay in bikeSensorsList and
                                                    // sensors.
                                                    sensorsList.put(sensor.getTirePosition(), macAddr);
                                                    sensors.add(sensor);
                                                }else{
                                                    Log.e("MigrationHelper", "migrateFromInternet: sensor exist");
                                                }
                                            }else{
                                                Log.e("MigrationHelper", "postHubMigrationLogin: invalid sensor");

                                            }
                                        }
                                        bike.setSensors(sensorsList);
                                        bike.setBikeSensors(bikeSensorsList);
                                        // The id is added before the save so the listener list
                                        // includes it; the "bike exist" failure removes it again.
                                        bikes.add(bikeAirpair);
                                        Log.e("MigrationHelper", "migrateFromInternet: before save migrated bike document");
                                        // The save runs asynchronously and the loop does not wait,
                                        // so several bike saves can be in flight. Every callback
                                        // below reads and updates the shared counters.
                                        DocumentHelper.saveBikeDocument(
                                                bike,
                                                true,
                                                new DocumentHelper.SaveBikeListener() {
                                                    @Override
                                                    public void onResult(String key, String message) {
                                                        Log.e("MigrationHelper", "migrateFromInternet: success migrate bike " + key);
                                                        // Counted as soon as the bike save returns, before
                                                        // any sensor or sharee save starts. Sensor save
                                                        // outcomes never affect the counters or the
                                                        // listener.
                                                        savedBikeCount += 1;
                                                        final Bike cBike = Bike.getInstance(key);
                                                        // Sensor and sharee saves run only when
                                                        // Bike.getInstance returns a bike with a non-empty
                                                        // key. Otherwise the bike is still counted and
                                                        // nothing else is written for it.
                                                        if (cBike != null){
                                                            if (cBike.getKey() != null && !cBike.getKey().isEmpty()) {
                                                                if (sensors.size() > 0) {
                                                                    // sensors holds Sensor objects from every bike of
                                                                    // this response, so the bike id check picks only the
                                                                    // sensors of the bike that just saved.
                                                                    for (Sensor s : sensors) {
                                                                        if (s.getBikeId().equals(key)) {
                                                                            // Existence is checked again at save time. If the
                                                                            // address is known by then, the sensor takes that
                                                                            // record's key and id, and lastSeen becomes the
                                                                            // existing value plus one (1000 becomes 1001).
                                                                            // Otherwise it takes the saved bike's key and its
                                                                            // own lastSeen is raised by one.
                                                                            if (Sensor.getSensorList().containsKey(s.getBda())) {
                                                                                Sensor exsitingSensor = Sensor.getInstance(s.getBda());
                                                                                s.setKey(exsitingSensor.getKey());
                                                                                s.setId(exsitingSensor.getId());
                                                                                s.setLastSeenTimestamp(exsitingSensor.getLastSeenTimestamp() + 1);
                                                                            } else {
                                                                                s.setKey(cBike.getKey());
                                                                                s.setLastSeenTimestamp(s.getLastSeenTimestamp() + 1);
                                                                            }

                                                                            // Raises version from 1 to 2 on the sensor before it
                                                                            // is written.
                                                                            int version = s.getVersion();
                                                                            s.setVersion(version + 1);
                                                                            // Sensor saves are not awaited. Error and
                                                                            // no-internet outcomes hand the sensor to
                                                                            // CacheMemoryHelper.storeSensorRepost, while
                                                                            // unauthorized and success only log.
                                                                            DocumentHelper.saveSensorDocument(
                                                                                    s,
                                                                                    false,
                                                                                    new DocumentHelper.ActionCallback2() {
                                                                                        @Override
                                                                                        public void onError2(String message) {
                                                                                            Log.e("MigrationHelper", "migrateFromInternet: sensor failed 1");
                                                                                            CacheMemoryHelper.storeSensorRepost(s);
                                                                                        }

                                                                                        @Override
                                                                                        public void onUnauthorized() {
                                                                                            Log.e("MigrationHelper", "migrateFromInternet: sensor failed 2");
                                                                                        }

                                                                                        @Override
                                                                                        public void onNoInternetConnection() {
                                                                                            Log.e("MigrationHelper", "migrateFromInternet:  failed 3");
                                                                                            CacheMemoryHelper.storeSensorRepost(s);
                                                                                        }

                                                                                        @Override
                                                                                        public void onSuccess() {
                                                                                            Log.e("MigrationHelper", "migrateFromInternet: success update migrate sensor " + s.getBda());
                                                                                        }
                                                                                    }
                                                                            );
                                                                        }
                                                                    }
                                                                }
                                                                // Sharees are posted under the saved bike document's
                                                                // key, and only when the legacy record listed at
                                                                // least one.
                                                                if (shareesList.size() > 0) {
                                                                    DocumentHelper.postMigrateShareeDocument(
                                                                            cBike.getKey(),
                                                                            shareesList
                                                                    );
                                                                }
                                                            }
                                                        }

                                                        // Saves finish asynchronously, so the listener fires
                                                        // only once the loop has counted every key of
                                                        // FoboBike and every bike has been counted as saved
                                                        // here or as existing in onFailure. Without the
                                                        // first check, a save that calls back before the
                                                        // loop ends could match a partial count. If FoboBike
                                                        // is empty, no save runs and the listener is called
                                                        // after the loop instead.
                                                        if (bikeCount >= bikeDocument.length() && bikeCount == savedBikeCount) {
                                                            if (listener != null) {
                                                                listener.onMigrated(bikes, sensors);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onForbidden() {
                                                        if (errorCallback != null) {
                                                            errorCallback.onError("");
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(String message) {
                                                        // A case-insensitive "bike exist" counts the bike as
                                                        // handled and drops its id from bikes, so the
                                                        // listener receives only newly saved ids. The bike's
                                                        // sensors stay in sensors. Any other message goes to
                                                        // errorCallback and leaves the bike uncounted.
                                                        if (message.toLowerCase().contains("bike exist")){
                                                            Log.e("MigrationHelper", "migrateFromInternet: bike exist");
                                                            savedBikeCount += 1;
                                                            bikes.remove(bike.getBikeId());
                                                            // Same completion test as in onResult; in this
                                                            // branch the success entry is also written to the
                                                            // migration log.
                                                            if (bikeCount >= bikeDocument.length() && bikeCount == savedBikeCount) {
                                                                if (listener != null) {
                                                                    CsvLogger.appendMigrationLog("migration old server success");
                                                                    listener.onMigrated(bikes, sensors);
                                                                }
                                                            }
                                                        }else{
                                                            if (errorCallback != null) {
                                                                CsvLogger.appendMigrationLog("Failed in migration old server in " + message);
                                                                errorCallback.onError(message);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onNoInternetConnection() {
                                                        if (errorCallback != null) {
                                                            errorCallback.onError("");
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                    if (bikeCount == 0 && listener != null) {
                                        listener.onMigrated(bikes, sensors);
                                    }

                                } else {
                                    // Reached when isMigrated is missing or null; it is handled
                                    // like an already migrated account.
                                    FoboApplication.instance.putIntPreference(UserSession.getUserId() + "_IS_MIGRATED", 1);

                                    DialogHelper.dismissLoadingDialog();
                                    errorCallback.onError("");
                                }
                            } catch (Exception e) {
                                errorCallback.onError(e.getMessage());
                                CsvLogger.appendMigrationLog("Failed in migration old server in " + e.getMessage());
                                Log.e("MigrationHelper", "migrateFromInternet: Exception getJson onResponse");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A null message or a ConnectException message marks the account as
                            // migrated and dismisses the loading dialog. Other errors leave the
                            // flag as it was. errorCallback is called in every case.
                            if (error.getMessage() == null || (error.getMessage() != null && error.getMessage().contains("java.net.ConnectException"))) {
                                FoboApplication.instance.putIntPreference(UserSession.getUserId() + "_IS_MIGRATED", 1);
                                DialogHelper.dismissLoadingDialog();
                            }
                            errorCallback.onError(error.getMessage());
                            CsvLogger.appendMigrationLog("Failed in migration old server in " + error.getMessage());
                            Log.e("MigrationHelper", "migrateFromInternet: onErrorResponse in " + error.getMessage());
                        }
                    }, null);
        } catch (Exception e) {
            errorCallback.onError(e.getMessage());
            CsvLogger.appendMigrationLog("Failed in migration old server in " + e.getMessage());
        }
    }

    /**
     * Notifies the cloud server that migration has been completed for a user.
     *
     * @param email    user email
     * @param listener callback for success and failure handling
     */
    public static void postHubMigrated(String email, MigrationStatusListener listener) {
        Log.e("MigrationHelper", "postHubMigrated: ");
        // The request goes to the hub's /migrated endpoint with the email and project 2 in the
        // JSON body.
        String url = FoboApplication.authUrl + "/migrated";
        Log.e("MigrationHelper", "postHubMigrated: url " + url);
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("email", email);
            postDataParams.put("project", 2);

            Log.e("MigrationHelper", "postHubMigrated: postDataParams = " + postDataParams);
            // The current activity is passed to prepareContext, while the request itself is sent
            // with the application context.
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url,
                    postDataParams, new Response.Listener() {
                        @Override
                        public void onResponse(Object object) {
                            // The cast result is parsed in parseResponse, whose try block turns
                            // any JSON or runtime error into onFailure.
                            parseResponse((JSONObject) object);
                        }

                        public void parseResponse(JSONObject response) {

                            try {
                                // success is required; if it is missing, getBoolean throws and the
                                // catch calls onFailure.
                                boolean status = response.getBoolean("success");
                                Log.e("MigrationHelper", "postHubMigrated: success " + status);
                                if (status) {
                                    // listener.onSuccess runs before the refresh broadcast is
                                    // queued, so listener code runs first and receivers see the
                                    // broadcast afterward.
                                    listener.onSuccess();

                                    notifyRefresh();
                                } else {
                                    // A false success counts as success only when a message
                                    // containing "email is migrated" (case-insensitive) is
                                    // present. That path skips the refresh broadcast.
                                    if (response.has("message")) {
                                        String message = response.getString("message");

                                        if (message.toLowerCase().contains("email is migrated")) {
                                            Log.e("MigrationHelper", "postHubMigrated: email is already migrated");
                                            CsvLogger.appendMigrationLog("email is already migrated");
                                            listener.onSuccess();
                                        } else {
                                            listener.onFailure();
                                        }
                                    } else {
                                        listener.onFailure();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("MigrationHelper", "postHubMigrated On Catch Error, message: " + e.getMessage());

                                FoboApplication.instance.getString(R.string.something_went_wrong);
                                listener.onFailure();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("MigrationHelper", "postHubMigrated: onErrorResponse: ");
                            // Volley leaves networkResponse null when no HTTP response arrived,
                            // for example on a connection failure, and that case goes straight to
                            // onFailure.
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {


                                int statusCode = response.statusCode;
                                String data = "";
                                try {
                                    // The body is decoded with the charset from the response
                                    // headers, defaulting to utf-8, and must be JSON. A non-JSON
                                    // body throws and ends in onFailure.
                                    data = new String(response.data, HttpHeaderParser.parseCharset(
                                            response.headers, "utf-8"));
                                    Log.e("MigrationHelper", "postHubMigrated: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + data);


                                    JSONObject jsonError = new JSONObject(data);

                                    if (jsonError.has("message")) {
                                        String message = jsonError.getString("message");

                                        // The same "email is migrated" text counts as success when
                                        // it comes back in an HTTP error body. As with the
                                        // success-body case, no refresh broadcast is sent here.
                                        if (message.toLowerCase().contains("email is migrated")) {
                                            Log.e("MigrationHelper", "postHubMigrated: email is already migrated");
                                            CsvLogger.appendMigrationLog("email is already migrated");
                                            listener.onSuccess();
                                        } else {
                                            listener.onFailure();
                                        }
                                    } else {
                                        listener.onFailure();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    listener.onFailure();
                                }
                            } else {
                                listener.onFailure();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MigrationHelper", "postHubMigrated: Exception e " + e.getMessage());
            listener.onFailure();
        }
    }

    /**
     * Logs into the new cloud migration service to fetch migrated data.
     *
     * @param email    user email
     * @param listener callback for success and failure handling
     */
    public static void postHubMigrationLogin(String email, MigrationStatusListener listener) {
        Log.e("MigrationHelper", "postHubMigrationLogin");
        CsvLogger.appendMigrationLog("Beginning with Migration");
        // The hub's /migration-login endpoint returns the token and the vehicle list that the
        // parse below turns into queued migration posts.
        String url = FoboApplication.authUrl + "/migration-login";
        Log.e("MigrationHelper", "Url " + url);
        try {
            // Fixed body fields: appleLogin 0, project 2 and created 0, plus the email and a
            // device description under "key".
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("email", email);
            postDataParams.put("appleLogin", 0);
            postDataParams.put("project", 2);
            postDataParams.put("created", 0);

            String androidVersion;
            // When the build codename equals "Baklava" the version string "16" is sent; otherwise
            // Build.VERSION.RELEASE is sent as is.
            if (Objects.equals(Build.VERSION.CODENAME, "Baklava")) {
                androidVersion = "16";
            } else {
                androidVersion = Build.VERSION.RELEASE;
            }

            // Manufacturer and model are sent upper-cased; os is always "Android".
            JSONObject key = new JSONObject();
            key.put("manufacturer", Build.MANUFACTURER.toUpperCase());
            key.put("os", "Android");
            key.put("model", Build.MODEL.toUpperCase());
            key.put("os_version", androidVersion);

            postDataParams.put("key", key);

            Log.e("MigrationHelper", "postHubMigrationLogin: postDataParams = " + postDataParams);
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url,
                    postDataParams, new Response.Listener() {
                        @Override
                        public void onResponse(Object object) {
                            // parseLoginResponse's catch resets the hub flag and calls onFailure,
                            // so a parse error can be retried.
                            parseLoginResponse((JSONObject) object);
                        }

                        public void parseLoginResponse(JSONObject response) {
                            try {
                                // success is required. A false value fails without touching the
                                // hub flag; a missing one throws into the catch, which resets the
                                // flag.
                                boolean status = response.getBoolean("success");
                                Log.e("MigrationHelper", "postHubMigrationLogin: success " + status);
                                if (status) {
                                    CsvLogger.appendMigrationLog("Success Complete Retreat Data Process");
                                    // Per-user key is the user id plus "_IS_MIGRATED_HUB". Parsing
                                    // runs only while it is 0; once it is 1, a successful login
                                    // reply ends in onFailure instead.
                                    if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 0) == 0) {
                                        // The hub flag is set before any field of the response is
                                        // read. If a later read or parse throws, the catch reports
                                        // a failure and clears the flag again, so a later call
                                        // parses again.
                                        FoboApplication.instance.putIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 1);

                                        // token and email are required. The email read here only
                                        // goes to the log and hides the method parameter of the
                                        // same name.
                                        final String token = response.getString("token");
                                        String email = response.getString("email");

                                        // The four wheel keys, in the order used when reading both
                                        // hasAlert and pressureSettings.
                                        String[] wheels = {"FR", "RR", "RL", "FL"};
                                        String userKey = "";

                                        // The pending-request flag on FoboMainActivity is raised
                                        // only when no user session is logged in.
                                        if (!UserSession.isLoggedIn()) {
                                            FoboMainActivity.hasPendingRequest = true;
                                        }
                                        // The token is stored before any vehicle is read. The
                                        // catch only resets the hub flag, so a token stored here
                                        // stays if parsing fails later.
                                        FoboApplication.instance.putStringPreference("APP_TOKEN", token);

                                        final JSONArray bikeDocument;
                                        // An absent or empty vehicle_list gives an empty array, so
                                        // no bike is parsed and onSuccess is still called. A
                                        // non-empty one must contain both "secret" and "details".
                                        if (response.has("vehicle_list")) {
                                            JSONObject vehicle_list = response.getJSONObject("vehicle_list");

                                            if (vehicle_list.length() > 0) {
                                                // userKey is shared by every bike in the response
                                                // and is the fallback secret for sensors without
                                                // their own.
                                                userKey = vehicle_list.getString("secret");

                                                Log.e("MigrationHelper", "postHubMigrationLogin: email = " + email);
                                                bikeDocument = vehicle_list.getJSONArray("details");
                                            } else {
                                                CsvLogger.appendMigrationLog("migrated profile no bike profile");
                                                Log.e("MigrationHelper", "postHubMigrationLogin: no bikes");
                                                bikeDocument = new JSONArray();
                                            }
                                        } else {
                                            CsvLogger.appendMigrationLog("migrated profile no bike profile");
                                            Log.e("MigrationHelper", "postHubMigrationLogin: no bikes");
                                            bikeDocument = new JSONArray();
                                        }
                                        // Service record ids run 1, 2, 3 and so on across every
                                        // bike of this response, not restarting per bike.
                                        int serviceRecordID = 0;
                                        for (int i = 0; i < bikeDocument.length(); i++) {
                                            JSONObject vehicle = bikeDocument.getJSONObject(i);
                                            final Bike bike = new Bike();

                                            String bikeId = vehicle.getString("bike");
                                            String bike_name = vehicle.getString("name");
                                            Log.e("MigrationHelper", "postHubMigrationLogin: bikeId = " + bikeId);

                                            // A bike id already in Bike.getBikeList is skipped
                                            // entirely, including its services and sensors.
                                            if (!Bike.getBikeList().containsKey(bikeId)) {
                                                CsvLogger.appendMigrationLog("migrated profile bikeId: " + bikeId);
                                                CsvLogger.appendMigrationLog("migrated profile bikeName: " + bike_name);
                                                bike.setBikeId(bikeId);
                                                bike.setName(bike_name);
                                                bike.setKey("");

                                                bike.setBikeType(vehicle.getInt("bikeType"));
                                                CsvLogger.appendMigrationLog("migrated profile bikeType: " + vehicle.getInt("bikeType"));
                                                bike.setMode(vehicle.getInt("mode"));
                                                bike.setOwner(vehicle.getString("owner"));
                                                bike.setGetZeroAlert(vehicle.getBoolean("getZeroAlert"));
                                                CsvLogger.appendMigrationLog("migrated profile zeroAlert: " + vehicle.getBoolean("getZeroAlert"));
                                                // A missing or null createdTimestamp becomes the
                                                // current time in seconds. A missing
                                                // updatedTimestamp falls back to the created value,
                                                // so lastSeen is never left unset.
                                                if (vehicle.has("createdTimestamp") && !vehicle.isNull("createdTimestamp")) {
                                                    bike.setCreatedTimestamp(vehicle.getLong("createdTimestamp"));
                                                } else {
                                                    bike.setCreatedTimestamp(new Date().getTime() / 1000);
                                                }
                                                if (vehicle.has("updatedTimestamp") && !vehicle.isNull("updatedTimestamp")) {
                                                    bike.setLastSeenTimestamp(vehicle.getLong("updatedTimestamp"));
                                                } else {
                                                    bike.setLastSeenTimestamp(bike.getCreatedTimestamp());
                                                }
                                                bike.setProfileType("personal");
                                                bike.setIsSharee(false);

                                                bike.setId("");
                                                bike.setImage("");
                                                bike.setShareeLink("");

                                                // Only wheels present and non-null in hasAlert get
                                                // an entry. Sensors look up their alert type here by
                                                // tire position label, defaulting to 4.
                                                Map<String, Integer> hasAlertMap = new HashMap<>();
                                                if (!vehicle.isNull("hasAlert")) {
                                                    JSONObject hasAlert = vehicle.getJSONObject("hasAlert");

                                                    for (int j = 0; j < 4; j++) {
                                                        String wheel = wheels[j];
                                                        if (hasAlert.has(wheel) && !hasAlert.isNull(wheel)) {
                                                            hasAlertMap.put(wheel, hasAlert.getInt(wheel));
                                                        }
                                                    }
                                                }

                                                // Make, model and year are reset to empty and zero
                                                // first, so a bike without details still has defined
                                                // values.
                                                bike.setVehicleMake("");
                                                bike.setVehicleModel("");
                                                bike.setVehicleYear(0);

                                                // getString returns the string form of any value, so
                                                // a JSON object passes the emptiness test.
                                                // getJSONObject then requires an object and throws
                                                // for a plain string.
                                                if (!vehicle.isNull("details") && !vehicle.getString("details").isEmpty()) {
                                                    JSONObject bikeDetails = vehicle.getJSONObject("details");
                                                    if (bikeDetails.has("vehicleMake") && !bikeDetails.isNull("vehicleMake")) {
                                                        bike.setVehicleMake(bikeDetails.getString("vehicleMake"));
                                                        CsvLogger.appendMigrationLog("migrated profile Vehicle Make: " + bikeDetails.getString("vehicleMake"));
                                                    }
                                                    if (bikeDetails.has("vehicleModel") && !bikeDetails.isNull("vehicleModel")) {
                                                        bike.setVehicleModel(bikeDetails.getString("vehicleModel"));
                                                        CsvLogger.appendMigrationLog("migrated profile Vehicle Model: " + bikeDetails.getString("vehicleModel"));
                                                    }
                                                    if (bikeDetails.has("vehicleYear") && !bikeDetails.isNull("vehicleYear")) {
                                                        bike.setVehicleYear(bikeDetails.getInt("vehicleYear"));
                                                        CsvLogger.appendMigrationLog("migrated profile Vehicle Year: " + bikeDetails.getString("vehicleYear"));
                                                    }
                                                    Log.e("MigrationHelper", "postHubMigrationLogin: before check details");
                                                    // Each entry of the nested details array becomes one
                                                    // Service. All five fields are required, and a
                                                    // missing one aborts the response into the catch.
                                                    if (bikeDetails.has("details") && !bikeDetails.isNull("details")) {
                                                        final JSONArray serviceList = bikeDetails.getJSONArray("details");
                                                        for (int j = 0; j < serviceList.length(); j++) {
                                                            JSONObject detailsJson = serviceList.getJSONObject(j);
                                                            final Service service = new Service();

                                                            serviceRecordID++;
                                                            service.setRecordId(serviceRecordID);
                                                            // The service item comes from "description" and the
                                                            // service description from "brand".
                                                            service.setItem(detailsJson.getString("description"));
                                                            service.setDescription(detailsJson.getString("brand"));
                                                            service.setBikeId(bikeId);
                                                            service.setBikeName(bike_name);
                                                            service.setNextService(detailsJson.getLong("dueForMaintenance"));
                                                            service.setLastService(detailsJson.getLong("lastMaintained"));
                                                            service.setAlertBefore(detailsJson.getLong("alert"));

                                                            // Each service is queued as soon as it is built.
                                                            // Services queued before a later parse error stay
                                                            // queued, because the catch does not remove them.
                                                            CacheMemoryHelper.storeServiceMigratePost(service);

                                                            CsvLogger.appendMigrationLog("migrated profile service item: " + detailsJson.getString("description"));
                                                            CsvLogger.appendMigrationLog("migrated profile service description: " + detailsJson.getString("brand"));
                                                            CsvLogger.appendMigrationLog("migrated profile service next service: " + detailsJson.getString("dueForMaintenance"));
                                                            CsvLogger.appendMigrationLog("migrated profile service last service: " + detailsJson.getString("lastMaintained"));
                                                        }
                                                    }
                                                }

                                                // The map is attached before it is filled. Because
                                                // the bike holds the same reference, puts in the
                                                // loop below are visible through the bike. When
                                                // pressureSettings is null, the bike keeps this
                                                // empty map.
                                                final Map<String, Map<String, Integer>> pressureSettingsMap = new HashMap<>();

                                                bike.setPressureSettings(pressureSettingsMap);

                                                if (!vehicle.isNull("pressureSettings")) {
                                                    JSONObject pressureSettings = vehicle.getJSONObject("pressureSettings");
                                                    for (int j = 0; j < 4; j++) {
                                                        String wheel = wheels[j];
                                                        Map<String, Integer> temp = new HashMap<>();
                                                        // isNull is also true for a missing wheel, so a
                                                        // wheel that is absent or null gets all seven values
                                                        // set to zero.
                                                        if (pressureSettings.isNull(wheel)) {
                                                            temp.put("max", 0);
                                                            temp.put("min", 0);
                                                            temp.put("rec", 0);


                                                            temp.put("minL2", 0);
                                                            temp.put("minL3", 0);
                                                            temp.put("maxL2", 0);
                                                            temp.put("maxL3", 0);
                                                        } else {

                                                            JSONObject temp_json = pressureSettings.getJSONObject(wheel);

                                                            // Each value defaults to 0 when missing or null, and
                                                            // the branch below treats 0 as not set.
                                                            int minBikeRange = 0, maxBikeRange = 0, recommendedBikeRange = 0, minL2BikeRange = 0, minl3BikeRange = 0, maxL2BikeRange = 0, maxl3BikeRange = 0;
                                                            if (temp_json.has("min") && !temp_json.isNull("min")) {
                                                                minBikeRange = temp_json.getInt("min");
                                                            }
                                                            if (temp_json.has("max") && !temp_json.isNull("max")) {
                                                                maxBikeRange = temp_json.getInt("max");
                                                            }
                                                            if (temp_json.has("rec") && !temp_json.isNull("rec")) {
                                                                recommendedBikeRange = temp_json.getInt("rec");
                                                            }
                                                            if (temp_json.has("minL2") && !temp_json.isNull("minL2")) {
                                                                minL2BikeRange = temp_json.getInt("minL2");
                                                            }
                                                            if (temp_json.has("minL3") && !temp_json.isNull("minL3")) {
                                                                minl3BikeRange = temp_json.getInt("minL3");
                                                            }
                                                            if (temp_json.has("maxL2") && !temp_json.isNull("maxL2")) {
                                                                maxL2BikeRange = temp_json.getInt("maxL2");
                                                            }
                                                            if (temp_json.has("maxL3") && !temp_json.isNull("maxL3")) {
                                                                maxl3BikeRange = temp_json.getInt("maxL3");
                                                            }

                                                            // When min, max and rec are all nonzero and all four
                                                            // levels are zero, the levels are computed by
                                                            // putPressureRange without rounding to ten. For
                                                            // example, min 180, max 250 and rec 200 give 170,
                                                            // 150, 270 and 290. Any other mix is stored exactly
                                                            // as received, zeros included.
                                                            if (minBikeRange != 0 && maxBikeRange != 0 && recommendedBikeRange != 0 && minL2BikeRange == 0 && minl3BikeRange == 0 && maxL2BikeRange == 0 && maxl3BikeRange == 0) {
                                                                temp.put("min", minBikeRange);
                                                                temp.put("max", maxBikeRange);
                                                                temp.put("rec", recommendedBikeRange);
                                                                temp = putPressureRange(maxBikeRange, minBikeRange, recommendedBikeRange, temp);
                                                            } else {
                                                                temp.put("min", minBikeRange);
                                                                temp.put("max", maxBikeRange);
                                                                temp.put("rec", recommendedBikeRange);
                                                                temp.put("minL2", minL2BikeRange);
                                                                temp.put("minL3", minl3BikeRange);
                                                                temp.put("maxL2", maxL2BikeRange);
                                                                temp.put("maxL3", maxl3BikeRange);
                                                            }
                                                        }
                                                        pressureSettingsMap.put(wheel, temp);
                                                        bike.setPressureSettings(pressureSettingsMap);
                                                    }
                                                }

                                                // The hub path sets sharees directly on the bike;
                                                // each entry is taken in its toString form.
                                                final ArrayList<String> shareesList = new ArrayList();
                                                if (!vehicle.isNull("sharees")) {
                                                    JSONArray sharees = vehicle.getJSONArray("sharees");
                                                    for (int j = 0; j < sharees.length(); j++) {
                                                        shareesList.add(sharees.get(j).toString());
                                                        CsvLogger.appendMigrationLog("migrated profile add sharees: " + sharees.get(j).toString());
                                                    }
                                                }
                                                bike.setSharees(shareesList);

                                                final ArrayList<Map<String, Object>> bikeSensorsList = new ArrayList();
                                                final Map<Integer, String> sensorList = new HashMap<>();

                                                // An empty sensor map is the default. The map and
                                                // bikeSensors are replaced only when the sensor
                                                // array is non-null and non-empty.
                                                bike.setSensors(new HashMap<>());

                                                if (!vehicle.isNull("sensor")) {
                                                    Log.e("MigrationHelper", "postHubMigrationLogin: sensor not null");
                                                    if (vehicle.getJSONArray("sensor").length() > 0) {
                                                        JSONArray vehicleSensors = vehicle.getJSONArray("sensor");
                                                        for (int j = 0; j < vehicleSensors.length(); j++) {
                                                            JSONObject sensors = vehicleSensors.getJSONObject(j);

                                                            // Same address rule as the legacy path: 12
                                                            // characters and not the literal "FFFFFFFFFFFF";
                                                            // anything else is logged and skipped.
                                                            if (!sensors.getString("bda").equals("FFFFFFFFFFFF") && sensors.getString("bda").length() == 12) {
                                                                String sensorBDA = sensors.getString("bda");
                                                                // Sensors already in Sensor.getSensorList are
                                                                // skipped and leave no entry on this bike.
                                                                if (!Sensor.getSensorList().containsKey(sensorBDA)) {
                                                                    // pressure, battery, temperature, bikeId, owner,
                                                                    // mode, status, tireId, tirePosition, type and
                                                                    // createdTimestamp are all required. The two
                                                                    // timestamps come as strings and go through
                                                                    // Long.parseLong.
                                                                    int sensorPressure = sensors.getInt("pressure");
                                                                    int sensorBattery = sensors.getInt("battery");
                                                                    int sensorTemperature = sensors.getInt("temperature");
                                                                    // The timestamps are read as strings and parsed. A
                                                                    // non-numeric value throws, which ends the whole
                                                                    // response in onFailure, which clears the hub flag
                                                                    // again.
                                                                    long sensorLastSeen = Long.parseLong(sensors.getString("lastSeenTimestamp"));
                                                                    final Sensor sensor = new Sensor();

                                                                    sensor.setBda(sensorBDA);
                                                                    CsvLogger.appendMigrationLog("migrated profile add sensor bda: " + sensorBDA);
                                                                    sensor.setBikeId(sensors.getString("bikeId"));
                                                                    sensor.setOwner(sensors.getString("owner"));
                                                                    sensor.setMode(sensors.getInt("mode"));
                                                                    sensor.setPressure(sensorPressure);
                                                                    sensor.setStatus(sensors.getInt("status"));
                                                                    sensor.setTemperature(sensorTemperature);
                                                                    sensor.setTireId(sensors.getInt("tireId"));
                                                                    CsvLogger.appendMigrationLog("migrated profile add sensor tire id: " + sensors.getInt("tireId"));
                                                                    sensor.setTirePosition(sensors.getInt("tirePosition"));
                                                                    CsvLogger.appendMigrationLog("migrated profile add sensor tire position: " + sensors.getInt("tirePosition"));
                                                                    sensor.setType(sensors.getString("type"));
                                                                    CsvLogger.appendMigrationLog("migrated profile add sensor type: " + sensors.getString("type"));
                                                                    sensor.setBattery(sensorBattery);
                                                                    sensor.setCreatedTimestamp(Long.parseLong(sensors.getString("createdTimestamp")));
                                                                    sensor.setLastSeenTimestamp(sensorLastSeen);
                                                                    sensor.setLastSync("");
                                                                    sensor.setKey("");
                                                                    sensor.setId("");
                                                                    sensor.setVersion(1);
                                                                    // isRotating is optional and defaults to 0.
                                                                    if (sensors.has("isRotating") && !sensors.isNull("isRotating")) {
                                                                        sensor.setIsRotating(sensors.getInt("isRotating"));
                                                                    } else {
                                                                        sensor.setIsRotating(0);
                                                                    }
                                                                    // The sensor's own secret is used when present.
                                                                    // Otherwise the key chosen below applies.
                                                                    if (sensors.has("secret") && !sensors.isNull("secret")) {
                                                                        sensor.setSecretKey(sensors.getString("secret"));
                                                                    } else {
                                                                        sensor.setSecretKey("");
                                                                    }

                                                                    // Key choice for a sensor without its own secret:
                                                                    // type "midget" gets a fixed 16-character literal.
                                                                    // Other types get the vehicle list secret when
                                                                    // non-empty, and a fixed literal otherwise.
                                                                    if (sensor.getSecretKey().isEmpty()) {
                                                                        if (sensor.getType().equals("midget")) {
                                                                            sensor.setSecretKey("0000000000000000");
                                                                        } else {
                                                                            if (!userKey.isEmpty()) {
                                                                                sensor.setSecretKey(userKey);
                                                                            } else {
                                                                                sensor.setSecretKey("PLACEHOLDER_KEY_");
                                                                            }
                                                                        }
                                                                    }

                                                                    // isNull is also true for absent keys, so a missing
                                                                    // airpair, firmware or hardware becomes an empty
                                                                    // string rather than throwing.
                                                                    if (!sensors.isNull("airpair")) {
                                                                        sensor.setAirpair(sensors.getString("airpair"));
                                                                        CsvLogger.appendMigrationLog("migrated profile add sensor airpair: " + sensors.getString("airpair"));
                                                                    } else {
                                                                        sensor.setAirpair("");
                                                                    }
                                                                    if (!sensors.isNull("firmware")) {
                                                                        sensor.setFirmware(sensors.getString("firmware"));
                                                                    } else {
                                                                        sensor.setFirmware("");

                                                                    }
                                                                    if (!sensors.isNull("hardware")) {
                                                                        sensor.setHardware(sensors.getString("hardware"));
                                                                    } else {
                                                                        sensor.setHardware("");
                                                                    }

                                                                    // The alert type comes from hasAlertMap under the
                                                                    // label Sensor.getTirePositionLabel gives for this
                                                                    // position; 4 is used when no entry matches.
                                                                    String tire_position = Sensor.getTirePositionLabel(sensor.getTirePosition());
                                                                    if (hasAlertMap.containsKey(tire_position)) {
                                                                        sensor.setAlertType(hasAlertMap.get(tire_position));
                                                                    } else {
                                                                        sensor.setAlertType(4);
                                                                    }
                                                                    // A second sensor at the same tire position replaces
                                                                    // the address stored for the first.
                                                                    sensorList.put(sensor.getTirePosition(), sensorBDA);

                                                                    // Each sensor is queued individually, before the
                                                                    // bike that lists it is queued.
                                                                    CacheMemoryHelper.storeSensorMigratePost(sensor);

                                                                    // Embedded copy with the same key layout as the
                                                                    // legacy path, including lastSeenTimestamp written
                                                                    // under "lastSeen".
                                                                    Map<String, Object> bikeSensor = new HashMap<>();
                                                                    bikeSensor.put("sensorBda", sensorBDA);
                                                                    bikeSensor.put("airpair", sensor.getAirpair());
                                                                    bikeSensor.put("tireId", sensor.getTireId());
                                                                    bikeSensor.put("tirePosition", sensor.getTirePosition());
                                                                    bikeSensor.put("firmware", sensor.getFirmware());
                                                                    bikeSensor.put("hardware", sensor.getHardware());
                                                                    bikeSensor.put("pressure", sensor.getPressure());
                                                                    bikeSensor.put("temperature", sensor.getTemperature());
                                                                    bikeSensor.put("battery", sensor.getBattery());
                                                                    bikeSensor.put("createdTimestamp", sensor.getCreatedTimestamp());
                                                                    bikeSensor.put("lastSeen", sensor.getLastSeenTimestamp());
                                                                    bikeSensor.put("mode", sensor.getMode());
                                                                    bikeSensor.put("alertType", sensor.getAlertType());
                                                                    bikeSensor.put("isRotating", sensor.getIsRotating());
                                                                    bikeSensor.put("type", sensor.getType());
                                                                    bikeSensor.put("status", sensor.getStatus());
                                                                    bikeSensor.put("secretKey", sensor.getSecretKey());
                                                                    bikeSensorsList.add(bikeSensor);
                                                                    Log.e("MigrationHelper", "postHubMigrationLogin: end sensor " + sensorBDA);
                                                                } else {
                                                                    Log.e("MigrationHelper", "postHubMigrationLogin: sensor exist");
                                                                }
                                                            } else {
                                                                Log.e("MigrationHelper", "postHubMigrationLogin: invalid sensor");
                                                            }
                                                        }
                                                        bike.setSensors(sensorList);
                                                        bike.setBikeSensors(bikeSensorsList);
                                                    }
                                                }
                                                Log.e("MigrationHelper", "postHubMigrationLogin: onResponse: end get sensors");
                                                // The bike is queued after all its services and
                                                // sensors, with the sensor map and embedded list
                                                // attached.
                                                CacheMemoryHelper.storeBikeMigratePost(bike);
                                                Log.e("MigrationHelper", "postHubMigrationLogin: " + bike.getBikeId() + " end");

                                            } else {
                                                Log.e("MigrationHelper", "postHubMigrationLogin: bike exist");
                                            }
                                        }
                                        CsvLogger.appendMigrationLog("migrated profile sucess");
                                        // onSuccess runs once, after every vehicle is processed.
                                        // Unlike postHubMigrated, this method sends no refresh
                                        // broadcast.
                                        listener.onSuccess();
                                    } else {
                                        CsvLogger.appendMigrationLog("Migration Process fail since has been migrated before");
                                        listener.onFailure();
                                    }
                                } else {
                                    CsvLogger.appendMigrationLog("Migration Process fail in not success");
                                    listener.onFailure();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                CsvLogger.appendMigrationLog("Migration Process fail in " + e.getMessage());
                                Log.e("MigrationHelper", "postHubMigrationLogin On Catch Error, message: " + e.getMessage());
                                FoboApplication.instance.getString(R.string.something_went_wrong);
                                // Clearing the hub flag lets the next login reply be parsed again.
                                // Items already queued in CacheMemoryHelper during this parse stay
                                // queued.
                                FoboApplication.instance.putIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 0);
                                listener.onFailure();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("MigrationHelper", "postHubMigrationLogin: onErrorResponse: ");
                            // The error body or missing response only goes to the logs. onFailure
                            // always follows, and the hub flag is not touched on this path.
                            NetworkResponse response = error.networkResponse;
                            if (response != null) {
                                int statusCode = response.statusCode;
                                String data = "";
                                try {
                                    data = new String(response.data, HttpHeaderParser.parseCharset(
                                            response.headers, "utf-8"));

                                    CsvLogger.appendMigrationLog("Migration Process fail in " + data);
                                    Log.e("MigrationHelper", "postHubMigrationLogin: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + data);

                                } catch (Exception e) {
                                    CsvLogger.appendMigrationLog("Migration Process fail in " + e.getMessage());

                                    e.printStackTrace();
                                }
                            } else {
                                CsvLogger.appendMigrationLog("Migration Process fail in no internet connection");

                            }
                            listener.onFailure();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MigrationHelper", "postHubMigrationLogin: Exception e " + e.getMessage());
            CsvLogger.appendMigrationLog("Migration Process fail in " + e.getMessage());

            listener.onFailure();
        }
    }

    /**
     * Success callback for postMigratedStatus, called only when the legacy server replies with
     * "migration done".
     */
    public interface SuccessCallback {
        void onSuccess();
    }

    /**
     * Reports the migrated status to the old server.
     *
     * @param context         android context
     * @param bike_id         value sent as both "from" and "to"
     * @param successCallback success callback
     * @param errorCallback   error callback
     */
    public static void postMigratedStatus(Context context, String bike_id, SuccessCallback successCallback, ErrorCallback errorCallback) {


        // A JSONException while filling the body is only printed; the request is still sent with
        // whatever fields were added.
        JSONObject postDataParams = new JSONObject();
        try {
            postDataParams.put("from", bike_id);
            postDataParams.put("to", bike_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("MigrationHelper", "postMigratedStatus: postDataParams = " + postDataParams);
        // Sent to the legacy /bikeMigrated endpoint with the given context, with bike_id in both
        // the "from" and "to" fields.
        VolleyRequestHelper.sendPostRequest(context, FoboApplication.legacyUrl + "/bikeMigrated",
                postDataParams, new Response.Listener() {
                    @Override
                    public void onResponse(Object object) {
                        parseStatusResponse((JSONObject) object);
                    }

                    // Only exact string matches on "done" and "err" are recognised; any other body
                    // ends in errorCallback with "unknown response".
                    public void parseStatusResponse(JSONObject response) {
                        try {
                            if (response != null) {
                                Log.e("MigrationHelper", "postMigratedStatus: return = " + response.toString());
                                // A missing "done" or "err" falls through to the next branch.
                                if (response.has("done") && response.getString("done").equals("migration done")) {
                                    Log.e("MigrationHelper", "postMigratedStatus: migration done");
                                    successCallback.onSuccess();
                                } else if (response.has("err") && response.getString("err").equals("Email Not Found")) {
                                    Log.e("MigrationHelper", "postMigratedStatus: migration not done due to email not found");
                                    errorCallback.onError("err: Email Not Found");
                                } else {
                                    Log.e("MigrationHelper", "postMigratedStatus: unknown response");
                                    errorCallback.onError("unknown response");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("MigrationHelper", "postMigratedStatus: JSONException: ");
                            errorCallback.onError("JSONException: ");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("MigrationHelper", "postMigratedStatus: onErrorResponse: " + error.getMessage());
                        NetworkResponse response = error.networkResponse;
                        // With an HTTP response, the decoded body is passed on after
                        // "onErrorResponse: ". Without one, Volley's error message is passed
                        // instead, which appears as "null" when absent.
                        if (response != null) {
                            int statusCode = response.statusCode;
                            String data;
                            try {
                                data = new String(response.data, HttpHeaderParser.parseCharset(
                                        response.headers, "utf-8"));
                                Log.e("MigrationHelper", "postMigratedStatus: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + data);
                                errorCallback.onError("onErrorResponse: " + data);
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorCallback.onError("onErrorResponse: " + e.getMessage());
                            }
                        } else {
                            errorCallback.onError("onErrorResponse: " + error.getMessage());
                        }
                    }
                });
    }
}
