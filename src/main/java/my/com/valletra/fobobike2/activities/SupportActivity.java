/*
 * Runs the support screen. It shows a list of contact entries that open a URL, a list of support
 * cases reloaded on every resume, a button to file a new case with an optional image attachment,
 * and an attach button that starts the feedback flow. Filing a case saves it through
 * DocumentHelper, then either uploads the attachment through uploadAttachment or reloads the list;
 * the runnables built around AttachmentUploadCallback call back into uploadAttachment for retries
 * and refreshCaseList afterwards. Feedback reaches sendFeedbackWithLogs from the dialog listeners.
 * That method zips the existing log files into feedback.zip, builds a device and version subject,
 * and posts it through FeedbackHelper, turning the response code into a dialog. While resumed, the
 * activity also listens for MySpinServerSDK connection changes and leaves for
 * FoboMainMySpinActivity when a connection is reported.
 */
package my.com.valletra.fobobike2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.dialogs.ReportIssueDialog;

import app.document.AesCrypto;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import helpers.FeedbackHelper;
import app.document.ImageUploadHelper;
import app.document.VolleyRequestHelper;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.adapters.SupportCaseAdapter;
import my.com.valletra.fobobike2.adapters.SupportFaqAdapter;
import my.com.valletra.fobobike2.models.Support;

public class SupportActivity extends FoboBaseActivity implements View.OnClickListener, MySpinServerSDK.ConnectionStateListener {

    private final String TAG = "SupportActivity";

    /**
     * supportRV and emptyView are toggled as a pair by refreshCaseList, so after each reload one
     * is visible and the other is gone.
     */
    private RecyclerView supportRV;
    private List cases = new ArrayList<>();
    private SupportCaseAdapter cAdapter;
    private TextView emptyView;
    /**
     * appToken stays null until onCreate reads it from preferences, and it is sent with every
     * attachment upload. appVersion is filled from the package info at the end of onCreate and
     * stays empty if that lookup fails.
     */
    private String appToken, appVersion = "";
    private ImageButton attach, send;

    /**
     * Taken from the launching intent's fromMain extra, and false when the intent has no extras.
     * It decides where the home button leads and is forwarded to ProfileActivity.
     */
    private boolean fromMain = false;

    /**
     * Hands FeedbackHelper the fixed strings feedback and feedback.zip together with the message
     * fields. Both callbacks move onto the current activity's UI thread before touching any
     * dialog.
     */
    private void sendFeedbackRequest(String message, String subject, String name, String code, String email) {

        FeedbackHelper.sendFeedback(FoboApplication.instance, email, "feedback", "feedback.zip", message, subject, name, code, new FeedbackHelper.FeedbackCallback() {
            @Override
            public void onResponse(final int responseCode) {
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // 200 closes the loading dialog and shows a success notice on this
                        // activity. 400 is reported as a duplicate, and 403, 406 and 503 share the
                        // authentication message. Any other code, e.g. 500, is formatted into the
                        // generic error text. Every non-200 path goes through showMessage, which
                        // also closes the loading dialog.
                        switch (responseCode) {
                            case 200:
                                DialogHelper.dismissLoadingDialog();
                                DialogHelper.showWarningInfo(SupportActivity.this, getString(R.string.feedback_success_title), getString(R.string.feedback_success_message), null);
                                break;

                            case 400:
                                showMessage(getString(R.string.feedback_failure_duplicate));
                                break;

                            case 403:
                            case 406:
                            case 503:
                                showMessage(getString(R.string.feedback_failure_authentication));
                                break;

                            default:
                                showMessage(String.format(getString(R.string.feedback_failure_generic_error), responseCode));
                                break;
                        }
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                // Shows the no-internet text through showMessage, which also closes the loading
                // dialog opened by SendRunnable.
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(getString(R.string.no_internet_connection));
                    }
                });
            }
        });
    }

    /**
     * The name is passed both bare and with ".png" appended, e.g. "abc" and "abc.png".
     * AttachmentUploadCallback keeps all three values so a retry can call this again unchanged.
     */
    final void uploadAttachment(final String logId, final String supportId, final String file) {
        // The callback is created first so the outcome handlers built from it can reach this
        // activity to retry or reload the list.
        ImageUploadHelper.UploadResultListener requestCallback = new AttachmentUploadCallback(this, logId, supportId, file);

        ImageUploadHelper.uploadAttachment(this, appToken, logId, supportId, file, file + ".png", requestCallback);
    }

    /**
     * Always closes the loading dialog first, then shows the error warning on whatever activity is
     * current, which need not be this one.
     */
    private void showMessage(String message) {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.error_title), message, null);
    }

    /**
     * Asks DocumentHelper to reload the support list and, once that finishes, shows either the
     * empty-state text or the cases from Support.listby(). It is called on every resume, after a
     * case is saved without an attachment, and by the upload outcome handlers.
     */
    final void refreshCaseList() {
        DocumentHelper.getSupportList(new DocumentHelper.CloseCallback() {
            @Override
            public void onClose() {
                // The adapter is updated only in the non-empty branch, so an empty result hides
                // the list without clearing it.
                if (Support.listby().isEmpty() && Support.listby().size() <= 0) {
                    Log.e(TAG, "onUpdate: support list empty");
                    emptyView.setVisibility(View.VISIBLE);
                    supportRV.setVisibility(View.GONE);

                } else {
                    Log.e(TAG, "onUpdate: support list exist");
                    emptyView.setVisibility(View.GONE);
                    supportRV.setVisibility(View.VISIBLE);
                    cAdapter.updateCases(Support.listby());
                }
            }
        });
    }

    /**
     * Tries the browser package set on the intent first. If that app is not installed, it retries
     * with no package so any app that handles the URL can open it.
     */
    private void openUrl(String url) {
        VolleyRequestHelper.getRequestQueue(FoboApplication.instance.getApplicationContext());

        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);

        } catch (ActivityNotFoundException ex) {
            intent.setPackage(null);
            startActivity(intent);
        }
    }


    /**
     * Pads the view by the combined system-bar and display-cutout insets so content stays clear of
     * them. Returning CONSUMED stops child views from applying the same insets again.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {

        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    private void sendFeedbackInternal(String message, int r, String email) {

        // The confirmation code is sent as the hex form of its encrypted decimal text, e.g. 42
        // becomes the bytes of "42", encrypted, then hex-encoded.
        String code = AesCrypto.toHexString(AesCrypto.encrypt(String.valueOf(r).getBytes()));

        int androidVer = 0;
        // A "Baklava" codename is reported as 16. On any other build, the number before the first
        // dot of RELEASE is used, e.g. 8 for "8.1".
        if (Objects.equals(Build.VERSION.CODENAME, "Baklava")) {
            androidVer = 16;

        } else {
            androidVer = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
        }

        // e.g. device name ABC on release 14 gives ABC - Android 14.
        String name = FoboBaseActivity.getDeviceName() + " - Android " + androidVer;

        String subject = "Fobo Bike 2 - v" + appVersion;
        sendFeedbackRequest(message, subject, name, code, email);
    }

    /**
     * Collects whichever of midget_log.csv and errorLog.csv exist in the external files directory.
     * With at least one, any old feedback.zip is deleted and the found names are zipped and sent.
     * With neither, only the prompt_pls_send_logs message is shown and nothing is sent.
     */
    public void sendFeedbackWithLogs(String email, String message, int code) {
        File zipLog = new File(FoboApplication.instance.getExternalFilesDir(null), "feedback.zip");
        File midgetLog = new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv");
        File errorLog = new File(FoboApplication.instance.getExternalFilesDir(null), "errorLog.csv");
        List<String> files = new ArrayList<>();

        if (midgetLog.exists() || errorLog.exists()) {
            if (zipLog.exists()) zipLog.delete();
            if (midgetLog.exists()) files.add("midget_log.csv");
            if (errorLog.exists()) files.add("errorLog.csv");

            zipAndSendFeedback(files, message, code, email);

        } else {
            showMessage(getString(R.string.prompt_pls_send_logs));
        }
    }

    /**
     * Writes each named file from the external files directory into feedback.zip as an entry named
     * after the file, copying 4096 bytes at a time. The finally block closes the file stream and
     * then starts the send, on the success path and on both error paths.
     */
    public void zipAndSendFeedback(List files, String message, int code, String email) {
        final int BUFFER_SIZE = 4096;
        FileOutputStream dest = null;

        try {
            dest = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null), "feedback.zip"));
            // Closing this stream on success also writes the archive's central directory, without
            // which the zip cannot be read.
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
                String s = (String) iterator.next();

                // Entries are bare names and are resolved again here against the external files
                // directory.
                File sourcefile = new File(FoboApplication.instance.getExternalFilesDir(null), s);
                FileInputStream in = new FileInputStream(sourcefile);

                ZipEntry zipEntry = new ZipEntry(sourcefile.getName());
                out.putNextEntry(zipEntry);
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;

                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // putNextEntry on the next pass closes the current entry; this flush only pushes
                // the data already written.
                out.flush();
                in.close();
            }

            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

            // The exception's message is shown when it is non-empty, otherwise the generic
            // unknown-failure text. The IOException branch below behaves the same way.
            if (e.getMessage() != null && !e.getMessage().equals("")) {
                showMessage(e.getMessage());

            } else {
                showMessage(getString(R.string.feedback_failure_unknown));
            }

        } catch (IOException e) {
            e.printStackTrace();

            if (e.getMessage() != null && !e.getMessage().equals("")) {
                showMessage(e.getMessage());

            } else {
                showMessage(getString(R.string.feedback_failure_unknown));
            }

        } finally {
            try {
                // Any error while closing is ignored so the send below still runs.
                if (dest != null) dest.close();
            } catch (Exception x) {}

            sendFeedbackInternal(message, code, email);
        }
    }

    /**
     * Returns the installed package's versionName, or an empty string when the package lookup
     * fails.
     */
    @Override
    public String getAppVersionName() {

        String versionName = "";
        try {
            PackageInfo pinfo = FoboApplication.instance.getPackageManager().getPackageInfo(FoboApplication.instance.getPackageName(), 0);
            versionName = pinfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Marks the home page as active after the default back handling; the tuning tab and the home
     * option set the same preference.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
    }

    /**
     * Handles the help, location and toolbar back buttons; any other view id does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHelp:
                Intent i = new Intent(SupportActivity.this, WebViewActivity.class);
                i.putExtra("title", getString(R.string.help));
                i.putExtra("url", getString(R.string.help_url));
                i.putExtra("webUrl", getString(R.string.help_url_web));
                startActivity(i);

                break;

            case R.id.btnLocation:
                openUrl(getString(R.string.web_support_url));
                break;

            // Finishes this screen and starts the main activity with CLEAR_TOP. If that activity
            // is already in the task, the activities above it are finished and it comes to the
            // top.
            case R.id.btnBack:
                Intent back = new Intent(this, FoboMainActivity.class);
                back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(back);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
        }
    }

    /**
     * Only a connect event is acted on; a disconnect changes nothing. Registration happens in
     * onResume and removal in onPause, so this runs only while the screen is resumed.
     */
    @Override
    public void onConnectionStateChanged(boolean isConnect) {

        if (isConnect) {
            Intent intent = new Intent(SupportActivity.this, FoboMainMySpinActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Sets up, in order: the extras, theme background and insets, the toolbar, the buttons, the
     * contact list, the empty case list, the two action buttons, the banner, the bottom navigation
     * and finally the version used in feedback subjects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            Log.e(TAG, "bundle is null");

        } else {
            fromMain = bundle.getBoolean("fromMain");
        }

        View root = findViewById(R.id.root);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, a colour reference in the theme attribute is followed to its
        // value, so typedValue.data holds the colour itself.
        getTheme().resolveAttribute(R.attr.app_background, typedValue, true);
        root.setBackgroundColor(typedValue.data);

        // Turning light status bars off makes the status bar icons draw in a light colour.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> applyWindowInsets(v, insets));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView toobarTitle = toolbar.findViewById(R.id.txtTitle);
        ImageButton backBtn = toolbar.findViewById(R.id.btnBack);
        backBtn.setOnClickListener(this);

        toobarTitle.setText(getString(R.string.support));

        if (getSupportActionBar() != null) getSupportActionBar().setTitle("");

        appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        attach = (ImageButton) findViewById(R.id.btnAttach);
        send = (ImageButton) findViewById(R.id.btnSubmit);
        AppCompatButton btnHelp = (AppCompatButton) findViewById(R.id.btnHelp);
        AppCompatButton btnLocation = (AppCompatButton) findViewById(R.id.btnLocation);
        emptyView = (TextView) findViewById(R.id.empty_view);

        btnHelp.setOnClickListener(this);
        btnLocation.setOnClickListener(this);

        // Three contact entries, each a map with an item label and a url; tapping one passes its
        // url to openUrl.
        List emailList = new ArrayList<>();
        new HashMap<>();

        HashMap<String, String> email1 = new HashMap<>();
        email1.put("item", getString(R.string.acc_mgmt));
        email1.put("url", getString(R.string.support_mail_1));
        emailList.add(email1);

        HashMap<String, String> email2 = new HashMap<>();
        email2.put("item", getString(R.string.technical_support));
        email2.put("url", getString(R.string.support_mail_2));
        emailList.add(email2);

        HashMap<String, String> email3 = new HashMap<>();
        email3.put("item", getString(R.string.product_support));
        email3.put("url", getString(R.string.support_mail_3));
        emailList.add(email3);

        SupportFaqAdapter oAdapter = new SupportFaqAdapter(this, emailList, new SupportFaqAdapter.OnFaqItemClickListener() {
            @Override
            public void onItemClick(String url) {
                openUrl(url);
            }
        });
        RecyclerView emailRV = (RecyclerView) findViewById(R.id.emailRV);
        emailRV.setLayoutManager(new LinearLayoutManager(this));
        emailRV.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        emailRV.setItemAnimator(new DefaultItemAnimator());
        emailRV.setAdapter(oAdapter);
        oAdapter.notifyDataSetChanged();

        // The case adapter starts empty and is filled by the refreshCaseList call in onResume,
        // which runs after onCreate.
        cAdapter = new SupportCaseAdapter(this, new ArrayList<>());
        supportRV = (RecyclerView) findViewById(R.id.supportRV);
        supportRV.setLayoutManager(new LinearLayoutManager(this));
        supportRV.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        supportRV.setItemAnimator(new DefaultItemAnimator());
        supportRV.setAdapter(cAdapter);
        cAdapter.notifyDataSetChanged();

        attach.setOnClickListener(new AttachClickListener(this));

        // Files a case. The report dialog returns the title, content and attachment choice, the
        // case is saved, and the returned ids lead either to an attachment upload or straight to a
        // list refresh.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showReportIssue(SupportActivity.this, "", false, new ReportIssueDialog.ReportSubmitListener() {
                    @Override
                    public void onCancel() {
                        Log.e(TAG, "onCancel: ");
                    }

                    @Override
                    public void onSubmit(String title, String content, boolean hasAttachment, String attchmentName) {
                        Log.e(TAG, "onSend: " + title + ", content = " + content + ", hasAttachment = " + hasAttachment + ", attachmentName = " + attchmentName);

                        final Support support = new Support();
                        support.setTitle(title);
                        support.setContent(content);

                        // This loading dialog is closed by onFailure, by onNoInternetConnection or
                        // by the no-attachment branch. With an attachment it stays up through the
                        // upload, and handlers such as SuccessRunnable close it.
                        DialogHelper.showLoadingDialog(SupportActivity.this, getString(R.string.processing), getString(R.string.loading));
                        DocumentHelper.saveSupport(support, false, new DocumentHelper.DetailCallback() {
                            @Override
                            public void onFailure(String message) {
                                DialogHelper.dismissLoadingDialog();
                                DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.error_title), message, null);
                            }

                            @Override
                            public void onResult(String supportId, String logId) {
                                Log.e(TAG, "saveSupport: onSuccess: supportId = " + supportId + ", logId = " + logId + ", hasAttachment = " + hasAttachment);

                                // With an attachment, the list refresh is left to the upload
                                // outcome handlers.
                                if (hasAttachment) {
                                    uploadAttachment(logId, supportId, attchmentName);
                                } else {
                                    refreshCaseList();
                                    DialogHelper.dismissLoadingDialog();
                                }
                            }

                            @Override
                            public void onNoInternetConnection() {
                                DialogHelper.dismissLoadingDialog();
                                String message = FoboApplication.instance.getString(R.string.no_internet_connection);
                                DialogHelper.showWarningInfo(SupportActivity.this, getString(R.string.feedback_failure_title), message, null);
                            }
                        });
                    }
                });
            }
        });


        // The banner is chosen only when the new dark mode is off. THEME_COLOUR_ID values 0, 1 and
        // 2 pick the banner2, banner1 and banner3 drawables, and any other value keeps the
        // layout's own image.
        if (!FoboApplication.instance.getBooleanPreference("NEW_DARK_MODE", false)) {

            ImageView logo = findViewById(R.id.logo);

            int colour = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
            switch (colour) {
                case 0:
                    logo.setImageResource(R.drawable.fobo2_banner2);
                    break;

                case 1:
                    logo.setImageResource(R.drawable.fobo2_banner1);
                    break;

                case 2:
                    logo.setImageResource(R.drawable.fobo2_banner3);
                    break;

            }
        }

        BottomNavigationView nav = findViewById(R.id.nav_view);

        // A null tint list keeps the icons' own colours instead of the default selection tint.
        nav.setItemIconTintList(null);
        // The support item is selected before the listener is attached, so this initial selection
        // triggers no navigation.
        nav.setSelectedItemId(R.id.action_support);
        nav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Tuning finishes this screen back to whatever lies below it and marks the home
                // page active. Profile replaces this screen with ProfileActivity and forwards
                // fromMain. Support is the current tab and is only reported as handled.
                switch (item.getItemId()) {
                    case R.id.action_tuning:
                        finish();
                        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                        FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
                        return true;
                    case R.id.action_profile:
                        finish();
                        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), ProfileActivity.class);
                        intent.putExtra("fromMain", fromMain);
                        startActivity(intent);
                        overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
                        return true;
                    case R.id.action_support:
                        return true;
                }
                return false;
            }
        });

        // Same lookup as getAppVersionName, used here to fill appVersion for the feedback subject.
        try {
            PackageInfo pinfo = FoboApplication.instance.getPackageManager().getPackageInfo(FoboApplication.instance.getPackageName(), 0);
            appVersion = pinfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * When opened from the main screen, the home button only finishes this screen. Otherwise it
     * finishes and starts FoboMainActivity with NEW_TASK and CLEAR_TOP. Both paths mark the home
     * page active, and the item still goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home) {
            if (fromMain) {
                finish();
                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);

            } else {
                finish();
                FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
                Intent intent = new Intent(SupportActivity.this, FoboMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Mirrors the registration in onResume so connection changes are handled only while this
        // screen is resumed.
        MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        super.onPause();
        Log.e(TAG, "onPause: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        // Reloads the cases on every resume, which covers the first display after onCreate and
        // every return from another screen.
        refreshCaseList();
    }
}
