/*
 * Runs one firmware update as a chain of callbacks. onCreate reads the extras and calls
 * startUpdate, which checks Bluetooth, permission and address before OadHelper sends the image.
 * onOadResult only records updated and failure, and onOadFinished then shows the failure or, after
 * a restart delay on the main-thread handler, calls readNewFirmware. Its callbacks fill in the
 * sensor's revisions and end in saveSensor. The running flag is shared by every step: it marks an
 * update in progress, lets onDestroy stop it and makes saveSensor act once. One button serves as
 * Retry after a failure and Close after success.
 */
package my.com.valletra.fobobike2.activities;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.document.BluetoothHelper;
import app.document.ConnectivityHelper;
import app.document.DocumentHelper;
import app.document.OadHelper;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Sensor;

/**
 * Flashes the TI firmware that FoboBaseActivity.unzipFirmware left in the external files dir
 * (preference PREFERENCE_FIRMWARE_OAD_TI_FILE) to the sensor "bda" of bike "bikeId" through
 * OadHelper. After a good download it reads the sensor's new firmware and hardware revisions,
 * saves the sensor to the hub and returns RESULT_OK.
 */
public class OadActivity extends FoboBaseActivity {

    private static final String TAG = "OadActivity";

    /**
     * The sensor restarts into the new image once the last block is in; the read waits for it.
     */
    private static final long RESTART_DELAY_MS = 5000L;

    /**
     * Sensor address as passed in the "bda" extra; toAddress turns it into the colon form
     * Bluetooth needs.
     */
    private String bda;
    private String bikeId;
    /**
     * Looked up by bda; readNewFirmware writes the new revisions into this object and saveSensor
     * sends it to the hub.
     */
    private Sensor sensor;

    private TextView currentFirmwareText;
    private TextView statusText;
    private ProgressBar progressBar;
    private Button button;

    /**
     * Handler on the main looper, so the delayed readNewFirmware runs on the UI thread and
     * onDestroy can cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the start of a download until saveSensor runs or a failed download is shown.
     * onDestroy stops OadHelper only while it is set, and saveSensor ignores every call after the
     * first.
     */
    private boolean running = false;
    /**
     * Set from the last onOadResult; it decides what onOadFinished does and whether the button
     * closes the screen or retries.
     */
    private boolean updated = false;
    /**
     * Message of a failed result; empty after a good result or a new start.
     */
    private String failure = "";

    /**
     * Pads the root by the system bars and display cutout and consumes the insets, so they are not
     * passed further down.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oad);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.oad_root), OadActivity::applyWindowInsets);

        bda = getIntent().getStringExtra("bda");
        bikeId = getIntent().getStringExtra("bikeId");
        sensor = Sensor.getInstance(bda);
        Log.e(TAG, "onCreate: bikeId = " + bikeId + ", bda = " + bda);

        currentFirmwareText = findViewById(R.id.oad_current_firmware);
        statusText = findViewById(R.id.oad_status);
        progressBar = findViewById(R.id.oad_progress);
        button = findViewById(R.id.oad_button);
        ((TextView) findViewById(R.id.oad_bda)).setText(getString(R.string.oad_sensor, bda));
        showCurrentFirmware();
        // The newest TI firmware name comes from preferences; an empty value shows as "-".
        String latest = FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "");
        ((TextView) findViewById(R.id.oad_new_firmware)).setText(getString(R.string.oad_new_firmware, latest.isEmpty() ? "-" : latest));
        findViewById(R.id.oad_close).setOnClickListener(v -> finish());
        // The same button closes the screen after a successful update and retries after a failure;
        // showProgress hides it while work is running.
        button.setOnClickListener(v -> {
            if (updated) {
                finish();
            } else {
                startUpdate();
            }
        });

        // A recreated screen does not restart a download on its own; Retry does.
        if (savedInstanceState == null) {
            startUpdate();
        } else {
            showFailure("");
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending readNewFirmware, so the delayed read does not start after the screen is
        // gone.
        handler.removeCallbacksAndMessages(null);
        if (running) {
            // A download still in progress is stopped together with the screen.
            OadHelper.stopOad();
        }
        super.onDestroy();
    }

    private void showCurrentFirmware() {
        String firmware = sensor.getFirmware();
        // A null or empty firmware is shown as "-".
        currentFirmwareText.setText(getString(R.string.oad_current_firmware, firmware == null || firmware.isEmpty() ? "-" : firmware));
    }

    /**
     * Bluetooth must be on and, from Android 12, the connect permission granted; a missing
     * firmware file is reported by the download itself.
     */
    private void startUpdate() {
        if (!BluetoothHelper.isBluetoothEnabled()) {
            showFailure(getString(R.string.msg_bluetooth_off));
            return;
        }
        if (!ConnectivityHelper.hasBluetoothConnectPermission(this)) {
            showFailure(getString(R.string.msg_bluetooth_connect_permission));
            return;
        }
        // For example "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6"; a bda that does not have 12
        // characters once its colons are removed is only upper-cased and then fails the check
        // below.
        String address = toAddress(bda);
        // getRemoteDevice throws on an address that is not in the upper-case colon form, so a bad
        // address stops here with the generic update error.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            showFailure(getString(R.string.error_update_sensor));
            return;
        }
        // Set before the download starts, so onDestroy can stop it from the first callback on.
        running = true;
        failure = "";
        showProgress(getString(R.string.oad_connecting));
        OadHelper.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        // onOadStarted and onOadFinished move to the UI thread, while onOadResult only stores its
        // values. onOadFinished reads those values, so it relies on the result arriving before the
        // finish.
        OadHelper.startOadUpdate(this, new OadHelper.OadUpdateCallback() {
            @Override
            public void onOadStarted() {
                runOnUiThread(() -> showProgress(getString(R.string.oad_sending)));
            }

            @Override
            public void onOadResult(boolean success, String versionCode, String message) {
                Log.e(TAG, "onOadResult: " + success + ", image " + versionCode + ", " + message);
                updated = success;
                // A null message is handled in onOadFinished, which then shows the generic error.
                failure = success ? "" : message;
            }

            @Override
            public void onOadFinished() {
                runOnUiThread(() -> {
                    if (updated) {
                        showProgress(getString(R.string.oad_reading));
                        // The read is only scheduled here, and running stays true so that
                        // saveSensor will accept the outcome.
                        handler.postDelayed(OadActivity.this::readNewFirmware, RESTART_DELAY_MS);
                    } else {
                        // Cleared so onDestroy no longer stops OadHelper for a download that has
                        // already ended.
                        running = false;
                        // With no message the generic update error is shown; otherwise the message
                        // is placed into the oad_failed text.
                        showFailure(failure == null || failure.isEmpty() ? getString(R.string.error_update_sensor)
                                : getString(R.string.oad_failed, failure));
                    }
                });
            }
        });
    }

    /**
     * OadHelper hands the firmware revision to onDeviceMessage, the hardware revision to
     * onDeviceError and a failed connection to onDeviceReady. The link drop after the reads ends
     * the update.
     */
    private void readNewFirmware() {
        OadHelper.connectDevice(this, new OadHelper.OadConnectionCallback() {
            @Override
            public void onConnectionResult(boolean success) {
                // A failed connection skips the reads and saves the sensor as it is; a good one
                // waits for onDeviceReady.
                if (!success) {
                    runOnUiThread(OadActivity.this::saveSensor);
                }
            }

            @Override
            public void onDeviceReady() {
                // Both this path and a failed connection end in saveSensor, and its running guard
                // keeps a second call from saving again.
                runOnUiThread(OadActivity.this::saveSensor);
            }

            @Override
            public void onDeviceMessage(String firmware) {
                // A blank answer keeps the revision already on the sensor; any other answer is
                // trimmed before it is stored.
                if (firmware != null && !firmware.isEmpty()) {
                    sensor.setFirmware(firmware.trim());
                }
            }

            @Override
            public void onDeviceError(String hardware) {
                if (hardware != null && !hardware.isEmpty()) {
                    sensor.setHardware(hardware.trim());
                }
            }
        });
    }

    /**
     * Stores the revisions read on the hub, so the next bike list keeps them. The firmware is on
     * the sensor whatever the hub answers.
     */
    private void saveSensor() {
        // Only the first call after a download goes through; later calls, and calls after a
        // failure, return here.
        if (!running) {
            return;
        }
        running = false;
        // Every outcome below ends in showSuccess, so a hub error only reaches the log.
        DocumentHelper.saveSensorDocument(sensor, false, new DocumentHelper.ActionCallback2() {
            @Override
            public void onSuccess() {
                showSuccess();
            }

            @Override
            public void onError2(String message) {
                Log.e(TAG, "saveSensor: " + message);
                showSuccess();
            }

            @Override
            public void onUnauthorized() {
                Log.e(TAG, "saveSensor: unauthorized");
                showSuccess();
            }

            @Override
            public void onNoInternetConnection() {
                Log.e(TAG, "saveSensor: no internet connection");
                showSuccess();
            }
        });
    }

    private void showProgress(String status) {
        // The screen is kept on while progress shows; showSuccess and showFailure clear the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(status);
        button.setVisibility(View.GONE);
    }

    private void showSuccess() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Redraws the current firmware from the sensor, which now holds any revision read after
        // the update.
        showCurrentFirmware();
        progressBar.setVisibility(View.GONE);
        statusText.setText(R.string.sensor_updated);
        button.setText(R.string.button_close);
        button.setVisibility(View.VISIBLE);
        // RESULT_OK tells the caller that the sensor was updated; showFailure sets no result.
        setResult(RESULT_OK);
    }

    private void showFailure(String message) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressBar.setVisibility(View.GONE);
        statusText.setText(message);
        // Retry runs startUpdate again through the button listener.
        button.setText(R.string.btn_retry);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Sensor addresses are kept without colons ("A1B2C3D4E5F6"); Bluetooth wants
     * "A1:B2:C3:D4:E5:F6".
     */
    private static String toAddress(String bda) {
        // Colons are removed and letters upper-cased before the length check, so
        // "a1:b2:c3:d4:e5:f6" and "A1B2C3D4E5F6" give the same 12 characters; null gives an empty
        // string.
        String hex = bda == null ? "" : bda.replace(":", "").toUpperCase();
        if (hex.length() != 12) {
            // Any other length is returned upper-cased as given, and startUpdate then rejects it.
            return bda == null ? "" : bda.toUpperCase();
        }
        StringBuilder address = new StringBuilder();
        // Takes two characters per step, at i = 0, 2, 4, 6, 8 and 10, with a colon before every
        // pair but the first, which gives six pairs.
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                address.append(':');
            }
            address.append(hex, i, i + 2);
        }
        return address.toString();
    }
}
