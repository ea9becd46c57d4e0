package my.com.valletra.fobobike2.activities;

import android.util.Log;

import my.com.valletra.fobobike2.models.Sensor;

import app.document.BluetoothHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;

class InstallSuccessRunnable implements Runnable {

    final InstallSuccessListener parent;
    final String address;
    final Sensor sensor;


    InstallSuccessRunnable(InstallSuccessListener parent, String address, Sensor sensor) {
        this.parent = parent;
        this.address = address;
        this.sensor = sensor;
    }

    /**
     * The filter is enabled and the sensor stored under its address before the list is persisted.
     * InstallSuccessCallback is the completion handler for getBikeList.
     */
    @Override
    public void run() {
        Log.e("SensorActivity", "run: success install " + address);
        DialogHelper.dismissLoadingDialog();
        BluetoothHelper.updateSensorFilter(address, true);
        Sensor.putSensorList(address, sensor);
        DocumentHelper.getBikeList(new InstallSuccessCallback(this));
    }


}
