/*
 * Forwards Bluetooth connection and OAD actions for one device that is stored statically by
 * setDevice. connectDevice hands it to GattConnector; startOadUpdate and startOadVerify hand it to
 * OadProtocol.start, differing only in the boolean flag passed and in how results are mapped onto
 * their callback. setDevice must be called first, because the other calls read the stored device.
 * Commands and stop go straight to OadProtocol.
 */
package app.document;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import app.ble.GattConnector;
import app.ble.OadProtocol;

/**
 * Forwards the OAD operations to the connected Bluetooth device.
 */
public abstract class OadHelper {

    public interface OadConnectionCallback {
        void onConnectionResult(boolean success);
        void onDeviceReady();
        void onDeviceMessage(String message);
        void onDeviceError(String errorMessage);
    }

    public interface OadStatusCallback {
        void onStatusStarted();
        void onStatusDone();
        void onStatusResult(boolean success, String message);
    }

    public interface OadUpdateCallback {
        void onOadStarted();
        void onOadFinished();
        void onOadResult(boolean success, String versionCode, String message);
    }

    /**
     * Shared by every static method here; null until setDevice is called.
     */
    private static BluetoothDevice device;

    /**
     * Wraps the caller's callback in a GattConnector callback and connects the stored device; the
     * connection result is passed through unchanged.
     */
    public static void connectDevice(Context context, final OadConnectionCallback callback) {

        GattConnector.ConnectionCallback connector = new GattConnector.ConnectionCallback() {
            @Override public void onConnectionResult(boolean isConnected) {
                callback.onConnectionResult(isConnected);
            }

            @Override
            public void onError() {
                callback.onDeviceReady();
            }

            @Override
            public void onFirmwareRead(String firmware) {
                callback.onDeviceMessage(firmware);
            }

            @Override
            public void onHardwareRead(String hardware) {
                callback.onDeviceError(hardware);
            }
        };

        GattConnector.connect(context, device, connector);
    }

    /**
     * Starts OadProtocol with flag true. onResult's three values are passed on in order as
     * success, versionCode and message.
     */
    public static void startOadUpdate(Context context, final OadUpdateCallback callback) {

        OadProtocol.OadListener listener = new OadProtocol.OadListener() {

            @Override
            public void onStarted() {
                callback.onOadStarted();
            }

            @Override
            public void onFinished() {
                callback.onOadFinished();
            }

            @Override
            public void onResult(boolean isImgA, String imageType, String imageIndex) {
                callback.onOadResult(isImgA, imageType, imageIndex);
            }
        };

        OadProtocol.start(context, device, true, listener);

    }
    /**
     * Starts OadProtocol with flag false. The result's third value, imageIndex, is dropped and the
     * second becomes the message.
     */
    public static void startOadVerify(Context context, final OadStatusCallback callback) {

        OadProtocol.OadListener listener = new OadProtocol.OadListener() {

            @Override
            public void onStarted() {
                callback.onStatusStarted();
            }

            @Override
            public void onFinished() {
                callback.onStatusDone();
            }

            @Override
            public void onResult(boolean isImgA, String imageType, String imageIndex) {
                callback.onStatusResult(isImgA, imageType);
            }
        };
        OadProtocol.start(context, device, false, listener);
    }
    /**
     * The device is stored before logging, so a null argument is still stored and then throws
     * NullPointerException at getAddress.
     */
    public static void setDevice(BluetoothDevice btDevice) {

        device = btDevice;
        Log.e("OadHelper", "Bluetooth device connected: "+btDevice.getAddress());

    }

    /**
     * Sends the text through OadProtocol without touching the stored device.
     */
    public static void sendOadCommand(String message) {
        OadProtocol.sendCommand(message);
    }
    public static void stopOad() {
        OadProtocol.stop();
    }
}
