/*
 * Connects to a device and passes the connection result, firmware revision and hardware revision
 * to a ConnectionCallback as each arrives, using an anonymous GATT callback created for each call.
 * connect is a static entry point that stores the returned BluetoothGatt in a static field, so
 * each call replaces the reference from the previous one. A full run goes in this order: connect,
 * report true and discover services, read firmware, read hardware, then disconnect, which reports
 * onConnectionResult(false). A failed status at any step reports onError and closes the gatt.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public abstract class GattConnector extends BluetoothGattCallback {
    protected final static UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    private static int connectAttempts = 0;

    /**
     * Shared by all calls to connect; it holds only the most recent connection.
     */
    private static BluetoothGatt gatt;

    public static void connect(Context context, BluetoothDevice device, ConnectionCallback callback)
    {
        // A null device is ignored: no callback method is invoked.
        if (device != null) {
            // autoConnect is false, so this is a direct connection attempt rather than a
            // background wait for the device.
            gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            Log.e("TESTCALLBACK","connection successful");
                            // Reported before discovery, so the caller learns of the link even if
                            // discovery or the reads fail later.
                            callback.onConnectionResult(true);//call onsuccess listener
                            gatt.discoverServices();//call discover services
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Log.e("TESTCALLBACK","connection fail successful");
                            // The disconnect issued after the hardware read also lands here. A
                            // completed run therefore ends with onConnectionResult(false), just
                            // like a dropped link.
                            callback.onConnectionResult(false);//Call onfail listener

                            gatt.close();
                        }else {
                            // Any other state reported with a success status, such as connecting
                            // or disconnecting, is treated as an error.
                            Log.e("TESTCALLBACK","connection " + newState + " " + status + "In connection state changed");
                            callback.onError();
                            gatt.close();
                        }
                    }
                    else {
                        callback.onError();
                        gatt.close();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.e("TESTCALLBACK","discover service");
                        // Every discovered service and its characteristics are logged before the
                        // read; the logging does not affect the flow.
                        for(BluetoothGattService gattService : gatt.getServices()) {
                            Log.e("DATANEED", "UUID: " + gattService.getUuid().toString());
                            for(int i = 0; i<gattService.getCharacteristics().size();i++){
                                Log.e("DATANEED", "Characteristics: " + gattService.getCharacteristics().get(i).getUuid().toString());
                            }
                        }
                        // The firmware read is the only request started here; the hardware read
                        // follows from onCharacteristicRead.
                        gatt.readCharacteristic(gatt.getService(DEVICE_INFO_SERVICE).getCharacteristic(FIRMWARE_UUID));//read firmware revision
                    } else {
                        gatt.close();
                        Log.e("TESTCALLBACK","failed in discovered in service discovered");
                        callback.onError();//Call local listener
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if(characteristic!=null){
                        if (characteristic.getUuid().equals(FIRMWARE_UUID)) {
                            Log.e("TESTCALLBACK","RETURN FIRMWARE");
                            // getStringValue(0) decodes the whole value from offset 0 as a string,
                            // and it is passed on immediately rather than stored.
                            callback.onFirmwareRead(characteristic.getStringValue(0));//call local callback firmware
                            gatt.readCharacteristic(gatt.getService(DEVICE_INFO_SERVICE).getCharacteristic(HARDWARE_UUID));
                        } else if (characteristic.getUuid().equals(HARDWARE_UUID)) {
                            Log.e("TESTCALLBACK","RETURN HARDWARE");

                            callback.onHardwareRead(characteristic.getStringValue(0));//Call local hardware callback
                            // Uses disconnect, not close, so the disconnect callback still fires,
                            // reports false and then closes.
                            gatt.disconnect();
                        }}
                    } else {
                        // A failed read closes the gatt directly without a disconnect, so onError
                        // is the last report for this run.
                        gatt.close();
                        Log.e("TESTCALLBACK","failed in discovered in reading value");
                        callback.onError();
                    }
                }
            });
        }
    }
    /**
     * On a full run, calls come in this order: onConnectionResult(true), onFirmwareRead,
     * onHardwareRead, onConnectionResult(false). Whenever a status fails, onError replaces the
     * remaining steps.
     */
    public interface ConnectionCallback{
        void onConnectionResult(boolean isSuccess);
        void onFirmwareRead(String firmware);
        void onHardwareRead(String hardware);
        void onError();
    }
}
