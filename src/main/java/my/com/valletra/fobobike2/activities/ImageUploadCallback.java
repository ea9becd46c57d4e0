package my.com.valletra.fobobike2.activities;

import app.document.ImageUploadHelper;

/**
 * Routes the upload result to the UI thread by status code. Other codes are handled as a server
 * error.
 */
class ImageUploadCallback implements ImageUploadHelper.UploadResultListener {
    final String imageName;
    final InstallBikeActivity activity;
    final String bikeId;

    ImageUploadCallback(InstallBikeActivity activity, String bikeId, String imageName) {
        this.activity = activity;
        this.bikeId = bikeId;
        this.imageName = imageName;
    }

    @Override
    public void onUploadResult(int responseCode, String errResponse, final String imageURL){
        if(responseCode == 200) {
            activity.runOnUiThread(new UploadSuccessRunnable(this, imageURL));
        } else if(responseCode == 400){
            activity.runOnUiThread(new UploadBadRequestRunnable(this, errResponse));
        } else if(responseCode == 500) {//server error
            activity.runOnUiThread(new ServerErrorRunnable(this));
        } else if(responseCode == 502) {//gateway error
            activity.runOnUiThread(new GatewayErrorRunnable(this));
        } else {
            activity.runOnUiThread(new ServerErrorRunnable(this));
        }
    }
}
