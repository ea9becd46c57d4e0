/*
 * Robolectric shadow of BluetoothLeScanner for the tyre-sensor stand-in (SensorStandIn): Robolectric's own shadow,
 * kept as the superclass so tests still read the active scans from it, plus a word to the stand-in when the app
 * starts a scan, so that the simulated sensors in range are heard at once, as real ones advertise all the time.
 * Named in robolectric.properties.
 */
package stubs.sensor;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@Implements(BluetoothLeScanner.class)
public class ShadowSensorScanner extends ShadowBluetoothLeScanner {

    /**
     * Records the scan as Robolectric does, then lets the simulated sensors advertise to it.
     */
    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        SensorStandIn.scanStarted(this, callback);
    }
}
