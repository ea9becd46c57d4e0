package jobs.rides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import my.com.valletra.fobobike2.R;
import stubs.hub.HubStandIn;
import support.Host;

/** Service records of a bike and their reminders (job 18), from the bike's settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = stubs.location.ShadowLocationServices.class)
public class ServiceRecordsTest {

    private static final String RIDER = "ann@riders.test";
    /**
     * Milliseconds in a day, 86,400,000, declared as a long so that sums such as due - 5 * DAY
     * stay in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private HubStandIn hub;
    private String bikeId;
    /**
     * Set by openBikeSettings; the refusal test uses it to recreate the settings screen with its
     * saved state.
     */
    private Rides.Screens screens;

    @Before
    public void setUp() {
        // Rides.start must come first: it clears the app's static caches and tracking and readies
        // the host before the account and bike are added.
        hub = Rides.start();
        Rides.signIn(hub, RIDER, "Ann");
        // The bike's serial number, which records must carry as serial_number.
        bikeId = Rides.bike(hub, RIDER, "Bike A");
    }

    @After
    public void tearDown() {
        // Closes every screen opened through Rides.Screens, including this test's, then stops the
        // hub.
        Rides.finish(hub);
    }

    @Test
    public void serviceRecordIsAddedEditedAndDeletedWithItsReminder() throws Exception {
        FragmentActivity settings = openBikeSettings();
        Calendar due = Rides.midnightIn(10);

        Dialog add = openAddDialog(settings);
        Rides.type(add.findViewById(R.id.edt_item), "Chain");
        add.findViewById(R.id.switchReminder).performClick();
        add.findViewById(R.id.btnEditNextDate).performClick();
        // The picker is given midnight of the day and keeps its preset 12:00 AM time, so the
        // dialog's next date is exactly due.
        Rides.pickDay(settings, due);
        add.findViewById(R.id.rdb_next_target).performClick();
        // With the next-target option chosen, edt_alert holds how many days before the due date
        // the reminder fires.
        Rides.type(add.findViewById(R.id.edt_alert), "3");
        add.findViewById(R.id.btnSave).performClick();
        Host.until(() -> Rides.dialogText().contains(settings.getString(R.string.message_create_service_success)), 5000);
        Rides.press(AlertDialog.BUTTON_POSITIVE);

        JSONObject record = hub.services().get(0);
        assertEquals("Chain", record.getString("item"));
        assertEquals(bikeId, record.getString("serial_number"));
        // The hub stores next_service in seconds, so the picked midnight is compared after
        // dividing by 1000.
        assertEquals(due.getTimeInMillis() / 1000, record.getLong("next_service"));
        assertEquals(3, record.getLong("alert_before"));
        assertTrue(Host.visibleTexts(settings.findViewById(R.id.serviceList)).contains("Chain"));
        // The reminder fires three days before the due date: midnight in 10 days minus 259,200,000
        // ms is midnight in 7 days.
        assertEquals(due.getTimeInMillis() - 3 * DAY, alarms().peekNextScheduledAlarm().triggerAtTime);

        // A long press opens an item menu on the row: item 0 reopens the dialog under the same tag
        // for editing, and item 1 asks to delete.
        row(settings, 0).performLongClick();
        Host.settle(300);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.settle(300);
        Dialog edit = Rides.shownDialog(settings, "AddServiceDialog");
        Rides.type(edit.findViewById(R.id.edt_item), "Chain and sprocket");
        edit.findViewById(R.id.btnSave).performClick();
        Host.until(() -> Rides.dialogText().contains(settings.getString(R.string.message_update_service_success)), 5000);
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Chain and sprocket", hub.services().get(0).getString("item"));

        // The reminder, when it goes off, names the record as it is now.
        android.app.PendingIntent reminder = alarms().peekNextScheduledAlarm().operation;
        // The alarm's PendingIntent is kept so that, once the record is deleted, the same one can
        // be checked as canceled; firing it now shows the notification with the edited name.
        reminder.send();
        Host.settle(300);
        assertEquals("Bike A Service reminder / Chain and sprocket is due 3 days from now",
                String.join(" | ", notifications()));

        row(settings, 0).performLongClick();
        Host.settle(300);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.settle(300);
        // Deleting asks for confirmation first; the positive button confirms it, and only then
        // does the success message appear.
        Rides.press(AlertDialog.BUTTON_POSITIVE);
        Host.until(() -> Rides.dialogText().contains(settings.getString(R.string.message_delete_service_success)), 5000);
        assertTrue(hub.services().isEmpty());
        assertTrue(shadowOf(reminder).isCanceled());
        assertFalse(Host.visibleTexts(settings.findViewById(R.id.serviceList)).contains("Chain and sprocket"));
    }

    @Test
    public void eachRecordRemindsAtItsOwnTime() throws Exception {
        // Every record except Filter is due at midnight in 10 days, so their alarm times differ
        // only by days before.
        long due = Rides.midnightIn(10).getTimeInMillis();
        // Records saved from the rider's other phone: on the day, a day before, five days before, no reminder,
        // and one whose reminder moment has already passed.
        saveElsewhere("Oil", due, 0);
        saveElsewhere("Tyres", due, 1);
        saveElsewhere("Brakes", due, 5);
        saveElsewhere("Mirror", due, -1);
        // Filter is due in 2 days with a 5-day reminder, a moment already 3 days past, so no alarm
        // is expected for it; Mirror's -1 turns its reminder off.
        saveElsewhere("Filter", Rides.midnightIn(2).getTimeInMillis(), 5);

        FragmentActivity settings = openBikeSettings();
        // All five records are listed, including the two that set no alarm.
        assertEquals(5, ((RecyclerView) settings.findViewById(R.id.serviceList)).getAdapter().getItemCount());

        // Keyed by trigger time so that the comparison does not depend on the order in which the
        // alarms were scheduled.
        Map<Long, String> reminders = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            // Each alarm is fired in turn, and its newest notification is recorded against the
            // alarm's time. Cancelling afterwards keeps earlier notifications from piling up in
            // the list.
            alarm.operation.send();
            Host.settle(100);
            List<String> shown = notifications();
            reminders.put(alarm.triggerAtTime, shown.get(shown.size() - 1));
            notificationManager().cancelAll();
        }
        Map<Long, String> expected = new TreeMap<>();
        expected.put(due, "Bike A Service reminder / Oil is due today");
        expected.put(due - DAY, "Bike A Service reminder / Tyres is due tomorrow");
        expected.put(due - 5 * DAY, "Bike A Service reminder / Brakes is due 5 days from now");
        // Exactly three entries are expected, so an alarm for Mirror or Filter would make the maps
        // differ.
        assertEquals(expected, reminders);
    }

    @Test
    public void addDialogRefusesWhatCannotBeRemindedOf() {
        FragmentActivity settings = openBikeSettings();
        Dialog add = openAddDialog(settings);

        // With an empty item, the item check refuses the save before any reminder check runs.
        add.findViewById(R.id.btnSave).performClick();
        assertEquals(settings.getString(R.string.server_error_item_empty), latestAlertMessage());

        Rides.type(add.findViewById(R.id.edt_item), "Chain");
        add.findViewById(R.id.switchReminder).performClick();
        add.findViewById(R.id.btnSave).performClick();
        // Turning the reminder on makes a next date required.
        assertEquals(settings.getString(R.string.server_error_next_service_empty), latestAlertMessage());

        // Today at 12:00 AM has passed: the date is refused and stays unset.
        add.findViewById(R.id.btnEditNextDate).performClick();
        Rides.pickDay(settings, Rides.midnightIn(0));
        assertEquals(settings.getString(R.string.next_maintanence_unacceptable_date), latestAlertMessage());
        // An em dash for each of day, month and year marks that no date is set.
        assertEquals("\u2014/\u2014/\u2014", ((TextView) add.findViewById(R.id.txtNextService)).getText().toString());

        // Tomorrow, reminded three days before, would remind in the past.
        add.findViewById(R.id.btnEditNextDate).performClick();
        Rides.pickDay(settings, Rides.midnightIn(1));
        add.findViewById(R.id.rdb_next_target).performClick();
        Rides.type(add.findViewById(R.id.edt_alert), "3");
        add.findViewById(R.id.btnSave).performClick();
        // Tomorrow minus three days is two days ago, so the reminder days are refused.
        assertEquals(settings.getString(R.string.server_error_days_reminder_wrong), latestAlertMessage());

        Host.settle(500);
        // The dialog stays open, and the hub neither stored a record nor received a request on the
        // insert path.
        assertTrue(add.isShowing());
        assertTrue(hub.services().isEmpty());
        assertEquals(null, hub.lastRequest("/v1/insert_service"));
    }

    @Test
    public void pickedDayStaysThatDayWestOfGreenwich() throws Exception {
        // The JVM-wide default zone is saved and restored in finally, since changing it would
        // otherwise carry over into later tests.
        java.util.TimeZone home = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            FragmentActivity settings = openBikeSettings();
            Calendar due = Rides.midnightIn(10);
            Dialog add = openAddDialog(settings);
            Rides.type(add.findViewById(R.id.edt_item), "Oil");
            add.findViewById(R.id.switchReminder).performClick();
            add.findViewById(R.id.btnEditNextDate).performClick();
            Rides.pickDay(settings, due);
            String shown = ((TextView) add.findViewById(R.id.txtNextService)).getText().toString();
            // The date shown on the dialog begins with dd/MM/yyyy, so its first ten characters are
            // compared with the picked day.
            assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(due.getTime()),
                    shown.substring(0, 10));
            add.findViewById(R.id.btnSave).performClick();
            Host.until(() -> !hub.services().isEmpty(), 5000);
            // Local midnight in New York must reach the hub unchanged, not moved to the day
            // before.
            assertEquals(due.getTimeInMillis() / 1000, hub.services().get(0).getLong("next_service"));
        } finally {
            java.util.TimeZone.setDefault(home);
        }
    }

    @Test
    public void failedSavesAreExplainedAndAnEndedSessionLogsOut() throws Exception {
        FragmentActivity settings = openBikeSettings();

        // The 503 reply must bring the try-again message; the FailingHub is closed before OK is
        // pressed.
        try (FailingHub failing = new FailingHub(503)) {
            addPlainRecord(settings, "Chain");
            Host.until(() -> Rides.dialogText().contains(settings.getString(R.string.server_error_please_try_again_later)),
                    5000);
        }
        Rides.press(AlertDialog.BUTTON_POSITIVE);

        // Without the hub the dialog stays open with its refusal.
        hub.stop();
        // With the hub stopped, the save ends in the server-version error, and the dialog stays
        // open until Cancel is pressed.
        Dialog add = addPlainRecord(settings, "Chain");
        Host.until(() -> settings.getString(R.string.server_version_error).equals(latestAlertMessage()), 5000);
        assertTrue(add.isShowing());
        add.findViewById(R.id.btnCancel).performClick();
        // Brought back at the app's address so the session check that follows reaches it.
        Rides.restart(hub);

        // Once the hub has ended the rider's sessions, a save must log the rider out and store
        // nothing.
        hub.endSessions(RIDER);
        addPlainRecord(settings, "Chain");
        Rides.expectLoggedOut(settings);
        assertTrue(hub.services().isEmpty());
    }

    /** The screen turns while the hub, out of reach, is asked for its version: the late refusal is dropped. */
    @Test
    public void refusalThatComesAfterTheScreenTurnedIsDropped() {
        FragmentActivity settings = openBikeSettings();
        hub.stop();
        addPlainRecord(settings, "Chain");
        // Recreated while the request to the stopped hub is still pending. After settling, the
        // turned screen shows no add dialog.
        FragmentActivity turned = (FragmentActivity) screens.recreate();
        Host.settle(2000);
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("AddServiceDialog"));
        Rides.restart(hub);
    }

    /** Home, then the bike card's settings button. */
    private FragmentActivity openBikeSettings() {
        screens = Rides.home();
        // The bike card's settings button starts the settings screen, and follow pushes it onto
        // the stack as the screen in front.
        screens.top().findViewById(R.id.ivBikeSettings).performClick();
        return (FragmentActivity) screens.follow();
    }

    private static Dialog openAddDialog(FragmentActivity settings) {
        settings.findViewById(R.id.button_add_service).performClick();
        Host.settle(300);
        return Rides.shownDialog(settings, "AddServiceDialog");
    }

    /** Adds a record without a reminder and presses Save. */
    private static Dialog addPlainRecord(FragmentActivity settings, String item) {
        Dialog add = openAddDialog(settings);
        Rides.type(add.findViewById(R.id.edt_item), item);
        add.findViewById(R.id.btnSave).performClick();
        return add;
    }

    private static android.view.View row(FragmentActivity settings, int position) {
        RecyclerView list = settings.findViewById(R.id.serviceList);
        // getChildAt counts laid-out rows, so position 0 is the first row shown.
        return list.getChildAt(position).findViewById(R.id.rl_service_item);
    }

    /** What the rider's other phone saves on the hub. */
    private void saveElsewhere(String item, long dueMillis, int daysBefore) throws Exception {
        // next goes to the hub in seconds. alert_receive is false only when daysBefore is
        // negative, and the negative value is still sent as alert_before.
        JSONObject body = new JSONObject().put("incar", bikeId).put("next", dueMillis / 1000).put("previous", 0)
                .put("item", item).put("description", "").put("alert_receive", daysBefore >= 0)
                .put("alert_before", daysBefore).put("project", 3);
        // The reply must report success, or the record was not stored.
        assertTrue(Rides.post(hub, RIDER, "/v1/insert_service", body.toString()).contains("\"success\":true"));
    }

    private static String latestAlertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        // String.valueOf turns a missing message into "null" instead of throwing, so the assertion
        // fails with a message.
        return String.valueOf(shadowOf(alert).getMessage());
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** "title / text" of each notification shown. */
    private static List<String> notifications() {
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            // Joins the title and text with " / ", the form the tests' expected strings use.
            shown.add(shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
        }
        return shown;
    }
}
