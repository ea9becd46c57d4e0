/*
 * Shows a warning message on the mySPIN screen for a bike whose sensors still need installing or
 * syncing. It reads the flags, the message and the bike id from the intent, then checks the bike's
 * sensors. It forwards to NewSensorActivity when an install is needed and the bike has sensors, or
 * when every counted sensor has synced. Between onStart and onStop it listens for "serverData"
 * local broadcasts. For matching case codes about its bike, it leaves a one-shot DocumentHelper
 * callback that re-runs the checks. A lost mySPIN connection and focus-control back keys also
 * leave the screen.
 */
package my.com.valletra.fobobike2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlListener;

import java.util.ArrayList;
import java.util.List;

import app.document.DocumentHelper;
import app.document.FocusInputHandlerHelper;
import app.document.UserSession;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WarningActivityMySpin extends AppCompatActivity
        implements MySpinFocusControlListener, MySpinServerSDK.ConnectionStateListener,
        View.OnClickListener {

    private TextView messageView;
    private String bikeId = "";
    /**
     * Counts sensors still waiting for sync. It goes up with each add to unsyncedSensors and down
     * with each successful removal, so it always equals that list's size.
     */
    private int pendingSyncCount = 0;
    private String mySpinMessage = "";
    private Bike bike;
    private boolean needsSync, needsInstall;
    /**
     * Holds the ids of sensors found at status 2 by checkSetupState; an id leaves only when
     * checkSyncedSensors sees that sensor at status 1.
     */
    private List unsyncedSensors = new ArrayList();
    private String bikeName;

    @Override
    protected void attachBaseContext(Context newBase) {
        if (newBase != null) {
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            int currentDpi = newBase.getResources().getDisplayMetrics().densityDpi;
            int targetDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;

            if (currentDpi != targetDpi) {
                config.densityDpi = targetDpi;
            }

            config.fontScale = 1.0f; // Prevent font scaling

            Context context = newBase.createConfigurationContext(config);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onBackPressed() {
        // In mySPIN mode, back leads to FoboMainMySpinActivity; otherwise the screen just closes.
        if (UserSession.isMySpinMode()) {
            Intent intent = new Intent(WarningActivityMySpin.this, FoboMainMySpinActivity.class);
            WarningActivityMySpin.this.startActivity(intent);
            WarningActivityMySpin.this.finish();
        } else {

            WarningActivityMySpin.this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        // onCreate registers this listener only on the toolbar back button; a click on any other
        // view closes the screen.
        if (v.getId() == R.id.backButton) {
            onBackPressed();
        } else {
            WarningActivityMySpin.this.finish();
        }
    }

    @Override
    public void onConnectionStateChanged(boolean b) {
        // Only a disconnect (false) acts. In mySPIN mode it moves to NewSensorActivity for this
        // bike; otherwise it closes the screen.
        if (!b) {
            if (UserSession.isMySpinMode()) {
                Intent intent = new Intent(WarningActivityMySpin.this, NewSensorActivity.class);
                Bundle bundle = new Bundle(1);
                bundle.putString("bikeId", bikeId);
                bundle.putString("bikeName", bikeName);
                intent.putExtras(bundle);
                WarningActivityMySpin.this.startActivity(intent);
                WarningActivityMySpin.this.finish();
            } else {

                WarningActivityMySpin.this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_warning_my_spin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbarTitle);
        ImageButton btnRefresh = toolbar.findViewById(R.id.refreshButton);
        ImageButton btnBack = toolbar.findViewById(R.id.backButton);
        toolbarTitle.setText(getString(R.string.DEVICE_NOT_SYNC_TITLE));
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");
        btnRefresh.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        // The extra keys must match the sender's exactly, including "isNeedInsalled"; a missing
        // flag defaults to false.
        needsSync = getIntent().getBooleanExtra("isNeedSynced", false);
        needsInstall = getIntent().getBooleanExtra("isNeedInsalled", false);
        // getExtras() is dereferenced directly, so this screen expects its intent to carry extras.
        mySpinMessage = getIntent().getExtras().getString("mySpin");
        bikeId = getIntent().getExtras().getString("bikeId", "");
        messageView = findViewById(R.id.warning_not_sync);
        // The passed message is shown first; checkSetupState may replace it with its own text.
        messageView.setText(mySpinMessage);

        // Without a flag or a bike id, or when Bike.getInstance gives null, only the message is
        // shown and bikeName stays null.
        if ((needsSync || needsInstall) &&
                bikeId != null && !bikeId.equals("")) {

            bike = Bike.getInstance(bikeId);

            if (bike != null) {
                bikeName = bike.getName();
                checkSetupState();
            }
        }

    }

    /**
     * Install is handled first: with sensors present it hands over to NewSensorActivity and the
     * sync check is skipped. For sync, sensors with status 2 are counted; for example, two of three
     * at status 2 gives a pendingSyncCount of 2.
     */
    private void checkSetupState() {
        if (needsInstall) {
            if (bike.getSensors() == null || bike.getSensors().isEmpty()) {
                messageView.setText("Please complete the installation process from your mobile in order to proceed.");
            } else {
                Intent intent = new Intent(this, NewSensorActivity.class);
                Bundle bundle = new Bundle(1);
                bundle.putString("bikeId", bikeId);
                bundle.putString("bikeName", bike.getName());
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                return;
            }
        }

        // Stops when sync is not needed or the bike has no sensors; the install-with-sensors case
        // has already returned above.
        if (!needsSync || bike.getSensors() == null || bike.getSensors().isEmpty()) {
            return;
        }

        for (String sensorId : bike.getSensors().values()) {

            Sensor sensor = Sensor.getInstance(sensorId);

            if (sensor.getStatus() == 2) {

                pendingSyncCount++;
                unsyncedSensors.add(sensorId);
            }
        }

        // The sync text replaces the passed message only when at least one sensor is waiting.
        if (!unsyncedSensors.isEmpty()) {
            messageView.setText("Please sync all the sensor from your mobile in order to proceed.");
        }

        // Runs at once, so a bike with no sensor at status 2 hands over immediately.
        checkSyncedSensors();
    }

    /**
     * Does the same hand-over as the install branch of checkSetupState, for use when a server
     * update arrives.
     */
    private void openSensorSetupForInstall() {

        if (needsInstall && bike.getSensors() != null && !bike.getSensors().isEmpty()) {

            Intent intent = new Intent(this, NewSensorActivity.class);
            Bundle bundle = new Bundle(1);
            bundle.putString("bikeId", bikeId);
            bundle.putString("bikeName", bikeName);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each counted sensor that is now at status 1 lowers pendingSyncCount by one, leaves
     * unsyncedSensors and retries the hand-over, which happens once the count reaches 0. With a
     * count of 2 and both counted sensors at status 1 it goes to 1, then 0, then opens setup.
     * With nothing unsynced it tries right away.
     */
    private void checkSyncedSensors() {

        if (!unsyncedSensors.isEmpty()) {

            if (bike.getSensors() != null && !bike.getSensors().isEmpty()) {

                for (String sensorId : bike.getSensors().values()) {

                    Sensor sensor = Sensor.getInstance(sensorId);

                    if (sensor.getStatus() == 1 && unsyncedSensors.remove(sensorId)) {
                        pendingSyncCount--;

                        openSensorSetupIfSynced();
                    }
                }
            }
        } else {
            openSensorSetupIfSynced();
        }
    }

    /**
     * Called after each removal; it starts NewSensorActivity only on the removal that brings the
     * count to 0, or when nothing was counted at all.
     */
    private void openSensorSetupIfSynced() {

        if (needsSync && pendingSyncCount == 0) {

            Intent intent = new Intent(this, NewSensorActivity.class);
            Bundle bundle = new Bundle(1);
            bundle.putString("bikeId", bikeId);
            bundle.putString("bikeName", bikeName);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Reacts to "serverData" broadcasts for the listed case codes only when they concern this bike
     * and an install or sync is pending. It does not check at once; it leaves the check in a
     * DocumentHelper action callback.
     */
    private BroadcastReceiver serverDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {


            if (intent.getAction().equals("serverData")) {

                String action = intent.getExtras().getString("case");
                String id = intent.getExtras().getString("bikeId", "");

                switch (action) {

                    case "up001":
                    case "f998":
                    case "b001":
                    case "b103":
                    case "b999":
                    case "b102":
                    case "b100":
                    case "b998":
                    case "b101":
                    case "b002":

                        if ((needsInstall || needsSync) && id.equals(bikeId)) {

                            // The callback clears itself first, so it runs once. It runs on the UI
                            // thread because it changes views and starts activities.
                            DocumentHelper.setActionCallback(() -> runOnUiThread(() -> {

                                DocumentHelper.setActionCallback(null);

                                if (needsInstall) {
                                    openSensorSetupForInstall();
                                }

                                // The install hand-over finishes the activity, so the sync check
                                // is skipped once the screen is finishing.
                                if (needsSync && !isFinishing()) {
                                    checkSyncedSensors();
                                }
                            }));
                        }
                        break;

                }
            }
        }
    };

    @Override
    public void onFocusControlEvent(MySpinFocusControlEvent event) {

        int action = event.getAction();
        // Only actions 0, 1 and 1011 go through the key mapping below; all other actions go
        // straight to the helper.
        if (action != 1 && action != 1011 &&
                action != 0) {
            FocusInputHandlerHelper.handleFocusControlEvent(event, getWindow());
            return;
        }

        int keyCode = event.getKeyCode();
        switch (keyCode) {
            // Back and left both act as the back button.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                onBackPressed();
                return;
            // These keys are consumed with no action, so the helper never sees them.
            case KeyEvent.KEYCODE_ENTER:
            case 1003:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // not handled
                return;
            default:
                break;
        }

        FocusInputHandlerHelper.handleFocusControlEvent(event, getWindow());
    }

    @Override
    public void onPause() {
        // The mySPIN listeners are held only while the screen is resumed, pairing with the
        // registration in onResume.
        MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        MySpinServerSDK.sharedInstance().removeFocusControlListener();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        MySpinServerSDK.sharedInstance().setFocusControlListener(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("serverData");
        LocalBroadcastManager.getInstance(this).registerReceiver(serverDataReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Unregistering in onStop pairs with onStart, so a stopped screen gets no broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverDataReceiver);
        super.onStop();
    }
}
