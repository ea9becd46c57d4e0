package jobs.devices;

import java.lang.reflect.Field;

import app.document.BluetoothHelper;
import app.document.NotificationHelper;

/**
 * Puts the app's process-wide handles back as a fresh process finds them. Robolectric gives every test a new
 * application, Bluetooth adapter and notification manager, while the app keeps the first ones it saw in statics.
 */
final class Fresh {

    private Fresh() {
    }

    /** Forgets the Bluetooth adapter and scanner BluetoothHelper cached, and its scanning flag. */
    static void bluetooth() {
        set(BluetoothHelper.class, "bluetoothAdapter", null);
        set(BluetoothHelper.class, "scanner", null);
        BluetoothHelper.continuousScanning = false;
    }

    /** Forgets the notification manager NotificationHelper cached. */
    static void notifications() {
        set(NotificationHelper.class, "manager", null);
    }

    private static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
