/*
 * Answers a dialog click for the sensor at position in NewSensorActivity by showing a warning,
 * whose acknowledgement goes to DeleteConfirmListener.
 */
package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

import app.document.DialogHelper;

class DisableSensorClickListener implements DialogInterface.OnClickListener {

    final NewSensorActivity activity;
    final int position;

    DisableSensorClickListener(NewSensorActivity activity2, int position2) {
        this.activity = activity2;
        this.position = position2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored. DeleteConfirmListener gets this listener, and through it
        // reaches the activity and the position.
        DialogHelper.showWarningInfo(this.activity, this.activity.getString(2131886315), this.activity.getString(2131886325), new DeleteConfirmListener(this));
    }
}
