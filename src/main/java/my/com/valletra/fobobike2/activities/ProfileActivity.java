/*
 * Reads and writes settings, mostly through FoboApplication preferences that other screens act on.
 * onCreate wires the views, switches and bottom navigation. onResume calls showValues, which
 * redraws every label and switch from those preferences, so a change made in a dialog or in system
 * settings shows once the screen returns. Clicks go through onClick to dialogs in DialogHelper.
 * Units and account deletion go to the server first: each shows a loading dialog, and each outcome
 * updates preferences, shows an error through showMessage, or logs out.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.dialogs.FlagPickerDialogFragment;
import app.dialogs.PressureSettingsDialogFragment;
import app.dialogs.RingtoneDialog;
import app.dialogs.ThemePickerDialog;
import app.dialogs.UnitsDialog;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.UnitHelper;
import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.services.OverlayService;

/**
 * Settings and account screen opened from the bottom navigations: measurement units, theme,
 * country, alert sound, pressure display, the floating overlay, logout and account deletion.
 */
public class ProfileActivity extends FoboBaseActivity implements View.OnClickListener, FlagPickerDialogFragment.OnFlagSelectedListener {

    private final String TAG = "ProfileActivity";

    /**
     * True only when the "fromMain" extra says so. It decides how up-navigation leaves this screen
     * and is passed on to SupportActivity.
     */
    private boolean fromMain = false;

    /**
     * Kept as fields because showValues rewrites them on every resume.
     */
    private TextView unitsView;
    private TextView themeView;
    private TextView countryView;
    private TextView ringtoneView;
    private SwitchCompat overlaySwitch;
    private SwitchCompat groupRideSwitch;
    private SwitchCompat darkModeSwitch;
    private SwitchCompat gaugePressureSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        fromMain = getIntent().getBooleanExtra("fromMain", false);

        ImageButton backButton = findViewById(R.id.btnBack);
        TextView emailView = findViewById(R.id.tv_profile_email);
        unitsView = findViewById(R.id.tv_profile_units);
        themeView = findViewById(R.id.tv_profile_theme);
        countryView = findViewById(R.id.tv_profile_country);
        ringtoneView = findViewById(R.id.tv_profile_ringtone);
        TextView pressureView = findViewById(R.id.tv_profile_pressure);
        overlaySwitch = findViewById(R.id.sw_profile_overlay);
        // Group rides (home's toggle, the group cards and the map) are offered only while this is on.
        groupRideSwitch = findViewById(R.id.sw_profile_group_ride);
        // Writes on every change. When showValues sets the switch from the same key, the listener
        // only writes back the stored value, and the same holds for the two switches below.
        groupRideSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                FoboApplication.instance.putBooleanPreference("GROUP_RIDE", isChecked));
        // FoboBaseActivity.onResume applies the night mode from this setting.
        darkModeSwitch = findViewById(R.id.sw_profile_dark_mode);
        darkModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                FoboApplication.instance.putBooleanPreference("NEW_DARK_MODE", isChecked));
        // While this is on, FoboBaseActivity starts LocationHelper, whose altitude gives the gauge pressure shown.
        gaugePressureSwitch = findViewById(R.id.sw_profile_gauge_pressure);
        gaugePressureSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                FoboApplication.instance.putBooleanPreference("GAUGE_PRESSURE", isChecked));

        // The signed-in email is set once here and is not redrawn on resume.
        emailView.setText(UserSession.getEmail());
        backButton.setOnClickListener(this);
        unitsView.setOnClickListener(this);
        themeView.setOnClickListener(this);
        countryView.setOnClickListener(this);
        ringtoneView.setOnClickListener(this);
        pressureView.setOnClickListener(this);
        findViewById(R.id.btn_profile_logout).setOnClickListener(this);
        findViewById(R.id.btn_profile_delete).setOnClickListener(this);

        BottomNavigationView nav = findViewById(R.id.nav_view);
        // null shows the icons in their own colours instead of a tint.
        nav.setItemIconTintList(null);
        // Set before the listener is attached, so it does not fire the listener.
        nav.setSelectedItemId(R.id.action_profile);
        nav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Any item id not listed returns false, which leaves the selection where it was.
                switch (item.getItemId()) {
                    // Finishing returns to the screen below, and the home page flag is set for it.
                    case R.id.action_tuning:
                        finish();
                        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                        FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
                        return true;
                    // fromMain is passed on so Support can leave the same way.
                    case R.id.action_support:
                        finish();
                        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), SupportActivity.class);
                        intent.putExtra("fromMain", fromMain);
                        startActivity(intent);
                        overridePendingTransition(R.anim.zoom_in, R.anim.fade_out);
                        return true;
                    case R.id.action_profile:
                        // Profile is already open, so picking it again does nothing more.
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up changes made while the screen was hidden, such as the overlay
        // permission granted in system settings.
        showValues();
    }

    /**
     * Shows the stored settings next to their labels. The overlay switch is on only while the
     * setting is on and the app may draw over other apps.
     */
    private void showValues() {
        unitsView.setText(getString(R.string.profile_units) + ": " + UnitHelper.getPressureUnit() + ", " + UnitHelper.getTemperatureUnit());
        // THEME_COLOUR_ID 1 shows the bike theme name; the default 0, or any other value, shows
        // the car theme name.
        themeView.setText(getString(R.string.profile_theme) + ": " + getString(
                FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0) == 1 ? R.string.dvis_dark_theme_bike : R.string.dvis_dark_theme_car));
        String country = FoboApplication.instance.getStringPreference("PREFERENCE_COUNTRY_USER", "");
        // An empty stored country shows the "not set" text.
        countryView.setText(getString(R.string.profile_country) + ": " + (country.isEmpty() ? getString(R.string.value_not_set) : country));
        // With no stored ringtone the label shows "Emergency".
        ringtoneView.setText(getString(R.string.profile_ringtone) + ": " + FoboApplication.instance.getStringPreference("RINGTONE", "Emergency"));

        groupRideSwitch.setChecked(FoboApplication.instance.getBooleanPreference("GROUP_RIDE", false));
        darkModeSwitch.setChecked(FoboApplication.instance.getBooleanPreference("NEW_DARK_MODE", false));
        gaugePressureSwitch.setChecked(FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE", false));
        // The listener is removed before the switch is set, so restoring its state does not call
        // setOverlay, which would write the preference and could start the service or open system
        // settings. A new listener is attached afterwards.
        overlaySwitch.setOnCheckedChangeListener(null);
        // For example, if the preference is on but the permission has been revoked, the switch
        // shows off while the preference itself stays on.
        overlaySwitch.setChecked(FoboApplication.instance.getBooleanPreference("OVERLAY_SERVICES", false) && Settings.canDrawOverlays(this));
        overlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setOverlay(isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each clickable view set up in onCreate is told apart by its id.
        int id = v.getId();
        if (id == R.id.btnBack) {
            // CLEAR_TOP reuses a FoboMainActivity already in the task, as SupportActivity does.
            Intent back = new Intent(this, FoboMainActivity.class);
            back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(back);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (id == R.id.tv_profile_units) {
            pickUnits();
        } else if (id == R.id.tv_profile_theme) {
            DialogHelper.showThemeColour(this, new ThemePickerDialog.ThemeListener() {
                @Override
                public void onThemeSelected(String theme, int themeID) {
                    // FoboBaseActivity.applyTheme reads this when the screen is built again.
                    FoboApplication.instance.putIntPreference("THEME_COLOUR_ID", themeID);
                    // recreate rebuilds the screen, so the new theme shows at once.
                    recreate();
                }
            });
        } else if (id == R.id.tv_profile_country) {
            // From settings the dialog saves the country itself and then calls onCountrySelected.
            DialogHelper.showAssignFlagDialog(this, true, false, new FlagPickerDialogFragment.OnDoneListener() {
                @Override
                public void onDone() {
                    // Only logged here; the country label is updated through onCountrySelected.
                    Log.e(TAG, "country picker closed");
                }
            });
        } else if (id == R.id.tv_profile_ringtone) {
            DialogHelper.showRingtone(this, new RingtoneDialog.RingtoneListener() {
                @Override
                public void onSaved() {
                    // Redraws the labels, so the newly saved ringtone name shows.
                    showValues();
                }
            });
        } else if (id == R.id.tv_profile_pressure) {
            // The display toggles are app-wide preferences, so no bike is named.
            DialogHelper.showPressureSettingsDialog(this, "", "", "", false, new PressureSettingsDialogFragment.PressureChangeListener() {
                // Nothing on this screen shows the pressure settings, so these three callbacks do
                // nothing.
                @Override
                public void onReferencePressureToggled() {
                }

                @Override
                public void onShowPressureToggled() {
                }

                @Override
                public void onDoneClicked() {
                }
            });
        } else if (id == R.id.btn_profile_logout) {
            // logout runs only from the confirm dialog's listener, not directly from the click.
            DialogHelper.showConfirmDialog(this, getString(R.string.profile_logout), getString(R.string.profile_logout_confirm),
                    getString(R.string.popup_yes), getString(R.string.popup_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                        }
                    }, null);
        } else if (id == R.id.btn_profile_delete) {
            // Deletion likewise waits for confirmation before deleteAccount calls the server.
            DialogHelper.showConfirmDialog(this, getString(R.string.profile_delete_account), getString(R.string.profile_delete_account_confirm),
                    getString(R.string.popup_yes), getString(R.string.popup_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAccount();
                        }
                    }, null);
        }
    }

    @Override
    public void onCountrySelected(String countryName, int resId) {
        // Called by the country picker after it has saved the choice, so only the label needs
        // updating here.
        countryView.setText(getString(R.string.profile_country) + ": " + countryName);
    }

    /**
     * Saves the picked units on the server first; the local unit names change only on success.
     */
    private void pickUnits() {
        DialogHelper.showMeasurementPicker(this, new UnitsDialog.UnitsListener() {
            @Override
            public void onUnitsSelected(final int pUnit, final int tUnit) {
                // The picker is closed before the loading dialog opens, so only the loading dialog
                // shows while the request runs.
                DialogHelper.dismissMeasurementPicker();
                DialogHelper.showLoadingDialog(ProfileActivity.this, getString(R.string.settings_please_wait), getString(R.string.loading_message));
                DocumentHelper.saveUserPreference(pUnit, tUnit, new DocumentHelper.ActionCallback2() {
                    @Override
                    public void onSuccess() {
                        // The unit indexes are turned into names with UnitHelper.getUnitName,
                        // using true for pressure and false for temperature, and are stored only
                        // now that the server has accepted them.
                        FoboApplication.instance.putStringPreference("PRESSURE_UNIT", UnitHelper.getUnitName(true, pUnit));
                        FoboApplication.instance.putStringPreference("TEMP_UNIT", UnitHelper.getUnitName(false, tUnit));
                        DialogHelper.dismissLoadingDialog();
                        // Redraws the units line, which is read back through UnitHelper.
                        showValues();
                    }

                    @Override
                    public void onError2(String message) {
                        // showMessage also closes the loading dialog; the stored units stay as
                        // they were.
                        showMessage(message);
                    }

                    @Override
                    public void onUnauthorized() {
                        // An unauthorized answer ends the session instead of showing an error.
                        DialogHelper.dismissLoadingDialog();
                        logout();
                    }

                    @Override
                    public void onNoInternetConnection() {
                        showMessage(getString(R.string.no_internet_connection));
                    }
                });
            }
        });
    }

    /**
     * Turning the overlay on without draw-over-apps permission opens that system setting;
     * FoboBaseActivity.onResume starts the service once it is granted.
     */
    private void setOverlay(boolean enabled) {
        // Stored even while the permission is still missing, so the choice to turn it on is kept
        // while the user is in system settings.
        FoboApplication.instance.putBooleanPreference("OVERLAY_SERVICES", enabled);
        if (!enabled) {
            // Turning the overlay off stops the service at once.
            stopService(new Intent(this, OverlayService.class));
        } else if (Settings.canDrawOverlays(this)) {
            startService(new Intent(this, OverlayService.class));
        } else {
            // The package: URI opens the permission page for this app itself.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
    }

    /**
     * Asks the server to delete the account, shows its answer and then logs out.
     */
    private void deleteAccount() {
        DialogHelper.showLoadingDialog(this, getString(R.string.processing), getString(R.string.loading));
        // Each callback posts its work through runOnUiThread, since each one touches dialogs or
        // views.
        DocumentHelper.deactivateAccount(new DocumentHelper.AccountDeleteCallback() {
            @Override
            public void onResult(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        // An empty server message is replaced with the account-deleted text, and
                        // logout runs only when the user presses this notice's button.
                        DialogHelper.showWarningInfo(ProfileActivity.this, getString(R.string.profile_delete_account),
                                message.isEmpty() ? getString(R.string.profile_account_deleted) : message, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        logout();
                                    }
                                });
                    }
                });
            }

            @Override
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error leaves the user signed in; showMessage closes the loading
                        // dialog.
                        showMessage(message);
                    }
                });
            }

            @Override
            public void onAuthFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        // A failed authentication logs out without showing a message.
                        logout();
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(getString(R.string.no_internet_connection));
                    }
                });
            }
        });
    }

    /**
     * Closes the loading dialog before showing the error.
     */
    private void showMessage(String message) {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(this, getString(R.string.error_title), message, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the home page active again when leaving by back, as SupportActivity does.
        FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
    }
}
