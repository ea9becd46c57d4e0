/*
 * When a label is chosen in a LabelDialog, posts a DuplicateSensorDialogTask to the activity's UI
 * thread with that label and this listener's position.
 */
package my.com.valletra.fobobike2.activities;

import app.dialogs.LabelDialog;

class RotatePositionSelectedListener implements LabelDialog.LabelListener {
    final NewSensorActivity activity;
    final int position;

    RotatePositionSelectedListener(NewSensorActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onLabelSelected(final String label) {
        activity.runOnUiThread(new DuplicateSensorDialogTask(this, label));
    }
}
