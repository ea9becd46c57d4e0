package jobs.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.LoginActivity;
import stubs.hub.HubStandIn;
import stubs.sensor.SensorStandIn;
import support.Host;

/** The bike screen's tyre sensor jobs: installing and replacing sensors, and the actions on one. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreenTest {

    private static final String FRONT = "AABBCCDDEEFF";
    private static final String SPARE = "112233445566";

    private HubStandIn hub;
    private SensorStandIn sensors;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        Rig.freshProcess();
        hub = Rig.signedIn();
        sensors = SensorStandIn.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Host.end(hub);
    }

    private List<String> tiles() {
        return Host.visibleTexts(screen.getWindow().getDecorView());
    }

    /** A bike whose front tyre has a sensor installed and locked with the bike's key, in range. */
    private JSONObject bikeWithFrontSensor(int status) throws Exception {
        JSONObject bike = Rig.bike(hub, "Red Ducati");
        hub.addSensor(bike.getString("s_n"), FRONT, 2).put("status", status).put("type", "bike")
                .put("secretKey", bike.getString("secret"));
        sensors.addSensor(FRONT, SensorStandIn.Kind.BIKE).setOwnerKey(bike.getString("secret"));
        return bike;
    }

    /** Long-presses the front tyre's tile and picks an action of its menu. */
    private void frontAction(String action) {
        Rig.quiet(hub);
        screen.findViewById(R.id.sensorBottomLImageLayout).performLongClick();
        Rig.run(300);
        assertTrue(Rig.dialogTexts().contains("Options for Front tyre"));
        Rig.choose(action);
    }

    /** Job 6: a new bike's screen asks for its sensors; the one held close is locked, set up and recorded. */
    @Test
    public void installsSensorFromBikeScreen() throws Exception {
        JSONObject bike = Rig.bike(hub, "Red Ducati");
        sensors.addSensor(FRONT, SensorStandIn.Kind.BIKE);
        screen = Rig.openFirstBike();

        Rig.pressPositive(Rig.awaitDialog("install it at Front", 2000));
        AlertDialog next = Rig.awaitDialog("install it at Rear", 40000);

        SensorStandIn.Sensor device = sensors.sensor(FRONT);
        assertEquals(bike.getString("secret"), device.key());
        // min, max, minL2, maxL2, minL3, maxL3 as 16-bit little-endian words
        assertArrayEquals(new byte[]{(byte) 200, 0, 44, 1, (byte) 180, 0, 64, 1, (byte) 160, 0, 84, 1},
                device.pressureLimits());
        List<JSONObject> recorded = hub.sensors();
        assertEquals(1, recorded.size());
        assertEquals(FRONT, recorded.get(0).getString("bda"));
        assertEquals(bike.getString("s_n"), recorded.get(0).getString("bikeId"));
        assertEquals(2, recorded.get(0).getInt("tirePosition"));
        assertEquals("1.0.0", recorded.get(0).getString("firmware"));
        // skipping the rear ends the setup; once scanning resumes the screen shows the reading (250 kPa)
        Rig.press(next, DialogInterface.BUTTON_NEGATIVE);
        Rig.pressPositive(Rig.awaitDialog("Tap OK to resume", 2000));
        Rig.advertiseUntil(sensors, () -> tiles().contains("36.3"), 10000);
    }

    /** Job 6, replace: a new sensor takes the old one's record and tyre; the old one, heard too, is passed over. */
    @Test
    public void replacesSensorKeepingItsTyre() throws Exception {
        JSONObject bike = bikeWithFrontSensor(1);
        String recordId = hub.sensors().get(0).getString("_id");
        sensors.addSensor(SPARE, SensorStandIn.Kind.BIKE).setRssi(-80);
        screen = Rig.openFirstBike();

        frontAction("Replace sensor");
        Rig.pressPositive(Rig.awaitDialog("will be replaced", 1000));
        Rig.pressPositive(Rig.awaitDialog("The sensor has been replaced", 40000));

        JSONObject record = hub.sensors().get(0);
        assertEquals(1, hub.sensors().size());
        assertEquals(recordId, record.getString("_id"));
        assertEquals(SPARE, record.getString("bda"));
        assertEquals(2, record.getInt("tirePosition"));
        assertEquals(bike.getString("secret"), sensors.sensor(SPARE).key());
        assertEquals(0, sensors.sensor(FRONT).connections());
    }

    /**
     * One sensor per address: a sensor installed on someone else's bike is refused with "in use", one on
     * another of the rider's bikes with that bike's name; neither is locked nor recorded.
     */
    @Test
    public void installRefusesSensorInstalledElsewhere() throws Exception {
        Rig.bike(hub, "Red Ducati");
        JSONObject vespa = Rig.bike(hub, "Vespa");
        hub.addSensor(vespa.getString("s_n"), SPARE, 3).put("status", 1).put("type", "bike");
        hub.addUser("other@example.com", "secret", "Other");
        JSONObject theirs = hub.addBike("other@example.com", "Their bike", 1);
        hub.addSensor(theirs.getString("s_n"), FRONT, 2).put("status", 1);
        sensors.addSensor(FRONT, SensorStandIn.Kind.BIKE).setRssi(-50);
        sensors.addSensor(SPARE, SensorStandIn.Kind.BIKE).setRssi(-70);
        screen = Rig.openFirstBike();

        Rig.pressPositive(Rig.awaitDialog("install it at Front", 2000));
        AlertDialog refused = Rig.awaitDialog("Sensor in use", 40000);
        assertTrue(Rig.dialogTexts().contains("Sensor " + FRONT + " is already in use by Others."));

        sensors.sensor(FRONT).setInRange(false);
        Rig.pressPositive(refused);
        Rig.awaitDialog("Sensor already paired", 40000);
        assertTrue(Rig.dialogTexts().contains("Sensor " + SPARE + " is already installed at Rear on Vespa."));

        assertNull(sensors.sensor(FRONT).key());
        assertNull(sensors.sensor(SPARE).key());
        assertEquals(0, sensors.sensor(FRONT).connections() + sensors.sensor(SPARE).connections());
        assertEquals(2, hub.sensors().size());
    }

    /**
     * The hub failing during an install: a 5xx reply and no network each end in a message with a retry,
     * before the sensor is touched; a refused session (403) signs the rider out.
     */
    @Test
    public void installReportsHubFailures() throws Exception {
        Rig.bike(hub, "Red Ducati");
        sensors.addSensor(FRONT, SensorStandIn.Kind.BIKE);
        screen = Rig.openFirstBike();

        // the hub fails once the scan runs: its check of the address answers 500
        Rig.pressPositive(Rig.awaitDialog("install it at Front", 2000));
        Rig.awaitDialog("Connecting to the sensor", 2000);
        hub.stop();
        HttpServer failing = Rig.failingHub();
        AlertDialog failed;
        try {
            failed = Rig.awaitDialog("The Fobo hub reported an error.", 10000);
        } finally {
            failing.stop(0);
        }

        // no network: the version check before the scan fails
        Rig.pressPositive(failed);
        failed = Rig.awaitDialog("The sensor could not be updated.", 10000);
        assertNull(sensors.sensor(FRONT).key());
        assertEquals(0, sensors.sensor(FRONT).connections());

        // the hub is back but no longer knows the session
        hub = Host.startHub();
        Rig.pressPositive(failed);
        Rig.pressPositive(Rig.awaitDialog("You have been signed out.", 40000));
        assertTrue(Rig.started().contains(LoginActivity.class.getName()));
        assertEquals("", FoboApplication.instance.getStringPreference("APP_TOKEN", ""));
        assertNull(sensors.sensor(FRONT).key());
    }

    /** Job 7: swapping the front sensor to the rear tyre moves it on the hub and on the screen. */
    @Test
    public void swapsSensorToOtherTyre() throws Exception {
        bikeWithFrontSensor(1);
        screen = Rig.openFirstBike();
        Rig.advertiseUntil(sensors, () -> tiles().contains("Front:36.0 psi"), 5000);

        frontAction("Swap position");
        Rig.choose("Rear");
        Rig.pressPositive(Rig.dialog());
        Rig.awaitDialog("The sensors have been swapped.", 10000);

        assertEquals(3, hub.sensors().get(0).getInt("tirePosition"));
        Rig.runUntil(() -> tiles().contains("Rear:36.0 psi") && !tiles().contains("Front:36.0 psi"), 3000);
    }

    /** A swap with the hub out of reach is offered again with the reason; with the session gone it signs out. */
    @Test
    public void swapReportsHubFailures() throws Exception {
        bikeWithFrontSensor(1);
        screen = Rig.openFirstBike();
        Rig.advertiseUntil(sensors, () -> tiles().contains("Front:36.0 psi"), 5000);

        hub.stop();
        frontAction("Swap position");
        Rig.choose("Rear");
        Rig.pressPositive(Rig.dialog());
        AlertDialog again = Rig.awaitDialog("The internet is not available.", 10000);
        assertTrue(tiles().contains("Front:36.0 psi"));

        hub = Host.startHub();
        Rig.pressPositive(again);
        Rig.choose("Rear");
        Rig.pressPositive(Rig.dialog());
        Rig.pressPositive(Rig.awaitDialog("You have been signed out.", 10000));
        assertTrue(Rig.started().contains(LoginActivity.class.getName()));
    }

    /**
     * Disable stops a sensor's readings and enable brings them back, each recorded on the hub; release
     * reaches the sensor, frees it on the hub and empties the tyre.
     */
    @Test
    public void disablesEnablesAndReleasesSensor() throws Exception {
        bikeWithFrontSensor(1);
        screen = Rig.openFirstBike();
        Rig.advertiseUntil(sensors, () -> tiles().contains("36.3"), 10000);

        frontAction("Disable sensor");
        Rig.pressPositive(Rig.awaitDialog("Disable Front tyre?", 1000));
        Rig.pressPositive(Rig.dialog());
        Rig.awaitDialog("Sensor removed", 10000);
        assertEquals(0, hub.sensors().get(0).getInt("status"));
        Rig.runUntil(() -> tiles().contains("Disabled"), 3000);

        frontAction("Enable sensor");
        Rig.pressPositive(Rig.dialog());
        Rig.awaitDialog("Sensor updated", 10000);
        assertEquals(1, hub.sensors().get(0).getInt("status"));
        Rig.advertiseUntil(sensors, () -> tiles().contains("36.3"), 10000);

        frontAction("Release sensor");
        Rig.pressPositive(Rig.awaitDialog("Release Front tyre?", 1000));
        Rig.awaitDialog("The sensor has been deleted.", 40000);
        assertTrue(hub.sensors().get(0).getBoolean("released"));
        assertEquals(1, sensors.sensor(FRONT).connections());
        Rig.runUntil(() -> !tiles().contains("36.3"), 3000);
    }

    /**
     * Sync writes the bike's limits to a sensor that needs it, with the owner key, and puts it back in use;
     * a sensor locked by another key is not written and stays unsynced.
     */
    @Test
    public void syncsSensorWithOwnerKeyOnly() throws Exception {
        JSONObject bike = bikeWithFrontSensor(2);
        sensors.sensor(FRONT).setOwnerKey("someone else's key");
        screen = Rig.openFirstBike();
        Rig.runUntil(() -> tiles().contains("Tap to sync"), 5000);

        frontAction("Sync sensor");
        Rig.pressPositive(Rig.awaitDialog("written to the sensor at Front again", 1000));
        Rig.pressPositive(Rig.awaitDialog("An upgrade from the sensor settings is recommended.", 1000));
        AlertDialog failed = Rig.awaitDialog("Try again", 40000);
        assertNull(sensors.sensor(FRONT).pressureLimits());
        assertEquals(2, hub.sensors().get(0).getInt("status"));

        Rig.press(failed, DialogInterface.BUTTON_NEGATIVE);
        sensors.sensor(FRONT).setOwnerKey(bike.getString("secret"));
        frontAction("Sync sensor");
        Rig.pressPositive(Rig.awaitDialog("written to the sensor at Front again", 1000));
        Rig.pressPositive(Rig.awaitDialog("An upgrade from the sensor settings is recommended.", 1000));
        Rig.awaitDialog("The sensor settings have been written again.", 40000);

        assertArrayEquals(new byte[]{(byte) 200, 0, 44, 1, (byte) 180, 0, 64, 1, (byte) 160, 0, 84, 1},
                sensors.sensor(FRONT).pressureLimits());
        assertEquals(1, hub.sensors().get(0).getInt("status"));
        Rig.advertiseUntil(sensors, () -> tiles().contains("36.3"), 10000);
    }
}
