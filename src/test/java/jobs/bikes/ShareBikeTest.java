/*
 * Robolectric tests for sharing a bike by link. The owner side taps share in the bike's settings,
 * takes the link out of the ACTION_SEND text wrapped in the chooser, and checks it against the
 * hub's invitation_key. A second signIn as the friend resets process state, so one process stands
 * for the friend's phone. openLink checks that the manifest routes the link to FoboMainActivity
 * and starts it with that intent. The second test shows the error dialogs for a bad code and for
 * an outage, and checks that the hub added no sharee.
 */
package jobs.bikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.NewSensorActivity;
import stubs.hub.HubStandIn;
import support.Host;

/** Sharing a bike (job 5): the owner sends the link from the bike's settings, a friend opens it on the phone. */
@RunWith(RobolectricTestRunner.class)
public class ShareBikeTest {

    private static final String RIDER = "rider@example.com";
    private static final String FRIEND = "friend@example.com";

    private HubStandIn hub;

    @Before
    public void setUp() {
        hub = Host.startHub();
        hub.addUser(RIDER, "secret", "Rider");
        // Both accounts exist up front; each test signs in only as the side it needs.
        hub.addUser(FRIEND, "secret", "Friend");
    }

    @After
    public void tearDown() throws Exception {
        Screen.quiet();
        Outage.cleanUp();
        hub.stop();
    }

    /** The home screen opened by the system for a link the user tapped. */
    private static FoboMainActivity openLink(String link) {
        // The package restriction means only the app's own intent filters can take the link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's filter must map the link to the home screen, or the test fails here.
        assertEquals(FoboMainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(FoboMainActivity.class, view).setup().get();
    }

    @Test
    public void ownerSharesLinkAndFriendAcceptsIt() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Red Ducati", 1);
        Screen.setPressure(bike, 180, 200, 250);
        Screen.signIn(hub, RIDER);
        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        Clock.until(() -> Screen.page(home, "Red Ducati") != null, 10000);
        Screen.page(home, "Red Ducati").findViewById(R.id.ivBikeSettings).performClick();
        Activity settings = Host.followStarted(home);
        Screen.online(settings);
        settings.findViewById(R.id.button_share).performClick();

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link runs from the first "http" to the end of the shared text.
        String link = text.substring(text.indexOf("http"));
        assertEquals(bike.getString("invitation_key"), link);

        Screen.signIn(hub, FRIEND);
        FoboMainActivity friendHome = openLink(link);
        Clock.until(() -> Screen.dialog(friendHome, "WarningInfoDialog") != null, 10000);
        Dialog done = Screen.dialog(friendHome, "WarningInfoDialog");
        assertTrue(Screen.texts(done).contains("The bike Red Ducati is now shared with you."));
        // The hub lists the friend as a sharee before the dialog is dismissed.
        assertTrue(hub.bike(bike.getString("s_n")).getJSONArray("sharees").toString().contains(FRIEND));
        Screen.press(done, DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button moves the friend on to the shared bike's sensor screen.
        Intent sensors = shadowOf(friendHome).getNextStartedActivity();
        assertEquals(NewSensorActivity.class.getName(), sensors.getComponent().getClassName());
        assertEquals(bike.getString("s_n"), sensors.getStringExtra("bikeId"));
    }

    @Test
    public void linkThatCannotBeAcceptedSaysWhy() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Red Ducati", 1);
        String link = bike.getString("invitation_key");
        Screen.signIn(hub, FRIEND);

        // The link is kept up to and including "code=" (5 characters past its index), and the code
        // after it is replaced.
        openLink(link.substring(0, link.indexOf("code=") + 5) + "0000");
        // untilShown looks through all dialogs shown so far, because the app can replace this
        // message with a later dialog.
        Screen.untilShown("Share code is invalid or no longer exists");

        Outage outage = Outage.down(hub);
        openLink(link);
        Screen.untilShown("Please make sure you are connected to the internet.");
        outage.end();
        // Neither failed attempt added a sharee.
        assertEquals(0, hub.bike(bike.getString("s_n")).getJSONArray("sharees").length());
    }
}
