/*
 * Drives PermissionSettingActivity and FoboMainActivity.checkPermissions under Robolectric,
 * against a hub started fresh for each test. answer takes the permission prompt the activity
 * opened for a result and returns a granted or denied result to it. Dialogs are read and clicked
 * through Account. Each answer or tap handles the next pending prompt or dialog, so the calls must
 * follow the exact order in which the screen asks.
 */
package jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.PermissionSettingActivity;
import stubs.hub.HubStandIn;

/** The first-run permission screen, and the permission chain of the screens behind login. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private HubStandIn hub;

    @Before
    public void setUp() {
        // startHub also resets the start chain's static flags, so each test begins as a new
        // process would.
        hub = Account.startHub();
    }

    @After
    public void tearDown() {
        // Also clears what the app keeps in memory, so FoboBaseActivity.isInitialised is false at
        // the start of the next test.
        Account.stop(hub);
    }

    /** The permission screen as a first login opens it. */
    private static ActivityController<PermissionSettingActivity> firstRun() {
        Intent intent = new Intent(FoboApplication.instance, PermissionSettingActivity.class).putExtra("isFirstTime", true);
        // setup runs the activity through create, start and resume, so the rows are ready to
        // click.
        return Robolectric.buildActivity(PermissionSettingActivity.class, intent).setup();
    }

    /**
     * Answers the system's permission prompt the activity has open, as the user does: every permission asked
     * for is granted (or denied), and the result goes back to the activity. Returns the permissions asked.
     */
    private static String[] answer(Activity activity, boolean allow) {
        ShadowActivity.IntentForResult prompt;
        // Each loop pass consumes one intent. Intents that carry no permission names, such as
        // settings screens, are dropped until a prompt is found.
        while ((prompt = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            String[] asked = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (asked != null) {
                int[] results = new int[asked.length];
                // Every permission in one prompt gets the same answer. For example, two names with
                // allow false give two PERMISSION_DENIED entries.
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (allow) {
                    // Granting in the shadow application makes later permission checks see it. A
                    // denial changes nothing there.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
                }
                shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                // Runs the work posted by the result, so the follow-up dialog or the next prompt
                // exists before the caller looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return asked;
            }
        }
        // Reached when the queue runs empty without a prompt.
        throw new AssertionError("no permission prompt open");
    }

    /** The text of a button. */
    private static String label(Activity activity, int button) {
        return ((Button) activity.findViewById(button)).getText().toString();
    }

    /** Job: the first-run permission screen, each row allowed in turn, then on to home. */
    @Test
    public void firstRunAllowsEachPermissionThenOpensHome() {
        ActivityController<PermissionSettingActivity> controller = firstRun();
        Activity screen = controller.get();
        // Before any row is allowed, the continue button offers to allow all.
        assertEquals(screen.getString(R.string.allow_all), label(screen, R.id.buttonContinue));

        screen.findViewById(R.id.notification).performClick();
        // The names asked are not checked for this row.
        answer(screen, true);
        screen.findViewById(R.id.bluetooth).performClick();
        // The Bluetooth row asks in two separate prompts, scan first and then connect, one
        // permission each.
        assertEquals("[android.permission.BLUETOOTH_SCAN]", Arrays.toString(answer(screen, true)));
        assertEquals("[android.permission.BLUETOOTH_CONNECT]", Arrays.toString(answer(screen, true)));
        screen.findViewById(R.id.location).performClick();
        // The location row first shows a dialog. Only after its OK does the fine-location prompt
        // open, and background location follows in a second prompt.
        Account.tap("OK");
        assertEquals("[android.permission.ACCESS_FINE_LOCATION]", Arrays.toString(answer(screen, true)));
        assertEquals("[android.permission.ACCESS_BACKGROUND_LOCATION]", Arrays.toString(answer(screen, true)));
        screen.findViewById(R.id.camera).performClick();
        answer(screen, true);
        screen.findViewById(R.id.storage).performClick();
        answer(screen, true);

        screen.findViewById(R.id.battery).performClick();
        // The battery row opens a settings screen for a result. The power state is changed before
        // the result returns, so the screen sees the exemption when it checks again.
        ShadowActivity.IntentForResult battery = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf((PowerManager) screen.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(screen.getPackageName(), true);
        shadowOf(screen).receiveResult(battery.intent, Activity.RESULT_OK, null);
        screen.findViewById(R.id.alarm).performClick();
        // The exact-alarm screen is started without a result, so the row is only rechecked on
        // resume.
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).setCanScheduleExactAlarms(true);
        // Pausing and resuming is how the screen learns the alarm permission, as when the user
        // comes back from settings.
        controller.pause().resume();
        screen.findViewById(R.id.crashAnalytic).performClick();
        // Answering Yes is what later leaves CRASH_ANALYTIC true.
        Account.tap("Yes");

        for (int row : new int[]{R.id.notification, R.id.bluetooth, R.id.location, R.id.camera, R.id.storage,
                R.id.battery, R.id.alarm, R.id.crashAnalytic}) {
            // Every row is disabled once granted. The row's resource name becomes the failure
            // message.
            assertFalse(screen.getResources().getResourceEntryName(row), screen.findViewById(row).isEnabled());
        }
        assertEquals(screen.getString(R.string.finish), label(screen, R.id.buttonContinue));
        // Once every row is done the label reads finish, and this click stores the setup as done
        // and opens home.
        screen.findViewById(R.id.buttonContinue).performClick();
        assertTrue(FoboApplication.instance.getBooleanPreference("PERMISSION_SETTING_DONE", false));
        assertTrue(FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false));
        assertEquals(FoboMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** A denied prompt offers the system settings; leaving lists what is missing and does not mark setup done. */
    @Test
    public void deniedPermissionIsOfferedInSettingsAndListedOnLeaving() {
        Activity screen = firstRun().get();
        screen.findViewById(R.id.camera).performClick();
        // A denial opens a dialog naming camera access. Cancel keeps the row enabled so it can be
        // asked again.
        answer(screen, false);
        assertTrue(Account.dialogText().contains(screen.getString(R.string.camera_access)));
        Account.tap("Cancel");
        assertTrue(screen.findViewById(R.id.camera).isEnabled());

        // Back lists every permission still missing, each in quotes. Notifications appear because
        // that row was never asked.
        screen.onBackPressed();
        String missing = Account.dialogText();
        assertTrue(missing, missing.contains("\"Camera\""));
        assertTrue(missing, missing.contains("\"Notifications\""));
        // Cancel keeps the user on the screen.
        Account.tap("Cancel");
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.buttonContinue).performClick();
        // The preference is read with default true, so this passes only if it was written false,
        // not merely left unset. Home still opens.
        Account.tap("OK");
        assertFalse(FoboApplication.instance.getBooleanPreference("PERMISSION_SETTING_DONE", true));
        assertEquals(FoboMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Home for a signed-in rider who already granted what the app needs, with Bluetooth on. */
    private FoboMainActivity homeWithPermissions(String... granted) {
        hub.addUser("rider@example.com", "secret1", "Rider");
        Account.signIn(hub, "rider@example.com");
        Account.unitsAndCountryKnown(hub, "rider@example.com");
        // Both first-run preferences are written false before home opens.
        FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", false);
        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
        // With no arguments nothing is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Returns once the start chain has fetched GET /v1/user.
        FoboMainActivity home = Account.home(hub);
        shadowOf((PowerManager) home.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(home.getPackageName(), true);
        // Empties the queue of started services so the check below sees only the service that
        // checkPermissions starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // Forgets the services the start itself ran.
        }
        return home;
    }

    /**
     * Job: the permission chain of the screens behind login. With the permissions granted it only asks about
     * crash reports; then it starts the monitoring service and checks the session with the hub.
     */
    @Test
    public void permissionChainAsksCrashReportsThenStartsMonitoring() {
        FoboMainActivity home = homeWithPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION",
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.POST_NOTIFICATIONS");
        // Only hub requests after this index are searched, so requests made while home started do
        // not count.
        int checks = hub.requests().size();
        home.checkPermissions();
        // With everything granted, crash reports is the first and only question.
        assertTrue(Account.dialogText().contains("crash reports"));
        Account.tap("OK");
        // The chain checks the session with the hub only after crash reports are answered.
        Account.until(() -> hub.requests().subList(checks, hub.requests().size()).stream()
                .anyMatch(r -> r.path.equals("/v1/token-validity")));
        assertTrue(FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false));
        assertTrue(FoboBaseActivity.isInitialised);
        // The first service started since the queue was emptied.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("my.com.valletra.fobobike2.services.FoboService", service.getComponent().getClassName());
    }

    /** The chain explains and asks for each missing location step in turn, and goes on after a denial. */
    @Test
    public void permissionChainAsksLocationStepsInTurn() {
        // Nothing is granted, so the chain starts with location.
        FoboMainActivity home = homeWithPermissions();
        home.checkPermissions();
        // The OK on the explanation dialog opens the fine-location prompt.
        Account.tap("OK");
        assertEquals("[android.permission.ACCESS_FINE_LOCATION]", Arrays.toString(answer(home, true)));
        // After fine location is granted, a second dialog explains background location before its
        // prompt.
        assertTrue(Account.dialogText().contains("all the time"));
        Account.tap("OK");
        assertEquals("[android.permission.ACCESS_BACKGROUND_LOCATION]", Arrays.toString(answer(home, false)));
        // The denial does not stop the chain, which moves on to crash reports. That dialog is not
        // answered here, and isInitialised stays false.
        assertTrue(Account.dialogText().contains("crash reports"));
        assertFalse(FoboBaseActivity.isInitialised);
    }
}
