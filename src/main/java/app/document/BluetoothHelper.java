/*
 * Runs Bluetooth LE scanning for tyre sensors and turns their advertisements into sensor readings.
 * Registered sensor addresses are kept in a list that stays in step with per-address scan filters.
 * startScanContinuous starts a priority-ranked scan through startScan, and a 60-second watchdog
 * restarts that scan when results stop arriving. Each result goes through the normal callback into
 * processSensorRecord. That method decodes pressure, temperature and battery, then updates the
 * Sensor and broadcasts, caches, logs and uploads it. All state lives in static fields shared by
 * every caller, and timers and delayed scan starts run on the main looper.
 */
package app.document;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.services.FoboService;

/**
 * Holds only static members, so it serves as a process-wide scan controller and is never
 * instantiated directly.
 */
public abstract class BluetoothHelper {
    /**
     * Fetched lazily from the default adapter by getBluetoothAdapter; it stays null on a device
     * without Bluetooth.
     */
    private static BluetoothAdapter bluetoothAdapter = null;

    /**
     * Cached by getScanner once it is non-null, so later calls reuse the same scanner instance.
     */
    private static BluetoothLeScanner scanner = null;
    /**
     * Callback of the scan that startScan most recently accepted. The delayed start checks it to
     * drop a start that was superseded within the 100 ms delay.
     */
    private static ScanCallback currentScanCallback;
    private static ScanCallback trackedScanCallback;
    /**
     * Each scan kind keeps its own callback so that its stop method can stop exactly that scan
     * without touching the others.
     */
    private static ScanCallback sensorScanCallback, normalScanCallback;
    private static ScanCallback secondaryScanCallback;
    /**
     * The three service UUIDs used to build the shared service filters for the sensor, tracked and
     * secondary scans.
     */
    private static final UUID eefeServiceUuid = UUID.fromString("0000eefe-0000-1000-8000-00805f9b34fb");
    public static final UUID service126Uuid = UUID.fromString("00000126-0000-1000-8000-00805f9b34fb");
    private static final UUID faf0ServiceUuid = UUID.fromString("0000faf0-0000-1000-8000-00805f9b34fb");
    /**
     * Uppercase digits used by bytesToHex, so any comparison against its output must upper-case or
     * lower-case both sides first.
     */
    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
    private static ScanSettings scanSettings;
    private static ScanFilter faf0ScanFilter;
    private static ScanFilter uuid126ScanFilter;
    private static ScanFilter eefeScanFilter;
    /**
     * True between an accepted startScan and the next stopScan2. The per-kind stop methods leave
     * it set.
     */
    private static boolean scanning = false;
    /**
     * Priority of the running scan: 1 for the basic scan and 3 for the sensor, tracked and
     * secondary scans. stopScan2 resets it to 1.
     */
    private static int scanPriority = 1;
    /**
     * Colon-free device addresses. processSensorRecord ignores every device whose address is not
     * in this list.
     */
    private static ArrayList sensorAddresses = new ArrayList();
    /**
     * One address filter per entry of sensorAddresses. The continuous scan uses these filters and
     * does not start when the list is empty.
     */
    private static List scanFilters = new ArrayList();
    private static androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;
    private static long lastScanTime = 0;
    /**
     * True only while a continuous basic scan accepted by startScan is running. stopScan2 clears
     * it, so startScanContinuous can start again.
     */
    public static boolean continuousScanning = false;
    private final static String TAG = "BluetoothHelper";
    /**
     * Watchdog timer armed by restartScanning. At most one runs at a time, because each re-arm and
     * each stopScan2 cancels the previous one.
     */
    private static CountDownTimer restartTimer;
    /**
     * Tag passed to CsvLogger. Both decode paths set it to the same value before logging.
     */
    public static String logType;

    /**
     * Starts a priority-3 scan with the three service filters. Because of its priority it replaces
     * a running basic scan, and only another priority-3 scan can replace it.
     */
    public static boolean startSecondarySensorScan(String macAddr, ScanCallback scanCallback) {
        secondaryScanCallback = scanCallback;
        List scanFilters = new ArrayList();
        scanFilters.add(getFaf0ScanFilter());
        scanFilters.add(get126ScanFilter());
        scanFilters.add(getEefeScanFilter());

        return startScan(3, scanFilters, getScanSettings(), secondaryScanCallback);
    }

    /**
     * Starts a priority-1 scan with the caller's filters. It is refused, returning false, while
     * any priority-3 scan is running.
     */
    public static boolean startBasicScan(List<ScanFilter> scanFilters, ScanCallback scanCallback) {
        Log.e(TAG, "start basic scanning");
        normalScanCallback = scanCallback;
        return startScan(1, scanFilters, getScanSettings(), normalScanCallback);
    }

    /**
     * Same priority-3 service-filter scan as the sensor scan, but under its own callback so
     * stopTrackedScan can end it separately.
     */
    public static boolean startTrackedScan(String macAddr, ScanCallback scanCallback) {
        // Clearing the last-seen stamp makes the next restartScanning treat the scan as stale and
        // force a restart when its timer ends.
        FoboApplication.instance.putStringPreference("SENSOR_SCAN", "");
        trackedScanCallback = scanCallback;
        List scanFilters = new ArrayList();
        scanFilters.add(getFaf0ScanFilter());
        scanFilters.add(get126ScanFilter());
        scanFilters.add(getEefeScanFilter());

        return startScan(3, scanFilters, getScanSettings(), trackedScanCallback);
    }

    /**
     * Priority-3 scan with the service filters. It outranks the continuous basic scan, which it
     * stops through startScan.
     */
    public static boolean startSensorScan(ScanCallback scanCallback) {
        sensorScanCallback = scanCallback;
        List scanFilters = new ArrayList();
        scanFilters.add(getFaf0ScanFilter());
        scanFilters.add(get126ScanFilter());
        scanFilters.add(getEefeScanFilter());
        Log.e("Scan", "HERE");

        return startScan(3, scanFilters, getScanSettings(), sensorScanCallback);
    }

    /**
     * Arbitrates between scans by priority, with one active scan at a time. The return value
     * reports only whether the request was accepted, not whether the platform scan actually
     * started.
     */
    public static boolean startScan(int priority, List<ScanFilter> scanFilters, ScanSettings scanSettings, ScanCallback callback) {

        Log.e(TAG, "start scan enter");
        // A lower priority cannot replace a running scan, but an equal or higher one can. For
        // example, a running sensor scan (3) makes startBasicScan (1) return false, while another
        // sensor scan (3) is accepted.
        if (scanning && priority < scanPriority) {
            Log.e(TAG, "false here");
            return false;
        }
        Log.e(TAG, "true here");
        // stopScan2 also resets continuousScanning and cancels the watchdog, so replacing the
        // continuous scan ends its automatic restarts until startScanContinuous runs again.
        if (scanning) stopScan2();
        scanPriority = priority;
        scanning = true;
        currentScanCallback = callback;
        if (getScanner() != null) {
            // The platform start is deferred by 100 ms on the main looper, giving the stop issued
            // just above a moment to take effect before the next start.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the start if stopScan2 ran, or another startScan swapped in a
                    // different callback, during the delay. A superseded request therefore never
                    // starts a second scan.
                    if (scanning && currentScanCallback == callback) {
                        getScanner().startScan(scanFilters, scanSettings, callback);
                    }
                }
            }, 100);
            // Only logs the filters; a service-UUID filter has no device address, so it prints
            // null here.
            if (scanFilters != null) {

                Log.e("Bluetooth", "Start Scan Filer " + scanFilters.size() + " Sensors");
                for (int i = 0; i < scanFilters.size(); i++) {
                    Log.e("Bluetooth", "Start Scan Filter " + scanFilters.get(i).getDeviceAddress());
                }
            }
        }

        // Still true when no scanner is available: the state is marked as scanning even though
        // nothing was scheduled.
        return true;
    }

    /**
     * Re-arms a 60-second watchdog. Every scan result calls this method, so the timer only
     * finishes after a full minute without results.
     */
    public static void restartScanning() {

        Log.e("Bluetooth", "enter bluetoothRestartScanning");
        Log.e("Bluetooth", "restart Bluetooth Scanning isContinuousScanning: " + continuousScanning);

        boolean forceRestartScanning = true;
        // SENSOR_SCAN holds the wall-clock milliseconds of the last result or forced restart. When
        // it is empty, as after startTrackedScan, the restart is always forced.
        if (!FoboApplication.instance.getStringPreference("SENSOR_SCAN", "").equals("")) {
            long lastSeenTimestamp = Long.parseLong(FoboApplication.instance.getStringPreference("SENSOR_SCAN", ""));
            // the stored timestamp is in milliseconds
            long difference = new Date().getTime() - lastSeenTimestamp;
            long differenceMinutes = difference / 60000;
            // Integer minutes, truncated: 299999 ms gives 4 and no force, while 300000 ms gives 5
            // and forces a restart.
            forceRestartScanning = differenceMinutes >= 5;
        }

        Log.e("Bluetooth", "forceRestartScanning: " + forceRestartScanning);

        // Cancels any pending watchdog so repeated calls keep a single timer running.
        if (restartTimer != null) restartTimer.cancel();

        // The decision is taken now, when the timer is armed, not when it finishes. A stamp
        // written during the minute therefore does not change this timer's outcome.
        boolean a = forceRestartScanning;
        // The timer is built inside a main-looper post so its callbacks run on the main thread
        // whichever thread called this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Ticks are ignored; only the finish after 60 seconds matters.
                restartTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        // Forced case: stamp the time, then fully stop and restart the continuous
                        // scan. startScanContinuous arms a fresh watchdog.
                        if (a) {
                            FoboApplication.instance.putStringPreference("SENSOR_SCAN", String.valueOf(new Date().getTime()));

                            Log.e("Bluetooth", "restart start scan continuous");

                            stopScan2();
                            startScanContinuous();

                        } else {
                            // Not forced: re-arm and check again in a minute. With a stamp 3
                            // minutes old, the checks at 3 and 4 minutes decline and the one at 5
                            // minutes forces a restart.
                            restartScanning();
                        }

                    }
                };

                restartTimer.start();
            }
        });
    }

    /**
     * Entry point of the continuous scan. It needs the scan and connect permissions on Android 12
     * and later, plus an enabled adapter; otherwise it does nothing, not even arming the watchdog.
     */
    public static void startScanContinuous() {

        Log.e("isContinuousScanning", String.valueOf(continuousScanning));
        Log.e("bluetooth", "start Scan Continous: " + continuousScanning);

        if (!lacksBluetoothPermissions() && isBluetoothEnabled()) {
            if (!continuousScanning) {
                // With no registered sensor it starts no scan but still arms the watchdog below,
                // so the restart check keeps running.
                if (scanFilters.size() != 0) {
                    Log.e(TAG, "startScanContinuous: logged in");

                    // Records whether startScan accepted the request. A refusal caused by a
                    // priority-3 scan leaves continuousScanning false.
                    continuousScanning = startBasicScan(scanFilters, getNormalScanCallback());
                }
                Log.e(TAG, "scanFilters size: " + scanFilters.size());
                restartScanning();
            } else {
                Log.e(TAG, "startScanContinuous: scanning is running");
            }
        }
    }

    /**
     * Stops only the sensor-scan callback. The scanning flag and priority stay as they were, so a
     * following basic scan may still be refused until stopScan2 runs.
     */
    public static void stopSensorScan() {
        if (sensorScanCallback != null && getScanner() != null) {
            getScanner().stopScan(sensorScanCallback);
            sensorScanCallback = null;
        }
    }

    public static void stopSecondarySensorScan() {
        if (secondaryScanCallback != null && getScanner() != null) {
            getScanner().stopScan(secondaryScanCallback);
            secondaryScanCallback = null;
        }
    }

    /**
     * Resets every piece of scan state and stops the current and normal callbacks. The flags are
     * reset even when the adapter is off, while the platform stop calls happen only when it is on.
     */
    public static void stopScan2() {

        Log.e("Bluetooth", "Stop Scan");
        scanning = false;
        continuousScanning = false;
        scanPriority = 1;
        // Clearing the callback also makes any pending delayed start in startScan skip its run.
        if (currentScanCallback != null && getScanner() != null && getBluetoothAdapter().isEnabled()) {
            getScanner().stopScan(currentScanCallback);
            currentScanCallback = null;
            Log.e("Bluetooth", "currentScanCallback is change to  null");
        }

        if (normalScanCallback != null && getScanner() != null && getBluetoothAdapter().isEnabled()) {
            getScanner().stopScan(normalScanCallback);
            normalScanCallback = null;
            Log.e("Bluetooth", "normalBluetoothScanningCallBack is change to  null");
        }

        // Ends watchdog restarts. Only startScanContinuous or a direct restartScanning call arms
        // them again.
        if (restartTimer != null) restartTimer.cancel();
    }

    /**
     * Stops scanning first, then asks the platform to stop the app's background service.
     */
    public static void stopScanService() {
        stopScan2();
        FoboApplication.instance.stopService(new Intent(FoboApplication.instance, FoboService.class));
    }

    /**
     * Stops only the tracked callback and, like stopSensorScan, leaves the scanning flag and
     * priority untouched.
     */
    public static void stopTrackedScan() {
        if (trackedScanCallback != null && getScanner() != null) {
            getScanner().stopScan(trackedScanCallback);
            trackedScanCallback = null;
        }
    }

    /**
     * One shared low-latency settings object, built on first use and reused by every scan.
     */
    private static ScanSettings getScanSettings() {
        if (scanSettings == null) {
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        }
        return scanSettings;
    }

    /**
     * The service filters are built once and shared between the scan lists.
     */
    private static ScanFilter getFaf0ScanFilter() {
        if (faf0ScanFilter == null) {
            faf0ScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(faf0ServiceUuid)).build();
        }
        return faf0ScanFilter;
    }

    private static ScanFilter getEefeScanFilter() {
        if (eefeScanFilter == null) {
            eefeScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(eefeServiceUuid)).build();
        }
        return eefeScanFilter;
    }

    private static ScanFilter get126ScanFilter() {
        if (uuid126ScanFilter == null) {
            uuid126ScanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service126Uuid)).build();
        }
        return uuid126ScanFilter;
    }

    /**
     * Builds the continuous-scan callback on demand. stopScan2 nulls the field, so each restart
     * after a stop gets a new instance.
     */
    private static ScanCallback getNormalScanCallback() {
        if (normalScanCallback == null) {
            Log.e("Bluetooth", "normalBluetoothScanningCallBack is null");
            normalScanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // Re-arms the watchdog before any validation, so even a result with no record
                    // bytes counts as activity.
                    restartScanning();
                    if (result.getScanRecord() == null || result.getScanRecord().getBytes() == null) {
                        return;
                    }
                    // scanRecord
                    byte[] rawBytes = result.getScanRecord().getBytes();
                    // Byte to Hex
                    final String hexCode = bytesToHex(rawBytes);
                    // Mac Addr
                    String macAddr = result.getDevice().getAddress();
                    macAddr = macAddr.replace(":", "");

                    Log.e("SCAN", result.getDevice().getAddress());
                    // Updates the stamp that restartScanning reads to decide whether scanning has
                    // gone stale.
                    FoboApplication.instance.putStringPreference("SENSOR_SCAN", String.valueOf(new Date().getTime()));

                    // 14 hex characters means 7 bytes, the minimum needed to read characters 10 to
                    // 13 below.
                    if (hexCode.length() < 14) {
                        return;
                    }
                    // Characters 10 to 13 are bytes 5 and 6 of the record, lower-cased because
                    // bytesToHex emits uppercase. "feee" holds the digits of eefeServiceUuid in
                    // reversed byte order.
                    String checkServiceUUID = hexCode.substring(10, 14).toLowerCase();
                    boolean isOldSensor;
                    // A match selects the byte-field decoder (isOldSensor false); any other
                    // record, including ones from the other service UUIDs, goes to the bit-string
                    // decoder.
                    if (checkServiceUUID.equals("feee")) {
                        isOldSensor = false;
                        processSensorRecord(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi(), isOldSensor);
                    } else {
                        isOldSensor = true;
                        processSensorRecord(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi(), isOldSensor);
                    }
                }
            };
        } else {
            Log.e("Bluetooth", "normalBluetoothScanningCallBack is not null");
        }

        return normalScanCallback;
    }

    /**
     * Decodes one advertisement from a registered address and applies it to its Sensor. The flag
     * selects one of two layouts; both paths share the same 5-second throttle, pressure ceiling
     * and save-and-broadcast sequence.
     */
    private static void processSensorRecord(BluetoothDevice bluetoothDevice, byte[] scanRecord, int rssi, boolean isOldSensor) {
        String bda = bluetoothDevice.getAddress();
        bda = bda.replace(":", "");

        // The address has colons stripped so it matches the entries added by updateSensorFilter
        // and updateSensorFilters.
        if (sensorAddresses.contains(bda)) {

            byte[] sensorDataBytes;
            String sensorData;
            // Bit-string path: 16-bit words are read as hex, then turned into padded binary
            // strings and sliced by bit index, with index 0 as the most significant bit.
            if (isOldSensor) {
                sensorDataBytes = scanRecord;
                sensorData = bytesToHex(sensorDataBytes);


                String pressure, say2warpp;
                int status, type = 1, temp;

                // Layout 1 needs 21 bytes and bytes 5 and 6 equal to the digits of faf0ServiceUuid
                // reversed. Its two words come from bytes 17-18 and 19-20.
                if (sensorData.length() >= 42 && sensorData.substring(10, 14).toLowerCase().equals("f0fa")) {
                    pressure = hexTo16BitBinary(sensorData.substring(34, 38));
                    say2warpp = hexTo16BitBinary(sensorData.substring(38, 42));
                    temp = Integer.parseInt(pressure.substring(1, 2), 2);
                    status = Integer.parseInt(say2warpp.substring(0, 1), 2);
                } else if (sensorData.length() >= 58 && sensorData.substring(18, 38).toLowerCase().equals("42cc9a1325009bed5621")) {
                    pressure = hexTo16BitBinary(sensorData.substring(50, 54));
                    say2warpp = hexTo16BitBinary(sensorData.substring(54, 58));
                    status = Integer.parseInt(say2warpp.substring(0, 1), 2);
                    temp = 2;
                } else {
                    // Neither layout matched; type 0 skips every update.
                    pressure = say2warpp = "";
                    temp = status = 99;
                    type = 0;
                }

                // temp here is not a temperature but bit 1 of the first word (or 2), logged
                // alongside status, which is bit 0 of the second word.
                if (type != 0) {
                    Sensor sensor = Sensor.getInstance(bda);

                    // A sensor without a bike id is not updated on this path.
                    if (sensor != null && sensor.getBikeId() != null) {
                        logType = "midget_log";
                        Bike bike = Bike.getInstance(sensor.getBikeId());
                        String bikeName = bike != null && bike.getName() != null ? bike.getName() : "";

                        // Timestamps are whole seconds. An update needs more than 5 seconds since
                        // the last one (a gap of exactly 5 is skipped) or a stored time in the
                        // future, so a clock set backwards cannot block updates.
                        if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp() > 5) || (new Date().getTime() / 1000) < sensor.getLastSeenTimestamp()) {
                            // temperature and battery come from the first 16-bit word, pressure from the second
                            int newTemperature = Integer.parseInt(pressure.substring(9, 16), 2) - 40;
                            // Example first word 0x1A4B gives "0001101001001011": bits 2 to 8 are
                            // "0110100" = 52, so battery = 2520, and bits 9 to 15 are "1001011" =
                            // 75, so temperature = 35.
                            int newBattery = (Integer.parseInt(pressure.substring(2, 9), 2) * 10) + 2000;
                            // Bits 5 to 15 form an 11-bit pressure from 0 to 2047. For the second
                            // word 0x8190 this gives 400, and bit 0 gives status 1.
                            int newPressure = Integer.parseInt(say2warpp.substring(5, 16), 2);
                            int maxPressure;
                            // Readings above the ceiling are treated as corrupt. The ceiling is
                            // adjustable only in a test environment and is otherwise fixed at
                            // 1200.
                            if (FoboApplication.isTestEnvironment()) {
                                maxPressure = FoboApplication.instance.getIntPreference("ABNORMAL_PRESSURE_MIDGET", 1200);
                            } else {
                                maxPressure = 1200;
                            }
                            // The stored fields, timestamp and alert type change only for an
                            // accepted reading. A rejected one leaves the sensor untouched, so the
                            // next advertisement is not throttled.
                            if (newPressure <= maxPressure) {
                                sensor.setTemperature(newTemperature);
                                sensor.setPressure(newPressure);
                                sensor.setBattery(newBattery);
                                sensor.setIsRotating(status);

                                // Seconds, matching the throttle comparison above.
                                sensor.setLastSeenTimestamp(new Date().getTime() / 1000);
                                sensor.setAlertType(Sensor.checkAlertType(sensor));
                                Log.e("Update Midget", bda + " -> " + newPressure + " -> " + newTemperature + " -> " + newBattery);
                                // The type is set only if it is still unset, empty or the literal
                                // text "null". An existing type is never overwritten.
                                if (sensor.getType() == null || sensor.getType().equals("null") || sensor.getType().equals("")) {
                                    sensor.setType("midget");
                                }
                                final Calendar calendar = Calendar.getInstance(Locale.getDefault());
                                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                CsvLogger.appendMidgetLog(bikeName, sensor.getTirePosition(), sensor.getBda(), sdf.format(calendar.getTime()), newPressure, newTemperature, newBattery, rssi, temp, status, logType);
                                broadcastSensorAddress(sensor);
                                sendSensorBroadcast(sensor);
                                CacheMemoryHelper.storeSensor(sensor);
                                Sensor.createNotification(sensor);
                                // A failed or offline upload queues the sensor for reposting,
                                // while a success triggers a pass over previously queued data.
                                // Unauthorized responses are ignored.
                                DocumentHelper.saveSensorDocument(sensor, false, new DocumentHelper.ActionCallback2() {
                                    @Override
                                    public void onSuccess() {
                                        DocumentHelper.checkRepostData();
                                    }

                                    @Override
                                    public void onNoInternetConnection() {
                                        CacheMemoryHelper.storeSensorRepost(sensor);
                                    }

                                    @Override
                                    public void onError2(String message) {
                                        CacheMemoryHelper.storeSensorRepost(sensor);
                                    }

                                    @Override
                                    public void onUnauthorized() {

                                    }
                                });

                            } else {
                                // Rejected readings are logged with the raw hex and placeholder -1
                                // flags, marked true for this decoder.
                                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                final Calendar calendar = Calendar.getInstance(Locale.getDefault());
                                CsvLogger.appendErrorLog("", sensor.getTirePosition(), sensor.getBda(), sdf.format(calendar.getTime()), newPressure, newTemperature, newBattery, rssi, -1, -1, sensorData, true);
                                // The crash report needs a current activity; in the background
                                // only the error log is written.
                                if (FoboApplication.instance.getCurrentActivity() != null) {
                                    CrashLogReporter.sendSensorCrashReport(FoboApplication.instance.getCurrentActivity(), sensor.getBda(), UserSession.getUserId(), String.valueOf(newPressure), String.valueOf(newBattery), String.valueOf(newTemperature), sensorData, true, new CrashLogReporter.CrashReportListener() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError() {

                                        }

                                        @Override
                                        public void onNoInternetConnection() {

                                        }

                                        @Override
                                        public void onNotAllowToSendInternalCrashLog() {

                                        }
                                    });
                                }
                            }
                        }
                    }
                }

            } else {
                // Byte path: the fields are taken straight from bytes 17 to 20. Unlike the other
                // path, this one does not require a bike id.
                Sensor sensor = Sensor.getInstance(bda);
                // Index 20 must exist, so the record needs at least 21 bytes.
                if (sensor != null && scanRecord != null && scanRecord.length >= 21) {
                    logType = "midget_log";
                    Bike bike = Bike.getInstance(sensor.getBikeId());
                    String bikeName = bike != null && bike.getName() != null ? bike.getName() : "";

                    if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp() > 5) || (new Date().getTime() / 1000) < sensor.getLastSeenTimestamp()) {
                        // bytes 17-20: status, temperature, then 6 bits battery and 10 bits pressure
                        byte[] newRawData = new byte[4];
                        System.arraycopy(scanRecord, 17, newRawData, 0, 4);
                        // Bytes 19 and 20 form a big-endian 16-bit word. Masking with 0xff stops
                        // sign extension of bytes above 0x7F.
                        int newPressure = ((newRawData[2] & 0xff) * 256) + (newRawData[3] & 0xff);
                        int newTemperature = (newRawData[1] & 0xff) - 50;
                        // Example bytes 20 4B 1D 90: the word is 0x1D90 = 7568, so battery = (7568
                        // >> 10) * 100 = 700, temperature = 0x4B - 50 = 25, and pressure below =
                        // 7568 & 0x3FF = 400.
                        int newBattery = (((newPressure >> 10) & 0x3F) * 100);

                        newPressure = newPressure & 0x3FF;
                        sensorData = bytesToHex(scanRecord);
                        sensorDataBytes = scanRecord;

                        // Status stays 8 when isIBeacon finds its pattern. Otherwise it is the
                        // high nibble of byte 17, which is 2 for 0x20.
                        int status = 8;
                        int rotation = 0;
                        boolean isiBeacon = isIBeacon(sensorDataBytes);
                        if (!isiBeacon) {
                            status = (newRawData[0]) >> 4;
                        }

                        int maxPressure;
                        if (FoboApplication.isTestEnvironment()) {
                            maxPressure = FoboApplication.instance.getIntPreference("ABNORMAL_PRESSURE_OLD_SENSOR", 700);
                        } else {
                            maxPressure = 700;
                        }
                        // This decoder has a lower ceiling than the other path: 700 unless
                        // overridden in a test environment.
                        if (newPressure <= maxPressure) {
                            sensor.setTemperature(newTemperature);
                            sensor.setPressure(newPressure);
                            sensor.setBattery(newBattery);
                            // This path never reports rotation; both the stored flag and the
                            // logged rotation are 0.
                            sensor.setIsRotating(0);

                            sensor.setLastSeenTimestamp(new Date().getTime() / 1000);
                            sensor.setAlertType(Sensor.checkAlertType(sensor));
                            Log.e("Update Bike", bda + " -> " + newPressure + " -> " + newTemperature + " -> " + newBattery);
                            if (sensor.getType() == null || sensor.getType().equals("null") || sensor.getType().equals("")) {
                                sensor.setType("bike");
                            }
                            final Calendar calendar = Calendar.getInstance(Locale.getDefault());
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The last two numeric slots carry status and rotation here, where the
                            // bit-string path passes its bit flag and status.
                            CsvLogger.appendMidgetLog(bikeName, sensor.getTirePosition(), sensor.getBda(), sdf.format(calendar.getTime()), newPressure, newTemperature, newBattery, rssi, status, rotation, logType);
                            broadcastSensorAddress(sensor);
                            sendSensorBroadcast(sensor);
                            CacheMemoryHelper.storeSensor(sensor);
                            Sensor.createNotification(sensor);
                            DocumentHelper.saveSensorDocument(sensor, false, new DocumentHelper.ActionCallback2() {
                                @Override
                                public void onSuccess() {
                                    DocumentHelper.checkRepostData();
                                }

                                @Override
                                public void onNoInternetConnection() {
                                    CacheMemoryHelper.storeSensorRepost(sensor);
                                }

                                @Override
                                public void onError2(String message) {
                                    CacheMemoryHelper.storeSensorRepost(sensor);
                                }

                                @Override
                                public void onUnauthorized() {

                                }
                            });
                        } else {
                            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            final Calendar calendar = Calendar.getInstance(Locale.getDefault());
                            // The error log is marked false for this decoder and carries the real
                            // status and rotation.
                            CsvLogger.appendErrorLog("", sensor.getTirePosition(), sensor.getBda(), sdf.format(calendar.getTime()), newPressure, newTemperature, newBattery, rssi, status, rotation, sensorData, false);
                            if (FoboApplication.instance.getCurrentActivity() != null) {
                                CrashLogReporter.sendSensorCrashReport(FoboApplication.instance.getCurrentActivity(), sensor.getBda(), UserSession.getUserId(), String.valueOf(newPressure), String.valueOf(newBattery), String.valueOf(newTemperature), sensorData, false, new CrashLogReporter.CrashReportListener() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {

                                    }

                                    @Override
                                    public void onNoInternetConnection() {

                                    }

                                    @Override
                                    public void onNotAllowToSendInternalCrashLog() {

                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects bda as 12 hex characters without colons; a shorter string throws
     * StringIndexOutOfBoundsException while the colon form is built. Adding or removing an address
     * restarts the continuous scan so the new filter set takes effect.
     */
    public static void updateSensorFilter(String bda, boolean isAdd) {
        // For example, "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6", the form setDeviceAddress
        // accepts.
        String macAddr = bda.substring(0, 2) + ":" + bda.substring(2, 4) + ":" + bda.substring(4, 6) + ":" + bda.substring(6, 8) + ":" + bda.substring(8, 10) + ":" + bda.substring(10, 12);

        if (isAdd) {
            // Duplicates are ignored, so the address list and the filter list grow together.
            if (!sensorAddresses.contains(bda)) {
                Log.e("Added ScanFilter", bda);
                sensorAddresses.add(bda);
                scanFilters.add(new ScanFilter.Builder().setDeviceAddress(macAddr).build());
                // A fresh stop and start is needed because a running platform scan keeps the
                // filter list it was started with.
                stopScan2();
                startScanContinuous();
            }
        } else {
            if (sensorAddresses.contains(bda)) {
                Log.e("Removed ScanFilter", bda);
                // Removes a newly built filter with the same address rather than the original
                // instance.
                scanFilters.remove(new ScanFilter.Builder().setDeviceAddress(macAddr).build());
                sensorAddresses.remove(bda);

                // Removing an address also deletes the stored Sensor.
                Sensor.deleteSensor(bda);
                // When the last filter is removed, nothing is restarted and the running scan is
                // left as it is.
                if (scanFilters.size() != 0) {
                    Log.e("Start Continuous", "Here 18");

                    stopScan2();
                    startScanContinuous();
                } else {
                    Log.e("Bluetooth Scan", "No Sensor / Sharee");
                }
            }
        }
    }

    /**
     * Batch form of updateSensorFilter that changes the lists without restarting. The caller must
     * call startScanContinuous afterwards.
     */
    public static void updateSensorFilters(List bda, boolean isAdd) {
        if (!bda.isEmpty()) {
            // ScanFilter.Builder.setDeviceAddress throws IllegalArgumentException for a malformed
            // address. The catch ends the whole loop, so the entries after a bad one are not
            // processed.
            try {
                for (String bdaStr : (List<String>) bda) {
                    String macAddr = bdaStr.substring(0, 2) + ":" + bdaStr.substring(2, 4) + ":" + bdaStr.substring(4, 6) + ":" + bdaStr.substring(6, 8) + ":" + bdaStr.substring(8, 10) + ":" + bdaStr.substring(10, 12);
                    // add only unknown addresses, remove only known ones
                    if (sensorAddresses.contains(bdaStr) != isAdd) {
                        // Stops the continuous scan at the first real change. stopScan2 clears
                        // continuousScanning, so later changes in the same batch do not stop it
                        // again.
                        if (continuousScanning) stopScan2();
                        if (isAdd) {
                            Log.e("Add ListScanFilter", "Sensor bda: " + bdaStr);
                            sensorAddresses.add(bdaStr);
                            scanFilters.add(new ScanFilter.Builder().setDeviceAddress(macAddr).build());
                        } else {
                            scanFilters.remove(new ScanFilter.Builder().setDeviceAddress(macAddr).build());
                            sensorAddresses.remove(bdaStr);
                        }
                    }
                }
            } catch (IllegalArgumentException exception) {
                Log.d(TAG, "catch illegal argument exception");
            }
        }
    }

    /**
     * Returns "null" for a null array. Otherwise each byte is written as two uppercase hex digits,
     * with negative bytes formatted as their unsigned value, so 0xFF gives "FF".
     */
    public static String formatHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }

        StringBuilder builder = new StringBuilder();
        // Append each byte as two uppercase hex digits
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }

        return builder.toString();
    }

    /**
     * Turns a hex word into a binary string left-padded with zeros to 16 characters. For example,
     * "1A4B" has 13 binary digits and gets 3 leading zeros; input over 4 hex digits comes back
     * longer than 16 and unpadded.
     */
    public static String hexTo16BitBinary(String hex) {
        String binary = "";
        // Convert Hex to Integer
        int hexInteger = Integer.parseInt(hex.trim(), 16);
        // Convert Hex to Binary
        binary = Integer.toBinaryString(hexInteger);

        // The loop adds at most 16 zeros, which is enough because even "0" only needs 15.
        for (int i = 0; i < 16; i++) {
            if (binary.length() != 16)
                binary = "0" + binary;
            else if (binary.length() == 16) break;
        }
        return binary;
    }

    /**
     * Looks for the four bytes 4C 00 02 15 starting at any offset from 0 to 5, and requires all
     * four to fit inside the array.
     */
    public static boolean isIBeacon(byte[] rawBytes) {
        boolean rs = false;
        // Check is iBeacon
        for (int i = 0; i <= 5 && i + 3 < rawBytes.length; i++) {
            if ((rawBytes[i] & 0xff) == 0x4c && (rawBytes[i + 1] & 0xff) == 0x00 && (rawBytes[i + 2] & 0xff) == 0x02 && (rawBytes[i + 3] & 0xff) == 0x15) {
                rs = true;
                break;
            }
        }
        return rs;
    }

    /**
     * Returns silently when BLUETOOTH_CONNECT is not granted or there is no adapter.
     */
    public static void disableBluetooth(Context context) {
        if (BluetoothHelper.getBluetoothAdapter() != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            BluetoothHelper.getBluetoothAdapter().disable();
        }
    }

    /**
     * Needs an adapter that reports enabled and is in STATE_ON; a turning-on or turning-off
     * adapter counts as disabled.
     */
    public static boolean isBluetoothEnabled() {
        return getBluetoothAdapter() != null && BluetoothHelper.getBluetoothAdapter().isEnabled() && BluetoothHelper.getBluetoothAdapter().getState() == BluetoothAdapter.STATE_ON;
    }

    private static boolean lacksConnectPermission() {
        return ContextCompat.checkSelfPermission(FoboApplication.instance.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * The runtime scan and connect permissions exist only from Android 12 on; earlier versions
     * always return false here.
     */
    public static boolean lacksBluetoothPermissions() {
        if (FoboBaseActivity.isAndroid12OrLater()) {
            if (lacksScanPermission()) {
                return true;
            }
            return lacksConnectPermission();
        }
        return false;
    }

    public static boolean lacksScanPermission() {
        return ContextCompat.checkSelfPermission(FoboApplication.instance.getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Empties both lists together, keeping them in step, but does not stop a scan that is already
     * running.
     */
    public static void clearScanFilters() {
        scanFilters.clear();
        sensorAddresses.clear();
    }

    /**
     * The local broadcast manager is fetched once for the application context and reused.
     */
    private static void initLocalBroadcastManager() {
        if (localBroadcastManager == null) {
            localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(FoboApplication.instance);
        }
    }

    /**
     * Reverses the array in place and returns the same array; for an odd length the middle element
     * stays where it is.
     */
    public static byte[] reverseBytes(byte[] inputBytes) {
        int i = 0;
        int len = inputBytes.length;
        while (i < len / 2) {
            byte temp;
            temp = inputBytes[i];
            inputBytes[i] = inputBytes[len - i - 1];
            inputBytes[len - i - 1] = temp;
            i++;
        }
        return inputBytes;

    }

    /**
     * Packs up to 6 values into a 12-byte array as little-endian 16-bit words, zero-filling unused
     * slots. A seventh value throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] encodeLongsToBytes(long[] longArray) {
        byte[] inputBytes = new byte[2 * 2 * 3];
        for (int i = 0; i < longArray.length; i++) {
            // The long is widened to float for Math.round, then truncated to 16 bits. For example,
            // 258 becomes 0x0102 and is stored as 02 01.
            short shortval = Integer.valueOf(Math.round(longArray[i])).shortValue();

            byte[] shortByte = ByteBuffer.allocate(2).putShort(shortval).array();
            byte[] revEndian = reverseBytes(shortByte);
            // Word i occupies bytes i*2 and i*2+1.
            System.arraycopy(revEndian, 0, inputBytes, i * 2, 2);
        }
        return inputBytes;
    }

    /**
     * Two uppercase characters per byte, high nibble first. The masking keeps negative bytes in
     * the 0-255 range before indexing hexDigits.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the live list itself, so callers see later changes and any edit they make affects
     * the scan filtering.
     */
    public static ArrayList getSensorAddresses() {
        return sensorAddresses;
    }

    private static BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    /**
     * On Android 12 and later the scanner is fetched only while Bluetooth is on, so it may return
     * null until a later call finds it enabled. Earlier versions fetch it unconditionally on the
     * first call.
     */
    private static BluetoothLeScanner getScanner() {
        if (FoboBaseActivity.isAndroid12OrLater()) {
            if (scanner == null && isBluetoothEnabled()) {
                scanner = BluetoothHelper.getBluetoothAdapter().getBluetoothLeScanner();
            }
            return scanner;
        }

        if (scanner == null) {
            scanner = BluetoothHelper.getBluetoothAdapter().getBluetoothLeScanner();
        }
        return scanner;
    }

    /**
     * Sends a system-wide broadcast with the formatted reading, so receivers outside the app can
     * pick it up.
     */
    private static void sendSensorBroadcast(Sensor sensor) {
        Intent intent = new Intent("my.com.valletra.fobobike2.scan");
        intent.putExtra("position", Sensor.getTirePositionLabel(sensor.getTirePosition()));
        intent.putExtra("temperature", UnitHelper.convertTemperature(String.valueOf(sensor.getTemperature())));

        String pressure;
        // A stored pressure under 10 is reported as the gauge offset alone. Otherwise the ceiling
        // of the offset is added, so pressure 400 with an offset of 101.3 gives 502 before
        // formatting.
        if (sensor.getPressure() < 10) {
            pressure = UnitHelper.formatPressure((int) Math.ceil(GaugePressureHelper.getGaugePressure()));
        } else {
            pressure = UnitHelper.formatPressure(sensor.getPressure() + (int) Math.ceil(GaugePressureHelper.getGaugePressure()));
        }

        String batteryStatus = Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), Sensor.isMidgetSensor(sensor.getType()));
        intent.putExtra("pressure", pressure);
        intent.putExtra("battery", batteryStatus);
        intent.putExtra("macaddr", sensor.getBda());
        intent.putExtra("lastreadtime", sensor.getLastSeenTimestamp());

        Log.e("Tasker", "Tasker Temperature: " + UnitHelper.convertTemperature(String.valueOf(sensor.getTemperature())));
        Log.e("Tasker", "Tasker Position: " + Sensor.getTirePositionLabel(sensor.getTirePosition()));
        Log.e("Tasker", "Tasker Pressure: " + pressure);
        Log.e("Tasker", "Tasker Battery Status: " + batteryStatus);
        Log.e("Tasker", "Tasker Bda: " + sensor.getBda());
        Log.e("Tasker", "Tasker Last seen time: " + sensor.getLastSeenTimestamp());

        // The broadcast goes out only when the application context is available.
        if (FoboApplication.instance.getApplicationContext() != null) {
            Log.e("Tasker", "Tasker Broadcast send");
            FoboApplication.instance.getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Announces the updated address inside the app through the local broadcast manager, which is
     * created on first use.
     */
    private static void broadcastSensorAddress(Sensor sensor) {
        initLocalBroadcastManager();

        Intent intent = new Intent("bluetoothSensor");
        intent.putExtra("sensorBda", sensor.getBda());
        localBroadcastManager.sendBroadcast(intent);
    }
}
