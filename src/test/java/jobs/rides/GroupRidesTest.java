package jobs.rides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.GroupRideSettingActivity;
import stubs.hub.HubStandIn;
import support.Host;

/**
 * Group rides from home's group cards and the group settings screen (job 19), an invitation link (job 21, accepting
 * it) and a route's origin and destination picked on the map (job 22).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = stubs.location.ShadowLocationServices.class)
public class GroupRidesTest {

    private static final String ANN = "ann@riders.test";
    private static final String BEN = "ben@riders.test";

    private HubStandIn hub;

    @Before
    public void setUp() {
        hub = Rides.start();
        Rides.signIn(hub, BEN, "Ben");
        // Signed in last, Ann is the account that tests which never call useAccount act as.
        Rides.signIn(hub, ANN, "Ann");
    }

    @After
    public void tearDown() {
        Rides.finish(hub);
    }

    @Test
    public void groupRideIsCreatedRenamedAndDeleted() throws Exception {
        // The new group's first member takes this bike, as the bikeId check below shows.
        String bike = Rides.bike(hub, ANN, "Bike A");
        // An existing group puts Ann's card at page 0 and the add card at page 1.
        hub.addGroupRide(ANN, "Harbour Loop");
        Rides.Screens screens = Rides.home();
        // Group rides are turned on in the profile.
        ((BottomNavigationView) screens.top().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menuRight);
        screens.follow().findViewById(R.id.sw_profile_group_ride).performClick();
        // Group rides were just switched on in the profile, so returning home shows the group
        // pager.
        Activity home = screens.back();
        Rides.showGroupRides(home);

        // The add card follows the group Ann is already in.
        ViewPager2 pager = home.findViewById(R.id.viewPagerGroupRide);
        // false skips the smooth scroll, so a short settle is enough for the page to lay out.
        pager.setCurrentItem(1, false);
        Host.settle(200);
        // ViewPager2's first child is its internal RecyclerView. findViewByPosition(1) is the add
        // card and is null unless laid out.
        View add = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(1);
        add.findViewById(R.id.header_row_add).performClick();
        Activity create = screens.follow();
        Rides.type(create.findViewById(R.id.et_group_name), "Sunday ride");
        create.findViewById(R.id.btn_group_save).performClick();
        home = settleBack(screens);
        // Index 1 because Harbour Loop, added earlier, is index 0.
        JSONObject group = hub.groupRides().get(1);
        assertEquals("Sunday ride", group.getString("name"));
        assertEquals(ANN, group.getString("owner"));
        assertEquals(bike, group.getJSONArray("members").getJSONObject(0).getString("bikeId"));
        // Both cards show the day their group was created.
        String today = new SimpleDateFormat("MMM dd, yyyy").format(new Date());
        assertEquals(today, ((TextView) Rides.groupCard(home, "Harbour Loop").findViewById(R.id.tv_date)).getText().toString());
        View card = Rides.groupCard(home, "Sunday ride");
        // Only Ann is a member of the new group.
        assertTrue(Host.visibleTexts(card).contains("Members (1)"));
        assertEquals(today, ((TextView) card.findViewById(R.id.tv_date)).getText().toString());

        card.findViewById(R.id.btn_edit_group).performClick();
        Activity edit = screens.follow();
        Rides.type(edit.findViewById(R.id.et_group_name), "Sunday loop");
        edit.findViewById(R.id.btn_group_save).performClick();
        home = settleBack(screens);
        assertEquals("Sunday loop", hub.groupRides().get(1).getString("name"));
        card = Rides.groupCard(home, "Sunday loop");

        card.findViewById(R.id.btn_group_options).performClick();
        Host.settle(300);
        // As owner, the options button asks to delete rather than to leave.
        assertTrue(Rides.dialogText().contains("Delete the group ride Sunday loop?"));
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        // Only Harbour Loop remains once the hub has deleted the group.
        Host.until(() -> hub.groupRides().size() == 1, 5000);
        Host.settle(1000);
        assertFalse(Host.visibleTexts(home.findViewById(R.id.viewPagerGroupRide)).contains("Sunday loop"));
    }

    @Test
    public void ownerPicksAGroupPhotoOnTheCard() throws Exception {
        Rides.bike(hub, ANN, "Bike A");
        hub.addGroupRide(ANN, "Sunday");
        // The camera permission is granted so that choosing a photo source is not held up by a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Rides.Screens screens = Rides.groupHome();

        Rides.groupCard(screens.top(), "Sunday").findViewById(R.id.settings_row).performClick();
        Host.settle(1500);
        ((androidx.appcompat.app.AlertDialog) Rides.dialog()).getListView().performItemClick(null, 1, 1);
        Host.settle(300);
        Activity picker = screens.follow();
        // RESULT_OK with the PNG's file Uri as data, as a picker returns a chosen picture.
        Rides.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(redPicture())));
        Host.until(picker::isFinishing, 5000);
        Activity home = screens.settle();
        // The card saves the picture after a short pause, then uploads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.until(() -> !hub.groupRides().get(0).isNull("image"), 5000);

        byte[] uploaded = hub.file(hub.groupRides().get(0).getString("image"));
        assertRed(android.graphics.BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length));
        Host.settle(1500);
        ImageView shown = Rides.groupCard(home, "Sunday").findViewById(R.id.groupImage_row);
        assertRed(((BitmapDrawable) shown.getDrawable()).getBitmap());
    }

    @Test
    public void ownerRemovesARiderButNotThemself() throws Exception {
        Rides.bike(hub, ANN, "Bike A");
        String group = hub.addGroupRide(ANN, "Sunday").getString("groupId");
        Rides.join(hub, BEN, group, Rides.bike(hub, BEN, "Bike B"));
        Rides.Screens screens = Rides.groupHome();
        View card = Rides.groupCard(screens.top(), "Sunday");
        // The owner gets no leave icon on her own group's card.
        assertEquals(View.GONE, card.findViewById(R.id.iv_leave).getVisibility());

        card.findViewById(R.id.btn_edit_group).performClick();
        Activity edit = screens.follow();
        assertTrue(edit.findViewById(R.id.et_group_name).isEnabled());
        // Owners may delete others but not their own row.
        assertEquals(View.GONE, riderRow(edit, ANN).findViewById(R.id.btn_rider_delete).getVisibility());
        riderRow(edit, BEN).findViewById(R.id.btn_rider_delete).performClick();
        Host.settle(300);
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        // Waits until only Ann remains in the hub's member list.
        Host.until(() -> hub.groupRides().get(0).optJSONArray("members").length() == 1, 5000);
        assertEquals(ANN, hub.groupRides().get(0).getJSONArray("members").getJSONObject(0).getString("email"));
        Host.settle(500);
        assertFalse(Host.visibleTexts(edit.findViewById(R.id.ll_group_riders)).contains(BEN));
    }

    @Test
    public void memberCannotEditTheGroupButMayLeave() throws Exception {
        // Ann needs no bike here; only Ben's membership is exercised.
        String group = hub.addGroupRide(ANN, "Sunday").getString("groupId");
        Rides.join(hub, BEN, group, Rides.bike(hub, BEN, "Bike B"));
        Rides.useAccount(hub, BEN);
        Rides.Screens screens = Rides.groupHome();
        View card = Rides.groupCard(screens.top(), "Sunday");
        assertEquals(View.VISIBLE, card.findViewById(R.id.iv_leave).getVisibility());

        card.findViewById(R.id.btn_edit_group).performClick();
        Activity edit = screens.follow();
        // For a member the name is read-only, and the route and event controls are hidden.
        assertFalse(edit.findViewById(R.id.et_group_name).isEnabled());
        assertEquals(View.GONE, edit.findViewById(R.id.btn_group_origin).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.sw_group_event).getVisibility());
        assertEquals(View.GONE, riderRow(edit, ANN).findViewById(R.id.btn_rider_delete).getVisibility());
        Activity home = screens.back();

        card = Rides.groupCard(home, "Sunday");
        card.findViewById(R.id.btn_group_options).performClick();
        Host.settle(300);
        // A member's options button asks to leave, not to delete.
        assertTrue(Rides.dialogText().contains("Leave the group ride Sunday?"));
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        Host.until(() -> hub.groupRides().get(0).optJSONArray("members").length() == 1, 5000);
        // The group itself survives; only Ben's membership is gone.
        assertEquals("Sunday", hub.groupRides().get(0).getString("name"));
        Host.settle(1000);
        assertFalse(Host.visibleTexts(home.findViewById(R.id.viewPagerGroupRide)).contains("Sunday"));
    }

    @Test
    public void aRunningEventCannotBeDeleted() throws Exception {
        String group = hub.addGroupRide(ANN, "Sunday").getString("groupId");
        Rides.join(hub, BEN, group, Rides.bike(hub, BEN, "Bike B"));
        // With the event active, the hub refuses the delete.
        Rides.startEvent(hub, ANN, group);

        Rides.Screens screens = Rides.groupHome();
        Rides.groupCard(screens.top(), "Sunday").findViewById(R.id.btn_group_options).performClick();
        Host.settle(300);
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        Host.settle(1000);
        // The refusal is explained in a dialog, and the hub still holds the group.
        assertTrue(Rides.dialogText().contains(screens.top().getString(R.string.toast_reg_unable_to_delete_active_event)));
        assertEquals(1, hub.groupRides().size());
    }

    @Test
    public void invitationLinkJoinsTheGroup() throws Exception {
        String bike = Rides.bike(hub, BEN, "Bike B");
        JSONObject group = hub.addGroupRide(ANN, "Sunday");
        Rides.useAccount(hub, BEN);

        // The fix is set before the link opens, because joining stores it as Ben's position (3.15,
        // 101.7 below).
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.15);
        here.setLongitude(101.7);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        // The main activity is launched with the group's own invitation link and forwards to the
        // settings screen to join.
        Rides.Screens screens = new Rides.Screens(FoboMainActivity.class, invitation(group.getString("invitation")));
        Activity join = screens.follow();
        assertTrue(join instanceof GroupRideSettingActivity);
        assertEquals("Sunday", ((TextView) join.findViewById(R.id.et_group_name)).getText().toString());
        // The bike spinner lists Ben's bike for him to ride with.
        assertTrue(Host.visibleTexts(join.findViewById(R.id.sp_group_bike)).contains("Bike B"));
        join.findViewById(R.id.btn_group_save).performClick();
        settleBack(screens);

        JSONArray members = hub.groupRides().get(0).getJSONArray("members");
        assertEquals(2, members.length());
        // Index 1 because Ben is appended after Ann, the owner.
        assertEquals(BEN, members.getJSONObject(1).getString("email"));
        assertEquals(bike, members.getJSONObject(1).getString("bikeId"));
        assertEquals("3.15", members.getJSONObject(1).getJSONObject("position").getString("lat"));
        assertEquals("101.7", members.getJSONObject(1).getJSONObject("position").getString("long"));
    }

    @Test
    public void invitationToAGroupThatIsGoneSaysSo() {
        Rides.useAccount(hub, BEN);
        Rides.Screens screens = new Rides.Screens(FoboMainActivity.class,
                invitation(hub.baseUrl() + "/group-ride-invitation?code=GDELETED0001"));
        assertTrue(Rides.dialogText().contains(screens.top().getString(R.string.error_group_ride_group_not_found)));
        // The app stays put: no settings screen is started for a missing group.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void pickedOriginAndDestinationAreSavedWithTheGroup() throws Exception {
        Rides.bike(hub, ANN, "Bike A");
        Rides.Screens screens = Rides.groupHome();
        screens.top().findViewById(R.id.header_row_add).performClick();
        Activity create = screens.follow();
        Rides.type(create.findViewById(R.id.et_group_name), "Coast ride");

        // Parts 3 and 1.5 tap at one third and two thirds of the map. For a 900-pixel width that
        // gives x = 300 and x = 600, so the points differ.
        String origin = pickOnMap(screens, create, R.id.btn_group_origin, 3f);
        String destination = pickOnMap(screens, create, R.id.btn_group_destination, 1.5f);
        assertEquals(origin, ((TextView) create.findViewById(R.id.tv_group_origin)).getText().toString());
        assertEquals(destination, ((TextView) create.findViewById(R.id.tv_group_destination)).getText().toString());
        assertNotEquals(origin, destination);

        create.findViewById(R.id.btn_group_save).performClick();
        settleBack(screens);
        JSONObject route = hub.groupRides().get(0).getJSONObject("route_location");
        // coordinates re-parses the stored strings so the formats match; for example "3.150"
        // prints as "3.15".
        assertEquals(origin, coordinates(route.getJSONObject("origin")));
        assertEquals(destination, coordinates(route.getJSONObject("destination")));
    }

    @Test
    public void failedGroupSavesAreExplainedAndAnEndedSessionLogsOut() throws Exception {
        Rides.bike(hub, ANN, "Bike A");
        Rides.Screens screens = Rides.groupHome();
        screens.top().findViewById(R.id.header_row_add).performClick();
        Activity create = screens.follow();
        Rides.type(create.findViewById(R.id.et_group_name), "Sunday ride");

        // Every save request gets a 500 here, which the app reports as an unreachable server.
        // Closing restores the hub addresses before the next step.
        try (FailingHub failing = new FailingHub(500)) {
            create.findViewById(R.id.btn_group_save).performClick();
            Host.until(() -> Rides.dialogText().contains(create.getString(R.string.server_is_unreachable)), 5000);
        }
        Rides.press(AlertDialog.BUTTON_POSITIVE);

        hub.stop();
        create.findViewById(R.id.btn_group_save).performClick();
        Host.until(() -> Rides.dialogText().contains(create.getString(R.string.no_internet_connection)), 5000);
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        Rides.restart(hub);
        // Both failures leave the create screen open with nothing saved.
        assertFalse(create.isFinishing());
        assertTrue(hub.groupRides().isEmpty());

        // Ended sessions make the next save log Ann out, and still nothing is stored.
        hub.endSessions(ANN);
        create.findViewById(R.id.btn_group_save).performClick();
        Rides.expectLoggedOut(create);
        assertTrue(hub.groupRides().isEmpty());
    }

    /** Waits for the screen in front to finish after a save, and returns the one below. */
    private static Activity settleBack(Rides.Screens screens) {
        Activity saving = screens.top();
        // A successful save finishes the settings screen. Waiting for that keeps settle from
        // returning it.
        Host.until(saving::isFinishing, 5000);
        return screens.settle();
    }

    private static View riderRow(Activity settings, String email) {
        LinearLayout riders = settings.findViewById(R.id.ll_group_riders);
        // Matches on the exact email shown in each row. The failure message lists every visible
        // text.
        for (int i = 0; i < riders.getChildCount(); i++) {
            View row = riders.getChildAt(i);
            if (email.equals(((TextView) row.findViewById(R.id.tv_rider_email)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no rider row for " + email + ": " + Host.visibleTexts(riders));
    }

    /** The link as a browser hands it to the app. */
    private static Intent invitation(String link) {
        // setClass sends the link to the main activity directly instead of resolving it through
        // intent filters.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(),
                FoboMainActivity.class);
    }

    /**
     * Opens the map picker from the settings screen's button, taps the map at 1/part of its width and height,
     * confirms, and returns the "lat, long" the picker showed for the tap.
     */
    private static String pickOnMap(Rides.Screens screens, Activity settings, int button, float part) {
        settings.findViewById(button).performClick();
        Activity picker = screens.follow();
        // Gives the picker's map a second of looper time to lay out before its size is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.settle(300);
        View map = picker.findViewById(R.id.mapView);
        View surface = picker.findViewById(R.id.touchSurface);
        // Width over part: part 3 gives a third of the width, 1.5 gives two thirds.
        float x = map.getWidth() / part;
        float y = map.getHeight() / part;
        long now = android.os.SystemClock.uptimeMillis();
        // DOWN then UP at the same point 50 ms apart forms a single tap.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A tap counts once no second tap can follow it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        Host.settle(300);
        String shown = ((TextView) picker.findViewById(R.id.coordinatesText)).getText().toString();
        // The add button asks for confirmation, which the positive press gives.
        picker.findViewById(R.id.add_btn).performClick();
        Host.settle(300);
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        // Identity check: the picker returns to the very settings screen that opened it.
        assertTrue(screens.settle() == settings);
        // "(lat,long)" as the picker shows it, "lat, long" as the settings screen does.
        return shown.substring(1, shown.length() - 1).replace(",", ", ");
    }

    private static String coordinates(JSONObject point) throws Exception {
        return Double.parseDouble(point.getString("lat")) + ", " + Double.parseDouble(point.getString("long"));
    }

    /** The picture is the red one picked (PNG round trips may shift a channel by a step). */
    private static void assertRed(Bitmap bitmap) {
        // Reads the centre pixel. The tolerances of 240 and 16 allow for a shifted channel, and
        // the hex value is the failure message.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }

    private static File redPicture() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        // A 40×40 solid red picture. PNG is lossless, so the quality value of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
