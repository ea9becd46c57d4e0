/*
 * Stand-in for the tyre-pressure sensors the app watches and sets up over Bluetooth LE, which can't be had here.
 * Each simulated sensor advertises its reading in the record layout BluetoothHelper.processSensorRecord decodes
 * (eefe "bike" sensors: status, temperature, battery and pressure in bytes 17-20; faf0 and 0126 "midget" sensors:
 * two 16-bit words) under the service UUID the install, pair and sync scans filter on, and answers the GATT steps
 * of app.ble: the Device Information revisions (ConnectGattCallback, GattConnector), the owner key on fab1/fab2
 * and the settings on eefe (InstallationGattCallback) and the image download on the OAD service (OadProtocol).
 * It works through Robolectric's Bluetooth shadows: adverts go to the ScanCallbacks of ShadowBluetoothLeScanner's
 * active scans, whose filters they must match (ShadowSensorScanner reports each scan start), and each GATT
 * connection to a sensor is taken over with ShadowBluetoothDevice's connection interceptor, the sensor sitting
 * between ShadowBluetoothGatt and the app's callback. The app's callbacks run on the main looper. Written from the
 * app's own decoders and GATT code.
 */
package stubs.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The simulated sensors of one test, and the hooks into Robolectric's Bluetooth. */
public final class SensorStandIn {

    /**
     * What a sensor advertises: BIKE the eefe service (set up with the owner key), MIDGET the faf0 service and
     * MIDGET_126 the 0126 service with the second midget layout (both carry the OAD service).
     */
    public enum Kind { BIKE, MIDGET, MIDGET_126 }

    private static final UUID FAB0 = uuid16(0xfab0), FAB1 = uuid16(0xfab1), FAB2 = uuid16(0xfab2);
    private static final UUID EEFE = uuid16(0xeefe), EE04 = uuid16(0xee04), EE05 = uuid16(0xee05),
            EE06 = uuid16(0xee06), EE0B = uuid16(0xee0b), EE0F = uuid16(0xee0f);
    private static final UUID DEVICE_INFO = uuid16(0x180a), FIRMWARE = uuid16(0x2a26), HARDWARE = uuid16(0x2a27);
    private static final UUID CLIENT_CONFIG = uuid16(0x2902);
    private static final UUID OAD = UUID.fromString("f000ffc0-0451-4000-b000-000000000000"),
            IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000"),
            BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    /** Status notifications on fab1 after a key is presented, as InstallationGattCallback reads them. */
    private static final int AIRPAIRED = 0, KEY_MISMATCH = 9, OWNED = 16;

    /** The second midget layout is known by these bytes at 9-18 of its record. */
    private static final byte[] MIDGET_126_MARK = hex("42CC9A1325009BED5621");

    /** Company id 0xFFFF, the one kept for tests, before the sensor's own bytes. */
    private static final byte[] TEST_COMPANY = {(byte) 0xFF, (byte) 0xFF};

    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int WRITE_NO_RESPONSE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private static SensorStandIn current;

    private final Context application;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Sensor> sensors = new LinkedHashMap<>();
    private final Set<ShadowBluetoothLeScanner> scanners = new LinkedHashSet<>();

    private SensorStandIn(Context application) {
        this.application = application;
    }

    /**
     * Starts a fresh set of sensors for this test and switches the Bluetooth adapter on. Permissions are left to
     * the test (ShadowApplication.grantPermissions).
     */
    public static SensorStandIn install(Context context) {
        current = new SensorStandIn(context.getApplicationContext());
        // BluetoothManager.getAdapter() hands out this same adapter under Robolectric
        Shadow.<ShadowBluetoothAdapter>extract(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return current;
    }

    /** The stand-in installed by the running test, or null. */
    public static SensorStandIn get() {
        return current != null && current.application == RuntimeEnvironment.getApplication() ? current : null;
    }

    /** A new sensor in range, not yet owned, with a mid-range reading; the address may be written with colons or not. */
    public Sensor addSensor(String address, Kind kind) {
        Sensor sensor = new Sensor(colons(address), kind);
        sensors.put(sensor.address, sensor);
        sensor.device();
        sensor.advertise();
        return sensor;
    }

    /** The sensor at the address, or null. */
    public Sensor sensor(String address) {
        return sensors.get(colons(address));
    }

    /** Every sensor in range advertises its reading once to the running scans. */
    public void advertise() {
        for (Sensor sensor : sensors.values()) {
            sensor.advertise();
        }
    }

    /** Called by ShadowSensorScanner: the sensors in range are heard by the new scan. */
    static void scanStarted(ShadowBluetoothLeScanner scanner, ScanCallback callback) {
        SensorStandIn standIn = get();
        if (standIn != null) {
            standIn.scanners.add(scanner);
            for (Sensor sensor : standIn.sensors.values()) {
                if (sensor.inRange) {
                    standIn.deliver(scanner, callback, sensor.scanResult());
                }
            }
        }
    }

    /** Hands the result to the callback on the main looper, if its scan still runs and one of its filters passes it. */
    private void deliver(ShadowBluetoothLeScanner scanner, ScanCallback callback, ScanResult result) {
        main.post(() -> {
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                List<ScanFilter> filters = scan.scanFilters();
                if (scan.scanCallback() == callback && (filters == null || filters.isEmpty()
                        || filters.stream().anyMatch(filter -> filter.matches(result)))) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    return;
                }
            }
        });
    }

    private static UUID uuid16(int value) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", value));
    }

    private static String colons(String address) {
        String plain = address.replace(":", "").toUpperCase();
        return plain.replaceAll("(..)(?!$)", "$1:");
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static int uint16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    private static byte[] littleEndian(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // ShadowBluetoothGatt answers a read only when the value is set; the sensor then supplies the real one.
        characteristic.setValue(new byte[0]);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** One simulated sensor: its reading, revisions and what the app has written to it. */
    public final class Sensor {
        private final String address;
        private final Kind kind;
        private int pressure = 250, temperature = 25, battery = 3000, status = 0, rssi = -60;
        private String firmware = "1.0.0", hardware = "1.0";
        private boolean inRange = true, keepsSlowMode = false;
        private byte[] key;
        private final Map<UUID, byte[]> settings = new HashMap<>();
        private final List<byte[]> commands = new ArrayList<>();
        private int imageVersion = 2;
        private byte[] image;
        private int connections;
        private Link link;

        private Sensor(String address, Kind kind) {
            this.address = address;
            this.kind = kind;
        }

        /**
         * Sets the reading and advertises it. Pressure and temperature are in the app's raw units (eefe: pressure
         * 0-1023, temperature -50..205 C, battery in mV in steps of 100 up to 6300; midget: pressure 0-2047,
         * temperature -40..87 C, battery 2000-3270 mV in steps of 10). Status is the eefe status nibble (0-7) or
         * the midget rotation bit.
         */
        public Sensor setReading(int pressure, int temperature, int battery, int status) {
            this.pressure = pressure;
            this.temperature = temperature;
            this.battery = battery;
            this.status = status;
            advertise();
            return this;
        }

        /** The Device Information firmware and hardware revision strings. */
        public Sensor setRevisions(String firmware, String hardware) {
            this.firmware = firmware;
            this.hardware = hardware;
            return this;
        }

        public Sensor setRssi(int rssi) {
            this.rssi = rssi;
            return this;
        }

        /** Out of range a sensor neither advertises nor answers a connection, and an open link drops (status 8). */
        public Sensor setInRange(boolean inRange) {
            this.inRange = inRange;
            if (inRange) {
                advertise();
            } else if (link != null && link.connected) {
                ShadowBluetoothDevice device = Shadow.extract(device());
                main.post(() -> device.simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED));
            }
            return this;
        }

        /** Makes the sensor owned already, as by an earlier install with this key. */
        public Sensor setOwnerKey(String key) {
            this.key = key == null ? null : key.getBytes(StandardCharsets.UTF_8);
            return this;
        }

        /** Firmware that keeps its own slow mode: the eefe service carries EE0F. */
        public Sensor setKeepsSlowMode(boolean keepsSlowMode) {
            this.keepsSlowMode = keepsSlowMode;
            return this;
        }

        /** Version field of the running OAD image header; bit 0 clear is image A. */
        public Sensor setImageVersion(int imageVersion) {
            this.imageVersion = imageVersion;
            return this;
        }

        /** Advertises the reading once to every running scan, if in range. */
        public void advertise() {
            if (inRange) {
                ScanResult result = scanResult();
                for (ShadowBluetoothLeScanner scanner : scanners) {
                    for (ScanCallback callback : scanner.getScanCallbacks()) {
                        deliver(scanner, callback, result);
                    }
                }
            }
        }

        public String address() {
            return address;
        }

        /** The owner key the sensor holds, or null while not owned. */
        public String key() {
            return key == null ? null : new String(key, StandardCharsets.UTF_8);
        }

        /** The 12 pressure-limit bytes written to EE05 at install or sync, or null. */
        public byte[] pressureLimits() {
            return settings.get(EE05);
        }

        /** What the app last wrote to a settings characteristic (0xee04, 0xee05, 0xee06, 0xee0b), or null. */
        public byte[] setting(int shortUuid) {
            return settings.get(uuid16(shortUuid));
        }

        /** Commands written to fab2 by an owner (the key written by writeLock is not one). */
        public List<byte[]> commands() {
            return new ArrayList<>(commands);
        }

        /** The image blocks received by the last finished OAD download, in order, or null. */
        public byte[] oadImage() {
            return image;
        }

        public int imageVersion() {
            return imageVersion;
        }

        /** GATT connections the app has opened to this sensor. */
        public int connections() {
            return connections;
        }

        /** The scan record, in the layout BluetoothHelper decodes for this kind. */
        public byte[] scanRecord() {
            byte[] own = hex(address.replace(":", ""));
            byte[] data;
            if (kind == Kind.BIKE) {
                int word = ((battery / 100) & 0x3F) << 10 | (pressure & 0x3FF);
                data = new byte[]{(byte) (status << 4), (byte) (temperature + 50), (byte) (word >> 8), (byte) word};
            } else {
                int first = (((battery - 2000) / 10) & 0x7F) << 7 | ((temperature + 40) & 0x7F);
                int second = (status & 1) << 15 | (pressure & 0x7FF);
                data = new byte[]{(byte) (first >> 8), (byte) first, (byte) (second >> 8), (byte) second};
            }
            int service = kind == Kind.BIKE ? 0xeefe : kind == Kind.MIDGET ? 0xfaf0 : 0x0126;
            byte[] head = kind == Kind.MIDGET_126 ? MIDGET_126_MARK : TEST_COMPANY;
            // flags, the 16-bit service UUID (bytes 5-6), then manufacturer data: head, address, the reading
            byte[] record = new byte[9 + head.length + own.length + data.length];
            byte[] start = {2, 0x01, 0x06, 3, 0x03, (byte) service, (byte) (service >> 8), (byte) (record.length - 8), (byte) 0xFF};
            System.arraycopy(start, 0, record, 0, 9);
            System.arraycopy(head, 0, record, 9, head.length);
            System.arraycopy(own, 0, record, 9 + head.length, own.length);
            System.arraycopy(data, 0, record, 9 + head.length + own.length, data.length);
            return record;
        }

        private ScanResult scanResult() {
            return new ScanResult(device(), ScanRecord.parseFromBytes(scanRecord()), rssi, SystemClock.elapsedRealtimeNanos());
        }

        /** The adapter's device for this address, whose GATT connections the sensor answers. */
        private BluetoothDevice device() {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            Shadow.<ShadowBluetoothDevice>extract(device).setGattConnectionInterceptor(this::connected);
            return device;
        }

        /** A new connection: the sensor's services go to the shadow and the sensor takes the app's callback. */
        private void connected(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            link = new Link(this, gatt, shadow.getGattCallback());
            shadow.setGattCallback(link);
            List<BluetoothGattService> services = new ArrayList<>();
            services.add(service(DEVICE_INFO, characteristic(FIRMWARE, READ), characteristic(HARDWARE, READ)));
            if (kind == Kind.BIKE) {
                services.add(service(FAB0, characteristic(FAB1, READ | WRITE | NOTIFY), characteristic(FAB2, WRITE)));
                BluetoothGattService eefe = service(EEFE, characteristic(EE04, READ | WRITE),
                        characteristic(EE05, READ | WRITE), characteristic(EE06, READ | WRITE), characteristic(EE0B, READ | WRITE));
                if (keepsSlowMode) {
                    eefe.addCharacteristic(characteristic(EE0F, READ));
                }
                services.add(eefe);
            } else {
                services.add(service(OAD, characteristic(IDENTIFY, WRITE | WRITE_NO_RESPONSE | NOTIFY),
                        characteristic(BLOCK, WRITE_NO_RESPONSE | NOTIFY)));
            }
            for (BluetoothGattService service : services) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    link.characteristics.put(characteristic.getUuid(), characteristic);
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
            connections++;
            if (inRange) {
                main.post(gatt::connect);
            }
        }

        /** The value a read returns. */
        private byte[] read(UUID uuid) {
            if (uuid.equals(FIRMWARE)) {
                return firmware.getBytes(StandardCharsets.UTF_8);
            } else if (uuid.equals(HARDWARE)) {
                return hardware.getBytes(StandardCharsets.UTF_8);
            } else if (uuid.equals(EE0F)) {
                return settings.getOrDefault(EE04, new byte[]{0});
            }
            return settings.getOrDefault(uuid, new byte[0]);
        }

        /** Takes a write and gives the GATT status it ends with; answers go out as notifications. */
        private int write(Link link, UUID uuid, byte[] value) {
            if (uuid.equals(FAB1)) {
                // a presented key: not owned yet, the owner's key, or someone else's
                int answer = key == null ? AIRPAIRED : Arrays.equals(key, value) ? OWNED : KEY_MISMATCH;
                link.airpaired = answer == AIRPAIRED;
                link.authorised = answer == OWNED;
                link.notify(FAB1, new byte[]{(byte) answer});
            } else if (uuid.equals(FAB2) && link.airpaired && !link.authorised) {
                // writeLock after air-pairing: the key becomes the owner key
                key = value;
                link.authorised = true;
            } else if (uuid.equals(FAB2) || uuid.equals(EE04) || uuid.equals(EE05) || uuid.equals(EE06) || uuid.equals(EE0B)) {
                if (!link.authorised) {
                    return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
                }
                if (uuid.equals(FAB2)) {
                    commands.add(value);
                } else {
                    settings.put(uuid, value);
                }
            } else if (uuid.equals(IDENTIFY)) {
                link.identify(value);
            } else if (uuid.equals(BLOCK)) {
                link.block(value);
            }
            return BluetoothGatt.GATT_SUCCESS;
        }

        /** Header of the running image: version, length in 4-byte words, user id. */
        private byte[] header() {
            byte[] header = new byte[8];
            System.arraycopy(littleEndian(imageVersion), 0, header, 0, 2);
            System.arraycopy(littleEndian(image == null ? 0 : image.length / 4), 0, header, 2, 2);
            return header;
        }
    }

    /**
     * One GATT connection: ShadowBluetoothGatt calls it at once for each operation of the app, and it passes the
     * outcome on to the app's callback on the main looper, followed by the sensor's notifications.
     */
    private final class Link extends BluetoothGattCallback {
        final Sensor sensor;
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        final Set<UUID> notifying = new HashSet<>();
        final List<Runnable> answers = new ArrayList<>();
        boolean connected, airpaired, authorised;
        byte[] offered;
        byte[] received;

        Link(Sensor sensor, BluetoothGatt gatt, BluetoothGattCallback app) {
            this.sensor = sensor;
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean wasConnected = connected;
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (connected || wasConnected) {
                main.post(() -> app.onConnectionStateChange(g, status, newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            main.post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            int result = sensor.write(this, characteristic.getUuid(), value);
            main.post(() -> app.onCharacteristicWrite(g, characteristic, result));
            for (Runnable answer : answers) {
                main.post(answer);
            }
            answers.clear();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] ignored, int status) {
            byte[] value = sensor.read(characteristic.getUuid());
            main.post(() -> {
                characteristic.setValue(value);
                app.onCharacteristicRead(g, characteristic, value, status);
            });
        }

        /** A notification, sent after the current operation's callback if the app has turned it on. */
        void notify(UUID uuid, byte[] value) {
            BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
            answers.add(() -> {
                if (connected && notifying.contains(uuid)) {
                    characteristic.setValue(value);
                    app.onCharacteristicChanged(gatt, characteristic, value);
                }
            });
        }

        /**
         * OAD image identify: a header offers an image, which is taken only for the slot (A/B) the sensor does
         * not run, and then asked for block by block; any other write asks for the running image's header.
         */
        void identify(byte[] value) {
            int blocks = value.length >= 8 ? uint16(value, 2) / 4 : 0;
            if (blocks > 0 && ((uint16(value, 0) ^ sensor.imageVersion) & 1) == 1) {
                offered = value;
                received = new byte[blocks * 16];
                notify(BLOCK, littleEndian(0));
            } else {
                notify(IDENTIFY, sensor.header());
            }
        }

        /** OAD image block: block number, 16 bytes. After the last one the sensor restarts into the new image. */
        void block(byte[] value) {
            int index = value.length >= 2 ? uint16(value, 0) : -1;
            if (offered == null || index < 0 || index * 16 >= received.length) {
                return;
            }
            System.arraycopy(value, 2, received, index * 16, Math.min(16, value.length - 2));
            if ((index + 1) * 16 < received.length) {
                notify(BLOCK, littleEndian(index + 1));
            } else {
                sensor.image = received;
                sensor.imageVersion = uint16(offered, 0);
                offered = null;
                answers.add(() -> {
                    if (connected) {
                        gatt.disconnect();
                    }
                });
            }
        }
    }
}
