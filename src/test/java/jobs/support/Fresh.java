/*
 * Resets the app's static state by reflection and direct calls. Seven FoboBaseActivity flags go
 * back to false, and BluetoothHelper's scan is stopped and its filters cleared before its adapter
 * and scanner fields are nulled. NotificationHelper's manager is nulled, and the static bike,
 * sensor and group-ride lists are emptied in place.
 */
package jobs.support;

import java.lang.reflect.Field;

import app.document.BluetoothHelper;
import app.document.NotificationHelper;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;

/**
 * Robolectric keeps one class loader for many tests, so the app's process-wide state outlives a test's application;
 * this puts it back as a newly started process has it.
 */
final class Fresh {

    private Fresh() {
    }

    static void process() {
        try {
            for (String flag : new String[]{"isInitialised", "isPermissionChecked", "isSavingAppVersion",
                    "isFirmwareChecked", "isMigrating", "isBluetoothEnabled", "isLocationEnabled"}) {
                set(FoboBaseActivity.class, flag, false);
            }
            BluetoothHelper.stopScan2();
            BluetoothHelper.clearScanFilters();
            set(BluetoothHelper.class, "bluetoothAdapter", null);
            set(BluetoothHelper.class, "scanner", null);
            set(NotificationHelper.class, "manager", null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once as an AssertionError.
            throw new AssertionError(e);
        }
        Bike.getBikeList().clear();
        Sensor.getSensorList().clear();
        GroupRide.getGroupRideList().clear();
    }

    /**
     * Only static fields: the null target in field.set names no instance.
     */
    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
