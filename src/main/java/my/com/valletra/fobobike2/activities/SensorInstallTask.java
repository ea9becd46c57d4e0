/*
 * Starts a sensor install or replacement for one tire position. It reads that position's six
 * pressure limits from the bike settings and encodes them to bytes. It then hands them to
 * InstallationHelper with success, progress and failure listeners of the matching kind, which
 * reach the activity and flags through this task. A replacement needs a sensor already mapped at
 * the position.
 */
package my.com.valletra.fobobike2.activities;

import android.util.Log;

import java.util.Map;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.DialogHelper;
import app.document.InstallationHelper;

class SensorInstallTask implements Runnable {

    final NewSensorActivity activity;
    final int position;
    final boolean replace;
    final boolean retry;


    SensorInstallTask(NewSensorActivity activity, int position, boolean replace, boolean retry) {
        this.activity = activity;
        this.position = position;
        this.replace = replace;
        this.retry = retry;
    }


    @Override
    public void run() {
        // Each limit must print as a whole number. An Integer 30 gives "30" and then 30, but a
        // Double 30.0 gives "30.0" and Long.parseLong throws, as it does for a missing key, which
        // prints "null".
        Map<String, Map<String, Object>> tireLimits = activity.bike.getPressureSettings();
        // Pressure limits of this tire position, in the order min, max, minL2, maxL2, minL3, maxL3
        long[] limits = new long[]{
            Long.parseLong(String.valueOf(tireLimits.get(Sensor.getTirePositionLabel(position)).get("min"))),
            Long.parseLong(String.valueOf(tireLimits.get(Sensor.getTirePositionLabel(position)).get("max"))),
            Long.parseLong(String.valueOf(tireLimits.get(Sensor.getTirePositionLabel(position)).get("minL2"))),
            Long.parseLong(String.valueOf(tireLimits.get(Sensor.getTirePositionLabel(position)).get("maxL2"))),
            Long.parseLong(String.valueOf(tireLimits.get(Sensor.getTirePositionLabel(position)).get("minL3"))),
            Long.parseLong(String.valueOf(tireLimits.get(Sensor.getTirePositionLabel(position)).get("maxL3")))
        };
        if (replace) {
            Sensor replaceSensor = (Sensor) activity.sensorMap.get(position);
            if (replaceSensor != null) {
                InstallationHelper.scanForPair(activity.bikeKey, activity.bikeId, replaceSensor,
                        position, BluetoothHelper.encodeLongsToBytes(limits),
                        new ReplaceSuccessListener(this),
                        new ReplaceProgressListener(this), new ReplaceFailureListener(this));
            } else {
                // With no sensor to replace, the failure dialog opens at once with an empty
                // message and detail, and with the position in the code slot.
                DialogHelper.dismissLoadingDialog();
                Log.e("Install Failed", "");
                if (!retry) {
                    activity.showInstallDialog(true, false, replace, position, "", "");
                } else {
                    activity.showInstallDialog(true, true, replace, position, "", "");
                }
            }


        } else {
            // Argument order differs from scanForPair: this call takes the bike id before the key.
            InstallationHelper.scanForInstall(activity.bike.getBikeId(), activity.bikeKey, position,
                    BluetoothHelper.encodeLongsToBytes(limits), new InstallSuccessListener(this),
                    new InstallProgressListener(this), new InstallFailureListener(this));
        }
    }


}
