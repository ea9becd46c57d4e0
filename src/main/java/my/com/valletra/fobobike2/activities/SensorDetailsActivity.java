/*
 * Shows one pager page per tire-pressure sensor of a bike, chosen by bike type, and guards sensor
 * actions behind a chain of location and Bluetooth checks. onCreate loads the Bike for the
 * intent's bikeId, and loadSensors fills an ordered list of sensor BDAs plus a numbered map that
 * SensorPagerAdapter hands to each SensorDetailsFragment. Fragments ask permission through the
 * ActionGate, which runs checkRequiredPermissions; the first missing item shows a dialog whose
 * button starts the matching system request. The result callbacks re-run the chain on success, so
 * the user is walked through the missing items one at a time, or sent to app settings after a
 * denial.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bikelist.SensorDetailsFragment;
import app.document.ConnectivityHelper;
import app.document.BluetoothHelper;
import app.document.DialogHelper;
import app.document.LocationHelper;
import app.document.ToastHelper;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;

public class SensorDetailsActivity extends FoboBaseActivity {

    private Bike bike;
    /**
     * Key passed to Bike.getInstance and to every fragment; stays null when the intent has no
     * extras.
     */
    private String bikeId;
    /**
     * BDA of the sensor whose page is shown first; looked up in sensorList after loading.
     */
    private String sensorBda;
    private int sensorPos;
    private ViewPager2 viewPager;
    /**
     * Request codes for permission and activity results; each must stay distinct, since
     * onRequestPermissionsResult and onActivityResult pick their branch by comparing against them.
     */
    private int fineLocationRequestCode = 11;
    private int backgroundLocationRequestCode = 19;
    private int bluetoothScanRequestCode = 31;
    private int bluetoothConnectRequestCode = 32;
    private int locationSettingsRequestCode = 12;
    private int bluetoothEnableRequestCode = 13;
    /**
     * Ordered sensor BDAs, one per pager page; the adapter reads its items as Strings.
     */
    private List sensorList = new ArrayList();
    /**
     * Integer number to sensor BDA, filled alongside sensorList and passed whole to every
     * fragment.
     */
    private Map sensorDetailsMap = new HashMap();
    private boolean isSharee = false;

    private void requestBluetoothScanPermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN"}, bluetoothScanRequestCode);
    }

    private void requestFineLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, fineLocationRequestCode);
    }

    private void showBackgroundLocationDialog() {
        Log.e("SensorDetailsActivity", "initBackgroundLocationPermissionDialog: ");
        // The listener runs the matching request only after the user taps the dialog; the other
        // listener is null. The five show methods below follow the same pattern.
        DialogHelper.showConfirmDialog(this, getString(R.string.permissionRequiredTitle), getString(R.string.grantPermission), getString(R.string.continueButton),
        getString(R.string.okg),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Dismisses the dialog through DialogHelper before firing the request, so the
                // system prompt is not stacked under it.
                SensorDetailsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        SensorDetailsActivity.this.requestBackgroundLocationPermission();
                    }
                });
            }
        }, null);
    }

    private void showBluetoothConnectDialog() {
        Log.e("SensorDetailsActivity", "initBluetoothConnectPermissionDialog: ");
        DialogHelper.showConfirmDialog(this, getString(R.string.permissionRequiredTitle), getString(R.string.grantBluetoothConnectPermission), getString(R.string.continueButton),
        getString(R.string.okg),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                SensorDetailsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        SensorDetailsActivity.this.requestBluetoothConnectPermission();
                    }
                });
            }
        }, null);
    }

    private void showBluetoothEnabledDialog() {
        Log.e("SensorDetailsActivity", "initBluetoothEnabledDialog: ");
        DialogHelper.showConfirmDialog(this, getString(R.string.permissionRequiredTitle), getString(R.string.bluetoothEnableInfoText), getString(R.string.continueButton),
        getString(R.string.okg),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                SensorDetailsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        SensorDetailsActivity.this.requestBluetoothEnable();
                    }
                });
            }
        }, null);
    }

    private void showBluetoothScanDialog() {
        Log.e("SensorDetailsActivity", "initBluetoothScanPermissionDialog: ");
        DialogHelper.showConfirmDialog(this, getString(R.string.permissionRequiredTitle), getString(R.string.grantBluetoothScanPermission), getString(R.string.continueButton),
        getString(R.string.okg),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                SensorDetailsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        SensorDetailsActivity.this.requestBluetoothScanPermission();
                    }
                });
            }
        }, null);
    }

    private void showFineLocationDialog() {
        Log.e("SensorDetailsActivity", "initFineLocationPermissionDialog: ");
        DialogHelper.showConfirmDialog(this, getString(R.string.permissionRequiredTitle), getString(R.string.grantFineLocationPermission), getString(R.string.continueButton),
        getString(R.string.okg),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                SensorDetailsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        SensorDetailsActivity.this.requestFineLocationPermission();
                    }
                });
            }
        }, null);
    }

    private void showLocationEnabledDialog() {
        Log.e("SensorDetailsActivity", "initLocationEnabledDialog: ");
        DialogHelper.showConfirmDialog(this, getString(R.string.permissionRequiredTitle), getString(R.string.locationEnableInfoText), getString(R.string.continueButton),
        getString(R.string.okg),
        new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                SensorDetailsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        SensorDetailsActivity.this.requestLocationEnable();
                    }
                });
            }
        }, null);
    }

    /**
     * Shown after a denial; its button opens this app's details page in system settings, built
     * from a package URI of this app, so the user can change the permission there.
     */
    private void showSettingsPromptDialog(String message) {
        DialogHelper.showConfirmDialog(this, getString(R.string.permissionRequiredTitle), message, getString(R.string.locationSettings),
        getString(R.string.okg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // The action string is the platform's application-details settings action; the
                // data URI selects which app's page opens.
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", SensorDetailsActivity.this.getPackageName(), null));
                SensorDetailsActivity.this.startActivity(intent);
            }
        }, null);
    }

    // Pads the view's left, top and right by the window insets and consumes them.
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        // Takes the union of system bars and display cutout, so content avoids both the status bar
        // and a notch.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // Only left, top and right are padded; the view's own bottom padding is kept as it was.
        view.setPadding(bars.left, bars.top, bars.right, view.getPaddingBottom());
        // Returning CONSUMED stops child views from padding themselves a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Builds one SensorDetailsFragment per BDA in the list; the page count is the list size.
     */
    private class SensorPagerAdapter extends FragmentStateAdapter {
        List sensorBdas = new ArrayList();
        Map sensorMap = new HashMap();

        /**
         * Keeps the references it is given rather than copies, so it sees the same list and map
         * the activity filled.
         */
        public SensorPagerAdapter(FragmentActivity fragmentActivity, List list, Map map) {
            super(fragmentActivity);
            this.sensorBdas = list;
            this.sensorMap = map;
            Log.e("SensorDetailsActivity", "SensorDetailsAdapter: sensorBdas = " + this.sensorBdas);
            Log.e("SensorDetailsActivity", "SensorDetailsAdapter: sensorMap = " + this.sensorMap);
        }

        @Override
        public Fragment createFragment(int position) {
            Log.e("SensorDetailsActivity", "createFragment: " + position + " " + ((String) this.sensorBdas.get(position)));
            // Each fragment gets the bike id, the bike's own sharee flag, its BDA, a one-based
            // page number (position 0 gives 1) and the full number-to-BDA map.
            return SensorDetailsFragment.newInstance((String) SensorDetailsActivity.this.bikeId, SensorDetailsActivity.this.bike.isSharee(), (String) this.sensorBdas.get(position), position + 1, this.sensorMap, new SensorDetailsFragment.TireSelectListener() {
                public void onSelect(String bda) {
                    // indexOf returns -1 when the BDA is not in this adapter's list, and that
                    // value goes to setCurrentItem unchanged.
                    int index = SensorPagerAdapter.this.sensorBdas.indexOf(bda);
                    SensorDetailsActivity.this.viewPager.setCurrentItem(index, true);
                }
            }, new SensorDetailsFragment.ActionGate() {
                @Override
                public boolean isAllowed() {
                    // Checks the requirement chain; a false result has already shown the dialog
                    // for the first missing item.
                    return SensorDetailsActivity.this.checkRequiredPermissions();
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.sensorBdas.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sensor_details_2);
        // Without extras, every field keeps its default, so bikeId stays null and Bike.getInstance
        // receives null.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Log.e("SensorDetailsActivity", "bundle is null");
        } else {
            this.bikeId = bundle.getString("bikeId");
            this.sensorBda = bundle.getString("bda");
            this.isSharee = bundle.getBoolean("isSharee");
            this.sensorPos = bundle.getInt("sensorPos");
        }
        View viewSetBackgroundColor = findViewById(R.id.parent_layout);
        TypedValue typedValue = new TypedValue();
        // Resolves the theme attribute with references followed, so typedValue.data holds the
        // final colour value used as background.
        getTheme().resolveAttribute(R.attr.appBackground6, typedValue, true);
        viewSetBackgroundColor.setBackgroundColor(typedValue.data);
        // Passing false keeps the status-bar icons in their light form.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        // Padding is applied from insets at layout time, not once here, so it follows rotation and
        // cutout changes.
        ViewCompat.setOnApplyWindowInsetsListener(viewSetBackgroundColor, (v, insets) -> {
            return applyWindowInsets(v, insets);
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView textView = (TextView) toolbar.findViewById(R.id.tool_bar_title);
        ImageButton imageButton = (ImageButton) toolbar.findViewById(R.id.toolbar_menu_button);
        ImageButton imageButton2 = (ImageButton) toolbar.findViewById(R.id.toolbar_back_button);
        textView.setText(getString(R.string.sensors));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        imageButton.setVisibility(8);
        imageButton2.setVisibility(0);
        Bike bikeInstance = Bike.getInstance(this.bikeId);
        this.bike = bikeInstance;
        // The pager is only built for a known bike; otherwise viewPager stays null and only the
        // back button is wired.
        if (bikeInstance != null && bikeInstance.getBikeId() != null) {
            loadSensors();
            // Page index of the requested sensor; indexOf gives -1 when sensorBda is absent or
            // null. The bundle's sensorPos field is not used here.
            int sensorPos = this.sensorList.indexOf(this.sensorBda);
            Log.e("SensorDetailsActivity", "onCreate: pagerSensorList = " + this.sensorList + ", bike.getSensors() = " + this.bike.getSensors() + ", sensorDetailsMap = " + this.sensorDetailsMap);
            this.viewPager = (ViewPager2) findViewById(R.id.sensor_viewpager);
            // ViewPager2 rejects a limit of 0, so the size is only set when there is at least one
            // sensor; this keeps every page alive at once.
            if (!this.sensorList.isEmpty()) {
                this.viewPager.setOffscreenPageLimit(this.sensorList.size());
            }
            SensorPagerAdapter sensorPagerAdapter = new SensorPagerAdapter(this, this.sensorList, this.sensorDetailsMap);
            this.viewPager.setAdapter(sensorPagerAdapter);
            // Jumps straight to the requested page without a scroll animation.
            this.viewPager.setCurrentItem(sensorPos, false);
        }
        imageButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SensorDetailsActivity.this.finish();
            }
        });
    }

    /**
     * Rebuilds sensorList and sensorDetailsMap from the bike's sensor slots, picking which slots
     * and in what order by bike type.
     */
    private void loadSensors() {
        // New collections each call, so earlier results never carry over; the adapter must be
        // created after this runs.
        this.sensorList = new ArrayList();
        this.sensorDetailsMap = new HashMap();
        int bikeType = this.bike.getBikeType();
        Integer num4 = 4;
        Integer num = 1;
        Integer num2 = 2;
        Integer num3 = 3;
        // For each type, present slots are added to the list in a fixed order and stored in the
        // map under a fixed number per slot; a missing slot is skipped and the numbers of the rest
        // do not shift. Any type not listed leaves both collections empty, giving a pager with no
        // pages.
        switch (bikeType) {
            // Slot 3 comes first, stored as number 1, then slot 2 as number 2. With slot 3 empty,
            // the list is just [slot 2] and the map {2: slot 2}.
            case 1:
            case 2:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                if (this.bike.getSensors().get(num3) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num3));
                    this.sensorDetailsMap.put(num, this.bike.getSensors().get(num3));
                }
                if (this.bike.getSensors().get(num2) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num2));
                    this.sensorDetailsMap.put(num2, this.bike.getSensors().get(num2));
                    break;
                }
                break;
            // Slots 1, 2 and 3 in order, each stored under its own slot number.
            case 3:
            case 5:
            case 18:
                if (this.bike.getSensors().get(num) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num));
                    this.sensorDetailsMap.put(num, this.bike.getSensors().get(num));
                }
                if (this.bike.getSensors().get(num2) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num2));
                    this.sensorDetailsMap.put(num2, this.bike.getSensors().get(num2));
                }
                if (this.bike.getSensors().get(num3) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num3));
                    this.sensorDetailsMap.put(num3, this.bike.getSensors().get(num3));
                    break;
                }
                break;
            // Slots 1, 3 and 4 are renumbered 1, 2 and 3; with all present the list is [s1, s3,
            // s4] and the map {1: s1, 2: s3, 3: s4}.
            case 4:
            case 17:
                if (this.bike.getSensors().get(num) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num));
                    this.sensorDetailsMap.put(num, this.bike.getSensors().get(num));
                }
                if (this.bike.getSensors().get(num3) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num3));
                    this.sensorDetailsMap.put(num2, this.bike.getSensors().get(num3));
                }
                if (this.bike.getSensors().get(num4) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num4));
                    this.sensorDetailsMap.put(num3, this.bike.getSensors().get(num4));
                    break;
                }
                break;
            // Slot 4 leads and is stored as number 1; slots 2 and 3 keep their own numbers.
            case 6:
                if (this.bike.getSensors().get(num4) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num4));
                    this.sensorDetailsMap.put(num, this.bike.getSensors().get(num4));
                }
                if (this.bike.getSensors().get(num2) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num2));
                    this.sensorDetailsMap.put(num2, this.bike.getSensors().get(num2));
                }
                if (this.bike.getSensors().get(num3) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num3));
                    this.sensorDetailsMap.put(num3, this.bike.getSensors().get(num3));
                    break;
                }
                break;
            // All four slots in order, each under its own slot number.
            case 7:
            case 9:
                if (this.bike.getSensors().get(num) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num));
                    this.sensorDetailsMap.put(num, this.bike.getSensors().get(num));
                }
                if (this.bike.getSensors().get(num2) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num2));
                    this.sensorDetailsMap.put(num2, this.bike.getSensors().get(num2));
                }
                if (this.bike.getSensors().get(num3) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num3));
                    this.sensorDetailsMap.put(num3, this.bike.getSensors().get(num3));
                }
                if (this.bike.getSensors().get(num4) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num4));
                    this.sensorDetailsMap.put(num4, this.bike.getSensors().get(num4));
                    break;
                }
                break;
            // Order 1, 4, 2, 3, numbered 1 to 4 in that order, so slot 4 is stored as 2, slot 2 as
            // 3 and slot 3 as 4.
            case 10:
                if (this.bike.getSensors().get(num) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num));
                    this.sensorDetailsMap.put(num, this.bike.getSensors().get(num));
                }
                if (this.bike.getSensors().get(num4) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num4));
                    this.sensorDetailsMap.put(num2, this.bike.getSensors().get(num4));
                }
                if (this.bike.getSensors().get(num2) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num2));
                    this.sensorDetailsMap.put(num3, this.bike.getSensors().get(num2));
                }
                if (this.bike.getSensors().get(num3) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num3));
                    this.sensorDetailsMap.put(num4, this.bike.getSensors().get(num3));
                    break;
                }
                break;
            // Only slot 3, stored as number 1, so the pager has at most one page.
            case 11:
            case 19:
                if (this.bike.getSensors().get(num3) != null) {
                    this.sensorList.add(this.bike.getSensors().get(num3));
                    this.sensorDetailsMap.put(num, this.bike.getSensors().get(num3));
                    break;
                }
                break;
        }
    }

    /**
     * Checks in a fixed order and stops at the first failure, showing only that item's dialog and
     * returning false. The order matters: each request result re-enters here, so a grant moves the
     * user on to the next missing item. Returns true only when all six checks pass.
     */
    private boolean checkRequiredPermissions() {
        Log.e("SensorDetailsActivity", "checkRequiredPermissions: ");
        if (!ConnectivityHelper.hasFineLocationPermission(this)) {
            showFineLocationDialog();
            return false;
        }
        if (!ConnectivityHelper.hasBackgroundLocationPermission(this)) {
            showBackgroundLocationDialog();
            return false;
        }
        if (!ConnectivityHelper.hasBluetoothScanPermission(this)) {
            showBluetoothScanDialog();
            return false;
        }
        if (!ConnectivityHelper.hasBluetoothConnectPermission(this)) {
            showBluetoothConnectDialog();
            return false;
        }
        // Runtime permissions are checked before the location and Bluetooth switches, so the
        // device toggles are only asked for once every permission is held.
        if (!LocationHelper.isLocationAvailable(this)) {
            showLocationEnabledDialog();
            return false;
        }
        if (!BluetoothHelper.isBluetoothEnabled()) {
            showBluetoothEnabledDialog();
            return false;
        }
        Log.e("SensorDetailsActivity", "checkRequiredPermissions: all true");
        return true;
    }

    private void requestBackgroundLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, backgroundLocationRequestCode);
    }

    private void requestBluetoothConnectPermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, bluetoothConnectRequestCode);
    }

    private void requestBluetoothEnable() {
        // The result comes back to onActivityResult under bluetoothEnableRequestCode.
        startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), bluetoothEnableRequestCode);
    }

    private void requestLocationEnable() {
        // Opens the location settings screen; on return onActivityResult re-checks location and
        // then Bluetooth.
        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), locationSettingsRequestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The two codes started from this activity are handled here and never reach super; every other
     * code is forwarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("SensorDetailsActivity", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (requestCode == this.locationSettingsRequestCode) {
            // Still off after returning from settings: only a toast is shown, and the flow carries
            // on to the Bluetooth step.
            if (!LocationHelper.isLocationAvailable(this)) {
                ToastHelper.showToast(this, getString(R.string.locationEnableInfoText), true);
            }
            // Chains straight into the Bluetooth enable request when it is off, instead of
            // re-running the full check.
            if (!BluetoothHelper.isBluetoothEnabled()) {
                requestBluetoothEnable();
                return;
            }
            return;
        }
        if (requestCode == this.bluetoothEnableRequestCode) {
            // The result code is not consulted; the adapter state is read again to decide whether
            // to toast.
            if (!BluetoothHelper.isBluetoothEnabled()) {
                ToastHelper.showToast(this, getString(R.string.bluetoothEnableInfoText), true);
                return;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // finish is called after super, so the activity closes even if the back dispatch did not
        // finish it.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A match routes through onBackPressed, and the item is still handed to super afterwards.
        if (item.getItemId() == 16908332) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is cancelled, so every branch checks its
        // length before reading index 0.
        Log.e("SensorDetailsActivity", "onRequestPermissionsResult: requestCode = " + requestCode + ", grantResults = " + (grantResults.length > 0 ? Integer.valueOf(grantResults[0]) : ""));
        if (requestCode == this.fineLocationRequestCode) {
            // Any result other than 0, or no result, counts as a denial and leads to the settings
            // prompt rather than asking again.
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                Log.e("SensorDetailsActivity", "onRequestPermissionsResult: grantResults[0] = " + (grantResults.length > 0 ? Integer.valueOf(grantResults[0]) : ""));
                String promptMessage = getString(R.string.grantFineLocationPermission);
                // Uses the helper's denial text when it returns something non-empty; otherwise the
                // default message for this permission stays.
                if (!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("")) {
                    promptMessage = ConnectivityHelper.getDeniedPermissionMessage(this, false);
                }
                showSettingsPromptDialog(promptMessage);
                return;
            }
            Log.e("SensorDetailsActivity", "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);
            // Granted: the chain runs again from the top and moves on to the next missing item,
            // which may be the background location request.
            checkRequiredPermissions();
            return;
        }
        // The three branches below share one pattern: a grant re-runs checkRequiredPermissions, a
        // denial shows the settings prompt with the helper's message or this permission's default
        // text.
        if (requestCode == this.backgroundLocationRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkRequiredPermissions();
                return;
            }
            String promptMessage = getString(R.string.grantPermission);
            if (!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("")) {
                promptMessage = ConnectivityHelper.getDeniedPermissionMessage(this, false);
            }
            showSettingsPromptDialog(promptMessage);
            return;
        }
        if (requestCode == this.bluetoothScanRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkRequiredPermissions();
                return;
            }
            String promptMessage = getString(R.string.grantBluetoothScanPermission);
            if (!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("")) {
                promptMessage = ConnectivityHelper.getDeniedPermissionMessage(this, false);
            }
            showSettingsPromptDialog(promptMessage);
            return;
        }
        // Last step of the permission part of the chain; a grant here leads on to the location and
        // Bluetooth switch checks. Codes that match no branch do nothing beyond the super call.
        if (requestCode == this.bluetoothConnectRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkRequiredPermissions();
                return;
            }
            String promptMessage = getString(R.string.grantBluetoothConnectPermission);
            if (!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("")) {
                promptMessage = ConnectivityHelper.getDeniedPermissionMessage(this, false);
            }
            showSettingsPromptDialog(promptMessage);
        }
    }
}
