package jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.LoginActivity;
import stubs.hub.HubStandIn;
import support.Host;

/** The start through the launcher: its login gate and the chain it runs for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String EMAIL = "rider@example.com";
    private static final String UNITS = "Set Measurement Units";

    private HubStandIn hub;

    @Before
    public void setUp() {
        hub = Account.startHub();
        hub.addUser(EMAIL, "secret1", "Rider");
    }

    @After
    public void tearDown() {
        Account.stop(hub);
    }

    /** The country picker's list on a showing dialog, once it holds its rows, or null. */
    private static RecyclerView countryList() {
        for (Dialog dialog : Account.dialogs()) {
            RecyclerView list = dialog.findViewById(R.id.country_recycler_view);
            if (list != null && list.getChildCount() > 0) {
                return list;
            }
        }
        return null;
    }

    /** Job: the login gate. Logged out, the launcher leads to the login screen; logged in, home stays. */
    @Test
    public void launcherSendsLoggedOutUserToLoginAndKeepsSignedInUserHome() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(FoboApplication.instance.getPackageName());
        ResolveInfo launcher = FoboApplication.instance.getPackageManager().queryIntentActivities(launch, 0).stream()
                .filter(info -> info.activityInfo.name.startsWith("my.com.")).findFirst().orElseThrow(AssertionError::new);
        assertEquals(FoboMainActivity.class.getName(), launcher.activityInfo.name);
        launch.setClassName(FoboApplication.instance, launcher.activityInfo.name);

        Activity first = Robolectric.buildActivity(FoboMainActivity.class, launch).setup().get();
        assertTrue(first.isFinishing());
        assertTrue(Host.followStarted(first) instanceof LoginActivity);

        Account.signIn(hub, EMAIL);
        Account.unitsAndCountryKnown(hub, EMAIL);
        Activity home = Account.home(hub);
        assertEquals(home, Host.followStarted(home));
        assertTrue(Host.visibleTexts(home.getWindow().getDecorView()).contains("Add a bike"));
    }

    /**
     * Job: the chain after login on a first start. The app reports its version, finds no units and asks for
     * them, saves the choice, then asks for the country and saves that.
     */
    @Test
    public void firstStartReportsVersionAndAsksForUnitsThenCountry() throws Exception {
        Account.signIn(hub, EMAIL);
        // The hub holds no country for the account (sent as the text the app reads as not set).
        hub.user(EMAIL).put("country", "null");
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        Account.until(() -> Account.showing(UNITS) && !hub.user(EMAIL).optString("app_version").isEmpty());
        assertEquals("1.0", hub.user(EMAIL).optString("app_version"));
        Host.untilQuiet(hub);

        Account.tap("psi");
        Account.tap("°F");
        Account.tap("Save");
        Account.until(() -> countryList() != null);
        Host.untilQuiet(hub);
        assertFalse(Account.showing("Loading your bikes..."));
        assertEquals(2, hub.user(EMAIL).optInt("pressureUnit"));
        assertEquals(2, hub.user(EMAIL).optInt("temperatureUnit"));

        View first = countryList().getChildAt(0);
        String picked = ((TextView) first.findViewById(R.id.type_label)).getText().toString();
        first.performClick();
        Account.tap("OK");
        Account.until(() -> picked.equals(hub.user(EMAIL).optString("country")));
    }

    /**
     * Job: on a later start the hub's new advertisement, a question with a picture, is shown with the picture
     * (loaded through Picasso) and the answer goes back to the hub.
     */
    @Test
    public void laterStartShowsNewAdvertisementAndSendsAnswer() {
        Account.signIn(hub, EMAIL);
        Account.unitsAndCountryKnown(hub, EMAIL);
        FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", false);
        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        String ad = hub.addAdvertisement("Winter sale", "Tyres at half price", picture.toByteArray(), true);
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        // Picasso hands the picture over after a delay of the app's clock, which the rider's wait moves on; the
        // phone collects garbage meanwhile, as a device does.
        Account.until(() -> {
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Account.dialogs().stream().map(dialog -> (ImageView) dialog.findViewById(R.id.dialog_image))
                    .anyMatch(image -> image != null && image.isShown() && image.getDrawable() != null);
        });

        Account.tap("Yes");
        Account.until(() -> !hub.adResponses().isEmpty());
        assertEquals(1, hub.adResponses().size());
        assertEquals(ad, hub.adResponses().get(0).optString("key"));
        assertTrue(hub.adResponses().get(0).optBoolean("response"));
        assertEquals(EMAIL, hub.adResponses().get(0).optString("email"));
    }

    /** Declining the advertisement is sent back as such, and the same one is not shown at the next start. */
    @Test
    public void advertisementDeclinedIsNotShownAgain() {
        Account.signIn(hub, EMAIL);
        Account.unitsAndCountryKnown(hub, EMAIL);
        FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", false);
        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
        hub.addAdvertisement("Winter sale", "Tyres at half price", null, false);
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        Account.until(() -> Account.showing("Tyres at half price"));
        Account.tap("No, thanks");
        Account.until(() -> !hub.adResponses().isEmpty());
        assertFalse(hub.adResponses().get(0).optBoolean("response", true));

        Account.newProcess();
        Account.home(hub);
        assertFalse(Account.showing("Tyres at half price"));
        assertEquals(1, hub.adResponses().size());
    }

    /** Units chosen while the hub is out of reach are kept on the phone, and the picker closes. */
    @Test
    public void unitsChosenOfflineAreKeptOnPhone() {
        Account.signIn(hub, EMAIL);
        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        Account.until(() -> Account.showing(UNITS));
        Host.untilQuiet(hub);
        hub.stop();
        // The start chain may have opened the picker twice; the rider answers the newest.
        List<Dialog> showing = Account.dialogs();
        showing.removeIf(dialog -> Account.find(dialog.getWindow().getDecorView(), "bar") == null);
        Dialog picker = showing.get(showing.size() - 1);
        Account.tap("bar");
        Account.tap("Save");
        assertEquals("bar", FoboApplication.instance.getStringPreference("PRESSURE_UNIT", ""));
        assertEquals("celsius", FoboApplication.instance.getStringPreference("TEMP_UNIT", ""));
        assertFalse(picker.isShowing());
    }

    /** Declining the country picker is saved as an opt-out, and the picker is not offered at the next start. */
    @Test
    public void countryOptOutIsSavedAndNotAskedAgain() throws Exception {
        Account.signIn(hub, EMAIL);
        Account.unitsAndCountryKnown(hub, EMAIL);
        hub.user(EMAIL).put("country", "null");
        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
        Robolectric.buildActivity(FoboMainActivity.class).setup();
        Account.until(() -> countryList() != null);
        Account.tap("Cancel");
        Account.until(() -> "OPTED-OUT".equals(hub.user(EMAIL).optString("country")));

        Account.newProcess();
        Account.home(hub);
        assertEquals(null, countryList());
    }
}
