package app.document;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Static checks of the runtime permissions the app needs, the texts that tell the user which of
 * them are missing, and the network and exact-alarm state. Permissions that a version of Android
 * does not have count as granted there.
 */
public abstract class ConnectivityHelper {

    private static final String TAG = "ConnectivityHelper";

    /** "Please allow %s ..." with the quoted names of the missing permission groups. */
    private static final int MESSAGE_PERMISSIONS_DENIED = 2131886817;
    private static final int NAME_NOTIFICATION = 2131886827;
    private static final int NAME_STORAGE = 2131886833;
    private static final int NAME_LOCATION = 2131886820;
    private static final int NAME_BLUETOOTH = 2131886812;

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Precise location.
     */
    public static boolean hasFineLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Precise or approximate location.
     */
    public static boolean hasLocationPermission(Context context) {
        return hasFineLocationPermission(context)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Location while the app is in the background; before Android 10 the foreground grant covers
     * it.
     */
    public static boolean hasBackgroundLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasLocationPermission(context);
        }
        return isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Bluetooth scanning, a runtime permission from Android 12.
     */
    public static boolean hasBluetoothScanPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || isGranted(context, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Bluetooth connections, a runtime permission from Android 12.
     */
    public static boolean hasBluetoothConnectPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * The device has Bluetooth LE and the app may talk to it.
     */
    public static boolean canUseBluetooth(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && hasBluetoothConnectPermission(context);
    }

    public static boolean hasCameraPermission(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    /**
     * Writing to storage up to Android 10, reading images from Android 13. Android 11 and 12 have no
     * storage permission the app needs.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return isGranted(context, Manifest.permission.READ_MEDIA_IMAGES);
        }
        return true;
    }

    /**
     * Posting notifications, a runtime permission from Android 13.
     */
    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Exact alarms need the user's consent from Android 12.
     */
    public static boolean canScheduleExactAlarms(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager != null && alarmManager.canScheduleExactAlarms();
    }

    /**
     * True while a network is connected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Names every missing permission group the app asks for, e.g. "Location" and "Bluetooth", in
     * the text that sends the user to the settings. Notifications count only with
     * includeNotification. Returns "" when nothing is missing.
     */
    public static String getDeniedPermissionMessage(Context context, boolean includeNotification) {
        List<String> names = new ArrayList<>();
        if (includeNotification && !hasNotificationPermission(context)) {
            names.add(context.getString(NAME_NOTIFICATION));
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !hasStoragePermission(context)) {
            names.add(context.getString(NAME_STORAGE));
        }
        if (!hasFineLocationPermission(context) || !hasBackgroundLocationPermission(context)) {
            names.add(context.getString(NAME_LOCATION));
        }
        if (!hasBluetoothScanPermission(context) || !hasBluetoothConnectPermission(context)) {
            names.add(context.getString(NAME_BLUETOOTH));
        }
        return formatMessage(context, names);
    }

    /**
     * The same text for location alone: precise location, and background location too with
     * includeBackground. Returns "" when they are granted.
     */
    public static String getLocationPermissionMessage(Context context, boolean includeBackground) {
        List<String> names = new ArrayList<>();
        if (!hasFineLocationPermission(context)
                || includeBackground && !hasBackgroundLocationPermission(context)) {
            names.add(context.getString(NAME_LOCATION));
        }
        return formatMessage(context, names);
    }

    /**
     * Quotes and joins the names: "A", "A" and "B", "A", "B" and "C".
     */
    private static String formatMessage(Context context, List<String> names) {
        if (names.isEmpty()) {
            return "";
        }
        StringBuilder joined = new StringBuilder("\"" + names.get(0) + "\"");
        for (int i = 1; i < names.size(); i++) {
            joined.append(i == names.size() - 1 ? " and \"" : ", \"").append(names.get(i)).append("\"");
        }
        return String.format(context.getString(MESSAGE_PERMISSIONS_DENIED), joined);
    }
}
