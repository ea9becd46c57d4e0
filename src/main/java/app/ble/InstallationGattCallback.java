/*
 * Drives an installation sequence on a sensor through GATT callbacks and reports progress to an
 * InstallationListener. After notifications are enabled, the first byte of each status
 * notification picks the path. Status 0 reads firmware and hardware revisions and then calls
 * writeLock, status 16 sends an ownership command to FAB2, and status 9 records a mismatch message
 * and disconnects. Each completed characteristic write issues the next one in a fixed chain:
 * slow-mode value to EE04, sensorIdBytes to EE05, pressureLimitBytes to the pressure-limits
 * characteristic, and 0x01 to EE0B. The last write sets installationDone and disconnects, and the
 * disconnect handler then reports onInstallationDone or onError and closes the gatt.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.InstallationHelper;

public class InstallationGattCallback extends BaseGattCallback
{

    private InstallationListener listener;

    /**
     * Passed to the base class and kept here so it can be returned through onInstallationDone.
     */
    private String sourceName = "";

    private byte[]  sensorIdBytes = null;

    /**
     * Written as-is in the pressure-limits step. The constructor takes no limits, so every
     * instance writes these same eight bytes.
     */
    private byte[] pressureLimitBytes = { 0, 0x44, 0x1A, 0x00, 0x18, 0x00, 0x16, 0x00 };

    private int retryCount = 0;//temporay no use at the moment

    private String firmwareVersion = "";

    private String hardwareVersion = "";

    /**
     * Boxed from the int constructor argument, and only its low byte is written, via byteValue.
     * Values above 255 wrap: 256 is sent as 0, and 300 as 44.
     */
    private Integer slowModeValue ;

    /**
     * Set only when the write to EE0B completes, then read by the disconnect handler to choose
     * success or error.
     */
    private boolean installationDone = false;

    /**
     * Empty means no specific cause was recorded, and the disconnect handler then falls back to
     * the generic installation error string.
     */
    private String errorMessage = "";

    /**
     * dataToWrite goes only to the base class; this class never reads it.
     */
    public InstallationGattCallback(String sourceName, String dataToWrite, int slowModeValue, byte[] sensorIdBytes, InstallationListener listener)
    {
        super(sourceName, dataToWrite);

        this.slowModeValue = slowModeValue;

        this.sourceName = sourceName;

        this.sensorIdBytes = sensorIdBytes;

        this.listener = listener;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Notification enabling is reported only after a successful write to the client
        // configuration descriptor; other descriptor writes are left to the base class.
        if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().equals(CLIENT_CONFIG_DESCRIPTOR)
                && descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
        {
            Log.e("Install / Sync", "onDescriptorWrite");
            listener.onNotifyEnabled();

        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status)
    {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // The branch is chosen by which characteristic just finished writing, and each branch
        // issues the next request, so the chain advances one write at a time.
        if (characteristic.getUuid().equals(FAB2_CHARACTERISTIC))
        {
            Log.e("Install / Sync","Write Command");
            // Devices without the slow mode characteristic get the slow mode value written directly
            if(gatt.getService(EEFE_SERVICE).getCharacteristic(EE0F_SERVICE) == null)
            {
                writeValue(gatt, gatt.getService(EEFE_SERVICE).getCharacteristic(EE04_SERVICE), new byte[]{slowModeValue.byteValue()});
            }else{
                // When EE0F exists it is read first. onCharacteristicRead then writes the
                // slow-mode byte to EE04, so both paths reach the same EE04 write.
                readValue(gatt, gatt.getService(EEFE_SERVICE).getCharacteristic(EE0F_SERVICE));
            }
        }else if(characteristic.getUuid().equals(EE04_SERVICE))
        {
            Log.e("Install / Sync","Write Sensor ID");
            // sensorIdBytes is written as given, and the completion of this write starts the
            // pressure-limits write.
            writeValue(gatt, gatt.getService(EEFE_SERVICE).getCharacteristic(EE05_SERVICE), sensorIdBytes);
        }else if(characteristic.getUuid().equals(EE05_SERVICE))
        {
            Log.e("Install / Sync","Write Pressure Limits");
            writeValue(gatt, gatt.getService(EEFE_SERVICE).getCharacteristic(PRESSURE_LIMITS_CHARACTERISTIC),pressureLimitBytes);
        }else if(characteristic.getUuid().equals(PRESSURE_LIMITS_CHARACTERISTIC))  {
            Log.e("Install / Sync", "Write Btr Temp");
            byte[] turnOnBtrTempBytes = { 0x01 };
            writeValue(gatt, gatt.getService(EEFE_SERVICE).getCharacteristic(EE0B_SERVICE), turnOnBtrTempBytes);
        }else if(characteristic.getUuid().equals(EE0B_SERVICE))
        {
            Log.e("Install / Sync", "Write Power Mode");
            // installationDone reflects only the status of this final write.
            installationDone = status == BluetoothGatt.GATT_SUCCESS;
            // The result is not reported here. The disconnect callback delivers it and closes the
            // gatt.
            gatt.disconnect();
        }
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
    {
        super.onConnectionStateChange(gatt, status, newState);
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            Log.e("INSTALLATION","InstallationGatt CallBack - onGattSuccess");
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.e("INSTALLATION","InstallationGatt CallBack - OnStateConnected");
                // Nothing else is started here; the listener decides what follows the connection.
                listener.onConnected();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.e("INSTALLATION","InstallationGatt CallBack - OnStateDisconnected");
                Log.e("Install / Sync","isDone "+String.valueOf(installationDone));
                if (installationDone)
                {
                    listener.onInstallationDone(sourceName, firmwareVersion, hardwareVersion);
                    gatt.close();
                    Log.e("INSTALLATION","InstallationGatt CallBack - onInstallationDone");
                }else{
                    Log.e("INSTALLATION","InstallationGatt CallBack - onError");
                    // A message recorded earlier, such as the ownership mismatch from a status
                    // notification, takes precedence over the generic error.
                    if(!errorMessage.equals("")) {
                        listener.onError(errorMessage);
                    }else{
                        listener.onError(FoboApplication.instance.getString(R.string.err_installation));
                    }
                    gatt.close();
                }
            }
        } else
        {
            Log.e("INSTALLATION","InstallationGatt CallBack - onGattFailed");
            Log.e("Install / Sync", "Gatt Failed " + status);
            // A failed status ignores errorMessage, reports the generic error and closes the gatt.
            listener.onError(FoboApplication.instance.getString(R.string.err_installation));
            gatt.close();
        }
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
    {
        super.onCharacteristicChanged(gatt, characteristic);
        if (characteristic.getUuid().equals(STATUS_CHARACTERISTIC))
        {
            // The first byte of the value, read as unsigned, selects the step; values other than
            // 0, 9 and 16 are ignored.
            switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0))
            {
                case 0:
                    Log.e("Install / Sync", "Airpaired");
                    listener.onAirpaired();
                    // Starts the revision reads; once the hardware value arrives,
                    // onCharacteristicRead calls writeLock.
                    readValue(gatt, gatt.getService(DEVICE_INFO_SERVICE).getCharacteristic(FIRMWARE_REVISION));
                    break;

                case 9:
                    Log.e("Install / Sync", "Not Match");
                    // The message is only stored here. The disconnect below leads the disconnect
                    // handler to report it through onError.
                    errorMessage =  FoboApplication.instance.getCurrentActivity().getString(R.string.err_ownership_mismatch);
                    gatt.disconnect();
                    break;

                case 16:
                    Log.e("Install / Sync", "Owned");
                    listener.onOwned();
                        // These bytes are written to FAB2 directly with writeCharacteristic. Its
                        // completion enters the FAB2 branch of onCharacteristicWrite, which starts
                        // the slow-mode step.
                        byte[] ownBytes = { 0x0B, 0x13 };
                        BluetoothGattCharacteristic ownShipCharacteristic = gatt.getService(FAB0_SERVICE).getCharacteristic(FAB2_CHARACTERISTIC);
                        ownShipCharacteristic.setValue(ownBytes);
                        gatt.writeCharacteristic(ownShipCharacteristic);
                    break;
            }
        }
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status)
    {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            // Firmware and hardware are read in turn, and each read is started when the previous
            // one completes.
            if (characteristic.getUuid().equals(FIRMWARE_REVISION))
            {
                Log.e("Install / Sync", "Read Firmware");
                // Kept until the disconnect handler passes it to onInstallationDone.
                firmwareVersion = InstallationHelper.bytesToText(characteristic.getValue());
                readValue(gatt, gatt.getService(DEVICE_INFO_SERVICE).getCharacteristic(HARDWARE_REVISION));
            } else if (characteristic.getUuid().equals(HARDWARE_REVISION))
            {
                Log.e("Install / Sync", "Read Hardware");
                hardwareVersion = InstallationHelper.bytesToText(characteristic.getValue());
                writeLock(gatt);
            } else if(characteristic.getUuid().equals(EE0F_SERVICE)){
                Log.e("Install / Sync", "Read Slow Mode");
                // The value read from EE0F is not used. The completed read only triggers the same
                // one-byte EE04 write used when EE0F is absent.
                writeValue(gatt, gatt.getService(EEFE_SERVICE).getCharacteristic(EE04_SERVICE),new byte[] { slowModeValue.byteValue() });
            }
        }
    }
    /**
     * Called from GATT callbacks. After each disconnect only one of onInstallationDone and onError
     * is called, and the gatt is closed after it.
     */
    public interface InstallationListener
    {
        void onConnected();

        void onNotifyEnabled();

        void onAirpaired();

        void onOwned();

        void onInstallationDone(String sourceName, String firmwareVersion, String hardwareVersion);

        void onError(String message);
    }


}
