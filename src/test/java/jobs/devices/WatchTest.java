package jobs.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.norrarix.bike.activities.BikeListActivity;
import com.norrarix.bike.activities.BikeMainActivity;
import com.norrarix.bike.activities.DialogActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.document.DocumentHelper;
import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.services.WearService;
import stubs.hub.HubStandIn;
import stubs.wear.DataLayerStandIn;
import support.Host;

/**
 * Job 35, the watch: the phone's WearService sends the bike list and the tyre readings over the
 * data layer, the watch screens show them, and the watch's heartbeat brings fresh lists.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private static final String RIDER = "rider@example.com";

    private HubStandIn hub;

    @Before
    public void setUp() {
        DataLayerStandIn.reset();
        hub = Host.startHub();
        hub.addUser(RIDER, "secret", "Rider");
        UserSession.setEmail(RIDER);
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(RIDER));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
    }

    @After
    public void tearDown() {
        Host.end(hub);
        DataLayerStandIn.reset();
    }

    @Test
    public void watchShowsBikesAndTyresFromPhone() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Red Ducati", 1);
        hub.addSensor(bike.getString("s_n"), "AABBCCDDEEFF", 2)
                .put("pressure", 230).put("temperature", 30).put("battery", 3000).put("status", 1);
        phoneLoadsBikes();
        Robolectric.setupService(WearService.class);
        // The list that the service sends when it starts already holds the phone's bike.
        DataMap first = DataMapItem.fromDataItem(DataLayerStandIn.get(FoboApplication.instance).item("/bikeList")).getDataMap();
        assertEquals(List.of(bike.getString("s_n") + ":Red Ducati:1:0"), first.getStringArrayList("message"));

        Activity list = Robolectric.buildActivity(BikeListActivity.class).setup().get();
        Host.settle(300);
        assertEquals(List.of("Red Ducati"), Host.visibleTexts(bikeList(list)));

        // A bike added on the phone reaches the watch with the answer to its next heartbeat.
        hub.addBike(RIDER, "Blue Vespa", 2);
        phoneLoadsBikes();
        // Statuses carry whole seconds of the wall clock; let one pass so the next one is new.
        Host.settle(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(List.of("Blue Vespa", "Red Ducati"), Host.visibleTexts(bikeList(list)));

        bikeList(list).getChildAt(1).performClick();
        Activity tyres = Host.followStarted(list);
        assertTrue(tyres instanceof BikeMainActivity);
        Host.settle(300);
        // Type 1 shows the front (FR) and rear (RR) slots; the tyre at position 2 is RR.
        assertEquals("230", text(tyres, R.id.pressureTextView_1));
        assertEquals("30\u00b0C", text(tyres, R.id.temperatureTextView_1));
        assertEquals("Not installed", text(tyres, R.id.pressureTextView_2));
    }

    @Test
    public void listMarksBikesWithAlertsAndOldReadings() throws Exception {
        long tenMinutesAgo = System.currentTimeMillis() / 1000 - 600;
        JSONObject alert = withLimits(hub.addBike(RIDER, "Alert", 9));
        hub.addSensor(alert.getString("s_n"), "B10000000001", 1).put("pressure", 120).put("status", 1).put("battery", 3000);
        JSONObject old = withLimits(hub.addBike(RIDER, "Old", 9));
        hub.addSensor(old.getString("s_n"), "B10000000002", 1).put("pressure", 250).put("status", 1).put("battery", 3000)
                .put("lastSeenTimestamp", String.valueOf(tenMinutesAgo));
        JSONObject fine = withLimits(hub.addBike(RIDER, "Right", 9));
        hub.addSensor(fine.getString("s_n"), "B10000000003", 1).put("pressure", 250).put("status", 1).put("battery", 3000);
        phoneLoadsBikes();
        Robolectric.setupService(WearService.class);

        Activity list = Robolectric.buildActivity(BikeListActivity.class).setup().get();
        Host.settle(300);
        RecyclerView bikes = bikeList(list);
        assertEquals(List.of("Alert", "Old", "Right"), Host.visibleTexts(bikes));
        assertEquals(R.mipmap.alert_risky_tire, icon(bikes, 0));
        assertEquals(R.mipmap.status_gok, icon(bikes, 1));
        assertEquals(R.mipmap.status_ok, icon(bikes, 2));
    }

    @Test
    public void watchWaitsForPhoneThenReturnsToList() throws Exception {
        // No phone service answers: after 15 s the watch asks the rider to sign in on the phone.
        Activity list = Robolectric.buildActivity(BikeListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Activity dialog = Host.followStarted(list);
        assertTrue(dialog instanceof DialogActivity);
        assertEquals(dialog.getString(R.string.login_error_wear), text(dialog, R.id.empty_text));

        // Once the phone is signed in and its service runs, the dialog goes back to the list.
        hub.addBike(RIDER, "Red Ducati", 1);
        phoneLoadsBikes();
        Robolectric.setupService(WearService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BikeListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void tyreScreenForBikeWithoutSensorsDisabledSensorOrGoneBike() throws Exception {
        JSONObject bare = hub.addBike(RIDER, "Bare", 9);
        JSONObject off = hub.addBike(RIDER, "Off", 9);
        hub.addSensor(off.getString("s_n"), "C10000000001", 1).put("status", 0);
        phoneLoadsBikes();
        Robolectric.setupService(WearService.class);

        Activity tyres = openTyres(bare.getString("s_n"), "9");
        assertEquals(List.of("Not installed", "Not installed", "Not installed", "Not installed"),
                List.of(text(tyres, R.id.pressureTextView_0), text(tyres, R.id.pressureTextView_1),
                        text(tyres, R.id.pressureTextView_2), text(tyres, R.id.pressureTextView_3)));

        tyres = openTyres(off.getString("s_n"), "9");
        assertEquals("Disabled", text(tyres, R.id.pressureTextView_0));
        assertEquals("Not installed", text(tyres, R.id.pressureTextView_1));

        // A bike the phone no longer has: the watch says its bikes could not be loaded, and going
        // back from that message shows the list again.
        tyres = openTyres("0000000000", "9");
        Activity dialog = Host.followStarted(tyres);
        assertTrue(dialog instanceof DialogActivity);
        assertEquals(dialog.getString(R.string.profile_error_wear), text(dialog, R.id.empty_text));
        dialog.onBackPressed();
        Activity list = Host.followStarted(dialog);
        assertTrue(list instanceof BikeListActivity);
        List<String> names = new ArrayList<>(Host.visibleTexts(bikeList(list)));
        Collections.sort(names);
        assertEquals(List.of("Bare", "Off"), names);
    }

    @Test
    public void stateThreeInSecondSlotShowsDisabledLikeStateZero() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Off", 9);
        hub.addSensor(bike.getString("s_n"), "C10000000001", 1).put("status", 0);
        hub.addSensor(bike.getString("s_n"), "C10000000002", 2)
                .put("pressure", 230).put("temperature", 30).put("battery", 3000).put("status", 3);
        phoneLoadsBikes();
        Robolectric.setupService(WearService.class);

        Activity tyres = openTyres(bike.getString("s_n"), "9");
        assertEquals(text(tyres, R.id.pressureTextView_0), text(tyres, R.id.pressureTextView_1));
        assertEquals("Disabled", text(tyres, R.id.pressureTextView_1));
        assertEquals(View.INVISIBLE, tyres.findViewById(R.id.temperatureTextView_1).getVisibility());
    }

    /** The phone app loads the rider's bikes from the hub, as it does when it starts. */
    private static void phoneLoadsBikes() {
        final boolean[] done = {false};
        DocumentHelper.getBikeList(() -> done[0] = true);
        Host.until(() -> done[0], 5000);
    }

    /** Opens the watch's tyre screen as its bike list does, and lets the phone answer. */
    private static Activity openTyres(String bikeId, String bikeType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BikeMainActivity.class)
                .putExtra("bikeId", bikeId).putExtra("bikeType", bikeType);
        Activity tyres = Robolectric.buildActivity(BikeMainActivity.class, intent).setup().get();
        Host.settle(300);
        return tyres;
    }

    /** Pressure limits on all four wheels: alerts below 200 and above 300. */
    static JSONObject withLimits(JSONObject bike) throws Exception {
        JSONObject settings = new JSONObject();
        for (String wheel : new String[]{"FR", "RR", "RL", "FL"}) {
            settings.put(wheel, new JSONObject().put("min", 200).put("minL2", 150).put("minL3", 100)
                    .put("max", 300).put("maxL2", 350).put("maxL3", 400).put("rec", 250));
        }
        return bike.put("pressureSettings", settings);
    }

    private static RecyclerView bikeList(Activity list) {
        return list.findViewById(R.id.rv_bike_list);
    }

    private static int icon(RecyclerView bikes, int row) {
        ImageView picture = bikes.getChildAt(row).findViewById(R.id.bike_picture);
        return shadowOf(picture.getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
