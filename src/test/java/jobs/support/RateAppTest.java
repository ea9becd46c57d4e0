/*
 * Checks the rating prompt that home shows after a launcher start for a signed-in rider, under
 * Robolectric with a per-test hub. prompt() finds the dialog on the platform fragment manager by
 * tag. The tests tap one of the two buttons and then check the store intent, the
 * TIMER_NOTIFICATION time, and that a later start shows no prompt.
 */
package jobs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import stubs.hub.HubStandIn;
import support.Host;

/** Rate the app (job 40): the prompt the start shows once to a signed-in rider. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

    private static final String EMAIL = "rider@example.com";

    private HubStandIn hub;

    @Before
    public void setUp() throws Exception {
        Fresh.process();
        hub = Host.startHub();
        hub.addUser(EMAIL, "secret", "Rider");
        hub.user(EMAIL).put("pressureUnit", 2).put("temperatureUnit", 1).put("country", "Malaysia");
        UserSession.setEmail(EMAIL);
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(EMAIL));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
    }

    @After
    public void tearDown() {
        Host.end(hub);
    }

    /** The app as the launcher starts it, its start chain settled. */
    private static Activity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(FoboApplication.instance, FoboMainActivity.class);
        Activity home = Robolectric.buildActivity(FoboMainActivity.class, launch).setup().get();
        Host.settle(2000);
        return home;
    }

    /** The rating prompt on the screen, or null. */
    @SuppressWarnings("deprecation")
    private static Dialog prompt(Activity activity) {
        // The platform android.app.DialogFragment and getFragmentManager are deprecated, hence the
        // suppression. A fragment that is found but no longer added counts as no prompt.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("NewAppDialog");
        return fragment == null || !fragment.isAdded() ? null : fragment.getDialog();
    }

    @Test
    public void rateOpensStoreAndRemindsLater() {
        Activity home = startApp();
        Host.until(() -> prompt(home) != null, 5000);
        Dialog rate = prompt(home);
        // The prompt must show the text that UserSession.getLogMessage returns.
        assertTrue(Host.visibleTexts(rate.getWindow().getDecorView()).contains(UserSession.getLogMessage()));
        // Read before the click, so the reminder check below has a lower bound.
        long before = System.currentTimeMillis();

        rate.findViewById(R.id.ok).performClick();

        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The started intent must be a view action whose link opens the app's details page in the
        // store.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        long remind = FoboApplication.instance.getLongPreference("TIMER_NOTIFICATION", 0);
        // 86400000 ms is one day, so the reminder must fall one day after a moment between before
        // and now. For example, before = 1000 gives a lowest accepted value of 86401000.
        assertTrue(remind >= before + 86400000L && remind <= System.currentTimeMillis() + 86400000L);
    }

    @Test
    public void laterAlsoRemindsAndThePromptComesOnce() {
        Activity home = startApp();
        Host.until(() -> prompt(home) != null, 5000);

        prompt(home).findViewById(R.id.cancel).performClick();
        // The settle lets the dismissal finish before the fragment is looked up again.
        Host.settle(200);

        assertNull(prompt(home));
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(FoboApplication.instance.getLongPreference("TIMER_NOTIFICATION", 0) > System.currentTimeMillis());
        // A second launcher start in the same test must not bring the prompt back.
        Activity again = startApp();
        assertNull(prompt(again));
    }
}
