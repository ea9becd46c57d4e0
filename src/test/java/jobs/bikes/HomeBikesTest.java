package jobs.bikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import stubs.hub.HubStandIn;
import support.Host;

/** Home (job 1): the bike pager with the rider's own and shared bikes; removing and leaving bikes (job 4). */
@RunWith(RobolectricTestRunner.class)
public class HomeBikesTest {

    private static final String RIDER = "rider@example.com";
    private static final String FRIEND = "friend@example.com";

    private HubStandIn hub;

    @Before
    public void setUp() {
        // Each test has a fresh hub with a rider and a friend, and only the rider is signed in.
        hub = Host.startHub();
        hub.addUser(RIDER, "secret", "Rider");
        hub.addUser(FRIEND, "secret", "Friend");
        Screen.signIn(hub, RIDER);
    }

    @After
    public void tearDown() throws Exception {
        Screen.quiet();
        // Outage.cleanUp brings back a hub that an unfinished outage took off its port, so it has
        // to run before hub.stop.
        Outage.cleanUp();
        hub.stop();
    }

    @Test
    public void homeShowsOwnAndSharedBikes() throws Exception {
        hub.addBike(RIDER, "Red Ducati", 1);
        JSONObject shared = hub.addBike(FRIEND, "Blue Vespa", 2);
        // Adding the rider to the friend's sharees is what puts Blue Vespa on the rider's home as
        // a shared bike.
        shared.getJSONArray("sharees").put(RIDER);

        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        Clock.until(() -> Screen.page(home, "Red Ducati") != null && Screen.page(home, "Blue Vespa") != null, 10000);

        View own = Screen.page(home, "Red Ducati");
        View friends = Screen.page(home, "Blue Vespa");
        assertFalse(Host.showsImage(own.findViewById(R.id.ivShared)));
        assertTrue(own.findViewById(R.id.ivBikeSettings).isEnabled());
        assertTrue(Host.showsImage(friends.findViewById(R.id.ivShared)));
        assertFalse(friends.findViewById(R.id.ivBikeSettings).isEnabled());
        // Three pages: the two bikes and the add page.
        assertEquals(3, Screen.pages(home).size());
    }

    @Test
    public void removeOwnBikeAndLeaveSharedOne() throws Exception {
        JSONObject own = hub.addBike(RIDER, "Red Ducati", 1);
        JSONObject shared = hub.addBike(FRIEND, "Blue Vespa", 2);
        shared.getJSONArray("sharees").put(RIDER);
        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        Clock.until(() -> Screen.page(home, "Red Ducati") != null && Screen.page(home, "Blue Vespa") != null, 10000);
        Host.untilQuiet(hub);

        Screen.page(home, "Red Ducati").findViewById(R.id.ibRemoveBike).performClick();
        Screen.confirm(home, "ConfirmDialog");
        Clock.until(() -> Screen.page(home, "Red Ducati") == null, 10000);
        // Removing an own bike deletes it from the hub.
        assertNull(hub.bike(own.getString("s_n")));
        Host.untilQuiet(hub);

        Screen.page(home, "Blue Vespa").findViewById(R.id.ibRemoveBike).performClick();
        Screen.confirm(home, "ConfirmDialog");
        Clock.until(() -> Screen.page(home, "Blue Vespa") == null, 10000);
        // Leaving a shared bike keeps it on the hub but takes the rider out of its sharees, which
        // leaves only the add page.
        assertEquals(0, hub.bike(shared.getString("s_n")).getJSONArray("sharees").length());
        assertEquals(1, Screen.pages(home).size());
    }

    @Test
    public void removalIsRefusedWithSensorsOnAndWithTheHubDown() throws Exception {
        JSONObject own = hub.addBike(RIDER, "Red Ducati", 1);
        // The sensor on the own bike is what gets its removal refused.
        hub.addSensor(own.getString("s_n"), "A1B2C3D4E5F6", 1);
        JSONObject shared = hub.addBike(FRIEND, "Blue Vespa", 2);
        shared.getJSONArray("sharees").put(RIDER);
        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        Clock.until(() -> Screen.page(home, "Red Ducati") != null && Screen.page(home, "Blue Vespa") != null, 10000);
        Host.untilQuiet(hub);

        Screen.page(home, "Red Ducati").findViewById(R.id.ibRemoveBike).performClick();
        Screen.untilShown("Remove the tyre sensors from Red Ducati before removing it.");

        Outage outage = Outage.down(hub);
        Screen.page(home, "Blue Vespa").findViewById(R.id.ibRemoveBike).performClick();
        // With the hub down, the refusal message is shown and no confirm dialog opens.
        Screen.untilShown(home.getString(R.string.TEXT_INFO_4));
        assertNull(Screen.dialog(home, "ConfirmDialog"));
        outage.end();
        // Neither refusal changed anything: the own bike remains, the rider is still the first
        // sharee, and the shared page is still shown.
        assertNotNull(hub.bike(own.getString("s_n")));
        assertEquals(RIDER, hub.bike(shared.getString("s_n")).getJSONArray("sharees").getString(0));
        assertNotNull(Screen.page(home, "Blue Vespa"));
    }
}
