/*
 * Runs on a 200 upload status. It stores the returned image URL under PROFILE_IMAGE_URL plus the
 * bike id, then has the activity rename the local file after that URL and close the screen.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.FoboApplication;

class UploadSuccessRunnable implements Runnable {
    final String url;
    final ImageUploadCallback callback;
    UploadSuccessRunnable(ImageUploadCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void run() {
        FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL" + callback.bikeId, url);
        callback.activity.renameProfileImage(callback.bikeId, callback.imageName, url);
    }
}
