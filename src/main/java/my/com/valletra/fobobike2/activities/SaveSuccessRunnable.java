/*
 * Runs on the UI thread after the bike document is saved. With a picked image it uploads that
 * image using the new bike id and profile name; otherwise it shows the saved-bike toast and closes
 * the screen.
 */
package my.com.valletra.fobobike2.activities;

class SaveSuccessRunnable implements Runnable {
    final String bikeId;
    final String profileName;
    final BikeSaveCallback callback;
    SaveSuccessRunnable(BikeSaveCallback callback, String bikeId, String profileName) {
        this.callback = callback;
        this.bikeId = bikeId;
        this.profileName = profileName;
    }

    @Override
    public void run() {
        if (callback.activity.imageSelected) {
            callback.activity.uploadProfileImage(bikeId, profileName, callback.activity.imageName);
        } else {
            callback.activity.showSaveResult(true, "", callback.bike.getName());
        }
    }
}
