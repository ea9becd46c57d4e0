/*
 * Drives the Support screen through clicks against a local hub that is started fresh for each
 * test. setUp gives the hub a user, then stores that user's email and a hub-issued token in the
 * app's preferences before any activity starts. The tests then poll with Host.until while the main
 * looper runs, checking both what the hub received and what the screen shows. The helpers
 * openSupport, reportWithPhoto and sendFeedback hold the shared click paths. dialog and message
 * find dialog fragments by their tag. tearDown cancels the app's pending requests and stops the
 * hub.
 */
package jobs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipInputStream;

import app.document.CsvLogger;
import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.ImagePickerActivity;
import my.com.valletra.fobobike2.activities.SupportActivity;
import my.com.valletra.fobobike2.activities.SupportCaseActivity;
import stubs.hub.HubStandIn;
import support.Host;

/**
 * Support cases (job 23) and feedback with the logs (job 24), run from the Support screen on a phone-sized display
 * (the default small one leaves the case list no height under the contact entries).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SupportTest {

    /**
     * The account every test signs in as: the hub user, the session email and the token all use
     * it, so changing it in one place only keeps them in step.
     */
    private static final String EMAIL = "rider@example.com";

    /**
     * A new hub for each test, started in setUp and stopped in tearDown, so the cases, feedback
     * and requests it records never carry over between tests.
     */
    private HubStandIn hub;

    @Before
    public void setUp() throws Exception {
        Fresh.process();
        hub = Host.startHub();
        hub.addUser(EMAIL, "secret", "Rider");
        // Gives the hub's record for the user unit and country fields, so the app's fetch of the
        // user's settings finds values.
        hub.user(EMAIL).put("pressureUnit", 2).put("temperatureUnit", 1).put("country", "MY");
        UserSession.setEmail(EMAIL);
        // The token comes from the same hub the app talks to, so the app starts signed in without
        // a login screen.
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(EMAIL));
        // Set with the token before any activity is built, so the launch in openSupport goes to
        // home and does not stop at the permission step.
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
    }

    @After
    public void tearDown() {
        // Must run even after a failing test: a reply still queued would otherwise reach the next
        // test's main looper.
        Host.end(hub);
    }

    /** Home as the launcher starts it, then Support from its bottom bar. */
    private SupportActivity openSupport() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(FoboApplication.instance, FoboMainActivity.class);
        // setup() takes home through create, start and resume, and settle lets the start's replies
        // from the hub arrive before the bottom bar is used.
        Activity home = Robolectric.buildActivity(FoboMainActivity.class, launch).setup().get();
        Host.settle(2000);
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menuLeft);
        // Selecting the bar item only records an activity start; followStarted builds that
        // activity, and the assertion catches any other screen.
        Activity support = Host.followStarted(home);
        assertTrue(support instanceof SupportActivity);
        return (SupportActivity) support;
    }

    /** The texts shown under a view once the next frames have laid it out. */
    private static java.util.List<String> texts(android.view.View view) {
        // Moves the looper's clock forward so that posted layout passes run before reading;
        // without it, a list just filled can still show no rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return Host.visibleTexts(view);
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails with the tag in the message when no such fragment exists; the dialog returned can
        // still be null if the fragment has not created it yet.
        assertNotNull(tag + " shown", fragment);
        return fragment.getDialog();
    }

    @Test
    public void newCaseWithPhotoIsSentAndListed() throws Exception {
        shadowOf(FoboApplication.instance).grantPermissions(Manifest.permission.CAMERA);
        SupportActivity support = openSupport();
        Dialog report = reportWithPhoto(support);

        report.findViewById(R.id.button_report).performClick();
        // Waits for the attachment on the first log as well as for the case itself, because the
        // photo reaches the hub after the case is created, and checking the case alone would pass
        // too early.
        Host.until(() -> !hub.supportCases().isEmpty()
                && !hub.supportCases().get(0).optJSONArray("logs").optJSONObject(0).isNull("attachment"), 5000);
        JSONObject stored = hub.supportCases().get(0);
        assertEquals("Sensor lost", stored.getString("title"));
        assertEquals("Front sensor stopped reporting", stored.getString("content"));

        RecyclerView list = support.findViewById(R.id.supportRV);
        // The list loads after the send, so it is polled until the new title appears.
        Host.until(() -> texts(list).contains("Sensor lost"), 5000);
    }

    @Test
    public void refusedPhotoShowsTheHubsMessage() throws Exception {
        shadowOf(FoboApplication.instance).grantPermissions(Manifest.permission.CAMERA);
        // Sets a limit low enough that the hub refuses the 4x4 PNG. The app must show the hub's
        // own text in its failure dialog.
        hub.setAttachmentLimit(16);
        SupportActivity support = openSupport();
        Dialog report = reportWithPhoto(support);

        report.findViewById(R.id.button_report).performClick();
        Host.until(() -> support.getSupportFragmentManager().findFragmentByTag("ConfirmDialog") != null, 5000);
        List<String> shown = texts(dialog(support, "ConfirmDialog").getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(support.getString(R.string.feedback_failure_title)));
        // The expected message is the hub's text, a blank line, then the retry hint, all in one
        // text view.
        assertTrue(shown.toString(),
                shown.contains("File too large\n\n" + support.getString(R.string.msg_remove_retry)));
    }

    /** The report dialog that was open when the screen turned comes back without its listener: it closes. */
    @Test
    public void reportDialogClosesWhenTheScreenTurns() {
        // Built directly rather than through home, because recreate() on this controller stands in
        // for the screen turning.
        ActivityController<SupportActivity> support = Robolectric.buildActivity(SupportActivity.class).setup();
        Host.settle(1000);
        support.get().findViewById(R.id.btnSubmit).performClick();
        Host.settle(200);
        dialog(support.get(), "ReportIssueDialog");
        support.recreate();
        Host.settle(500);
        // A null fragment shows the recreated activity removed the restored dialog rather than
        // showing it again.
        assertNull(support.get().getSupportFragmentManager().findFragmentByTag("ReportIssueDialog"));
    }

    /** The report dialog with its title, description and a photo picked from the gallery, not yet sent. */
    private Dialog reportWithPhoto(SupportActivity support) throws Exception {
        support.findViewById(R.id.btnSubmit).performClick();
        Host.settle(200);
        Dialog report = dialog(support, "ReportIssueDialog");
        ((EditText) report.findViewById(R.id.text_issue_title)).setText("Sensor lost");
        ((EditText) report.findViewById(R.id.text_issue_description)).setText("Front sensor stopped reporting");

        report.findViewById(R.id.button_add_photo).performClick();
        // The add-photo button opens an AppCompat AlertDialog of choices. Position 1 is the one
        // that starts ImagePickerActivity, which the assertion below confirms.
        Host.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 5000);
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 1, 1);
        Host.settle(200);

        ShadowActivity.IntentForResult picker = shadowOf(support).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // A real PNG is written to the cache directory, so the app can open the file the picker
        // result points to.
        File picked = new File(FoboApplication.instance.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's answer is handed back under the "path" extra, as a file Uri.
        shadowOf(support).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", Uri.fromFile(picked)));
        // Six seconds of looper time let the delayed work after the result finish before the photo
        // name is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(((TextView) report.findViewById(R.id.text_photo_name)).getText().toString().endsWith(".png"));
        return report;
    }

    @Test
    public void caseThreadShowsAnswerAndTakesReply() throws Exception {
        // The case is opened over HTTP, as another session would, so the app finds it on first
        // load. The support id is parsed because addSupportReply takes an int.
        int caseId = Integer.parseInt(SupportHub.postCase(hub, EMAIL, "Pairing", "Cannot pair"));
        // With the case text and this answer the thread holds two logs, so the rider's reply
        // becomes the third, at index 2, as checked below.
        hub.addSupportReply(caseId, "Please restart the sensor");
        SupportActivity support = openSupport();

        RecyclerView list = support.findViewById(R.id.supportRV);
        Host.until(() -> texts(list).contains("Pairing"), 5000);
        // Clicks the first row's inner item view, which is the one that starts the case screen.
        list.getChildAt(0).findViewById(R.id.rl_item).performClick();
        Activity thread = Host.followStarted(support);
        assertTrue(thread instanceof SupportCaseActivity);
        Host.until(() -> texts(thread.findViewById(R.id.logRV)).contains("Please restart the sensor"), 5000);

        ((EditText) thread.findViewById(R.id.et_reply)).setText("Restarted, works now");
        thread.findViewById(R.id.btnSubmit).performClick();
        Host.until(() -> hub.supportCases().get(0).optJSONArray("logs").length() == 3, 5000);
        JSONArray logs = hub.supportCases().get(0).getJSONArray("logs");
        assertEquals("Restarted, works now", logs.getJSONObject(2).getString("content"));
        Host.until(() -> texts(thread.findViewById(R.id.logRV)).contains("Restarted, works now"), 5000);
    }

    /** The texts of the message on the screen (DialogHelper.showWarningInfo), none while there is none. */
    private static java.util.List<String> message(FragmentActivity activity) {
        // Returns an empty list while the fragment or its dialog is missing, so Host.until can
        // poll before the message appears.
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WarningInfoDialog");
        return shown == null || shown.getDialog() == null ? java.util.List.of()
                : Host.visibleTexts(shown.getDialog().getWindow().getDecorView());
    }

    @Test
    public void feedbackSendsZippedLogs() throws Exception {
        // Writes one log line before Support opens, so the feedback has a log file to zip.
        CsvLogger.appendMidgetLog("Red Ducati", 1, "AABBCCDDEEFF", "2024-05-01 10:00:00", 320, 25, 3000, -60, 1, 0,
                "midget_log");
        SupportActivity support = openSupport();

        sendFeedback(support, "Readings freeze after an hour");

        Host.until(() -> !hub.feedback().isEmpty(), 5000);
        JSONObject sent = hub.feedback().get(0);
        assertEquals(EMAIL, sent.getString("email"));
        assertEquals("Readings freeze after an hour", sent.getString("message"));
        assertEquals("feedback.zip", sent.getString("fileName"));
        // The zip is the multipart part named "file" in the last feedback upload.
        byte[] zip = hub.lastRequest(HubStandIn.FEEDBACK_PATH).files.get("file");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // The zip holds the log as midget_log.csv, and the device id in it is written with a
            // leading apostrophe.
            assertEquals("midget_log.csv", in.getNextEntry().getName());
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("'AABBCCDDEEFF"));
        }
        Host.until(() -> message(support).contains(support.getString(R.string.feedback_success_title)), 5000);
    }

    @Test
    public void reportNeedsTitleAndDescription() {
        SupportActivity support = openSupport();
        // Waiting for the empty view means the case list has loaded with no cases before the
        // report dialog opens.
        Host.until(() -> support.findViewById(R.id.empty_view).getVisibility() == android.view.View.VISIBLE, 5000);

        support.findViewById(R.id.btnSubmit).performClick();
        Host.settle(200);
        Dialog report = dialog(support, "ReportIssueDialog");
        EditText title = report.findViewById(R.id.text_issue_title);
        EditText description = report.findViewById(R.id.text_issue_description);
        // A title of spaces counts as empty, so the report is refused even with a description
        // present.
        title.setText("   ");
        description.setText("Front sensor stopped reporting");
        report.findViewById(R.id.button_report).performClick();
        assertNotNull(title.getError());

        title.setText("Sensor lost");
        description.setText(" ");
        report.findViewById(R.id.button_report).performClick();
        assertNotNull(description.getError());

        Host.settle(300);
        // Both refusals keep the dialog open, and no request to /v1/support reaches the hub.
        assertTrue(report.isShowing());
        assertEquals(null, hub.lastRequest("/v1/support"));
    }

    @Test
    public void feedbackRefusedWithoutLogsOrHub() throws Exception {
        SupportActivity support = openSupport();
        sendFeedback(support, "Readings freeze");
        // With no log written yet, the app asks for logs instead of sending.
        Host.until(() -> message(support).contains(support.getString(R.string.prompt_pls_send_logs)), 5000);

        CsvLogger.appendMidgetLog("Red Ducati", 1, "AABBCCDDEEFF", "2024-05-01 10:00:00", 320, 25, 3000, -60, 1, 0,
                "midget_log");
        // Once a log exists, stopping the hub makes the same send fail with the no-connection
        // message, and the hub records no feedback.
        hub.stop();
        sendFeedback(support, "Readings freeze");
        Host.until(() -> message(support).contains(support.getString(R.string.no_internet_connection)), 5000);
        assertTrue(hub.feedback().isEmpty());
    }

    /** Sends a comment from the feedback button, as the user types it. */
    private static void sendFeedback(SupportActivity support, String text) {
        // The attach button opens the feedback dialog, and its yes button sends the typed comment.
        support.findViewById(R.id.btnAttach).performClick();
        Host.settle(200);
        Dialog comment = dialog(support, "FeedbackDialog");
        ((EditText) comment.findViewById(R.id.commentField)).setText(text);
        comment.findViewById(R.id.dialogYesBtn).performClick();
    }
}
