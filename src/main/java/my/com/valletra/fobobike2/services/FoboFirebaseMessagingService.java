/*
 * Turns each incoming push message into local data updates and an in-app broadcast. The message's
 * "body" is split on commas into a code, a group or bike id, a sensor id or email, and an owner
 * flag; the parsed values are stored in instance fields. The code then selects a case that deletes
 * cached bikes, sensors or group rides, refreshes data from the server through DocumentHelper, and
 * on completion sends the shared "serverData" intent through the local broadcaster with a "case"
 * extra and the ids involved. Messages are dropped when no user email is in the session or when no
 * activity has been created yet.
 */
package my.com.valletra.fobobike2.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.CrashLogReporter;
import app.document.DocumentHelper;
import app.document.NotificationHelper;
import app.document.UserSession;

/**
 * Message handler service; every field below is written by onMessageReceived and read by the case
 * that runs.
 */
public class FoboFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Lowercased first comma part of the body, so "B001" and "b001" select the same case. Like the
     * other parsed fields, it keeps its value from the previous message when a later body has
     * fewer parts.
     */
    private String code = "";
    private String groupId = "";
    private String bikeId = "";
    private String sensorBda = "";
    private String email = "";
    private String shareOwner = "";
    /**
     * Assigned in onCreate and used by each callback to deliver the "serverData" intent inside
     * this app's process only.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Parses the body, checks the session and app state, then runs one case of the switch. Most
     * cases broadcast only after an asynchronous server refresh, so receivers see updated lists.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Local to each message and reset to false every time. It is set only from a fourth part
        // labelled "owner", and read only in the owner branch of "f998".
        boolean newGroupRideNotification = false;
        if (remoteMessage != null && remoteMessage.getData() != null) {

            Map<String, String> data = remoteMessage.getData();
            String body = data.get("body");
            Log.e("FCM", "onMessageReceived: " + body);
            // Check if there is data
            if (body != null && !body.isEmpty()) {
                // data body will be splitting with comma (,)
                // each at index 0 = code for case selection
                // each at index 1 = bike id
                // each at index 2 = sensor/email
                Intent intent = new Intent("serverData");
                // Example: "B001,bikeId:abc,bda:11" gives ["B001", "bikeId:abc", "bda:11"].
                // String.split drops trailing empty parts, so "b001,," has length 1 and only the
                // code is read.
                String bodyData[] = body.split(",");

                // Parts past index 3 are ignored. A missing part leaves the matching field
                // unchanged.
                for (int i = 0; i < bodyData.length; i++) {
                    if (i == 0) { // get code
                        code = bodyData[0].toLowerCase();
                    } else if (i == 1) { // get groupId or bikeId
                        // The label check is case-sensitive. Any second part without "groupId" is
                        // taken as a bike id.
                        if (bodyData[1].contains("groupId")) { // get group Id
                            // Takes everything after the first colon, so "groupId:g7" gives "g7".
                            // With no colon, indexOf returns -1 and the whole part is kept.
                            groupId = bodyData[1].substring(bodyData[1].indexOf(":") + 1);
                        } else { // get bike Id
                            bikeId = bodyData[1].substring(bodyData[1].indexOf(":") + 1);
                        }
                    } else if (i == 2) { // get email or sensor bda
                        if (bodyData[2].contains("email")) {
                            // Only the email value is trimmed. Bike, group and sensor values keep
                            // any spaces that surround them.
                            email = bodyData[2].substring(bodyData[2].indexOf(":") + 1).trim();
                        } else {
                            sensorBda = bodyData[2].substring(bodyData[2].indexOf(":") + 1);
                        }
                    } else if (i == 3) { // get share owner
                        if (bodyData[3].contains("owner")) {
                            // The flag is true only when the text after the colon is exactly
                            // "true" once trimmed.
                            newGroupRideNotification = bodyData[3].substring(bodyData[3].indexOf(":") + 1).trim().equals("true");
                        }
                    }
                }

                // Parsing runs before this check, so the fields are updated even for a message
                // that is skipped here.
                if (UserSession.getEmail().isEmpty()) {
                    Log.e("FCM", "onMessageReceived: skipped - AuthHelper.getEmail() is empty");
                    return;
                }


                // Exits when FoboApplication reports that no activity has been created, so nothing
                // is refreshed or broadcast while the app is not running.
                if (!FoboApplication.instance.isActivityCreated()) {
                    Log.e("FCM", "onMessageReceived: skipped - app not running");
                    return;
                }

                // Copied so each callback reports this message's bike and sensor, even if a later
                // message changes the fields before it runs.
                final String msgBikeId = bikeId;
                final String msgSensorBda = sensorBda;

               // Each case names the "serverData" intent's "case" extra after itself.
               // "code:delete" matches when the whole first part is that text, in any letter case.
               switch (code) {
                    case "b001":
                        Log.e("FCM", "onMessageReceived: bike update " + bikeId + " -> " + sensorBda);
                        // Refreshes the bike list, then broadcasts "b001" with the bike and sensor
                        // ids that were copied before the call.
                        DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                            @Override
                            public void onComplete() {
                                intent.putExtra("case", "b001");
                                intent.putExtra("bikeId", msgBikeId);
                                intent.putExtra("sensorBda", msgSensorBda);
                                localBroadcaster.sendBroadcast(intent);
                            }
                        });
                        break;
                    case "b002":
                        Log.e("FCM", "onMessageReceived: bike release " + bikeId);
                        // Does nothing for a bike that is not held locally, so no "b002" broadcast
                        // is sent in that case.
                        if (Bike.getBikeList().containsKey(bikeId)) { // if has bike
                            // The bike instance is read before Bike.deleteBike, because the sensor
                            // loop walks bike.getSensors() to clear each sensor from the caches,
                            // the scan filter and storage.
                            Bike bike = Bike.getInstance(bikeId);
                            // delete bike image
                            Bike.removeBikeImage(bike.getBikeId());

                            // delete all the sensors from local
                            for (String sensorID : bike.getSensors().values()) {
                                CacheMemoryHelper.removeSensorFromList(sensorID);
                                CacheMemoryHelper.removeSensorRepost(sensorID);
                                BluetoothHelper.updateSensorFilter(sensorID, false);
                                Sensor.deleteSensor(sensorID);
                            }
                            // The bike is removed from the cache list and from storage only after
                            // all of its sensors are gone.
                            CacheMemoryHelper.removeBikeFromList(bikeId);
                            Bike.deleteBike(bike.getBikeId());

                            // After local removal the bike list is fetched again, and "b002"
                            // carries only the bike id.
                            DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                                @Override
                                public void onComplete() {
                                    intent.putExtra("case", "b002");
                                    intent.putExtra("bikeId", msgBikeId);
                                    localBroadcaster.sendBroadcast(intent);
                                }
                            });
                        }
                        break;
                    case "b100":
                        Log.e("FCM", "onMessageReceived: sensor pressure alert " + bikeId + " -> " + sensorBda);
                        DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                            @Override
                            public void onComplete() {
                                intent.putExtra("case", "b100");
                                intent.putExtra("bikeId", msgBikeId);
                                intent.putExtra("sensorBda", msgSensorBda);
                                localBroadcaster.sendBroadcast(intent);
                            }
                        });
                        break;
                    case "b101":
                        Log.e("FCM", "onMessageReceived: sensor missing " + bikeId + " -> " + sensorBda);
                        DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                            @Override
                            public void onComplete() {
                                intent.putExtra("case", "b101");
                                intent.putExtra("bikeId", msgBikeId);
                                intent.putExtra("sensorBda", msgSensorBda);
                                localBroadcaster.sendBroadcast(intent);
                            }
                        });
                        break;
                    case "b102":
                        Log.e("FCM", "onMessageReceived: sensor low pressure " + bikeId + " -> " + sensorBda);
                        DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                            @Override
                            public void onComplete() {
                                intent.putExtra("case", "b102");
                                intent.putExtra("bikeId", msgBikeId);
                                intent.putExtra("sensorBda", msgSensorBda);
                                localBroadcaster.sendBroadcast(intent);
                            }
                        });
                        break;
                    case "b103":
                        Log.e("FCM", "onMessageReceived: sensor high pressure " + bikeId + " -> " + sensorBda);
                        DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                            @Override
                            public void onComplete() {
                                intent.putExtra("case", "b103");
                                intent.putExtra("bikeId", msgBikeId);
                                intent.putExtra("sensorBda", msgSensorBda);
                                localBroadcaster.sendBroadcast(intent);
                            }
                        });
                        break;
                    // A recognised code with no action, so it falls short of the default log.
                    case "b888":
                        break;
                    case "b997":
                        Log.e("FCM", "onMessageReceived: sensor notification " + bikeId + " -> " + sensorBda);
                        // Broadcasts only for a sensor that is held locally and has a non-null
                        // bda. An unknown sensor is ignored without a refresh.
                        if (Sensor.getSensorList().containsKey(sensorBda)) {
                            Sensor sensor = Sensor.getInstance(sensorBda);
                            if (sensor != null && sensor.getBda() != null) {
                                DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        intent.putExtra("case", "b997");
                                        intent.putExtra("bikeId", msgBikeId);
                                        intent.putExtra("sensorBda", msgSensorBda);
                                        localBroadcaster.sendBroadcast(intent);
                                    }
                                });
                            }
                        }
                        break;
                    case "b998":
                        Log.e("FCM", "onMessageReceived: sensor replaced " + bikeId + " -> " + sensorBda);
                        DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                            @Override
                            public void onComplete() {
                                intent.putExtra("case", "b998");
                                intent.putExtra("bikeId", msgBikeId);
                                intent.putExtra("sensorBda", msgSensorBda);
                                localBroadcaster.sendBroadcast(intent);
                            }
                        });
                        break;
                    case "b999":
                        Log.e("FCM", "onMessageReceived: sensor released " + bikeId + " -> " + sensorBda);
                        // Scanning is stopped while the sensor leaves the filter. It is restarted
                        // only inside the getBikeList callback.
                        BluetoothHelper.stopScan2();
                        // The sensor leaves the scan filter before it is deleted from storage and
                        // the caches, all while scanning is stopped.
                        BluetoothHelper.updateSensorFilter(sensorBda, false);
                        Sensor.deleteSensor(sensorBda);
                        CacheMemoryHelper.removeSensorFromList(sensorBda);
                        CacheMemoryHelper.removeSensorRepost(sensorBda);
                        DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                            @Override
                            public void onComplete() {
                                // Continuous scanning resumes only if the refresh completes.
                                // Receivers get "b999" after the scan has restarted.
                                BluetoothHelper.startScanContinuous();
                                intent.putExtra("case", "b999");
                                intent.putExtra("bikeId", msgBikeId);
                                intent.putExtra("sensorBda", msgSensorBda);
                                localBroadcaster.sendBroadcast(intent);
                            }
                        });
                        break;
                    case "f998":
                        Log.e("FCM", "onMessageReceived: fobo share removed " + bikeId + " -> " + email);
                        if (Bike.getBikeList().containsKey(bikeId)) { // if has bike
                            Bike bike = Bike.getInstance(bikeId);
                            // A sharee loses the shared bike entirely. For the owner, the else
                            // branch only notifies and refreshes.
                            if (bike.isSharee()) { // if owner remove sharee
                                // remove sensor and bike image from main bike image path
                                // delete bike image
                                String filename = bike.getImage();
                                // The image file is the bike's image name plus ".png" in the app's
                                // external files directory, for example "abc" becomes "abc.png". A
                                // null or empty name skips file deletion.
                                if (bike.getImage() != null && !bike.getImage().equals("")){
                                    filename += ".png";
                                    File imagePath = new File(FoboApplication.instance.getExternalFilesDir(null), filename);
                                    if (imagePath.exists()) {
                                        imagePath.delete();
                                    }
                                }
                                Bike.removeBikeImage(bike.getBikeId());

                                // delete all the sensors from local
                                for (String sensorID : bike.getSensors().values()) {
                                    CacheMemoryHelper.removeSensorFromList(sensorID);
                                    CacheMemoryHelper.removeSensorRepost(sensorID);
                                    BluetoothHelper.updateSensorFilter(sensorID, false);
                                    Sensor.deleteSensor(sensorID);
                                }

                                CacheMemoryHelper.removeBikeFromList(bikeId);
                                Bike.deleteBike(bike.getBikeId());
                                DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        intent.putExtra("case", "f998");
                                        intent.putExtra("bikeId", msgBikeId);
                                        localBroadcaster.sendBroadcast(intent);
                                    }
                                });
                            } else {
                                // The owner is shown the removal notice unless the message's owner
                                // flag was "true". The refresh after it passes a null callback, so
                                // no "f998" broadcast is sent to the owner.
                                if (!newGroupRideNotification) {
                                    NotificationHelper.createFcmNotification(FoboApplication.instance, getString(R.string.fobobike), String.format(getString(R.string.fobo_remove_fobo_sharee_success), email));
                                }
                                DocumentHelper.getBikeList(null);
                            }
                        }
                        break;
                    case "f999":
                        Log.e("FCM", "onMessageReceived: fobo share added " + bikeId + " -> " + email);
                        // The added-sharee notice goes only to the owner of a locally known bike.
                        // The refresh and "f999" broadcast run in every case.
                        if (Bike.getBikeList().containsKey(bikeId) && !Bike.getInstance(bikeId).isSharee()) { // if has bike && is owner
                            NotificationHelper.createFcmNotification(FoboApplication.instance, getString(R.string.fobobike), String.format(getString(R.string.fobo_add_fobo_sharee_success), email));
                        }
                        DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                            @Override
                            public void onComplete() {
                                intent.putExtra("case", "f999");
                                intent.putExtra("bikeId", msgBikeId);
                                localBroadcaster.sendBroadcast(intent);
                            }
                        });
                        break;
                    case "sr01":
                        Log.e("FCM", "service reminder");
                        // A final copy of the current bikeId, used by the callback and equal to
                        // msgBikeId.
                        final String bikeID = bikeId;
                        DocumentHelper.getServiceList(bikeID, new DocumentHelper.FinishCallback() {
                            @Override
                            public void onComplete() {
                                intent.putExtra("case", "sr01");
                                intent.putExtra("bikeId", bikeID);
                                localBroadcaster.sendBroadcast(intent);
                            }
                        });
                        break;
                    case "gr01":
                    case "gr02":
                    case "gr002":
                        Log.e("FCM", "onMessageReceived: group details update");
                        // Final copies let the callback report this message's group and its exact
                        // code: "gr01", "gr02" or "gr002".
                        final String groupID = groupId;
                        final String groupCode = code;
                        boolean isExistingGroupId = false;
                        // Linear search of the local group rides. A group id that is not held
                        // locally only produces the log in the else branch.
                        for (GroupRide groupRide:
                             GroupRide.listBy()) {
                            if (groupRide.getGroupID() != null && groupRide.getGroupID().equals(groupID)) {
                                isExistingGroupId = true;
                                break;
                            }
                        }
                        if(isExistingGroupId) {
                            // The group profile is reloaded and broadcast only on success. The
                            // no-internet, forbidden, not-found and failure callbacks do nothing,
                            // so no broadcast follows them.
                            DocumentHelper.getGroupRideProfile(groupID, new DocumentHelper.GroupRideCallback() {
                                @Override
                                public void onSuccess() {
                                    intent.putExtra("case", groupCode);
                                    intent.putExtra("groupId", groupID);
                                    localBroadcaster.sendBroadcast(intent);
                                }

                                @Override
                                public void onNoInternetConnection() {
                                }

                                @Override
                                public void onForbidden() {

                                }

                                @Override
                                public void onNotFound() {

                                }

                                @Override
                                public void onFailure(String msg) {

                                }
                            });
                        } else {
                            Log.e("FCM", "group not found aaaa");
                        }

                        break;
                    case "gr03": // group ride removed
                        Log.e("FCM", "onMessageReceived: group remove");
                        boolean isValidGroupId = false;
                        for (GroupRide groupRide:
                                GroupRide.listBy()) {
                            // Reads the groupId field directly, which is safe here because this
                            // case runs synchronously and has no callback.
                            if (groupRide.getGroupID() != null && groupRide.getGroupID().equals(groupId)) {
                                isValidGroupId = true;
                                break;
                            }
                        }
                        if(isValidGroupId) {
                            GroupRide groupRide = GroupRide.getInstance(groupId);
                            if (groupRide != null) {
                                // Each member is keyed as group id plus "_" plus rider id, for
                                // example "g7_u3". It is removed from both cache lists and from
                                // storage before the group itself.
                                for (String joinerId : groupRide.getRider_details()) {
                                    String groupMemberKey = groupId + "_" + joinerId;
                                    CacheMemoryHelper.removeGroupMemberFromList(groupMemberKey);
                                    CacheMemoryHelper.removeGroupMemberRepost(groupMemberKey);
                                    GroupMember.removeGroupMember(groupMemberKey);
                                }

                                CacheMemoryHelper.removeGroupRideFromList(groupId);
                                CacheMemoryHelper.removeGroupRideRepost(groupId);
                                GroupRide.removeGroupRide(groupId);
                                GroupRide.removeImage(groupId);
                            }
                            // Broadcast right away with no server refresh. It is still sent when
                            // getInstance returned null and nothing was deleted.
                            intent.putExtra("case", "gr03");
                            intent.putExtra("groupId", groupId);
                            localBroadcaster.sendBroadcast(intent);
                        }

                        break;
                    case "up001":
                        Log.e("FCM", "onMessageReceived: user preference updated");
                            // Reloads the user preferences, then broadcasts "up001" with no ids.
                            DocumentHelper.getUserPreference(new DocumentHelper.EmptyCallback() {
                            @Override
                            public void onDone() {
                                intent.putExtra("case", "up001");
                                localBroadcaster.sendBroadcast(intent);
                            }
                        });
                        break;
                    case "code:delete":
                        // Scanning stops first, then the current activity is cast to
                        // FoboBaseActivity to show the reset dialog. A null or non-matching
                        // activity throws, and that is caught below.
                        try {
                            Log.e("FCM", "FoboFirebaseMessaging Service onMessageReceived: unknown code " + code);
                            BluetoothHelper.stopScan2();
                            FoboBaseActivity currentActivity = (FoboBaseActivity) FoboApplication.instance.getCurrentActivity();
                            currentActivity.showAccountResetDialog();
                        } catch (Exception e) {
                            String logcat = e.getMessage();
                            // The exception message is sent as a crash report. Every outcome of
                            // the report is ignored.
                            CrashLogReporter.sendCrashReport(FoboApplication.instance.getApplicationContext(), "FoboFirebaseMessagingService", "onMessageReceived - code:delete", logcat, new CrashLogReporter.CrashReportListener() {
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
                        break;
                    default:
                        // Codes with no case are only logged.
                        Log.e("FCM", "FoboFirebaseMessaging Service onMessageReceived: unknown code " + code);
                        break;
                }
            }
        }
    }

    /**
     * The refreshed token is only logged and is not stored or sent anywhere here.
     */
    @Override
    public void onNewToken(String token) {
        Log.e("FCM", "onNewToken: refreshed token");
    }

    /**
     * Binds the local broadcaster to the application instance so that every message callback can
     * use it.
     */
    @Override
    public void onCreate() {
        localBroadcaster = LocalBroadcastManager.getInstance(FoboApplication.instance);
    }
}
