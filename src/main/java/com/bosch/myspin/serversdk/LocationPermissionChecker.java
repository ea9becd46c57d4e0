package com.bosch.myspin.serversdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bosch.myspin.serversdk.utils.Logger;

import java.util.List;

/**
 * Utility class to check the apps location permission and whether it's running in the foreground.
 */
public final class LocationPermissionChecker {

    public static final Logger.LogComponent logComponent = Logger.LogComponent.VehicleData;
    public final Context context;

    /**
     * Constructor.
     *
     * @param context the context used for the checks.
     */
    public LocationPermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * From Android Q on, fine location is enough when the app process or one of its services is in
     * the foreground. Otherwise background location is required. Before Q, only fine location is
     * checked.
     */
    public final boolean hasRuntimeLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // UIアプリ本体がフォアグランドにあれば、位置情報権限を返す。
            if (isAppInForeground()) {
                return hasFineLocationPermission();
            }

            // フォアグランドのサービス（アクティビティでないUI）がある場合は、位置情報権限を返す。
            if (isServiceRunningInForeground()) {
                return hasFineLocationPermission();
            }

            // サービスの起動のみ状態の場合、バックグランド位置情報権限を返す。
            return hasBackgroundLocationPermission();
        }
        return hasFineLocationPermission();
    }

    /**
     * Indicates whether the ACCESS_FINE_LOCATION is granted.
     *
     * @return true if the permission is granted
     */
    public final boolean hasFineLocationPermission() {
        // Only the permission state is checked; nothing is requested from the user.
        boolean granted = PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION);
        Logger.logDebug(logComponent, "LocationPermissionChecker/getRuntimeLocationPermission: " + granted);
        return granted;
    }

    private boolean hasBackgroundLocationPermission() {
        boolean granted = PackageManager.PERMISSION_GRANTED
            == context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Logger.logDebug(logComponent, "LocationPermissionChecker/getRuntimeBackgroundLocationPermission: " + granted);
        return granted;
    }

    private boolean isAppInForeground() {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
            if (processes != null) {
                final String packageName = context.getPackageName();
                // The process name must equal the package name exactly, so a process named with a
                // suffix after the package is not counted.
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // IMPORTANCE_FOREGROUND: A foreground process to the user. This process is running
                    // some component that is visible to the user, or if it is in the process of
                    // switching from one to another visible component.
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(packageName)) {
                        Logger.logDebug(logComponent, "LocationPermissionChecker/isAppInForeground: true");
                        return true;
                    }
                }
                Logger.logDebug(logComponent, "LocationPermissionChecker/isAppInForeground: false");
            }
        }
        // A missing ActivityManager or a null process list counts as not in the foreground.
        return false;
    }

    /**
     * サービスがフォアグランドにある場合のみ true を返す。
     *
     * @return サービスがフォアグランドの場合は、true を返す。
     */
    private boolean isServiceRunningInForeground() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Integer.MAX_VALUE asks for all running services without a limit.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : services) {
                // The service must belong to this package and run as a foreground service; either
                // condition alone is not enough.
                if (context.getPackageName().equals(service.service.getPackageName()) && service.foreground) {
                    Logger.logDebug(logComponent,
                        "LocationPermissionChecker/isServiceRunningInForeground: Foreground service: "
                            + service.service.flattenToShortString());
                    return true;
                }
            }
        }
        return false;
    }
}
