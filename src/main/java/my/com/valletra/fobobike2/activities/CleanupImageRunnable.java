/*
 * Runs on the UI thread after ImageCheckCallback receives true. It reads the group's stored image
 * URL and cached file name from preferences. When the URL's file name differs from the cached one,
 * it deletes the cached PNG in the app's external files directory. It then hands the URL to the
 * activity's downloadProfileImage, or shows an upload-image error when no URL is stored.
 */
package my.com.valletra.fobobike2.activities;

import java.io.File;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class CleanupImageRunnable implements Runnable {
    final ImageCheckCallback callback;
    CleanupImageRunnable(ImageCheckCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        String imageUrl = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + callback.groupId, "");
        String fileName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + callback.groupId, "");
        if(!imageUrl.equals("")) {
            String[] urlSplit = imageUrl.split("/");
            String urlImageName = urlSplit[5].replaceAll("[^a-zA-Z0-9\\.]", "");
            String urlFileName = urlImageName.substring(0, urlImageName.indexOf("."));
            // Remove the locally cached image when it no longer matches the image at the URL
            if(!urlFileName.equals(fileName)){
                File cachedFile = new File(FoboApplication.instance.getExternalFilesDir(null), fileName+".png");
                if(cachedFile.exists()) {
                    cachedFile.delete();
                }
            }
        }
        // An empty URL falls through to the same warning that EmptyUrlRunnable shows.
        if(!imageUrl.equals("")) {
            callback.activity.downloadProfileImage(callback.groupId, imageUrl);
        }
        else {
            DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.general_error),
                    callback.activity.getString(R.string.upload_image_error), null);
        }
    }
}
