/*
 * Keeps bikes, sensors, services, group rides and group members in ObjectCache. It tracks which
 * IDs are held in comma-terminated ID lists saved as string preferences through
 * FoboApplication.instance. Records are cached under a bare ID for the local copy, under ID plus
 * "-M" for a copy waiting on migration, and under ID plus "-R" for a post that failed and must be
 * retried, and each kind has its own preference list. The store and get methods for bikes and
 * sensors share one gate built from the per-user _IS_MIGRATED_HUB and _IS_MIGRATED_POST_HUB flags
 * and the bike's "-M" record, so reads and writes agree on which copy is current. The has methods
 * tell callers whether a failed-post or migration list still holds an entry, and clearCache wipes
 * the cache and every list key at once.
 */
package app.document;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import cache.ObjectCache;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.models.Service;

/**
 * Only static members are declared, so all state lives in ObjectCache and the preference strings
 * rather than in any instance.
 */
public abstract class CacheMemoryHelper {

    /**
     * Writes a bike to the local cache under its bare ID and adds that ID to
     * BIKE_LIST_LOCAL_MEMORY, unless the migration gate below diverts it to storeBikeMigratePost.
     * Null bikes and bikes without an ID are ignored without any log.
     */
    public static void storeBike(Bike requestBike) {
        if (requestBike != null) {
            if (requestBike.getBikeId() != null) {
                Log.e("CacheMemoryHelper", "storeBike: " + requestBike.getBikeId());

                // The diversion applies only while the user's hub migration flag is 1 and the
                // post-migration flag is still 0; both default to 0, so a user with no flags
                // stored takes the local path.
                if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 0) == 1) {
                    if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_POST_HUB", 0) == 0) {
                        // contains is a substring test on the whole list string, so it only
                        // narrows the search; getBikeMigratePost must still find a "-M" entry with
                        // a bike ID before anything is diverted.
                        if (FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "").contains(requestBike.getBikeId())) {
                            Bike bikeMigratePost = getBikeMigratePost(requestBike.getBikeId());
                            if (bikeMigratePost != null) {
                                Log.e("CacheMemoryHelper", "storeBike: key = " + bikeMigratePost.getKey() + ", isMigrated = " + bikeMigratePost.isMigrated());
                                // A migration copy counts as pending when its key is null or empty
                                // and isMigrated is false; only then does the new data replace the
                                // "-M" copy, leaving the local cache and list untouched.
                                if (bikeMigratePost.getKey() == null || (bikeMigratePost.getKey() != null && bikeMigratePost.getKey().isEmpty())) {
                                    if (!bikeMigratePost.isMigrated()) {
                                        storeBikeMigratePost(requestBike);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                Log.e("CacheMemoryHelper", "storeBike: local cache");
                String bikeList = FoboApplication.instance.getStringPreference("BIKE_LIST_LOCAL_MEMORY", "");
                // The cache entry and the Bike list are written before the duplicate check, so a
                // bike whose ID is already listed still has its stored object refreshed; only the
                // list write is skipped.
                ObjectCache.put(requestBike.getBikeId(), requestBike, true);

                // asBike hands back the same instance, so Bike.putBikeList receives the object
                // just cached.
                Bike.putBikeList(requestBike.getBikeId(), asBike(requestBike));
                if (!bikeList.equals("")) {
                    // String.split drops trailing empty strings, so "a,b," becomes [a, b]; the
                    // empty check below covers blank entries left by doubled commas.
                    List<String> bikeRecord = Arrays.asList(bikeList.split(","));
                    for (int i = 0; i < bikeRecord.size(); i++) {
                        if (!bikeRecord.get(i).equals("")) {
                            if (bikeRecord.get(i).equals(requestBike.getBikeId())) {
                                return;
                            }
                        }
                    }

                    // Appending keeps the list comma-terminated, for example "a," plus b gives
                    // "a,b,", which later splits read back cleanly.
                    bikeList += requestBike.getBikeId() + ",";
                    FoboApplication.instance.putStringPreference("BIKE_LIST_LOCAL_MEMORY", bikeList);

                } else {
                    // On an empty list the stored value becomes just the ID followed by a comma.
                    bikeList = requestBike.getBikeId() + ",";
                    FoboApplication.instance.putStringPreference("BIKE_LIST_LOCAL_MEMORY", bikeList);
                }
            }
        }
    }

    /**
     * Stores the bike under its ID plus "-M" and records the bare ID in BIKE_MIGRATE_POST, writing
     * a CsvLogger entry only when the ID is new to that list. There is no null check, so a null
     * bike throws NullPointerException at getBikeId.
     */
    public static void storeBikeMigratePost(Bike requestBike) {

        String bikeMigratePost = FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "");
        String bikeId = requestBike.getBikeId() + "-M";
        Log.e("CacheMemoryHelper", "storeMigratePostBike: " + bikeId);
        // The cache write comes first, so repeated calls for an already listed ID still replace
        // the pending migration copy.
        ObjectCache.put(bikeId, requestBike, true);
        // The in-memory Bike list is keyed by the bare ID, not the "-M" key, so it holds the same
        // object as the migration entry.
        Bike.putBikeList(requestBike.getBikeId(), asBike(requestBike));
        if (!bikeMigratePost.equals("")) {
            List<String> bikeMigrate = Arrays.asList(bikeMigratePost.split(","));
            for (int i = 0; i < bikeMigrate.size(); i++) {
                if (!bikeMigrate.get(i).equals("")) {
                    if (bikeMigrate.get(i).equals(requestBike.getBikeId())) {
                        // When the ID is already listed this returns before
                        // CsvLogger.appendMigrationLog, so only a first-time entry is tracked.
                        return;
                    }
                }
            }

            // BIKE_MIGRATE_POST stores bare IDs; the "-M" suffix exists only in the cache key,
            // which is why getBike and storeBike test the list with the plain ID.
            bikeMigratePost += requestBike.getBikeId() + ",";
            FoboApplication.instance.putStringPreference("BIKE_MIGRATE_POST", bikeMigratePost);

        } else {
            bikeMigratePost = requestBike.getBikeId() + ",";
            FoboApplication.instance.putStringPreference("BIKE_MIGRATE_POST", bikeMigratePost);
        }
        CsvLogger.appendMigrationLog("Store bike migration");
    }

    /**
     * Caches a service under the string form of its record ID and indexes that ID in
     * SERVICE_LIST_LOCAL_MEMORY. The guard checks getBikeId, but the key is
     * String.valueOf(getRecordId()), the same text used in the list and in Service.putServiceList.
     * Services have no migration gate here, unlike bikes and sensors.
     */
    public static void storeService(Service requestService) {
        if (requestService != null) {
            if (requestService.getBikeId() != null) {
                String serviceList = FoboApplication.instance.getStringPreference("SERVICE_LIST_LOCAL_MEMORY", "");
                // As in storeBike, the cache and the Service list are updated before the duplicate
                // test, so an existing record is overwritten in place.
                ObjectCache.put(String.valueOf(requestService.getRecordId()), requestService, true);
                Service.putServiceList(String.valueOf(requestService.getRecordId()), requestService);

                if (!serviceList.equals("")) {
                    List<String> serviceRecord = Arrays.asList(serviceList.split(","));
                    for (int i = 0; i < serviceRecord.size(); i++) {
                        if (!serviceRecord.get(i).equals("")) {
                            if (serviceRecord.get(i).equals(String.valueOf(requestService.getRecordId()))) {
                                return;
                            }
                        }
                    }

                    // The record ID is appended through string concatenation, which yields the
                    // same text as the String.valueOf form compared in the loop above.
                    serviceList += requestService.getRecordId() + ",";
                    FoboApplication.instance.putStringPreference("SERVICE_LIST_LOCAL_MEMORY", serviceList);
                } else {
                    serviceList = requestService.getRecordId() + ",";
                    FoboApplication.instance.putStringPreference("SERVICE_LIST_LOCAL_MEMORY", serviceList);
                }
            }
        }
    }

    /**
     * Puts the service into SERVICE_MIGRATE_POST and caches it under the record ID plus "-M".
     * Unlike the bike and sensor versions it does not return on a duplicate. It rebuilds the list
     * without the ID and appends it again, so the ID moves to the end and the migration log entry
     * is written on every call.
     */
    public static void storeServiceMigratePost(Service requestService) {
        Log.e("CacheMemoryHelper", "storeServiceMigratePost: ");
        if (requestService != null) {
            String serviceMigratePost;
            String serviceRecord = FoboApplication.instance.getStringPreference("SERVICE_MIGRATE_POST", "");
            Log.e("CacheMemoryHelper", "storeServiceMigratePost: serviceRecord = " + serviceRecord);
            if (!serviceRecord.equals("")) {
                // The rebuilt list starts empty and collects every other ID; for example "4,7,9,"
                // with record 7 becomes "4,9,7,".
                serviceMigratePost = "";

                List<String> serviceIDs = Arrays.asList(serviceRecord.split(","));
                for (int i = 0; i < serviceIDs.size(); i++) {

                    // Excluded where the migrate document ID value is the same from the method param value
                    if (!serviceIDs.get(i).equals(String.valueOf(requestService.getRecordId()))) {
                        serviceMigratePost += serviceIDs.get(i) + ",";
                    }
                }

                serviceMigratePost += String.valueOf(requestService.getRecordId()) + ",";
                FoboApplication.instance.putStringPreference("SERVICE_MIGRATE_POST", serviceMigratePost);
            } else {
                serviceMigratePost = String.valueOf(requestService.getRecordId()) + ",";
                FoboApplication.instance.putStringPreference("SERVICE_MIGRATE_POST", serviceMigratePost);
            }

            // The "-M" key is built from the same record ID text that removeServiceMigratePost
            // strips from the list and cache.
            String serviceID = String.valueOf(requestService.getRecordId()) + "-M";
            Log.e("CacheMemoryHelper", "storeServiceMigratePost: " + serviceID);
            ObjectCache.put(serviceID, requestService, true);
            CsvLogger.appendMigrationLog("Store service migration");
        }
    }

    /**
     * Sensors are keyed by getBda. The flow mirrors storeBike, but the migration gate looks up the
     * sensor's pending "-M" copy and then the "-M" copy of the bike named by its getBikeId. The
     * sensor is diverted only while that parent bike's migration is pending.
     */
    public static void storeSensor(Sensor requestSensor) {
        if (requestSensor != null) {
            if (requestSensor.getBda() != null) {
                Log.e("CacheMemoryHelper", "storeSensor: " + requestSensor.getBda());

                if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 0) == 1) {
                    if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_POST_HUB", 0) == 0) {
                        if (FoboApplication.instance.getStringPreference("SENSOR_MIGRATE_POST", "").contains(requestSensor.getBda())) {
                            Sensor sensorMigratePost = getSensorMigratePost(requestSensor.getBda());
                            if (sensorMigratePost != null) {
                                // The decision rests on the bike record, not the sensor: if the
                                // sensor's bike has no "-M" entry, has a non-empty key, or is
                                // marked migrated, the sensor goes to the local cache even though
                                // a sensor "-M" copy exists.
                                Bike bikeMigratePost = getBikeMigratePost(sensorMigratePost.getBikeId());
                                if (bikeMigratePost != null) {
                                    if (bikeMigratePost.getKey() == null || (bikeMigratePost.getKey() != null && bikeMigratePost.getKey().isEmpty())) {
                                        if (!bikeMigratePost.isMigrated()) {
                                            storeSensorMigratePost(requestSensor);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                Log.e("CacheMemoryHelper", "storeSensor: local cache");
                String sensorList = FoboApplication.instance.getStringPreference("SENSOR_LIST_LOCAL_MEMORY", "");
                // The cache and the Sensor list are written before the duplicate test, so a known
                // BDA still gets its object replaced.
                ObjectCache.put(requestSensor.getBda(), requestSensor, true);

                Sensor.putSensorList(requestSensor.getBda(), requestSensor);
                if (!sensorList.equals("")) {
                    List<String> sensorRecord = Arrays.asList(sensorList.split(","));
                    for (int i = 0; i < sensorRecord.size(); i++) {
                        if (!sensorRecord.get(i).equals("")) {
                            if (sensorRecord.get(i).equals(requestSensor.getBda())) {
                                return;
                            }
                        }
                    }

                    sensorList += requestSensor.getBda() + ",";
                    FoboApplication.instance.putStringPreference("SENSOR_LIST_LOCAL_MEMORY", sensorList);
                } else {
                    // sensorList is empty in this branch, so += yields the same "bda," value that
                    // the bike and service methods assign directly.
                    sensorList += requestSensor.getBda() + ",";
                    FoboApplication.instance.putStringPreference("SENSOR_LIST_LOCAL_MEMORY", sensorList);
                }
            }
        }
    }

    /**
     * Caches the sensor under its BDA plus "-M" and adds the bare BDA to SENSOR_MIGRATE_POST once.
     * As in storeBikeMigratePost, a duplicate returns before the migration log is written, and a
     * null sensor throws because there is no guard.
     */
    public static void storeSensorMigratePost(Sensor requestSensor) {
        String sensorMigratePost = FoboApplication.instance.getStringPreference("SENSOR_MIGRATE_POST", "");
        String sensorID = requestSensor.getBda() + "-M";
        Log.e("CacheMemoryHelper", "storeSensorMigratePost: " + sensorID);
        ObjectCache.put(sensorID, requestSensor, true);
        // The Sensor list entry uses the bare BDA, so the same object is reachable through both
        // the list and the "-M" key.
        Sensor.putSensorList(requestSensor.getBda(), requestSensor);
        if (!sensorMigratePost.equals("")) {
            List<String> sensorMigrate = Arrays.asList(sensorMigratePost.split(","));
            for (int i = 0; i < sensorMigrate.size(); i++) {
                if (!sensorMigrate.get(i).equals("")) {
                    if (sensorMigrate.get(i).equals(requestSensor.getBda())) {
                        return;
                    }
                }
            }

            sensorMigratePost += requestSensor.getBda() + ",";
            FoboApplication.instance.putStringPreference("SENSOR_MIGRATE_POST", sensorMigratePost);
        } else {
            sensorMigratePost += requestSensor.getBda() + ",";
            FoboApplication.instance.putStringPreference("SENSOR_MIGRATE_POST", sensorMigratePost);
        }
        CsvLogger.appendMigrationLog("Store sensor migration");
    }

    /**
     * Caches a group ride under getGroupID and adds the ID to GROUP_RIDE_LIST_LOCAL_MEMORY; group
     * rides have no migration or repost branch on the store side.
     */
    public static void storeGroupRide(GroupRide requestGroupRide) {
        if (requestGroupRide != null) {
            if (requestGroupRide.getGroupID() != null) {
                Log.e("CacheMemoryHelper", "storeGroupRide: " + requestGroupRide.getGroupID());

                String groupRideList = FoboApplication.instance.getStringPreference("GROUP_RIDE_LIST_LOCAL_MEMORY", "");
                Log.e("CacheMemoryHelper", "storeGroupRide: cacheutil");
                // The cache and GroupRide list updates come before the duplicate check, so an
                // already listed ride is still refreshed.
                ObjectCache.put(requestGroupRide.getGroupID(), requestGroupRide, true);
                Log.e("CacheMemoryHelper", "storeGroupRide: put Group Ride");
                GroupRide.putGroupRideList(requestGroupRide.getGroupID(), requestGroupRide);
                if (!groupRideList.equals("")) {
                    List<String> groupRideRecord = Arrays.asList(groupRideList.split(","));
                    for (int i = 0; i < groupRideRecord.size(); i++) {
                        if (!groupRideRecord.get(i).equals("")) {
                            if (groupRideRecord.get(i).equals(requestGroupRide.getGroupID())) {
                                // Two exits log "end": this early return when the ID is already
                                // listed, and the final line, which also runs for null input or a
                                // null group ID.
                                Log.e("CacheMemoryHelper", "storeGroupRide: end");
                                return;
                            }
                        }
                    }

                    groupRideList += requestGroupRide.getGroupID() + ",";
                    FoboApplication.instance.putStringPreference("GROUP_RIDE_LIST_LOCAL_MEMORY", groupRideList);
                } else {
                    groupRideList = requestGroupRide.getGroupID() + ",";
                    FoboApplication.instance.putStringPreference("GROUP_RIDE_LIST_LOCAL_MEMORY", groupRideList);
                }
            }
        }

        Log.e("CacheMemoryHelper", "storeGroupRide: end");
    }

    /**
     * Caches a group member under getGroupMemberId and indexes it in
     * GROUP_MEMBER_LIST_LOCAL_MEMORY_1, the same list key that removeGroupMemberFromList and
     * clearCache use.
     */
    public static void storeGroupMember(GroupMember requestGroupMember) {
        if (requestGroupMember != null) {
            if (requestGroupMember.getGroupMemberId() != null) {
                Log.e("CacheMemoryHelper", "storeGroupMember: " + requestGroupMember.getGroupMemberId());

                String groupMemberList = FoboApplication.instance.getStringPreference("GROUP_MEMBER_LIST_LOCAL_MEMORY_1", "");
                Log.e("CacheMemoryHelper", "storeGroupMember: cacheutil");
                // As elsewhere, the member object is written before the duplicate test, so only a
                // new ID changes the list.
                ObjectCache.put(requestGroupMember.getGroupMemberId(), requestGroupMember, true);
                Log.e("CacheMemoryHelper", "storeGroupMember: put Group Member");
                GroupMember.putGroupMemberList(requestGroupMember.getGroupMemberId(), requestGroupMember);
                if (!groupMemberList.equals("")) {
                    List<String> groupMemberRecord = Arrays.asList(groupMemberList.split(","));
                    for (int i = 0; i < groupMemberRecord.size(); i++) {
                        if (!groupMemberRecord.get(i).equals("")) {
                            if (groupMemberRecord.get(i).equals(requestGroupMember.getGroupMemberId())) {
                                Log.e("CacheMemoryHelper", "storeGroupMember: end");
                                return;
                            }
                        }
                    }

                    groupMemberList += requestGroupMember.getGroupMemberId() + ",";
                    FoboApplication.instance.putStringPreference("GROUP_MEMBER_LIST_LOCAL_MEMORY_1", groupMemberList);
                } else {
                    groupMemberList = requestGroupMember.getGroupMemberId() + ",";
                    FoboApplication.instance.putStringPreference("GROUP_MEMBER_LIST_LOCAL_MEMORY_1", groupMemberList);
                }
            }
        }

        Log.e("CacheMemoryHelper", "storeGroupMember: end");
    }

    /**
     * Records a bike whose post failed: it lists the ID in BIKE_FAILED_POST and caches the bike
     * under ID plus "-R". The same migration gate as storeBike runs first, so while a bike's
     * migration is pending the data goes to its "-M" copy and is not queued for repost.
     */
    public static void storeBikeRepost(Bike requestBike) {
        if (requestBike != null) {
            if (requestBike.getBikeId() != null) {

                if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 0) == 1) {
                    if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_POST_HUB", 0) == 0) {
                        if (FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "").contains(requestBike.getBikeId())) {
                            Bike bikeMigratePost = getBikeMigratePost(requestBike.getBikeId());
                            if (bikeMigratePost != null) {
                                if (bikeMigratePost.getKey() == null || (bikeMigratePost.getKey() != null && bikeMigratePost.getKey().isEmpty())) {
                                    if (!bikeMigratePost.isMigrated()) {
                                        storeBikeMigratePost(requestBike);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                // The failed list is rebuilt without this ID and the ID is then appended, so each
                // bike appears once and the newest failure sits last; for example "3,5,8," with
                // bike 5 becomes "3,8,5,".
                String bikePostRecord = FoboApplication.instance.getStringPreference("BIKE_FAILED_POST", "");
                String bikePost = "";
                if (!bikePostRecord.equals("")) {
                    List<String> failedBikePost = Arrays.asList(bikePostRecord.split(","));
                    for (int i = 0; i < failedBikePost.size(); i++) {
                        // Unlike the remove methods, this loop does not skip empty entries, so a
                        // blank between doubled commas is copied through as another comma.
                        if (!failedBikePost.get(i).equals(requestBike.getBikeId())) {
                            bikePost += failedBikePost.get(i) + ",";
                        }
                    }
                    bikePost += requestBike.getBikeId() + ",";
                    FoboApplication.instance.putStringPreference("BIKE_FAILED_POST", bikePost);
                } else {
                    bikePost = requestBike.getBikeId() + ",";
                    FoboApplication.instance.putStringPreference("BIKE_FAILED_POST", bikePost);
                }

                // The "-R" copy is written on every call, so it holds the latest failed data even
                // when the ID was already queued.
                String bikeId = requestBike.getBikeId() + "-R";
                Log.e("CacheMemoryHelper", "storeRepostBike: " + bikeId);
                ObjectCache.put(bikeId, requestBike, true);
            }
        }
    }

    /**
     * Queues a group member in GROUP_MEMBER_FAILED_POST and caches it under getGroupId plus "-R".
     * The key is the group ID, not the member ID used by storeGroupMember, so
     * removeGroupMemberRepost takes the group ID, and two members of the same group share one "-R"
     * key.
     */
    public static void storeGroupMemberRepost(GroupMember requestGroupMember) {
        if (requestGroupMember != null) {
            if (requestGroupMember.getGroupId() != null) {

                String groupMemberPostRecord = FoboApplication.instance.getStringPreference("GROUP_MEMBER_FAILED_POST", "");
                String groupMemberPost = "";
                if (!groupMemberPostRecord.equals("")) {
                    List<String> failedGroupMemberPost = Arrays.asList(groupMemberPostRecord.split(","));
                    for (int i = 0; i < failedGroupMemberPost.size(); i++) {
                        // This is the same move-to-end rebuild as storeBikeRepost: the group ID is
                        // dropped wherever it appears and then appended once.
                        if (!failedGroupMemberPost.get(i).equals(requestGroupMember.getGroupId())) {
                            groupMemberPost += failedGroupMemberPost.get(i) + ",";
                        }
                    }
                    groupMemberPost += requestGroupMember.getGroupId() + ",";
                    FoboApplication.instance.putStringPreference("GROUP_MEMBER_FAILED_POST", groupMemberPost);
                } else {
                    groupMemberPost = requestGroupMember.getGroupId() + ",";
                    FoboApplication.instance.putStringPreference("GROUP_MEMBER_FAILED_POST", groupMemberPost);
                }

                ObjectCache.put(requestGroupMember.getGroupId() + "-R", requestGroupMember, true);
            }
        }
    }

    /**
     * Queues a sensor whose post failed in SENSOR_FAILED_POST and caches it under its BDA plus
     * "-R", after the sensor migration gate used by storeSensor. A pending parent bike migration
     * sends the data to storeSensorMigratePost instead.
     */
    public static void storeSensorRepost(Sensor requestSensor) {
        if (requestSensor != null) {
            if (requestSensor.getBda() != null) {

                if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 0) == 1) {
                    if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_POST_HUB", 0) == 0) {
                        if (FoboApplication.instance.getStringPreference("SENSOR_MIGRATE_POST", "").contains(requestSensor.getBda())) {
                            Sensor sensorMigratePost = getSensorMigratePost(requestSensor.getBda());
                            if (sensorMigratePost != null) {
                                Bike bikeMigratePost = getBikeMigratePost(sensorMigratePost.getBikeId());
                                if (bikeMigratePost != null) {
                                    if (bikeMigratePost.getKey() == null || (bikeMigratePost.getKey() != null && bikeMigratePost.getKey().isEmpty())) {
                                        if (!bikeMigratePost.isMigrated()) {
                                            storeSensorMigratePost(requestSensor);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The list is rebuilt without this BDA and the BDA is then appended, so it is
                // queued once and placed last.
                String sensorPostRecord = FoboApplication.instance.getStringPreference("SENSOR_FAILED_POST", "");
                String sensorPost = "";
                if (!sensorPostRecord.equals("")) {
                    List<String> failedSensorPost = Arrays.asList(sensorPostRecord.split(","));
                    for (int i = 0; i < failedSensorPost.size(); i++) {
                        if (!failedSensorPost.get(i).equals(requestSensor.getBda())) {
                            sensorPost += failedSensorPost.get(i) + ",";
                        }
                    }
                    sensorPost += requestSensor.getBda() + ",";
                    FoboApplication.instance.putStringPreference("SENSOR_FAILED_POST", sensorPost);
                } else {
                    sensorPost = requestSensor.getBda() + ",";
                    FoboApplication.instance.putStringPreference("SENSOR_FAILED_POST", sensorPost);
                }

                // The "-R" copy is overwritten on each failure, keeping the newest sensor data for
                // the retry.
                String sensorID = requestSensor.getBda() + "-R";
                Log.e("CacheMemoryHelper", "storeRepostSensor: " + sensorID);
                ObjectCache.put(sensorID, requestSensor, true);
            }
        }
    }

    /**
     * Ends a bike's pending migration: it deletes the "-M" cache entry if that entry holds a bike
     * with an ID, then rewrites BIKE_MIGRATE_POST without the ID. The list update runs even when
     * no cache entry was found, so a stale ID is still cleared.
     */
    public static void removeBikeMigratePost(String bikeID) {
        Bike bike = ObjectCache.get(bikeID + "-M", Bike.class, true);

        if (bike != null) {
            if (bike.getBikeId() != null) {
                ObjectCache.remove(bikeID + "-M");
            }
        }

        String bikeMigrate = FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "");
        if (!bikeMigrate.equals("")) {
            List<String> bikeMigrated = Arrays.asList(bikeMigrate.split(","));
            String bikeValue = "";
            // Empty entries and the matching ID are dropped; removing the last ID stores an empty
            // string, which the has and store methods treat as an empty list.
            for (int i = 0; i < bikeMigrated.size(); i++) {
                if (!bikeMigrated.get(i).equals("")) {
                    if (!bikeMigrated.get(i).equals(bikeID)) {
                        bikeValue += bikeMigrated.get(i) + ",";
                    }
                }
            }

            FoboApplication.instance.putStringPreference("BIKE_MIGRATE_POST", bikeValue);
        }
    }

    /**
     * Deletes the service's "-M" cache entry when present and removes the record ID from
     * SERVICE_MIGRATE_POST. The loop drops both the bare ID and the ID plus "-M", so entries
     * written either way are cleared.
     */
    public static void removeServiceMigratePost(String serviceID) {
        Service service = ObjectCache.get(serviceID + "-M", Service.class, true);
        if (service != null) {
            ObjectCache.remove(serviceID + "-M");
        }

        String serviceRecord = FoboApplication.instance.getStringPreference("SERVICE_MIGRATE_POST", "");
        if (!serviceRecord.equals("")) {
            List<String> serviceMigrate = Arrays.asList(serviceRecord.split(","));
            String serviceValue = "";
            for (int i = 0; i < serviceMigrate.size(); i++) {
                if (!serviceMigrate.get(i).equals(serviceID)) {
                    // For serviceID 7, the list "4,7,7-M,9," becomes "4,9,".
                    if (!serviceMigrate.get(i).equals(serviceID + "-M")) {
                        serviceValue += serviceMigrate.get(i) + ",";
                    }
                }
            }

            FoboApplication.instance.putStringPreference("SERVICE_MIGRATE_POST", serviceValue);
        }
    }

    /**
     * Clears a sensor's failed post. The "-R" cache entry is removed only when it holds a sensor
     * with both a BDA and an ID, while SENSOR_FAILED_POST always loses the BDA and any BDA plus
     * "-R" form.
     */
    public static void removeSensorRepost(String sensorID) {
        Sensor sensor = ObjectCache.get(sensorID + "-R", Sensor.class, true);
        // A "-R" entry missing its ID stays in the cache while its BDA leaves the list;
        // getSensorRepost applies the same field test, so it returns null for such an entry either
        // way.
        if (sensor != null && sensor.getBda() != null && sensor.getId() != null) {
            ObjectCache.remove(sensorID + "-R");
        }

        String sensorRecord = FoboApplication.instance.getStringPreference("SENSOR_FAILED_POST", "");
        String sensorValue = "";
        if (!sensorRecord.equals("")) {
            List<String> sensorMigrate = Arrays.asList(sensorRecord.split(","));
            for (int i = 0; i < sensorMigrate.size(); i++) {
                if (!sensorMigrate.get(i).equals(sensorID)) {
                    if (!sensorMigrate.get(i).equals(sensorID + "-R")) {
                        sensorValue += sensorMigrate.get(i) + ",";
                    }
                }
            }

            FoboApplication.instance.putStringPreference("SENSOR_FAILED_POST", sensorValue);
        }
    }

    /**
     * Removes the bike's "-R" cache entry when it holds a bike with an ID and drops the ID from
     * BIKE_FAILED_POST, skipping blank entries during the rebuild.
     */
    public static void removeBikeRepost(String bikeID) {
        Bike bike = ObjectCache.get(bikeID + "-R", Bike.class, true);
        if (bike != null) {
            if (bike.getBikeId() != null) {
                ObjectCache.remove(bikeID + "-R");
            }
        }

        String bikePostRecord = FoboApplication.instance.getStringPreference("BIKE_FAILED_POST", "");
        if (!bikePostRecord.equals("")) {
            List<String> failedBikePost = Arrays.asList(bikePostRecord.split(","));
            String bikePost = "";
            for (int i = 0; i < failedBikePost.size(); i++) {
                if (!failedBikePost.get(i).equals("")) {
                    if (!failedBikePost.get(i).equals(bikeID)) {
                        bikePost += failedBikePost.get(i) + ",";
                    }
                }
            }

            // Writing back the filtered string, even when empty, lets hasBikeRepost report false
            // once the last ID is gone.
            FoboApplication.instance.putStringPreference("BIKE_FAILED_POST", bikePost);
        }
    }

    /**
     * Applies the same pattern to group rides: the "-R" entry goes if it holds a ride with a group
     * ID, and GROUP_RIDE_FAILED_POST is rewritten without the ID. Within this class only this
     * method and clearCache touch that preference key.
     */
    public static void removeGroupRideRepost(String groupID) {
        GroupRide groupRide = ObjectCache.get(groupID + "-R", GroupRide.class, true);

        if (groupRide != null) {
            if (groupRide.getGroupID() != null) {
                ObjectCache.remove(groupID + "-R");
            }
        }

        String groupRidePostRecord = FoboApplication.instance.getStringPreference("GROUP_RIDE_FAILED_POST", "");
        if (!groupRidePostRecord.equals("")) {
            List<String> failedGroupRidePost = Arrays.asList(groupRidePostRecord.split(","));
            String groupRidePost = "";
            for (int i = 0; i < failedGroupRidePost.size(); i++) {
                if (!failedGroupRidePost.get(i).equals("")) {
                    if (!failedGroupRidePost.get(i).equals(groupID)) {
                        groupRidePost += failedGroupRidePost.get(i) + ",";
                    }
                }
            }

            FoboApplication.instance.putStringPreference("GROUP_RIDE_FAILED_POST", groupRidePost);
        }
    }
    /**
     * Takes the group ID, matching the key that storeGroupMemberRepost builds. It removes that
     * "-R" entry when its group ID is set and drops the group ID from GROUP_MEMBER_FAILED_POST.
     */
    public static void removeGroupMemberRepost(String groupID) {
        GroupMember groupMember = ObjectCache.get(groupID + "-R", GroupMember.class, true);

        if (groupMember != null) {
            if (groupMember.getGroupId() != null) {
                ObjectCache.remove(groupID + "-R");
            }
        }

        String groupMemberPostRecord = FoboApplication.instance.getStringPreference("GROUP_MEMBER_FAILED_POST", "");
        if (!groupMemberPostRecord.equals("")) {
            List<String> failedGroupMemberPost = Arrays.asList(groupMemberPostRecord.split(","));
            String groupMemberPost = "";
            for (int i = 0; i < failedGroupMemberPost.size(); i++) {
                if (!failedGroupMemberPost.get(i).equals("")) {
                    if (!failedGroupMemberPost.get(i).equals(groupID)) {
                        groupMemberPost += failedGroupMemberPost.get(i) + ",";
                    }
                }
            }

            FoboApplication.instance.putStringPreference("GROUP_MEMBER_FAILED_POST", groupMemberPost);
        }
    }

    /**
     * Removes the local group ride entry and, if a "-R" copy exists, hands off to
     * removeGroupRideRepost. GROUP_RIDE_LIST_LOCAL_MEMORY is left as is; removeGroupRideFromList
     * is the method that edits that list.
     */
    public static void removeGroupRide(String groupID) {
        GroupRide groupRide = ObjectCache.get(groupID, GroupRide.class, true);
        // Both entries are read before either is removed, so the repost check does not depend on
        // the first removal.
        GroupRide groupRideRepost = ObjectCache.get(groupID + "-R", GroupRide.class, true);

        if (groupRide != null) {
            if (groupRide.getGroupID() != null) {
                ObjectCache.remove(groupID);
            }
        }

        if (groupRideRepost != null) {
            if (groupRideRepost.getGroupID() != null) {
                removeGroupRideRepost(groupID);
            }
        }
    }

    /**
     * Drops the record ID from SERVICE_LIST_LOCAL_MEMORY, then removes the cached service if one
     * is found. The list edit runs first and does not depend on the cache lookup.
     */
    public static void removeServiceFromList(String serviceID) {
        String serviceList = FoboApplication.instance.getStringPreference("SERVICE_LIST_LOCAL_MEMORY", "");
        if (!serviceList.equals("")) {
            List<String> serviceRecord = Arrays.asList(serviceList.split(","));
            String serviceValue = "";
            for (int i = 0; i < serviceRecord.size(); i++) {
                if (!serviceRecord.get(i).equals("")) {
                    if (!serviceRecord.get(i).equals(serviceID)) {
                        serviceValue += serviceRecord.get(i) + ",";
                    }
                }
            }

            FoboApplication.instance.putStringPreference("SERVICE_LIST_LOCAL_MEMORY", serviceValue);
        }

        // Any non-null service is removed here, while the bike and sensor versions also require an
        // ID field on the cached object.
        Service service = ObjectCache.get(serviceID, Service.class, true);
        if (service != null) {
            ObjectCache.remove(serviceID);
        }
    }

    /**
     * Takes the BDA out of SENSOR_LIST_LOCAL_MEMORY and removes the bare-BDA cache entry, but only
     * when the cached sensor has both a BDA and an ID. The "-M" and "-R" entries are untouched.
     */
    public static void removeSensorFromList(String sensorID) {
        String sensorLocalList = FoboApplication.instance.getStringPreference("SENSOR_LIST_LOCAL_MEMORY", "");
        if (!sensorLocalList.equals("")) {

            List<String> sensorLists = Arrays.asList(sensorLocalList.split(","));
            String localList = "";
            for (int i = 0; i < sensorLists.size(); i++) {
                if (!sensorLists.get(i).equals("")) {
                    if (!sensorLists.get(i).equals(sensorID)) {
                        localList += sensorLists.get(i) + ",";
                    }
                }
            }

            FoboApplication.instance.putStringPreference("SENSOR_LIST_LOCAL_MEMORY", localList);
        }

        Sensor sensor = ObjectCache.get(sensorID, Sensor.class, true);

        if (sensor != null) {
            if (sensor.getBda() != null && sensor.getId() != null) {
                Log.e("CacheMemoryHelper", "removeSensor: " + sensor.getId() + " " + sensor.getBda());
                ObjectCache.remove(sensorID);
            }
        }
    }

    /**
     * Removes the member ID from GROUP_MEMBER_LIST_LOCAL_MEMORY_1 and deletes the cached member
     * when it has a member ID.
     */
    public static void removeGroupMemberFromList(String groupMemberID) {
        String groupMemberList = FoboApplication.instance.getStringPreference("GROUP_MEMBER_LIST_LOCAL_MEMORY_1", "");
        if (!groupMemberList.equals("")) {
            List<String> groupMemberValue = Arrays.asList(groupMemberList.split(","));
            String groupMember = "";
            for (int i = 0; i < groupMemberValue.size(); i++) {
                if (!groupMemberValue.get(i).equals("")) {
                    if (!groupMemberValue.get(i).equals(groupMemberID)) {
                        groupMember += groupMemberValue.get(i) + ",";
                    }
                }
            }

            FoboApplication.instance.putStringPreference("GROUP_MEMBER_LIST_LOCAL_MEMORY_1", groupMember);
        }

        // This GroupMember variable reuses the name of the String built above; that String is
        // scoped to the if block, so the two do not clash.
        GroupMember groupMember = ObjectCache.get(groupMemberID, GroupMember.class, true);
        if (groupMember != null && groupMember.getGroupMemberId() != null) {
            ObjectCache.remove(groupMemberID);
        }
    }

    /**
     * Removes the ride ID from GROUP_RIDE_LIST_LOCAL_MEMORY and deletes the cached ride when its
     * group ID is set; it is the list-editing counterpart of removeGroupRide.
     */
    public static void removeGroupRideFromList(String groupRideID) {
        String groupRideList = FoboApplication.instance.getStringPreference("GROUP_RIDE_LIST_LOCAL_MEMORY", "");
        if (!groupRideList.equals("")) {
            List<String> groupRideValue = Arrays.asList(groupRideList.split(","));
            String groupRide = "";
            for (int i = 0; i < groupRideValue.size(); i++) {
                if (!groupRideValue.get(i).equals("")) {
                    if (!groupRideValue.get(i).equals(groupRideID)) {
                        groupRide += groupRideValue.get(i) + ",";
                    }
                }
            }

            FoboApplication.instance.putStringPreference("GROUP_RIDE_LIST_LOCAL_MEMORY", groupRide);
        }

        GroupRide groupRide = ObjectCache.get(groupRideID, GroupRide.class, true);
        if (groupRide != null) {
            if (groupRide.getGroupID() != null) {
                ObjectCache.remove(groupRideID);
            }
        }
    }

    /**
     * Deletes the bike's local entry and clears any "-R" copy through removeBikeRepost, which also
     * rewrites BIKE_FAILED_POST. BIKE_LIST_LOCAL_MEMORY and any "-M" copy are left alone.
     */
    public static void removeBike(String bikeID) {
        Bike bike = ObjectCache.get(bikeID, Bike.class, true);
        Bike bikeRepost = ObjectCache.get(bikeID + "-R", Bike.class, true);
        if (bike != null) {
            if (bike.getBikeId() != null) {
                ObjectCache.remove(bikeID);
            }
        }

        if (bikeRepost != null) {
            if (bikeRepost.getBikeId() != null) {
                // The repost is removed by the ID read from the cached "-R" bike, not the bikeID
                // argument; the two match when storeBikeRepost wrote the entry.
                removeBikeRepost(bikeRepost.getBikeId());
            }
        }
    }

    /**
     * Edits BIKE_LIST_LOCAL_MEMORY to drop the ID and deletes the bare-ID cache entry if it holds
     * a bike with an ID.
     */
    public static void removeBikeFromList(String bikeID) {
        String bikeList = FoboApplication.instance.getStringPreference("BIKE_LIST_LOCAL_MEMORY", "");
        if (!bikeList.equals("")) {
            List<String> bikeLists = Arrays.asList(bikeList.split(","));
            String bike = "";
            for (int i = 0; i < bikeLists.size(); i++) {
                if (!bikeLists.get(i).equals("")) {
                    if (!bikeLists.get(i).equals(bikeID)) {
                        bike += bikeLists.get(i) + ",";
                    }
                }
            }

            FoboApplication.instance.putStringPreference("BIKE_LIST_LOCAL_MEMORY", bike);
        }

        Bike bikeValue = ObjectCache.get(bikeID, Bike.class, true);
        if (bikeValue != null && bikeValue.getBikeId() != null) {
            ObjectCache.remove(bikeID);
        }
    }

    /**
     * Removes the sensor's local entry and delegates the "-R" copy to removeSensorRepost; both
     * removals need the cached sensor to have a BDA and an ID.
     */
    public static void removeSensor(String sensorID) {
        Sensor sensor = ObjectCache.get(sensorID, Sensor.class, true);
        Sensor sensorValue = ObjectCache.get(sensorID + "-R", Sensor.class, true);

        if (sensor != null) {
            if (sensor.getBda() != null && sensor.getId() != null) {
                ObjectCache.remove(sensorID);
            }
        }

        if (sensorValue != null) {
            if (sensorValue.getBda() != null && sensorValue.getId() != null) {
                removeSensorRepost(sensorID);
            }
        }
    }

    /**
     * Returns its argument unchanged, so every call site that wraps a bike with it keeps the same
     * instance, and null stays null.
     */
    public static Bike asBike(Bike requestBike) {
        return requestBike;
    }

    /**
     * Reports whether SENSOR_FAILED_POST holds a usable first entry. For "ab,cd," the first piece
     * is "ab" and the result is true, and an empty value returns false before splitting. Only the
     * first entry is checked after spaces are removed, so a list starting with a blank entry
     * reports false.
     */
    public static boolean hasSensorRepost() {
        Log.e("CacheMemoryHelper", "check Sensor Repost ");
        try {
            String sensorRecord = FoboApplication.instance.getStringPreference("SENSOR_FAILED_POST", "");
            Log.e("CacheMemoryHelper", "CACHE MEMORY HELPER: sensorRecord: " + sensorRecord);
            if (sensorRecord.equals("")) {
                return false;
            } else {
                // A value of just "," splits to an empty array; the resulting
                // ArrayIndexOutOfBoundsException is caught below and also gives false.
                String[] bikeRecord = sensorRecord.split(",");
                if (!bikeRecord[0].replace(" ", "").equals("")) {
                    Log.e("CacheMemoryHelper", "CACHE MEMORY HELPER: Sensor Record: " + bikeRecord[0]);
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("CacheMemoryHelper", "checkSensorRepost Error Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs the same first-entry test on GROUP_MEMBER_FAILED_POST. Any exception, including one
     * from an empty split result, is logged and read as false.
     */
    public static boolean hasGroupMemberRepost() {
        Log.e("CacheMemoryHelper", "check Group Member Repost ");
        try {
            String groupMemberRecord = FoboApplication.instance.getStringPreference("GROUP_MEMBER_FAILED_POST", "");
            Log.e("CacheMemoryHelper", "CACHE MEMORY HELPER: group member record: " + groupMemberRecord);

            if (groupMemberRecord.equals("")) {
                return false;
            } else {
                String[] groupMemberValue = groupMemberRecord.split(",");
                if (!groupMemberValue[0].replace(" ", "").equals("")) {
                    Log.e("CacheMemoryHelper", "CACHE MEMORY HELPER: Group Member Record: " + groupMemberValue[0]);
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("CacheMemoryHelper", "checkSensorRepost Error Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Checks the first entry of BIKE_FAILED_POST. Removing commas from an already split piece
     * leaves it unchanged, and spaces are not stripped, so a piece made only of spaces counts as
     * an entry here.
     */
    public static boolean hasBikeRepost() {
        Log.e("CacheMemoryHelper", "check Bike Repost");
        try {
            String bikeRecord = FoboApplication.instance.getStringPreference("BIKE_FAILED_POST", "");
            Log.e("CacheMemoryHelper", "CACHE MEMORY HELPER: bikeRecord: " + bikeRecord);
            if (bikeRecord.equals("")) {
                return false;
            } else {
                String[] bikePostRecord = bikeRecord.split(",");
                if (!bikePostRecord[0].replace(",", "").equals("")) {
                    Log.e("CacheMemoryHelper", "CACHE MEMORY HELPER: Bike Record: " + bikePostRecord[0].replace(",", ""));
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("CacheMemoryHelper", "checkBikeRepost Error Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs the same test on BIKE_MIGRATE_POST: true when the first split entry is non-empty, and
     * false for an empty value or an empty split, with exceptions caught and returned as false.
     */
    public static boolean hasBikeMigratePost() {
        Log.e("CacheMemoryHelper", "checkBikeMigratePost: ");
        try {
            String bikeRecord = FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "");
            Log.e("CacheMemoryHelper", "checkBikeMigratePost: bikeRecord: " + bikeRecord);
            if (bikeRecord.equals("")) {
                return false;
            } else {
                String[] bikePostRecord = bikeRecord.split(",");
                if (!bikePostRecord[0].replace(",", "").equals("")) {
                    Log.e("CacheMemoryHelper", "checkBikeMigratePost: " + bikePostRecord[0].replace(",", ""));
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("CacheMemoryHelper", "checkBikeMigratePost: Error Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the pending "-M" bike while the migration gate holds, otherwise the bare-ID cache
     * entry. The gate matches the one in storeBike, so callers read the copy that writes are
     * currently going to.
     */
    public static Bike getBike(String bikeID) {
        Log.e("CacheMemoryHelper", "getBike: " + bikeID);
        if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 0) == 1) {
            if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_POST_HUB", 0) == 0) {
                if(FoboApplication.instance.getStringPreference("BIKE_MIGRATE_POST", "").contains(bikeID)){
                    Bike bikeMigratePost = getBikeMigratePost(bikeID);
                    if (bikeMigratePost != null) {
                        Log.e("CacheMemoryHelper", "getBike: key = " + bikeMigratePost.getKey() + ", isMigrated = " + bikeMigratePost.isMigrated());
                        if (bikeMigratePost.getKey() == null || (bikeMigratePost.getKey() != null && bikeMigratePost.getKey().isEmpty())) {
                            if (!bikeMigratePost.isMigrated()) {
                                // The pending copy is returned as stored, without asBike; the
                                // result is the same object either way.
                                return bikeMigratePost;
                            }
                        }
                    }
                }
            }
        }

        Log.e("CacheMemoryHelper", "getBike: from local cache");
        Bike bike;
        // Only the local cache read is guarded; an exception there is logged and gives null, as
        // does an entry without a bike ID.
        try {
            bike = ObjectCache.get(bikeID, Bike.class, true);
        } catch (Exception e) {
            Log.e("CacheMemoryHelper", "getBike: error Exception " + e.getMessage() );
            return null;
        }

        if (bike != null && bike.getBikeId() != null) {
            Log.e("CacheMemoryHelper", "getBike: local cache bike " + bike.getKey() + " " + bike.isMigrated());
            return asBike(bike);
        } else
            return null;
    }

    /**
     * Reads the service by record ID string with no migration check. A read exception is logged
     * and returns null, and a missing entry also gives null.
     */
    public static Service getService(String serviceRecordID) {
        Log.e("CacheMemoryHelper", "Get service " + serviceRecordID);
        Service service;
        try {
            service = ObjectCache.get(serviceRecordID, Service.class, true);
        } catch (Exception e) {
            Log.e("CacheMemoryHelper", "Get service error Exception " + e.getMessage());
            return null;
        }
        if (service != null) {
            return service;
        } else
            return null;
    }

    /**
     * Looks up the "-M" service copy, reads the cache a second time to return it, and gives null
     * when nothing is stored under that key.
     */
    public static Service getServiceMigratePost(String serviceRecordID) {
        if (ObjectCache.get(serviceRecordID + "-M", Service.class, true) != null)
            return ObjectCache.get(serviceRecordID + "-M", Service.class, true);
        else
            return null;
    }

    /**
     * Returns the pending "-M" sensor while its parent bike's migration is pending, under the gate
     * used by storeSensor. Otherwise it returns the bare-BDA entry when that entry has a BDA and
     * an ID.
     */
    public static Sensor getSensor(String bleID) {
        Log.e("CacheMemoryHelper", "getSensor: " + bleID);
        if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 0) == 1) {
            if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_POST_HUB", 0) == 0) {
                if (FoboApplication.instance.getStringPreference("SENSOR_MIGRATE_POST", "").contains(bleID)) {
                    Sensor sensorMigratePost = getSensorMigratePost(bleID);
                    if (sensorMigratePost != null) {
                        Bike bikeMigratePost = getBikeMigratePost(sensorMigratePost.getBikeId());
                        if (bikeMigratePost != null) {
                            if (bikeMigratePost.getKey() == null || (bikeMigratePost.getKey() != null && bikeMigratePost.getKey().isEmpty())) {
                                if (!bikeMigratePost.isMigrated()) {
                                    return sensorMigratePost;
                                }
                            }
                        }
                    }
                }
            }
        }

        Log.e("CacheMemoryHelper", "getSensor: from local cache");

        try {
            Sensor sensor = ObjectCache.get(bleID, Sensor.class, true);

            if ( sensor != null ) {
                if (sensor.getBda() != null && sensor.getId() != null) {
                    Log.e("CacheMemoryHelper", "getSensor: " + sensor.getKey());
                    // The value returned comes from a second cache read rather than the sensor
                    // already checked above.
                    return ObjectCache.get(bleID, Sensor.class, true);
                }else
                    return null;
            }else
                return null;
        } catch (Exception e) {
            Log.e("CacheMemoryHelper", "getSensor: error Exception " +  e.getMessage());
            return null;
        }
    }

    /**
     * Returns the "-R" bike, read again from the cache, when the first read has a bike ID;
     * otherwise returns null.
     */
    public static Bike getBikeRepost(String bikeID) {
        Bike bike = ObjectCache.get(bikeID + "-R", Bike.class, true);
        if (bike != null && bike.getBikeId() != null)
            return ObjectCache.get(bikeID + "-R", Bike.class, true);
        else
            return null;
    }

    /**
     * Requires both BDA and ID on the "-R" sensor, the same test removeSensorRepost uses before
     * deleting it.
     */
    public static Sensor getSensorRepost(String bleID) {
        Sensor sensor = ObjectCache.get(bleID + "-R", Sensor.class, true);
        if (sensor != null && sensor.getBda() != null && sensor.getId() != null) {
            return ObjectCache.get(bleID + "-R", Sensor.class, true);
        } else
            return null;
    }

    /**
     * The argument is used only as the "-R" key prefix, which storeGroupMemberRepost builds from
     * the group ID; the entry is accepted when its member ID is set.
     */
    public static GroupMember getGroupMemberRepost(String bleID) {
        GroupMember sensor = ObjectCache.get(bleID + "-R", GroupMember.class, true);
        if (sensor != null && sensor.getGroupMemberId() != null) {
            return ObjectCache.get(bleID + "-R", GroupMember.class, true);
        } else
            return null;
    }

    /**
     * This is the central lookup for the migration gate. It returns the "-M" bike only when it
     * carries a bike ID, so a missing or ID-less entry sends callers down the local path.
     */
    public static Bike getBikeMigratePost(String bikeID) {
        Log.e("CacheMemoryHelper", "getBikeMigratePost: " + bikeID);
        Bike bike = ObjectCache.get(bikeID + "-M", Bike.class, true);
        if (bike != null && bike.getBikeId() != null) {
            return asBike(bike);
        } else
            return null;
    }

    /**
     * Returns the "-M" sensor when it has a BDA; the gate then uses its getBikeId to find the
     * parent bike's migration copy.
     */
    public static Sensor getSensorMigratePost(String bleID) {
        Log.e("CacheMemoryHelper", "getSensorMigratePost: " + bleID);
        Sensor sensor = ObjectCache.get(bleID + "-M", Sensor.class, true);
        if (sensor != null && sensor.getBda() != null) {
            return sensor;
        } else
            return null;
    }

    /**
     * Returns the cached ride when it has a group ID; an exception during the read is logged and
     * gives null.
     */
    public static GroupRide getGroupRide(String groupID) {
        Log.e("CacheMemoryHelper", "Get Group Id " + groupID);
        try {
            GroupRide sensor = ObjectCache.get(groupID, GroupRide.class, true);
            if (sensor != null && sensor.getGroupID() != null) {
                return ObjectCache.get(groupID, GroupRide.class, true);
            } else
                return null;
        } catch (Exception e) {
            Log.e("CacheMemoryHelper", "Get Sensor error Exception " + e.getMessage());
            return null;
        }
    }

    /**
     * Accepts the cached member only when getGroupId is set, a different field from the
     * getGroupMemberId that storeGroupMember checks before storing.
     */
    public static GroupMember getGroupMember(String groupMemberID) {
        Log.e("CacheMemoryHelper", "Get Group Member Id: " + groupMemberID);
        try {
            GroupMember groupMember = ObjectCache.get(groupMemberID, GroupMember.class, true);
            if (groupMember != null && groupMember.getGroupId() != null) {
                return ObjectCache.get(groupMemberID, GroupMember.class, true);
            } else
                return null;
        } catch (Exception e) {
            Log.e("CacheMemoryHelper", "Get Sensor error Exception " + e.getMessage());
            return null;
        }
    }

    /**
     * Empties ObjectCache entirely and deletes every list preference, including PREVIOUS_ and
     * TEMPORARY_ keys that no method here writes. The per-user _IS_MIGRATED_HUB and
     * _IS_MIGRATED_POST_HUB flags are not removed, so the migration gate keeps its state after a
     * clear.
     */
    public static void clearCache() {
        ObjectCache.clear();
        FoboApplication.instance.removePreference("BIKE_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("PREVIOUS_BIKE_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("BIKE_MIGRATE_POST");
        FoboApplication.instance.removePreference("BIKE_FAILED_POST");

        FoboApplication.instance.removePreference("SENSOR_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("PREVIOUS_SENSOR_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("SENSOR_MIGRATE_POST");
        FoboApplication.instance.removePreference("SENSOR_FAILED_POST");

        FoboApplication.instance.removePreference("SERVICE_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("PREVIOUS_SERVICE_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("SERVICE_MIGRATE_POST");

        FoboApplication.instance.removePreference("GROUP_RIDE_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("PREVIOUS_GROUP_RIDE_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("GROUP_RIDE_FAILED_POST");

        FoboApplication.instance.removePreference("GROUP_MEMBER_LIST_LOCAL_MEMORY_1");
        FoboApplication.instance.removePreference("PREVIOUS_GROUP_MEMBER_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("TEMPORARY_GROUP_MEMBER_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("GROUP_MEMBER_FAILED_POST");
    }

    /**
     * Returns the union of two comma-terminated ID lists, keeping prefA's order and appending each
     * prefB ID that prefA lacks. Both arguments must be non-null, since isEmpty is called on each.
     * Example: prefA "1,2," and prefB "2,3," give "1,2,3,". If either is empty the other is
     * returned unchanged, and two empty strings give "".
     */
    public static String mergePrefStrings(String prefA, String prefB) {

        Log.e("CacheMemoryHelper", "mergePrefString: prefA = " + prefA);
        Log.e("CacheMemoryHelper", "mergePrefString: prefB = " + prefB);

        if (!prefA.isEmpty() && !prefB.isEmpty()) {

            List<String> prefBRecord = Arrays.asList(prefB.split(","));
            for (int i = 0; i < prefBRecord.size(); i++) {
                if (!prefBRecord.get(i).isEmpty()) {
                    // prefA is re-split for each candidate, so an ID appended from prefB is seen
                    // by later checks and a duplicate inside prefB is added once. The append
                    // relies on prefA ending with a comma, as the lists built in this class do.
                    if (!Arrays.asList(prefA.split(",")).contains(prefBRecord.get(i))) {
                        prefA += prefBRecord.get(i) + ",";
                    }
                }
            }

            return prefA;

        } else if (prefA.isEmpty() && !prefB.isEmpty()) {
            return prefB;
        } else if (prefB.isEmpty() && !prefA.isEmpty()) {
            return prefA;
        } else {
            return "";
        }

    }
}
