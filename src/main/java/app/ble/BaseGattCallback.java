package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Common part of the GATT callbacks that set up a tyre sensor. Once connected it discovers the
 * services, turns on notifications of the status characteristic and presents the owner key there;
 * the sensor answers with a status notification (0 air-paired, 9 key mismatch, 16 owned) that the
 * subclass acts on. Every step needs the previous one to finish, since only one GATT operation can
 * be pending at a time.
 */
public abstract class BaseGattCallback extends GattConnector
{
    private static final String TAG = "BaseGattCallback";

    /**
     * Ownership service: status notifications and the command characteristic.
     */
    protected static final UUID FAB0_SERVICE = UUID.fromString("0000fab0-0000-1000-8000-00805f9b34fb");
    protected static final UUID STATUS_CHARACTERISTIC = UUID.fromString("0000fab1-0000-1000-8000-00805f9b34fb");
    protected static final UUID FAB2_CHARACTERISTIC = UUID.fromString("0000fab2-0000-1000-8000-00805f9b34fb");

    /**
     * Settings service, the eefe service the sensors advertise. EE04 takes the slow mode value,
     * EE05 the sensor id, EE0B switches battery and temperature reports on, and EE0F exists only
     * on firmware that keeps its own slow mode.
     */
    protected static final UUID EEFE_SERVICE = UUID.fromString("0000eefe-0000-1000-8000-00805f9b34fb");
    protected static final UUID EE04_SERVICE = UUID.fromString("0000ee04-0000-1000-8000-00805f9b34fb");
    protected static final UUID EE05_SERVICE = UUID.fromString("0000ee05-0000-1000-8000-00805f9b34fb");
    protected static final UUID PRESSURE_LIMITS_CHARACTERISTIC = UUID.fromString("0000ee06-0000-1000-8000-00805f9b34fb");
    protected static final UUID EE0B_SERVICE = UUID.fromString("0000ee0b-0000-1000-8000-00805f9b34fb");
    protected static final UUID EE0F_SERVICE = UUID.fromString("0000ee0f-0000-1000-8000-00805f9b34fb");

    protected static final UUID FIRMWARE_REVISION = FIRMWARE_UUID;
    protected static final UUID HARDWARE_REVISION = HARDWARE_UUID;
    protected static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String sourceName;

    /**
     * The owner key, presented after notifications are on and written again by writeLock.
     */
    private final byte[] keyBytes;

    public BaseGattCallback(String sourceName, String dataToWrite)
    {
        this.sourceName = sourceName;
        this.keyBytes = dataToWrite == null ? new byte[0] : dataToWrite.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
        {
            Log.e(TAG, sourceName + " connected, discovering services");
            gatt.discoverServices();
        }
    }

    /**
     * A sensor without both services cannot be set up, so the link is dropped and the subclass
     * reports the disconnect as an error.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        BluetoothGattService ownership = gatt.getService(FAB0_SERVICE);
        BluetoothGattCharacteristic statusCharacteristic = ownership == null ? null : ownership.getCharacteristic(STATUS_CHARACTERISTIC);
        BluetoothGattDescriptor descriptor = statusCharacteristic == null ? null : statusCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null || ownership.getCharacteristic(FAB2_CHARACTERISTIC) == null
                || gatt.getService(EEFE_SERVICE) == null)
        {
            Log.e(TAG, sourceName + " lacks the sensor services, status " + status);
            gatt.disconnect();
            return;
        }
        gatt.setCharacteristicNotification(statusCharacteristic, true);
        // The shared ENABLE_NOTIFICATION_VALUE array is set, so onDescriptorWrite can compare it.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * With notifications on, the key goes to the status characteristic and the sensor answers
     * there.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        if (!descriptor.getUuid().equals(CLIENT_CONFIG_DESCRIPTOR))
        {
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            writeValue(gatt, gatt.getService(FAB0_SERVICE).getCharacteristic(STATUS_CHARACTERISTIC), keyBytes);
        }
        else
        {
            gatt.disconnect();
        }
    }

    /**
     * A failed write ends the session; the disconnect then reports the error.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        Log.i(TAG, "write " + characteristic.getUuid() + " status " + status);
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            Log.e(TAG, "read " + characteristic.getUuid() + " failed, status " + status);
            gatt.disconnect();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        Log.i(TAG, "changed " + characteristic.getUuid());
    }

    /**
     * A missing characteristic drops the link instead of leaving the chain waiting.
     */
    protected void writeValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
    {
        if (characteristic == null || value == null)
        {
            gatt.disconnect();
            return;
        }
        characteristic.setValue(value);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!gatt.writeCharacteristic(characteristic))
        {
            gatt.disconnect();
        }
    }

    protected void readValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        if (characteristic == null || !gatt.readCharacteristic(characteristic))
        {
            gatt.disconnect();
        }
    }

    /**
     * Makes the presented key the sensor's owner key. The write lands on the command
     * characteristic, whose completion carries the subclass on to the settings.
     */
    protected void writeLock(BluetoothGatt gatt)
    {
        writeValue(gatt, gatt.getService(FAB0_SERVICE).getCharacteristic(FAB2_CHARACTERISTIC), keyBytes);
    }
}
