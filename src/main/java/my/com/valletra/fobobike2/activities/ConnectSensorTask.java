/*
 * Starts installing a sensor at a tire position. It reads that position's pressure limits from the
 * activity's bike, packs them into bytes and hands them, with the sensor address and key, to
 * InstallationHelper.scanForSync. The three listeners it creates report success, progress and
 * failure back through this task's activity.
 */
package my.com.valletra.fobobike2.activities;

import java.util.Map;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.InstallationHelper;

class ConnectSensorTask implements Runnable {

    final NewSensorActivity activity;
    final int position;
    final Sensor sensor;
    final String key;

    ConnectSensorTask(NewSensorActivity activity, int position, Sensor sensor, String key) {
        this.activity = activity;
        this.position = position;
        this.sensor = sensor;
        this.key = key;
    }

    @Override
    public void run() {
        // The settings map is keyed by the tire position label, and each entry is itself a map
        // holding the six limits read below. If the position entry is missing, the cast map is
        // null and get throws. If a key is missing, parseLong receives "null" and throws
        // NumberFormatException.
        Map ps = this.activity.bike.getPressureSettings();
        // Slot order fixes the encoded byte layout: min, max, minL2, maxL2, minL3, maxL3 in slots
        // 0 to 5. Values pass through String.valueOf, so both a number 35 and the string "35" give
        // 35L.
        long[] opt = new long[6];
        opt[0] = Long.parseLong(String.valueOf(((Map) ps.get(Sensor.getTirePositionLabel(this.position))).get("min")));
        opt[1] = Long.parseLong(String.valueOf(((Map) ps.get(Sensor.getTirePositionLabel(this.position))).get("max")));
        opt[2] = Long.parseLong(String.valueOf(((Map) ps.get(Sensor.getTirePositionLabel(this.position))).get("minL2")));
        opt[3] = Long.parseLong(String.valueOf(((Map) ps.get(Sensor.getTirePositionLabel(this.position))).get("maxL2")));
        opt[4] = Long.parseLong(String.valueOf(((Map) ps.get(Sensor.getTirePositionLabel(this.position))).get("minL3")));
        opt[5] = Long.parseLong(String.valueOf(((Map) ps.get(Sensor.getTirePositionLabel(this.position))).get("maxL3")));
        InstallationHelper.scanForSync(this.sensor, this.sensor.getBda(), this.position, this.key, BluetoothHelper.encodeLongsToBytes(opt), new ConnectListener(this), new ProgressListener(this), new FailureListener(this));
    }
}
