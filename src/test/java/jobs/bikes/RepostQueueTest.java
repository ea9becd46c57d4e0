/*
 * Robolectric tests for a bike settings save that does not reach the hub at first. Each test opens
 * the bike's settings over the home screen and flips the zero-alert switch while saves fail. It
 * then brings home back and reads the hub's bike JSON to see whether the queued save was sent or
 * dropped. The network helper switches the shadow connectivity and broadcasts the change, and
 * queue reads the preference where the app lists waiting bike ids.
 */
package jobs.bikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import stubs.hub.HubStandIn;
import support.Host;

/** The offline repost queue (job 12): a bike save the hub did not get is sent again once the phone is back online. */
@RunWith(RobolectricTestRunner.class)
public class RepostQueueTest {

    private static final String RIDER = "rider@example.com";

    private HubStandIn hub;
    private JSONObject bike;
    private ActivityController<FoboMainActivity> home;

    @Before
    public void setUp() throws Exception {
        hub = Host.startHub();
        hub.addUser(RIDER, "secret", "Rider");
        Screen.signIn(hub, RIDER);
        // The tests read this same object later to see what the hub holds after the app saves, so
        // it is kept in a field.
        bike = hub.addBike(RIDER, "Red Ducati", 1);
        // Every wheel gets the range 180 min, 200 recommended, 250 max.
        Screen.setPressure(bike, 180, 200, 250);
    }

    @After
    public void tearDown() throws Exception {
        // Pending requests are cancelled before the hub stops, so no late reply reaches the next
        // test's main looper.
        Screen.quiet();
        Outage.cleanUp();
        hub.stop();
    }

    /** Home, then the bike's settings on top of it (home stops meanwhile). */
    private Activity openSettings() {
        home = Robolectric.buildActivity(FoboMainActivity.class).setup();
        Clock.until(() -> Screen.page(home.get(), "Red Ducati") != null, 10000);
        Screen.page(home.get(), "Red Ducati").findViewById(R.id.ivBikeSettings).performClick();
        // Home is paused and stopped as when another screen covers it; backHome restarts it from
        // this state.
        Activity settings = Host.followStarted(home.get());
        home.pause().stop();
        // Settings must first see itself online, so the later switch to offline is a real change.
        Screen.online(settings);
        return settings;
    }

    /** The phone's network goes (null) or comes back, and the system says so. */
    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; otherwise the shadow reports a connected Wi-Fi
        // network.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Without the broadcast, screens that listen for connectivity would not hear the change.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Clock.settle(200);
    }

    /** Back from settings to home, which refreshes its list. */
    private void backHome(Activity settings) {
        Clock.until(settings::isFinishing, 10000);
        home.restart().resume();
    }

    @Test
    public void offlineEditIsSentWhenBackOnline() throws Exception {
        Activity settings = openSettings();
        network(false);
        Outage outage = Outage.down(hub);
        // The disabled name field shows that settings took in the offline state.
        assertFalse(settings.findViewById(R.id.edittext_bike_name).isEnabled());
        settings.findViewById(R.id.switch_zero_alert).performClick();
        settings.findViewById(R.id.doneButton).performClick();
        Clock.until(settings::isFinishing, 10000);
        // The hub's record still holds false, so the save never arrived.
        assertFalse(bike.getBoolean("getZeroAlert"));

        outage.end();
        network(true);
        backHome(settings);
        // The queued save lands only after the network is back and home resumes; the name is kept
        // and the version ends at 2.
        Clock.until(() -> bike.optBoolean("getZeroAlert"), 10000);
        assertEquals("Red Ducati", bike.getString("name"));
        assertEquals(2, bike.getInt("version"));
    }

    @Test
    public void serverErrorIsQueuedButANewerSaveElsewhereWins() throws Exception {
        Activity settings = openSettings();
        // Here the network stays up but the hub answers with a server error.
        Outage outage = Outage.serverError(hub);
        settings.findViewById(R.id.switch_zero_alert).performClick();
        settings.findViewById(R.id.doneButton).performClick();
        Clock.until(settings::isFinishing, 10000);
        // The queue holds the bike's serial number followed by a comma, for example "A1," for a
        // bike "A1".
        assertEquals(sn() + ",", queue());
        // Meanwhile the bike was saved twice from another phone.
        bike.put("version", 3).put("name", "Blue Ducati");
        outage.end();

        // Only requests made after this count are checked below.
        int before = hub.requests().size();
        backHome(settings);
        Clock.until(() -> Screen.page(home.get(), "Blue Ducati") != null, 10000);
        // The extra 1000 ms gives any late repost time to be sent before the check.
        Clock.settle(1000);
        for (HubStandIn.Request request : hub.requests().subList(before, hub.requests().size())) {
            assertFalse(request.method.equals("POST") && request.path.equals("/v1/bike"));
        }
        // The queued edit is dropped, the newer version 3 stays, and the queue is emptied.
        assertFalse(bike.getBoolean("getZeroAlert"));
        assertEquals(3, bike.getInt("version"));
        assertEquals("", queue());
    }

    private String sn() {
        return bike.optString("s_n");
    }

    /** The bike repost queue as the app keeps it: the ids of the bikes whose save waits to be sent again. */
    private static String queue() {
        return FoboApplication.instance.getStringPreference("BIKE_FAILED_POST", "");
    }
}
