package jobs.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import app.document.DocumentHelper;
import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.ProfileActivity;
import my.com.valletra.fobobike2.services.OverlayService;
import stubs.hub.HubStandIn;
import support.Host;

/**
 * Job 37, the floating indicator: with the setting on and drawing over other apps allowed, a small
 * window floats over other apps; a tap opens a panel with the tyres of the bike heard last.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private static final String RIDER = "rider@example.com";

    /**
     * Created fresh in each setUp and ended in tearDown, so bikes and sensors never carry over
     * between tests.
     */
    private HubStandIn hub;
    /**
     * Stays null in tests that never call startOverlay; tearDown checks for that before destroying
     * it.
     */
    private ServiceController<OverlayService> overlay;

    @Before
    public void setUp() throws Exception {
        hub = Host.startHub();
        hub.addUser(RIDER, "secret", "Rider");
        hub.user(RIDER).put("pressureUnit", 1).put("temperatureUnit", 1).put("country", "MY");
        UserSession.setEmail(RIDER);
        // The token comes from the same hub the tests populate. ReceiversTest removes this
        // preference to stand for a signed-out rider.
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(RIDER));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
    }

    @After
    public void tearDown() {
        // screensStartIndicatorOnlyWhileSettingOnAndAllowed only inspects queued start intents and
        // never builds the service, so overlay is null there.
        if (overlay != null) {
            overlay.destroy();
        }
        Host.end(hub);
    }

    @Test
    public void indicatorOpensPanelWithTyres() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Quad", 9);
        // Type 9 with one sensor at position 1 only, so position 2 has nothing installed and shows
        // "N' Ins".
        hub.addSensor(bike.getString("s_n"), "AABBCCDDEEFF", 1)
                .put("pressure", 230).put("temperature", 30).put("battery", 3000).put("status", 1);
        phoneLoadsBikes();
        // Allowed before the settings screen is built, so the switch click below happens with
        // permission already granted.
        ShadowSettings.setCanDrawOverlays(true);

        Activity settings = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Host.settle(500);
        settings.findViewById(R.id.sw_profile_overlay).performClick();
        // startOverlay uses the start intent the switch queued, if there is one, so the service
        // runs as the app asked.
        startOverlay();

        // window returns the root of the window that contains the id, so the wrapper itself is
        // looked up again inside it before tapping.
        View indicator = window(R.id.wrapper);
        assertNotNull(indicator);
        // The panel is a separate window that only exists after a tap.
        assertNull(window(R.id.panelView));
        tap(indicator.findViewById(R.id.wrapper));
        View panel = window(R.id.panelView);
        assertEquals("230", text(panel, R.id.tire1PressureText));
        assertEquals("30\u00b0C", text(panel, R.id.tire1TemperatureText));
        assertEquals("N' Ins", text(panel, R.id.tire2PressureText));

        // A second tap folds the panel away.
        tap(indicator.findViewById(R.id.wrapper));
        assertNull(window(R.id.panelView));
    }

    @Test
    public void screensStartIndicatorOnlyWhileSettingOnAndAllowed() {
        // The setting is on but drawing over other apps is not allowed (yet): no screen starts it.
        FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", true);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        Host.settle(500);
        CompoundButton toggle = controller.get().findViewById(R.id.sw_profile_overlay);
        // nextStartedService drains the whole queue, so any earlier start requests cannot leak
        // into the check after resume.
        assertNull(nextStartedService(OverlayService.class));
        assertFalse(toggle.isChecked());

        // The rider allows it in the system setting and comes back: the indicator starts.
        ShadowSettings.setCanDrawOverlays(true);
        // A pause and resume stands in for the rider returning from the system setting, which
        // makes the screen check the permission again.
        controller.pause().resume();
        assertNotNull(nextStartedService(OverlayService.class));
        assertTrue(toggle.isChecked());

        // Switched off, it stops, and coming back to a screen does not start it again.
        toggle.performClick();
        // Switching off must queue a stop for OverlayService itself, not just leave the service
        // unstarted.
        assertEquals(OverlayService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        controller.pause().resume();
        assertNull(nextStartedService(OverlayService.class));
    }

    @Test
    public void panelFollowsBikeHeardLastAndMarksItsTyres() throws Exception {
        // lastSeenTimestamp holds whole seconds since the epoch as a string. With now = 1,000,000
        // s, minuteAgo is 999,940 and hourAgo is 996,340.
        long minuteAgo = System.currentTimeMillis() / 1000 - 60;
        long hourAgo = minuteAgo - 3600;
        // withLimits sets a minimum of 200 on every wheel, so the 120 reading on the recent bike
        // falls below it and is marked.
        JSONObject older = withLimits(hub.addBike(RIDER, "Older", 9));
        hub.addSensor(older.getString("s_n"), "D10000000001", 1).put("pressure", 250).put("status", 1)
                .put("battery", 3000).put("lastSeenTimestamp", String.valueOf(hourAgo));
        JSONObject recent = withLimits(hub.addBike(RIDER, "Recent", 9));
        String recentId = recent.getString("s_n");
        hub.addSensor(recentId, "D10000000002", 1).put("pressure", 120).put("status", 1).put("battery", 3000)
                .put("lastSeenTimestamp", String.valueOf(minuteAgo));
        // Status 0 at position 2 is the switched-off sensor that should read "DIS".
        hub.addSensor(recentId, "D10000000003", 2).put("pressure", 250).put("status", 0)
                .put("lastSeenTimestamp", String.valueOf(minuteAgo));
        phoneLoadsBikes();
        ShadowSettings.setCanDrawOverlays(true);
        // The preference is set directly instead of through the switch, so no start intent is
        // queued and startOverlay builds its own.
        FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", true);
        startOverlay();

        tap(window(R.id.wrapper).findViewById(R.id.wrapper));
        View panel = window(R.id.panelView);
        // The low tyre of the bike heard last is marked; its switched-off sensor shows DIS.
        assertEquals("120", text(panel, R.id.tire1PressureText));
        // Red text plus the alert icon are the two marks expected for a pressure under the limit.
        assertEquals(Color.parseColor("#FF0000"), ((TextView) panel.findViewById(R.id.tire1PressureText)).getCurrentTextColor());
        assertTrue(Host.showsImage(panel.findViewById(R.id.tire1AlertIcon)));
        assertEquals("DIS", text(panel, R.id.tire2PressureText));
        assertEquals("N' Ins", text(panel, R.id.tire3PressureText));

        // The other bike is heard now: the next refresh shows its tyres instead.
        hub.sensors().stream().filter(s -> s.optString("bda").equals("D10000000001")).findFirst().get()
                .put("lastSeenTimestamp", String.valueOf(System.currentTimeMillis() / 1000));
        phoneLoadsBikes();
        // The main looper's clock is advanced 3 s so the panel's next refresh runs without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Looked up again so the window is measured and laid out after the refresh.
        panel = window(R.id.panelView);
        assertEquals("250", text(panel, R.id.tire1PressureText));
        // The older bike has a sensor only at position 1.
        assertEquals("N' Ins", text(panel, R.id.tire2PressureText));
    }

    /** The phone app loads the rider's bikes from the hub, as it does when it starts. */
    private static void phoneLoadsBikes() {
        // A one-element array lets the callback lambda set the flag, since captured locals must be
        // effectively final.
        final boolean[] done = {false};
        DocumentHelper.getBikeList(() -> done[0] = true);
        Host.until(() -> done[0], 5000);
    }

    /** Runs the overlay service the app asked for, as the system does. */
    private void startOverlay() {
        // An intent queued by the app is preferred. Otherwise a plain intent for the service is
        // built, as when the preference was set directly.
        Intent intent = nextStartedService(OverlayService.class);
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), OverlayService.class);
        }
        // Flags 0 and start id 1 stand for a first, ordinary start request.
        overlay = Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, 1);
        Host.settle(200);
    }

    private static Intent nextStartedService(Class<?> type) {
        Intent intent;
        // Every intent taken from the queue is consumed, including those for other services. One
        // call therefore empties the queue up to and including the first match.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The top view of the window holding the given view, laid out at the window's size; null when no window has it. */
    private View window(int id) {
        // The shadow window manager lists every view the service added as a window.
        ShadowWindowManagerImpl windows = Shadow.extract(overlay.get().getSystemService(android.content.Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        for (View view : views) {
            if (view.findViewById(id) != null) {
                // The window root has no parent to lay it out, so it is measured exactly to its
                // layout params. Touches at (5,5) then land inside its bounds.
                ViewGroup.LayoutParams size = view.getLayoutParams();
                view.measure(View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, size.width, size.height);
                return view;
            }
        }
        return null;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a short tap at (5,5) inside the
        // laid-out window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Pressure limits on all four wheels: alerts below 200 and above 300. */
    private static JSONObject withLimits(JSONObject bike) throws Exception {
        JSONObject settings = new JSONObject();
        // The same limits go on all four wheel keys, so any position can trigger an alert.
        for (String wheel : new String[]{"FR", "RR", "RL", "FL"}) {
            settings.put(wheel, new JSONObject().put("min", 200).put("minL2", 150).put("minL3", 100)
                    .put("max", 300).put("maxL2", 350).put("maxL3", 400).put("rec", 250));
        }
        // put returns the same JSONObject, so the bike passed in is modified and returned.
        return bike.put("pressureSettings", settings);
    }

    private static String text(View root, int id) {
        // Fails with ClassCastException if the id is not a TextView, and NullPointerException if
        // it is absent from root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
