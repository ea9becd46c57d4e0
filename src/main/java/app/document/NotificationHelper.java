/*
 * Tracks one alert record per sensor address in static maps and turns each incoming reading into a
 * system notification, a silent record update or a removal. addNotification creates a record or
 * hands a known sensor to updateNotification, which weighs the stored type, acknowledgement, level
 * and last-seen time before calling showAlertNotification. acknowledge hides the shown
 * notification but keeps the record, so later readings can raise it again. showAlertNotification
 * picks a channel from the alert type, the level and the stored ringtone preferences, and reuses
 * one notification id per sensor. Other methods post push, reminder, Bluetooth and location
 * prompts, and two Volley calls fetch or register a notification token through callback
 * interfaces.
 */
package app.document;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.NewSensorActivity;
import my.com.valletra.fobobike2.models.Bike;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and made only of static members, so it is never instantiated and every field
 * below is process-wide state shared by all callers; the maps are plain HashMaps and nothing here
 * locks around them.
 */
public abstract class NotificationHelper {

    /**
     * Obtained lazily from the first Context passed to a create or show method and then reused;
     * the cancel methods do nothing until one of those calls has set it.
     */
    private static NotificationManager manager;
    /**
     * Shared builder that each create or show method replaces with a fresh instance before
     * configuring it, so no settings carry over from one notification to the next.
     */
    private static NotificationCompat.Builder builder;
    /**
     * Maps a sensor address to the notification id assigned by showAlertNotification. Entries are
     * never removed, not even by removeNotification or clearAll, so a sensor keeps its id for the
     * life of the process and each new alert replaces its earlier one.
     */
    private static HashMap notificationIds = new HashMap();
    /**
     * Id chosen by the most recent showAlertNotification call; it is written just before the final
     * notify there and read only by that notify.
     */
    private static int activeNotificationId = 1;
    /**
     * Next id to give a sensor seen for the first time; it starts at 1 and only grows, so the
     * first three distinct sensors get ids 1, 2 and 3.
     */
    private static int nextNotificationId = 1;
    /**
     * Media-usage attributes passed with custom channel sounds; the push and reminder methods
     * build it lazily, and every alert rebuilds it with the same settings.
     */
    private static AudioAttributes audioAttributes;

    private static int placeholderId = 0;
    /**
     * Alert records keyed by sensor address. Each value is a Map<String,String> holding content,
     * bda, bikeId, alertLevel, type, acknowledged ("1" or "0"), last_seen_time (epoch seconds as
     * text) and first_alert ("1" or "0"); every value is text, so numeric fields are parsed again
     * at each comparison.
     */
    public static Map notifications = new HashMap();
    /**
     * Sensor addresses with a first alert noted; inside this class entries are only removed, by
     * unacknowledge and removeNotification, or cleared by clearAll.
     */
    public static List firstAlertList = new ArrayList();
    private static String logTag = "NOTIFICATION_HELPER";
    private static String bluetoothChannelId = "FOBO_BLUETOOTH_channel_service";
    /**
     * Fixed ids, so repeated Bluetooth or location prompts each replace a single notification and
     * can be cancelled without storing anything.
     */
    private static int bluetoothNotificationId = 999;
    private static String locationChannelId = "FOBO_LOCATION_channel_service";
    private static int locationNotificationId = 998;


    /**
     * Marks the sensor's record acknowledged and hides its notification but keeps the record, so
     * updateNotification can apply its quiet period to later readings. An unknown address is
     * ignored. The map is changed in place, and the put stores the same object back.
     */
    public static void acknowledge(String sensorMac) {
        Map<String, String> notificationData;

        if (notifications.containsKey(sensorMac)) {
            Log.e(logTag, "Acknowledge notification " + sensorMac);

            notificationData = (Map<String, String>) notifications.get(sensorMac);

            if(notificationData != null){
                notificationData.put("acknowledged", "1");

                notifications.put(sensorMac,notificationData);
                // The cancel looks up notificationIds, which keeps its entry, so a re-raised alert
                // reappears under the same id.
                cancelNotification(sensorMac);
            }
        }
    }

    /**
     * Entry point for a reading that may need an alert. A known address always goes to
     * updateNotification, whatever the type. A new one gets a fresh record, unacknowledged, with
     * first_alert "0" and the current time as last seen, and is shown at once. A new zero alert
     * needs an existing bike with zero alerts turned on, otherwise nothing is stored. Types other
     * than zero and battery take the general branch.
     */
    public static void addNotification(String content, String bda, String bikeId, int alertLevel, String type) {
        if(notifications.containsKey(bda)) {
            updateNotification(content, bda, bikeId, alertLevel, type);
        } else {
            Log.e(logTag, "Add notification " + bda);
            Map<String, String> notificationData;
            // Looked up for every new sensor, though only the zero branch reads it.
            Bike selectedBike = Bike.getInstance(bikeId);

            if (type.equals("zero")) {
                if (selectedBike != null && selectedBike.isGetZeroAlert()) {
                    notificationData = new HashMap<String, String>();
                    notificationData.put("content", content);
                    notificationData.put("bda", bda);
                    notificationData.put("bikeId", bikeId);
                    notificationData.put("alertLevel", String.valueOf(alertLevel));
                    notificationData.put("type", type);
                    notificationData.put("acknowledged", "0");
                    // Seconds since the epoch, the unit updateNotification subtracts when it
                    // measures its 15 minute window of 900 seconds.
                    notificationData.put("last_seen_time", String.valueOf(new Date().getTime() / 1000));
                    notificationData.put("first_alert", "0");

                    // The record must be stored before showAlertNotification runs, because that
                    // method reads the type back through getNotificationType to choose a channel;
                    // with no record the type would come back empty and a min or max alert would
                    // get the ordinary channel.
                    notifications.put(bda, notificationData);

                    showAlertNotification(content, bda, bikeId, alertLevel);
                }
            } else if (type.equals("battery")) {
                // battery alerts are not shown
            } else {
                notificationData = new HashMap<String, String>();
                notificationData.put("content", content);
                notificationData.put("bda", bda);
                notificationData.put("bikeId", bikeId);
                notificationData.put("alertLevel", String.valueOf(alertLevel));
                notificationData.put("type", type);
                notificationData.put("acknowledged", "0");
                notificationData.put("last_seen_time", String.valueOf(new Date().getTime() / 1000));
                notificationData.put("first_alert", "0");

                // Same order as the zero branch: store the record first, then show it.
                notifications.put(bda, notificationData);

                showAlertNotification(content, bda, bikeId, alertLevel);
            }
        }
    }

    /**
     * Cancels by the sensor's id in notificationIds and leaves both that mapping and any record in
     * notifications untouched. An id exists only after showAlertNotification, which sets manager
     * first, so manager is set whenever the cancel runs; an address never shown is ignored.
     */
    public static void cancelNotification(String bda) {
        if(notificationIds.get(bda) != null) {
            int notificationId = (int) notificationIds.get(bda);
            NotificationHelper.manager.cancel(notificationId);
        }
    }

    /**
     * Posts a high-priority message notification that opens the main activity when tapped. Each
     * message gets a new id kept in preferences, so messages stack instead of replacing each
     * other.
     */
    public static void createFcmNotification(Context context, String title, String message) {
        Log.e(logTag, "createFCMNotification: title = " + title + ", message = " + message);
        if (NotificationHelper.manager == null) {
            NotificationHelper.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }

        Intent notificationIntent = new Intent(FoboApplication.instance, FoboMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The current time cut down to int is the request code, so PendingIntents created in
        // different milliseconds stay distinct instead of the system returning an earlier one.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingIntent;
        // From Android 12 (API 31, S) a PendingIntent must declare its mutability, so
        // FLAG_IMMUTABLE is required there, while older releases accept 0.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(FoboApplication.instance, requestID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(FoboApplication.instance, requestID, notificationIntent, 0);
        }


        String channelId;

        // FCM notification ids start at 301 and increase with every message
        int fcmId;
        int latestId = FoboApplication.instance.getIntPreference("FCM_NOTIFICATION_ID", 0);
        if (latestId == 0) {
            fcmId = 301;
        } else {
            // For example, a stored value of 305 gives id 306, which is written back below; a
            // missing or zero preference starts the sequence again at 301.
            fcmId = latestId + 1;
        }
        Log.e(logTag, "createFCMNotification: fcmId = " + fcmId);
        FoboApplication.instance.putIntPreference("FCM_NOTIFICATION_ID", fcmId);

        Log.e("Notification", "createFCMNotification: >= oreo");
        channelId = "notification_FOBO_channelF";
        NotificationHelper.builder = new NotificationCompat.Builder(FoboApplication.instance, channelId);

        // setDefaults(-1) is DEFAULT_ALL, so sound, vibration and lights follow system defaults on
        // releases without channels, and priority 1 is PRIORITY_HIGH, which those releases use for
        // heads-up display.
        NotificationHelper.builder
                .setSmallIcon(2131231452)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(-1)
                .setPriority(1)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        //Do this when adding a notification
        NotificationChannel notificationChannel = new NotificationChannel(channelId, "SNotificationF", NotificationManager.IMPORTANCE_HIGH);
        // A channel's sound and vibration are fixed the first time its id is created on a device;
        // later createNotificationChannel calls with the same id keep the stored settings, so
        // editing these lines only affects installs where the channel does not exist yet.
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),audioAttributes);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        builder.setChannelId(channelId);
        NotificationHelper.manager.createNotificationChannel(notificationChannel);

        Notification notification = builder.build();
        // fcmId is saved before posting, so the next message moves on to a new id even if this
        // notify fails.
        NotificationHelper.manager.notify(fcmId, notification);
    }

    /**
     * Posts a reminder that opens the main activity under the caller's uId, so reusing a uId
     * replaces the earlier reminder while distinct ids stack. Unlike the push variant, it creates
     * the PendingIntent from the context passed in.
     */
    public static void createReminderNotification(Context context, String title, String message, int uId) {
        if (NotificationHelper.manager == null) {
            NotificationHelper.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
        }

        Intent notificationIntent = new Intent(FoboApplication.instance, FoboMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, 0);
        }


        String channelId;

        Log.e("Notification", "createReminderNotification: >= oreo");
        channelId = "notification_FOBO_channelRv";
        NotificationHelper.builder = new NotificationCompat.Builder(FoboApplication.instance, channelId);

        // setDefaults replaces the value rather than combining it, so of the two calls in this
        // chain the later -1 (DEFAULT_ALL) is the one in effect.
        NotificationHelper.builder
                .setSmallIcon(2131231452)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(6)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(-1)
                .setPriority(1)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        //Do this when adding a notification
        NotificationChannel notificationChannel = new NotificationChannel("notification_FOBO_channelVR", "SNotificationRv", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),audioAttributes);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setVibrationPattern(new long[]{1000, 1000});
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // setChannelId overrides the id given to the builder's constructor, so the reminder posts
        // to the channel created just above.
        builder.setChannelId("notification_FOBO_channelVR");
        NotificationHelper.manager.createNotificationChannel(notificationChannel);

        Notification notification = builder.build();
        NotificationHelper.manager.notify(uId, notification);
    }

    /**
     * Posts a persistent prompt whose tap launches the system request to turn Bluetooth on. It
     * uses the fixed id and auto-cancel is off, so it stays until cancelBluetoothNotification
     * runs, and repeated calls refresh the same notification.
     */
    public static void createBluetoothNotification(Context context) {
        if (NotificationHelper.manager == null) {
            NotificationHelper.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent notificationIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestID = (int) System.currentTimeMillis();
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, 0);
        }

        Log.e("Notification", "createReminderNotification: >= oreo");
        // bluetoothChannelId only seeds the builder; setChannelId below moves the notification to
        // the channel this method registers.
        NotificationHelper.builder = new NotificationCompat.Builder(context, bluetoothChannelId);
        NotificationHelper.builder
                .setSmallIcon(2131231453)
                .setContentTitle(FoboApplication.instance.getString(2131886121))
                .setContentText(FoboApplication.instance.getString(2131886180))
                .setDefaults(6)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setDefaults(-1)
                .setPriority(1)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        //Do this when adding a notification
        NotificationChannel notificationChannel = new NotificationChannel("notification_FOBO_channelB", "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
        // The channel turns vibration on but sets no sound, so the system's default channel sound
        // applies.
        notificationChannel.enableVibration(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationHelper.builder.setChannelId("notification_FOBO_channelB");
        NotificationHelper.manager.createNotificationChannel(notificationChannel);

        Notification notification = NotificationHelper.builder.build();
        NotificationHelper.manager.notify(bluetoothNotificationId, notification);
    }

    /**
     * Shows or clears the location prompt depending on LocationHelper.isLocationReady, so one call
     * both posts the prompt while location is not ready and removes it once it is. The prompt
     * opens the system location settings and stays until cancelled.
     */
    public static void createLocationNotification(Context context) {
        if (!LocationHelper.isLocationReady(context)) {
            if (NotificationHelper.manager == null) {
                NotificationHelper.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            Intent notificationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int requestID = (int) System.currentTimeMillis();
            PendingIntent pendingIntent;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, 0);
            }

            Log.e("Notification", "createReminderNotification: >= oreo");
            String notificationChannelId = "notification_FOBO_channelLoc";
            NotificationChannel channel = new NotificationChannel(notificationChannelId, "SNotificationL", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Here the channel is registered before the builder is created with the same id, so no
            // later setChannelId is needed.
            manager.createNotificationChannel(channel);
            NotificationHelper.builder = new NotificationCompat.Builder(context, notificationChannelId);
            NotificationHelper.builder
                    .setSmallIcon(2131231453)
                    .setContentTitle(FoboApplication.instance.getString(2131886121))
                    .setContentText(FoboApplication.instance.getString(2131886553))
                    .setDefaults(6)
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setPriority(1)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);



            Notification notification = NotificationHelper.builder.build();
            NotificationHelper.manager.notify(locationNotificationId, notification);
        } else {
            cancelLocationNotification();
        }
    }

    /**
     * Returns the stored acknowledged flag as text, "1" or "0". A sensor with no record reports
     * "1", so callers see an unknown sensor as already acknowledged.
     */
    public static String isAcknowledged(String sensorMac) {
        Map<String, String> notificationData;

        if (notifications.containsKey(sensorMac)) {
            Log.e(logTag, "Acknowledge notification " + sensorMac);

            notificationData = (Map<String, String>) notifications.get(sensorMac);

            if(notificationData != null){
                return notificationData.get("acknowledged");
            }
        }

        return "1";
    }

    /**
     * Returns first_alert as text; like isAcknowledged it gives "1" for a sensor with no record,
     * so an unknown sensor looks the same as one whose first alert updateFirstAlert has already
     * marked.
     */
    public static String isFirstAlert(String sensorMac) {
        Map<String, String> notificationData;

        if (notifications.containsKey(sensorMac)) {
            Log.e(logTag, "First Alert notification " + sensorMac);

            notificationData = (Map<String, String>) notifications.get(sensorMac);

            if(notificationData != null){
                return notificationData.get("first_alert");
            }
        }

        return "1";
    }

    /**
     * Returns the stored level as text, or "0" when the sensor has no record; callers parse it
     * when they need a number.
     */
    public static String getAlertLevel(String sensorMac) {
        Map<String, String> notificationData;

        if (notifications.containsKey(sensorMac)) {
            Log.e(logTag, "getNotificationAlert notification " + sensorMac);

            notificationData = (Map<String, String>) notifications.get(sensorMac);

            if(notificationData != null){
                return notificationData.get("alertLevel");
            }
        }

        return "0";
    }

    /**
     * Builds an android.resource URI from the app package and one of four fixed numbers. Only 1, 3
     * and 4 have their own branch; every other value, including 0 and the 2 that
     * showAlertNotification passes for level-1 min and max alerts, falls to the last branch. The
     * parameter is a boxed Integer, so a null argument throws at the first comparison.
     */
    public static Uri getRingtoneUri(Integer alertLevel) {
        Uri mediaPath;

        if(alertLevel == 1) {
            mediaPath = Uri.parse("android.resource://" + FoboApplication.instance.getPackageName() + "/2131820548");
        } else if (alertLevel == 3) {
            mediaPath = Uri.parse("android.resource://" + FoboApplication.instance.getPackageName() + "/2131820545");
        } else if (alertLevel == 4) {
            mediaPath = Uri.parse("android.resource://" + FoboApplication.instance.getPackageName() + "/2131820546");
        } else {
            mediaPath = Uri.parse("android.resource://" + FoboApplication.instance.getPackageName() + "/2131820547");
        }

        return mediaPath;
    }

    /**
     * Asks the server for the notification token stored for this app token and reports through
     * callback. The app token goes in the query string with fixed device and project parameters,
     * and the body sent is an empty JSON object. Callbacks come from the Volley listeners below,
     * or from the outer catch when building or sending the request throws.
     */
    public static void fetchNotificationToken(final TokenCallback callback) {
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/get-notification-token?token=" + appToken + "&device=2&project=4";

        // The logged URL leaves out the query string, so the app token does not appear in the log.
        Log.e("NotificationHelper", "getNotificationToken: url = " + FoboApplication.hubBaseUrl + "/get-notification-token");
        try {
            JSONObject postDataParams = new JSONObject();
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    Log.e("NotificationHelper", "getNotificationToken: onResponse");
                    try {

                        String token = null;
                        // Response cases: found false calls onNotFound, and found absent with a
                        // token calls onTokenReceived. Found true, or neither key present, calls
                        // no callback at all, so a caller waiting for a result has to allow for
                        // none arriving.
                        if (!response.isNull("found")) {
                            boolean found = response.getBoolean("found");
                            if (!found) {
                                Log.e("NotificationHelper", "found is false");
                                callback.onNotFound();
                            }
                        } else {
                            if (!response.isNull("token")) {
                                token = response.getString("token");
                                Log.e("NotificationHelper", "getNotificationToken: token received");
                                callback.onTokenReceived(token);
                            }
                        }

                    } catch (JSONException e) {
                        // A found value that cannot be read as a boolean, or a token that cannot
                        // be read as a string, ends here and is reported as onError.
                        e.printStackTrace();
                        Log.e("NotificationHelper", "getNotificationToken: onResponse catch");
                        callback.onError();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("NotificationHelper", "getNotificationToken: onErrorResponse");

                    Log.e(logTag, "onErrorResponse: error = " + error.networkResponse + ", " + error.getMessage() + ", " + error.toString() + ", " + error.getLocalizedMessage());
                    // With no networkResponse, as after a timeout or a failed connection, there is
                    // no body to inspect, so onError is called.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int statusCode = response.statusCode;
                        try {
                            // The error body is decoded with the charset named in the response
                            // headers, UTF-8 when none is given, then parsed as JSON; a body with
                            // found false still reaches onNotFound even though the server answered
                            // with an error status.
                            String resultResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(logTag, "getNotificationToken: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + resultResponse);

                            JSONObject result = new JSONObject(resultResponse);
                            // A missing found key, or a body that is not JSON, throws here and is
                            // caught below as onError.
                            Boolean found = result.getBoolean("found");

                            if (!found) {
                                Log.e("NotificationHelper", "found is false");
                                callback.onNotFound();
                            } else {
                                callback.onError();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError();
                        }
                    } else {
                        callback.onError();
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "catch onErrorResponse");
            Log.e("NotificationHelper", "getNotificationToken: catch error");
            callback.onError();
        }
    }

    /**
     * Returns the stored type, or an empty string when the sensor has no record, so equals checks
     * on the result need no null test for unknown sensors.
     */
    public static String getNotificationType(String sensorMac) {
        Map<String, String> notificationData;
        String notificationType = "";

        if (notifications.containsKey(sensorMac)) {
            Log.e(logTag, "getNotificationType notification " + sensorMac);

            notificationData = (Map<String, String>) notifications.get(sensorMac);

            if(notificationData != null){
                notificationType = notificationData.get("type");
            }
        }

        return notificationType;
    }

    /**
     * Decides what a new reading does to an existing record: show it again, update it quietly or
     * remove it. It requires a record for bda, which addNotification checks first, and reads type,
     * acknowledged, last_seen_time and alertLevel from it as text. A same-type reading follows
     * per-type rules; a same-type reading whose type is none of zero, temperature, battery, min or
     * max changes nothing. A changed type replaces the data and shows it again.
     */
    public static void updateNotification(String content, String bda, String bikeId, int alertLevel, String type) {
        Map<String, String> notificationData;

        // an acknowledged alert is raised again once the sensor was last seen more than 15 minutes ago
        if (((String) ((Map) notifications.get(bda)).get("type")).equals(type)) {
            // Zero alerts also depend on the bike setting: once the bike has zero alerts off, the
            // next reading removes the record and cancels its notification.
            if (((String) ((Map) notifications.get(bda)).get("type")).equals("zero")) {
                Bike selectedBike = Bike.getInstance(bikeId);

                if (selectedBike != null && selectedBike.isGetZeroAlert()) {
                    if (((String) ((Map) notifications.get(bda)).get("acknowledged")).equals("1")) {
                        // last_seen_time is refreshed on every reading that reaches these
                        // branches, so the gap is measured from the previous reading, not from the
                        // acknowledgement. With last seen at 1000 s, a reading at 1901 s (gap 901
                        // > 900) raises the alert again, while one at 1900 s stays quiet; readings
                        // that keep arriving under 15 minutes apart keep an acknowledged alert
                        // silent.
                        if ((new Date().getTime() / 1000) - Long.parseLong((String) ((Map) notifications.get(bda)).get("last_seen_time")) > 15 * 60) {
                            // notificationData is the same map object held in notifications, so
                            // these puts, unacknowledge and updateLastSeenTime all change it in
                            // place, and the later put stores the same reference again.
                            notificationData = (Map<String, String>) notifications.get(bda);
                            notificationData.put("content", content);
                            notificationData.put("bda", bda);
                            notificationData.put("bikeId", bikeId);
                            notificationData.put("alertLevel", String.valueOf(alertLevel));
                            notificationData.put("type", type);
                            // Resetting first_alert and clearing acknowledged makes the raised
                            // alert behave like a new one; unacknowledge also drops the address
                            // from firstAlertList.
                            notificationData.put("first_alert", "0");

                            unacknowledge(bda);
                            updateLastSeenTime(bda);

                            notifications.put(bda, notificationData);

                            showAlertNotification(content, bda, bikeId, alertLevel);
                        } else {
                            // Inside the quiet period the record takes the new content and level,
                            // but nothing is posted, so the acknowledged alert stays hidden.
                            notificationData = (Map<String, String>) notifications.get(bda);
                            notificationData.put("content", content);
                            notificationData.put("bda", bda);
                            notificationData.put("bikeId", bikeId);
                            notificationData.put("alertLevel", String.valueOf(alertLevel));
                            notificationData.put("type", type);

                            updateLastSeenTime(bda);

                            notifications.put(bda, notificationData);
                        }
                    } else {
                        // An unacknowledged alert is posted again on every reading under the
                        // sensor's existing id, so the visible notification is replaced with the
                        // latest content.
                        notificationData = (Map<String, String>) notifications.get(bda);
                        notificationData.put("content", content);
                        notificationData.put("bda", bda);
                        notificationData.put("bikeId", bikeId);
                        notificationData.put("alertLevel", String.valueOf(alertLevel));
                        notificationData.put("type", type);

                        updateLastSeenTime(bda);

                        notifications.put(bda, notificationData);

                        showAlertNotification(content, bda, bikeId, alertLevel);
                    }
                } else {
                    removeNotification(bda);
                }
            } else if (((String) ((Map) notifications.get(bda)).get("type")).equals("temperature")) {
                // Temperature alerts follow the same acknowledgement and 15 minute rules as zero
                // alerts, without any bike check.
                if (((String) ((Map) notifications.get(bda)).get("acknowledged")).equals("1")) {
                    if ((new Date().getTime() / 1000) - Long.parseLong((String) ((Map) notifications.get(bda)).get("last_seen_time")) > 15 * 60) {
                        notificationData = (Map<String, String>) notifications.get(bda);
                        notificationData.put("content", content);
                        notificationData.put("bda", bda);
                        notificationData.put("bikeId", bikeId);
                        notificationData.put("alertLevel", String.valueOf(alertLevel));
                        notificationData.put("type", type);
                        notificationData.put("first_alert", "0");

                        unacknowledge(bda);
                        updateLastSeenTime(bda);

                        notifications.put(bda, notificationData);

                        showAlertNotification(content, bda, bikeId, alertLevel);
                    } else {
                        notificationData = (Map<String, String>) notifications.get(bda);
                        notificationData.put("content", content);
                        notificationData.put("bda", bda);
                        notificationData.put("bikeId", bikeId);
                        notificationData.put("alertLevel", String.valueOf(alertLevel));
                        notificationData.put("type", type);

                        updateLastSeenTime(bda);

                        notifications.put(bda, notificationData);
                    }
                } else {
                    notificationData = (Map<String, String>) notifications.get(bda);
                    notificationData.put("content", content);
                    notificationData.put("bda", bda);
                    notificationData.put("bikeId", bikeId);
                    notificationData.put("alertLevel", String.valueOf(alertLevel));
                    notificationData.put("type", type);

                    updateLastSeenTime(bda);

                    notifications.put(bda, notificationData);

                    showAlertNotification(content, bda, bikeId, alertLevel);
                }
            } else if (((String) ((Map) notifications.get(bda)).get("type")).equals("battery")) {
                // A battery record that reaches this point is removed and its notification
                // cancelled rather than updated.
                removeNotification(bda);
            } else if (((String) ((Map) notifications.get(bda)).get("type")).equals("min") || ((String) ((Map) notifications.get(bda)).get("type")).equals("max")) {
                if (((String) ((Map) notifications.get(bda)).get("acknowledged")).equals("1")) {
                    if ((new Date().getTime() / 1000) - Long.parseLong((String) ((Map) notifications.get(bda)).get("last_seen_time")) > 15 * 60) {
                        notificationData = (Map<String, String>) notifications.get(bda);
                        notificationData.put("content", content);
                        notificationData.put("bda", bda);
                        notificationData.put("bikeId", bikeId);
                        notificationData.put("alertLevel", String.valueOf(alertLevel));
                        notificationData.put("type", type);
                        notificationData.put("first_alert", "0");

                        unacknowledge(bda);
                        updateLastSeenTime(bda);

                        notifications.put(bda, notificationData);

                        showAlertNotification(content, bda, bikeId, alertLevel);
                    } else {
                        // A stored level at or above the new one gives only a quiet update, which
                        // also lowers the stored level. For example, stored 3 with new 2 stores 2
                        // silently; a later reading at 3 then tests 2 >= 3, which fails, and the
                        // alert is raised again.
                        if (Integer.parseInt((String) ((Map) notifications.get(bda)).get("alertLevel")) >= alertLevel) {
                            notificationData = (Map<String, String>) notifications.get(bda);
                            notificationData.put("content", content);
                            notificationData.put("bda", bda);
                            notificationData.put("bikeId", bikeId);
                            notificationData.put("alertLevel", String.valueOf(alertLevel));
                            notificationData.put("type", type);

                            updateLastSeenTime(bda);

                            notifications.put(bda, notificationData);
                        } else {
                            // A higher level overrides the acknowledgement even inside the 15
                            // minutes: stored 1 with new 2 raises the alert at once.
                            notificationData = (Map<String, String>) notifications.get(bda);
                            notificationData.put("content", content);
                            notificationData.put("bda", bda);
                            notificationData.put("bikeId", bikeId);
                            notificationData.put("alertLevel", String.valueOf(alertLevel));
                            notificationData.put("type", type);
                            notificationData.put("first_alert", "0");

                            unacknowledge(bda);
                            updateLastSeenTime(bda);

                            notifications.put(bda, notificationData);

                            showAlertNotification(content, bda, bikeId, alertLevel);
                        }
                    }
                } else {
                    // A repeated level-1 reading on an unacknowledged alert is shown again only
                    // when more than 900 seconds have passed since last_seen_time; otherwise
                    // nothing changes, not even the time. With last seen at 0 s and a reading
                    // every minute, the next post comes at 960 s and the count restarts there.
                    if (alertLevel == 1 && ((String) ((Map) notifications.get(bda)).get("alertLevel")).equals(String.valueOf(alertLevel))) {
                        if((new Date().getTime() / 1000) - Long.parseLong((String) ((Map) notifications.get(bda)).get("last_seen_time")) > 15 * 60) {
                            notificationData = (Map<String, String>) notifications.get(bda);
                            notificationData.put("content", content);
                            notificationData.put("bda", bda);
                            notificationData.put("bikeId", bikeId);
                            notificationData.put("alertLevel", String.valueOf(alertLevel));
                            notificationData.put("type", type);

                            updateLastSeenTime(bda);

                            notifications.put(bda, notificationData);
                            showAlertNotification(content, bda, bikeId, alertLevel);
                        }
                    } else {
                        // Any other unacknowledged min or max reading, such as a level change or a
                        // repeated level above 1, updates the record and posts it again.
                        notificationData = (Map<String, String>) notifications.get(bda);
                        notificationData.put("content", content);
                        notificationData.put("bda", bda);
                        notificationData.put("bikeId", bikeId);
                        notificationData.put("alertLevel", String.valueOf(alertLevel));
                        notificationData.put("type", type);

                        updateLastSeenTime(bda);

                        notifications.put(bda, notificationData);
                        showAlertNotification(content, bda, bikeId, alertLevel);
                    }
                }
            }
        } else {
            // The type changed since the record was written. Only a stored zero type consults the
            // bike here, and the check uses the old type, so a record moving from zero to another
            // type is dropped while the bike has zero alerts off.
            Bike selectedBike = Bike.getInstance(bikeId);

            if (((String) ((Map) notifications.get(bda)).get("type")).equals("zero")) {
                if (selectedBike != null && selectedBike.isGetZeroAlert()) {
                    notificationData = (Map<String, String>) notifications.get(bda);
                    notificationData.put("content", content);
                    notificationData.put("bda", bda);
                    notificationData.put("bikeId", bikeId);
                    notificationData.put("alertLevel", String.valueOf(alertLevel));
                    notificationData.put("type", type);
                    notificationData.put("first_alert", "0");

                    unacknowledge(bda);
                    updateLastSeenTime(bda);

                    notifications.put(bda, notificationData);

                    showAlertNotification(content, bda, bikeId, alertLevel);
                } else {
                    removeNotification(bda);
                }
            } else {
                // Every other type change takes the new data, resets first_alert and
                // acknowledgement and shows at once, so a switch from min to max, for example,
                // alerts even when the old alert was just acknowledged.
                notificationData = (Map<String, String>) notifications.get(bda);
                notificationData.put("content", content);
                notificationData.put("bda", bda);
                notificationData.put("bikeId", bikeId);
                notificationData.put("alertLevel", String.valueOf(alertLevel));
                notificationData.put("type", type);
                notificationData.put("first_alert", "0");

                unacknowledge(bda);
                updateLastSeenTime(bda);

                notifications.put(bda, notificationData);

                showAlertNotification(content, bda, bikeId, alertLevel);
            }
        }
    }

    /**
     * Cancels the notification of every recorded sensor, then empties both collections. Cancelling
     * does not change notifications, so walking its key set here does not conflict with it.
     * notificationIds stays as it is, so sensors keep their ids afterwards, and the Bluetooth,
     * location, push and reminder notifications are not touched.
     */
    public static void clearAll() {
        Iterator<String> iterator = notifications.keySet().iterator();
        while (iterator.hasNext()) {
            cancelNotification(iterator.next());
        }
        firstAlertList.clear();
        notifications.clear();
    }

    /**
     * Does nothing while manager has not been obtained in this process.
     */
    public static void cancelBluetoothNotification() {
        if(manager != null) {
            manager.cancel(bluetoothNotificationId);
        }
    }

    public static void cancelLocationNotification() {
        if(manager != null) {
            manager.cancel(locationNotificationId);
        }
    }

    /**
     * Drops the sensor's record, cancels its notification and takes it out of firstAlertList; each
     * step runs only when there is something to remove. The cancel still works after the record is
     * gone, because it reads notificationIds, not notifications.
     */
    public static void removeNotification(String sensorMac) {
        if (notifications.containsKey(sensorMac)) {
            Log.e(logTag, "remove notification " + sensorMac);
            notifications.remove(sensorMac);
            cancelNotification(sensorMac);
        }
        if (firstAlertList.contains(sensorMac)) {
            Log.e(logTag, "remove first alert list " + sensorMac);
            // firstAlertList is a raw List, and a String argument selects remove(Object), which
            // removes the first equal element instead of treating the argument as an index.
            firstAlertList.remove(sensorMac);
        }
    }

    /**
     * Registers a notification token with the server by POSTing a JSON body holding
     * notification_token and a fixed project value, with the app token in the query string.
     * onSuccess fires only for a response whose success is true and which also has a message
     * string; error statuses, unreadable bodies and setup failures all end in onError.
     */
    public static void sendToken(String token, final SendTokenCallback callback) {
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        String url = FoboApplication.hubBaseUrl + "/send_token?token=" + appToken;

        Log.e("NotificationHelper", "sendToken: url = " + FoboApplication.hubBaseUrl + "/send_token");
        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("notification_token", token);
            postDataParams.put("project", 4);

            Log.e(logTag, "sendToken: postDataParams prepared");

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        // message is read before success is checked, so a response with no message
                        // throws JSONException and reports onError even when success is true.
                        String message = response.getString("message");
                        Log.e(logTag, "sendToken message: " + message);
                        if (success) {
                            callback.onSuccess();
                        } else {
                            callback.onError();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error body is only logged; unlike in fetchNotificationToken, neither the
                    // status nor the body changes the outcome, which is always onError.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        int statusCode = response.statusCode;
                        try {
                            String resultResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                            Log.e(logTag, "sendToken: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + resultResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    callback.onError();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "catch onErrorResponse");
            callback.onError();
        }
    }

    /**
     * Posts or refreshes the alert notification for one sensor; a tap opens NewSensorActivity with
     * the bike's id and name. While UserSession.isAlertEnabled() is false nothing is posted and no
     * id is assigned, though callers have already updated the record. The channel follows the
     * stored type, the level and the RINGTONE and LONG_ALERT preferences; with LONG_ALERT on,
     * sound and vibration are started directly and the long channel gets no custom sound.
     */
    public static void showAlertNotification(String content, String bda, String bikeId, int alertLevel) {

        // Slot 0 serves the default ringtone, 1 Space, 2 level-1 min or max, 3 Buzzer Alert and 4
        // Buzzer Loud; the L ids fill the same slots when LONG_ALERT is on. Separate ids are
        // needed because a channel's sound cannot change once the channel exists.
        final String[] mChannelId = new String[]{"Channel_FOBO_Notification_0", "Channel_FOBO_Notification_1", "Channel_FOBO_Notification_2", "Channel_FOBO_Notification_3", "Channel_FOBO_Notification_4"};
        final String[] mChannelIdLong = new String[]{"Channel_FOBO_Notification_L0", "Channel_FOBO_Notification_L1", "Channel_FOBO_Notification_L2", "Channel_FOBO_Notification_L3", "Channel_FOBO_Notification_L4"};

        String channelId, channelIdLong;

        if (manager == null) {
            manager = (NotificationManager) FoboApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (UserSession.isAlertEnabled()) {

            // Logs every sensor-to-id mapping on each call and changes no state.
            for(Iterator it = notificationIds.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                Log.e("map", entry.getKey() + " " + entry.getValue());
            }

            // each sensor keeps its own notification id
            if(!notificationIds.containsKey(bda)) {
                // activeNotificationId has to be set here for the notify at the end; a first alert
                // takes nextNotificationId, and later alerts reuse the stored id so the new post
                // replaces the old one.
                activeNotificationId = nextNotificationId;
                nextNotificationId++;
                notificationIds.put(bda, activeNotificationId);
            } else {
                activeNotificationId = (int) notificationIds.get(bda);
            }

            // Rebuilt on every alert, with the same usage and content type as the lazily built
            // copy in the push and reminder methods.
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            Intent notificationIntent = new Intent(FoboApplication.instance, NewSensorActivity.class);
            // The capacity of 1 is only an initial size; the bundle still holds both extras.
            Bundle args = new Bundle(1);
            args.putString("bikeId", bikeId);
            Bike bike = Bike.getInstance(bikeId);

            // An empty bikeName is sent when the bike is unknown or has no name, so the activity
            // always finds the key.
            if (bike != null && bike.getName() != null) {
                args.putString("bikeName", bike.getName());
            } else {
                args.putString("bikeName", "");
            }

            notificationIntent.putExtras(args);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request codes differ between calls, so each alert gets its own PendingIntent
            // carrying its own bikeId and bikeName; with a repeated code and flags of 0 or
            // FLAG_IMMUTABLE the system would return the existing PendingIntent with its older
            // extras.
            int requestID = (int) System.currentTimeMillis();
            PendingIntent pendingIntent;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(FoboApplication.instance, requestID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(FoboApplication.instance, requestID, notificationIntent, 0);
            }

            // The builder starts without a channel, and every branch below sets one before build,
            // which Android 8 and later need in order to show the notification.
            builder = new NotificationCompat.Builder(FoboApplication.instance);
            builder.setSmallIcon(2131231453)
                    .setContentTitle(FoboApplication.instance.getString(2131886315))
                    .setContentText(content)
                    .setDefaults(6)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(content))
                    .setAutoCancel(true)
                    .setPriority(1)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(pendingIntent);

            // getNotificationType reads the record the caller has just written, so the type seen
            // here is the new one.
            if (getNotificationType(bda).equals("min") || getNotificationType(bda).equals("max")) {
                // Level-1 min and max alerts use slot 2 whatever the RINGTONE preference says, and
                // getRingtoneUri(2) gives the same last-branch sound as slot 0.
                if (alertLevel == 1) {
                    channelId = mChannelId[2];
                    channelIdLong = mChannelIdLong[2];
                    if (FoboApplication.instance.getBooleanPreference("LONG_ALERT", false)) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelIdLong, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                        // The long-alert path plays and vibrates directly with a value of 30 and
                        // registers its channel without a custom sound, so the system default
                        // channel sound applies as well.
                        VibrationUtil.playSound(2131820549, 30);
                        VibrationHelper.vibrate(30);

                        builder.setChannelId(channelIdLong);
                        manager.createNotificationChannel(notificationChannel);
                    } else {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setSound(getRingtoneUri(2),audioAttributes);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setVibrationPattern(new long[]{1000, 1000});

                        builder.setChannelId(channelId);
                        manager.createNotificationChannel(notificationChannel);
                    }
                } else {
                    // Each else-if reads RINGTONE again; any value other than Space, Buzzer Alert
                    // or Buzzer Loud, including the Emergency default, selects slot 0.
                    if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Space")) {
                        channelId = mChannelId[1];
                        channelIdLong = mChannelIdLong[1];
                        if (FoboApplication.instance.getBooleanPreference("LONG_ALERT", false)) {
                            NotificationChannel notificationChannel = new NotificationChannel(channelIdLong, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                            VibrationUtil.playSound(2131820548, 30);
                            VibrationHelper.vibrate(30);

                            builder.setChannelId(channelIdLong);
                            manager.createNotificationChannel(notificationChannel);
                        } else {
                            NotificationChannel notificationChannel = new NotificationChannel(channelId, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                            // Among the short min and max channels only Space turns vibration on;
                            // the others set a pattern while vibration is off.
                            notificationChannel.enableVibration(true);
                            notificationChannel.setSound(getRingtoneUri(1),audioAttributes);
                            notificationChannel.setLightColor(Color.RED);
                            notificationChannel.setVibrationPattern(new long[]{1000, 1000});

                            builder.setChannelId(channelId);
                            manager.createNotificationChannel(notificationChannel);
                        }
                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Alert")) {
                        channelId = mChannelId[3];
                        channelIdLong = mChannelIdLong[3];
                        if (FoboApplication.instance.getBooleanPreference("LONG_ALERT", false)) {
                            NotificationChannel notificationChannel = new NotificationChannel(channelIdLong, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                            VibrationUtil.playSound(2131820545, 30);
                            VibrationHelper.vibrate(30);

                            builder.setChannelId(channelIdLong);
                            manager.createNotificationChannel(notificationChannel);
                        } else {
                            NotificationChannel notificationChannel = new NotificationChannel(channelId, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                            notificationChannel.enableVibration(false);
                            notificationChannel.setSound(getRingtoneUri(3),audioAttributes);
                            notificationChannel.setLightColor(Color.RED);
                            notificationChannel.setVibrationPattern(new long[]{1000, 1000});

                            builder.setChannelId(channelId);
                            manager.createNotificationChannel(notificationChannel);
                        }
                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Loud")) {
                        channelId = mChannelId[4];
                        channelIdLong = mChannelIdLong[4];
                        if (FoboApplication.instance.getBooleanPreference("LONG_ALERT", false)) {
                            NotificationChannel notificationChannel = new NotificationChannel(channelIdLong, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                            VibrationUtil.playSound(2131820546, 30);
                            VibrationHelper.vibrate(30);

                            builder.setChannelId(channelIdLong);
                            manager.createNotificationChannel(notificationChannel);
                        } else {
                            NotificationChannel notificationChannel = new NotificationChannel(channelId, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                            notificationChannel.enableVibration(false);
                            notificationChannel.setSound(getRingtoneUri(4),audioAttributes);
                            notificationChannel.setLightColor(Color.RED);
                            notificationChannel.setVibrationPattern(new long[]{1000, 1000});

                            builder.setChannelId(channelId);
                            manager.createNotificationChannel(notificationChannel);
                        }
                    } else {
                        channelId = mChannelId[0];
                        channelIdLong = mChannelIdLong[0];
                        if (FoboApplication.instance.getBooleanPreference("LONG_ALERT", false)) {
                            NotificationChannel notificationChannel = new NotificationChannel(channelIdLong, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                            VibrationUtil.playSound(2131820547, 30);
                            VibrationHelper.vibrate(30);

                            builder.setChannelId(channelIdLong);
                            manager.createNotificationChannel(notificationChannel);
                        } else {
                            NotificationChannel notificationChannel = new NotificationChannel(channelId, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                            notificationChannel.enableVibration(false);
                            notificationChannel.setSound(getRingtoneUri(0),audioAttributes);
                            notificationChannel.setLightColor(Color.RED);
                            notificationChannel.setVibrationPattern(new long[]{1000, 1000});

                            builder.setChannelId(channelId);
                            manager.createNotificationChannel(notificationChannel);
                        }
                    }
                }
            } else {
                // Alerts of other types use the same ringtone slots as the min and max path, so
                // both paths register the same channel ids; because a channel keeps the settings
                // of its first creation, whichever path registers an id first on a device decides
                // its sound and pattern.
                if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Space")) {
                    channelId = mChannelId[1];
                    channelIdLong = mChannelIdLong[1];
                    if (FoboApplication.instance.getBooleanPreference("LONG_ALERT", false)) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelIdLong, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                        VibrationUtil.playSound(2131820548, 30);
                        VibrationHelper.vibrate(30);

                        builder.setChannelId(channelIdLong);
                        manager.createNotificationChannel(notificationChannel);
                    } else {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableVibration(true);
                        notificationChannel.setSound(getRingtoneUri(1),audioAttributes);
                        notificationChannel.setLightColor(Color.RED);
                        // This three-step pattern differs from the two-step one the min and max
                        // path gives the same Space channel id, and only the first registration on
                        // a device takes effect.
                        notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000});

                        builder.setChannelId(channelId);
                        manager.createNotificationChannel(notificationChannel);
                    }
                } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Alert")) {
                    channelId = mChannelId[3];
                    channelIdLong = mChannelIdLong[3];
                    if (FoboApplication.instance.getBooleanPreference("LONG_ALERT", false)) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelIdLong, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                        VibrationUtil.playSound(2131820545, 30);
                        VibrationHelper.vibrate(30);

                        builder.setChannelId(channelIdLong);
                        manager.createNotificationChannel(notificationChannel);
                    } else {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setSound(getRingtoneUri(3),audioAttributes);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setVibrationPattern(new long[]{1000, 1000});

                        builder.setChannelId(channelId);
                        manager.createNotificationChannel(notificationChannel);
                    }
                } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Loud")) {
                    channelId = mChannelId[4];
                    channelIdLong = mChannelIdLong[4];
                    if (FoboApplication.instance.getBooleanPreference("LONG_ALERT", false)) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelIdLong, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                        VibrationUtil.playSound(2131820546, 30);
                        VibrationHelper.vibrate(30);

                        builder.setChannelId(channelIdLong);
                        manager.createNotificationChannel(notificationChannel);
                    } else {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setSound(getRingtoneUri(4),audioAttributes);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setVibrationPattern(new long[]{1000, 1000});

                        builder.setChannelId(channelId);
                        manager.createNotificationChannel(notificationChannel);
                    }
                } else {
                    channelId = mChannelId[0];
                    channelIdLong = mChannelIdLong[0];
                    if (FoboApplication.instance.getBooleanPreference("LONG_ALERT", false)) {
                        NotificationChannel notificationChannel = new NotificationChannel(channelIdLong, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                        VibrationUtil.playSound(2131820547, 30);
                        VibrationHelper.vibrate(30);

                        builder.setChannelId(channelIdLong);
                        manager.createNotificationChannel(notificationChannel);
                    } else {
                        NotificationChannel notificationChannel = new NotificationChannel(channelId, "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
                        notificationChannel.enableVibration(false);
                        notificationChannel.setSound(getRingtoneUri(0),audioAttributes);
                        notificationChannel.setLightColor(Color.RED);
                        notificationChannel.setVibrationPattern(new long[]{1000, 1000});

                        builder.setChannelId(channelId);
                        manager.createNotificationChannel(notificationChannel);
                    }
                }
            }

            //Do this when adding a notification
            NotificationChannel notificationChannel = new NotificationChannel("notification_FOBO_channelRv", "FOBO Bike 2", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(getRingtoneUri(0),audioAttributes);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000});

            // This extra channel is registered on every alert, but the notification still posts to
            // the channel chosen above, because setChannelId has already fixed it.
            manager.createNotificationChannel(notificationChannel);

            // Posting under the sensor's stored id replaces any earlier alert for that sensor;
            // setOnlyAlertOnce is not set, so a repost can play the channel sound again.
            manager.notify(activeNotificationId, builder.build());
        }
    }

    /**
     * Clears the acknowledged flag and removes the address from firstAlertList; the list step runs
     * even when the sensor has no record.
     */
    public static void unacknowledge(String sensorMac) {
        Map<String, String> notificationData;

        if (notifications.containsKey(sensorMac)) {
            Log.e(logTag, "unAcknowledge notification " + sensorMac);
            notificationData = (Map<String, String>)notifications.get(sensorMac);

            if (notificationData != null){
                notificationData.put("acknowledged", "0");
                notifications.put(sensorMac, notificationData);
            }
        }

        if(firstAlertList.contains(sensorMac)) {
            firstAlertList.remove(sensorMac);
        }
    }

    /**
     * Turns first_alert from "0" to "1" once and leaves a "1" as it is. It reads first_alert
     * without a null check, so it depends on records built by addNotification, which always set
     * that key.
     */
    public static void updateFirstAlert(String sensorMac) {
        Map<String, String> notificationData;

        if (notifications.containsKey(sensorMac)) {
            Log.e(logTag, "updateFirstAlert notification " + sensorMac);
            notificationData = (Map<String, String>)notifications.get(sensorMac);

            if (notificationData != null && notificationData.get("first_alert").equals("0")){
                notificationData.put("first_alert", "1");
                notifications.put(sensorMac, notificationData);
            }
        }
    }

    /**
     * Stamps the record with the current epoch second, the base of the 15 minute comparisons in
     * updateNotification; an unknown sensor is ignored.
     */
    public static void updateLastSeenTime(String sensorMac) {
        Map<String, String> notificationData;

        if (notifications.containsKey(sensorMac)) {
            Log.e(logTag, "Update sensor last seen time notification " + sensorMac);
            notificationData = (Map<String, String>)notifications.get(sensorMac);

            if (notificationData != null){
                notificationData.put("last_seen_time", String.valueOf(new Date().getTime() / 1000));
                notifications.put(sensorMac,notificationData);
            }
        }
    }

    /**
     * Results of fetchNotificationToken: onTokenReceived for a success body with a token,
     * onNotFound when the server reports found false in a success or error body, and onError for
     * parse, network and setup failures.
     */
    public interface TokenCallback {
        void onTokenReceived(String token);

        void onNotFound();

        void onError();
    }

    /**
     * Results of sendToken: onSuccess only when the server answers success true with a message,
     * and onError for every other outcome.
     */
    public interface SendTokenCallback {
        void onSuccess();

        void onError();
    }
}
