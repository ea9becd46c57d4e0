package jobs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import stubs.hub.HubStandIn;
import stubs.sensor.SensorStandIn;
import support.Host;

/**
 * The CSV logs of sensor readings (job 26) and the crash and system log upload (job 25), as a tyre sensor's
 * advertisement heard by the running app triggers them.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    private static final String EMAIL = "rider@example.com";
    private static final String BDA = "AABBCCDDEEFF";

    private HubStandIn hub;
    private SensorStandIn sensors;
    private String bikeId;
    /**
     * Epoch seconds: milliseconds divided by 1000, minus 3600. It is taken once per test instance
     * and written to the record as both a string and a number.
     */
    private final long hourAgo = System.currentTimeMillis() / 1000 - 3600;

    @Before
    public void setUp() throws Exception {
        Fresh.process();
        hub = Host.startHub();
        hub.addUser(EMAIL, "secret", "Rider");
        hub.user(EMAIL).put("pressureUnit", 2).put("temperatureUnit", 1).put("country", "MY");
        bikeId = hub.addBike(EMAIL, "Red Ducati", 1).getString("s_n");
        // Last heard an hour ago, so the first advertisement counts as a new reading.
        hub.addSensor(bikeId, BDA, 1).put("lastSeenTimestamp", String.valueOf(hourAgo)).put("lastSeen", hourAgo);
        UserSession.setEmail(EMAIL);
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(EMAIL));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
        // With these granted and PERMISSION_SETTING_DONE set, no permission step is left for the
        // start chain.
        shadowOf(FoboApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = (LocationManager) FoboApplication.instance.getSystemService(Context.LOCATION_SERVICE);
        // Both the overall location switch and the GPS provider are turned on.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sensors = SensorStandIn.install(FoboApplication.instance);
    }

    @After
    public void tearDown() {
        Host.end(hub);
    }

    /** The app as the launcher starts it, watching the account's sensors once its start chain settled. */
    private void startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(FoboApplication.instance, FoboMainActivity.class);
        Robolectric.buildActivity(FoboMainActivity.class, launch).setup();
        Host.settle(2000);
        // The scan starts a moment after the start chain asks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The lines of a log in the app's external files, none when it is missing. */
    private static List<String> log(String name) {
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), name);
        try {
            // A missing file counts as zero lines, so size checks in Host.until keep waiting
            // instead of throwing.
            return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : List.of();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * One heard reading gives a header line starting Name,Position. It also gives a row for the
     * bike at position 1, with the address behind a leading apostrophe and the reading's 300 and
     * 25 side by side.
     */
    @Test
    public void readingIsLoggedToCsv() throws Exception {
        sensors.addSensor(BDA, SensorStandIn.Kind.BIKE).setReading(300, 25, 3000, 0);

        startApp();

        Host.until(() -> log("midget_log.csv").size() >= 2, 5000);
        List<String> rows = log("midget_log.csv");
        assertTrue(rows.get(0).startsWith("Name,Position"));
        assertTrue(rows.get(1).startsWith("Red Ducati,1 , 'AABBCCDDEEFF,"));
        assertTrue(rows.get(1).contains(",300,25,"));
    }

    @Test
    public void abnormalReadingIsReportedWhenOptedIn() throws Exception {
        // CRASH_ANALYTIC set before the start opts in, so the 900 reading is posted as a system
        // log of type "and", with the address and pressure in its content and a Bearer
        // authorization header.
        FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);
        sensors.addSensor(BDA, SensorStandIn.Kind.BIKE).setReading(900, 25, 3000, 0);

        startApp();

        Host.until(() -> !hub.systemLogs().isEmpty(), 5000);
        JSONObject report = hub.systemLogs().get(0);
        assertEquals("and", report.getString("type"));
        assertTrue(report.getString("content").contains("SensorBda: " + BDA));
        assertTrue(report.getString("content").contains("Pressure Reading: 900"));
        assertTrue(hub.lastRequest("/system-log").headers.get("authorization").startsWith("Bearer "));
    }

    @Test
    public void csvSkipsReadingsWithinFiveSecondsAndKeepsAbnormalOnesApart() throws Exception {
        // A second hub record, at position 2, also last heard an hour ago.
        hub.addSensor(bikeId, "112233445566", 2).put("lastSeenTimestamp", String.valueOf(hourAgo)).put("lastSeen", hourAgo);
        SensorStandIn.Sensor front = sensors.addSensor(BDA, SensorStandIn.Kind.BIKE).setInRange(false).setReading(300, 25, 3000, 0);
        SensorStandIn.Sensor other = sensors.addSensor("112233445566", SensorStandIn.Kind.BIKE).setInRange(false).setReading(900, 25, 3000, 0);
        startApp();
        // Heard once the start's requests have ended, so that no late bike-list answer resets when they were last heard.
        Host.untilQuiet(hub);
        front.setInRange(true);
        other.setInRange(true);
        // Two lines each means a header plus one row: the 300 reading went to midget_log and the
        // 900 reading to errorLog.
        Host.until(() -> log("midget_log.csv").size() == 2 && log("errorLog.csv").size() == 2, 5000);

        // Heard again at once: the reading just logged stands.
        front.setReading(310, 25, 3000, 0);
        Host.settle(300);

        List<String> errors = log("errorLog.csv");
        assertTrue(errors.get(0).endsWith("HexValue,isMidget"));
        // The abnormal row starts with an empty first field, position 2 and the quoted address,
        // and ends with false under isMidget.
        assertTrue(errors.get(1).startsWith(",2 , '112233445566,") && errors.get(1).endsWith(",false"));
        assertTrue(errors.get(1).contains(",900,25,"));
        // Still two lines: the 310 reading, heard right after the logged 300, was not written.
        assertEquals(2, log("midget_log.csv").size());
    }

    @Test
    public void crashReportsNeedOptInAndSkipRepeatsWithinThirtySeconds() throws Exception {
        SensorStandIn.Sensor front = sensors.addSensor(BDA, SensorStandIn.Kind.BIKE).setReading(900, 25, 3000, 0);
        startApp();
        Host.until(() -> log("errorLog.csv").size() == 2, 5000);
        Host.settle(300);
        // Without the opt-in, the abnormal row is still written but nothing reaches the hub.
        assertTrue(hub.systemLogs().isEmpty());

        // As the crash-analytics question leaves it when the user agrees.
        FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);
        front.advertise();
        Host.until(() -> hub.systemLogs().size() == 1, 5000);
        front.advertise();
        // The third 900 advertisement adds a row, making four lines with the header. The hub still
        // holds a single report, since this repeat comes within thirty seconds.
        Host.until(() -> log("errorLog.csv").size() == 4, 5000);
        Host.settle(300);
        assertEquals(1, hub.systemLogs().size());
    }
}
