package app.document;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Sensor;

import app.ble.ConnectGattCallback;
import app.ble.InstallationGattCallback;

/**
 * Finds a tyre sensor over Bluetooth LE, sets it up through its GATT services and records it on the
 * hub. Install and replace take the strongest new sensor heard; sync and connect look for one
 * known address. Sensors that advertise the eefe service are set up with InstallationGattCallback;
 * others (midget sensors) only have their versions read with ConnectGattCallback. Progress runs
 * from 0 to 100: the scan fills the first half, the Bluetooth and hub steps the rest. Results
 * arrive on the main thread. Only one search runs at a time.
 */
public abstract class InstallationHelper {

    private static final String TAG = "InstallationHelper";

    private static final int SCAN_SECONDS = 30;

    /**
     * After the first new sensor is heard, others are collected this long before the strongest is
     * taken.
     */
    private static final long PICK_DELAY_MS = 3000;

    private static final long GATT_TIMEOUT_MS = 30000;

    /**
     * Slow mode interval written to the sensor (only its low byte goes out).
     */
    private static final int SLOW_MODE_VALUE = 300;

    /**
     * Midget sensors carry no owner key; this is the key the hub keeps for them.
     */
    private static final String MIDGET_SECRET_KEY = "0000000000000000";

    /**
     * Status texts that NewSensorActivity compares by id: Bluetooth off, no sensor heard, the
     * sensor did not answer, the sensor sits on another bike of this user, and the sensor belongs
     * to someone else.
     */
    private static final int STATUS_BLUETOOTH_OFF = 2131886178;
    private static final int STATUS_NOT_FOUND = 2131886759;
    private static final int STATUS_NO_RESPONSE = 2131886755;
    private static final int STATUS_OTHER_BIKE = 2131886794;
    private static final int STATUS_OTHER_OWNER = 2131886987;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static Search search;

    public interface InstallListener {
        void onInstalled(String bda, int position, Sensor sensor);
    }

    public interface PairListener {
        void onPaired(String oldBda, String newBda, int position, Sensor sensor, Sensor oldSensor);
    }

    public interface ProgressListener {
        void onProgress(int progress, int max);
    }

    /**
     * onError gets a status text, the sensor address ("" when none was found) and the position;
     * onDone means the hub refused the session (403).
     */
    public interface InstallErrorListener {
        void onError(String status, String bda, int position);

        void onDone();
    }

    public interface ReleaseListener {
        void onError(String status, String bda, int position);
    }

    private interface Failure {
        void fail(String status, String bda);
    }

    private interface Found {
        void onFound(BluetoothDevice device, String bda, boolean midget);
    }

    private interface GattResult {
        void onDone(String firmware, String hardware);

        void onError(String message);
    }

    /**
     * Device information text; trailing zero bytes are dropped and null gives "".
     */
    public static String bytesToText(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0) {
            length--;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8).trim();
    }

    /**
     * Installs a new sensor at position of the bike: it must not be on another bike or installed
     * by someone else. It is locked with the owner key, given the limits and saved on the hub.
     */
    public static void scanForInstall(String bikeId, String bikeKey, int position, byte[] pressureLimits,
                                      InstallListener listener, ProgressListener progressListener,
                                      InstallErrorListener errorListener) {
        Failure failure = (status, bda) -> errorListener.onError(status, bda, position);
        startSearch(new Search(null, bikeId, progressListener, failure, (device, bda, midget) ->
                checkFree(bda, bikeId, failure, errorListener, () -> {
                    Sensor sensor = newSensor(bda, bikeId, bikeKey, position, midget);
                    setUp(device, sensor, pressureLimits, progressListener, failure, () ->
                            DocumentHelper.saveSensorDocument(sensor, true, hubCallback(bda, progressListener, failure, errorListener,
                                    () -> listener.onInstalled(bda, position, sensor))));
                })));
    }

    /**
     * Replaces oldSensor at position with a new sensor found the same way as an install.
     */
    public static void scanForPair(String bikeKey, String bikeId, Sensor oldSensor, int position, byte[] pressureLimits,
                                   PairListener listener, ProgressListener progressListener,
                                   InstallErrorListener errorListener) {
        Failure failure = (status, bda) -> errorListener.onError(status, bda, position);
        startSearch(new Search(null, bikeId, progressListener, failure, (device, bda, midget) ->
                checkFree(bda, bikeId, failure, errorListener, () -> {
                    Sensor sensor = newSensor(bda, bikeId, bikeKey, position, midget);
                    setUp(device, sensor, pressureLimits, progressListener, failure, () ->
                            DocumentHelper.replaceSensor(sensor, oldSensor, hubCallback(bda, progressListener, failure, errorListener,
                                    () -> listener.onPaired(oldSensor.getBda(), bda, position, sensor, oldSensor))));
                })));
    }

    /**
     * Writes the settings again to the installed sensor at bda with its key, then saves the
     * versions it reports.
     */
    public static void scanForSync(Sensor sensor, String bda, int position, String key, byte[] pressureLimits,
                                   InstallListener listener, ProgressListener progressListener,
                                   InstallErrorListener errorListener) {
        Failure failure = (status, address) -> errorListener.onError(status, address, position);
        startSearch(new Search(bda, sensor.getBikeId(), progressListener, failure, (device, address, midget) -> {
            GattResult result = versionsThen(sensor, () -> {
                // a synced sensor is in use again (status 2 is "needs sync")
                sensor.setStatus(1);
                DocumentHelper.saveSensorDocument(sensor, false, hubCallback(bda, progressListener, failure, errorListener,
                        () -> listener.onInstalled(bda, position, sensor)));
            }, failure, bda);
            if (midget) {
                readVersions(device, progressListener, result);
            } else {
                configure(device, bda, key, pressureLimits, progressListener, result);
            }
        }));
    }

    /**
     * Makes sure the sensor at bda is within reach by reading its versions, as a release needs.
     * Reading the device information needs no key, so secretKey is not sent.
     */
    public static void connectSensor(Sensor sensor, String bda, int position, String secretKey,
                                     InstallListener listener, ProgressListener progressListener,
                                     ReleaseListener releaseListener) {
        Failure failure = (status, address) -> releaseListener.onError(status, address, position);
        startSearch(new Search(bda, sensor.getBikeId(), progressListener, failure, (device, address, midget) ->
                readVersions(device, progressListener, versionsThen(sensor, () -> {
                    progressListener.onProgress(100, 100);
                    listener.onInstalled(bda, position, sensor);
                }, failure, bda))));
    }

    private static String text(int id) {
        return FoboApplication.instance.getString(id);
    }

    private static Sensor newSensor(String bda, String bikeId, String bikeKey, int position, boolean midget) {
        long now = new Date().getTime() / 1000;
        Sensor sensor = new Sensor();
        sensor.setBda(bda);
        sensor.setKey(bikeKey);
        sensor.setBikeId(bikeId);
        sensor.setAirpair(bikeId);
        sensor.setTireId(position);
        sensor.setTirePosition(position);
        sensor.setStatus(1);
        sensor.setAlertType(Sensor.NORMAL);
        sensor.setVersion(1);
        sensor.setType(midget ? "midget" : "bike");
        // The account secret (kept since migration) locks every sensor of the user; without it
        // the bike key does.
        String secretKey = FoboApplication.instance.getStringPreference("SECRET_KEY", "");
        sensor.setSecretKey(midget ? MIDGET_SECRET_KEY : (secretKey.isEmpty() ? bikeKey : secretKey));
        sensor.setCreatedTimestamp(now);
        sensor.setLastSeenTimestamp(now);
        return sensor;
    }

    /**
     * A sensor of another of the user's bikes, or one the hub reports installed, cannot be taken.
     */
    private static void checkFree(String bda, String bikeId, Failure failure, InstallErrorListener errorListener, Runnable next) {
        Sensor known = Sensor.getSensorList().get(bda);
        if (known != null && known.getBikeId() != null && !known.getBikeId().equals(bikeId)) {
            failure.fail(text(STATUS_OTHER_BIKE), bda);
            return;
        }
        // Without an airpair the hub answers whether the address is installed on any bike.
        DocumentHelper.checkInstall(bda, "", new DocumentHelper.FirmwareCallback() {
            @Override
            public void onResult(boolean installed) {
                if (installed) {
                    failure.fail(text(STATUS_OTHER_OWNER), bda);
                } else {
                    next.run();
                }
            }

            @Override
            public void onError3(String errorMessage) {
                failure.fail(errorMessage, bda);
            }

            @Override
            public void onNoInternetConnection() {
                failure.fail(text(R.string.internet_not_available), bda);
            }

            @Override
            public void onForbidden() {
                errorListener.onDone();
            }
        });
    }

    private static void setUp(BluetoothDevice device, Sensor sensor, byte[] pressureLimits, ProgressListener progressListener,
                              Failure failure, Runnable next) {
        GattResult result = versionsThen(sensor, next, failure, sensor.getBda());
        if (Sensor.isMidgetSensor(sensor.getType())) {
            readVersions(device, progressListener, result);
        } else {
            configure(device, sensor.getBda(), sensor.getSecretKey(), pressureLimits, progressListener, result);
        }
    }

    /**
     * Keeps the versions read (an owned sensor reports none) and carries on.
     */
    private static GattResult versionsThen(Sensor sensor, Runnable next, Failure failure, String bda) {
        return new GattResult() {
            @Override
            public void onDone(String firmware, String hardware) {
                if (!firmware.isEmpty()) {
                    sensor.setFirmware(firmware);
                }
                if (!hardware.isEmpty()) {
                    sensor.setHardware(hardware);
                }
                next.run();
            }

            @Override
            public void onError(String message) {
                failure.fail(message, bda);
            }
        };
    }

    private static DocumentHelper.ActionCallback2 hubCallback(String bda, ProgressListener progressListener, Failure failure,
                                                              InstallErrorListener errorListener, Runnable success) {
        return new DocumentHelper.ActionCallback2() {
            @Override
            public void onSuccess() {
                progressListener.onProgress(100, 100);
                success.run();
            }

            @Override
            public void onError2(String message) {
                failure.fail(message, bda);
            }

            @Override
            public void onUnauthorized() {
                errorListener.onDone();
            }

            @Override
            public void onNoInternetConnection() {
                failure.fail(text(R.string.internet_not_available), bda);
            }
        };
    }

    /**
     * Locks the sensor with key and writes its settings; pressureLimits go out as its sensor id
     * block.
     */
    private static void configure(BluetoothDevice device, String bda, String key, byte[] pressureLimits,
                                  ProgressListener progressListener, GattResult result) {
        Session session = new Session(result);
        session.connect(device, new InstallationGattCallback(bda, key, SLOW_MODE_VALUE, pressureLimits,
                new InstallationGattCallback.InstallationListener() {
                    @Override
                    public void onConnected() {
                        session.progress(progressListener, 60);
                    }

                    @Override
                    public void onNotifyEnabled() {
                        session.progress(progressListener, 70);
                    }

                    @Override
                    public void onAirpaired() {
                        session.progress(progressListener, 80);
                    }

                    @Override
                    public void onOwned() {
                        session.progress(progressListener, 80);
                    }

                    @Override
                    public void onInstallationDone(String sourceName, String firmwareVersion, String hardwareVersion) {
                        session.progress(progressListener, 90);
                        session.done(firmwareVersion, hardwareVersion);
                    }

                    @Override
                    public void onError(String message) {
                        session.error(message);
                    }
                }));
    }

    private static void readVersions(BluetoothDevice device, ProgressListener progressListener, GattResult result) {
        Session session = new Session(result);
        session.connect(device, new ConnectGattCallback(new ConnectGattCallback.ConnectListener() {
            @Override
            public void onSuccess(String firmware, String hardware) {
                session.progress(progressListener, 90);
                session.done(firmware, hardware);
            }

            @Override
            public void onFailure(String message) {
                session.error(message == null || message.isEmpty() ? text(STATUS_NO_RESPONSE) : message);
            }
        }));
    }

    private static void startSearch(Search next) {
        if (search != null) {
            search.finish();
        }
        if (!BluetoothHelper.isBluetoothEnabled() || BluetoothHelper.lacksBluetoothPermissions()) {
            next.failure.fail(text(STATUS_BLUETOOTH_OFF), next.address == null ? "" : next.address);
            return;
        }
        search = next;
        if (next.address == null) {
            BluetoothHelper.startSensorScan(next);
        } else {
            BluetoothHelper.startTrackedScan(next.address, next);
        }
        handler.postDelayed(next.tick, 1000);
    }

    /**
     * One scan. With an address it waits for that sensor; without one it takes the strongest
     * sensor that is not already on the bike.
     */
    private static class Search extends ScanCallback {
        final String address;
        final String bikeId;
        final ProgressListener progressListener;
        final Failure failure;
        final Found found;
        final Runnable tick = this::onTick;
        final Runnable pick = this::onPick;
        ScanResult best;
        int seconds = 0;
        boolean finished = false;

        Search(String address, String bikeId, ProgressListener progressListener, Failure failure, Found found) {
            this.address = address;
            this.bikeId = bikeId;
            this.progressListener = progressListener;
            this.failure = failure;
            this.found = found;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (finished || result.getDevice() == null) {
                return;
            }
            String bda = result.getDevice().getAddress().replace(":", "");
            if (address != null) {
                if (bda.equalsIgnoreCase(address)) {
                    best = result;
                    onPick();
                }
                return;
            }
            Sensor known = Sensor.getSensorList().get(bda);
            if (known != null && bikeId != null && bikeId.equals(known.getBikeId())) {
                return;
            }
            if (best == null) {
                handler.postDelayed(pick, PICK_DELAY_MS);
            }
            if (best == null || result.getRssi() > best.getRssi()) {
                best = result;
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed: " + errorCode);
            if (!finished) {
                finish();
                failure.fail(text(STATUS_BLUETOOTH_OFF), address == null ? "" : address);
            }
        }

        private void onTick() {
            if (finished) {
                return;
            }
            seconds++;
            progressListener.onProgress(seconds * 50 / SCAN_SECONDS, 100);
            if (seconds >= SCAN_SECONDS) {
                finish();
                failure.fail(text(STATUS_NOT_FOUND), address == null ? "" : address);
            } else {
                handler.postDelayed(tick, 1000);
            }
        }

        private void onPick() {
            if (finished || best == null) {
                return;
            }
            finish();
            String bda = best.getDevice().getAddress().replace(":", "");
            // The eefe service shows as "feee" in bytes 5 and 6, as BluetoothHelper reads it.
            byte[] record = best.getScanRecord() == null ? null : best.getScanRecord().getBytes();
            String hex = record == null ? "" : BluetoothHelper.bytesToHex(record);
            boolean midget = hex.length() < 14 || !hex.substring(10, 14).equalsIgnoreCase("feee");
            Log.e(TAG, "found " + bda + (midget ? " (midget)" : " (bike)") + " rssi " + best.getRssi());
            progressListener.onProgress(50, 100);
            found.onFound(best.getDevice(), bda, midget);
        }

        void finish() {
            finished = true;
            handler.removeCallbacks(tick);
            handler.removeCallbacks(pick);
            if (search == this) {
                search = null;
            }
            if (address == null) {
                BluetoothHelper.stopSensorScan();
            } else {
                BluetoothHelper.stopTrackedScan();
            }
            // Releases the scan priority, so continuous scanning can start again afterwards.
            BluetoothHelper.stopScan2();
        }
    }

    /**
     * One GATT connection with a time limit. Its result is handed on once, on the main thread.
     */
    private static class Session implements Runnable {
        final GattResult result;
        BluetoothGatt gatt;
        boolean finished = false;

        Session(GattResult result) {
            this.result = result;
        }

        void connect(BluetoothDevice device, BluetoothGattCallback callback) {
            handler.postDelayed(this, GATT_TIMEOUT_MS);
            gatt = device.connectGatt(FoboApplication.instance, false, callback, BluetoothDevice.TRANSPORT_LE);
        }

        void progress(ProgressListener progressListener, int progress) {
            handler.post(() -> {
                if (!finished) {
                    progressListener.onProgress(progress, 100);
                }
            });
        }

        void done(String firmware, String hardware) {
            handler.post(() -> {
                if (end()) {
                    result.onDone(firmware, hardware);
                }
            });
        }

        void error(String message) {
            handler.post(() -> {
                if (end()) {
                    result.onError(message);
                }
            });
        }

        /**
         * The time limit: the link is dropped and the sensor counts as not answering.
         */
        @Override
        public void run() {
            if (end()) {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
                result.onError(text(STATUS_NO_RESPONSE));
            }
        }

        private boolean end() {
            if (finished) {
                return false;
            }
            finished = true;
            handler.removeCallbacks(this);
            return true;
        }
    }
}
