/*
 * Robolectric tests check how the app's manifest receivers react to Bluetooth state and location
 * provider broadcasts. The helpers first set the state the system would report: the
 * running-services list, the adapter's enabled flag, or both location providers. They then send
 * the matching broadcast. Assertions read warning notifications 999 and 998, started services and
 * the broadcast intents sent. Preferences such as BLUETOOTH_AUTO_START, BLUETOOTH_AUTO_STOP,
 * GROUP_RIDE and APP_TOKEN are switched between steps within one test, so the order of steps
 * matters.
 */
package jobs.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.services.FoboService;

/**
 * Job 38, the system's state broadcasts: Bluetooth switched off or on and location providers
 * changing reach the app's manifest receivers, which warn the rider or clear the warning.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;

    @Before
    public void setUp() {
        Fresh.bluetooth();
        Fresh.notifications();
        app = RuntimeEnvironment.getApplication();
        UserSession.setEmail("rider@example.com");
        // Any non-empty token counts as signed in here. Removing it later stands for a signed-out
        // rider.
        FoboApplication.instance.putStringPreference("APP_TOKEN", "token");
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions on Android 12 and later;
        // both are granted for every test.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void bluetoothOffWarnsWhileMonitoringAndOnClearsIt() {
        monitoring(true);
        bluetooth(BluetoothAdapter.STATE_OFF);
        Notification warning = shadowOf(notifications()).getNotification(999);
        assertEquals(app.getString(R.string.notif_title_attention), shadowOf(warning).getContentTitle().toString());
        assertEquals(app.getString(R.string.msg_bluetooth_off), shadowOf(warning).getContentText().toString());

        bluetooth(BluetoothAdapter.STATE_ON);
        // Switching Bluetooth back on must cancel notification 999, not just stop posting new
        // ones.
        assertNull(shadowOf(notifications()).getNotification(999));
    }

    @Test
    public void bluetoothChangesFollowRiderSettings() {
        // Not monitoring: switching off needs no warning.
        monitoring(false);
        bluetooth(BluetoothAdapter.STATE_OFF);
        // A size of 0 means no notification of any id was posted.
        assertEquals(0, shadowOf(notifications()).size());

        // Auto-start: switching on starts monitoring.
        FoboApplication.instance.putBooleanPreference("BLUETOOTH_AUTO_START", true);
        bluetooth(BluetoothAdapter.STATE_ON);
        // Takes the first queued start, which must be the monitoring service FoboService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FoboService.class.getName(), started.getComponent().getClassName());

        // Auto-stop: switching off asks monitoring to stop instead of warning.
        monitoring(true);
        FoboApplication.instance.putBooleanPreference("BLUETOOTH_AUTO_STOP", true);
        bluetooth(BluetoothAdapter.STATE_OFF);
        // broadcastActions also lists the test's own broadcasts, so the check looks only for the
        // stop action among them.
        assertTrue(broadcastActions().contains("stopfobomidgetservice"));
        assertEquals(0, shadowOf(notifications()).size());

        // Signed out: nothing happens.
        FoboApplication.instance.removePreference("APP_TOKEN");
        FoboApplication.instance.putBooleanPreference("BLUETOOTH_AUTO_STOP", false);
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void locationOffWarnsOnlyWhenFeaturesNeedIt() {
        monitoring(true);
        // Scanning for the sensors needs no location on this Android; gauge pressure and group
        // rides do.
        location(false);
        // With only monitoring enabled, the first location-off broadcast must post nothing.
        assertEquals(0, shadowOf(notifications()).size());

        FoboApplication.instance.putBooleanPreference("GROUP_RIDE", true);
        location(false);
        Notification warning = shadowOf(notifications()).getNotification(998);
        assertEquals(app.getString(R.string.msg_location_off), shadowOf(warning).getContentText().toString());

        location(true);
        assertNull(shadowOf(notifications()).getNotification(998));
        // No stop broadcast is expected from location changes, unlike Bluetooth with auto-stop.
        assertFalse(broadcastActions().contains("stopfobomidgetservice"));
    }

    /** Whether the monitoring service runs, as the system reports its running services. */
    private void monitoring(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        // Not running leaves the list empty, so the system reports no services at all.
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, FoboService.class);
            services.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** The adapter changes state and the system broadcasts it. */
    private void bluetooth(int state) {
        // The adapter is set first, so it reports the same state that the broadcast carries when a
        // receiver queries it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        support.Host.settle(50);
    }

    /** Both location providers change and the system broadcasts it. */
    private void location(boolean on) {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched together, so the state is the same whichever provider a
        // receiver checks.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        support.Host.settle(50);
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        // Every intent the application sent is included, both the test's own state broadcasts and
        // any the receivers sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
