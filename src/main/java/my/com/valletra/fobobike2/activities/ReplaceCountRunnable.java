package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

class ReplaceCountRunnable implements Runnable {

    final SyncVersionCallback parent;
    final boolean success;


    ReplaceCountRunnable(SyncVersionCallback parent, boolean success) {
        this.parent = parent;
        this.success = success;
    }


    /**
     * Success starts connectSensor. Failure shows the sensor action dialog with
     * error_update_sensor and an empty detail.
     */
    @Override
    public void run() {
        if (success) {
            parent.activity.connectSensor(parent.position);
        } else {
            parent.activity.showSensorActionDialog(true, parent.position, parent.activity.getString(R.string
                    .error_update_sensor), "");
        }
    }
}
