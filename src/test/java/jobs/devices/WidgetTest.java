package jobs.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.Collections;

import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.services.FoboFirebaseMessagingService;
import my.com.valletra.fobobike2.widgets.BikeWidgetProvider;
import my.com.valletra.fobobike2.widgets.ChangeBikeWidgetActivity;
import stubs.hub.HubStandIn;
import support.Host;

/**
 * Job 34, the home-screen widget: the rider places it, picks a bike in its chooser and reads that
 * bike's tyres on the home screen, kept up to date by the widget's own refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final String RIDER = "rider@example.com";

    private HubStandIn hub;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() {
        hub = Host.startHub();
        hub.addUser(RIDER, "secret", "Rider");
        UserSession.setEmail(RIDER);
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(RIDER));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
        widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        // The rider takes the widget off the home screen, which stops its refresh loop.
        if (widgetId != 0) {
            widgets.getAppWidgetProviderFor(widgetId).onDeleted(RuntimeEnvironment.getApplication(), new int[]{widgetId});
        }
        Host.end(hub);
    }

    @Test
    public void chosenBikeShowsItsTyresAndRefreshes() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Red Ducati", 1);
        JSONObject sensor = hub.addSensor(bike.getString("s_n"), "AABBCCDDEEFF", 2);
        sensor.put("pressure", 230).put("temperature", 30).put("battery", 3000).put("status", 1);

        Activity chooser = openChooserFromWidget();
        Host.until(() -> list(chooser).getChildCount() == 1, 5000);
        assertTrue(Host.visibleTexts(chooser.getWindow().getDecorView()).contains("Red Ducati"));
        list(chooser).getChildAt(0).findViewById(R.id.rl_bike_item).performClick();
        assertTrue(chooser.isFinishing());

        // Type 1 shows the tyre at position 2 in the centre slot.
        assertEquals("Red Du\u2026", text(R.id.bike_name_arc));
        assertEquals("230", text(R.id.center_wheel_arc_clear_msg));
        assertEquals("30", text(R.id.center_wheel_arc_clear_temp_msg));

        // A new reading reaches the hub from elsewhere and a push tells the phone; the widget's next
        // refresh shows it.
        sensor.put("pressure", 180);
        push("b001,bikeId:" + bike.getString("s_n") + ",sensor:AABBCCDDEEFF");
        assertEquals("230", text(R.id.center_wheel_arc_clear_msg));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("180", text(R.id.center_wheel_arc_clear_msg));
    }

    @Test
    public void chooserWithoutChoiceOrBikes() throws Exception {
        // Placing the widget: the launcher opens the chooser as its configuration step. With no
        // bikes on the account the chooser says so; closing it still places the widget, which
        // then tells that no bike is chosen.
        widgetId = widgets.createWidget(BikeWidgetProvider.class, R.layout.bike_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), ChangeBikeWidgetActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity chooser = Robolectric.buildActivity(ChangeBikeWidgetActivity.class, configure).setup().get();
        Host.until(() -> emptyText(chooser).getVisibility() == View.VISIBLE, 5000);
        assertEquals(chooser.getString(R.string.widget_no_bikes), emptyText(chooser).getText().toString());
        chooser.findViewById(R.id.widget_bike_close).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.bike_empty_msg).getVisibility());
        assertEquals("No bike selected", text(R.id.bike_empty_msg));

        // When the session has ended the chooser cannot list the bikes and says so.
        hub.addBike(RIDER, "Red Ducati", 1);
        hub.endSessions(RIDER);
        widgets.getViewFor(widgetId).findViewById(R.id.change_bike_btn).performClick();
        Activity again = Host.followStarted(null);
        Host.until(() -> emptyText(again).getVisibility() == View.VISIBLE, 5000);
        assertEquals(again.getString(R.string.widget_bikes_error), emptyText(again).getText().toString());
        assertEquals(0, list(again).getChildCount());
    }

    @Test
    public void slotsShowErrorsOffSensorsAndOldReadings() throws Exception {
        // A quad (type 9) shows all four positions in their own slots.
        JSONObject bike = hub.addBike(RIDER, "Quad", 9);
        String id = bike.getString("s_n");
        hub.addSensor(id, "A10000000001", 1).put("pressure", 2047).put("status", 1);
        hub.addSensor(id, "A10000000002", 2).put("pressure", 200).put("status", 0);
        long twoDaysAgo = System.currentTimeMillis() / 1000 - 2 * 24 * 3600 - 60;
        hub.addSensor(id, "A10000000003", 3).put("pressure", 210).put("temperature", 25).put("status", 1)
                .put("lastSeenTimestamp", String.valueOf(twoDaysAgo));
        hub.addSensor(id, "A10000000004", 4).put("pressure", 1023).put("status", 1);

        Activity chooser = openChooserFromWidget();
        Host.until(() -> list(chooser).getChildCount() == 1, 5000);
        list(chooser).getChildAt(0).findViewById(R.id.rl_bike_item).performClick();

        assertEquals("Quad", text(R.id.bike_name));
        assertEquals("ERR", text(R.id.front_wheel_arc));
        assertEquals("Off", text(R.id.rear_wheel_arc));
        assertEquals("210", text(R.id.center_wheel_arc_clear_msg));
        assertEquals("2 d ago", text(R.id.center_wheel_arc_clear_last_seen));
        assertEquals("ERR", text(R.id.rear_right_wheel_arc));
        assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.front_wheel_arc).getVisibility());
    }

    private static TextView emptyText(Activity chooser) {
        return chooser.findViewById(R.id.widget_bike_empty);
    }

    /** Places the widget, as the launcher does, and taps its change button; returns the chooser. */
    private Activity openChooserFromWidget() {
        widgetId = widgets.createWidget(BikeWidgetProvider.class, R.layout.bike_widget);
        widgets.getViewFor(widgetId).findViewById(R.id.change_bike_btn).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(ChangeBikeWidgetActivity.class.getName(), started.getComponent().getClassName());
        return Host.followStarted(null);
    }

    private static RecyclerView list(Activity chooser) {
        return chooser.findViewById(R.id.widget_bike_list);
    }

    private String text(int id) {
        View view = widgets.getViewFor(widgetId).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void push(String body) {
        FoboFirebaseMessagingService service = Robolectric.setupService(FoboFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("fobo").setData(Collections.singletonMap("body", body)).build());
        Host.settle(1500);
    }
}
