package my.com.valletra.fobobike2.activities;

import android.content.DialogInterface;

/**
 * OK on BikeSettingActivity's failed-upload dialog: uploads the same local picture again under the
 * same bike key. The button index is ignored.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {
    final BikeSettingActivity activity;
    final String bikeKey;
    final String imageName;

    ConfirmClickListener(BikeSettingActivity activity, String bikeKey, String imageName) {
        this.activity = activity;
        this.bikeKey = bikeKey;
        this.imageName = imageName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.uploadProfileImage(bikeKey, imageName);
    }
}
