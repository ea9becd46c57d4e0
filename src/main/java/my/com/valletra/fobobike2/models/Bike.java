/*
 * Holds a bike's profile (owner, sharees, sensors, pressure settings, vehicle details) together
 * with a static cache of bikes keyed by bike key. Callers read and create entries through
 * getInstance, which falls back to CacheMemoryHelper and then to an empty Bike. Deleting a bike or
 * logging out also changes Bluetooth scan state. A second static map links numeric bike types to
 * "fobo_"/"aeon_" type codes, but it is filled only by the constructor, so the type-code
 * conversions work only after at least one Bike has been constructed.
 */
package my.com.valletra.fobobike2.models;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.CrashLogReporter;

public class Bike {
    /**
     * Prefixes shared by every type code below, such as "fobo_1" or "aeon_3".
     */
    public static final String BRAND_FOBO = "fobo_";
    public static final String BRAND_AEON = "aeon_";

    public static final String BIKE_MOTORBIKE = "fobo_1";
    public static final String BIKE_BICYCLE = "fobo_2";
    public static final String BIKE_TRIKE = "fobo_3";
    public static final String BIKE_REVERSED_TRIKE = "fobo_4";
    public static final String BIKE_REVERSED_TRIKE_AIRSHOCK = "fobo_6";
    public static final String BIKE_BIKE_AIRSHOCK = "fobo_5";
    public static final String BIKE_BIKE_LEFTSIDE = "fobo_7";
    public static final String BIKE_BIKE_RIGHTSIDE = "fobo_8";
    public static final String BIKE_QUAD = "fobo_9";
    public static final String BIKE_SINGLE_AXLE = "fobo_10";
    public static final String BIKE_DOUBLE_AXLE = "fobo_11";
    public static final String BIKE_UNI =  "fobo_12";
    public static final String BIKE_AIRBAG_SUSP = "fobo_13";

    public static final String BIKE_COIN125 = "aeon_1";
    public static final String BIKE_300E = "aeon_2";
    public static final String BIKE_ES150 = "aeon_3";
    public static final String BIKE_MY150 = "aeon_4";
    public static final String BIKE_OZS150 = "aeon_5";
    public static final String BIKE_3D350 = "aeon_6";

    /**
     * Process-wide cache shared by all static helpers here; deleteBike, logout and setBikeList all
     * replace or change its contents.
     */
    private static HashMap<String,Bike> bikeList = new HashMap<>();
    /**
     * Maps numeric bike types to type codes; it starts empty and the constructor puts in all 19
     * entries, 1 to 19.
     */
    private static HashMap<Integer, String> bikeMap = new HashMap<>();
    private String bikeId;
    private ArrayList<Map<String, Object>> bikeSensors;
    private int bikeType;
    private long createdTimestamp;
    private String image;
    private String key;
    private long lastSeenTimestamp;
    private String name;
    private String owner;
    private Map<String, Map<String, Integer>> pressureSettings;
    /**
     * Keyed by Integer, while deleteBike looks entries up using Sensor.getTirePositionLabel(i) as
     * the key.
     */
    private Map<Integer, String> sensors;
    private ArrayList<String> sharees;
    private boolean isSharee;
    private int vehicleYear;
    private String vehicleMake;
    private String vehicleModel;
    private int version;
    private String shareeLink;
    private int mode;
    private boolean getZeroAlert;
    private String lastSync;
    private String profileType;
    private boolean isMigrated;
    private String id;


    public interface GetInstanceCallback {
        void onGetInstance(boolean isProceedGallery, boolean isCameraGranted);
    }

    /**
     * Only types 1, 2 and 12 to 16 are remapped; every other type returns the position unchanged.
     * Without specialAxle, positions 1 and 2 become 3 and positions 3 and 4 become 4. With
     * specialAxle, 3 becomes 2 and 4 becomes 3. For example, type 12, position 2, specialAxle
     * false gives 3; the same call with specialAxle true keeps 2.
     */
    public static int convertPositionByType(int type, int position, boolean specialAxle){
        int result = position;

        if(!specialAxle){
            if(type == 1 || type == 2 || type == 12 || type == 13 || type == 14 || type == 15 || type == 16){
                switch (position){
                    case 1:
                    case 2:
                        result = 3;
                        break;

                    case 3:
                    case 4:
                        result = 4;
                        break;
                }
            }
        }
        else{
            if(type == 1 || type == 2 || type == 12 || type == 13 || type == 14 || type == 15 || type == 16){
                switch (position){
                    case 3:
                        result = 2;
                        break;
                    case 4:
                        result = 3;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Drops the bike from the cached list. If it has a sensor map, first collects the sensor IDs at
     * tire positions 1 to 4, updates the scan filters with them, and restarts continuous scanning.
     */
    public static void deleteBike(final String bikeKey) {
        final String TAG = "Delete Bike";
        if((bikeList.get(bikeKey) != null) && (bikeList.get(bikeKey).getSensors() != null)) {
            List<String> sensorFilter = new ArrayList<>();

            for(int i = 1; i <= 4; i++){
                if(bikeList.get(bikeKey).getSensors().get(Sensor.getTirePositionLabel(i)) != null){
                    sensorFilter.add(bikeList.get(bikeKey).getSensors().get(Sensor.getTirePositionLabel(i)));
                }
            }

            BluetoothHelper.updateSensorFilters(sensorFilter, false);
            BluetoothHelper.startScanContinuous();

            Log.e(TAG, bikeKey);
        }
        // Removal runs whether or not the sensor branch ran, and removing a key that is not
        // present changes nothing.
        bikeList.remove(bikeKey);
    }

    public static void deleteImage(final String bikeKey) {
    }

    /**
     * Returns null only for a null or empty key; otherwise it always returns a cached Bike. A miss
     * is first filled from CacheMemoryHelper, and if that also has nothing, an empty Bike is
     * stored, so later calls get that same instance.
     */
    public static Bike getInstance(final String bikeKey) {
        if(bikeKey == null || bikeKey.equals(""))
            return null;

        if(bikeList == null)
            bikeList = new HashMap<>();

        if(bikeList.get(bikeKey) == null) {
            if(CacheMemoryHelper.getBike(bikeKey) != null) {
                Bike tempBike = CacheMemoryHelper.getBike(bikeKey);
                bikeList.put(bikeKey, tempBike);
            }
            else {
                Bike tempBike = new Bike();
                bikeList.put(bikeKey, tempBike);
            }
        }

        return bikeList.get(bikeKey);
    }

    /**
     * Scans the map linearly and returns the first key whose value equals the given string, or 0
     * when no value matches. A null value in the map would throw, because equals is called on it.
     */
    public static Integer getKeyFromValue(Map hm, String value) {
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return (Integer) o;
            }
        }
        return 0;
    }

    public static HashMap<String, Bike> getBikeList() {
        return bikeList;
    }

    /**
     * Sorts a new list built from the cache by name, ignoring case; the cache itself keeps its
     * order.
     */
    public static List<Bike> listby(){
        List<Bike> bikeSortedList = new ArrayList<Bike>(bikeList.values());
        if(!bikeSortedList.isEmpty() && (bikeSortedList.size() >= 2)){
            try{
                // A null name makes compareToIgnoreCase throw. The exception is caught below and
                // reported only when a current activity exists, and the list is then returned in
                // whatever order it had reached.
                Collections.sort(bikeSortedList, new Comparator<Bike>() {
                    @Override
                    public int compare(Bike b1, Bike b2) {
                        return b1.getName().compareToIgnoreCase(b2.getName());
                    }
                });
            }
            catch (Exception e){
                if(FoboApplication.instance.getCurrentActivity() != null){
                    CrashLogReporter.sendCrashReport(FoboApplication.instance.getCurrentActivity(), "bike", "listby", e.getMessage(), new CrashLogReporter.CrashReportListener(){

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onNoInternetConnection() {

                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {

                        }
                    });
                }
            }
        }

        return bikeSortedList;
    }

    /**
     * Scanning is stopped before the cache and scan filters are cleared.
     */
    public static void logout(){
        BluetoothHelper.stopScan2();
        bikeList.clear();

        BluetoothHelper.clearScanFilters();
    }

    public static void putBikeList(final String bikeKey, final Bike bike) {
        bikeList.put(bikeKey, bike);
    }

    /**
     * Each image file name is read from its preference, with ".png" appended, before that
     * preference is removed. If the preference is missing, the default "" is used, giving the path
     * ".png" in the external files directory, and that file is deleted if it exists.
     */
    public static void removeBikeImage(final String bikeKey) {
        FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + bikeKey);

        File tempFile = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeKey, "") + ".png");
        if(tempFile.exists()){
            tempFile.delete();
        }

        FoboApplication.instance.removePreference("PROFILE_IMAGE" + bikeKey);

        tempFile = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("_BIKE_IMAGE" + bikeKey, "") + ".png");
        if(tempFile.exists()){
            tempFile.delete();
        }

        FoboApplication.instance.removePreference("_BIKE_IMAGE" + bikeKey);
    }

    /**
     * Copies the given map into a new HashMap, so later changes to the caller's map do not reach
     * the cache, while the Bike objects themselves are shared.
     */
    public static void setBikeList(HashMap<String, Bike> bikeList) {
        Bike.bikeList = new HashMap<>(bikeList);
    }

    /**
     * Types 1 and 12 to 16 all give the motorbike label, and types 4 and 17 give the
     * reverse-tricycle label. Any number not listed, such as 0 or 20, also falls back to the
     * motorbike label.
     */
    public static String convertTypeIntToLabel(int bikeType) {
        switch(bikeType) {
            case 1:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                return FoboApplication.instance.getString(R.string.motorbike);

            case 2:
                return FoboApplication.instance.getString(R.string.bicycle);

            case 3:
                return FoboApplication.instance.getString(R.string.tricycle);

            case 4:
            case 17:
                return FoboApplication.instance.getString(R.string.reverse_tricycle);

            case 5:
                return FoboApplication.instance.getString(R.string.airshock_leftside);

            case 6:
                return FoboApplication.instance.getString(R.string.airshock_rightside);

            case 7:
                return FoboApplication.instance.getString(R.string.quadbike);

            case 8:
                return FoboApplication.instance.getString(R.string.single_axle);

            case 9:
                return FoboApplication.instance.getString(R.string.double_axle);

            case 10:
                return FoboApplication.instance.getString(R.string.reverse_tricycle_airshock);

            case 11:
                return FoboApplication.instance.getString(R.string.wheel);

            case 18:
                return FoboApplication.instance.getString(R.string.bi_cycle_air_shock);

            case 19:
                return FoboApplication.instance.getString(R.string.bi_cycle_air_bag_suspension);
        }

        return FoboApplication.instance.getString(R.string.motorbike);
    }

    /**
     * Returns null when the number is unmapped or when no Bike has been constructed yet; for
     * example, 18 gives "fobo_5" once the map is filled.
     */
    public static String convertTypeIntToString(int bikeType) {
        return bikeMap.get(bikeType);
    }

    /**
     * Returns 0 for an unknown code, or when the map is still empty; for example, "aeon_6" gives
     * 17 once the map is filled.
     */
    public static int convertTypeStringToInt(String bikeType) {
        return getKeyFromValue(bikeMap, bikeType);
    }

    /**
     * Every construction puts the same 19 pairs into the static map again, so repeated
     * construction leaves it unchanged. Numbers 12 to 17 map to the "aeon_" codes and all the
     * others map to "fobo_" codes.
     */
    public Bike() {
        bikeMap.put(1, BIKE_MOTORBIKE);
        bikeMap.put(2, BIKE_BICYCLE);
        bikeMap.put(3, BIKE_TRIKE);
        bikeMap.put(4, BIKE_REVERSED_TRIKE);
        bikeMap.put(18, BIKE_BIKE_AIRSHOCK);
        bikeMap.put(10, BIKE_REVERSED_TRIKE_AIRSHOCK);
        bikeMap.put(5, BIKE_BIKE_LEFTSIDE);
        bikeMap.put(6, BIKE_BIKE_RIGHTSIDE);
        bikeMap.put(7, BIKE_QUAD);
        bikeMap.put(8, BIKE_SINGLE_AXLE);
        bikeMap.put(9, BIKE_DOUBLE_AXLE);
        bikeMap.put(11, BIKE_UNI);
        bikeMap.put(19, BIKE_AIRBAG_SUSP);
        bikeMap.put(12, BIKE_COIN125);
        bikeMap.put(13, BIKE_300E);
        bikeMap.put(14, BIKE_ES150);
        bikeMap.put(15, BIKE_MY150);
        bikeMap.put(16, BIKE_OZS150);
        bikeMap.put(17, BIKE_3D350);

        // These collections start empty so that a new Bike returns non-null sensors, settings,
        // sharees and sensor lists; scalar fields keep their Java defaults (0, false, null).
        this.pressureSettings = new HashMap<>();
        this.sensors = new HashMap<>();
        this.sharees = new ArrayList();
        this.bikeSensors = new ArrayList<>();
    }

    public String getBikeId() {
        return bikeId;
    }

    public ArrayList<Map<String, Object>> getBikeSensors() {
        return bikeSensors;
    }

    public int getBikeType() {
        return bikeType;
    }

    public long getCreatedTimestamp() {
        return this.createdTimestamp;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getKey() {
        return key;
    }

    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    public String getLastSync() {
        return lastSync;
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Returned as a raw Map, so callers lose the nested String to Integer types declared on the
     * field.
     */
    public Map getPressureSettings() {
        return this.pressureSettings;
    }

    public String getProfileType() {
        return profileType;
    }

    public Map<Integer, String> getSensors() {
        return this.sensors;
    }

    public String getShareeLink() {
        return this.shareeLink;
    }

    public ArrayList<String> getSharees() {
        return sharees;
    }

    public String getVehicleMake() {
        return this.vehicleMake;
    }

    public String getVehicleModel() {
        return this.vehicleModel;
    }

    public int getVehicleYear() {
        return this.vehicleYear;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean isGetZeroAlert() {
        return getZeroAlert;
    }

    public boolean isMigrated() {
        return isMigrated;
    }

    public boolean isSharee() {
        return isSharee;
    }

    public void setBikeId(String bikeId) {
        this.bikeId = bikeId;
    }

    public void setBikeSensors(ArrayList<Map<String, Object>> bikeSensors) {
        this.bikeSensors = bikeSensors;
    }

    public void setBikeType(int bikeType) {
        this.bikeType = bikeType;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setGetZeroAlert(boolean getZeroAlert) {
        this.getZeroAlert = getZeroAlert;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIsSharee(boolean isSharee) {
        this.isSharee = isSharee;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLastSeenTimestamp(long timestamp) {
        this.lastSeenTimestamp = timestamp;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public void setMigrated(boolean migrated) {
        isMigrated = migrated;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPressureSettings(Map<String, Map<String, Integer>> pressureSettings) {
        this.pressureSettings = pressureSettings;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public void setSensors(Map<Integer, String> sensors) {
        this.sensors = sensors;
    }

    public void setShareeLink(String sharedUser) {
        this.shareeLink = sharedUser;
    }

    public void setSharees(ArrayList<String> sharees) {
        this.sharees = sharees;
    }

    public void setVehicleMake(String make) {
        this.vehicleMake = make;
    }

    public void setVehicleModel(String model) {
        this.vehicleModel = model;
    }

    public void setVehicleYear(int year) {
        this.vehicleYear = year;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
