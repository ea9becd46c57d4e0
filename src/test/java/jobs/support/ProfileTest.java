/*
 * Exercises the profile screen under Robolectric. Each test signs a rider in against a freshly
 * started hub, starts the home screen as the launcher would, reaches the profile screen through
 * the bottom bar, and drives that screen's dialogs and switches. Results are checked in three
 * places: the user record the hub holds, the application's stored preferences, and the texts the
 * screens show. The helpers find dialogs by fragment tag and read their visible texts, and
 * startedServices drains the application's queue of started services so that each look sees only
 * what came after the last one. The app answers asynchronously, so most checks wait with
 * Host.until instead of asserting at once.
 */
package jobs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.ProfileActivity;
import my.com.valletra.fobobike2.services.OverlayService;
import stubs.hub.HubStandIn;
import support.Host;

/** Settings on the profile screen (job 29), opened from the home screen's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The one account every test signs in as; both the hub's user record and the session's email
     * are keyed by it.
     */
    private static final String EMAIL = "rider@example.com";

    /**
     * A test that starts a new hub reassigns this field, so tearDown ends whichever hub is current
     * when the test finishes.
     */
    private HubStandIn hub;

    @Before
    public void setUp() throws Exception {
        Fresh.process();
        // AppCompat's night mode and list of live screens outlive a test's application: a screen of an
        // earlier test would be rebuilt (and fail) when this one changes the night mode.
        Field screens = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        screens.setAccessible(true);
        ((Collection<?>) screens.get(null)).clear();
        // The list of live screens is cleared first, so resetting the night mode has no stale
        // screen to rebuild. The dark mode that darkModeAndGaugePressureAreFollowed switches on
        // therefore does not carry into the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        hub = Host.startHub();
        hub.addUser(EMAIL, "secret", "Rider");
        // These are the starting units the app reads. Pressure unit 2 shows as psi, as PushTest's
        // preferenceChangeReloadsUnits checks. unitsAreSavedOnHubAndShown checks the move from 2
        // to 3 and from temperature 1 to 2 against these numbers.
        hub.user(EMAIL).put("pressureUnit", 2).put("temperatureUnit", 1).put("country", "Malaysia");
        UserSession.setEmail(EMAIL);
        // The token the hub issued for this account is stored where the app reads it, so the hub
        // accepts the app's requests without a sign-in screen.
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(EMAIL));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
    }

    @After
    public void tearDown() {
        Host.end(hub);
    }

    /** Home as the launcher starts it, then Profile from its bottom bar. */
    private ProfileActivity openProfile() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(FoboApplication.instance, FoboMainActivity.class);
        // setup() takes the activity through create, start and resume. The settle that follows
        // lets the start chain's hub requests finish before the bottom bar is touched.
        Activity home = Robolectric.buildActivity(FoboMainActivity.class, launch).setup().get();
        Host.settle(2000);
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menuRight);
        // Selecting the right-hand item starts a new activity, so the started intent is followed;
        // the instanceof check fails the test if the started screen is not the profile screen.
        Activity profile = Host.followStarted(home);
        assertTrue(profile instanceof ProfileActivity);
        return (ProfileActivity) profile;
    }

    /** The texts of the message on the screen (DialogHelper.showWarningInfo), none while there is none. */
    private static List<String> message(FragmentActivity activity) {
        // Several cases all give an empty, immutable list: no fragment with this tag, or a
        // fragment whose dialog is not built yet or is already gone. This lets callers poll the
        // result with contains.
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WarningInfoDialog");
        return shown == null || shown.getDialog() == null ? List.of()
                : Host.visibleTexts(shown.getDialog().getWindow().getDecorView());
    }

    /** The services the app started since the last look. */
    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // getNextStartedService removes each intent it returns and gives null once the queue is
        // empty, so the loop drains it. A later call sees only services started after this one.
        for (Intent i = shadowOf(FoboApplication.instance).getNextStartedService(); i != null;
                i = shadowOf(FoboApplication.instance).getNextStartedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        // The short settle lets the click's fragment transaction run before the wait for the tag
        // begins. The dialog is returned as built, and callers cast it to AlertDialog where they
        // need its buttons.
        Host.settle(100);
        Host.until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void unitsAreSavedOnHubAndShown() throws Exception {
        ProfileActivity profile = openProfile();

        profile.findViewById(R.id.tv_profile_units).performClick();
        AlertDialog units = (AlertDialog) dialog(profile, "MeasurementPickerDialog");
        // The third pressure option and Fahrenheit should move the hub record from pressureUnit 2
        // to 3 and from temperatureUnit 1 to 2. The label should then end with ": bar,
        // fahrenheit".
        units.findViewById(R.id.options_three).performClick();
        units.findViewById(R.id.options_fahrenheit).performClick();
        units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waiting on pressureUnit first gives the save time to reach the hub, so temperatureUnit
        // is then read without a wait.
        Host.until(() -> hub.user(EMAIL).optInt("pressureUnit") == 3, 5000);
        assertEquals(2, hub.user(EMAIL).getInt("temperatureUnit"));
        TextView shown = profile.findViewById(R.id.tv_profile_units);
        Host.until(() -> shown.getText().toString().endsWith(": bar, fahrenheit"), 5000);
    }

    @Test
    public void unitsStayWhenHubCannotSaveThem() throws Exception {
        ProfileActivity profile = openProfile();
        // The stored unit is read before the hub stops, so the later assertEquals shows the failed
        // save left it as it was. The empty default also covers a preference that was never
        // written.
        String before = FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "");

        // With the hub stopped, the save fails; the test expects the no-connection message and an
        // unchanged preference.
        hub.stop();
        profile.findViewById(R.id.tv_profile_units).performClick();
        AlertDialog units = (AlertDialog) dialog(profile, "MeasurementPickerDialog");
        units.findViewById(R.id.options_four).performClick();
        units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> message(profile).contains(profile.getString(R.string.no_internet_connection)), 5000);
        assertEquals(before, FoboApplication.instance.getStringPreference("PRESSURE_UNIT", ""));

        // A hub that no longer knows the session ends it.
        hub = Host.startHub();
        // The new hub knows neither the user nor the issued token. The same picker flow is
        // repeated, and the test waits for the session to end before checking for the signed-out
        // message.
        profile.findViewById(R.id.tv_profile_units).performClick();
        units = (AlertDialog) dialog(profile, "MeasurementPickerDialog");
        units.findViewById(R.id.options_four).performClick();
        units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> !UserSession.isLoggedIn(), 5000);
        assertTrue(message(profile).contains(profile.getString(R.string.msg_signed_out)));
    }

    @Test
    public void themeAndAlertSoundAreKeptOnThePhone() throws Exception {
        ProfileActivity profile = openProfile();

        profile.findViewById(R.id.tv_profile_ringtone).performClick();
        Dialog sounds = dialog(profile, "RingtoneDialog");
        RadioGroup choices = sounds.findViewById(R.id.dg_ringtone_btns_ringtone);
        // The button is found by its label "Loud buzzer", while the preference stores "Buzzer
        // Loud". Label and stored value differ, so each string is used in its own place.
        radio(choices, "Loud buzzer").performClick();
        sounds.findViewById(R.id.dg_ringtone_btn_save).performClick();
        assertEquals("Buzzer Loud", FoboApplication.instance.getStringPreference("RINGTONE", ""));
        // endsWith is used because the row's text carries a prefix before the chosen sound.
        assertTrue(((TextView) profile.findViewById(R.id.tv_profile_ringtone)).getText().toString().endsWith("Buzzer Loud"));

        // A sound only listened to is not kept.
        profile.findViewById(R.id.tv_profile_ringtone).performClick();
        sounds = dialog(profile, "RingtoneDialog");
        radio(sounds.findViewById(R.id.dg_ringtone_btns_ringtone), "Space").performClick();
        // Cancel after choosing "Space" must leave the preference at the value saved before.
        sounds.findViewById(R.id.dg_ringtone_btn_cancel).performClick();
        assertEquals("Buzzer Loud", FoboApplication.instance.getStringPreference("RINGTONE", ""));

        profile.findViewById(R.id.tv_profile_theme).performClick();
        Dialog themes = dialog(profile, "ThemeColourDialog");
        themes.findViewById(R.id.theme_picker_bike_btn).performClick();
        themes.findViewById(R.id.theme_picker_confirm_btn).performClick();
        // The test expects the confirm to rebuild the screen; the settle lets the new instance
        // come up before getCurrentActivity is read.
        Host.settle(300);
        // The bike button should store 1. An unwritten preference reads the default 0, so only a
        // written 1 passes.
        assertEquals(1, FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0));
        // The screen is built again in the new theme.
        Activity shown = FoboApplication.instance.getCurrentActivity();
        assertTrue(shown instanceof ProfileActivity && shown != profile);
        // The strings come from the old instance's resources, while the texts searched are those
        // of the new instance. The expected text is the theme label, then ": ", then the bike
        // theme name.
        assertTrue(Host.visibleTexts(shown.getWindow().getDecorView())
                .contains(profile.getString(R.string.profile_theme) + ": " + profile.getString(R.string.dvis_dark_theme_bike)));
    }

    @Test
    public void countryIsSavedOnHub() throws Exception {
        ProfileActivity profile = openProfile();

        profile.findViewById(R.id.tv_profile_country).performClick();
        Dialog picker = dialog(profile, "AssignFlagDialog");
        RecyclerView list = picker.findViewById(R.id.country_recycler_view);
        // The country list fills asynchronously, so rows exist only after this wait. The first
        // row's label is read before the click, so the hub value and the screen text are compared
        // against whichever country comes first.
        Host.until(() -> list.getChildCount() > 0, 5000);
        String picked = ((TextView) list.getChildAt(0).findViewById(R.id.type_label)).getText().toString();
        list.getChildAt(0).performClick();
        picker.findViewById(R.id.doneButton).performClick();

        Host.until(() -> picked.equals(hub.user(EMAIL).optString("country")), 5000);
        TextView shown = profile.findViewById(R.id.tv_profile_country);
        Host.until(() -> shown.getText().toString().endsWith(": " + picked), 5000);
    }

    @Test
    public void pressureDisplayTogglesAndOverlayAsksForPermission() throws Exception {
        ProfileActivity profile = openProfile();

        profile.findViewById(R.id.tv_profile_pressure).performClick();
        dialog(profile, "PressureSettingsDialog").findViewById(R.id.show_pressure_row).performClick();
        // The default here is true, so this passes only if the tap wrote false; an absent key
        // would read true.
        assertFalse(FoboApplication.instance.getBooleanPreference("SHOW_PRESSURE_SETTING", true));
        profile.findViewById(R.id.tv_profile_pressure).performClick();
        Dialog display = dialog(profile, "PressureSettingsDialog");
        // The reopened dialog is expected to show the turnoff_choice string now that the display
        // is off.
        assertTrue(Host.visibleTexts(display.getWindow().getDecorView()).contains(profile.getString(R.string.turnoff_choice)));
        display.findViewById(R.id.reference_pressure_row).performClick();
        assertFalse(FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE", true));
        // SHOW_PRESSURE_SETTING is checked again to show that the reference row changed only
        // REFERENCE_PRESSURE.
        assertFalse(FoboApplication.instance.getBooleanPreference("SHOW_PRESSURE_SETTING", true));

        // Without leave to draw over other apps, the switch sends the user to that setting.
        SwitchCompat overlay = profile.findViewById(R.id.sw_profile_overlay);
        overlay.performClick();
        // The default false means this passes only if the tap stored true, even though leave to
        // draw overlays is still missing.
        assertTrue(FoboApplication.instance.getBooleanPreference("OVERLAY_SERVICES", false));
        // The next activity started from the profile screen must carry the system's
        // overlay-permission action, and no overlay service may have started.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(profile).getNextStartedActivity().getAction());
        assertFalse(startedServices().contains(OverlayService.class.getName()));

        ShadowSettings.setCanDrawOverlays(true);
        // The switch is already checked, and a CompoundButton calls its listener only when its
        // state changes. It is turned off first so that setChecked(true) fires again, this time
        // with overlays allowed.
        overlay.setChecked(false);
        overlay.setChecked(true);
        // startedServices drains everything started since the last look, including anything from
        // the off step, so the check only needs the overlay service among them.
        assertTrue(startedServices().contains(OverlayService.class.getName()));
    }

    /** Dark mode and gauge pressure switched on; home, shown again, follows both. */
    @Test
    public void darkModeAndGaugePressureAreFollowed() throws Exception {
        shadowOf(FoboApplication.instance).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) FoboApplication.instance.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JSONObject bike = hub.addBike(EMAIL, "Ducati", 1);
        // GPS is granted and enabled so home can take altitude fixes. The bike's sensor holds a
        // 240 kPa reading with status 1, which gives home a value to adjust.
        hub.addSensor(bike.getString("s_n"), "AABBCCDDEEFF", 2).put("pressure", 240).put("status", 1);
        ProfileActivity profile = openProfile();

        profile.findViewById(R.id.sw_profile_dark_mode).performClick();
        profile.findViewById(R.id.sw_profile_gauge_pressure).performClick();
        profile.findViewById(R.id.btnBack).performClick();
        // The back button starts home anew. Its intent is taken from the application's started
        // queue and built with setup(). uiMode is masked with UI_MODE_NIGHT_MASK to drop its other
        // bits before the night bits are compared.
        ActivityController<FoboMainActivity> home = Robolectric.buildActivity(FoboMainActivity.class,
                shadowOf(FoboApplication.instance).getNextStartedActivity()).setup();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                home.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        // A fix at 1500 m adds 17 kPa to the 240 kPa reading: 257 kPa, shown in psi.
        Location high = new Location(LocationManager.GPS_PROVIDER);
        // Worked number: 257 kPa × 0.145038 psi per kPa ≈ 37.27, which one decimal place shows as
        // "37.3". The unit is psi because the account's pressureUnit is 2.
        high.setAltitude(1500);
        high.setTime(System.currentTimeMillis());
        gps.simulateLocation(high);
        // Pausing and resuming makes home handle the simulated fix again; the wait then looks for
        // the converted value among the visible texts.
        home.pause().resume();
        Host.until(() -> Host.visibleTexts(home.get().getWindow().getDecorView()).contains("37.3"), 5000);
    }

    /** The choice of the radio group showing this text. */
    private static RadioButton radio(RadioGroup group, String text) {
        // Every child is cast to RadioButton, so the group must hold only radio buttons.
        // contentEquals compares characters whatever CharSequence type getText returns.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        // When no label matches, the test fails with the text that was looked for.
        throw new AssertionError("no choice " + text);
    }
}
