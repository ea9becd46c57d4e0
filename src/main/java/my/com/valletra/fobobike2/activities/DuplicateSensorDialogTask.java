/*
 * Shown when a sensor's label is already used at another position. It scans the activity's
 * positionLabels for entries whose value equals the given label and opens a replace-or-cancel
 * confirmation for each match, passing the matching position to ReplaceSensorListener.
 */
package my.com.valletra.fobobike2.activities;

import java.util.Map;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class DuplicateSensorDialogTask implements Runnable {
    final RotatePositionSelectedListener callback;
    final String label;

    DuplicateSensorDialogTask(RotatePositionSelectedListener callback, String label) {
        this.callback = callback;
        this.label = label;
    }

    @Override
    public void run() {
        // Every matching entry opens its own dialog; if the label is not found, nothing is shown.
        for (Map.Entry<Integer, String> entry : callback.activity.positionLabels.entrySet()) {
            if (entry.getValue().equals(label)) {
                // Example: with label "Front" stored under key 2, id is 2. The title is formatted
                // with getSensorLabel(callback.position), and the message with the labels at
                // callback.position and at 2.
                int id = entry.getKey();
                DialogHelper.showConfirmDialog(callback.activity, String.format(callback.activity.getString(R.string.you_had_this_sensor_on), callback.activity.getSensorLabel(callback.position)),
                        String.format(callback.activity.getString(R.string.duplicate_sensor_msg), callback.activity.positionLabels.get(callback.position), callback.activity.positionLabels.get(id)), callback.activity.getString(R.string.replace), callback.activity.getString(R.string.cancel), new ReplaceSensorListener(this, id), new CancelListener(this));
            }
        }
    }
}
