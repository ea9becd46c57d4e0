/*
 * Reads a device's firmware and hardware revision strings through a chain of GATT callbacks, and
 * reports both to a ConnectListener once the link drops. The owner passes an instance to
 * connectGatt. The connect starts service discovery, discovery starts the firmware read, the
 * firmware read starts the hardware read, and the hardware read disconnects. The values and the
 * hardwareRead flag are kept in fields until onConnectionStateChange sees the disconnect, chooses
 * onSuccess or onFailure, and closes the gatt. A failed status during discovery or a read
 * disconnects early, so the flag stays false and failure is reported.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

import app.document.BluetoothHelper;
import app.document.InstallationHelper;

public class ConnectGattCallback extends BluetoothGattCallback
{
    /**
     * Both reads look up their characteristic under this service by UUID.
     */
    protected final static UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_CHAR_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_CHAR_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    /**
     * disconnectGatt cancels timeoutRunnable only when this is non-null.
     */
    private Handler handler;

    private Runnable timeoutRunnable;

    private ConnectListener listener;

    /**
     * Set only after the hardware read succeeds. The disconnect handler uses it to choose
     * onSuccess over onFailure, so a run that stops after the firmware read still reports failure.
     */
    private boolean hardwareRead = false;

    private String firmwareVersion = "";

    private String hardwareVersion = "";


    public ConnectGattCallback(ConnectListener listener)
    {
        this.listener = listener;
    }

    public interface ConnectListener
    {
        void onSuccess(String firmware, String hardware);

        void onFailure(String message);
    }

    /**
     * Cancels the pending timeout before disconnecting so it cannot fire after the sequence ends.
     * The result is reported later, from onConnectionStateChange, when the disconnect arrives.
     */
    protected void disconnectGatt(BluetoothGatt gatt)
    {
        if (gatt != null)
        {
            if (handler != null)
            {
                handler.removeCallbacks(timeoutRunnable);
            }

            gatt.disconnect();
        }
        else
        {
            Log.i("Bluetooth gatt", "Gatt is null.");
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        if(status==BluetoothGatt.GATT_SUCCESS)
        {
            if(newState== BluetoothProfile.STATE_CONNECTED)
            {
                Log.e("ConnectGatt", "Connected");
                // The result arrives in onServicesDiscovered, which starts the read chain.
                gatt.discoverServices();
            }
            else if(newState== BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.e("ConnectGatt", "Disconnected");
                if(hardwareRead) {

                    listener.onSuccess(firmwareVersion, hardwareVersion);
                    gatt.close();//call onSuccess Listeners if firmware and hardware is read
                }else {
                    listener.onFailure("");//call onFailure listeners
                    gatt.close();
                }
            }
        }
        else
        {
            // A non-success status ends the attempt whatever newState is: failure is reported with
            // an empty message and the gatt is released.
            listener.onFailure("");
            Log.e("ConnectGatt", "Failed");
            gatt.close();
        }
        super.onConnectionStateChange(gatt,status,newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        if(status==BluetoothGatt.GATT_SUCCESS)
        {
            Log.e("ConnectGatt", "Service Discovered");
            // Only the firmware read is started here; the hardware read is issued from
            // onCharacteristicRead after this one completes, so the two requests never overlap.
            gatt.readCharacteristic(gatt.getService(DEVICE_INFO_SERVICE).getCharacteristic(FIRMWARE_CHAR_UUID));
        }
        else
        {
            disconnectGatt(gatt);
        }
        super.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            Log.e("ConnectGatt", "BluetoothGatt OnCharacteristicRead successful");

            if (characteristic.getUuid().equals(FIRMWARE_CHAR_UUID))
            {
                Log.e("ConnectGatt", "get Firmware from ConnectGatt");
                // Stored now but delivered only on disconnect, together with the hardware value.
                firmwareVersion = InstallationHelper.bytesToText(characteristic.getValue());
                gatt.readCharacteristic(gatt.getService(DEVICE_INFO_SERVICE).getCharacteristic(HARDWARE_CHAR_UUID));
            }
            else if (characteristic.getUuid().equals(HARDWARE_CHAR_UUID))
            {
                Log.e("ConnectGatt", "get Hardware from ConnectGatt");
                hardwareVersion = InstallationHelper.bytesToText(characteristic.getValue());
                hardwareRead = true;
                // Disconnecting, rather than calling the listener, finishes the run. The resulting
                // STATE_DISCONNECTED callback sees hardwareRead set and reports both versions.
                disconnectGatt(gatt);
            }
        }
        else
        {
            Log.e("ConnectGatt", "BluetoothGatt OnCharacteristicRead unsuccessful");
            // hardwareRead is still false here, so the disconnect that follows reports failure.
            disconnectGatt(gatt);
        }

        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // Only logs the written value; writes take no part in the read sequence.
        Log.i("onCharacteristicWrite", characteristic.getUuid().toString() + " : " + BluetoothHelper.formatHex(characteristic.getValue()));
    }
}
