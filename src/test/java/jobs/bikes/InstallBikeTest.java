package jobs.bikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.InstallBikeActivity;
import stubs.hub.HubStandIn;
import support.Host;

/** Adding a bike (job 2): InstallBikeActivity's four steps from the home pager's add page, with a photo. */
@RunWith(RobolectricTestRunner.class)
public class InstallBikeTest {

    private static final String RIDER = "rider@example.com";

    private HubStandIn hub;

    @Before
    public void setUp() {
        hub = Host.startHub();
        hub.addUser(RIDER, "secret", "Rider");
        Screen.signIn(hub, RIDER);
    }

    @After
    public void tearDown() throws Exception {
        Screen.quiet();
        Outage.cleanUp();
        hub.stop();
    }

    @Test
    public void addBikeWithPhotoFromHome() throws Exception {
        FoboMainActivity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        // With no bikes, the pager holds only the add page.
        Clock.until(() -> Screen.pages(home).size() == 1, 10000);
        Screen.pages(home).get(0).findViewById(R.id.rlAddBike).performClick();
        // The add page's click only starts an activity; followStarted brings it up so the test can
        // drive it.
        Activity install = Host.followStarted(home);
        assertTrue(install instanceof InstallBikeActivity);

        // Step 0: the type, and a photo picked from the gallery.
        gridItem(install, "Motorbike").performClick();
        Screen.pickPhoto(install, R.id.userProfileImage);

        install.findViewById(R.id.nextButton).performClick();
        // Step 1: name and vehicle details.
        type(install, R.id.bikeNameInput, "Red Ducati");
        type(install, R.id.makeInput, "Ducati");
        type(install, R.id.modelInput, "Monster");
        type(install, R.id.yearInput, "2021");
        install.findViewById(R.id.nextButton).performClick();
        // Step 2: the default pressure ranges; step 3: zero alert on, then save.
        install.findViewById(R.id.nextButton).performClick();
        install.findViewById(R.id.zero_alert_switch).performClick();
        install.findViewById(R.id.nextButton).performClick();
        // The screen finishes only once the save has gone through.
        Clock.until(install::isFinishing, 15000);

        assertEquals(1, hub.bikes().size());
        JSONObject bike = hub.bikes().get(0);
        assertEquals("Red Ducati", bike.getString("name"));
        // The Motorbike tile is saved as bikeType 1.
        assertEquals(1, bike.getInt("bikeType"));
        assertTrue(bike.getBoolean("getZeroAlert"));
        assertEquals("Monster", bike.getJSONObject("details").getString("vehicleModel"));
        assertEquals(2021, bike.getJSONObject("details").getInt("vehicleYear"));
        // The pressure step was passed without changes, so RR is saved with the default 180 / 200
        // / 250.
        JSONObject rear = bike.getJSONObject("pressureSettings").getJSONObject("RR");
        assertEquals(180, rear.getInt("min"));
        assertEquals(200, rear.getInt("rec"));
        assertEquals(250, rear.getInt("max"));
        // hub.file finds the photo picked in step 0 under the bike's image name.
        assertNotNull(hub.file(bike.getString("image")));
    }

    @Test
    public void failedSaveKeepsTheScreenUntilTheHubAnswers() throws Exception {
        Activity install = onPressureStep();
        // On to the zero-alert step, whose button saves.
        install.findViewById(R.id.nextButton).performClick();

        // Each failure must leave the screen in place: first every request gets a 500, then
        // nothing is listening.
        Outage outage = Outage.serverError(hub);
        assertSaveFails(install);
        outage.end();
        outage = Outage.down(hub);
        assertSaveFails(install);
        outage.end();
        // Neither failed attempt created a bike.
        assertEquals(0, hub.bikes().size());

        // With the hub back, the same button saves at once, without going through the steps again.
        install.findViewById(R.id.nextButton).performClick();
        Clock.until(install::isFinishing, 10000);
        assertEquals("Commuter", hub.bikes().get(0).getString("name"));
    }

    @Test
    public void backOnPressureStepReturnsToDetailsStepWithoutSaving() {
        Activity install = onPressureStep();
        assertEquals(View.VISIBLE, install.findViewById(R.id.pressureLayout).getVisibility());

        install.findViewById(R.id.backButton).performClick();
        // Runs the looper with the clock moving so the step change has finished before the title
        // and layout are read.
        Clock.settle(2000);
        TextView title = install.findViewById(R.id.step_title);
        assertEquals(install.getString(R.string.title_bike_details), title.getText().toString());
        assertEquals(View.VISIBLE, install.findViewById(R.id.typeDetailLayout).getVisibility());
        assertFalse(install.isFinishing());
        // Going back from the pressure step does not save.
        assertEquals(0, hub.bikes().size());
    }

    /** A new Bicycle named Commuter, brought through its first two steps to the pressure step. */
    private static Activity onPressureStep() {
        // Built directly, not from home, since these tests only need the steps.
        Activity install = Robolectric.buildActivity(InstallBikeActivity.class).setup().get();
        // Lets the grid lay out its tiles before gridItem reads its children.
        Clock.settle(1000);
        gridItem(install, "Bicycle").performClick();
        install.findViewById(R.id.nextButton).performClick();
        // Only a name is typed, which is enough for the details step to lead on to the pressure
        // step.
        type(install, R.id.bikeNameInput, "Commuter");
        install.findViewById(R.id.nextButton).performClick();
        return install;
    }

    /** Save (the last step's button) ends in the error dialog, and the rider stays on the screen to try again. */
    private static void assertSaveFails(Activity install) {
        install.findViewById(R.id.nextButton).performClick();
        Screen.untilShown("The bike could not be updated.");
        // Forgets the dialog just shown, so the next attempt's check cannot pass on this one's
        // dialog.
        ShadowDialog.reset();
        assertFalse(install.isFinishing());
    }

    /** The type tile in the step-0 grid that shows this label. */
    private static View gridItem(Activity install, String label) {
        // Only the tiles the grid has laid out as children are searched.
        GridView grid = install.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.bike_label);
            if (label.contentEquals(text.getText())) {
                return grid.getChildAt(i);
            }
        }
        // The failure lists the grid's visible texts to show which labels were there.
        throw new AssertionError("no type " + label + " in " + Host.visibleTexts(grid));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
