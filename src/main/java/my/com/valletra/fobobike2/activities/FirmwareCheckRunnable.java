/*
 * Decides on the UI thread what follows the firmware check dialog. A sensor without a usable type
 * gets the notice dialog, and firmware lacking the BIKE_R01.01.07 tag gets an upgrade prompt.
 * Every other case goes to verifyVersionForSync. The prompt's handler,
 * FirmwareUpdateClickListener, later reaches verifyVersionForSync through ResumeInstallRunnable.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class FirmwareCheckRunnable implements Runnable {

    final FirmwareCheckClickListener parent;


    FirmwareCheckRunnable(FirmwareCheckClickListener parent) {
        this.parent = parent;
    }


    @Override
    public void run() {
        // A null type, an empty string and the literal text "null" all count as no type; the null
        // test runs first so equals is never called on null.
        if (parent.sensor.getType() == null || parent.sensor.getType().equals("") || parent.sensor.getType().equals
                ("null")) {
            parent.activity.showSensorNoticeDialog();
        } else if (parent.sensor != null && parent.sensor.getFirmware() != null) {
            // Firmware without BIKE_R01.01.07 gets the upgrade prompt first. Matching or missing
            // firmware goes straight to verifyVersionForSync.
            if (!parent.sensor.getFirmware().contains("BIKE_R01.01.07")) {
                DialogHelper.showConfirmDialog(parent.activity, parent.activity.getString(R.string
                        .title_sensor_upgrade), parent.activity.getString(R.string
                        .info_sensor_upgrade), parent.activity.getString
                        (R.string.btn_cancel), parent.activity.getString(R.string
                        .setting), new FirmwareUpdateClickListener(this), null);

            } else {
                parent.activity.verifyVersionForSync(parent.position);
            }
        } else {
            // Reached when the firmware string is null, so a sensor with unknown firmware skips
            // the upgrade prompt.
            parent.activity.verifyVersionForSync(parent.position);
        }
    }


}
