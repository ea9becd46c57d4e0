/*
 * Runs the permission setup screen. Each row shows whether one permission or system setting is in
 * place, and its button starts the request or opens the matching system screen. onCreate runs one
 * of two init passes. The first pass decides which optional rows apply on this device and stores
 * SHOW_* preferences; later passes and every onResume read those preferences back. Results come
 * back through onRequestPermissionsResult or onActivityResult, which update a per-row boolean and
 * its button, and refreshContinueButton then recomputes the continue label. Back and continue both
 * lead to showMissingPermissionsDialog, which lists what is still missing and then opens the main
 * screen or closes; while MySpinServerSDK reports a connection, most row actions open
 * WarningActivityMySpin and finish instead.
 */
package my.com.valletra.fobobike2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.bosch.myspin.serversdk.MySpinServerSDK;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.color.MaterialColors;

import app.dialogs.ConfirmDialog;
import app.dialogs.MessageDialog;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.ConnectivityHelper;
import app.document.CrashLogReporter;

public class PermissionSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each row layout is shown or hidden by the init passes. refreshButtonStates leaves visibility
     * alone, except that it can show the storage row again.
     */
    private RelativeLayout storageLayout, notificationLayout, bluetoothLayout, locationLayout, crashAnalyticLayout, cameraLayout, batteryLayout
            , alarmLayout, wifiScanLayout;
    /**
     * Bound to R.id.version but used as the screen's description text, which switches between two
     * strings at Android 12.
     */
    private TextView descriptionText;
    private AppCompatButton storageButton, notificationButton, bluetoothButton, locationButton, crashAnalyticButton, cameraButton, batteryButton
            , alarmButton, wifiScanButton, continueButton;
    /**
     * Created in onCreate before either init pass runs; isNotificationEnabled and
     * onNotificationClick also accept null here and then skip the enabled check.
     */
    private NotificationManagerCompat notificationManagerCompat;
    /**
     * Holds the only dialog this screen tracks. Opening a confirm or message dialog first
     * dismisses whatever is stored here, so at most one of them is shown.
     */
    private DialogFragment currentDialog;

    /**
     * These codes tie each request to its handler. onRequestPermissionsResult dispatches on the
     * storage, bluetooth scan and connect, location, background location, camera and notification
     * codes, and onActivityResult acts only on the battery code. The Wi-Fi scan, location settings
     * and notification settings screens are opened with their codes, but their outcome is picked
     * up by the refresh in onResume.
     */
    private final int storageRequestCode = 2;
    private final int locationRequestCode = 1;
    private final int requestCode5 = 5;
    private final int alarmRequestCode = 9;
    private final int wifiScanRequestCode = 6;
    private final int bluetoothScanRequestCode = 3;
    private final int bluetoothConnectRequestCode = 4;
    private final int backgroundLocationRequestCode = 8;
    private final int locationSettingsRequestCode = 10;
    private final int notificationSettingsRequestCode = 11;
    private final int batterySettingsRequestCode = 12;
    private final int requestCode13 = 13;
    private final int requestCode14 = 14;
    private final int cameraRequestCode = 15;
    private final int requestCode16 = 16;
    private final int notificationPermissionRequestCode = 40;
    private final int requestCode45 = 45;
    private final int requestCode90 = 90;
    private final int requestCode91 = 91;
    private final int requestCode92 = 92;
    private final int requestCode93 = 93;
    private boolean statusFlag = false;
    private boolean stateFlag = false;
    /**
     * Read from the launching intent's "isFirstTime" extra, and false when the extras are absent.
     * It controls the crash analytics row, the continue label and whether leaving goes to
     * FoboMainActivity.
     */
    private boolean isFirstTime = false;
    /**
     * Set at the end of either init pass; onResume skips refreshButtonStates until the views and
     * SHOW_* preferences have been set up.
     */
    private boolean isInitialized = false;

    /**
     * Cached per-row results read by refreshContinueButton and showMissingPermissionsDialog. The
     * init passes and refreshButtonStates reload them from the system, and the result handlers set
     * them after each request.
     */
    private boolean isNotificationGranted = false, isBluetoothGranted = false
            , isLocationGranted = false, isCameraGranted = false, isBatteryGranted = false
            , isWifiScanGranted = false, isStorageGranted = false, isCrashAnalyticGranted = false
            , isAlarmGranted = false;

    /**
     * Builds the base context from a copy of the current configuration, so layouts and text ignore
     * the user's display-size and font-size settings.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (newBase != null) {

            Configuration override = new Configuration(newBase.getResources().getConfiguration());

            int deviceDensity = newBase.getResources().getDisplayMetrics().densityDpi;

            // Pins density to DENSITY_DEVICE_STABLE when it differs; with font scale forced to
            // 1.0, a 1.3 system font scale still renders text at nominal size.
            if (deviceDensity != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                override.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            }

            override.fontScale = 1.0f;

            Context context = newBase.createConfigurationContext(override);

            super.attachBaseContext(context);
        }else{
            // With no context to copy a configuration from, the context is attached as given.
            super.attachBaseContext(newBase);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.e("PermissionSettingActivity", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Only the battery optimisation screen is acted on, and only for RESULT_OK; any other
        // result or request code falls through to super, and onResume's refresh reloads the state.
        if (requestCode == batterySettingsRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (isBatteryUnrestricted()) {
                    setButtonState(batteryButton, false);
                    isBatteryGranted = true;
                    refreshContinueButton();
                } else {
                    Log.e("PermissionSettingActivity", "onActivityResult: if battery still returns false so delay before update");
                    // PowerManager can still report the old state right after the settings screen
                    // returns, so one recheck runs after 1000 ms; if it is still restricted, the
                    // row stays active until the next refresh.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isBatteryUnrestricted()) {
                                setButtonState(batteryButton, false);
                                isBatteryGranted = true;
                                refreshContinueButton();
                            }
                        }
                    }, 1000L);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back does not finish directly; it goes through the same missing-permission check as the
     * continue button, and that dialog decides whether to leave.
     */
    @Override
    public void onBackPressed() {
        showMissingPermissionsDialog();
    }

    @Override
    public void onClick(View view) {
        // Each row button routes to its own request flow; the bluetooth and location rows go
        // through their stepwise checkers, and continue shares the back-press path.
        switch (view.getId()) {
            case R.id.storage:
                onStorageClick();
                break;
            case R.id.notification:
                onNotificationClick();
                break;
            case R.id.bluetooth:
                grantBluetoothPermissionChecking();
                break;
            case R.id.location:
                onLocationClick();
                break;
            case R.id.crashAnalytic:
                showCrashAnalyticsDialog();
                break;
            case R.id.camera:
                requestCameraPermission();
                break;
            case R.id.battery:
                grantBatteryUnrestricted();
                break;
            case R.id.alarm:
                grantAlarmPermission();
                break;
            case R.id.wifiScan:
                grantWifiScanPermission();
                break;
            case R.id.buttonContinue:
                showMissingPermissionsDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Must run before setContentView so the inflated views and the R.attr.color lookup in onCreate
     * use the chosen theme.
     */
    private void applyThemeFromPreferences() {
        int themeId = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);

        // THEME_COLOUR_ID 2 selects Theme_square_square and 1 selects Theme_square_8; 0 falls
        // through to the default, so any other stored value also gets Theme_square_20.
        switch (themeId) {
            case 2:

                setTheme(R.style.Theme_square_square);
                break;
            case 1:

                setTheme(R.style.Theme_square_8);
                break;
            case 0:

            default:

                setTheme(R.style.Theme_square_20);
                break;
        }

        // Night mode changes only from the opposite mode or from unspecified. For example, with
        // NEW_DARK_MODE true and the default at MODE_NIGHT_FOLLOW_SYSTEM, nothing is changed.
        if (FoboApplication.instance.getBooleanPreference("NEW_DARK_MODE", false)) {
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO
                    || AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else {
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                    || AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing makes the system bars overlap the content, which is why
        // applyWindowInsets pads the scroll view below.
        EdgeToEdge.enable(this);

        applyThemeFromPreferences();

        setContentView(R.layout.activity_permission_setting);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e("PermissionSettingActivity", "bundle is null");
        } else {
            // getBoolean returns false when the key is missing, so an intent without this extra is
            // treated as a later visit.
            isFirstTime = extras.getBoolean("isFirstTime");
        }

        View rootView = findViewById(R.id.scrollView);
        TypedValue typedValue = new TypedValue();
        // The background comes from the theme's R.attr.color, resolved after
        // applyThemeFromPreferences has set the theme.
        getTheme().resolveAttribute(R.attr.color, typedValue, true);
        rootView.setBackgroundColor(typedValue.data);

        // Passing false asks for light status-bar icons, which suits the dark background drawn
        // behind the bar.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> applyWindowInsets(v, insets));

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The action bar title is cleared so that only the custom title view inside the toolbar
        // shows the screen name.
        setSupportActionBar(toolbar);

        TextView toolbarTitle = toolbar.findViewById(R.id.title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        toolbarTitle.setText(getString(R.string.permission_setting));

        storageLayout = findViewById(R.id.storageLayout);
        notificationLayout = findViewById(R.id.notificationLayout);
        bluetoothLayout = findViewById(R.id.bluetoothLayout);
        locationLayout = findViewById(R.id.locationLayout);
        crashAnalyticLayout = findViewById(R.id.crashAnalyticLayout);
        cameraLayout = findViewById(R.id.cameraLayout);
        batteryLayout = findViewById(R.id.batteryLayout);
        alarmLayout = findViewById(R.id.alarmLayout);
        wifiScanLayout = findViewById(R.id.wifiScanLayout);

        descriptionText = findViewById(R.id.version);

        storageButton = findViewById(R.id.storage);
        notificationButton = findViewById(R.id.notification);
        bluetoothButton = findViewById(R.id.bluetooth);
        locationButton = findViewById(R.id.location);
        crashAnalyticButton = findViewById(R.id.crashAnalytic);
        cameraButton = findViewById(R.id.camera);
        batteryButton = findViewById(R.id.battery);
        alarmButton = findViewById(R.id.alarm);
        wifiScanButton = findViewById(R.id.wifiScan);
        continueButton = findViewById(R.id.buttonContinue);

        storageButton.setOnClickListener(this);
        notificationButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        crashAnalyticButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        batteryButton.setOnClickListener(this);
        alarmButton.setOnClickListener(this);
        wifiScanButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);

        // Must be set before the init pass below, because isNotificationEnabled reads it to check
        // whether notifications are enabled.
        notificationManagerCompat = NotificationManagerCompat.from(this);

        // The first-time pass runs when the caller asks for it or when
        // INIT_PERMISSION_SETTING_DONE has never been stored. For example, a first launch without
        // the extra still takes the else branch, marks the preference and computes the SHOW_*
        // flags.
        if (!isFirstTime && FoboApplication.instance.getBooleanPreference("INIT_PERMISSION_SETTING_DONE",
                false)) {
            initButtonStates();
        } else {
            FoboApplication.instance.putBooleanPreference("INIT_PERMISSION_SETTING_DONE", true);
            initFirstButtonStates();
        }
    }

    /**
     * An empty grantResults array is treated the same as a denial in every branch. A denial opens
     * a dialog pointing to the app or notification settings, because the system may not show the
     * request again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        Log.e("PermissionSettingActivity", "onRequestPermissionsResult: requestCode = " + requestCode + ", grantResults length = " + grantResults.length);

        if (grantResults.length > 0) {
            Log.e("PermissionSettingActivity", "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);
        }

        //Checks whether it is allowed access to the SD card
        if (requestCode == storageRequestCode) {

            // isPermissionSupported always returns true, so this and the matching checks below
            // never block handling.
            if (isPermissionSupported()) {
                //Checking the size of result array
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Updating buttons on screen
                    setButtonState(storageButton, false);
                    isStorageGranted = true;
                    refreshContinueButton();
                } else {
                    isStorageGranted = false;
                    // Only Android 10 and below or 13 and later get a dialog; on 11 and 12 no
                    // storage request is made and a denial passes silently.
                    if (isUpToAndroid10()) {
                        showAppSettingsDialog(getString(R.string.requesting_permission), String.format(getString(R.string.not_available_to_change_the_setting), getString(R.string.storage_permission)));
                    } else if (isAndroid13OrLater()) {
                        showAppSettingsDialog(getString(R.string.requesting_permission), String.format(getString(R.string.not_available_to_change_the_setting), getString(R.string.media_permission)));
                    }
                }
            }
        } else if (requestCode == bluetoothScanRequestCode) {
            if (isPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted bluetooth step goes back into grantBluetoothPermissionChecking,
                    // which then asks for the next missing one. For example, scan granted while
                    // connect is missing leads straight to the connect request.
                    grantBluetoothPermissionChecking();
                } else {
                    isBluetoothGranted = false;
                    showAppSettingsDialog(getString(R.string.requesting_bluetooth_permission), String.format(getString(R.string.not_available_to_change_the_setting), getString(R.string.bluetooth_permission_setting)));
                }
            }
        } else if (requestCode == bluetoothConnectRequestCode) {
            if (isPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    grantBluetoothPermissionChecking();
                } else {
                    isBluetoothGranted = false;
                    showAppSettingsDialog(getString(R.string.requesting_bluetooth_permission), String.format(getString(R.string.not_available_to_change_the_setting), getString(R.string.bluetooth_permission_setting)));
                }
            }
        } else if (requestCode == locationRequestCode) {
            if (isPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Returning to grantLocationPermissionChecking chains the steps. After fine
                    // location is granted, it asks for background location if that is missing,
                    // then checks the location mode.
                    grantLocationPermissionChecking();
                } else {
                    if (isAndroid12OrLater()) {
                        showAppSettingsDialog(getString(R.string.location_access), getString(R.string.location_note2));
                    } else {
                        showAppSettingsDialog(getString(R.string.location_access), getString(R.string.location_note));
                    }
                }
            }
        } else if (requestCode == backgroundLocationRequestCode) {
            if (isPermissionSupported()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    grantLocationPermissionChecking();
                } else {
                    if (isAndroid12OrLater()) {
                        showAppSettingsDialog(getString(R.string.location_access), getString(R.string.location_note2));
                    } else {
                        showAppSettingsDialog(getString(R.string.location_access), getString(R.string.location_note));
                    }
                }
            }
        } else if (requestCode == cameraRequestCode) {
            // Camera has no version variants, so it is handled without the isPermissionSupported
            // guard.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setButtonState(cameraButton, false);
                isCameraGranted = true;
                refreshContinueButton();
            } else {
                isCameraGranted = false;
                showAppSettingsDialog(getString(R.string.camera_access), String.format(getString(R.string.not_available_to_change_the_setting), getString(R.string.camera_permission)));
            }
        } else if (requestCode == notificationPermissionRequestCode) {
            if (isPermissionSupported()) {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setButtonState(notificationButton, false);
                    isNotificationGranted = true;
                    refreshContinueButton();
                } else {
                    isNotificationGranted = false;
                    // Notification denial uses the notification-settings dialog instead of the
                    // app-details one, so the user lands directly on this app's notification
                    // switches.
                    showNotificationSettingsDialog(getString(R.string.notification_access), String.format(getString(R.string.not_available_to_change_the_setting), getString(R.string.notification_permission)));
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, including after system settings pages, so changes
        // made outside the app show up in the buttons and flags.
        if (isInitialized) {
            refreshButtonStates();
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start; a device without Bluetooth LE gets a single-button warning whose
        // confirm dismisses it and closes the screen.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showMessageDialog(PermissionSettingActivity.this, getString(R.string.warning), getString(R.string.require_gps_info), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissConfirmDialog();
                    PermissionSettingActivity.this.finish();
                }
            });
        }
    }

    /**
     * Pads left, top and right by the system bar and cutout insets, but keeps the view's own
     * bottom padding. Returning CONSUMED stops the insets from reaching child views.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, view.getPaddingBottom());
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Used on later visits. Bluetooth, battery and Wi-Fi scan rows appear only if the first pass
     * stored their SHOW_* flag, and alarm and storage visibility is recomputed from the SDK level
     * and written back.
     */
    private void initButtonStates() {
        Log.e("PermissionSettingActivity", "initButtonStates: ");
        if (isNotificationEnabled()) {
            Log.e("PermissionSettingActivity", "initButtonStates: notification true");
            notificationLayout.setVisibility(View.VISIBLE);
            setButtonState(notificationButton, false);
            isNotificationGranted = true;
        } else {
            Log.e("PermissionSettingActivity", "initButtonStates: notification false");
            notificationLayout.setVisibility(View.VISIBLE);
            setButtonState(notificationButton, true);
            isNotificationGranted = false;
        }

        // The false branch leaves isBluetoothGranted at its initial false value, so the continue
        // label and missing list still count bluetooth as missing.
        if (FoboApplication.instance.getBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false)) {
            if (isBluetoothGranted()) {
                Log.e("PermissionSettingActivity", "initButtonStates: isBluetoothGranted true");
                bluetoothLayout.setVisibility(View.VISIBLE);
                setButtonState(bluetoothButton, false);
                isBluetoothGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "initButtonStates: isBluetoothGranted false");
                bluetoothLayout.setVisibility(View.VISIBLE);
                setButtonState(bluetoothButton, true);
            }
        } else {
            bluetoothLayout.setVisibility(View.GONE);
        }

        //Access to location button
        if (isLocationGranted()) {
            Log.e("PermissionSettingActivity", "initButtonStates: isLocationGranted true");
            locationLayout.setVisibility(View.VISIBLE);
            setButtonState(locationButton, false);
            isLocationGranted = true;
        } else {
            Log.e("PermissionSettingActivity", "initButtonStates: isLocationGranted false");
            locationLayout.setVisibility(View.VISIBLE);
            setButtonState(locationButton, true);
            isLocationGranted = false;
        }

        if (isAndroid12OrLater()) {
            descriptionText.setText(getString(R.string.permission_description2));
        } else {
            descriptionText.setText(getString(R.string.permission_description));
        }

        if (isCameraGranted()) {
            Log.e("PermissionSettingActivity", "initButtonStates: isCameraPermission true");
            cameraLayout.setVisibility(View.VISIBLE);
            setButtonState(cameraButton, false);
            isCameraGranted = true;
        } else {
            Log.e("PermissionSettingActivity", "initButtonStates: isCameraPermission false");
            cameraLayout.setVisibility(View.VISIBLE);
            setButtonState(cameraButton, true);
            isCameraGranted = false;
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_BATTERY_PERMISSION", false)) {
            if (isBatteryUnrestricted()) {
                Log.e("PermissionSettingActivity", "initButtonStates: isBatteryUnresticted true");
                batteryLayout.setVisibility(View.VISIBLE);
                setButtonState(batteryButton, false);
                isBatteryGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "initButtonStates: isBatteryUnresticted false");
                batteryLayout.setVisibility(View.VISIBLE);
                setButtonState(batteryButton, true);
                isBatteryGranted = false;
            }
        } else {
            batteryLayout.setVisibility(View.GONE);
        }

        // Only Android 12 and later show the alarm row, and the SHOW_ALARM_PERMISSION flag is
        // rewritten to match so refreshButtonStates and the missing list agree with what is shown.
        if (isAndroid12OrLater()) {
            if (isAlarmGrantedCheck()) {
                Log.e("PermissionSettingActivity", "initButtonStates: isAlarmGranted true");
                alarmLayout.setVisibility(View.VISIBLE);
                setButtonState(alarmButton, false);
                FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", true);
                isAlarmGranted  = true;
            } else {
                Log.e("PermissionSettingActivity", "initButtonStates: isAlarmGranted false");
                alarmLayout.setVisibility(View.VISIBLE);
                setButtonState(alarmButton, true);
                FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", true);
                isAlarmGranted  = false;
            }
        } else {
            alarmLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", false);
        }

        // The flag is true only if the first pass found Wi-Fi scanning off; otherwise the row
        // never returns on later visits.
        if (FoboApplication.instance.getBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", false)) {
            if (isWifiScanEnabled(this)) {
                Log.e("PermissionSettingActivity", "initButtonStates: isImproveAccuracyWiFi true");
                wifiScanLayout.setVisibility(View.VISIBLE);
                setButtonState(wifiScanButton, false);
                isWifiScanGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "initButtonStates: isImproveAccuracyWiFi false");
                wifiScanLayout.setVisibility(View.VISIBLE);
                setButtonState(wifiScanButton, true);
                isWifiScanGranted = false;
            }
        } else {
            wifiScanLayout.setVisibility(View.GONE);
        }

        // Storage applies on Android 10 and below or 13 and later. On 11 and 12 the row is hidden
        // and the flag is stored false, so the missing list skips it.
        if( isUpToAndroid10() || isAndroid13OrLater() ) {
            if (isStorageGranted()) {
                Log.e("PermissionSettingActivity", "initButtonStates: isStorageGranted true");
                storageLayout.setVisibility(View.VISIBLE);
                setButtonState(storageButton, false);
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", true);
                isStorageGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "initButtonStates: isStorageGranted false");
                storageLayout.setVisibility(View.VISIBLE);
                setButtonState(storageButton, true);
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", true);
                isStorageGranted = false;
            }
        } else {
            storageLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", false);
        }

        // Crash analytics is only asked during the first-time flow, so later visits hide the row
        // and refreshContinueButton ignores it.
        crashAnalyticLayout.setVisibility(View.GONE);
        refreshContinueButton();

        isInitialized = true;
    }

    /**
     * Decides which optional rows exist on this device and stores the SHOW_* preferences that
     * initButtonStates, refreshButtonStates, refreshContinueButton and
     * showMissingPermissionsDialog rely on afterwards.
     */
    private void initFirstButtonStates() {
        Log.e("PermissionSettingActivity", "initButtonStates: ");
        if (isNotificationEnabled()) {
            Log.e("PermissionSettingActivity", "initFirstButtonStates: notification true");
            notificationLayout.setVisibility(View.VISIBLE);
            setButtonState(notificationButton, false);
            isNotificationGranted = true;
        } else {
            Log.e("PermissionSettingActivity", "initFirstButtonStates: notification false");
            notificationLayout.setVisibility(View.VISIBLE);
            setButtonState(notificationButton, true);
            isNotificationGranted = false;
        }

        // Bluetooth scan and connect are separate runtime permissions only from Android 12, so the
        // row and its flag exist only there.
        if (isAndroid12OrLater()) {
            FoboApplication.instance.putBooleanPreference("SHOW_BLUETOOTH_PERMISSION", true);
            if (isBluetoothGranted()) {
                Log.e("PermissionSettingActivity", "initFirstButtonStates: isBluetoothGranted true");
                bluetoothLayout.setVisibility(View.VISIBLE);
                setButtonState(bluetoothButton, false);
                isBluetoothGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "initFirstButtonStates: isBluetoothGranted false");
                bluetoothLayout.setVisibility(View.VISIBLE);
                setButtonState(bluetoothButton, true);
            }
        } else {
            bluetoothLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false);
        }

        //Access to location button
        if (isLocationGranted()) {
            Log.e("PermissionSettingActivity", "initFirstButtonStates: isLocationGranted true");
            locationLayout.setVisibility(View.VISIBLE);
            setButtonState(locationButton, false);
            isLocationGranted = true;
        } else {
            Log.e("PermissionSettingActivity", "initFirstButtonStates: isLocationGranted false");
            locationLayout.setVisibility(View.VISIBLE);
            setButtonState(locationButton, true);
            isLocationGranted = false;
        }

        if (isAndroid12OrLater()) {
            descriptionText.setText(getString(R.string.permission_description2));
        } else {
            descriptionText.setText(getString(R.string.permission_description));
        }

        if (isCameraGranted()) {
            Log.e("PermissionSettingActivity", "initFirstButtonStates: isCameraPermission true");
            cameraLayout.setVisibility(View.VISIBLE);
            setButtonState(cameraButton, false);
            isCameraGranted = true;
        } else {
            Log.e("PermissionSettingActivity", "initFirstButtonStates: isCameraPermission false");
            cameraLayout.setVisibility(View.VISIBLE);
            setButtonState(cameraButton, true);
            isCameraGranted = false;
        }

        // The battery row is always offered in the first pass, so on later visits it stays visible
        // whatever the device.
        FoboApplication.instance.putBooleanPreference("SHOW_BATTERY_PERMISSION", true);
        if (isBatteryUnrestricted()) {
            Log.e("PermissionSettingActivity", "initFirstButtonStates: isBatteryUnresticted true");
            batteryLayout.setVisibility(View.VISIBLE);
            setButtonState(batteryButton, false);
            isBatteryGranted = true;
        } else {
            Log.e("PermissionSettingActivity", "initFirstButtonStates: isBatteryUnresticted false");
            batteryLayout.setVisibility(View.VISIBLE);
            setButtonState(batteryButton, true);
            isBatteryGranted = false;
        }

        if (isUpToAndroid10()) {
            if (isStorageGranted()) {
                Log.e("PermissionSettingActivity", "initFirstButtonStates: isStorageGranted true");
                storageLayout.setVisibility(View.VISIBLE);
                setButtonState(storageButton, false);
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", true);
                isStorageGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "initFirstButtonStates: isStorageGranted false");
                storageLayout.setVisibility(View.VISIBLE);
                setButtonState(storageButton, true);
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", true);
                isStorageGranted = false;
            }
        } else if( isAndroid13OrLater() ) {
            if (isStorageGranted()) {
                Log.e("PermissionSettingActivity", "initFirstButtonStates: isStorageGranted true");
                storageLayout.setVisibility(View.VISIBLE);
                setButtonState(storageButton, false);
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", true);
                isStorageGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "initFirstButtonStates: isStorageGranted false");
                storageLayout.setVisibility(View.VISIBLE);
                setButtonState(storageButton, true);
                FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", true);
                isStorageGranted = false;
            }
        } else {
            // On Android 11 and 12 storage is treated as granted without a request, which keeps it
            // from holding back the first-time continue label.
            storageLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_STORAGE_PERMISSION", false);
            isStorageGranted = true;
        }

        if (isAndroid12OrLater()) {
            if (isAlarmGrantedCheck()) {
                Log.e("PermissionSettingActivity", "initFirstButtonStates: isAlarmGranted true");
                alarmLayout.setVisibility(View.VISIBLE);
                setButtonState(alarmButton, false);
                FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", true);
                isAlarmGranted  = true;
            } else {
                Log.e("PermissionSettingActivity", "initFirstButtonStates: isAlarmGranted false");
                alarmLayout.setVisibility(View.VISIBLE);
                setButtonState(alarmButton, true);
                FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", true);
                isAlarmGranted  = false;
            }
        } else {
            alarmLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_ALARM_PERMISSION", false);
            // Below Android 12 the alarm item counts as granted, because there is no exact-alarm
            // switch to ask for.
            isAlarmGranted  = true;
        }

        // The Wi-Fi scan row appears only while background scanning is off (airplane mode counts
        // as on). Its flag is saved either way, so a device that already allows scanning never
        // shows this row again.
        if (isWifiScanEnabled(this)) {
            Log.e("PermissionSettingActivity", "initFirstButtonStates: isImproveAccuracyWiFi true");
            wifiScanLayout.setVisibility(View.GONE);
            FoboApplication.instance.putBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", false);
        } else {
            Log.e("PermissionSettingActivity", "initFirstButtonStates: isImproveAccuracyWiFi false");
            wifiScanLayout.setVisibility(View.VISIBLE);
            FoboApplication.instance.putBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", true);
        }

        if( isFirstTime ) {
            crashAnalyticLayout.setVisibility(View.VISIBLE);

            // The button reflects an earlier crash analytics answer stored in CRASH_ANALYTIC; only
            // a stored true counts as answered here.
            if (FoboApplication.instance.getBooleanPreference("CRASH_ANALYTIC", false)) {
                setButtonState(crashAnalyticButton, false);
                isCrashAnalyticGranted = true;
            } else {
                setButtonState(crashAnalyticButton, true);
                isCrashAnalyticGranted = false;
            }
        } else {
            crashAnalyticLayout.setVisibility(View.GONE);
        }

        refreshContinueButton();

        isInitialized = true;
    }

    /**
     * Active means something is still missing: enabled, active drawable and the deny label.
     * Inactive disables the button, so a granted row cannot be tapped again until a refresh finds
     * it missing. Text colours fall back to black when the theme lacks the attributes.
     */
    private void setButtonState(AppCompatButton button, boolean active) {
        if (button != null) {
            if (active) {
                button.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_button_active));
                button.setTextColor(MaterialColors.getColor(this, R.attr.colorButtonTextActive, Color.BLACK));
                button.setEnabled(true);
                button.setText(getString(R.string.deny));
            } else {
                button.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_button_inactive));
                button.setTextColor(MaterialColors.getColor(this, R.attr.colorButtonTextInactive, Color.BLACK));
                button.setEnabled(false);
                button.setText(getString(R.string.allow));
            }
        }
    }

    /**
     * Only changes the label. The continue click always goes to showMissingPermissionsDialog,
     * whatever the label says.
     */
    private void refreshContinueButton() {

        if (continueButton != null) {

            // In the first-time flow, every listed item must be true to show the finish label. For
            // example, on Android 12 with everything granted except battery
            // (SHOW_BATTERY_PERMISSION true), canContinue ends false and the allow-all label
            // stays. Alarm and Wi-Fi scan are not part of this check.
            if (isFirstTime) {
                boolean canContinue = isNotificationGranted;

                if (FoboApplication.instance.getBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false)) {
                    canContinue = canContinue && isBluetoothGranted;
                }

                canContinue = canContinue && isLocationGranted && isCameraGranted;

                if (FoboApplication.instance.getBooleanPreference("SHOW_BATTERY_PERMISSION", false)) {
                    canContinue = canContinue && isBatteryGranted;
                }

                if (FoboApplication.instance.getBooleanPreference("SHOW_STORAGE_PERMISSION", false)) {
                    canContinue = canContinue && isStorageGranted;
                }

                // isCrashAnalyticGranted means the question was answered, since both answers in
                // showCrashAnalyticsDialog set it to true.
                canContinue = canContinue && isCrashAnalyticGranted;

                if (canContinue) {
                    continueButton.setText(getString(R.string.finish));
                } else {
                    continueButton.setText(getString(R.string.allow_all));
                }
            } else {
                continueButton.setText(getString(R.string.update));
            }
        }

    }

    /**
     * POST_NOTIFICATIONS is sent with code 40, which onRequestPermissionsResult matches to update
     * the notification row.
     */
    private void requestNotificationPermission() {
        Log.e("PermissionSettingActivity", "grantNotificationPermission: ");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, notificationPermissionRequestCode);
    }

    /**
     * True up to API 29, the range where WRITE_EXTERNAL_STORAGE controls storage access.
     */
    private static boolean isUpToAndroid10() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
    }

    /**
     * True from API 33, where storage access is checked and requested through READ_MEDIA_IMAGES.
     */
    private static boolean isAndroid13OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    private boolean isNotificationSupported() {
        return ConnectivityHelper.hasNotificationPermission(this);
    }

    /**
     * True from API 31; it switches the bluetooth row, the alarm row and the location and
     * description texts.
     */
    private static boolean isAndroid12OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * SDK above P means API 29 and later; isLocationModeOff skips the mode check from there on.
     */
    private static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    /**
     * Two checks: the permission through ConnectivityHelper, then notificationManagerCompat.areNotificationsEnabled(). A
     * null manager skips the second check.
     */
    private boolean isNotificationEnabled() {
        if (!isNotificationSupported()) {
            Log.e("PermissionSettingActivity", "isNotificationGranted: false");
            return false;
        } else {
            if (notificationManagerCompat != null && !notificationManagerCompat.areNotificationsEnabled()) {
                Log.e("PermissionSettingActivity", "isNotificationGranted: notificationManagerCompat false");
                return false;
            }
        }

        Log.e("PermissionSettingActivity", "isNotificationGranted: true");
        return true;
    }

    private boolean isBluetoothScanMissing() {
        return !ConnectivityHelper.hasBluetoothScanPermission(this);
    }

    private boolean isBluetoothConnectMissing() {
        return !ConnectivityHelper.hasBluetoothConnectPermission(this);
    }

    /**
     * Scan is checked before connect, the same order grantBluetoothPermissionChecking uses to
     * request them, and both must be present.
     */
    private boolean isBluetoothGranted() {
        if (isBluetoothScanMissing()) {
            Log.e("PermissionSettingActivity", "isBluetoothGranted: isBluetoothScan false");
            return false;
        } else {
            if (isBluetoothConnectMissing()) {
                Log.e("PermissionSettingActivity", "isBluetoothGranted: isBluetoothConnect false");
                return false;
            }
        }

        return true;
    }

    private boolean isFineLocationMissing() {
        return !ConnectivityHelper.hasFineLocationPermission(this);
    }

    // True when fine location is granted but background location is not
    private boolean isBackgroundLocationGranted() {
        return ConnectivityHelper.hasFineLocationPermission(this)
                && !ConnectivityHelper.hasBackgroundLocationPermission(this);
    }

    /**
     * The mode check applies only below Android 10 and only until openBackgroundLocationSettings
     * has stored BACKGROUND_LOCATION_PERMISSION; after that it always reports the mode as on.
     */
    private boolean isLocationModeOff(final Context context) {
        if (ConnectivityHelper.hasFineLocationPermission(this)) {
            if (!isAndroid10OrLater() && !FoboApplication.instance.getBooleanPreference("BACKGROUND_LOCATION_PERMISSION", false)) {
                int locationMode;

                // A missing LOCATION_MODE setting is read as high accuracy, so it never blocks the
                // location row.
                try {
                    locationMode = Settings.Secure.getInt(context.getContentResolver(),
                            Settings.Secure.LOCATION_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                }

                // Any mode other than high accuracy, such as battery saving or device only, counts
                // as off and leads to the location settings prompt.
                if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Location counts as granted only when fine location is held, background location is not
     * missing, and the mode check passes. The same three checks drive
     * grantLocationPermissionChecking and onLocationClick.
     */
    private boolean isLocationGranted() {
        Log.e("PermissionSettingActivity", "isLocationGranted: ");
        if (isFineLocationMissing()) {
            Log.e("PermissionSettingActivity", "isFineLocationPermission: false");
            return false;
        } else {
            if (isBackgroundLocationGranted()) {
                Log.e("PermissionSettingActivity", "isBackgroundLocation: false");
                return false;
            } else {
                if (isLocationModeOff(FoboApplication.instance)) {
                    Log.e("PermissionSettingActivity", "isLocationMode: false");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Asks PowerManager whether the app is exempt from battery optimisation.
     */
    private boolean isBatteryUnrestricted() {
        try {
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return powerManager.isIgnoringBatteryOptimizations(packageName);
        } catch (Exception e) {
            // Any failure is reported through CrashLogReporter with no-op callbacks, and the row
            // is then treated as restricted.
            CrashLogReporter.sendCrashReport(PermissionSettingActivity.this, "PermissionSettingActivity", "isBatteryUnresticted", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                @Override
                public void onNotAllowToSendInternalCrashLog() {
                }

                @Override
                public void onNoInternetConnection() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
            return false;
        }
    }

    private boolean isAlarmGrantedCheck() {
        if (!ConnectivityHelper.canScheduleExactAlarms(this)) {
            Log.e("PermissionSettingActivity", "isAlarmGranted: false");
            return false;
        }

        Log.e("PermissionSettingActivity", "isAlarmGranted: true");
        return true;
    }

    /**
     * Uses the application context's WifiManager to read whether scanning stays available with
     * Wi-Fi off. Airplane mode short-circuits to true, so the row is not flagged while it is on.
     */
    private boolean isWifiScanEnabled(Context context) {
        if (!isAirplaneModeOn(context)) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isScanAlwaysAvailable()) {
                //WiFi scanning is enabled
                return true;
            }
            //WiFi scanning is disabled
            return false;
        }
        // Airplane mode is turned on.
        return true;
    }

    private boolean isCameraGranted() {
        if (!ConnectivityHelper.hasCameraPermission(this)) {
            return false;
        }

        return true;
    }

    /**
     * Reads the global setting with default 0, so a missing value means airplane mode is off.
     */
    private boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * On Android 11 and 12 neither branch applies and the method returns true, matching the hidden
     * storage row on those versions.
     */
    private boolean isStorageGranted() {

        if (isUpToAndroid10()) {
            //Checking whether the access to SD card is allowed or not
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        } else if (isAndroid13OrLater()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    // Permission results are always handled
    private static boolean isPermissionSupported() {
        return true;
    }

    /**
     * On Android 11 and 12 no request is made, so no result arrives for the storage code.
     */
    private void requestStoragePermission() {
        Log.e("PermissionSettingActivity", "grantStoragePermission: ");

        if (isUpToAndroid10()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
        } else if (isAndroid13OrLater()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, storageRequestCode);
        }


    }

    /**
     * The result arrives with locationRequestCode; a grant continues the chain in
     * grantLocationPermissionChecking.
     */
    private void requestFineLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
    }

    /**
     * Requested only after fine location is held; the result comes back under
     * backgroundLocationRequestCode and re-enters the same chain.
     */
    private void requestBackgroundLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, backgroundLocationRequestCode);
    }

    /**
     * Scan and connect are asked one at a time with separate codes, and each grant leads back to
     * grantBluetoothPermissionChecking.
     */
    private void requestBluetoothScanPermission() {
        Log.e("PermissionSettingActivity", "grantBluetoothScanPermission: ");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, bluetoothScanRequestCode);
    }

    private void requestBluetoothConnectPermission() {
        Log.e("PermissionSettingActivity", "grantBluetoothConnectPermission: ");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, bluetoothConnectRequestCode);
    }

    /**
     * Called directly from the row click, with no MySpinServerSDK connection check and no
     * explanation dialog first.
     */
    private void requestCameraPermission() {
        Log.e("PermissionSettingActivity", "grantCameraPermission: ");
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, cameraRequestCode);
    }

    /**
     * Handles one missing step per call, in a fixed order: fine location, background location,
     * then location mode. Each request's result calls this method again. For example, with fine
     * location granted and background location missing, this call requests background location,
     * and a later grant returns here to run the mode check.
     */
    private void grantLocationPermissionChecking() {

        // The log evaluates all three checks once more before the branch below runs them again.
        Log.e("PermissionSettingActivity", "grantLocationPermissionChecking: isFineLocationPermission() = " + isFineLocationMissing()
                + ", isBackgroundLocation() = " + isBackgroundLocationGranted() + ", isLocationMode(this) = " + isLocationModeOff(this));
        if (isFineLocationMissing()) {
            isLocationGranted = false;
            handleFineLocationClick();
        } else if (isBackgroundLocationGranted()) {
            isLocationGranted = false;
            handleBackgroundLocationClick();
        } else if (isLocationModeOff(this)) {
            isLocationGranted = false;
            showLocationSettingsDialog();
        } else {
            Log.e("PermissionSettingActivity", "grantLocationPermissionChecking: else");
            isLocationGranted = true;
            setButtonState(locationButton, false);
            refreshContinueButton();
        }
    }

    private void openBackgroundLocationSettings() {
        // Stored before the settings screen opens, so isLocationModeOff reports the mode as on
        // from then on, even if the user leaves the setting unchanged.
        FoboApplication.instance.putBooleanPreference("BACKGROUND_LOCATION_PERMISSION", true);
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), locationSettingsRequestCode);
    }

    private void grantAlarmPermission() {
        Log.e("PermissionSettingActivity", "grantAlarmPermission: ");
        // While a MySpinServerSDK session is connected, this and the other row actions open
        // WarningActivityMySpin with the same four extras and close this screen instead of going
        // to system screens.
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();

        } else {
            // Opens the exact-alarm settings page for this package with startActivity, so no
            // result comes back; the next onResume refresh picks up the change.
            try {
                Intent intent = new Intent();
                String packageName = getPackageName();
                intent.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            } catch (Exception e) {
                // Failure to start the settings page, for example when no activity handles the
                // action, is only reported; the row stays as it was.
                CrashLogReporter.sendCrashReport(PermissionSettingActivity.this, "PermissionSettingActivity", "grantAlarmPermission", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                    @Override
                    public void onNotAllowToSendInternalCrashLog() {
                    }

                    @Override
                    public void onNoInternetConnection() {
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });

            }
        }

    }

    private void grantWifiScanPermission() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            // The system scan-availability prompt is opened with wifiScanRequestCode, and the new
            // state is read by refreshButtonStates when the screen resumes.
            startActivityForResult(new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE), wifiScanRequestCode);
        }
    }

    private void grantBatteryUnrestricted() {
        Log.e("PermissionSettingActivity", "grantBatteryUnrestricted: ");
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            try {
                Intent intent = new Intent();
                String packageName = getPackageName();
                intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse("package:" + packageName));
                // Started for a result so onActivityResult can update the battery row as soon as
                // the screen returns with RESULT_OK.
                startActivityForResult(intent, batterySettingsRequestCode);
            } catch (Exception e) {
                CrashLogReporter.sendCrashReport(PermissionSettingActivity.this, "PermissionSettingActivity", "grantBatteryUnrestricted", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                    @Override
                    public void onNotAllowToSendInternalCrashLog() {
                    }

                    @Override
                    public void onNoInternetConnection() {
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        }

    }

    /**
     * Rereads every row from the system on resume. Gated rows are updated only when their SHOW_*
     * flag is set, and row visibility is left as the init pass set it. It then recomputes the
     * continue label.
     */
    private void refreshButtonStates() {
        Log.e("PermissionSettingActivity", "refreshButtonStates: ");
        if (isNotificationEnabled()) {
            Log.e("PermissionSettingActivity", "refreshButtonStates: notification true");
            setButtonState(notificationButton, false);
            isNotificationGranted = true;
        } else {
            Log.e("PermissionSettingActivity", "refreshButtonStates: notification false");
            setButtonState(notificationButton, true);
            isNotificationGranted = false;
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false)) {
            if (isBluetoothGranted()) {
                Log.e("PermissionSettingActivity", "refreshButtonStates: isBluetoothGranted true");
                setButtonState(bluetoothButton, false);
                isBluetoothGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "refreshButtonStates: isBluetoothGranted false");
                setButtonState(bluetoothButton, true);
                isBluetoothGranted = false;
            }
        }

        //Access to location button
        if (isLocationGranted()) {
            Log.e("PermissionSettingActivity", "refreshButtonStates: isLocationGranted true");
            setButtonState(locationButton, false);
            isLocationGranted = true;
        } else {
            Log.e("PermissionSettingActivity", "refreshButtonStates: isLocationGranted false");
            setButtonState(locationButton, true);
            isLocationGranted = false;
        }

        if (isCameraGranted()) {
            Log.e("PermissionSettingActivity", "refreshButtonStates: isCameraPermission true");
            setButtonState(cameraButton, false);
            isCameraGranted = true;
        } else {
            Log.e("PermissionSettingActivity", "refreshButtonStates: isCameraPermission false");
            setButtonState(cameraButton, true);
            isCameraGranted = false;
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_BATTERY_PERMISSION", false)) {
            if (isBatteryUnrestricted()) {
                Log.e("PermissionSettingActivity", "refreshButtonStates: isBatteryUnresticted true");
                setButtonState(batteryButton, false);
                isBatteryGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "refreshButtonStates: isBatteryUnresticted false");
                setButtonState(batteryButton, true);
                isBatteryGranted = false;
            }
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_ALARM_PERMISSION", false)) {
            if (isAlarmGrantedCheck()) {
                Log.e("PermissionSettingActivity", "refreshButtonStates: isAlarmGranted true");
                setButtonState(alarmButton, false);
                isAlarmGranted  = true;
            } else {
                Log.e("PermissionSettingActivity", "refreshButtonStates: isAlarmGranted false");
                setButtonState(alarmButton, true);
                isAlarmGranted  = false;
            }
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", false)) {
            if (isWifiScanEnabled(this)) {
                Log.e("PermissionSettingActivity", "refreshButtonStates: isImproveAccuracyWiFi true");
                setButtonState(wifiScanButton, false);
                isWifiScanGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "refreshButtonStates: isImproveAccuracyWiFi false");
                setButtonState(wifiScanButton, true);
                isWifiScanGranted = false;
            }
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_STORAGE_PERMISSION", false)) {
            if (isStorageGranted()) {
                Log.e("PermissionSettingActivity", "refreshButtonStates: isStorageGranted true");
                setButtonState(storageButton, false);
                isStorageGranted = true;
            } else {
                Log.e("PermissionSettingActivity", "refreshButtonStates: isStorageGranted false");
                // Shows the storage row again whenever storage is found missing while its flag is
                // set.
                storageLayout.setVisibility(View.VISIBLE);
                setButtonState(storageButton, true);
                isStorageGranted = false;
            }
        }

        refreshContinueButton();
    }

    /**
     * Each click or grant advances at most one step. When both permissions are present the row is
     * marked granted locally, without another request.
     */
    private void grantBluetoothPermissionChecking() {
        Log.e("PermissionSettingActivity", "grantBluetoothPermissionChecking: ");
        if (isBluetoothScanMissing()) {
            Log.e("PermissionSettingActivity", "grantBluetoothPermissionChecking: isBluetoothScan");
            handleBluetoothScanClick();
        } else {
            if (isBluetoothConnectMissing()) {
                Log.e("PermissionSettingActivity", "grantBluetoothPermissionChecking: isBluetoothConnect");
                handleBluetoothConnectClick();
            } else {
                Log.e("PermissionSettingActivity", "grantBluetoothPermissionChecking: else");
                isBluetoothGranted = true;
                setButtonState(bluetoothButton, false);
                refreshContinueButton();
            }
        }
    }

    /**
     * Both answers mark the row as answered and disable the button. CRASH_ANALYTIC_PERMISSION
     * records that a choice was made, and CRASH_ANALYTIC stores whether it was yes.
     */
    private void showCrashAnalyticsDialog() {

        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            showConfirmDialog(this, getString(R.string.crash_analytic_title), getString(R.string.crash_analytic_info), getString(R.string.yes)
                    , getString(R.string.no)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setButtonState(crashAnalyticButton, false);
                            isCrashAnalyticGranted = true;
                            refreshContinueButton();
                            FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                            FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);
                        }
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setButtonState(crashAnalyticButton, false);
                            isCrashAnalyticGranted = true;
                            refreshContinueButton();
                            FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                            FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", false);
                        }
                    });
        }

    }

    /**
     * Confirming opens this app's notification settings under notificationSettingsRequestCode. The
     * cancel listener is null, and the result is seen by the refresh in onResume.
     */
    private void showNotificationSettingsDialog(String title, String message) {
        Log.e("PermissionSettingActivity", "checkNotificationFeatures: ");

        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            showConfirmDialog(PermissionSettingActivity.this
                    , title, message, FoboApplication.instance.getString(R.string.setting)
                    , FoboApplication.instance.getString(R.string.cancel)

                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

                            startActivityForResult(intent, notificationSettingsRequestCode);
                        }
                    }, null);
        }


    }

    /**
     * Builds the list from the cached flags, not from fresh system checks. Notification, location
     * and camera are always counted; the others count only when their SHOW_* preference is set.
     */
    private void showMissingPermissionsDialog() {

        List<String> missingPermissions = new ArrayList<>();

        if (!isNotificationGranted) {
            missingPermissions.add(getString(R.string.notification_permission));
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_BLUETOOTH_PERMISSION", false) && !isBluetoothGranted) {
            missingPermissions.add(getString(R.string.bluetooth_permission));
        }

        if (!isLocationGranted) {
            missingPermissions.add(getString(R.string.location_permission));
        }

        if (!isCameraGranted) {
            missingPermissions.add(getString(R.string.camera_permission));
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_BATTERY_PERMISSION", false) && !isBatteryGranted) {
            missingPermissions.add(getString(R.string.battery_unrestrict));
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_ALARM_PERMISSION", false) && !isAlarmGranted) {
            missingPermissions.add(getString(R.string.alarm));
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_WIFI_SCAN_PERMISSION", false) && !isWifiScanGranted) {
            missingPermissions.add(getString(R.string.improve_accuracy));
        }

        if (FoboApplication.instance.getBooleanPreference("SHOW_STORAGE_PERMISSION", false) && !isStorageGranted) {
            missingPermissions.add(getString(R.string.storage_permission));
        }

        // Names are quoted and joined with commas and a final "and". For example, three missing
        // items A, B and C give "A", "B" and "C"; a single item gives just "A" in quotes.
        if (missingPermissions.size() > 0) {

            String permissionTitle = "\"" + missingPermissions.get(0) + "\"";

            if (missingPermissions.size() > 1) {
                for (int i = 1; i < missingPermissions.size(); i++) {
                    if (i == (missingPermissions.size() - 1)) {
                        permissionTitle += " and \"" + missingPermissions.get(i) + "\"";
                    } else {
                        permissionTitle += ", \"" + missingPermissions.get(i) + "\"";
                    }
                }
            }

            // Anything missing stores PERMISSION_SETTING_DONE as false. It is stored true only in
            // the branch where nothing is missing and no crash analytics answer is pending.
            FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", false);

            // In the first-time flow with crash analytics unanswered, confirming stores crash
            // analytics as enabled and then opens the main screen.
            if (isFirstTime && !isCrashAnalyticGranted) {

                showConfirmDialog(PermissionSettingActivity.this
                        , getString(R.string.warning)
                        , String.format(getString(R.string.missing_permission_Info), permissionTitle)
                        , getString(R.string.ok)
                        , getString(R.string.cancel)

                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                                FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);

                                Intent intent = new Intent(PermissionSettingActivity.this, FoboMainActivity.class);
                                // CLEAR_TASK with NEW_TASK clears the current task, so
                                // FoboMainActivity becomes its root and back cannot return to this
                                // screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }, null);

            } else {
                showConfirmDialog(PermissionSettingActivity.this
                        , getString(R.string.warning)
                        , String.format(getString(R.string.missing_permission), permissionTitle)
                        , getString(R.string.ok)
                        , getString(R.string.cancel)

                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Later visits just close the screen; only the first-time flow
                                // moves on to the main screen.
                                if (isFirstTime) {
                                    Intent intent = new Intent(PermissionSettingActivity.this, FoboMainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    finish();
                                }

                            }
                        }, null);
            }
        } else {
            // Everything is granted but the crash analytics question is still open. Confirming
            // enables crash analytics and opens the main screen, as in the missing-permissions
            // case above.
            if (isFirstTime && !isCrashAnalyticGranted) {

                showConfirmDialog(PermissionSettingActivity.this
                        , getString(R.string.warning)
                        , getString(R.string.crash_analytic_missing_permission)
                        , getString(R.string.ok)
                        , getString(R.string.cancel)

                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC_PERMISSION", true);
                                FoboApplication.instance.putBooleanPreference("CRASH_ANALYTIC", true);
                                Intent intent = new Intent(PermissionSettingActivity.this, FoboMainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }, null);

            } else {
                // Nothing is missing and nothing is pending, so no dialog is shown; the screen
                // either moves on or closes right away.
                FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
                if (isFirstTime) {
                    Intent intent = new Intent(PermissionSettingActivity.this, FoboMainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }

            }
        }
    }

    /**
     * Confirming opens this app's details page in system settings, where permissions that are no
     * longer offered in a prompt can still be changed.
     */
    private void showAppSettingsDialog(String title, String message) {
        showConfirmDialog(PermissionSettingActivity.this
                , title, message, FoboApplication.instance.getString(R.string.setting)
                , FoboApplication.instance.getString(R.string.cancel)

                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                }, null);
    }

    /**
     * Only one dialog is tracked in currentDialog. The previous one goes through dismiss() before the
     * new one replaces it. A null context makes the call a no-op. Exceptions from the dialog calls
     * are only printed, so showing a dialog never ends the screen.
     */
    private void showConfirmDialog(Context context, String title, String message, String yes, String no
            , DialogInterface.OnClickListener confirmClickListener
            , DialogInterface.OnClickListener cancelClickListener) {

        if (context != null) {

            if (currentDialog != null) {
                try {
                    currentDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            currentDialog = ConfirmDialog.newInstance(title, message, yes, no
                    , confirmClickListener, cancelClickListener);

            // Not cancelable, so back presses and outside taps cannot dismiss it; only its buttons
            // close it.
            currentDialog.setCancelable(false);
            try {
                currentDialog.show(getSupportFragmentManager(), "ConfirmDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Dismisses only a MessageDialog, so a ConfirmDialog stored in currentDialog is left open. The
     * field is not cleared, so the next show call tries to dismiss it again.
     */
    private void dismissConfirmDialog() {
        if (currentDialog != null && currentDialog instanceof MessageDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shown when location mode is off. Confirming dismisses the message and opens the location
     * source settings through openBackgroundLocationSettings.
     */
    private void showLocationSettingsDialog() {

        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(PermissionSettingActivity.this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            showMessageDialog(PermissionSettingActivity.this
                    , getString(R.string.warning)
                    , getString(R.string.location_services_off)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Runs on the UI thread, so the dismissal and the activity start
                            // happen there even if the dialog calls back from elsewhere.
                            PermissionSettingActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissConfirmDialog();
                                    openBackgroundLocationSettings();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Works like showConfirmDialog but with one button and the "WarningInfoDialog" tag; it also
     * replaces whatever currentDialog holds.
     */
    private void showMessageDialog(Context context, String title, String message, DialogInterface.OnClickListener confirmClickListener) {
        if (context != null) {

            if (currentDialog != null) {
                try {
                    currentDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // MessageDialog.newInstance takes the message before the title, the reverse of
            // ConfirmDialog.newInstance.
            currentDialog = MessageDialog.newInstance(message, title, confirmClickListener);

            currentDialog.setCancelable(false);
            try {
                currentDialog.show(getSupportFragmentManager(), "WarningInfoDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only reached from grantBluetoothPermissionChecking once the scan permission is present.
     */
    private void handleBluetoothConnectClick() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();

        } else {
            requestBluetoothConnectPermission();
        }
    }

    private void handleBluetoothScanClick() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            requestBluetoothScanPermission();
        }
    }

    /**
     * The request is made right away; any explanation comes earlier, from the confirm dialog in
     * onLocationClick.
     */
    private void handleFineLocationClick() {
        Log.e("PermissionSettingActivity", "fineLocationPermissionDialog: ");
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {

            requestFineLocationPermission();
        }
    }

    /**
     * Reached only when fine location is held but background location is not, as decided by
     * grantLocationPermissionChecking.
     */
    private void handleBackgroundLocationClick() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            requestBackgroundLocationPermission();
        }
    }

    /**
     * If any location step is missing, an explanation dialog comes first, with different wording
     * from Android 12, and confirming starts grantLocationPermissionChecking. Otherwise the row is
     * marked granted without a request.
     */
    private void onLocationClick() {
        if (isFineLocationMissing() || isBackgroundLocationGranted() || isLocationModeOff(this)) {
            String message = "";

            if (isAndroid12OrLater()) {
                message = getString(R.string.location_dialog_note2);
            } else {
                message = getString(R.string.location_dialog_note);
            }

            showConfirmDialog(PermissionSettingActivity.this
                    , getString(R.string.location_access)
                    , message
                    , getString(R.string.ok)
                    , getString(R.string.cancel)

                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            grantLocationPermissionChecking();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
        } else {
            Log.e("PermissionSettingActivity", "grantLocationPermissionChecking: else");
            isLocationGranted = true;
            setButtonState(locationButton, false);
            refreshContinueButton();
        }
    }

    /**
     * Permission missing: request it. Permission present but notificationManagerCompat.areNotificationsEnabled() false:
     * offer the settings screen. Both fine: nothing happens.
     */
    private void onNotificationClick() {
        if (!isNotificationSupported()) {
            requestNotificationPermission();
        } else {
            if (notificationManagerCompat != null && !notificationManagerCompat.areNotificationsEnabled()) {
                showNotificationSettingsDialog(getString(R.string.notification_access), String.format(getString(R.string.not_available_to_change_the_setting), getString(R.string.notification_permission)));
            }
        }

    }

    /**
     * Goes to requestStoragePermission unless a MySpinServerSDK session is connected; on Android
     * 11 and 12 that call makes no request.
     */
    private void onStorageClick() {

        Log.e("PermissionSettingActivity", "grantStorageDialogPermission: ");
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.warning_info));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();

        } else {
            requestStoragePermission();
        }
    }

}
