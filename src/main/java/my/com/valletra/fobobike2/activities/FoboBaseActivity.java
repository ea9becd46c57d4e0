/*
 * Abstract base for the app's screens that runs the startup sequence every subclass shares.
 * checkPermissions walks the permission and settings steps one at a time, and each system or
 * dialog result comes back through onActivityResult or onRequestPermissionsResult to call it
 * again. Once that walk, or postPermissionCheck from onResume, is done, the sequence starts the
 * foreground service, syncs the messaging token, validates the session, and may show an
 * advertisement. It then runs the migration steps, loads user units and checks firmware in the
 * order TI, then MLX 900, then MLX 1400. Static flags carry progress across every screen in the
 * process, instance flags stop repeated prompts, and FoboApplication preferences hold what must
 * outlive the process. Network callbacks hop to the UI thread with runOnUiThread before they touch
 * dialogs or move to the next step.
 */
package my.com.valletra.fobobike2.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.dialogs.FlagPickerDialogFragment;
import app.dialogs.MessageDialogFragment;
import app.dialogs.UnitsDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.login.LoginManager;
import sunevents.SunEvent;
import suntimes.SunTimesCalculator;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import app.document.AesCrypto;
import utils.AnalyticsHelper;
import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.ConnectivityHelper;
import app.document.CrashLogReporter;
import app.document.CsvLogger;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.LocationHelper;
import app.document.MigrationHelper;
import app.document.NotificationHelper;
import app.document.ReminderHelper;
import app.document.ToastHelper;
import app.document.UnitHelper;
import app.document.UserSession;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.broadcast.BluetoothBroadcastReceiver;
import my.com.valletra.fobobike2.broadcast.LocationBroadcastReceiver;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.models.Service;
import my.com.valletra.fobobike2.services.FoboService;
import my.com.valletra.fobobike2.services.GroupRideService;
import my.com.valletra.fobobike2.services.OverlayService;
import my.com.valletra.fobobike2.widgets.BikeWidgetProvider;

public abstract class FoboBaseActivity extends AppCompatActivity implements MySpinServerSDK.ConnectionStateListener {

    /**
     * Set only by checkAndRequestAllPermissions once every permission step passes. It is static,
     * so every screen in the process shares it. While it is true, checkPermissions skips the walk
     * and goes straight to the post-walk startup calls. logout, the account-reset dialog and
     * checkUserSignIn with an empty user id set it back to false, so the next checkPermissions
     * walks the permission steps again.
     */
    public static boolean isInitialised = false;
    /**
     * Makes postPermissionCheck run checkMigration and saveAppVersion only on its first call in
     * the process. Every later call (each onResume while logged in) takes the other branch, which
     * may show the new-app dialog instead.
     */
    public static boolean isPermissionChecked = false;
    /**
     * Once set, saveAppVersion sends nothing more for the rest of the process. The field is
     * private and nothing in this class clears it, so the version is posted at most once per
     * process, whatever the outcome of the request.
     */
    private static boolean isSavingAppVersion = false;

    /**
     * Private and static: checkFirmwareUpdates starts the TI, MLX 900, MLX 1400 chain only the
     * first time it runs in the process. On later calls it only dismisses the loading dialog that
     * checkMigration put up.
     */
    private static boolean isFirmwareChecked = false;
    /**
     * When true, checkMigration skips all migration work and goes straight to saveAppVersion and
     * initUserPreference. Parts 3 and 4 of checkMigration set it, and so does the error path in
     * migrateFromInternet. The hub and internet migration callbacks set it back to false before
     * they re-enter checkMigration, so the next unfinished part can run.
     */
    public static boolean isMigrating = false;
    /**
     * Together with isLocationEnabled, this gates BluetoothHelper.startScanContinuous in
     * postPermissionCheck, checkPermissions and checkAndRequestAllPermissions. If either flag is
     * false, those methods post the location notification, and the Bluetooth one when Bluetooth
     * can be used but is off. Result code 5 sets this flag from isBluetoothActive.
     */
    public static boolean isBluetoothEnabled = false;
    /**
     * Result code 9 sets this from isBackgroundServiceAllowed. Answering "no" in
     * showLocationPermissionDialog clears it, which stops continuous scanning until something sets
     * it again.
     */
    public static boolean isLocationEnabled = false;

    /**
     * Created on first use in updateSunTimes and reused after that.
     */
    private LocationManager locationManager;

    /**
     * Recreated in onStart and when the mySpin connection drops. onStop clears its queue, and it
     * relies on onStart having assigned it first.
     */
    private Handler handler;

    /**
     * When set, onPause removes it from delayHandler, so it cannot run after the screen has left
     * the foreground.
     */
    private Runnable pendingRunnable;
    /**
     * Registered in onResume only while a user is logged in, and unregistered and nulled in
     * onDestroy. The null check in onResume stops a second registration on every resume.
     */
    private LocationBroadcastReceiver locationReceiver;
    /**
     * Follows the same lifecycle as locationReceiver, listening for adapter state changes.
     */
    private BluetoothBroadcastReceiver bluetoothReceiver;

    /**
     * Created in the logout dialog's click handler only when SIGN_IN_METHOD is 0, and used only
     * for that sign-out.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Obtained lazily by initLocalBroadcastManager. sendMigrationBroadcast is the only user in
     * this class.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Package-private. When true, denial results show a settings dialog instead of a toast, and
     * code 4 does not continue the Bluetooth steps. checkAndRequestAllPermissions clears it when
     * the walk ends.
     */
    boolean isRequestingPermissions = false;
    /**
     * Guards part 2 of checkMigration so the internet migration request starts at most once per
     * screen instance, even though checkMigration is re-entered from several callbacks.
     */
    private boolean isInternetMigrationStarted = false;
    /**
     * Guards part 1 of checkMigration the same way. Because checkMigration never writes the
     * _IS_MIGRATED_HUB key, this flag is what lets the next pass move on to part 2.
     */
    private boolean isHubMigrationStarted = false;
    /**
     * This flag and the *Allowed flags below start true and are cleared when the user refuses a
     * step or a step is done. Clearing one makes its check in checkAndRequestAllPermissions return
     * false, so re-running checkPermissions moves to the next step instead of asking again. They
     * are per instance, so a new screen asks again.
     */
    private boolean isStorageAllowed = true;
    private boolean isFineLocationAllowed = true;
    private boolean isBackgroundLocationAllowed = true;
    private boolean isBluetoothScanAllowed = true;
    private boolean isBluetoothConnectAllowed = true;
    private boolean isWifiScanAllowed = true;
    /**
     * Cleared after result code 5, so isBluetoothActive returns true from then on and the
     * enable-Bluetooth step does not repeat.
     */
    private boolean isBluetoothEnableAllowed = true;
    /**
     * While true, isBackgroundServiceAllowed(ctx, true) checks whether location is really
     * available. Result code 9 and the "no" button of showLocationPermissionDialog clear it, and
     * that check then returns true.
     */
    private boolean isLocationSourceRequired = true;
    /**
     * Cleared after result code 12, or when launching the battery exemption screen throws, so
     * isBatteryOptimisationRequired returns false and the walk continues.
     */
    private boolean isBatteryOptimisationAllowed = true;
    /**
     * Cleared when the notification permission (code 40) is denied. isNotificationsEnabled then
     * returns true, so the walk stops asking.
     */
    private boolean isNotificationAllowed = true;
    private boolean isCheckingPermissions = false;
    /**
     * Bound to the looper of the thread that builds the activity, the main thread, and used only
     * by onPause to drop pendingRunnable.
     */
    private Handler delayHandler = new Handler();
    /**
     * Opens a 2000 ms window in onBackPressed: a second back press inside it sends the user to the
     * home screen.
     */
    private boolean isBackPressedOnce = false;
    /**
     * Keeps showAdvertisement from starting a second download while one is still in flight. The
     * download callbacks clear it, and onCreate resets it for each new instance.
     */
    private boolean isAdvertisementDownloading = false;

    /** Picasso holds a Target only weakly, so the advertisement image's Target is kept here while it loads. */
    private Target advertisementTarget;

    /**
     * Lazy getter so the LocalBroadcastManager is fetched only when a broadcast is first sent.
     */
    private void initLocalBroadcastManager() {
        if (localBroadcastManager == null)
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Picasso delivers the result to this Target. Both result callbacks move to the UI thread
     * before touching dialogs and always clear isAdvertisementDownloading, so a failed download
     * still lets the next showAdvertisement try again.
     */
    private void downloadAdvertisementImage(final String imageUrl) {
        Picasso.get()
                .load(imageUrl)
                .into(advertisementTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String imageName = imageUrl.split("/")[5].replaceAll("[^a-zA-Z0-9\\.]", "");
                                    Log.e("DownloadImage", "New Image URL: " + imageUrl);
                                    Log.e("DownloadImage", "New Image Name: " + imageName);
                                    // The bitmap is always written under the fixed name
                                    // marketing_profile.png in the app's external files directory,
                                    // whatever the URL. PNG is lossless, so the quality value 100
                                    // has no effect on the output.
                                    FileOutputStream out = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null), "marketing_profile.png"));
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();
                                    // The dialog is shown after the file is written. The catch
                                    // below shows it too, so a write failure still leads the user
                                    // on to the migration steps.
                                    showMarketAdvertiseDialog();
                                    isAdvertisementDownloading = false;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.e("FoboActivity", "onBitmapFailed Exception message: " + e.getMessage());
                                    showMarketAdvertiseDialog();
                                    isAdvertisementDownloading = false;
                                }
                            }
                        });

                    }

                    @Override
                    public void onBitmapFailed(final Exception e, Drawable errorDrawable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("FoboActivity", "onBitmapFailed Exception message: " + e.getMessage());
                                showMarketAdvertiseDialog();
                                isAdvertisementDownloading = false;
                            }
                        });
                    }

                    // Picasso calls onPrepareLoad before it starts loading. Nothing is shown
                    // here; the dialog waits for the result callbacks.
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
    }

    private void requestDownloadMlx1400Firmware(String latestFirmwareVersion, String firmwareURL) {

        // Passes the version as the file name to startDownloadMlxFirmware (URL first), so the zip,
        // the later unzip lookup and the stored version all use the version string. is900 is
        // false, so every outcome of this download ends the firmware chain with hideLoading.
        startDownloadMlxFirmware(firmwareURL, latestFirmwareVersion, false);
    }

    private void requestDownloadMlx900Firmware(String latestFirmwareVersion, String firmwareURL) {

        Log.e("FoboActivity", "requestDownloadMlx900Firmware");
        // is900 is true here, so every outcome of the MLX 900 download goes on to
        // checkLatestMlx1400Firmware.
        startDownloadMlxFirmware(firmwareURL, latestFirmwareVersion, true);
    }

    private void requestDownloadTiFirmware(String latestFirmwareVersion, String firmwareURL) {

        Log.e("FoboActivity", "requestDownloadTiFirmware");
        // The version string becomes the download's file name. FirmwareSuccessRunnable later looks
        // for "<version>.zip" in the external files directory.
        startDownloadTiFirmware(firmwareURL, latestFirmwareVersion);
    }

    /**
     * With no advertisement image stored, it goes straight to showMarketAdvertiseDialog. With one,
     * it shows the loading dialog and then either uses the file already on disk or starts a single
     * download. If a download is already running, it does nothing, and the loading dialog stays up
     * until that download's callback shows the advertisement dialog.
     */
    private void showAdvertisement() {

        String advImage = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_IMAGE", "");
        if (!advImage.equals("")) {
            DialogHelper.showLoadingDialog(this, getString(2131886550), getString(2131886839));

            // The PREFERENCE_ADV_IMAGE value is used directly as a path under the app's external
            // files directory. The existence check decides between showing at once and
            // downloading.
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), advImage);
            if (file.exists()) {
                Log.e("getAdvertisement", "file exists");
                showMarketAdvertiseDialog();
            } else if (!isAdvertisementDownloading) {
                Log.e("getAdvertisement", "file not exists");
                isAdvertisementDownloading = true;
                downloadAdvertisementImage(advImage);
            }
        } else
            showMarketAdvertiseDialog();

    }

    /**
     * An empty advertisement id means nothing to show, so it goes straight to checkMigration
     * without dismissing any loading dialog, and checkMigration puts up its own. With an id, the
     * loading dialog is closed first. Both dialog kinds end in submitAdvertisementResponse, which
     * also continues to checkMigration, so the startup sequence goes on whichever button is
     * pressed.
     */
    private void showMarketAdvertiseDialog() {
        Log.e("getAdvertisement", "showingMarketAdvertiseDialog");
        String advId = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_ID", "");
        String advTitle = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_TITLE", "");
        String advDescription = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_DESCRIPTION", "");
        String advImage = FoboApplication.instance.getStringPreference("PREFERENCE_ADV_IMAGE", "");
        boolean isAdvQuestion = FoboApplication.instance.getBooleanPreference("PREFERENCE_ADV_IS_QUESTION", false);

        Log.e("getAdvertisement", "id: " + advId);
        Log.e("getAdvertisement", "image: " + advImage);
        Log.e("getAdvertisement", "isQuestion: " + isAdvQuestion);

        if (!advId.equals("")) {
            DialogHelper.dismissLoadingDialog();
            boolean isShowImage = !advImage.equals("");

            // The plain confirm dialog is used only when there is no image. Its buttons map to
            // keepShopping true (positive) and false (negative) through PositiveClickListener and
            // NegativeClickListener.
            if (!isShowImage) {
                DialogHelper.showConfirmDialog(this, advTitle, advDescription, getString(2131887427), getString(2131886746),
                        new PositiveClickListener(this, advId), new NegativeClickListener(this, advId));
            } else {
                // The image dialog reports the id and the user's choice itself. The result is
                // moved to the UI thread before it is submitted.
                DialogHelper.showAdvertiseDialog(this, advTitle, advId, isShowImage, isAdvQuestion, advDescription, new MessageDialogFragment.OnResultListener() {
                    @Override
                    public void onResult(final String id, final boolean keepShopping) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                submitAdvertisementResponse(id, keepShopping);
                            }
                        });

                    }
                });
            }
        } else {
            checkMigration();
        }
    }

    /**
     * Sets BACKGROUND_LOCATION_PERMISSION before opening the location source screen, so
     * isBackgroundLocationSettingOff returns false from now on even if the user changes nothing.
     * Request code 10 makes onActivityResult re-run checkPermissions.
     */
    private void enableBackgroundLocation() {
        FoboApplication.instance.putBooleanPreference("BACKGROUND_LOCATION_PERMISSION", true);
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 10);
    }

    /**
     * Returns true only while isBluetoothScanAllowed is set and ConnectivityHelper reports no
     * Bluetooth scan permission. needsBackgroundLocation2 and requestBluetoothPermissions use it
     * to route to the scan dialog. Once code 3 is denied, the flag is cleared and this returns
     * false, so the walk moves on.
     */
    public boolean isLocationServiceOff() {
        return isBluetoothScanAllowed && !ConnectivityHelper.hasBluetoothScanPermission(this);
    }

    /**
     * Returns "" when the package cannot be found. saveAppVersion treats both null and "" as
     * "nothing to send".
     */
    public String getAppVersionName() {
        String versionName = "";
        PackageInfo packageInfo;
        try {
            packageInfo = FoboApplication.instance.getPackageManager().getPackageInfo(FoboApplication.instance.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Runs on every onResume while logged in. The foreground service is started only if
     * notifications are allowed. The token sync and session check come next; the session check can
     * lead through fetchAdvertisement to checkMigration. Then come the first-run migration and
     * version save, scanning or the status notifications, and last the optional LocationHelper.
     */
    public void postPermissionCheck() {
        Log.e("FoboActivity", "postPermmissionChecking: ");
        if (isNotificationGranted()) {
            Log.e("FoboActivity", "postPermmissionChecking: notif yes");
            startAppService();
        } else {
            Log.e("FoboActivity", "postPermmissionChecking: notif no");
        }
        syncNotificationToken();
        checkUserSignIn();

        // Only the first call in the process lands here. checkMigration may also be reached from
        // checkUserSignIn's callbacks; its started flags and isMigrating keep the network
        // migration from being launched twice.
        if (!isPermissionChecked) {
            Log.d("FoboActivity", "isDoneCheckPermission");

            checkMigration();
            saveAppVersion();
            isPermissionChecked = true;
        } else {
            // NEW_APP_FIRST defaults to true, so the dialog appears on the first resume that takes
            // this branch. DESTROY_NEW_APP can ask for it again. Both are cleared right after it
            // is shown.
            if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                    || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                DialogHelper.showNewAppDialog(this, false);
                FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
            }
        }
        if (isBluetoothEnabled && isLocationEnabled) {
            BluetoothHelper.startScanContinuous();
        } else {
            NotificationHelper.createLocationNotification(this);
            // The Bluetooth notification is added only when the device can use Bluetooth and the
            // adapter is off. If only location is missing, the user sees just the location
            // notification.
            if (ConnectivityHelper.canUseBluetooth(this) && !BluetoothHelper.isBluetoothEnabled()) {
                NotificationHelper.createBluetoothNotification(this);
            }
        }
        // LocationHelper is built only with a location permission and at least one of the
        // GAUGE_PRESSURE or GROUP_RIDE features turned on. The instance is not kept, so whatever
        // it does starts in its constructor.
        if (ConnectivityHelper.hasLocationPermission(this) &&
                (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false) ||
                        FoboApplication.instance.getBooleanPreference("GROUP_RIDE", false))) {
            new LocationHelper(this);
        }
    }

    /**
     * Sends the local broadcast "refreshData" with case "refreshList" so other screens can reload
     * their lists after migration or preference work. It goes through the app-local
     * LocalBroadcastManager, not the system.
     */
    private void sendMigrationBroadcast() {
        Log.e("FoboActivity", "sendMigrationLocalBroadcastManager: ");
        initLocalBroadcastManager();

        Intent intent = new Intent("refreshData");
        intent.putExtra("case", "refreshList");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Failure and success both continue to checkMigration on the UI thread, so a failed post never
     * blocks startup. It is package-private and final so the static click runnables can call it.
     */
    final void submitAdvertisementResponse(final String id, final boolean keepShopping) {
        DocumentHelper.postAdvertisement(id, keepShopping, new DocumentHelper.AdvertisementCallback() {
            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkMigration();
                    }
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkMigration();
                    }
                });
            }
        });
    }


    private void migrateFromInternet() {
        // Reports the completed internet migration for the current user. It is called from the
        // onMigrated callback in checkMigration after the bike list reload has started.
        MigrationHelper.postMigratedStatus(this, UserSession.getUserId(), new MigrationHelper.SuccessCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("FoboActivity", "migrateFromInternet: success post old tire migrate status");
                        // For user id "u1" the key is "u1_IS_MIGRATED". Writing 1 makes the next
                        // checkMigration pass skip part 2 and reach part 3, which clears
                        // IS_FIRST_LOGIN.
                        FoboApplication.instance.putIntPreference(UserSession.getUserId() + "_IS_MIGRATED", 1);
                        checkMigration();
                        sendMigrationBroadcast();
                    }
                });
            }
        }, new MigrationHelper.ErrorCallback() {
            @Override
            public void onError(String errMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("FoboActivity", "migrateFromInternet: error post migrate status");
                        // On error the key is not written. isMigrating is set to true instead, so
                        // the checkMigration below takes its first branch straight to
                        // saveAppVersion and initUserPreference, and the status is posted again on
                        // a later first-login pass.
                        isMigrating = true;
                        DialogHelper.dismissLoadingDialog();

                        checkMigration();
                        sendMigrationBroadcast();
                    }
                });

            }
        });
    }

    private void refreshState() {
    }

    /**
     * Both checks must pass. isNotificationsEnabled covers the runtime permission, or a denial
     * already recorded in isNotificationAllowed. areNotificationsEnabled covers the app-level
     * switch in system settings, which can be off even when the permission is granted.
     */
    private boolean isNotificationGranted() {
        if (!isNotificationsEnabled()) {
            Log.e("FoboActivity", "isNotificationGranted: false");
            return false;
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        if (notificationManagerCompat != null && !notificationManagerCompat.areNotificationsEnabled()) {
            Log.e("FoboActivity", "isNotificationGranted: notificationManagerCompat false");
            return false;
        }
        Log.e("FoboActivity", "isNotificationGranted: true");
        return true;
    }

    /**
     * A new messaging token is requested only when the stored NOTIFICATION_TOKEN is empty or
     * differs from the server's value. For example, stored "abc" against server "abc" does
     * nothing, while stored "abc" against server "" fetches a new one. TokenListener then sends
     * it, and saveNotificationToken stores it only after the server accepts it.
     */
    private void updateNotificationToken(String notifToken) {
        Log.e("FoboActivity", "setNotification: triggered");
        if (FoboApplication.instance.getStringPreference("NOTIFICATION_TOKEN", "").isEmpty() || !FoboApplication.instance.getStringPreference("NOTIFICATION_TOKEN", "").equals(notifToken)) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenListener(this));
        }
    }

    /**
     * The first call in the process starts the chain at the TI check. Later calls only dismiss the
     * loading dialog that the migration step left open.
     */
    private void checkFirmwareUpdates() {
        if (!isFirmwareChecked) {
            isFirmwareChecked = true;
            Log.e("FoboActivity", "check Latest Firmware");
            checkLatestTiFirmware();
        } else {
            hideLoading();
        }

    }

    /**
     * IS_USER_SIGN_IN defaults to true. An empty user id clears the session and the shared startup
     * flags without any network call. Otherwise the token status decides the path: success and
     * plain failure both go on to fetchAdvertisement, so a network problem does not stop startup,
     * while a forbidden response opens the account-reset dialog.
     */
    private void checkUserSignIn() {
        if (FoboApplication.instance.getBooleanPreference("IS_USER_SIGN_IN", true)) {
            if (UserSession.getUserId().equals("")) {
                UserSession.clear();
                FoboBaseActivity.isInitialised = false;
                FoboBaseActivity.isMigrating = false;
            } else {
                DocumentHelper.checkTokenStatus(new DocumentHelper.ReadyCallback() {
                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchAdvertisement();
                            }
                        });
                    }

                    @Override
                    public void onForbidden() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAccountResetDialog();
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchAdvertisement();
                            }
                        });

                    }
                });
            }

        }
    }

    /**
     * Runs only with a non-empty user id and a logged-in session. The server's copy of the token
     * comes back encrypted and is decoded and decrypted before the comparison in
     * updateNotificationToken. "Not found" is treated the same as an empty server token.
     */
    public void syncNotificationToken() {
        if (!UserSession.getUserId().isEmpty() && UserSession.isLoggedIn()) {
            NotificationHelper.fetchNotificationToken(new NotificationHelper.TokenCallback() {
                @Override
                public void onNotFound() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateNotificationToken("");
                        }
                    });

                }

                @Override
                public void onTokenReceived(final String notifToken) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (notifToken != null && !notifToken.equals("")) {
                                // decode turns the server string into bytes and decrypt reverses
                                // the encryption. new String uses the platform default charset,
                                // which is UTF-8 on Android.
                                byte[] decrypted = AesCrypto.decrypt(AesCrypto.decode(notifToken));
                                String decryptedStr = new String(decrypted);
                                updateNotificationToken(decryptedStr);
                            } else if (notifToken != null && notifToken.equals("")) {
                                updateNotificationToken("");
                            }
                        }
                    });

                }

                @Override
                public void onError() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("FoboActivity", "checkNotification onError");
                        }
                    });
                }
            });
        }
    }

    /**
     * Called only from TokenSuccessRunnable, so the stored token always matches a value the server
     * has accepted.
     */
    final void saveNotificationToken(String token) {
        FoboApplication.instance.putStringPreference("NOTIFICATION_TOKEN", token);
    }

    /**
     * Returns true when the permission is granted, or when a denial of code 40 has cleared
     * isNotificationAllowed. The second case lets the permission walk go past this step instead of
     * asking forever.
     */
    public boolean isNotificationsEnabled() {
        return !isNotificationAllowed || ConnectivityHelper.hasNotificationPermission(this);
    }

    /**
     * Stays true until the analytics dialog has been answered either way, since both of its
     * buttons set CRASH_ANALYTIC_PERMISSION to true.
     */
    public boolean isCrashAnalyticRequired() {
        return !FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC_PERMISSION", false);
    }

    /**
     * Applies only up to API 29. On newer versions it clears isStorageAllowed and returns false.
     * On older ones it is true while the flag is set and WRITE_EXTERNAL_STORAGE is denied, and
     * code 2's denial clears the flag to end the step.
     */
    public boolean isStoragePermissionRequired() {
        if (isUpToAndroid10()) {
            if (isStorageAllowed && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        } else {
            isStorageAllowed = false;
        }

        return false;
    }

    /**
     * Runs the whole teardown at once and leaves only the provider sign-out and the move to the
     * login screen for the dialog button. Group rides are left first, because that uses the
     * current user id and the ride lists, and both are cleared further down.
     */
    public void logout() {
        leaveActiveGroupRides();

        // The page key is built from the user id, so it must be written before UserSession.clear
        // empties the session.
        FoboApplication.instance.putStringPreference(UserSession.getUserId() + "CURRENTPAGE", "BIKELISTPAGE");
        LocationHelper.stopLocationUpdates();

        GroupRideService.stopTracking();
        NotificationHelper.clearAll();
        ReminderHelper.clearAllAlarms();
        BluetoothHelper.stopScanService();

        // Sends an empty token so the server stops pushing to this device. The callbacks only log,
        // and the rest of the teardown does not wait for them.
        NotificationHelper.sendToken("", new NotificationHelper.SendTokenCallback() {
            @Override
            public void onError() {
                Log.e("Logout", "onError: reset notification token");
            }

            @Override
            public void onSuccess() {
                Log.e("Logout", "onSuccess: reset notification token");
            }
        });

        CsvLogger.deleteAllLogs();

        FoboApplication.instance.removePreference("APP_TOKEN");
        FoboApplication.instance.removePreference("NOTIFICATION_TOKEN");
        FoboApplication.instance.removePreference("SERVICE_LIST_LOCAL_MEMORY");
        FoboApplication.instance.removePreference("PRESSURE_UNIT");
        FoboApplication.instance.removePreference("TEMP_UNIT");
        FoboApplication.instance.removePreference("WIDGET_BIKE_ID");
        FoboApplication.instance.removePreference("WIDGET_NOT_SELECTED_BIKE");
        FoboApplication.instance.removePreference("WIDGET_BIKE_RELEASE");
        FoboApplication.instance.removePreference("SHOW_GROUP_RIDE_PAGE");
        FoboApplication.instance.removePreference("email");
        FoboApplication.instance.removePreference("SECRET_KEY");

        // reset overlay preference
        FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", false);

        // Turns off user identification for analytics with an empty id but keeps the user's
        // CRASH_ANALYTIC choice.
        AnalyticsHelper.configure(FoboApplication.instance, "",
                FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false));

        BluetoothHelper.clearScanFilters();
        CacheMemoryHelper.clearCache();

        UserSession.clear();

        // Resetting these makes the next screen walk the permission steps and the migration checks
        // again.
        FoboBaseActivity.isInitialised = false;
        FoboBaseActivity.isMigrating = false;

        // Images are removed per id before the in-memory lists are cleared below, because those
        // lists supply the ids.
        if (!Bike.listby().isEmpty()) {
            for (Bike bike : Bike.listby())
                Bike.removeBikeImage(bike.getBikeId());
        }

        if (!GroupRide.listBy().isEmpty()) {
            for (GroupRide ride : GroupRide.listBy())
                GroupRide.removeImage(ride.getGroupID());
        }

        Bike.getBikeList().clear();
        Sensor.getSensorList().clear();
        Service.getServiceList().clear();
        GroupRide.getGroupRideList().clear();
        GroupMember.getGroupMemberList().clear();
        DocumentHelper.setAutoRefresh(true);
        DocumentHelper.setShowErrors(true);

        // The dialog is attached to whichever activity is current. Until its button is tapped, the
        // data is already cleared but the screen stays in place.
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(2131886315),
                FoboApplication.instance.getString(2131886303), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FoboApplication.instance.stopService(new Intent(FoboApplication.instance, FoboService.class));

                        // SIGN_IN_METHOD defaults to 3, which matches neither branch. 0 signs out
                        // of Google and 1 out of Facebook, and any other value skips the provider
                        // sign-out.
                        if (FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3) == 0) {
                            Log.e("ProfileActivity", "onClick: sign out using google");
                            googleSignInClient = GoogleSignIn.getClient(FoboApplication.instance, GoogleSignInOptions.DEFAULT_SIGN_IN);
                            googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {

                                }
                            });
                        } else if (FoboApplication.instance.getIntPreference("SIGN_IN_METHOD", 3) == 1) {
                            Log.e("ProfileActivity", "onClick: sign out using fb");
                            LoginManager.getInstance().logOut();
                        }
                        FoboApplication.instance.removePreference("SIGN_IN_METHOD");

                        // CLEAR_TASK together with NEW_TASK makes the login screen the only
                        // activity in its task, so back cannot return to the signed-out screens.
                        Intent loginIntent = new Intent(FoboApplication.instance.getCurrentActivity(), LoginActivity.class);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(loginIntent);
                        finish();
                    }
                });
    }

    /**
     * On failure, the startup sequence skips the advertisement and goes straight to
     * checkMigration. On success, showAdvertisement reads the PREFERENCE_ADV_* values to decide
     * what to show.
     */
    private void fetchAdvertisement() {
        DocumentHelper.getAdvertisement(new DocumentHelper.AdvertisementCallback() {
            @Override
            public void onFailure() {
                Log.e("getAdvertisement", "Onfailed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkMigration();
                    }
                });

            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("getAdvertisement", "onSuccess");
                        showAdvertisement();
                    }
                });
            }
        });
    }

    /**
     * Last link of the firmware chain. Every outcome ends in hideLoading: directly here, through
     * MlxFirmwareDownloadCallback with finishOnDone false, or through unzipFirmware.
     */
    private void checkLatestMlx1400Firmware() {
        Log.e("FoboActivity", "checkLatestMlx1400Firmware");
        // The leftover zip is named after the stored version, defaulting to "MLXAPP_R05.03.04".
        // That default must stay the same as the one compared in onResult below.
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_1400_FIRMWARE", "MLXAPP_R05.03.04") + ".zip");
        // A leftover zip from an earlier run of this version is deleted first, so a new download
        // cannot collide with a stale file.
        if (file.exists())
            file.delete();

        // The two flags choose the firmware list: (false, false) for TI, (true, true) for MLX 900
        // and (true, false) for MLX 1400.
        DocumentHelper.getFirmwareList(this, true, false, new DocumentHelper.VersionCallback() {
            @Override
            public void onFailure(String s) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("FoboActivity", "onError");
                        hideLoading();
                    }
                });
            }

            @Override
            public void onResult(final String latestFirmwareVersion, String firmwareName, final String firmwareURL, String firmwareFileName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("FoboActivity", "getLatestFirmware");
                        // A matching stored version means the device already has the newest file,
                        // so nothing is downloaded. On first use the default is compared, and any
                        // other server version starts a download.
                        if (latestFirmwareVersion.equals(FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_1400_FIRMWARE", "MLXAPP_R05.03.04"))) {
                            hideLoading();
                        } else
                            requestDownloadMlx1400Firmware(latestFirmwareVersion, firmwareURL);
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("FoboActivity", "onNoInternetConnection");
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Middle link of the chain. Every outcome, including failures, no connection, an unchanged
     * version, and each download result through finishOnDone true, leads on to
     * checkLatestMlx1400Firmware.
     */
    private void checkLatestMlx900Firmware() {
        Log.e("FoboActivity", "checkLatestMlx900Firmware");
        // The default "MLXAPP_R01.03.04" must match the one compared in onResult below.
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), (FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", "MLXAPP_R01.03.04")) + ".zip");
        if (file.exists())
            file.delete();

        DocumentHelper.getFirmwareList(this, true, true, new DocumentHelper.VersionCallback() {

            @Override
            public void onFailure(String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed list request does not stop the chain; it moves to the next chip
                        // type.
                        checkLatestMlx1400Firmware();
                    }
                });
            }

            @Override
            public void onResult(final String latestFirmwareVersion, String firmwareName, final String firmwareURL, String firmwareFileName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("FoboActivity", "getLatestFirmware");
                        if (latestFirmwareVersion.equals(FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", "MLXAPP_R01.03.04"))) {
                            checkLatestMlx1400Firmware();
                        } else {
                            requestDownloadMlx900Firmware(latestFirmwareVersion, firmwareURL);
                        }
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkLatestMlx1400Firmware();
                    }
                });
            }
        });
    }

    /**
     * First link of the firmware chain. It removes any leftover zip, then compares the server's TI
     * version with PREFERENCE_LATEST_TI_FIRMWARE. Every outcome leads to
     * checkLatestMlx900Firmware, directly or through FirmwareDownloadCallback and unzipFirmware.
     */
    private void checkLatestTiFirmware() {
        Log.e("FoboActivity", "checkLatestTiFirmware");
        // "FBMSSR_R01.03.04" is the default when no TI version has been stored yet. It must stay
        // the same as the default compared in onResult below.
        File file = new File(FoboApplication.instance.getExternalFilesDir(null),
                (FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "FBMSSR_R01.03.04")) + ".zip");
        if (file.exists()) {
            Log.e("FoboActivity", "delete latest ti firmware zip file - avoid zip file still in external storage");
            file.delete();
        }

        DocumentHelper.getFirmwareList(this, false, false, new DocumentHelper.VersionCallback() {
            @Override
            public void onFailure(String s) {
                FoboBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("FoboActivity", "on Error");
                        checkLatestMlx900Firmware();
                    }
                });
            }

            @Override
            public void onResult(final String latestFirmwareVersion, String firmwareName, final String firmwareURL, String firmwareFileName) {
                FoboBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("FoboActivity", "getLatestFirmware");
                        if (latestFirmwareVersion.equals(FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "FBMSSR_R01.03.04"))) {
                            checkLatestMlx900Firmware();
                        } else
                            requestDownloadTiFirmware(latestFirmwareVersion, firmwareURL);
                    }
                });

            }

            @Override
            public void onNoInternetConnection() {
                FoboBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("FoboActivity", "on No internet connection");
                        checkLatestMlx900Firmware();
                    }
                });
            }
        });
    }

    // download firmware

    private void startDownloadTiFirmware(String firmwareDownloadURL, String fileName) {
        Log.e("FoboActivity", "startDownloadTiFirmware");
        Log.e("FoboActivity", "startDownloadTiFirmware fileName: " + fileName);
        // The callback keeps the file name, the version string, so the success runnable can find
        // "<version>.zip" after the download.
        DocumentHelper.downloadFirmware(this, firmwareDownloadURL, fileName, new FirmwareDownloadCallback(this, fileName));
    }

    private void startDownloadMlxFirmware(String firmwareDownloadURL, String fileName, boolean is900) {
        Log.e("FoboActivity", "startDownloadMlxFirmware is900: " + is900);
        Log.e("FoboActivity", "startDownloadMlxFirmware fileName: " + fileName);
        // is900 is passed on as finishOnDone, which decides whether the chain continues to the MLX
        // 1400 check or ends.
        DocumentHelper.downloadFirmware(this, firmwareDownloadURL, fileName, new MlxFirmwareDownloadCallback(this, fileName, is900));
    }

    /**
     * Extracts each listed zip into the external files directory, then deletes "<version>.zip" and
     * records the version and its ".bin" file name for the matching chip. The preferences are
     * written only when extraction finishes without an IOException, so a failed unzip leaves the
     * old version stored and the next check downloads again. The finally block continues the
     * firmware chain in every case.
     */
    public void unzipFirmware(List fileNames, String fwCurrenVersionName, boolean isMlxFirmware, boolean is900Firmware) {
        Log.e("FoboActivity", "unzip firmware: " + fwCurrenVersionName);
        FileOutputStream fileOutputStream = null;
        ZipInputStream zin = null;
        try {
            // fileNames is a raw List and each element is cast to String. Both callers pass a
            // one-element list holding "<version>.zip".
            for (Object fileName : fileNames) {
                File root = new File(FoboApplication.instance.getExternalFilesDir(null), (String) fileName);

                FileInputStream fin = new FileInputStream(root);
                zin = new ZipInputStream(new BufferedInputStream(fin));
                ZipEntry ze;
                // getNextEntry returns null after the last entry, which ends this archive.
                while ((ze = zin.getNextEntry()) != null) {
                    Log.e("FoboActivity", "unzipFirmware: ze = " + ze.getName() + ", size = " + ze.getSize());
                    // Entries whose name contains "MACOSX", and directory entries, are skipped.
                    // Folders are never created, so an entry inside a subfolder fails to open with
                    // FileNotFoundException, which ends the whole extraction.
                    if (!ze.getName().contains("MACOSX") && !ze.isDirectory()) {
                        File outputDir = FoboApplication.instance.getExternalFilesDir(null);
                        File outputFile = new File(outputDir, ze.getName());
                        // skip entries whose path would leave the output directory
                        if (outputDir != null && !outputFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
                            zin.closeEntry();
                            continue;
                        }
                        // Each entry overwrites any existing file of the same name. The stream is
                        // reassigned per entry, so the finally block can close only the last one.
                        fileOutputStream = new FileOutputStream(outputFile);
                        // Copies the entry in 4096-byte chunks. read returns -1 at the end of the
                        // current entry, not of the archive.
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = zin.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                        fileOutputStream.close();
                    }
                    zin.closeEntry();
                }
                fin.close();
                zin.close();
            }

            // The zip is named after the version, the same name the success runnables added to
            // fileNames, so this removes the file just extracted.
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), fwCurrenVersionName + ".zip");
            if (file.exists()) {
                Log.e("FoboActivity", "remove zip firmware: " + fwCurrenVersionName);
                file.delete();
            }

            // For version "V2" on the MLX 900 chip, this stores PREFERENCE_LATEST_MLX_900_FIRMWARE
            // = "V2" and PREFERENCE_FIRMWARE_OAD_MLX_900_FILE = "V2.bin". The next check then
            // finds the version unchanged and skips the download.
            if (isMlxFirmware) {
                if (is900Firmware) {
                    FoboApplication.instance.putStringPreference("PREFERENCE_LATEST_MLX_900_FIRMWARE", fwCurrenVersionName);
                    FoboApplication.instance.putStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_900_FILE", fwCurrenVersionName + ".bin");
                } else {
                    FoboApplication.instance.putStringPreference("PREFERENCE_LATEST_MLX_1400_FIRMWARE", fwCurrenVersionName);
                    FoboApplication.instance.putStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_1400_FILE", fwCurrenVersionName + ".bin");
                }
            } else {
                FoboApplication.instance.putStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", fwCurrenVersionName);
                FoboApplication.instance.putStringPreference("PREFERENCE_FIRMWARE_OAD_TI_FILE", fwCurrenVersionName + ".bin");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again after a normal run is harmless. After an exception, this closes
            // whatever was left open, and any close error is ignored.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (zin != null) {
                    zin.close();
                }
            } catch (Exception e) {
            }

            // continue with the next firmware check
            if (isMlxFirmware) {
                // TI continues to MLX 900, MLX 900 continues to MLX 1400, and MLX 1400 ends the
                // chain by hiding the loading dialog.
                if (is900Firmware)
                    checkLatestMlx1400Firmware();
                else
                    hideLoading();
            } else {
                checkLatestMlx900Firmware();
            }
        }
    }

    /**
     * Entry point of the permission walk, and the call every step's result handler makes to move
     * on. Devices without Bluetooth LE get a warning whose button finishes the screen. An
     * initialised process skips the walk and runs the post-walk startup. Otherwise
     * checkAndRequestAllPermissions performs the next missing step.
     */
    public void checkPermissions() {
        Log.e("FoboActivity", "permission Check");
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DialogHelper.showWarningInfo(this, getString(2131886315), getString(2131887267),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            DialogHelper.dismissWarningInfo();
                            finish();
                        }
                    });
        } else {
            // isInitialised is shared, so screens opened later in the process land here and only
            // restart the service, sync the token, check the session and set up scanning.
            if (isInitialised) {
                startAppService();
                syncNotificationToken();
                checkUserSignIn();
                if (isBluetoothEnabled && isLocationEnabled)
                    BluetoothHelper.startScanContinuous();
                else {
                    NotificationHelper.createLocationNotification(this);
                    if (ConnectivityHelper.canUseBluetooth(this) && !BluetoothHelper.isBluetoothEnabled())
                        NotificationHelper.createBluetoothNotification(this);
                }
                if (ConnectivityHelper.hasLocationPermission(this) &&
                        (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false) ||
                                FoboApplication.instance.getBooleanPreference("GROUP_RIDE", false))) {
                    new LocationHelper(this);
                }
            } else {
                checkAndRequestAllPermissions();
            }
        }
    }

    /**
     * Each call performs at most one step: the first unmet condition in a fixed order. That step's
     * dialog or result handler later calls checkPermissions, which lands here again for the next
     * one. For example, denying fine location (code 1) clears isFineLocationAllowed, so
     * needsPermissionRequest2 looks at the background and setting checks next. Only when every
     * condition passes does the walk finish and set isInitialised.
     */
    private void checkAndRequestAllPermissions() {

        if (!isInitialised) {
            // The order matters. The checks run storage, location permissions, Wi-Fi scanning, the
            // notification sound setting, the analytics choice, the Bluetooth permissions on API
            // 31+, notifications, battery exemption, location source, and Bluetooth power. Moving
            // a check changes which prompt the user sees first.
            if (isStoragePermissionRequired()) {

                showStoragePermissionDialog();

            } else if (needsPermissionRequest2()) {

                requestLocationPermissions();

            } else if (isWifiScanNeeded(this)) {

                requestWifiScan();

            } else if (isXiaomiSoundBlocked()) {

                showNotificationSettingsDialog();

            } else if (isCrashAnalyticRequired()) {

                showCrashAnalyticsDialog();

            } else if (needsBackgroundLocation2()) {

                requestBluetoothPermissions();

            } else if (!isNotificationsEnabled()) {

                requestNotificationPermissionIfNeeded();

            } else if (isBatteryOptimisationRequired()) {

                requestIgnoreBatteryOptimisation();

            } else if (!isBackgroundServiceAllowed(this, true)) {

                showLocationPermissionDialog();

            } else if (!isBluetoothActive()) {

                requestBluetoothEnable();

            } else {

                // isInitialised is set before the startup calls, so any checkPermissions they
                // trigger takes the initialised path instead of walking again.
                isInitialised = true;
                isRequestingPermissions = false;

                startAppService();
                syncNotificationToken();
                checkUserSignIn();
                if (isBluetoothEnabled && isLocationEnabled)
                    BluetoothHelper.startScanContinuous();
                else {
                    NotificationHelper.createLocationNotification(this);

                    if (ConnectivityHelper.canUseBluetooth(this) && !BluetoothHelper.isBluetoothEnabled())
                        NotificationHelper.createBluetoothNotification(this);
                }
                if (ConnectivityHelper.hasLocationPermission(this) &&
                        (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false) ||
                                FoboApplication.instance.getBooleanPreference("GROUP_RIDE", false))) {
                    new LocationHelper(this);
                }
            }

        } else {
            // Reached only when isInitialised is already true, which checkPermissions never passes
            // here. This branch also runs checkMigration and saveAppVersion, and stamps
            // PERMISSION_CHECKING with the current time in milliseconds since the epoch, as a
            // decimal string.
            isRequestingPermissions = false;
            FoboApplication.instance.putStringPreference("PERMISSION_CHECKING", String.valueOf(new Date().getTime()));

            startAppService();
            checkMigration();
            syncNotificationToken();
            saveAppVersion();
            if (isBluetoothEnabled && isLocationEnabled) {
                BluetoothHelper.startScanContinuous();
                if (ConnectivityHelper.hasLocationPermission(this) &&
                        (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false) ||
                                FoboApplication.instance.getBooleanPreference("GROUP_RIDE", false))) {
                    new LocationHelper(this);
                }
            } else {
                NotificationHelper.createLocationNotification(this);
                if (ConnectivityHelper.canUseBluetooth(this) && !BluetoothHelper.isBluetoothEnabled())
                    NotificationHelper.createBluetoothNotification(this);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        if (base != null) {
            // Works on a copy of the resource configuration, so the base context keeps its own
            // values.
            Configuration override = new Configuration(base.getResources().getConfiguration());
            // Forces the stable device density and a font scale of 1.0 before the activity's
            // resources are built. The system display-size and font-size settings then do not
            // change this app's layout.
            if (base.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE)
                override.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;

            override.fontScale = 1.0f;
            base = base.createConfigurationContext(override);
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(base);
        }
    }

    /**
     * Posts the app version at most once per process. A forbidden response stops scanning and logs
     * the user out. Every other outcome is only logged, and because the guard stays set, none of
     * them retries in this process.
     */
    private void saveAppVersion() {
        if (!isSavingAppVersion) {
            isSavingAppVersion = true;
            // getAppVersionName queries PackageManager on each call, and here it runs up to three
            // times. A null or empty name skips the request, but the guard above is already set.
            if (getAppVersionName() != null && !getAppVersionName().equals("")) {
                DocumentHelper.saveAppVersion(getAppVersionName(), new DocumentHelper.AppVersionCallback() {
                    @Override
                    public void onForbidden() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("FoboActivity", "save app version onTokenInvalid");
                                DialogHelper.dismissLoadingDialog();
                                BluetoothHelper.stopScan2();
                                if (FoboBaseActivity.this != null)
                                    logout();
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String message) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("FoboActivity", "OnFailed");
                                Log.e("FoboActivity", "Save App Version onFailed message: " + message);
                            }
                        });

                    }

                    @Override
                    public void onError() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("FoboActivity", "Save App Version onError");
                            }
                        });

                    }

                    @Override
                    public void onNoInternetConnection() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("FoboActivity", "save app version no internet failure onInternetFailure");
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("FoboActivity", "onSuccess");
                            }
                        });

                    }
                });
            }
        }
    }

    /**
     * Public so the static firmware runnables can end the chain, by closing the dialog that
     * checkMigration opened.
     */
    public void hideLoading() {
        DialogHelper.dismissLoadingDialog();
    }

    /**
     * Starts the target screen and finishes this one. The permission prompts use it to return to
     * FoboMainActivity.
     */
    public void openActivityAndFinish(Class<?> activityClass) {
        Intent i = new Intent(this, activityClass);
        startActivity(i);
        finish();
    }

    /**
     * Same teardown as logout, but nothing runs until the dialog button is tapped. This path also
     * stops FoboService before opening the login screen. It keeps SIGN_IN_METHOD and does not sign
     * out of Google or Facebook.
     */
    public void showAccountResetDialog() {
        DialogHelper.showWarningInfo(
                FoboApplication.instance.getCurrentActivity(),
                FoboApplication.instance.getString(2131886315),
                FoboApplication.instance.getString(2131886303),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Group rides are left before the session and ride lists are cleared,
                        // since leaving needs the current user id and each ride's id.
                        leaveActiveGroupRides();
                        FoboApplication.instance.putStringPreference(UserSession.getUserId() + "CURRENTPAGE", "BIKELISTPAGE");
                        LocationHelper.stopLocationUpdates();

                        GroupRideService.stopTracking();
                        NotificationHelper.clearAll();
                        ReminderHelper.clearAllAlarms();
                        BluetoothHelper.stopScanService();

                        NotificationHelper.sendToken("", new NotificationHelper.SendTokenCallback() {
                            @Override
                            public void onError() {
                                Log.e("Logout", "onError: reset notification token");
                            }

                            @Override
                            public void onSuccess() {
                                Log.e("Logout", "onSuccess: reset notification token");
                            }
                        });

                        CsvLogger.deleteAllLogs();

                        FoboApplication.instance.removePreference("APP_TOKEN");
                        FoboApplication.instance.removePreference("NOTIFICATION_TOKEN");
                        FoboApplication.instance.removePreference("SERVICE_LIST_LOCAL_MEMORY");
                        FoboApplication.instance.removePreference("PRESSURE_UNIT");
                        FoboApplication.instance.removePreference("TEMP_UNIT");
                        FoboApplication.instance.removePreference("WIDGET_BIKE_ID");
                        FoboApplication.instance.removePreference("WIDGET_NOT_SELECTED_BIKE");
                        FoboApplication.instance.removePreference("WIDGET_BIKE_RELEASE");
                        FoboApplication.instance.removePreference("SHOW_GROUP_RIDE_PAGE");
                        FoboApplication.instance.removePreference("email");
                        FoboApplication.instance.removePreference("SECRET_KEY");
                        FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", false);

                        AnalyticsHelper.configure(FoboApplication.instance, "",
                                FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false));

                        BluetoothHelper.clearScanFilters();
                        CacheMemoryHelper.clearCache();
                        UserSession.clear();

                        FoboBaseActivity.isInitialised = false;
                        FoboBaseActivity.isMigrating = false;

                        if (!Bike.listby().isEmpty()) {
                            for (Bike bike : Bike.listby()) {
                                Bike.removeBikeImage(bike.getBikeId());
                            }
                        }

                        if (!GroupRide.listBy().isEmpty()) {
                            for (GroupRide ride : GroupRide.listBy()) {
                                GroupRide.removeImage(ride.getGroupID());
                            }
                        }

                        Bike.getBikeList().clear();
                        Sensor.getSensorList().clear();
                        Service.getServiceList().clear();
                        GroupRide.getGroupRideList().clear();
                        GroupMember.getGroupMemberList().clear();
                        DocumentHelper.setAutoRefresh(true);
                        DocumentHelper.setShowErrors(true);
                        FoboApplication.instance.stopService(new Intent(FoboApplication.instance, FoboService.class));
                        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
    }

    /**
     * Only scales above 1 are clamped. For example, a user scale of 1.3 with density 2.75 makes
     * scaledDensity 2.75 instead of 3.575, so text keeps its normal size. The updated
     * configuration is pushed into the base context's resources.
     */
    public void adjustFontScale(Configuration configuration) {
        Log.e("FoboActivity", "adjustFontScale: configuration.fontScale = " + configuration.fontScale);
        if (configuration.fontScale > 1) {
            configuration.fontScale = (float) 1;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reads the configuration from getResources, not newConfig, and clamps its font scale
        // again after any system change.
        adjustFontScale(getResources().getConfiguration());
    }

    /**
     * Waits for DocumentHelper.getUserPreference to finish. If either stored unit is empty, the
     * unit picker runs, and its callbacks continue the firmware and country steps. Otherwise it
     * starts the firmware check, broadcasts a refresh, and shows the country picker when no
     * country is set. The new-app dialog follows the country picker, or appears on its own when a
     * country already exists.
     */
    public void initUserPreference() {
        Log.e("FoboActivity", "initUserPreference: ");
        DocumentHelper.getUserPreference(new DocumentHelper.EmptyCallback() {
            @Override
            public void onDone() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "").isEmpty() || FoboApplication.instance.getStringPreference("TEMP_UNIT", "").isEmpty()) {
                            pickMeasurementUnits();
                        } else {
                            checkFirmwareUpdates();
                            sendMigrationBroadcast();

                            if (!UserSession.isCountrySet()) {
                                Log.e("FoboActivity", "initialise: country not set 1");

                                DialogHelper.showAssignFlagDialog(FoboBaseActivity.this, true, true, new FlagPickerDialogFragment.OnDoneListener() {
                                    @Override
                                    public void onDone() {
                                        if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                            DialogHelper.showNewAppDialog(FoboBaseActivity.this, false);
                                            FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                            FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                        }
                                    }
                                });
                            } else if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                    || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                DialogHelper.showNewAppDialog(FoboBaseActivity.this, false);
                                FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Moves through the migration steps, re-entering itself from each callback until it reaches
     * part 3 or 4. Those parts set isMigrating and both started flags and continue to
     * saveAppVersion and initUserPreference. For a first login with both keys at 0, the first call
     * posts the hub login. Its success re-enters with isHubMigrationStarted set, so part 2
     * migrates data. migrateFromInternet then writes <userId>_IS_MIGRATED = 1 and re-enters to
     * reach part 3.
     */
    private void checkMigration() {
        Log.e("FoboActivity", "Check Migration");
        // Pending requests are reset on every entry, before any migration call is made.
        DocumentHelper.resetRequests();
        if (!isMigrating) {
            Log.e("FoboActivity", "onStart: PREFERENCE_IS_FIRST_LOGIN = " + FoboApplication.instance.getBooleanPreference("IS_FIRST_LOGIN", true));
            // With no logged-in user there is nothing to migrate, and this method does nothing
            // more, not even showing the loading dialog.
            if (UserSession.isLoggedIn() && UserSession.getUserId() != null && !UserSession.getUserId().isEmpty()) {
                DialogHelper.showLoadingDialog(this, FoboApplication.instance.getString(2131886550), FoboApplication.instance.getString(2131886660));
                if (FoboApplication.instance.getBooleanPreference("IS_FIRST_LOGIN", true)) {
                    if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED_HUB", 0) == 0 && !isHubMigrationStarted) {
                        Log.e("FoboActivity", "Migration part 1");
                        isHubMigrationStarted = true;
                        BikeWidgetProvider.clearWidgetBike();
                        BikeWidgetProvider.refreshWidgets();
                        // Hub migration runs only while <userId>_IS_MIGRATED_HUB is 0. This class
                        // never writes that key, so within this screen instance the started flag
                        // is what moves the next pass on to part 2.
                        MigrationHelper.postHubMigrationLogin(UserSession.getUserId(), new MigrationHelper.MigrationStatusListener() {
                            @Override
                            public void onFailure() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The re-entry below goes past part 1 because
                                        // isHubMigrationStarted is already true, so a failed hub
                                        // call does not stop migration.
                                        isMigrating = false;
                                        checkMigration();
                                        sendMigrationBroadcast();
                                        // The country picker is offered here only when at least
                                        // one unit is already stored. Without units,
                                        // initUserPreference shows the unit picker first, and its
                                        // callbacks offer the country picker.
                                        if ((!FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "").isEmpty()
                                                || !FoboApplication.instance.getStringPreference("TEMP_UNIT", "").isEmpty()) && !UserSession.isCountrySet()) {
                                            Log.e("FoboActivity", "initialise: country not set 5");
                                            DialogHelper.showAssignFlagDialog(FoboBaseActivity.this, true, true, new FlagPickerDialogFragment.OnDoneListener() {
                                                @Override
                                                public void onDone() {
                                                    if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                            || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                                        DialogHelper.showNewAppDialog(FoboBaseActivity.this, false);
                                                        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                                        FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("FoboActivity", "onSuccess: postHubMigrationLogin");
                                        isMigrating = false;
                                        checkMigration();
                                        // Passing null reloads the bike list without a callback,
                                        // so migrated bikes appear when the refresh broadcast
                                        // below is handled.
                                        DocumentHelper.getBikeList(null);
                                        sendMigrationBroadcast();
                                        if ((!FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "").isEmpty()
                                                || !FoboApplication.instance.getStringPreference("TEMP_UNIT", "").isEmpty()) && !UserSession.isCountrySet()) {
                                            Log.e("FoboActivity", "initialise: country not set 4");
                                            DialogHelper.showAssignFlagDialog(FoboBaseActivity.this, true, true, new FlagPickerDialogFragment.OnDoneListener() {
                                                @Override
                                                public void onDone() {
                                                    if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                            || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                                        DialogHelper.showNewAppDialog(FoboBaseActivity.this, false);
                                                        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                                        FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else if (FoboApplication.instance.getIntPreference(UserSession.getUserId() + "_IS_MIGRATED", 0) == 0 && !isInternetMigrationStarted) {
                        Log.e("FoboActivity", "Migration part 2");
                        isInternetMigrationStarted = true;
                        // Runs once per screen instance while <userId>_IS_MIGRATED is 0. On
                        // success, migrateFromInternet reports the result and writes that key.
                        MigrationHelper.migrateFromInternet(this, UserSession.getUserId(), new MigrationHelper.MigrationResultListener() {
                            @Override
                            public void onMigrated(final ArrayList migratedBikes, final ArrayList migratedSensors) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("FoboActivity",
                                                "migrateFromInternet: complete migrate migratedBikes: "
                                                        + String.valueOf(migratedBikes));
                                        Log.e("FoboActivity",
                                                "migrateFromInternet: complete migrate migratedSensors: "
                                                        + String.valueOf(migratedSensors));
                                        Log.e("FoboActivity", "migrateFromInternet: complete migrate bike profile");
                                        // The bike list reload is started before the status post,
                                        // so the migrated bikes are fetched whatever the post
                                        // returns.
                                        DocumentHelper.getBikeList(null);
                                        migrateFromInternet();
                                        if ((!FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "").isEmpty()
                                                || !FoboApplication.instance.getStringPreference("TEMP_UNIT", "").isEmpty()) && !UserSession.isCountrySet()) {
                                            Log.e("FoboActivity", "initialise: country not set 6");
                                            DialogHelper.showAssignFlagDialog(FoboBaseActivity.this, true, true, new FlagPickerDialogFragment.OnDoneListener() {
                                                @Override
                                                public void onDone() {
                                                    if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                            || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                                        DialogHelper.showNewAppDialog(FoboBaseActivity.this, false);
                                                        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                                        FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }, new MigrationHelper.ErrorCallback() {
                            @Override
                            public void onError(final String errMessage) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("FoboActivity", "migrateFromInternet: error migrate - " + errMessage);
                                        // On error, isInternetMigrationStarted stays true, so the
                                        // re-entry falls through to part 3. There IS_FIRST_LOGIN
                                        // is cleared and migration is not attempted again.
                                        isMigrating = false;
                                        DialogHelper.dismissLoadingDialog();
                                        checkMigration();
                                        sendMigrationBroadcast();
                                        if ((!FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "").isEmpty()
                                                || !FoboApplication.instance.getStringPreference("TEMP_UNIT", "").isEmpty()) && !UserSession.isCountrySet()) {
                                            Log.e("FoboActivity", "initialise: country not set 7");
                                            DialogHelper.showAssignFlagDialog(FoboBaseActivity.this, true, true, new FlagPickerDialogFragment.OnDoneListener() {
                                                @Override
                                                public void onDone() {
                                                    if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                            || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                                        DialogHelper.showNewAppDialog(FoboBaseActivity.this, false);
                                                        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                                        FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        Log.e("FoboActivity", "Migration part 3");
                        // This is the only place IS_FIRST_LOGIN is set to false. Until a pass
                        // reaches here, every later launch starts again at parts 1 and 2.
                        FoboApplication.instance.putBooleanPreference("IS_FIRST_LOGIN", false);
                        isMigrating = true;
                        isInternetMigrationStarted = true;
                        isHubMigrationStarted = true;
                        DialogHelper.dismissLoadingDialog();
                        saveAppVersion();
                        initUserPreference();
                    }
                } else {
                    // Not a first login: the started flags and isMigrating are set so later calls
                    // on this screen skip straight to saving the version and loading preferences.
                    Log.e("FoboActivity", "Migration part 4");
                    isMigrating = true;
                    isInternetMigrationStarted = true;
                    isHubMigrationStarted = true;
                    DialogHelper.dismissLoadingDialog();
                    saveAppVersion();
                    initUserPreference();
                }
            }
        } else {
            saveAppVersion();
            initUserPreference();
        }
    }

    /**
     * Posts the chosen units to the server, then stores them locally at once, so the next
     * initUserPreference finds both units set even if the save fails. Error, no-connection and
     * success all reload the preferences and run checkFirmwareUpdates; error and success also show
     * the country picker when no country is set. Unauthorized logs the user out instead.
     */
    private void pickMeasurementUnits() {
        DialogHelper.showMeasurementPicker(this, new UnitsDialog.UnitsListener() {
                    @Override
                    public void onUnitsSelected(final int pUnit, final int tUnit) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("MeasurementPicker", "onMeasurementPicked: pUnit = " + pUnit + ", tUnit = " + tUnit);
                                DocumentHelper.saveUserPreference(pUnit, tUnit, new DocumentHelper.ActionCallback2() {

                                    @Override
                                    public void onError2(String errorMessage) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DocumentHelper.getUserPreference(null);
                                                checkFirmwareUpdates();
                                                if (!UserSession.isCountrySet()) {
                                                    Log.e("FoboActivity", "initialise: country not set 3");
                                                    DialogHelper.showAssignFlagDialog(FoboBaseActivity.this, true, true, new FlagPickerDialogFragment.OnDoneListener() {
                                                        @Override
                                                        public void onDone() {
                                                            if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                                    || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                                                DialogHelper.showNewAppDialog(FoboBaseActivity.this, false);
                                                                FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                                                FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onUnauthorized() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("FoboActivity", "token invalid in save app version");
                                                DocumentHelper.getUserPreference(null);
                                                BluetoothHelper.stopScan2();
                                                // The server rejected the session, so scanning stops
                                                // and the full logout teardown runs.
                                                logout();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNoInternetConnection() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DocumentHelper.getUserPreference(null);
                                                checkFirmwareUpdates();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DocumentHelper.getUserPreference(null);
                                                checkFirmwareUpdates();
                                                if (!UserSession.isCountrySet()) {

                                                    Log.e("FoboActivity", "initialise: country not set 2");

                                                    DialogHelper.showAssignFlagDialog(FoboBaseActivity.this, true, true, new FlagPickerDialogFragment.OnDoneListener() {
                                                        @Override
                                                        public void onDone() {
                                                            if (FoboApplication.instance.getBooleanPreference("NEW_APP_FIRST", true)
                                                                    || FoboApplication.instance.getBooleanPreference("DESTROY_NEW_APP", false)) {
                                                                DialogHelper.showNewAppDialog(FoboBaseActivity.this, false);
                                                                FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
                                                                FoboApplication.instance.putBooleanPreference("DESTROY_NEW_APP", false);
                                                            }
                                                        }
                                                    });
                                                }

                                            }
                                        });

                                    }
                                });
                                // The units are stored right after the save request starts, before
                                // any callback, by name. true asks UnitHelper for a pressure unit
                                // name and false for a temperature unit name.
                                FoboApplication.instance.putStringPreference("PRESSURE_UNIT", UnitHelper.getUnitName(true, pUnit));
                                FoboApplication.instance.putStringPreference("TEMP_UNIT", UnitHelper.getUnitName(false, tUnit));
                                DialogHelper.dismissMeasurementPicker();
                            }
                        });
                    }
                }
        );
    }

    /**
     * For each active ride, the owner ends the event, and a participant who is marked involved
     * withdraws. All callbacks are empty, so logout and account reset send these requests without
     * waiting for them or reporting failures.
     */
    private void leaveActiveGroupRides() {
        if (!GroupRide.listBy().isEmpty()) {
            for (GroupRide groupRide : GroupRide.listBy()) {
                if (groupRide != null) {
                    if (groupRide.isEventActive()) {
                        if (groupRide.getOwner().equals(UserSession.getUserId())) {
                            DocumentHelper.setEventStatus(false, groupRide.getGroupID(), new DocumentHelper.EventStatusCallback() {
                                @Override
                                public void onFailure(String errorMessage) {
                                }

                                @Override
                                public void onForbidden() {
                                }

                                @Override
                                public void onNoInternetConnection() {
                                }

                                @Override
                                public void onSuccess() {
                                }
                            });
                        } else {
                            // Members are looked up by "<groupId>_<userId>". For group "g7" and
                            // user "u1" the key is "g7_u1". A missing member is skipped.
                            GroupMember groupMember = GroupMember.getInstance(groupRide.getGroupID() + "_" + UserSession.getUserId());
                            if (groupMember != null) {
                                if (groupMember.isInvolve()) {
                                    DocumentHelper.setMemberInvolved(false, groupMember.getGroupId(), new DocumentHelper.MemberStatusCallback() {
                                        @Override
                                        public void onFailure(String errorMessage) {
                                        }

                                        @Override
                                        public void onForbidden() {
                                        }

                                        @Override
                                        public void onNoInternetConnection() {
                                        }

                                        @Override
                                        public void onSuccess() {
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void requestWifiScan() {
        // With a mySpin head unit connected, system settings screens are not opened. Instead this
        // shows WarningActivityMySpin with the same four extras used by every prompt below, and
        // the screen finishes.
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            // 4 is only the initial capacity, matching the four extras put into the bundle.
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            Intent intent = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
            // Code 6 clears isWifiScanAllowed whatever the user chooses, so this step is offered
            // only once per screen instance.
            startActivityForResult(intent, 6);
            // Prompts opened from other screens hand over to FoboMainActivity and finish the
            // current screen.
            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }

    }

    private void requestLocationSettings() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Code 9 reads the location state again to set isLocationEnabled, and clears
            // isLocationSourceRequired so the step is not repeated.
            startActivityForResult(intent, 9);
            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }

    }

    /**
     * Matches running services by class name. Since API 26, getRunningServices returns only the
     * caller's own services, which is enough for checking this app's services.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isServiceRunningLogged(Class<?> serviceClass) {
        Log.e("beta", "isFoboServiceRunning");
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.e("beta", "service true");
                return true;
            }
        }
        Log.e("beta", "service false");
        return false;
    }

    private boolean isFoboServiceActive() {
        return FoboService.isNotificationActive();
    }

    /**
     * Starts FoboService in the foreground when it is not running. If it is running but
     * FoboService.isNotificationActive reports false, it goes through restartAppService.
     * startForegroundService requires API 26 or later.
     */
    private void startAppService() {
        Log.e("beta", "startAppService");
        if (!isServiceRunningLogged(FoboService.class)) {
            Log.e("beta", "service enter 1");
            startForegroundService(new Intent(this, FoboService.class));
        } else {
            Log.e("beta", "service enter 2");
            if (!isFoboServiceActive()) {
                Log.e("beta", "service enter 3");
                restartAppService();
            } else {
                Log.e("beta", "service enter 4");
            }
        }
    }

    /**
     * If the service is not running, this is the same as a start. Otherwise it sets
     * FoboService.isRestarting and stops the service; this method never starts it again itself.
     */
    private void restartAppService() {
        if (!isServiceRunningLogged(FoboService.class)) {
            startAppService();
        } else {
            Log.e("FoboActivity", "restartApplicationService: stop service");
            FoboService.isRestarting = true;
            stopService(new Intent(this, FoboService.class));
        }
    }

    /**
     * Starts OverlayService only when OVERLAY_SERVICES is on, it is not already running and
     * drawing over other apps is allowed. With the preference off, it stops the service, but only
     * while that permission is still held.
     */
    private void updateOverlayService() {
        if (FoboApplication.instance.getBooleanPreference("OVERLAY_SERVICES", false)) {
            if (!isServiceRunning(OverlayService.class) && Settings.canDrawOverlays(FoboApplication.instance.getCurrentActivity()))
                startService(new Intent(this, OverlayService.class));
        } else {
            if (Settings.canDrawOverlays((FoboApplication.instance.getCurrentActivity())))
                stopService(new Intent(this, OverlayService.class));
        }
    }

    private void applyTheme() {
        // THEME_COLOUR_ID 1 and 2 pick their own theme styles, and any other value, including the
        // default 0, uses the third style.
        int themeColourId = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
        if (themeColourId == 1) {
            setTheme(2131951630);
        } else if (themeColourId == 2) {
            setTheme(2131951631);
        } else {
            setTheme(2131951628);
        }
    }

    private boolean isAirplaneModeOn(Context context) {
        // Returns false when the setting cannot be read, because the default is 0.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * In airplane mode, or after the Wi-Fi prompt has been handled (isWifiScanAllowed cleared),
     * this returns false and the walk skips the step. Otherwise it is true while background Wi-Fi
     * scanning is not always available.
     */
    public boolean isWifiScanNeeded(Context context) {
        if (isWifiScanAllowed && !isAirplaneModeOn(context)) {
            WifiManager wifiManager = (WifiManager)
                    context.getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);

            return !wifiManager.isScanAlwaysAvailable();
        }
        return false;

    }

    /**
     * With checkBluetooth true, location availability is checked only while
     * isLocationSourceRequired is set and the location permission is held. In every other case it
     * returns true, so the walk never asks for the location source before the permission exists.
     * With false, availability is returned directly.
     */
    public boolean isBackgroundServiceAllowed(Context context, boolean checkBluetooth) {
        if (checkBluetooth) {
            if (isLocationSourceRequired && ConnectivityHelper.hasLocationPermission(this)) {
                return LocationHelper.isLocationAvailable(context);
            }
        } else {
            return LocationHelper.isLocationAvailable(context);
        }
        return true;
    }

    public static boolean isAndroid11OrLater() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * SDK_INT > P is the same as >= Q, so this agrees with isAndroid10OrLater.
     */
    public static boolean isAboveAndroid9() {

        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    public static boolean isUpToAndroid11() {

        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.R;
    }

    public static boolean isUpToAndroid10() {

        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroid12OrLater() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isAndroid13OrLater() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isAndroid10OrLater() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Always returns true, so every check guarded by it runs on every device.
     * isPermissionSupported and isLocationSupported below do the same.
     */
    public static boolean isNotificationSupported() {

        return true;
    }

    public static boolean isPermissionSupported() {

        return true;
    }

    public static boolean isLocationSupported() {

        return true;
    }

    /**
     * True while isBluetoothConnectAllowed is set and ConnectivityHelper reports no Bluetooth
     * connect permission. Code 4's denial clears the flag and ends the step.
     */
    public boolean isBackgroundLocationRequired() {
        return isBluetoothConnectAllowed && !ConnectivityHelper.hasBluetoothConnectPermission(this);
    }

    /**
     * True when a location permission is held but background location is not.
     */
    public boolean isLocationServiceMissing() {
        return ConnectivityHelper.hasLocationPermission(this) && !ConnectivityHelper.hasBackgroundLocationPermission(this);
    }

    public boolean isLocationNotEnabled() {
        return !ConnectivityHelper.hasLocationPermission(this);
    }

    /**
     * The same test as isLocationServiceMissing, gated by isBackgroundLocationAllowed, which code
     * 8's denial clears so the background prompt is not repeated.
     */
    public boolean isLocationPermissionNeeded() {
        return isBackgroundLocationAllowed && ConnectivityHelper.hasLocationPermission(this) && !ConnectivityHelper.hasBackgroundLocationPermission(this);
    }

    /**
     * Stays true until fine location is granted or code 1 is denied, since the denial clears
     * isFineLocationAllowed.
     */
    public boolean isFineLocationNeeded() {
        return isFineLocationAllowed && !ConnectivityHelper.hasFineLocationPermission(this);
    }

    /**
     * True when the app is not exempt from battery optimisation. If the check throws, a crash
     * report is sent and false is returned, so the walk is never blocked by this step.
     */
    public boolean isBatteryOptimisationRequired() {
        if (isBatteryOptimisationAllowed) {
            try {
                String mPackageName = getPackageName();
                PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                return !mPowerManager.isIgnoringBatteryOptimizations(mPackageName);
            } catch (Exception e) {
                CrashLogReporter.sendCrashReport(this, "FoboActivity", "isBatteryUnresticted", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onNoInternetConnection() {
                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
            }
        }

        return false;
    }

    /**
     * Tests the same three conditions, in the same order, as requestLocationPermissions.
     */
    public boolean needsPermissionRequest2() {
        if (isFineLocationNeeded())
            return true;
        else if (isLocationPermissionNeeded())
            return true;
        else if (isBackgroundLocationSettingOff(FoboApplication.instance))
            return true;

        return false;
    }

    /**
     * Applies only on API 31+, where Bluetooth scan and connect are runtime permissions. Scan is
     * checked before connect, the same order requestBluetoothPermissions uses.
     */
    public boolean needsBackgroundLocation2() {
        if (isAndroid12OrLater()) {
            if (isLocationServiceOff())
                return true;
            else if (isBackgroundLocationRequired())
                return true;
        }
        return false;
    }

    public boolean isValidEmail(String email) {
        String emailPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        return Pattern.compile(emailPattern, 2).matcher(email).matches();
    }

    /**
     * The request is made on the current activity, so code 14 is delivered there; its handler goes
     * back to checkNetworkStatus. requestNotificationPermission, requestFineLocationPermission and
     * requestBackgroundLocation below do the same with codes 40, 1 and 8.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);
    }

    private void requestNotificationPermission() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(),
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 40);
    }

    private void requestFineLocationPermission() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    private void requestBackgroundLocation() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(),
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 8);
    }

    private void requestIgnoreBatteryOptimisation() {

        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            try {
                Intent intent = new Intent();
                String packageName = getPackageName();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // Code 12 clears isBatteryOptimisationAllowed whatever the user chooses, so the
                // walk then moves past this step.
                startActivityForResult(intent, 12);
            } catch (Exception e) {
                CrashLogReporter.sendCrashReport(this, "FoboActivity", "grantBatteryUnrestricted", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onNoInternetConnection() {
                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
                // If the system screen cannot be opened, the step is dropped and the walk
                // continues at once.
                isBatteryOptimisationAllowed = false;
                checkPermissions();
            }
            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }
    }

    private void requestBluetoothEnable() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Code 5 reads isBluetoothActive again to set isBluetoothEnabled, then clears
            // isBluetoothEnableAllowed.
            startActivityForResult(intent, 5);
            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }
    }

    /**
     * Capitalises the first letter of the model and of the manufacturer, and drops the
     * manufacturer when the model already starts with it. For manufacturer "acme" with model "Acme
     * X1" the result is "Acme X1"; with model "x1" it is "Acme X1". An empty MANUFACTURER or MODEL
     * makes substring(0, 1) throw.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String vendor = model.substring(0, 1).toUpperCase() + model.substring(1);
        String brand = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1);

        if (vendor.startsWith(brand)) {
            return vendor;
        }
        return brand + " " + vendor;
    }

    /**
     * Returns false only while isBluetoothEnableAllowed is set, both Bluetooth permissions are
     * held, and the adapter is missing or off. Missing permissions, a cleared flag or any
     * exception all return true, so the walk never asks to turn Bluetooth on before the
     * permissions are granted.
     */
    public boolean isBluetoothActive() {
        try {
            if (isBluetoothEnableAllowed) {
                if (ConnectivityHelper.hasBluetoothScanPermission(this) && ConnectivityHelper.hasBluetoothConnectPermission(this)) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
                        return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;

    }


    // mySpin interface

    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        // Registered in onResume and removed in onPause, so only the foreground screen reacts.
        // Logged-out users go to the mySpin warning screen on connect and to the login screen on
        // disconnect. Logged-in users are not redirected.
        if (isConnected) {
            if (!UserSession.isLoggedIn()) {
                Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
                Bundle bundle = new Bundle(4);
                bundle.putString("mySpin", getString(2131887208));
                bundle.putBoolean("isNeedSynced", false);
                bundle.putBoolean("isNeedInsalled", false);
                bundle.putString("bikeId", "");
                i.putExtras(bundle);
                startActivity(i);
                finish();
            }
        } else {
            if (!UserSession.isLoggedIn()) {
                Intent i = new Intent(this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
                finish();
            }
            handler = new Handler();
            refreshState();
        }
    }

    /**
     * Asks for the camera first, then storage. Granting either (codes 15 and 14) calls this again,
     * which moves to the next missing permission, and when both are held it does nothing. The
     * dialog's cancel button has no listener.
     */
    private void checkNetworkStatus() {
        if (!ConnectivityHelper.hasCameraPermission(FoboApplication.instance.getCurrentActivity())) {
            DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                    FoboApplication.instance.getString(2131886315),
                    FoboApplication.instance.getString(2131886202),
                    FoboApplication.instance.getString(2131886854),
                    FoboApplication.instance.getString(2131886204),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            requestCameraPermission();
                        }
                    },
                    null);
        } else if (!ConnectivityHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity())) {
            DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                    FoboApplication.instance.getString(2131886315),
                    FoboApplication.instance.getString(2131887142),
                    FoboApplication.instance.getString(2131886854),
                    FoboApplication.instance.getString(2131886204),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            requestStoragePermission();
                        }
                    },
                    null);
        }
    }

    private void requestCameraPermission() {

        DialogHelper.dismissLoadingDialog();
        // The loading dialog is closed first so the system permission prompt is not hidden behind
        // it.
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(), new String[]{Manifest.permission.CAMERA}, 15);
    }

    private void showGpsDialog() {

        // Used when the camera is denied. A second message is chosen when storage is also missing,
        // and the dialog offers the app's settings page.
        int messageId = 2131886202;
        if (!ConnectivityHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity()))
            messageId = 2131886203;

        String alertMessage = FoboApplication.instance.getString(messageId);

        showPermissionDeniedDialog(alertMessage);
    }

    private void showLocationRequiredMessage() {
        String alertMessage = FoboApplication.instance.getString(2131886775);

        showSettingsPromptDialog(alertMessage);
    }

    private void showLocationDeniedDialog() {
        String alertMessage = FoboApplication.instance.getString(2131887070);
        // A non-empty message from ConnectivityHelper replaces the default text. An empty string
        // keeps the default.
        if (!ConnectivityHelper.getLocationPermissionMessage(this, false).equals(""))
            alertMessage = ConnectivityHelper.getLocationPermissionMessage(this, false);

        showSettingsPromptDialog(alertMessage);
    }

    private void requestPreciseLocationPermission() {

        try {
            // Requested on this activity with code 91. A grant moves to
            // checkLocationAndBackground, and a denial offers the settings page.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 91);
        } catch (Exception e) {
            if (FoboApplication.instance.getCurrentActivity() != null) {
                CrashLogReporter.sendCrashReport(FoboApplication.instance.getCurrentActivity(),
                        "ListFragment", "showLocationDialog",
                        e.getMessage(),
                        new CrashLogReporter.CrashReportListener() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onNoInternetConnection() {
                            }

                            @Override
                            public void onNotAllowToSendInternalCrashLog() {
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });

            }
        }
        if (!(this instanceof FoboMainActivity))
            openActivityAndFinish(FoboMainActivity.class);
    }

    private void requestStoragePermissionIfNeeded() {

        // Code 2 clears isStorageAllowed on denial, and either way calls checkPermissions, which
        // ends the storage step.
        if (isPermissionSupported())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

    }

    /**
     * The first step of the walk. With mySpin connected, the screen is replaced by the warning
     * screen. Otherwise a warning dialog's button asks for storage, and screens other than
     * FoboMainActivity hand over to it at once.
     */
    private void showStoragePermissionDialog() {

        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                    getString(2131886315),
                    getString(2131887142),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissWarningInfo();
                                    requestStoragePermissionIfNeeded();
                                }
                            });
                        }
                    });

            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }
    }

    /**
     * Background location is asked for first. Only when it is held is the location source checked,
     * and if both are fine nothing happens.
     */
    private void checkLocationAndBackground() {
        if (!ConnectivityHelper.hasBackgroundLocationPermission(this)) {
            showBackgroundLocationPermissionDialog();
        } else if (!LocationHelper.isLocationAvailable(this)) {
            showLocationSourceDialog();
        }
    }

    private void showPermissionDeniedDialog(String alertMessage) {

        String alertTitle = FoboApplication.instance.getString(2131886315);

        String settingsText = FoboApplication.instance.getString(2131886463);
        String cancelText = FoboApplication.instance.getString(2131886204);

        DialogHelper.showConfirmDialog(this, alertTitle, alertMessage, settingsText, cancelText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens this app's details page in system settings, where permissions
                        // refused for good can be changed. showSettingsPromptDialog below builds
                        // the same dialog.
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", FoboApplication.instance.getCurrentActivity().getPackageName(), null);
                        settingsIntent.setData(uri);
                        startActivity(settingsIntent);
                    }
                },
                null);
    }

    private void showSettingsPromptDialog(String alertMessage) {

        String alertTitle = FoboApplication.instance.getString(2131886315);

        String settingsText = FoboApplication.instance.getString(2131886463);
        String cancelText = FoboApplication.instance.getString(2131886204);

        DialogHelper.showConfirmDialog(this, alertTitle, alertMessage, settingsText, cancelText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", FoboApplication.instance.getCurrentActivity().getPackageName(), null);
                        settingsIntent.setData(uri);
                        startActivity(settingsIntent);
                    }
                },
                null);
    }

    private void showBackgroundLocationPermissionDialog() {
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                getString(2131886315),
                getString(2131887070),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissWarningInfo();
                                // Uses code 92, whose grant goes to checkLocationAndBackground, so
                                // the location source is checked next.
                                requestBackgroundLocationAndroid11();
                            }
                        });
                    }
                });
    }

    private void showBackgroundLocationDialog() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                    getString(2131886315),
                    getString(2131887070),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissWarningInfo();
                                    // Uses code 8, which returns to requestLocationPermissions
                                    // after updating the sun times or clearing
                                    // isBackgroundLocationAllowed.
                                    requestBackgroundLocation();
                                }
                            });
                        }
                    });
            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }
    }

    private void showBackgroundLocationSettingDialog() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                    getString(2131886315),
                    getString(2131887042),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissWarningInfo();
                                    // enableBackgroundLocation sets the preference that makes
                                    // isBackgroundLocationSettingOff false, so this prompt appears
                                    // once.
                                    enableBackgroundLocation();
                                }
                            });
                        }
                    });
            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }
    }

    public static boolean isXiaomiSoundBlocked() {
        // Only for one manufacturer, matched case-insensitively against Build.MANUFACTURER. It
        // stays true until showNotificationSettingsDialog has been tapped once.
        if (Build.MANUFACTURER.toLowerCase().contains("xiaomi"))
            return !FoboApplication.instance.getBooleanPreference("NOTIFICATION_SOUND_XIAOMI", false);

        return false;
    }

    private void showNotificationSettingsDialog() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                    getString(2131886315),
                    getString(2131886776),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissWarningInfo();
                                    // The preference is set before the settings screen opens, so
                                    // the step counts as done even if the user changes nothing
                                    // there. Code 11 then re-runs checkPermissions.
                                    FoboApplication.instance.putBooleanPreference("NOTIFICATION_SOUND_XIAOMI", true);
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE,
                                            FoboApplication.instance.getApplicationContext().getPackageName());
                                    startActivityForResult(intent, 11);
                                }
                            });
                        }
                    });

            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }

    }

    private void showCrashAnalyticsDialog() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            DialogHelper.showConfirmDialog(
                    FoboApplication.instance.getCurrentActivity(),
                    getString(2131886305),
                    getString(2131886265),
                    getString(2131886782),
                    getString(2131886204),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissWarningInfo();
                                    // Both buttons mark the question as answered. Only the value
                                    // of CRASH_ANALYTIC differs: true here, false for the negative
                                    // button.
                                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);
                                    checkPermissions();
                                }
                            });

                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissWarningInfo();
                                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                                    FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", false);
                                    checkPermissions();
                                }
                            });
                        }
                    });

            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }
    }

    private void showLocationSourceDialog() {
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                getString(2131886315),
                getString(2131887042),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissWarningInfo();
                                // Uses code 13. Like enableBackgroundLocation, it first sets
                                // BACKGROUND_LOCATION_PERMISSION.
                                enableLocationSettings();
                            }
                        });
                    }
                });
    }

    private void showFineLocationDialog() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                    getString(2131886315),
                    getString(2131886554),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissWarningInfo();
                                    // Uses code 1, whose denial clears isFineLocationAllowed and
                                    // whose grant refreshes the sun times. Either way,
                                    // requestLocationPermissions picks the next location prompt.
                                    requestFineLocationPermission();
                                }
                            });
                        }
                    });
            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }
    }

    private void showBluetoothScanDialog() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                    getString(2131886315),
                    getString(2131886182),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissWarningInfo();
                                    // Uses code 3, whose denial clears isBluetoothScanAllowed
                                    // before requestBluetoothPermissions runs again.
                                    requestBluetoothScan();
                                }
                            });
                        }
                    });
            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }
    }

    /**
     * Unlike the other prompts, there is no mySpin check and no hand-over to FoboMainActivity. The
     * button asks directly with code 40.
     */
    private void showNotificationPermissionDialog() {
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                getString(2131886315),
                getString(2131886775),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogHelper.dismissWarningInfo();
                        requestNotificationPermission();
                    }
                });
    }

    private void showBluetoothConnectDialog() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887211));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                    getString(2131886315),
                    getString(2131886179),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissWarningInfo();
                                    // Uses code 4. A grant shows a toast, a denial clears
                                    // isBluetoothConnectAllowed, and the Bluetooth steps continue
                                    // only when isRequestingPermissions is false.
                                    requestBluetoothConnect();
                                }
                            });
                        }
                    });
            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }
    }

    private void requestBluetoothConnect() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 4);
    }

    private void requestBluetoothScan() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(), new String[]{Manifest.permission.BLUETOOTH_SCAN}, 3);
    }

    /**
     * Scan comes before connect. When neither is needed, or both have been refused, the walk moves
     * on through checkPermissions.
     */
    private void requestBluetoothPermissions() {
        if (isLocationServiceOff()) {
            showBluetoothScanDialog();
        } else if (isBackgroundLocationRequired()) {
            showBluetoothConnectDialog();
        } else {
            checkPermissions();
        }
    }

    private void requestBackgroundLocationAndroid11() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(), new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 92);
    }

    private void enableLocationSettings() {
        FoboApplication.instance.putBooleanPreference("BACKGROUND_LOCATION_PERMISSION", true);
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 13);
    }

    /**
     * The prompt for the location source being off. "Yes" opens the location settings with code 9.
     * "No" clears isLocationEnabled and isLocationSourceRequired, which makes
     * isBackgroundServiceAllowed return true, so the walk continues without location and scanning
     * stays off.
     */
    private void showLocationPermissionDialog() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent i = new Intent(FoboBaseActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(2131887298));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        } else {
            DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                    getString(2131886315),
                    getString(2131887298),
                    getString(2131886782),
                    getString(2131886204),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissConfirmDialog();
                                    requestLocationSettings();
                                }
                            });
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isLocationEnabled = false;
                                    isLocationSourceRequired = false;
                                    checkPermissions();
                                    syncNotificationToken();
                                }
                            });
                        }
                    });

            if (!(this instanceof FoboMainActivity))
                openActivityAndFinish(FoboMainActivity.class);
        }

    }

    /**
     * Shown after code 90 is granted without fine location. It asks for precise location through
     * requestPreciseLocationPermission (code 91). If the dialog throws, a crash report is sent
     * instead.
     */
    private void showLocationPermissionRationale() {
        try {
            DialogHelper.showConfirmDialog(this,
                    getString(2131886315),
                    getString(2131886554),
                    getString(2131886854),
                    getString(2131886204),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            DialogHelper.dismissConfirmDialog();
                            requestPreciseLocationPermission();
                        }
                    },
                    null);
        } catch (Exception e) {
            if (FoboApplication.instance.getCurrentActivity() != null) {
                CrashLogReporter.sendCrashReport(FoboApplication.instance.getCurrentActivity(),
                        "ListFragment", "grantLocationPermission",
                        e.getMessage(),
                        new CrashLogReporter.CrashReportListener() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onNoInternetConnection() {
                            }

                            @Override
                            public void onNotAllowToSendInternalCrashLog() {
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });

            }
        }

        if (!(this instanceof FoboMainActivity))
            openActivityAndFinish(FoboMainActivity.class);
    }

    private void requestNotificationPermissionIfNeeded() {
        // Loops with code 40: its handler calls this again, and the loop ends once notifications
        // are enabled or a denial has cleared isNotificationAllowed.
        if (!isNotificationsEnabled())
            showNotificationPermissionDialog();
        else
            checkPermissions();
    }

    // Background location setting check for devices before Android 10
    public boolean isBackgroundLocationSettingOff(Context context) {
        boolean isSettingOff = false;
        // Only applies with a location permission held, on API 28 or lower, and before
        // BACKGROUND_LOCATION_PERMISSION has been set by the settings prompts.
        if (ConnectivityHelper.hasLocationPermission(this) &&
                !isAboveAndroid9() &&
                !FoboApplication.instance.getBooleanPreference("BACKGROUND_LOCATION_PERMISSION", false)) {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // If LOCATION_MODE cannot be read, high accuracy is assumed, so the setting is not
                // reported as off.
                locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            }
            // Any mode other than high accuracy, such as off, battery saving or sensors only,
            // counts as off and triggers the location-setting prompt.
            if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                isSettingOff = true;
            }
        }
        return isSettingOff;
    }

    /**
     * Asks for at most one thing per call, in order: fine location, background location, then the
     * pre-Android-10 location mode setting. Each prompt's result calls this again, and with
     * nothing left it continues the walk through checkPermissions.
     */
    private void requestLocationPermissions() {
        if (isFineLocationNeeded()) {
            showFineLocationDialog();
        } else if (isLocationPermissionNeeded()) {
            showBackgroundLocationDialog();
        } else if (isBackgroundLocationSettingOff(this)) {
            showBackgroundLocationSettingDialog();
        } else {
            checkPermissions();
        }
    }

    public void updateSunTimes() {
        // Without fine location, it asks with code 1; a grant there calls updateSunTimes again.
        // The rationale toast appears only when the system says an explanation is due, that is
        // after an earlier refusal.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (isPermissionSupported() && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                ToastHelper.showToast(this, getString(2131887081), false);
            }
        } else {
            // Requests one network-provider fix. A null looper delivers it on the calling thread's
            // looper, here the main thread.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    double longitude = location.getLongitude();
                    double latitude = location.getLatitude();
                    new GregorianCalendar();
                    new GregorianCalendar();
                    Calendar calendar = new GregorianCalendar();
                    // Moves the calendar to local midnight of today, so the calculator returns
                    // today's events.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    for (SunEvent event : (List<SunEvent>) SunTimesCalculator.getEvents(calendar, latitude, longitude)) {
                        Log.e("SunCalc", "Event : " + event.getType());
                        Log.e("SunCalc", "    start at : " + event.getStart().getTime().toString() + " angle : " + event.getStartAngle());
                        Log.e("SunCalc", "    end at   : " + event.getEnd().getTime().toString() + " angle : " + event.getEndAngle());
                        Log.e("SunCalc", "===========================================");
                        // The event's end time is stored, in epoch milliseconds, for both
                        // SUNRISE_TIME and SUNSET_TIME. Other event types are only logged.
                        if (event.getType().equals(SunEvent.Type.SUNRISE)) {
                            FoboApplication.instance.putLongPreference("SUNRISE_TIME", event.getEnd().getTimeInMillis());
                            event.getEnd();
                            continue;
                        }
                        if (event.getType().equals(SunEvent.Type.SUNSET)) {
                            FoboApplication.instance.putLongPreference("SUNSET_TIME", event.getEnd().getTimeInMillis());
                            event.getEnd();
                        }
                    }
                    refreshState();
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            }, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("FoboActivity", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (requestCode == 11) {
            checkPermissions();
            syncNotificationToken();
        } else if (requestCode == 12) {
            isBatteryOptimisationAllowed = false;
            checkPermissions();
            syncNotificationToken();
        } else if (requestCode == 10) {
            checkPermissions();
            syncNotificationToken();
        } else if (requestCode == 6) {
            isWifiScanAllowed = false;
            checkPermissions();
            syncNotificationToken();
        } else if (requestCode == 9) {
            // Location is checked before isLocationSourceRequired is cleared below. In the other
            // order, isBackgroundServiceAllowed would return true without looking at location at
            // all.
            if (!isBackgroundServiceAllowed(this, true)) {
                isLocationEnabled = false;
                if (!isInitialised) {
                    ToastHelper.showToast(this, getString(2131886553), true);
                }
                NotificationHelper.createLocationNotification(this);
            } else {
                isLocationEnabled = true;
                NotificationHelper.cancelLocationNotification();
            }
            isLocationSourceRequired = false;
            checkPermissions();
            syncNotificationToken();
        } else if (requestCode == 5) {
            // Bluetooth is checked before isBluetoothEnableAllowed is cleared below. In the other
            // order, isBluetoothActive would always return true and isBluetoothEnabled would be
            // set even with the adapter off.
            if (!isBluetoothActive()) {
                isBluetoothEnabled = false;
                if (!isInitialised) {
                    ToastHelper.showToast(this, getString(2131886180), true);
                }
                if (ConnectivityHelper.canUseBluetooth(this)) {
                    NotificationHelper.createBluetoothNotification(this);
                }
            } else {
                isBluetoothEnabled = true;
                NotificationHelper.cancelBluetoothNotification();
            }
            isBluetoothEnableAllowed = false;
            checkPermissions();
            syncNotificationToken();
        }
    }

    @Override
    public void onBackPressed() {
        // Only FoboMainActivity uses the double-press exit. The second press within 2000 ms opens
        // the home screen but does not finish the app. Every other screen uses the default back
        // handling.
        if (this instanceof FoboMainActivity) {
            if (isBackPressedOnce) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
            isBackPressedOnce = true;
            ToastHelper.showToast(this, getString(2131886127), false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackPressedOnce = false;
                }
            }, 2000L);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font scale is clamped and the theme is chosen right after super.onCreate, on every
        // screen that extends this class.
        EdgeToEdge.enable(this);
        Log.e("FoboActivity", "onCreate: ");
        adjustFontScale(getResources().getConfiguration());
        applyTheme();
        // The guard is per instance, so a new screen can start a download even if an earlier one
        // never finished.
        isAdvertisementDownloading = false;
    }

    @Override
    protected void onDestroy() {
        // These are the receivers onResume registered. They are nulled so a reused reference
        // cannot be unregistered twice.
        if (locationReceiver != null) {
            unregisterReceiver(locationReceiver);
            locationReceiver = null;
        }
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Matches the registration in onResume, so mySpin connection events reach only the screen
        // in the foreground.
        MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        if (delayHandler != null && pendingRunnable != null) {
            delayHandler.removeCallbacks(pendingRunnable);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request is interrupted. Each branch treats that as a
        // denial, and this log prints "" for it.
        Log.e("FoboActivity", "onRequestPermissionsResult: requestCode = " + requestCode
                + ", grantResults[0] = " + (grantResults.length > 0 ? (Object) Integer.valueOf(grantResults[0]) : ""));
        // Codes 1, 2, 40, 3, 4 and 8 return to the permission chain. Codes 91 and 92 go to
        // checkLocationAndBackground, and codes 15 and 14 go back to checkNetworkStatus.
        if (requestCode == 2) {
            // Code 2: a denial clears isStorageAllowed so the walk does not ask again. Either way,
            // checkPermissions continues the walk.
            if (isPermissionSupported() && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                isStorageAllowed = false;
                if (!isInitialised && !isRequestingPermissions) {
                    ToastHelper.showToast(this, getString(2131886288), true);
                }
            }
            checkPermissions();
        } else if (requestCode == 40) {
            if (isPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant restarts the service. Notifications can now be posted, and
                    // startAppService may have skipped the start earlier because they were not
                    // allowed.
                    restartAppService();
                } else {
                    isNotificationAllowed = false;
                    if (!isInitialised && !isRequestingPermissions) {
                        ToastHelper.showToast(this, getString(2131886287), true);
                    }
                    if (isRequestingPermissions) {
                        showLocationRequiredMessage();
                    }
                }
            }
            requestNotificationPermissionIfNeeded();
        } else if (requestCode == 3) {
            // Code 3: a denial clears isBluetoothScanAllowed. requestBluetoothPermissions then
            // checks connect, or continues the walk.
            if (isPermissionSupported() && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                isBluetoothScanAllowed = false;
                if (!isInitialised && !isRequestingPermissions) {
                    ToastHelper.showToast(this, getString(2131886285), true);
                }
            }
            requestBluetoothPermissions();
        } else if (requestCode == 4) {
            if (isPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastHelper.showToast(this, getString(2131886469), false);
                } else {
                    isBluetoothConnectAllowed = false;
                    if (!isInitialised && !isRequestingPermissions) {
                        ToastHelper.showToast(this, getString(2131886284), true);
                    }
                }
            }
            // Code 4 continues only when isRequestingPermissions is false. Otherwise the Bluetooth
            // step stops here.
            if (!isRequestingPermissions) {
                requestBluetoothPermissions();
            }
        } else if (requestCode == 1) {
            // Code 1 is shared with updateSunTimes. A grant refreshes the sun times and a denial
            // clears isFineLocationAllowed; either way requestLocationPermissions picks the next
            // location step, as for code 8.
            if (isPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateSunTimes();
                } else {
                    isFineLocationAllowed = false;
                    if (!isInitialised && !isRequestingPermissions) {
                        ToastHelper.showToast(this, getString(2131886286), true);
                    }
                    if (isRequestingPermissions) {
                        showLocationDeniedDialog();
                    }
                }
            }
            requestLocationPermissions();
        } else if (requestCode == 8) {
            if (isPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateSunTimes();
                } else {
                    // Code 8: a denial clears isBackgroundLocationAllowed, so
                    // isLocationPermissionNeeded returns false and requestLocationPermissions
                    // moves to the location-mode setting or the next step.
                    isBackgroundLocationAllowed = false;
                    if (!isInitialised && !isRequestingPermissions) {
                        ToastHelper.showToast(this, getString(2131886283), true);
                    }
                    if (isRequestingPermissions) {
                        showLocationDeniedDialog();
                    }
                }
            }
            requestLocationPermissions();
        } else if (requestCode == 91) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Code 91 (precise location) and code 92 (background) both lead to
                // checkLocationAndBackground when granted, or to the settings dialog when denied.
                checkLocationAndBackground();
            } else {
                showSettingsPromptDialog(ConnectivityHelper.getLocationPermissionMessage(this, true));
            }
        } else if (requestCode == 92) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationAndBackground();
            } else {
                showSettingsPromptDialog(ConnectivityHelper.getLocationPermissionMessage(this, true));
            }
        } else if (requestCode == 90) {
            // Code 90 is not requested by any method here. If it is granted without fine location,
            // the precise-location rationale is offered.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!ConnectivityHelper.hasFineLocationPermission(this)) {
                    showLocationPermissionRationale();
                }
            } else {
                showLocationDeniedDialog();
            }
        } else if (requestCode == 15) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkNetworkStatus();
            } else {
                showGpsDialog();
            }
        } else if (requestCode == 14) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkNetworkStatus();
            } else {
                showPermissionDeniedDialog(FoboApplication.instance.getString(2131887142));
            }
        } else {
            Log.e("FoboActivity", "Unknown requestCode: " + requestCode);
        }
        // The base class is called last, after this screen has handled the code, so fragments
        // still get their results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("FoboActivity", "onResume: ");
        // Everything up to postPermissionCheck runs only for a logged-in user. onStart has already
        // sent a logged-out user to the login or mySpin screen.
        if (UserSession.isLoggedIn()) {
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
            if (locationReceiver == null) {
                locationReceiver = new LocationBroadcastReceiver();
                registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            }
            if (bluetoothReceiver == null) {
                bluetoothReceiver = new BluetoothBroadcastReceiver();
                registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            }
            updateOverlayService();
            // When a bike is pinned to the home-screen widget, every BikeWidgetProvider instance
            // is asked to redraw on each resume.
            if (!FoboApplication.instance.getStringPreference("WIDGET_BIKE_ID", "").equals("")) {
                int[] appWidgetIds = AppWidgetManager.getInstance(FoboApplication.instance.getApplicationContext())
                        .getAppWidgetIds(new ComponentName(FoboApplication.instance.getApplicationContext(),
                                BikeWidgetProvider.class));
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, getApplicationContext(),
                        BikeWidgetProvider.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                sendBroadcast(intent);
            }
            if (FoboApplication.instance.getBooleanPreference("WIDGET_BIKE_SELECTION", false)) {
                // The selection time is stored as a string of seconds. For a stored 1000 and a
                // current time of 1004 s, the gap is 4, which is within 5, so finishAffinity
                // closes this task's screens. Either way, both widget preferences are reset. A
                // non-numeric value would make parseLong throw.
                long selectionTime = Long.parseLong(FoboApplication.instance.getStringPreference("WIDGET_BIKE_SELECTION_TIME", "0"));
                if (selectionTime != 0L) {
                    if (new Date().getTime() / 1000L - selectionTime <= 5L) {
                        FoboApplication.instance.putBooleanPreference("WIDGET_BIKE_SELECTION", false);
                        FoboApplication.instance.putStringPreference("WIDGET_BIKE_SELECTION_TIME", String.valueOf(0));
                        finishAffinity();
                    } else {
                        FoboApplication.instance.putBooleanPreference("WIDGET_BIKE_SELECTION", false);
                        FoboApplication.instance.putStringPreference("WIDGET_BIKE_SELECTION_TIME", String.valueOf(0));
                    }
                } else {
                    FoboApplication.instance.putBooleanPreference("WIDGET_BIKE_SELECTION", false);
                    FoboApplication.instance.putStringPreference("WIDGET_BIKE_SELECTION_TIME", String.valueOf(0));
                }
            }
            if (BluetoothHelper.isBluetoothEnabled()) {
                NotificationHelper.cancelBluetoothNotification();
            }
            postPermissionCheck();
        }
        // Night mode changes only when it differs from NEW_DARK_MODE, since setDefaultNightMode
        // recreates the started activities. Other modes, such as follow-system, are left unchanged
        // when the preference is off.
        if (FoboApplication.instance.getBooleanPreference("NEW_DARK_MODE", false)) {
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO
                    || AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                || AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("FoboActivity", "onStart: ");
        // Registered on every start. Logged-out users are then redirected, to the mySpin warning
        // screen when a head unit is connected, or to a fresh login task otherwise.
        MySpinServerSDK.sharedInstance().registerApplication(getApplication());
        if (!UserSession.isLoggedIn()) {
            if (MySpinServerSDK.sharedInstance().isConnected()) {
                Intent i = new Intent(this, WarningActivityMySpin.class);
                Bundle bundle = new Bundle(4);
                bundle.putString("mySpin", getString(2131887208));
                bundle.putBoolean("isNeedSynced", false);
                bundle.putBoolean("isNeedInsalled", false);
                bundle.putString("bikeId", "");
                i.putExtras(bundle);
                startActivity(i);
                finish();
            } else {
                Intent i = new Intent(this, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
                finish();
            }
        }
        // The handler is created here whatever the login state, so onStop can clear it.
        handler = new Handler();
        refreshState();
    }

    @Override
    protected void onStop() {
        // Drops every pending callback and message when the screen stops. This relies on onStart
        // having created the handler.
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * Receives the TI download result and posts each outcome to the UI thread through its own
     * runnable. It keeps the activity and the version-named file for those runnables.
     */
    static class FirmwareDownloadCallback implements DocumentHelper.FirmwareCallback2 {

        final FoboBaseActivity activity;

        final String firmwareName;

        FirmwareDownloadCallback(FoboBaseActivity foboactivity, String s) {
            this.activity = foboactivity;
            this.firmwareName = s;
        }

        @Override
        public void onFailure(String msg) {
            // The failure message is dropped. Every failure ends in checkLatestMlx900Firmware.
            activity.runOnUiThread(new FirmwareErrorRunnable(this));
        }

        @Override
        public void onNoInternetConnection() {
            activity.runOnUiThread(new NoInternetRunnable(this));
        }

        @Override
        public void onSuccess() {
            activity.runOnUiThread(new FirmwareSuccessRunnable(this));
        }
    }

    /**
     * Any TI download failure skips ahead to the MLX 900 check.
     */
    static class FirmwareErrorRunnable implements Runnable {

        final FirmwareDownloadCallback callback;

        FirmwareErrorRunnable(FirmwareDownloadCallback callback) {
            this.callback = callback;
        }

        public void run() {
            Log.e("FoboActivity", "on error");
            callback.activity.checkLatestMlx900Firmware();
        }
    }

    static class FirmwareSuccessRunnable implements Runnable {

        final FirmwareDownloadCallback callback;

        FirmwareSuccessRunnable(FirmwareDownloadCallback callback) {
            this.callback = callback;
        }

        /**
         * The list gets "<firmwareName>.zip" only when that file exists. An empty list skips to
         * the MLX 900 check; otherwise unzipFirmware runs with isMlxFirmware false, and its
         * finally block also continues to MLX 900.
         */
        public void run() {
            Log.e("FoboActivity", "download firmware successful");
            ArrayList arraylist = new ArrayList();
            if ((new File(FoboApplication.instance.getExternalFilesDir(null), (new StringBuilder()).append(callback.firmwareName).append(".zip").toString())).exists()) {
                Log.e("FoboActivity", "cannot find the zip file");
                arraylist.add((new StringBuilder()).append(callback.firmwareName).append(".zip").toString());
            }
            if (arraylist.isEmpty()) {
                callback.activity.checkLatestMlx900Firmware();
                return;
            } else {
                callback.activity.unzipFirmware(arraylist, callback.firmwareName, false, false);
                return;
            }
        }
    }

    static class NoInternetRunnable implements Runnable {

        final FirmwareDownloadCallback callback;

        NoInternetRunnable(FirmwareDownloadCallback callback) {
            this.callback = callback;
        }

        /**
         * With no connection, the TI update is skipped and the chain still moves on to the MLX 900
         * check.
         */
        public void run() {
            Log.e("FoboActivity", "on No internet connection");
            callback.activity.checkLatestMlx900Firmware();
        }
    }

    /**
     * Same as FirmwareDownloadCallback, plus finishOnDone. On every failure path, true runs
     * checkLatestMlx1400Firmware and false only hides the loading indicator.
     */
    static class MlxFirmwareDownloadCallback implements DocumentHelper.FirmwareCallback2 {

        final FoboBaseActivity activity;

        final String firmwareName;

        /**
         * Holds is900 from startDownloadMlxFirmware.
         */
        final boolean finishOnDone;

        MlxFirmwareDownloadCallback(FoboBaseActivity foboactivity, String s, boolean flag) {
            this.activity = foboactivity;
            this.firmwareName = s;
            this.finishOnDone = flag;
        }

        @Override
        public void onFailure(String msg) {
            // Each outcome is moved to the UI thread before a runnable decides how the chain goes
            // on.
            activity.runOnUiThread(new MlxFirmwareErrorRunnable(this));
        }

        @Override
        public void onNoInternetConnection() {
            activity.runOnUiThread(new MlxNoInternetRunnable(this));
        }

        @Override
        public void onSuccess() {
            activity.runOnUiThread(new MlxFirmwareSuccessRunnable(this));
        }

    }

    static class MlxFirmwareErrorRunnable implements Runnable {

        final MlxFirmwareDownloadCallback callback;

        MlxFirmwareErrorRunnable(MlxFirmwareDownloadCallback someObject) {
            this.callback = someObject;
        }

        /**
         * A failed download does not update the stored version, so the next check tries again. MLX
         * 900 continues to the MLX 1400 check, and MLX 1400 ends the chain.
         */
        public void run() {
            Log.e("FoboActivity", "onError");
            if (callback.finishOnDone) {
                callback.activity.checkLatestMlx1400Firmware();
                return;
            } else {
                callback.activity.hideLoading();
                return;
            }
        }
    }

    static class MlxFirmwareSuccessRunnable implements Runnable {

        final MlxFirmwareDownloadCallback callback;

        MlxFirmwareSuccessRunnable(MlxFirmwareDownloadCallback someObject) {
            this.callback = someObject;
        }

        /**
         * Unzips only when "<firmwareName>.zip" exists. finishOnDone is passed as is900Firmware,
         * so unzipFirmware stores the version under the right chip and continues or ends the chain
         * to match.
         */
        public void run() {
            Log.e("FoboActivity", "startDownloadMlxFirmware success");
            ArrayList arraylist = new ArrayList();
            if ((new File(FoboApplication.instance.getExternalFilesDir(null), (new StringBuilder()).append(callback.firmwareName).append(".zip").toString())).exists()) {
                Log.e("FoboActivity", "cannot find the zip file");
                arraylist.add((new StringBuilder()).append(callback.firmwareName).append(".zip").toString());
            }
            if (arraylist.isEmpty()) {
                if (callback.finishOnDone) {
                    callback.activity.checkLatestMlx1400Firmware();
                    return;
                } else {
                    callback.activity.hideLoading();
                    return;
                }
            } else {
                callback.activity.unzipFirmware(arraylist, callback.firmwareName, true, callback.finishOnDone);
                return;
            }
        }
    }

    static class MlxNoInternetRunnable implements Runnable {

        final MlxFirmwareDownloadCallback callback;

        MlxNoInternetRunnable(MlxFirmwareDownloadCallback someObject) {
            this.callback = someObject;
        }

        /**
         * Works like the error runnable: without a connection, MLX 900 moves on to MLX 1400 and
         * MLX 1400 hides the loading dialog.
         */
        public void run() {
            Log.e("FoboActivity", "onNoInternetConnection");
            if (callback.finishOnDone) {
                callback.activity.checkLatestMlx1400Firmware();
                return;
            } else {
                callback.activity.hideLoading();
                return;
            }
        }
    }

    /**
     * Positive button of the plain advertisement dialog. It submits keepShopping true for the
     * stored advertisement id. runOnUiThread runs the task at once when called on the UI thread.
     */
    static class PositiveClickListener implements android.content.DialogInterface.OnClickListener {

        final FoboBaseActivity activity;

        final String advertisementId;

        PositiveClickListener(FoboBaseActivity someObject, String advId) {
            this.activity = someObject;
            this.advertisementId = advId;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            activity.runOnUiThread(new PositiveClickRunnable(this));
        }
    }

    static class PositiveClickRunnable implements Runnable {

        final PositiveClickListener listener;

        PositiveClickRunnable(PositiveClickListener someObject) {
            this.listener = someObject;
        }

        public void run() {
            // Either submit result continues to checkMigration, so the button choice does not
            // change the startup path.
            listener.activity.submitAdvertisementResponse(listener.advertisementId, true);
        }
    }

    /**
     * Negative button of the same dialog. It submits keepShopping false.
     */
    static class NegativeClickListener implements android.content.DialogInterface.OnClickListener {

        final FoboBaseActivity activity;

        final String advertisementId;

        NegativeClickListener(FoboBaseActivity someObject, String advId) {
            this.activity = someObject;
            this.advertisementId = advId;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            activity.runOnUiThread(new NegativeClickRunnable(this));
        }
    }

    static class NegativeClickRunnable implements Runnable {

        final NegativeClickListener listener;

        NegativeClickRunnable(NegativeClickListener someObject) {
            this.listener = someObject;
        }

        public void run() {
            listener.activity.submitAdvertisementResponse(listener.advertisementId, false);
        }
    }

    /**
     * Handles completion of the token task. All further work is moved onto the owning activity's UI
     * thread.
     */
    static class TokenListener implements OnCompleteListener<String> {

        final FoboBaseActivity activity;

        TokenListener(FoboBaseActivity foboActivity) {
            this.activity = foboActivity;
        }

        @Override
        public void onComplete(Task<String> task) {
            activity.runOnUiThread(new TokenFetchRunnable(this, task));
        }
    }

    /**
     * Runs on the UI thread and sends the token carried by the task through NotificationHelper.
     */
    static class TokenFetchRunnable implements Runnable {

        final TokenListener tokenListener;

        final Task<String> task;

        TokenFetchRunnable(TokenListener someObject, Task<String> someA) {
            this.tokenListener = someObject;
            this.task = someA;
        }

        public void run() {
            // Nothing is logged or sent unless task.isSuccessful() is true. A false result ends the chain without
            // any callback.
            if (!task.isSuccessful()) {
                return;
            }
            // The cast requires getResult() to return a String; any other type throws ClassCastException here.
            String token = (String)(task).getResult();
            Log.e("FoboActivity", "Messaging Token received");
            NotificationHelper.sendToken(
                token,
                new TokenSendCallback(this, token));
        }
    }

    /**
     * Keeps the token so the success path can store exactly the value the server accepted.
     */
    static class TokenSendCallback implements NotificationHelper.SendTokenCallback {

        final TokenFetchRunnable tokenFetchRunnable;

        final String token;

        TokenSendCallback(TokenFetchRunnable someObject, String messagingToken) {
            this.tokenFetchRunnable = someObject;
            this.token = messagingToken;
        }

        @Override
        public void onError() {
            // On error the stored token stays as it was, so the next syncNotificationToken sees a
            // mismatch and sends again.
            tokenFetchRunnable.tokenListener.activity.runOnUiThread(new TokenErrorRunnable(this));
        }

        @Override
        public void onSuccess() {
            tokenFetchRunnable.tokenListener.activity.runOnUiThread(new TokenSuccessRunnable(this));
        }
    }

    static class TokenSuccessRunnable implements Runnable {

        final TokenSendCallback sendCallback;

        TokenSuccessRunnable(TokenSendCallback tokensendcallback) {
            sendCallback = tokensendcallback;
        }

        /**
         * Saving only after the server accepts the token keeps NOTIFICATION_TOKEN in step with the
         * server's copy.
         */
        public void run() {
            sendCallback.tokenFetchRunnable.tokenListener.activity.saveNotificationToken(sendCallback.token);
        }
    }

    static class TokenErrorRunnable implements Runnable {

        final TokenSendCallback sendCallback;

        TokenErrorRunnable(TokenSendCallback tokensendcallback) {
            sendCallback = tokensendcallback;
        }

        /**
         * Only logs. Nothing is stored, so the next sync tries again.
         */
        public void run() {
            Log.e("FoboActivity", "send token onError");
        }
    }
}
