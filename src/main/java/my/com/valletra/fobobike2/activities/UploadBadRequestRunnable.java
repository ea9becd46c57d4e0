package my.com.valletra.fobobike2.activities;

import app.document.DialogHelper;

import my.com.valletra.fobobike2.R;

class UploadBadRequestRunnable implements Runnable {
    final String responseBody;
    final ImageUploadCallback callback;
    UploadBadRequestRunnable(ImageUploadCallback callback, String responseBody) {
        this.callback = callback;
        this.responseBody = responseBody;
    }

    @Override
    public void run() {
        DialogHelper.dismissLoadingDialog();
        // Keeps letters, digits, colons, commas, dots and spaces. {"status":"fail","message":"Too
        // big"} becomes status:fail,message:Too big, which yields "Too big". A plain message with fewer pieces is shown whole.
        String errResponse = responseBody.replaceAll("[^a-zA-Z0-9\\:\\,\\. ]", "");
        String[] errStr = errResponse.split(",");
        String errMsg = errResponse;
        if (errStr.length > 1) {
            String[] errMsgStr = errStr[1].split(":");
            if (errMsgStr.length > 1) {
                errMsg = errMsgStr[1];
            }
        }
        callback.activity.deleteProfileImage(callback.imageName, false);
        DialogHelper.showWarningInfo(callback.activity, callback.activity.getString(R.string.title_warning),
                errMsg, new BadRequestDialogListener(this));
    }
}
