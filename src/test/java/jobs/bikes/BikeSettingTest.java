package jobs.bikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.BikeSettingActivity;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.LoginActivity;
import my.com.valletra.fobobike2.FoboApplication;
import stubs.hub.HubStandIn;
import support.Host;

/** A bike's settings (job 3), from the home pager's settings button: saving, its conflicts and refusals, the pressure picker. */
@RunWith(RobolectricTestRunner.class)
public class BikeSettingTest {

    private static final String RIDER = "rider@example.com";

    private HubStandIn hub;

    @Before
    public void setUp() {
        // Each test gets a fresh hub with one signed-in rider, so no bikes, versions or sessions
        // carry over between tests.
        hub = Host.startHub();
        hub.addUser(RIDER, "secret", "Rider");
        Screen.signIn(hub, RIDER);
    }

    @After
    public void tearDown() {
        Screen.quiet();
        hub.stop();
    }

    /** Opens the settings of the rider's bike from home, online (the system's connectivity broadcast arrives). */
    private BikeSettingActivity openSettings(String bikeName) {
        // Home is built through setup, then the looper runs with the clock moving until the pager
        // holds this bike's page; the settings button can only be clicked once that page exists.
        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        Clock.until(() -> Screen.page(home, bikeName) != null, 10000);
        Screen.page(home, bikeName).findViewById(R.id.ivBikeSettings).performClick();
        // The click only starts an activity; followStarted brings the settings screen up, and
        // Screen.online then delivers the connectivity broadcast.
        Activity settings = Host.followStarted(home);
        Screen.online(settings);
        return (BikeSettingActivity) settings;
    }

    @Test
    public void editSettings() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Red Ducati", 1);
        // Every test here starts the bike at 180 / 200 / 250 kPa (min, rec, max).
        Screen.setPressure(bike, 180, 200, 250);
        BikeSettingActivity settings = openSettings("Red Ducati");

        type(settings, R.id.edittext_bike_name, "Night Rider");
        type(settings, R.id.edittext_vehicle_make, "Ducati");
        type(settings, R.id.edittext_vehicle_model, "Panigale");
        type(settings, R.id.edittext_vehicle_year, "2020");
        settings.findViewById(R.id.switch_zero_alert).performClick();
        // The rear tyre's range: two steps up on the recommended wheel, which carries min and max along.
        settings.findViewById(R.id.row1Layout).performClick();
        Dialog picker = Screen.picker(settings);
        Screen.drag(picker.findViewById(R.id.pressure_picker_recommended), 2);
        Screen.press(picker, DialogInterface.BUTTON_POSITIVE);
        // subList(1, 4) skips the row's first text and keeps min, rec and max. From 180 / 200 /
        // 250, two steps up show 200 / 220 / 280, so min and rec each moved 20 and max moved 30.
        assertEquals(Arrays.asList("200", "220", "280"),
                Host.visibleTexts(settings.findViewById(R.id.row1Layout)).subList(1, 4));
        // A new photo, picked from the gallery, is uploaded at once.
        Screen.pickPhoto(settings, R.id.button_profile_image);
        // The image is checked on the hub before Done is pressed, which shows the upload happens
        // when the photo is picked, not on save.
        Clock.until(() -> !hub.bike(sn(bike)).isNull("image"), 10000);

        settings.findViewById(R.id.doneButton).performClick();
        // Reading the hub only after the screen finishes ensures the save request has been
        // answered.
        Clock.until(settings::isFinishing, 10000);
        JSONObject saved = hub.bike(sn(bike));
        assertEquals("Night Rider", saved.getString("name"));
        // One click on the switch is expected to turn zero alert on, so it must start off for a
        // new bike.
        assertTrue(saved.getBoolean("getZeroAlert"));
        assertEquals(2020, saved.getJSONObject("details").getInt("vehicleYear"));
        assertEquals("Panigale", saved.getJSONObject("details").getString("vehicleModel"));
        // row1Layout is the RL entry in pressureSettings, and the saved integers match the 200 /
        // 220 / 280 the row showed.
        JSONObject rear = saved.getJSONObject("pressureSettings").getJSONObject("RL");
        assertEquals(Arrays.asList(200, 220, 280), Arrays.asList(rear.getInt("min"), rear.getInt("rec"), rear.getInt("max")));
        assertNotNull(hub.file(saved.getString("image")));
    }

    @Test
    public void leavingWithUnsavedChangesOffersToSaveThem() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Red Ducati", 1);
        Screen.setPressure(bike, 180, 200, 250);
        BikeSettingActivity settings = openSettings("Red Ducati");

        type(settings, R.id.edittext_bike_name, "Night Rider");
        // The back button inside the toolbar raises the prompt; the screen does not finish on its
        // own.
        settings.findViewById(R.id.toolbar).findViewById(R.id.backButton).performClick();
        Clock.until(() -> Screen.dialog(settings, "ConfirmDialog") != null, 5000);
        assertFalse(settings.isFinishing());
        assertTrue(Screen.texts(Screen.dialog(settings, "ConfirmDialog")).contains("Save your changes before leaving?"));
        Screen.press(Screen.dialog(settings, "ConfirmDialog"), DialogInterface.BUTTON_POSITIVE);
        Clock.until(settings::isFinishing, 10000);
        // The name typed before leaving reaches the hub only through the positive button of that
        // prompt.
        assertEquals("Night Rider", hub.bike(sn(bike)).getString("name"));
    }

    @Test
    public void versionConflictIsSavedOverOnConfirm() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Red Ducati", 1);
        Screen.setPressure(bike, 180, 200, 250);
        BikeSettingActivity settings = openSettings("Red Ducati");
        // Meanwhile the bike was saved twice from another phone.
        bike.put("version", 3);

        type(settings, R.id.edittext_bike_name, "Night Rider");
        // The screen loaded the bike at version 1 while the hub now holds 3, so Done meets a
        // conflict instead of saving.
        settings.findViewById(R.id.doneButton).performClick();
        Clock.until(() -> Screen.dialog(settings, "ConfirmDialog") != null, 10000);
        assertTrue(Screen.texts(Screen.dialog(settings, "ConfirmDialog")).contains("Save the changes to Night Rider?"));
        // Nothing is written until the rider confirms, so the hub still has the old name.
        assertEquals("Red Ducati", hub.bike(sn(bike)).getString("name"));
        Screen.press(Screen.dialog(settings, "ConfirmDialog"), DialogInterface.BUTTON_POSITIVE);
        Clock.until(settings::isFinishing, 10000);
        assertEquals("Night Rider", hub.bike(sn(bike)).getString("name"));
        // Saving over the conflict writes one version past the hub's 3, not past the 1 the screen
        // loaded.
        assertEquals(4, hub.bike(sn(bike)).getInt("version"));
    }

    @Test
    public void endedSessionSignsOutOnSave() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Red Ducati", 1);
        Screen.setPressure(bike, 180, 200, 250);
        BikeSettingActivity settings = openSettings("Red Ducati");
        // The session ends after the screen is open, so the save request is the first to find it
        // gone.
        hub.endSessions(RIDER);

        type(settings, R.id.edittext_bike_name, "Night Rider");
        settings.findViewById(R.id.doneButton).performClick();
        Screen.confirm(settings, "WarningInfoDialog");
        // Confirming the warning starts LoginActivity and clears the stored APP_TOKEN to empty,
        // while the bike keeps its old name because the save never went through.
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", FoboApplication.instance.getStringPreference("APP_TOKEN", ""));
        assertEquals("Red Ducati", hub.bike(sn(bike)).getString("name"));
    }

    @Test
    public void pressurePickerKeepsMinRecMaxInOrderAndInRange() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Red Ducati", 1);
        Screen.setPressure(bike, 180, 200, 250);
        // One step is 10 kPa here. Thirty steps down from 200 stop rec at 50, between min 40 and
        // max 60. Eighty steps up stop rec at 780 with max 790. Twenty steps up on min from 720
        // stop at 770, one step under rec.
        BikeSettingActivity settings = openSettings("Red Ducati");

        // Recommended to the bottom: min stays at the 40 kPa floor, below it.
        assertEquals(Arrays.asList("40", "50", "60"), pickRow1(settings, R.id.pressure_picker_recommended, -30));
        // Recommended to the top: max stops at 790 kPa, above it.
        assertEquals(Arrays.asList("720", "780", "790"), pickRow1(settings, R.id.pressure_picker_recommended, 80));
        // Min can't pass recommended: it stops one step below.
        assertEquals(Arrays.asList("770", "780", "790"), pickRow1(settings, R.id.pressure_picker_min, 20));
        settings.findViewById(R.id.doneButton).performClick();
        Clock.until(settings::isFinishing, 10000);
        JSONObject rear = hub.bike(sn(bike)).getJSONObject("pressureSettings").getJSONObject("RL");
        assertEquals(Arrays.asList(770, 780, 790), Arrays.asList(rear.getInt("min"), rear.getInt("rec"), rear.getInt("max")));
        // Only the RL row was edited, so RR keeps its 180 min.
        assertEquals(180, hub.bike(sn(bike)).getJSONObject("pressureSettings").getJSONObject("RR").getInt("min"));
    }

    @Test
    public void pressureIsPickedAndShownInPsi() throws Exception {
        JSONObject bike = hub.addBike(RIDER, "Red Ducati", 1);
        Screen.setPressure(bike, 180, 200, 250);
        // The rider chose psi: the hub holds it, and the phone keeps it from the last start.
        hub.user(RIDER).put("pressureUnit", 2);
        FoboApplication.instance.putStringPreference("PRESSURE_UNIT", "psi");
        BikeSettingActivity settings = openSettings("Red Ducati");

        // The same 180 / 200 / 250 kPa range appears as 26.0 / 29.0 / 36.0 psi, in the input
        // format with its last digit zeroed.
        assertEquals(Arrays.asList("26.0", "29.0", "36.0"),
                Host.visibleTexts(settings.findViewById(R.id.row1Layout)).subList(1, 4));
        // One step moves rec from 29.0 to 30.0 psi, while min and max each move 2 psi.
        assertEquals(Arrays.asList("28.0", "30.0", "38.0"), pickRow1(settings, R.id.pressure_picker_recommended, 1));
        settings.findViewById(R.id.doneButton).performClick();
        Clock.until(settings::isFinishing, 10000);
        JSONObject rear = hub.bike(sn(bike)).getJSONObject("pressureSettings").getJSONObject("RL");
        // The hub keeps kPa, so the psi picks 28.0 / 30.0 / 38.0 are saved as 190 / 206 / 260.
        assertEquals(Arrays.asList(190, 206, 260), Arrays.asList(rear.getInt("min"), rear.getInt("rec"), rear.getInt("max")));
    }

    /** Opens the first row's range picker, turns one wheel by some steps, confirms; the row's min, rec, max texts. */
    private static java.util.List<String> pickRow1(Activity settings, int wheel, int steps) {
        // Each call starts from the range the previous confirmed pick left on the row.
        settings.findViewById(R.id.row1Layout).performClick();
        Dialog picker = Screen.picker(settings);
        Screen.drag(picker.findViewById(wheel), steps);
        Screen.press(picker, DialogInterface.BUTTON_POSITIVE);
        return Host.visibleTexts(settings.findViewById(R.id.row1Layout)).subList(1, 4);
    }

    private static String sn(JSONObject bike) {
        // The s_n field is the key that hub.bike finds a bike by.
        return bike.optString("s_n");
    }

    /**
     * Sets the whole text at once, without key events, on the view with this id, which must be an
     * EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
