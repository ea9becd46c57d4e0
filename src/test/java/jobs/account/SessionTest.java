package jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.LoginActivity;
import my.com.valletra.fobobike2.activities.ProfileActivity;
import stubs.hub.HubStandIn;
import stubs.signin.SignInStandIn;
import support.Host;

/** The end of a session: logout, the hub ending it (403), deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static final String EMAIL = "rider@example.com";

    private HubStandIn hub;

    @Before
    public void setUp() {
        hub = Account.startHub();
        hub.addUser(EMAIL, "secret1", "Rider");
        Account.unitsAndCountryKnown(hub, EMAIL);
        Account.signIn(hub, EMAIL);
        FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", false);
        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
    }

    @After
    public void tearDown() {
        Account.stop(hub);
    }

    /** Home, then the profile screen through the bottom navigation, as the rider opens it. */
    private Activity profile() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Forgets the screens started before.
        }
        Activity home = Account.home(hub);
        home.findViewById(R.id.menuRight).performClick();
        Activity profile = Host.followStarted(home);
        assertTrue(profile instanceof ProfileActivity);
        return profile;
    }

    /** Whether the app shows the login screen next. */
    private static boolean loginNext() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Job: logout from the profile screen; the session is forgotten and the hub stops pushing to the phone. */
    @Test
    public void logoutFromProfileForgetsSessionAndOpensLogin() {
        Activity profile = profile();
        Account.until(() -> hub.user(EMAIL).optString("notification_token").equals("stand-in-push-token"));
        profile.findViewById(R.id.btn_profile_logout).performClick();
        Account.tap("Yes");
        Account.until(() -> hub.user(EMAIL).optString("notification_token").isEmpty());
        assertFalse(UserSession.isLoggedIn());
        assertTrue(Account.dialogText().contains(profile.getString(R.string.msg_signed_out)));
        Account.tap("OK");
        assertTrue(loginNext());
        assertTrue(profile.isFinishing());
    }

    /** Job: forced logout. The hub has ended the session (403); at the start the rider is told and sent to login. */
    @Test
    public void sessionEndedByHubSendsRiderToLogin() {
        hub.endSessions(EMAIL);
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        Account.until(() -> Account.showing("signed out"));
        assertFalse(UserSession.isLoggedIn());
        Account.tap("OK");
        assertTrue(loginNext());
    }

    /** Job: delete account from the profile screen; the hub removes it and the rider is logged out. */
    @Test
    public void deleteAccountRemovesItAtHubAndLogsOut() {
        hub.addBike(EMAIL, "Red Ducati", 1);
        Activity profile = profile();
        profile.findViewById(R.id.btn_profile_delete).performClick();
        Account.tap("Yes");
        Account.until(() -> Account.showing("Your account has been deleted"));
        assertNull(hub.user(EMAIL));
        assertTrue(hub.bikes().isEmpty());
        Account.tap("OK");
        Account.until(() -> Account.showing(profile.getString(R.string.msg_signed_out)));
        assertFalse(UserSession.isLoggedIn());
        Account.tap("OK");
        assertTrue(loginNext());
    }

    /** A vehicle as the hub's migration login hands it over, with one sensor and one sharee. */
    private static JSONObject oldVehicle(String bikeId, String name) throws JSONException {
        JSONObject sensor = new JSONObject().put("bda", "A1B2C3D4E5F6").put("pressure", 250)
                .put("battery", 90).put("temperature", 30).put("lastSeenTimestamp", "1700000000").put("bikeId", bikeId)
                .put("owner", EMAIL).put("mode", 0).put("status", 0).put("tireId", 1).put("tirePosition", 1)
                .put("type", "bike").put("createdTimestamp", "1700000000");
        return new JSONObject().put("bike", bikeId).put("name", name).put("bikeType", 1).put("mode", 0)
                .put("owner", EMAIL).put("getZeroAlert", false).put("sensor", new JSONArray().put(sensor))
                .put("sharees", new JSONArray().put("friend@example.com")).put("details", new JSONObject().put("details",
                        new JSONArray().put(new JSONObject().put("description", "Oil").put("brand", "Motul")
                                .put("dueForMaintenance", 1800000000L).put("lastMaintained", 1700000000L).put("alert", 7))));
    }

    /**
     * Job: the first-login migration. The hub's migration login hands over the account's old vehicles and the
     * legacy server holds an older bike; both end up on the hub with the vehicle's sharee, and both sources are
     * marked migrated, though the migration chain is entered more than once.
     */
    @Test
    public void firstLoginMigratesOldBikesToHub() throws Exception {
        FoboApplication.instance.removePreference("IS_FIRST_LOGIN");
        hub.addMigrationVehicle(EMAIL, oldVehicle("M1A2B3", "Old Vespa"));
        hub.addLegacyBike(EMAIL, "L4C5D6", "Old Honda", 2);
        hub.hold("/v1/bike");
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        // The start enters the migration chain again while the vehicles' posts are under way; each is sent once.
        Host.untilQuiet(hub);
        hub.release();
        Account.until(() -> hub.bikes().size() == 2 && hub.isHubMigrated(EMAIL)
                && hub.legacyRecord(EMAIL).optInt("isMigrated") == 1);
        Host.untilQuiet(hub);
        List<String> names = new ArrayList<>();
        for (JSONObject bike : hub.bikes()) {
            assertEquals(EMAIL, bike.optString("owner"));
            names.add(bike.optString("name"));
        }
        Collections.sort(names);
        assertEquals("[Old Honda, Old Vespa]", names.toString());
        assertEquals("A1B2C3D4E5F6", hub.sensors().get(0).optString("bda"));
        assertEquals(1, hub.requests().stream().filter(r -> r.path.equals("/v1/bike")
                && r.json().optString("s_n").equals("M1A2B3")).count());
        assertEquals("[\"friend@example.com\"]", hub.bike("M1A2B3").optJSONArray("sharees").toString());
        assertEquals(1, hub.services().size());
        assertTrue(hub.isHubMigrated(EMAIL));
        assertEquals(1, hub.legacyRecord(EMAIL).optInt("isMigrated"));
    }

    /** Counts the requests the hub received on this path. */
    private long sent(String path) {
        return hub.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    /** A migration reply that cannot be read is not taken as done: a later start moves the vehicle. */
    @Test
    public void migrationThatFailedOnAnUnreadableReplyRunsAgain() throws Exception {
        FoboApplication.instance.removePreference("IS_FIRST_LOGIN");
        JSONObject vehicle = oldVehicle("M1A2B3", "Old Vespa");
        JSONObject sensor = vehicle.getJSONArray("sensor").getJSONObject(0).put("lastSeenTimestamp", "");
        hub.addMigrationVehicle(EMAIL, vehicle);
        Account.home(hub);
        Host.untilQuiet(hub);
        assertTrue(sent("/migration-login") > 0);
        assertTrue(hub.bikes().isEmpty());

        sensor.put("lastSeenTimestamp", "1700000000");
        Account.home(hub);
        Account.until(() -> hub.bikes().size() == 1);
        assertEquals("Old Vespa", hub.bikes().get(0).optString("name"));
    }

    /** With nothing to move, the migration marks itself done once, and a later start does not ask again. */
    @Test
    public void migrationRunsOnceAndMovesNothingWhenThereIsNothingOld() {
        FoboApplication.instance.removePreference("IS_FIRST_LOGIN");
        Account.home(hub);
        assertFalse(FoboApplication.instance.getBooleanPreference("IS_FIRST_LOGIN", true));
        assertTrue(sent("/migration-login") > 0);
        assertEquals(1, sent("/getBike/" + EMAIL));
        assertEquals(0, sent("/v1/bike"));
        assertTrue(hub.bikes().isEmpty());

        hub.stop();
        hub = Account.startHub();
        hub.addUser(EMAIL, "secret1", "Rider");
        Account.unitsAndCountryKnown(hub, EMAIL);
        Account.signIn(hub, EMAIL);
        Account.home(hub);
        assertEquals(0, sent("/migration-login"));
        assertEquals(0, sent("/getBike/" + EMAIL));
        assertEquals(1, sent("/v1/app-version"));
    }

    /**
     * A failed delete keeps the rider signed in with the reason shown: the hub failing (5xx), the hub out of
     * reach. A hub that has ended the session (403) logs the rider out.
     */
    @Test
    public void failedDeleteKeepsRiderSignedInUnlessSessionEnded() {
        Activity profile = profile();
        hub.stop();
        HttpServer failing = Account.failingHub(503);
        try {
            profile.findViewById(R.id.btn_profile_delete).performClick();
            Account.tap("Yes");
            Account.until(() -> Account.showing(profile.getString(R.string.system_under_maintenance)));
            Account.tap("OK");
        } finally {
            failing.stop(0);
        }
        profile.findViewById(R.id.btn_profile_delete).performClick();
        Account.tap("Yes");
        Account.until(() -> Account.showing(profile.getString(R.string.no_internet_connection)));
        Account.tap("OK");
        assertTrue(UserSession.isLoggedIn());

        hub = Account.startHub();
        hub.addUser(EMAIL, "secret1", "Rider");
        profile.findViewById(R.id.btn_profile_delete).performClick();
        Account.tap("Yes");
        Account.until(() -> !UserSession.isLoggedIn());
        assertEquals(1, hub.users().size());
    }

    /** Logging out also signs the phone out of the provider the rider signed in with: Google, then Facebook. */
    @Test
    public void logoutSignsOutOfGoogleOrFacebook() {
        hub.addPlatformAccount(0, "google-id-token", EMAIL, "Rider");
        hub.addPlatformAccount(1, "fb-access-token", EMAIL, "Rider");
        SignInStandIn.setGoogleAccount("google-id-token", EMAIL, "Rider");
        SignInStandIn.setFacebookAccount("fb-access-token", EMAIL, "Rider");
        for (int platform : new int[]{0, 1}) {
            FoboApplication.instance.removePreference("APP_TOKEN");
            Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(platform == 0 ? R.id.google_login_layout : R.id.facebook_login_layout).performClick();
            SignInStandIn.answer(login);
            Account.until(login::isFinishing);
            assertTrue(UserSession.isLoggedIn());
            assertTrue(SignInStandIn.isSignedIn(platform));

            Activity profile = profile();
            profile.findViewById(R.id.btn_profile_logout).performClick();
            Account.tap("Yes");
            Account.tap("OK");
            assertFalse(SignInStandIn.isSignedIn(platform));
            assertTrue(loginNext());
        }
    }
}
