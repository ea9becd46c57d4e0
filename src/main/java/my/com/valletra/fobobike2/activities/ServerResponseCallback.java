package my.com.valletra.fobobike2.activities;

import app.document.ImageUploadHelper;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.models.Bike;

/**
 * Result of BikeSettingActivity's profile image upload. 200 stores the returned URL and renames
 * the local file after it. Any other code offers the failure dialog, whose OK uploads the same
 * file again and whose cancel drops the picture.
 */
class ServerResponseCallback implements ImageUploadHelper.UploadResultListener {
    final BikeSettingActivity activity;
    final String imageName;
    final String bikeKey;

    ServerResponseCallback(BikeSettingActivity activity, String imageName, String bikeKey) {
        this.activity = activity;
        this.imageName = imageName;
        this.bikeKey = bikeKey;
    }

    @Override
    public void onUploadResult(final int responseCode, String errorMessage, final String imageLink) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (responseCode == 200) {
                    // The URL is stored first, as loadProfileImage falls back to it when the
                    // local file is missing.
                    FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL" + activity.bikeId, imageLink);
                    activity.saveProfileImage(imageName, imageLink);
                } else {
                    activity.confirmDeleteProfileImage(bikeKey, Bike.getInstance(activity.bikeId).getName(), imageName);
                }
            }
        });
    }
}
