package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import my.com.valletra.fobobike2.FoboApplication;

/**
 * Over-the-air download to the TI based (midget) sensors through the OAD service. The image
 * identify characteristic tells which image (A or B) the sensor runs; an update sends the header of
 * the downloaded image there, and the sensor then asks for each 16 byte block by number on the
 * image block characteristic. Only one session runs at a time.
 */
public abstract class OadProtocol {

    private static final String TAG = "OadProtocol";

    private static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The image header sits 4 bytes into the file: version, length in 4 byte words, user id.
     */
    private static final int HEADER_OFFSET = 4;
    private static final int HEADER_SIZE = 8;
    private static final int BLOCK_SIZE = 16;

    public interface OadListener {
        void onStarted();

        void onFinished();

        /**
         * isImgA tells the image the sensor runs (verify) or that the download was accepted
         * (update); imageType is "A" or "B" and imageIndex the image version.
         */
        void onResult(boolean isImgA, String imageType, String imageIndex);
    }

    private static BluetoothGatt gatt;

    private static Session session;

    /**
     * update false only reads the running image; true downloads the TI image named by the
     * PREFERENCE_FIRMWARE_OAD_TI_FILE preference. A missing device or file reports onResult false
     * and onFinished at once.
     */
    public static void start(Context context, BluetoothDevice device, boolean update, OadListener listener) {
        stop();
        byte[] image = null;
        if (update) {
            image = readImage();
            if (image == null) {
                listener.onResult(false, "", "firmware file not found");
                listener.onFinished();
                return;
            }
        }
        if (device == null) {
            listener.onResult(false, "", "no device");
            listener.onFinished();
            return;
        }
        session = new Session(image, listener);
        gatt = device.connectGatt(context, false, session, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Writes the bytes given as hex text to the image identify characteristic of the open session.
     */
    public static void sendCommand(String message) {
        BluetoothGatt current = gatt;
        if (current == null || current.getService(OAD_SERVICE) == null || message == null) {
            Log.e(TAG, "sendCommand: no OAD session for " + message);
            return;
        }
        String hex = message.replace(" ", "");
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        BluetoothGattCharacteristic identify = current.getService(OAD_SERVICE).getCharacteristic(IMAGE_IDENTIFY);
        identify.setValue(value);
        current.writeCharacteristic(identify);
    }

    /**
     * Drops the running session without reporting to its listener.
     */
    public static void stop() {
        if (session != null) {
            session.finished = true;
            session = null;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private static byte[] readImage() {
        String name = FoboApplication.instance.getStringPreference("PREFERENCE_FIRMWARE_OAD_TI_FILE", "");
        File file = new File(FoboApplication.instance.getExternalFilesDir(null), name);
        if (name.isEmpty() || !file.isFile() || file.length() < HEADER_OFFSET + HEADER_SIZE) {
            return null;
        }
        byte[] image = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < image.length) {
                int count = in.read(image, read, image.length - read);
                if (count < 0) {
                    return null;
                }
                read += count;
            }
        } catch (IOException e) {
            Log.e(TAG, "readImage: " + e.getMessage());
            return null;
        }
        return image;
    }

    private static int uint16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * One connection: identify, then (for an update) header and blocks. The result is reported
     * once; onFinished follows when the link drops.
     */
    private static class Session extends BluetoothGattCallback {
        final byte[] image;
        final OadListener listener;
        boolean finished = false;
        boolean resultSent = false;
        boolean headerSent = false;
        int blocks;

        Session(byte[] image, OadListener listener) {
            this.image = image;
            this.listener = listener;
            if (image != null) {
                // The length counts 4 byte words, so 4 words make one block.
                blocks = uint16(image, HEADER_OFFSET + 2) / (BLOCK_SIZE / 4);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (finished) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                listener.onStarted();
                g.discoverServices();
            } else {
                // Any drop ends the session; an update that sent every block counts as done,
                // since the sensor restarts into the new image.
                result(false, "", "disconnected");
                finished = true;
                g.close();
                if (gatt == g) {
                    gatt = null;
                    session = null;
                }
                listener.onFinished();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(OAD_SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                result(false, "", "no OAD service");
                g.disconnect();
                return;
            }
            enableNotify(g, service.getCharacteristic(IMAGE_IDENTIFY));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattService service = g.getService(OAD_SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                result(false, "", "notification failed");
                g.disconnect();
            } else if (descriptor.getCharacteristic().getUuid().equals(IMAGE_IDENTIFY) && image != null) {
                enableNotify(g, service.getCharacteristic(IMAGE_BLOCK));
            } else if (image != null) {
                // Both notifications are on: offer the header; the sensor asks for block 0 when
                // it accepts it.
                byte[] header = new byte[HEADER_SIZE];
                System.arraycopy(image, HEADER_OFFSET, header, 0, HEADER_SIZE);
                headerSent = true;
                write(g, service.getCharacteristic(IMAGE_IDENTIFY), header);
            } else {
                // Asks the sensor for the header of the image it runs.
                write(g, service.getCharacteristic(IMAGE_IDENTIFY), new byte[]{0});
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value == null || value.length < 2) {
                return;
            }
            if (characteristic.getUuid().equals(IMAGE_IDENTIFY)) {
                // The running image's header. During an update it means the offer was refused.
                int version = uint16(value, 0);
                boolean imageA = (version & 1) == 0;
                if (headerSent) {
                    result(false, imageA ? "A" : "B", "image refused");
                } else {
                    result(imageA, imageA ? "A" : "B", String.valueOf(version >> 1));
                }
                g.disconnect();
            } else if (characteristic.getUuid().equals(IMAGE_BLOCK) && image != null) {
                int index = uint16(value, 0);
                if (index >= blocks) {
                    return;
                }
                byte[] block = new byte[2 + BLOCK_SIZE];
                block[0] = value[0];
                block[1] = value[1];
                int from = index * BLOCK_SIZE;
                System.arraycopy(image, from, block, 2, Math.max(0, Math.min(BLOCK_SIZE, image.length - from)));
                write(g, characteristic, block);
                if (index == blocks - 1) {
                    int version = uint16(image, HEADER_OFFSET);
                    result(true, (version & 1) == 0 ? "A" : "B", String.valueOf(version >> 1));
                }
            }
        }

        private void enableNotify(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
            if (descriptor == null) {
                result(false, "", "no OAD characteristic");
                g.disconnect();
                return;
            }
            g.setCharacteristicNotification(characteristic, true);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }

        private void write(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            Log.i(TAG, "write " + characteristic.getUuid() + ", " + value.length + " bytes");
            characteristic.setValue(value);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            g.writeCharacteristic(characteristic);
        }

        private void result(boolean success, String imageType, String imageIndex) {
            if (!resultSent) {
                resultSent = true;
                listener.onResult(success, imageType, imageIndex);
            }
        }
    }
}
