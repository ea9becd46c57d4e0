/*
 * Shown on the UI thread when ImageCheckCallback receives false: a general-error warning with the
 * upload-image text and no button listener, so dismissing it leaves the activity open.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;

class EmptyUrlRunnable implements Runnable{
    final ImageCheckCallback callback;
    EmptyUrlRunnable(ImageCheckCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.general_error),
                callback.activity.getString(R.string.upload_image_error), null);
    }
}
