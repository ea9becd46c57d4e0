package jobs.rides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.ActionSheetDialog;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.MapActivity;
import my.com.valletra.fobobike2.services.FoboFirebaseMessagingService;
import stubs.hub.HubStandIn;
import support.Host;

/**
 * The group-ride map (job 20): starting and joining the event, the riders' positions from the hub, the rider's own
 * position heartbeat; and sharing the group's invitation from the map (job 21).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = stubs.location.ShadowLocationServices.class)
public class GroupRideMapTest {

    /**
     * Tests that never call useAccount see the app as Ann; the owner's start question in
     * ownerStartsTheEvent shows this.
     */
    private static final String ANN = "ann@riders.test";
    private static final String BEN = "ben@riders.test";

    private HubStandIn hub;
    private String group;
    /**
     * Set by openMap; questionOpenWhenTheScreenTurnedCloses recreates through it.
     * mapOfAGroupThatWasDeletedMeanwhileSaysItEnded uses a local of the same name instead.
     */
    private Rides.Screens screens;

    @Before
    public void setUp() throws Exception {
        hub = Rides.start();
        Rides.signIn(hub, BEN, "Ben");
        Rides.signIn(hub, ANN, "Ann");
        String annBike = Rides.bike(hub, ANN, "Bike A");
        // Position 1 comes back in the heartbeat's sensors list, which the first test checks.
        hub.addSensor(annBike, "A1B2C3D4E5F6", 1);
        String benBike = Rides.bike(hub, BEN, "Bike B");
        hub.addSensor(benBike, "B1B2C3D4E5F6", 1);
        // Kept for the raw posts and the pushes, which all name the group by this id.
        group = hub.addGroupRide(ANN, "Sunday").getString("groupId");
        // Ann rides her bike in the group, Ben joined with his.
        Rides.post(hub, ANN, "/v1/bike/group-ride-member",
                "{\"action\":3,\"groupId\":\"" + group + "\",\"bike\":\"" + annBike + "\",\"involve\":0}");
        Rides.join(hub, BEN, group, benBike);
    }

    @After
    public void tearDown() {
        Rides.finish(hub);
    }

    @Test
    public void riderJoinsTheRunningEventSeesTheOthersAndSendsPosition() throws Exception {
        // Starting the event before the map opens makes the map ask Ben to join rather than to
        // start.
        Rides.startEvent(hub, ANN, group);
        // lastSeen is Unix seconds, from milliseconds divided by 1000. This gives the map a rider
        // marker for Ann at 3.15,101.7.
        Rides.post(hub, ANN, "/v1/bike/group-ride-location", "{\"groupId\":\"" + group
                + "\",\"lat\":\"3.15\",\"long\":\"101.7\",\"sos\":false,\"lastSeen\":" + System.currentTimeMillis() / 1000 + "}");
        Rides.useAccount(hub, BEN);

        Activity map = openMap();
        // The fix must come before the join answer, because the join stores it as Ben's position
        // (3.14, 101.69 below).
        moveTo(map, 3.14, 101.69);
        assertTrue(Rides.dialogText().contains(map.getString(R.string.event_join_message)));
        Rides.dialog().findViewById(R.id.dialogActionOption).performClick();
        Host.until(() -> Rides.dialogText().contains(map.getString(R.string.group_ride_joined_on_server)), 5000);

        JSONObject ben = member(BEN);
        assertTrue(ben.getBoolean("involve"));
        assertEquals("3.14", ben.getJSONObject("position").getString("lat"));
        assertEquals("101.69", ben.getJSONObject("position").getString("long"));
        // Exactly one marker: Ben's own position is not drawn as a rider marker.
        assertEquals(Collections.singletonList("Ann @ 3.15,101.7"), markers(map));

        // The heartbeat sends, once a minute, where the rider is now and how the rider's own tyres are.
        moveTo(map, 3.2, 101.75);
        // Advancing the main looper past one minute lets the heartbeat run once with the
        // 3.2,101.75 fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The hub keeps latitude as a string, so the double 3.2 arrives as "3.2".
        Host.until(() -> "3.2".equals(latitudeOf(BEN)), 5000);
        assertEquals("101.75", member(BEN).getJSONObject("position").getString("long"));
        JSONArray tyres = member(BEN).getJSONArray("sensors");
        assertEquals(1, tyres.length());
        assertEquals(1, tyres.getJSONObject(0).getInt("position"));
        // Ann's marker is unchanged because nothing re-posted her position.
        assertEquals(Collections.singletonList("Ann @ 3.15,101.7"), markers(map));
    }

    @Test
    public void ownerStartsTheEventStaysTrackedAndSharesTheInvitation() throws Exception {
        // No startEvent here, so the owner is asked to start the event herself.
        Activity map = openMap();
        moveTo(map, 3.15, 101.7);
        assertTrue(Rides.dialogText().contains("The event has not started. Start it for all riders now?"));
        Rides.dialog().findViewById(R.id.dialogActionOption).performClick();
        Host.until(() -> Rides.dialogText().contains(map.getString(R.string.group_ride_started_on_server)), 5000);
        assertTrue(hub.groupRides().get(0).getBoolean("eventActive"));
        // Starting from the map also sends Ann's position; the hub holds 3.15 for her.
        Host.until(() -> "3.15".equals(latitudeOf(ANN)), 5000);
        // Dismisses the confirmation so later dialog checks see only new dialogs.
        Rides.press(AlertDialog.BUTTON_POSITIVE);

        // Ben rides too and reports where he is; the hub pushes the change. Ann stays in the ride and tracked.
        Rides.post(hub, BEN, "/v1/bike/group-ride/member", "{\"action\":1,\"groupId\":\"" + group + "\"}");
        Rides.post(hub, BEN, "/v1/bike/group-ride-location", "{\"groupId\":\"" + group
                + "\",\"lat\":\"3.14\",\"long\":\"101.69\",\"sos\":false,\"lastSeen\":" + System.currentTimeMillis() / 1000 + "}");
        // A "gr01" push with the group id makes the map reload riders. containsAll allows other
        // markers beside the two riders.
        push("gr01,groupId:" + group);
        assertTrue(markers(map).containsAll(List.of("Ann @ 3.15,101.7", "Ben @ 3.14,101.69")));
        moveTo(map, 3.2, 101.75);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Host.until(() -> "3.2".equals(latitudeOf(ANN)), 5000);

        // The invite button is visible to the owner while the event runs.
        assertTrue(map.findViewById(R.id.inviteFab).isShown());
        map.findViewById(R.id.inviteFab).performClick();
        Host.settle(1000);
        // The share sheet shows up as the next activity recorded by Robolectric's shadow
        // application.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join my group ride on Fobo Bike: " + hub.baseUrl() + "/group-ride-invitation?code=" + group,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void groupUpdatesKeepTheRoutesStartAndEndOnTheMap() throws Exception {
        // Posts a route with origin 3.15,101.7 and destination 3.2,101.75. The map should draw
        // these as start and end markers.
        Rides.post(hub, ANN, "/v1/bike/group-ride", "{\"action\":2,\"groupId\":\"" + group + "\",\"origin_lat\":3.15,"
                + "\"origin_long\":101.7,\"destination_lat\":3.2,\"destination_long\":101.75}");
        Rides.startEvent(hub, ANN, group);
        Activity map = openMap();
        moveTo(map, 3.15, 101.7);

        // Pushed twice: the second reload must not lose the route markers that the first one drew.
        push("gr01,groupId:" + group);
        push("gr01,groupId:" + group);
        List<String> shown = markers(map);
        // shown.toString() is the failure message. Titles come from the string resources, and
        // coordinates print through Double's toString, so 3.15 stays "3.15".
        assertTrue(shown.toString(), shown.containsAll(List.of(map.getString(R.string.start_point) + " @ 3.15,101.7",
                map.getString(R.string.end_point) + " @ 3.2,101.75")));
    }

    @Test
    public void questionOpenWhenTheScreenTurnedCloses() throws Exception {
        Activity map = openMap();
        moveTo(map, 3.15, 101.7);
        assertTrue(Rides.dialogText().contains("The event has not started. Start it for all riders now?"));
        // The turned screen asks again, and the question left from before is gone: answering starts the event.
        FragmentActivity turned = (FragmentActivity) screens.recreate();
        for (Fragment shown : turned.getSupportFragmentManager().getFragments()) {
            if (shown instanceof ActionSheetDialog) {
                ((ActionSheetDialog) shown).getDialog().findViewById(R.id.dialogActionOption).performClick();
            }
        }
        // optBoolean reads false while the field is absent, so polling never throws.
        Host.until(() -> hub.groupRides().get(0).optBoolean("eventActive"), 5000);
    }

    @Test
    public void memberCannotStartTheEvent() throws Exception {
        Rides.useAccount(hub, BEN);
        Activity map = openMap();
        // dialogText joins the title, message and button text with " | ". A member facing an event
        // that has not started gets only this leave alert.
        assertEquals(map.getString(R.string.text_alert) + " | " + map.getString(R.string.member_group_event_stop_confirm)
                + " | " + map.getString(R.string.text_leave), Rides.dialogText());
        // The positive button leaves, finishing the map.
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
        assertFalse(hub.groupRides().get(0).getBoolean("eventActive"));
        // null means the app never posted a location for this group.
        assertEquals(null, hub.lastRequest("/v1/bike/group-ride-location"));
    }

    @Test
    public void mapOfAGroupThatWasDeletedMeanwhileSaysItEnded() throws Exception {
        Rides.useAccount(hub, BEN);
        Rides.Screens screens = Rides.groupHome();
        // Ann deletes the group from her phone while Ben looks at its card.
        Rides.post(hub, ANN, "/v1/bike/group-ride", "{\"action\":3,\"groupId\":\"" + group + "\"}");
        Rides.groupCard(screens.top(), "Sunday").findViewById(R.id.header_row_owner).performClick();
        Activity map = screens.follow();
        // The map learns from the hub that the group is gone and says the group has ended.
        Host.until(() -> Rides.dialogText().contains(map.getString(R.string.the_group_have_been_ended)), 5000);
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
    }

    @Test
    public void stoppedEventEndsTheMapAndTheHeartbeat() throws Exception {
        Rides.startEvent(hub, ANN, group);
        Rides.useAccount(hub, BEN);
        Activity map = openMap();
        moveTo(map, 3.14, 101.69);
        Rides.dialog().findViewById(R.id.dialogActionOption).performClick();
        Host.until(() -> Rides.dialogText().contains(map.getString(R.string.group_ride_joined_on_server)), 5000);
        // Clears the join confirmation so the later stop question can be detected.
        Rides.press(AlertDialog.BUTTON_POSITIVE);

        // Ann stops the event; the hub refuses Ben's next position and pushes the change.
        Rides.post(hub, ANN, "/v1/bike/group-ride", "{\"action\":4,\"groupId\":\"" + group + "\",\"eventActive\":false}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Host.settle(1000);
        // A "gr02" push carrying Ann's email and owner:false makes Ben's map ask him to leave.
        push("gr02,groupId:" + group + ",email:" + ANN + ",owner:false");
        Host.until(() -> Rides.dialogText().contains(map.getString(R.string.member_group_event_stop_confirm)), 5000);

        // From here no location post may follow: 150 s covers more than two heartbeat periods.
        int posts = locationPosts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        Host.settle(1000);
        assertEquals(posts, locationPosts());
        // The heartbeat that found the event stopped has ended itself: no later one runs.
        int beats = heartbeats();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertEquals(beats, heartbeats());
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
    }

    /** Home's card of the group, tapped: the map, with its first question asked. */
    private Activity openMap() {
        // Stored in the field so a test can recreate the map later.
        screens = Rides.groupHome();
        Rides.groupCard(screens.top(), "Sunday").findViewById(R.id.header_row_owner).performClick();
        Activity map = screens.follow();
        assertTrue(map instanceof MapActivity);
        // Gives the map time to load the group and ask its first question.
        Host.settle(1000);
        return map;
    }

    /** The phone is here now: a GPS fix, seen by the app's fused client and by the map screen's own listeners. */
    private static void moveTo(Activity screen, double lat, double lon) {
        // The fix is 5 m accurate and stamped now, so it is current when the screens receive it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The same fix goes to the application's and the screen's LocationManager, as the comment
        // above says.
        for (Context context : new Context[]{RuntimeEnvironment.getApplication(), screen}) {
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        }
        Host.settle(300);
    }

    /** How many heartbeats the group ride service has run. */
    private static int heartbeats() {
        int beats = 0;
        // Only exact "Group Ride heartbeat" messages under the groupRideService tag count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("groupRideService")) {
            beats += item.msg.equals("Group Ride heartbeat") ? 1 : 0;
        }
        return beats;
    }

    /** "title @ lat,long" of the riders' markers on the map. */
    private static List<String> markers(Activity map) {
        List<String> shown = new ArrayList<>();
        // Only Marker overlays are listed, in overlay order; any other overlay kind is skipped.
        for (Overlay overlay : ((MapView) map.findViewById(R.id.mapView)).getOverlays()) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                shown.add(marker.getTitle() + " @ " + marker.getPosition().getLatitude() + ","
                        + marker.getPosition().getLongitude());
            }
        }
        return shown;
    }

    private JSONObject member(String email) {
        // Reads the first group only, since setUp makes exactly one. A missing member fails with
        // an AssertionError naming the email.
        JSONArray members = hub.groupRides().get(0).optJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.optJSONObject(i).optString("email").equals(email)) {
                return members.optJSONObject(i);
            }
        }
        throw new AssertionError("no member " + email);
    }

    /** The latitude the hub holds for the member, "" when none. */
    private String latitudeOf(String email) {
        JSONObject position = member(email).optJSONObject("position");
        // "" rather than null, so polls such as "3.2".equals(...) stay false until a position
        // exists.
        return position == null ? "" : position.optString("lat");
    }

    private int locationPosts() {
        int posts = 0;
        // Counts every logged POST to the location path, including the raw posts from tests.
        // Callers therefore compare counts, not absolute values.
        for (HubStandIn.Request r : hub.requests()) {
            posts += r.method.equals("POST") && r.path.equals("/v1/bike/group-ride-location") ? 1 : 0;
        }
        return posts;
    }

    /** A push from the hub, as Firebase hands it to the app's messaging service. */
    private static void push(String body) {
        // A fresh service instance per push. The hub's message text travels in the data entry
        // "body".
        FoboFirebaseMessagingService service = Robolectric.setupService(FoboFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("hub@fcm.test").addData("body", body).build());
        // Lets the reload that the push starts reach the screen before assertions.
        Host.settle(1000);
    }
}
