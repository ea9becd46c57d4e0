package jobs.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.bosch.myspin.serversdk.audiomanagement.AudioStatus;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.FoboMainMySpinActivity;
import my.com.valletra.fobobike2.activities.LoginActivity;
import my.com.valletra.fobobike2.activities.NewSensorActivity;
import my.com.valletra.fobobike2.activities.WarningActivityMySpin;
import my.com.valletra.fobobike2.services.FoboFirebaseMessagingService;
import stubs.hub.HubStandIn;
import stubs.myspin.MySpinLauncherStandIn;
import stubs.sensor.SensorStandIn;
import support.Host;

/**
 * Job 36, in-car mode: when the phone is linked to a car's head unit the app shows its bike grid
 * there, is driven by the car's knob, warns when a step must be done on the phone, and announces
 * tyre alerts through the car once the head unit grants audio focus. The head unit is landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class InCarTest {

    private static final String RIDER = "rider@example.com";

    private final MySpinLauncherStandIn launcher = new MySpinLauncherStandIn();
    private HubStandIn hub;

    @Before
    public void setUp() throws Exception {
        hub = Host.startHub();
        hub.addUser(RIDER, "secret", "Rider");
        hub.user(RIDER).put("pressureUnit", 1).put("temperatureUnit", 1).put("country", "MY");
    }

    @After
    public void tearDown() {
        launcher.reset();
        Host.end(hub);
    }

    @Test
    public void linkingTheCarSwitchesHomeToBikeGridAndBack() {
        logIn();
        hub.addBike(RIDER, "Red Ducati", 1);
        hub.addBike(RIDER, "Blue Vespa", 2);
        ActivityController<FoboMainActivity> controller = Robolectric.buildActivity(FoboMainActivity.class).setup();
        Activity home = controller.get();
        Host.until(() -> Host.visibleTexts(home.getWindow().getDecorView()).contains("Blue Vespa"), 5000);
        // The home screen's own refreshes come and go before the car is linked.
        Host.settle(1500);

        launcher.connect();
        assertTrue(home.isFinishing());
        // The system ends the finished home screen.
        controller.pause().stop().destroy();
        Activity car = Host.followStarted(home);
        assertTrue(car instanceof FoboMainMySpinActivity);
        Host.until(() -> grid(car).getCount() == 2, 5000);
        Host.settle(300);
        assertEquals(List.of("Blue Ves...", "Red Duca..."), Host.visibleTexts(grid(car)));

        launcher.disconnect();
        assertTrue(car.isFinishing());
        assertTrue(Host.followStarted(car) instanceof FoboMainActivity);
    }

    @Test
    public void loggedOutRiderIsAskedToSignInOnPhone() {
        // On the login screen when the car links.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        launcher.connect();
        Activity warning = Host.followStarted(login);
        assertTrue(warning instanceof WarningActivityMySpin);
        assertEquals(login.getString(R.string.warning_mySpin), message(warning));

        // Opening the app while the car is linked; the knob's left press leaves the warning for
        // the car's home screen.
        Activity home = Robolectric.buildActivity(FoboMainActivity.class).create().start().get();
        assertTrue(home.isFinishing());
        warning = Host.followStarted(home);
        assertEquals(home.getString(R.string.myspin_sign_in), message(warning));
        launcher.sendFocusEvent(MySpinLauncherStandIn.ACTION_PRESS, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(warning.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FoboMainMySpinActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void knobOpensBikeThatNeedsSensorsOnPhoneFirst() throws Exception {
        logIn();
        hub.addBike(RIDER, "Alpha", 9);
        JSONObject bare = hub.addBike(RIDER, "Bare", 9);
        Activity car = openCarGrid(2);

        // Turn the knob one step and press it: the second bike opens.
        launcher.sendFocusEvent(MySpinLauncherStandIn.ACTION_PRESS, MySpinLauncherStandIn.KEY_FORWARD);
        assertEquals(1, grid(car).getSelectedItemPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        launcher.sendFocusEvent(MySpinLauncherStandIn.ACTION_CLICK, KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(NewSensorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Bare", opened.getStringExtra("bikeName"));

        // It has no sensors, so the car asks for the installation to be done on the phone.
        Activity warning = Host.followStarted(car);
        assertTrue(warning instanceof WarningActivityMySpin);
        assertEquals("Please complete the installation process from your mobile in order to proceed.", message(warning));

        // The rider installs a sensor on the phone; once the phone has synced the car moves on.
        hub.addSensor(bare.getString("s_n"), "F10000000001", 1);
        push("b100,bikeId:" + bare.getString("s_n") + ",sensor:F10000000001");
        push("b001,bikeId:" + bare.getString("s_n") + ",sensor:F10000000001");
        assertTrue(warning.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewSensorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bare.getString("s_n"), next.getStringExtra("bikeId"));
    }

    @Test
    public void carWaitsForTheSyncOfTheOneUnsyncedSensor() throws Exception {
        logIn();
        hub.addBike(RIDER, "Alpha", 9);
        JSONObject half = WatchTest.withLimits(hub.addBike(RIDER, "Half", 9));
        hub.addSensor(half.getString("s_n"), "F10000000001", 1).put("status", 1);
        JSONObject rear = hub.addSensor(half.getString("s_n"), "F10000000002", 2).put("status", 2);
        Activity car = openCarGrid(2);
        launcher.sendFocusEvent(MySpinLauncherStandIn.ACTION_PRESS, MySpinLauncherStandIn.KEY_FORWARD);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        launcher.sendFocusEvent(MySpinLauncherStandIn.ACTION_CLICK, KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // The bike's screen finds the rear sensor unsynced; the car asks for the sync and waits,
        // although the front sensor is synced.
        Activity warning = Host.followStarted(car);
        assertTrue(warning instanceof WarningActivityMySpin);
        assertEquals("Please sync all the sensor from your mobile in order to proceed.", message(warning));
        assertFalse(warning.isFinishing());

        // The phone syncs the rear sensor; the car moves on with the update after the sync's.
        rear.put("status", 1);
        push("b001,bikeId:" + half.getString("s_n") + ",sensor:F10000000002");
        push("b001,bikeId:" + half.getString("s_n") + ",sensor:F10000000002");
        assertTrue(warning.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewSensorActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tyreAlertIsAnnouncedOnceCarGrantsAudioFocus() throws Exception {
        logIn();
        JSONObject bike = hub.addBike(RIDER, "Alpha", 9);
        JSONObject settings = new JSONObject();
        for (String wheel : new String[]{"FR", "RR", "RL", "FL"}) {
            settings.put(wheel, new JSONObject().put("min", 200).put("minL2", 150).put("minL3", 100)
                    .put("max", 300).put("maxL2", 350).put("maxL3", 400).put("rec", 250));
        }
        bike.put("pressureSettings", settings);
        hub.addSensor(bike.getString("s_n"), "E10000000001", 1).put("pressure", 250).put("status", 1)
                .put("battery", 3000).put("type", "midget")
                .put("lastSeenTimestamp", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Fresh.bluetooth();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The tyre is low: 120 against a lower limit of 200.
        SensorStandIn.install(RuntimeEnvironment.getApplication())
                .addSensor("E10000000001", SensorStandIn.Kind.MIDGET).setReading(120, 25, 3000, 1);

        Activity car = openCarGrid(1);
        grid(car).performItemClick(grid(car).getChildAt(0), 0, 0);
        Activity tyres = Host.followStarted(car);
        assertTrue(tyres instanceof NewSensorActivity);
        Host.settle(500);
        assertEquals("[Request CriticalAnnouncement]", launcher.getAudioFocusCalls().toString());

        // The head unit opens the channel: the announcement plays, and its end gives focus back.
        launcher.answerAudioFocus(AudioType.CriticalAnnouncement, AudioStatus.Open);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[Request CriticalAnnouncement, Release CriticalAnnouncement]", launcher.getAudioFocusCalls().toString());
    }

    /**
     * The rider is signed in, as the login screen leaves the preferences, and has used the app before: the
     * first-login data migration is behind them.
     */
    private void logIn() {
        UserSession.setEmail(RIDER);
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(RIDER));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
        FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", false);
        FoboApplication.instance.putIntPreference(RIDER + "_IS_MIGRATED_HUB", 1);
        FoboApplication.instance.putIntPreference(RIDER + "_IS_MIGRATED_POST_HUB", 1);
    }

    /** Links the car and opens its home screen, as the app's home does; waits for the bikes. */
    private Activity openCarGrid(int bikes) {
        launcher.connect();
        Activity car = Robolectric.buildActivity(FoboMainMySpinActivity.class).setup().get();
        Host.until(() -> grid(car).getCount() == bikes, 5000);
        Host.untilQuiet(hub);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return car;
    }

    private static GridView grid(Activity car) {
        return car.findViewById(R.id.bikealllistview);
    }

    private static String message(Activity warning) {
        return ((TextView) warning.findViewById(R.id.warning_not_sync)).getText().toString();
    }

    private static void push(String body) {
        FoboFirebaseMessagingService service = Robolectric.setupService(FoboFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("fobo").setData(Collections.singletonMap("body", body)).build());
        Host.settle(1500);
    }
}
