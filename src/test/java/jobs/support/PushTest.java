/*
 * Checks how the app registers its push token at start and how it reacts to push data messages,
 * under Robolectric, with a per-test hub holding two accounts and the rider signed in. Each
 * message is handed straight to the messaging service's onMessageReceived as a "body" holding a
 * code followed by comma-separated key:value pairs. Reactions are watched through a
 * local-broadcast receiver, set up in setUp, that keeps every "serverData" intent; its "case"
 * extra carries the code. Tests compare that broadcast with the hub's logged requests, the app's
 * bike, sensor and group lists, its preferences and its posted notifications. Negative checks
 * allow a settle period and then look once.
 */
package jobs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.document.AesCrypto;
import app.document.CsvLogger;
import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.LoginActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.services.FoboFirebaseMessagingService;
import stubs.hub.HubStandIn;
import stubs.push.PushStandIn;
import support.Host;

/** Push-token registration at start (job 28) and push messages (job 27), with the app open on its home screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String EMAIL = "rider@example.com";
    private static final String FRIEND = "friend@example.com";

    private HubStandIn hub;
    /**
     * A synchronized list still needs a lock on the list itself while it is iterated or streamed,
     * which is why every read below runs inside synchronized(serverData).
     */
    private final List<Intent> serverData = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Fresh.process();
        hub = Host.startHub();
        hub.addUser(EMAIL, "secret", "Rider");
        hub.addUser(FRIEND, "secret", "Friend");
        // pressureUnit 2 is what preferenceChangeReloadsUnits sees as "psi" before the hub changes
        // it to 3.
        hub.user(EMAIL).put("pressureUnit", 2).put("temperatureUnit", 1).put("country", "MY");
        UserSession.setEmail(EMAIL);
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(EMAIL));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
        // Location, background location and notification permissions are granted before any screen
        // starts, so neither the start chain nor the posted notifications meet a missing
        // permission.
        shadowOf(FoboApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = (LocationManager) FoboApplication.instance.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        // Location is switched on and the GPS provider enabled on the shadow LocationManager
        // before the app starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Registered once per test on the application's LocalBroadcastManager; every intent with
        // action "serverData" is kept in arrival order.
        LocalBroadcastManager.getInstance(FoboApplication.instance).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                serverData.add(intent);
            }
        }, new IntentFilter("serverData"));
    }

    @After
    public void tearDown() {
        Host.end(hub);
    }

    /** The app as the launcher starts it, its start chain settled. */
    private Activity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(FoboApplication.instance, FoboMainActivity.class);
        Activity home = Robolectric.buildActivity(FoboMainActivity.class, launch).setup().get();
        Host.settle(2000);
        return home;
    }

    /** Hands the app a data message as the push service delivers it. */
    private static void push(String body) {
        // setupService creates the service and runs its onCreate. Each push gets a new instance,
        // so nothing is carried between pushes in the service object's fields.
        FoboFirebaseMessagingService service = Robolectric.setupService(FoboFirebaseMessagingService.class);
        // Only the data entry "body" is set; every test builds it as a code, then comma-separated
        // key:value pairs such as bikeId, sensor, email or groupId.
        service.onMessageReceived(new RemoteMessage.Builder("fcm@stand-in").addData("body", body).build());
    }

    /** True when, given time for the hub's answers, the app told its screens of this code. */
    private boolean broadcasted(String code) {
        // Used for negative checks. It settles once and then looks a single time, so it shows only
        // that no such broadcast arrived within that period.
        Host.settle(500);
        synchronized (serverData) {
            return serverData.stream().anyMatch(i -> code.equals(i.getStringExtra("case")));
        }
    }

    private Intent broadcast(String code) {
        Host.until(() -> {
            synchronized (serverData) {
                return serverData.stream().anyMatch(i -> code.equals(i.getStringExtra("case")));
            }
        }, 5000);
        synchronized (serverData) {
            // findFirst returns the earliest intent with this code, so an earlier broadcast of the
            // same code is returned ahead of a later one.
            return serverData.stream().filter(i -> code.equals(i.getStringExtra("case"))).findFirst().get();
        }
    }

    @Test
    public void startRegistersPushToken() throws Exception {
        startApp();
        Host.until(() -> PushStandIn.DEFAULT_TOKEN.equals(hub.user(EMAIL).optString("notification_token")), 5000);
        // String.valueOf lets the check pass whether the hub received project as the number 4 or
        // as the text "4".
        assertEquals("4", String.valueOf(hub.lastRequest("/send_token").json().opt("project")));
        assertEquals(PushStandIn.DEFAULT_TOKEN, FoboApplication.instance.getStringPreference("NOTIFICATION_TOKEN", ""));
    }

    @Test
    public void tokenSentOnlyWhenHubHoldsAnother() throws Exception {
        // The hub returns the stored token through AesCrypto.encrypt and then encode. The test
        // expects no /send_token, so the app has to recover the plain token before comparing it
        // with its own.
        hub.setNotificationTokenCipher(t -> AesCrypto.encode(AesCrypto.encrypt(t.getBytes())));
        hub.user(EMAIL).put("notification_token", PushStandIn.DEFAULT_TOKEN);
        FoboApplication.instance.putStringPreference("NOTIFICATION_TOKEN", PushStandIn.DEFAULT_TOKEN);
        startApp();
        // Hub and phone hold the same token, so asking the hub is expected and sending one is not.
        assertNotNull(hub.lastRequest("/get-notification-token"));
        assertNull(hub.lastRequest("/send_token"));

        // Another phone of the account took the pushes over: this one claims them back.
        hub.user(EMAIL).put("notification_token", "other-phone-token");
        // In this second start within the same test, the hub holds a different token, so the app
        // is expected to send its own; the hub's record changes back to it.
        startApp();
        Host.until(() -> PushStandIn.DEFAULT_TOKEN.equals(hub.user(EMAIL).optString("notification_token")), 5000);
    }

    @Test
    public void noTokenSentWithoutPushService() {
        // With no token from the push service, the app still asks the hub but sends nothing, and
        // NOTIFICATION_TOKEN stays at its empty default.
        PushStandIn.setToken(null);
        startApp();
        assertNotNull(hub.lastRequest("/get-notification-token"));
        assertNull(hub.lastRequest("/send_token"));
        assertEquals("", FoboApplication.instance.getStringPreference("NOTIFICATION_TOKEN", ""));
    }

    @Test
    public void shareeAddedNotifiesOwner() throws Exception {
        JSONObject bike = hub.addBike(EMAIL, "Red Ducati", 1);
        String bikeId = bike.getString("s_n");
        startApp();
        Host.until(() -> Bike.getBikeList().containsKey(bikeId), 5000);
        // The friend is added on the hub after the bike has loaded and before the push, so the hub
        // already lists the new sharee when the app reacts.
        bike.getJSONArray("sharees").put(FRIEND);

        push("f999,bikeId:" + bikeId + ",email:" + FRIEND);

        assertEquals(bikeId, broadcast("f999").getStringExtra("bikeId"));
        // notified looks for the friend's address inside a notification's text.
        assertTrue(notified(FRIEND));
    }

    @Test
    public void bikeCodesRefreshOrDropTheBike() throws Exception {
        String own = hub.addBike(EMAIL, "Red Ducati", 1).getString("s_n");
        JSONObject lent = hub.addBike(FRIEND, "Blue Vespa", 2);
        lent.getJSONArray("sharees").put(EMAIL);
        String lentId = lent.getString("s_n");
        startApp();
        Host.until(() -> Bike.getBikeList().containsKey(lentId), 5000);

        // Codes arrive in any case; the bike and sensor go with the refresh broadcast.
        push("B001,bikeId:" + own + ",sensor:AABBCCDDEEFF");
        // The message used "B001", yet the broadcast is looked up as "b001". Its bikeId and
        // sensorBda extras come from the message's bikeId and sensor pairs.
        Intent update = broadcast("b001");
        assertEquals(own, update.getStringExtra("bikeId"));
        assertEquals("AABBCCDDEEFF", update.getStringExtra("sensorBda"));

        // The owner released the lent bike: it leaves this phone.
        lent.put("sharees", new org.json.JSONArray());
        push("b002,bikeId:" + lentId);
        assertEquals(lentId, broadcast("b002").getStringExtra("bikeId"));
        assertFalse(Bike.getBikeList().containsKey(lentId));
        // Only the released bike leaves the list; the rider's own bike stays.
        assertTrue(Bike.getBikeList().containsKey(own));

        // A release of a bike this phone never had changes nothing.
        serverData.clear();
        push("b002,bikeId:unknown");
        assertFalse(broadcasted("b002"));
    }

    @Test
    public void sensorCodesFollowTheSensor() throws Exception {
        String bikeId = hub.addBike(EMAIL, "Red Ducati", 1).getString("s_n");
        JSONObject front = hub.addSensor(bikeId, "AABBCCDDEEFF", 1);
        startApp();
        Host.until(() -> Sensor.getSensorList().containsKey("AABBCCDDEEFF"), 5000);

        // A notice about a sensor this phone does not know is ignored.
        push("b997,bikeId:" + bikeId + ",sensor:112233445566");
        // 112233445566 was never loaded, so no b997 broadcast may follow for it.
        assertFalse(broadcasted("b997"));

        push("b997,bikeId:" + bikeId + ",sensor:AABBCCDDEEFF");
        assertEquals("AABBCCDDEEFF", broadcast("b997").getStringExtra("sensorBda"));

        // Released on the hub by another phone: it leaves this one.
        front.put("released", true);
        push("b999,bikeId:" + bikeId + ",sensor:AABBCCDDEEFF");
        assertEquals("AABBCCDDEEFF", broadcast("b999").getStringExtra("sensorBda"));
        assertFalse(Sensor.getSensorList().containsKey("AABBCCDDEEFF"));
    }

    @Test
    public void shareeRemovalDropsLentBikeAndTellsOwner() throws Exception {
        JSONObject own = hub.addBike(EMAIL, "Red Ducati", 1);
        own.getJSONArray("sharees").put(FRIEND);
        String ownId = own.getString("s_n");
        JSONObject lent = hub.addBike(FRIEND, "Blue Vespa", 2);
        lent.getJSONArray("sharees").put(EMAIL);
        String lentId = lent.getString("s_n");
        startApp();
        Host.until(() -> Bike.getBikeList().containsKey(lentId) && Bike.getBikeList().containsKey(ownId), 5000);

        // This phone is the sharee: the lent bike goes.
        lent.put("sharees", new org.json.JSONArray());
        // The email pair names this phone's own account, which makes it the sharee of the lent
        // bike.
        push("f998,bikeId:" + lentId + ",email:" + EMAIL);
        assertEquals(lentId, broadcast("f998").getStringExtra("bikeId"));
        assertFalse(Bike.getBikeList().containsKey(lentId));

        // This phone is the owner: a notice names the friend, unless the message carries owner:true.
        own.put("sharees", new org.json.JSONArray());
        push("f998,bikeId:" + ownId + ",email:" + FRIEND + ",owner:true");
        // Each push is followed by a settle so any notice has time to be posted before notified
        // scans the notifications.
        Host.settle(300);
        assertFalse(notified(FRIEND));
        push("f998,bikeId:" + ownId + ",email:" + FRIEND);
        Host.settle(300);
        assertTrue(notified(FRIEND));
        // The own bike stays on the list after both owner-side messages.
        assertTrue(Bike.getBikeList().containsKey(ownId));
    }

    @Test
    public void serviceChangeReloadsThatBikesRecords() throws Exception {
        String bikeId = hub.addBike(EMAIL, "Red Ducati", 1).getString("s_n");
        startApp();

        push("sr01,bikeId:" + bikeId);

        assertEquals(bikeId, broadcast("sr01").getStringExtra("bikeId"));
        // The records request for the bike carries the bike id in its airpair query parameter.
        assertEquals(bikeId, hub.lastRequest("/v1/incar_service_list").query.get("airpair"));
    }

    @Test
    public void groupCodesActOnKnownGroupsOnly() throws Exception {
        String groupId = hub.addGroupRide(EMAIL, "Sunday ride").getString("groupId");
        // Group rides turned on, as the profile screen's switch leaves it.
        FoboApplication.instance.putBooleanPreference("GROUP_RIDE", true);
        Activity home = startApp();
        // Home loads the group list only after this toggle is tapped; the wait ends once the group
        // is known.
        home.findViewById(R.id.modeToggleButton).performClick();
        Host.until(() -> GroupRide.getGroupRideList().containsKey(groupId), 5000);

        push("gr01,groupId:" + groupId);
        assertEquals(groupId, broadcast("gr01").getStringExtra("groupId"));
        // gr01 makes the app fetch that one group from the hub by its id.
        assertEquals(groupId, hub.lastRequest("/v1/bike/group-ride").query.get("groupId"));

        push("gr02,groupId:unknown");
        push("gr03,groupId:unknown");
        assertFalse(broadcasted("gr02") || broadcasted("gr03"));
        // Checked over every request the hub logged: neither code made the app ask about the
        // unknown id.
        assertTrue(hub.requests().stream().noneMatch(r -> "unknown".equals(r.query.get("groupId"))));

        hub.removeGroupRide(groupId);
        // With the group gone from the hub, gr03 for a known id is broadcast and the group leaves
        // the app's list.
        push("gr03,groupId:" + groupId);
        assertEquals(groupId, broadcast("gr03").getStringExtra("groupId"));
        assertFalse(GroupRide.getGroupRideList().containsKey(groupId));
    }

    @Test
    public void preferenceChangeReloadsUnits() throws Exception {
        startApp();
        // Worked number: setUp put pressureUnit 2, stored here as "psi". After the hub changes it
        // to 3 and up001 arrives, "bar" is expected.
        assertEquals("psi", FoboApplication.instance.getStringPreference("PRESSURE_UNIT", ""));
        // Changed on another phone of the account.
        hub.user(EMAIL).put("pressureUnit", 3);

        push("up001");

        broadcast("up001");
        assertEquals("bar", FoboApplication.instance.getStringPreference("PRESSURE_UNIT", ""));
    }

    @Test
    public void forcedLogoutEndsTheSession() throws Exception {
        FragmentActivity home = (FragmentActivity) startApp();
        // Waiting until the hub holds a token makes its later clearing an observable change.
        Host.until(() -> !hub.user(EMAIL).optString("notification_token").isEmpty(), 5000);
        // An error log row is written so that the file's removal after sign-out can be checked.
        CsvLogger.appendErrorLog("", 1, "AABBCCDDEEFF", "2024-05-01 10:00:00", 320, 25, 3000, -60, 1, 0, "00", true);

        push("code:delete");

        Host.until(() -> home.getSupportFragmentManager().findFragmentByTag("WarningInfoDialog") != null, 5000);
        AlertDialog reset = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("WarningInfoDialog")).getDialog();
        assertTrue(Host.visibleTexts(reset.getWindow().getDecorView()).contains(home.getString(R.string.msg_signed_out)));
        // Confirming the dialog should clear the hub's token, end the session, delete errorLog.csv
        // under the external files folder and start the login screen.
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.until(() -> hub.user(EMAIL).optString("notification_token").isEmpty(), 5000);
        assertFalse(UserSession.isLoggedIn());
        assertFalse(new File(FoboApplication.instance.getExternalFilesDir(null), "errorLog.csv").exists());
        Intent next = shadowOf(FoboApplication.instance).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pushesWaitForASignedInRunningApp() throws Exception {
        String bikeId = hub.addBike(EMAIL, "Red Ducati", 1).getString("s_n");
        push("b001,bikeId:" + bikeId);
        assertFalse(broadcasted("b001"));
        // No app is running yet, so the push must give neither a broadcast nor a bike-list request
        // to the hub.
        assertNull(hub.lastRequest("/v1/bike/list"));

        startApp();
        // The session's email is cleared after the start, so a running app with no signed-in
        // account must also ignore the push.
        UserSession.setEmail("");
        push("b001,bikeId:" + bikeId);
        assertFalse(broadcasted("b001"));
    }

    /** True when a notification on the phone names the account. */
    private static boolean notified(String email) {
        // Every posted notification is scanned. String.valueOf turns a missing text into "null",
        // so a notification with no text does not throw.
        NotificationManager nm = (NotificationManager) FoboApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(email)) {
                return true;
            }
        }
        return false;
    }
}
