package jobs.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.NewSensorActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.services.FoboService;
import my.com.valletra.fobobike2.widgets.BikeWidgetProvider;
import stubs.hub.HubStandIn;
import stubs.sensor.SensorStandIn;
import support.Host;

/** Watching the tyres while the app runs in the background, and the alerts it raises. */
@RunWith(RobolectricTestRunner.class)
public class LiveMonitoringTest {

    private static final String FRONT = "AABBCCDDEEFF";

    private HubStandIn hub;
    private SensorStandIn sensors;
    private JSONObject bike;

    @Before
    public void setUp() throws Exception {
        Rig.freshProcess();
        hub = Rig.signedIn();
        sensors = SensorStandIn.install(RuntimeEnvironment.getApplication());
        bike = Rig.bike(hub, "Ducati");
        // installed on the front tyre and last heard an hour ago
        hub.addSensor(bike.getString("s_n"), FRONT, 2).put("status", 1).put("type", "bike")
                .put("secretKey", bike.getString("secret")).put("lastSeenTimestamp", String.valueOf(System.currentTimeMillis() / 1000 - 3600));
        sensors.addSensor(FRONT, SensorStandIn.Kind.BIKE).setOwnerKey(bike.getString("secret"));
    }

    @After
    public void tearDown() {
        Host.end(hub);
    }

    /**
     * Job 8: readings reach the home screen while it is shown; with the app in the background the foreground
     * service keeps scanning, and a new reading reaches the sensor cache, the hub and the home-screen widget.
     */
    @Test
    public void readingsReachScreenCacheHubAndWidget() throws Exception {
        ActivityController<FoboMainActivity> home = Robolectric.buildActivity(FoboMainActivity.class).setup();
        Rig.quiet(hub);
        Rig.advertiseUntil(sensors, () -> Host.visibleTexts(home.get().getWindow().getDecorView()).contains("36.3"), 5000);
        FoboApplication.instance.putStringPreference("WIDGET_BIKE_ID", bike.getString("s_n"));
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int widget = shadowOf(widgets).createWidget(BikeWidgetProvider.class, R.layout.bike_widget);
        assertTrue(Host.visibleTexts(shadowOf(widgets).getViewFor(widget)).contains("36.3"));

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FoboService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(FoboService.class, service).create().startCommand(0, 1);
        home.pause().stop();

        sensors.sensor(FRONT).setReading(230, 31, 2900, 0);
        Rig.advertiseUntil(sensors, () -> Sensor.getInstance(FRONT).getPressure() == 230, 5000);
        Sensor cached = Sensor.getSensorList().get(FRONT);
        assertEquals(31, cached.getTemperature());
        assertEquals(2900, cached.getBattery());
        Rig.runUntil(() -> hub.sensors().get(0).optInt("pressure") == 230
                && Host.visibleTexts(shadowOf(widgets).getViewFor(widget)).contains("33.4"), 5000);
        assertEquals(31, hub.sensors().get(0).getInt("temperature"));
    }

    /**
     * Job 9: a pressure drop below the lowest limit raises a notification; tapping it opens the bike, which
     * sounds the alarm once, marks the tyre and clears the notification; later rounds do not sound it again.
     */
    @Test
    public void lowPressureAlertsNotifiesSoundsOnceAndClears() throws Exception {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        ActivityController<FoboMainActivity> home = Robolectric.buildActivity(FoboMainActivity.class).setup();
        Rig.advertiseUntil(sensors, () -> Host.visibleTexts(home.get().getWindow().getDecorView()).contains("36.3"), 5000);
        home.pause().stop();

        sensors.sensor(FRONT).setReading(120, 25, 3000, 0);
        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class));
        Rig.advertiseUntil(sensors, () -> notifications.size() == 1, 5000);
        Notification alert = notifications.getAllNotifications().get(0);
        assertEquals("Ducati: the Front tyre pressure is dangerously low (17.4 psi).",
                alert.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        NewSensorActivity screen = Robolectric.buildActivity(NewSensorActivity.class, tap).setup().get();
        Rig.runUntil(() -> !sounds.isEmpty(), 6000);
        assertEquals(1, sounds.size());
        assertEquals(R.raw.fobo_emergency, sounds.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        assertEquals(0, notifications.size());
        assertTrue(Host.showsImage(screen.findViewById(R.id.iv_alert_rl)));
        Rig.advertiseFor(sensors, 12000);
        assertEquals(1, sounds.size());
    }

    private ActivityController<FoboMainActivity> home;

    /** Opens the app and leaves it once the front sensor's first reading is in, as a rider starting a ride. */
    private ShadowNotificationManager startAndLeave() {
        home = Robolectric.buildActivity(FoboMainActivity.class).setup();
        Rig.advertiseUntil(sensors, () -> Sensor.getInstance(FRONT).getPressure() == 250, 5000);
        Rig.quiet(hub);
        home.pause().stop();
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /** Sends a reading from the front sensor and waits until the hub has it; returns the alert text shown, or null. */
    private String reading(ShadowNotificationManager notifications, int pressure, int temperature, int battery,
                           int alertType) {
        sensors.sensor(FRONT).setReading(pressure, temperature, battery, 0);
        Rig.advertiseUntil(sensors, () -> hub.sensors().get(0).optInt("pressure") == pressure
                && hub.sensors().get(0).optInt("temperature") == temperature
                && hub.sensors().get(0).optInt("battery") == battery, 5000);
        assertEquals("alert type at " + pressure + " kPa", alertType, hub.sensors().get(0).optInt("alertType"));
        return notifications.size() == 0 ? null
                : notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Alert levels follow the tyre's limits (kPa: min 200, minL2 180, minL3 160, max 300, maxL2 320, maxL3 340):
     * a limit itself is normal on the min/max line and alerting on the L2/L3 lines; heat alerts, a weak
     * battery only marks the tyre, and a normal reading clears the notification.
     */
    @Test
    public void alertLevelsFollowTyreLimits() throws Exception {
        ShadowNotificationManager notifications = startAndLeave();

        assertNull(reading(notifications, 200, 25, 3000, Sensor.NORMAL));
        assertEquals("Ducati: the Front tyre pressure is low (28.3 psi).",
                reading(notifications, 195, 25, 3000, Sensor.L1_LOW));
        assertTrue(reading(notifications, 180, 25, 3000, Sensor.L2_LOW).contains("is very low"));
        assertTrue(reading(notifications, 160, 25, 3000, Sensor.L3_LOW).contains("is dangerously low"));
        assertNull(reading(notifications, 300, 25, 3000, Sensor.NORMAL));
        assertTrue(reading(notifications, 310, 25, 3000, Sensor.L1_HIGH).contains("is high"));
        assertTrue(reading(notifications, 320, 25, 3000, Sensor.L2_HIGH).contains("is very high"));
        assertTrue(reading(notifications, 340, 25, 3000, Sensor.L3_HIGH).contains("is dangerously high"));
        assertEquals("Ducati: the Front tyre is too hot.", reading(notifications, 250, 75, 3000, Sensor.TEMP_HIGH));
        assertNull(reading(notifications, 250, 25, 2600, Sensor.BAT_LOW));
        assertNull(reading(notifications, 250, 25, 3000, Sensor.NORMAL));
    }

    /**
     * A flat tyre alerts only on bikes that ask for zero alerts; a reading above what a sensor can measure
     * (700 kPa) is kept out of the cache and the hub and written to the error log.
     */
    @Test
    public void zeroAlertsByBikeSettingAndImplausibleReadingsDropped() throws Exception {
        ShadowNotificationManager notifications = startAndLeave();

        assertNull(reading(notifications, 5, 25, 3000, Sensor.ZERO));
        // zero alerts switched on for the bike (elsewhere); the app picks the setting up when it comes back
        bike.put("getZeroAlert", true);
        home.start().resume();
        Rig.runUntil(() -> Bike.getInstance(bike.optString("s_n")).isGetZeroAlert(), 5000);
        Rig.quiet(hub);
        home.pause().stop();
        assertEquals("Ducati: the Front tyre has no pressure.", reading(notifications, 4, 25, 3000, Sensor.ZERO));

        sensors.sensor(FRONT).setReading(800, 25, 3000, 0);
        Rig.advertiseFor(sensors, 3000);
        assertEquals(4, Sensor.getInstance(FRONT).getPressure());
        assertEquals(4, hub.sensors().get(0).getInt("pressure"));
        File errors = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "errorLog.csv");
        assertTrue(new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8).contains(",800,"));
    }
}
