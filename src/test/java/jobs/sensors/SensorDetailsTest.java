package jobs.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import app.document.CsvLogger;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.SensorDetailsActivity;
import stubs.hub.HubStandIn;
import stubs.sensor.SensorStandIn;
import support.Host;

/** A sensor's details and its reading history, drawn from the readings log. */
@RunWith(RobolectricTestRunner.class)
public class SensorDetailsTest {

    /**
     * FRONT is the only address recorded on the hub; SPARE is never recorded, so rows logged for
     * it must stay out of the front sensor's history.
     */
    private static final String FRONT = "AABBCCDDEEFF";
    private static final String SPARE = "112233445566";

    private HubStandIn hub;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        Rig.freshProcess();
        hub = Rig.signedIn();
        SensorStandIn.install(RuntimeEnvironment.getApplication());
        // the sensor is installed but out of range: only the log speaks for it
        JSONObject bike = Rig.bike(hub, "Ducati");
        hub.addSensor(bike.getString("s_n"), FRONT, 2).put("status", 1).put("type", "bike")
                .put("secretKey", bike.getString("secret"));
    }

    @After
    public void tearDown() {
        Host.end(hub);
    }

    /** A reading of the front sensor as the app logs it, taken the given number of hours ago. */
    private static void logged(String bda, double hoursAgo, int pressure, int temperature) {
        // Times use the default time zone and US digits; hoursAgo is a double, so 30 hours
        // subtracts 30 × 3,600,000 = 108,000,000 ms from now.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - (long) (hoursAgo * 3600_000L)));
        CsvLogger.appendMidgetLog("Ducati", 2, bda, time, pressure, temperature, 3000, -60, 0, 0, "midget_log");
    }

    private static int points(Series<?> series) {
        int count = 0;
        // Infinite bounds take every point, and the loop's update step calls next, so each point
        // is counted once.
        for (Iterator<?> values = series.getValues(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY); values.hasNext(); values.next()) {
            count++;
        }
        return count;
    }

    /**
     * Both bounds are rounded to one decimal by scaling by ten: a lowest value of 30.46 gives
     * Math.round(304.6) = 305, printed as 30.5.
     */
    private static String range(Series<?> series) {
        return points(series) + " points " + Math.round(series.getLowestValueY() * 10) / 10.0 + ".."
                + Math.round(series.getHighestValueY() * 10) / 10.0;
    }

    /** Job 10: the front tyre's details page draws its logged readings, pressure in psi and temperature. */
    @Test
    public void detailsShowReadingHistory() throws Exception {
        logged(FRONT, 30, 250, 20);
        logged(FRONT, 5, 230, 28);
        logged(FRONT, 1, 210, 31);
        screen = Rig.openFirstBike();

        screen.findViewById(R.id.sensorBottomLImageLayout).performClick();
        Activity details = Host.followStarted(screen);
        assertTrue(details instanceof SensorDetailsActivity);
        Rig.run(2000);
        GraphView graph = details.findViewById(R.id.graphView);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals("3 points 30.5..36.3", range(graph.getSeries().get(0)));
        assertEquals("3 points 20.0..31.0", range(graph.getSecondScale().getSeries().get(0)));
        // drawn, its pressure scale spans the readings
        Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
        // Drawing onto a bitmap of the graph's own size makes the shadow canvas record each text
        // drawn; text events 0 and 4 are expected to be the pressure scale's lowest and highest
        // labels.
        graph.draw(canvas);
        assertEquals("30.5", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertEquals("36.3", shadowOf(canvas).getDrawnTextEvent(4).text);
        assertTrue(Host.visibleTexts(details.getWindow().getDecorView()).contains("AABBCCDDEEFF"));
    }

    /**
     * The history keeps only this sensor's readings of the last 7 days, in time order, without the raw
     * values the sensor sends when it has none (1023, 2047); with no log yet, "View readings" says so.
     */
    @Test
    public void historyKeepsOnlyRecentValidReadingsOfThisSensor() throws Exception {
        // With no rows logged yet, View readings shows a toast instead of a graph.
        screen = Rig.openFirstBike();
        screen.findViewById(R.id.sensorBottomLImageLayout).performLongClick();
        Rig.run(300);
        Rig.choose("View readings");
        Rig.run(1500);
        assertEquals("No readings yet", ShadowToast.getTextOfLatestToast());

        // Of these seven rows, only the 30-hour 250 and the 3-hour 230 fit the expected
        // 33.4..36.3. The 9-day row is too old, SPARE is another sensor, and 1023 and 2047 are
        // no-reading values. The 190 row, logged after a later one, is not drawn either.
        logged(FRONT, 9 * 24, 200, 20);
        logged(FRONT, 30, 250, 20);
        logged(SPARE, 20, 150, 20);
        logged(FRONT, 10, 1023, 20);
        logged(FRONT, 6, 2047, 20);
        logged(FRONT, 3, 230, 28);
        logged(FRONT, 4, 190, 28);
        screen.findViewById(R.id.sensorBottomLImageLayout).performLongClick();
        Rig.run(300);
        Rig.choose("View readings");
        Rig.run(2000);
        // The history opens as a dialog fragment tagged SensorGraphDialog, whose graph has the id
        // plot rather than graphView.
        DialogFragment shown = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("SensorGraphDialog");
        GraphView graph = shown.getDialog().findViewById(R.id.plot);
        assertEquals(View.VISIBLE, graph.getVisibility());
        assertEquals("2 points 33.4..36.3", range(graph.getSeries().get(0)));
    }

    /** A bike without sensors gets a sensors screen with no pages, which stays open. */
    @Test
    public void detailsOfBikeWithoutSensorsStayOpen() throws Exception {
        JSONObject bare = Rig.bike(hub, "Vespa");
        // The main activity runs first; the details screen is then built straight from an intent
        // naming the bare bike, not the first bike.
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        Rig.run(3000);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), SensorDetailsActivity.class)
                .putExtra("bikeId", bare.getString("s_n")).putExtra("isSharee", false).putExtra("sensorPos", 1);
        Activity details = Robolectric.buildActivity(SensorDetailsActivity.class, open).setup().get();
        Rig.run(1000);
        assertFalse(details.isFinishing());
        ViewPager2 pages = details.findViewById(R.id.sensor_viewpager);
        // Zero pages while not finishing: an empty sensor list leaves the screen open.
        assertEquals(0, pages.getAdapter().getItemCount());
    }
}
