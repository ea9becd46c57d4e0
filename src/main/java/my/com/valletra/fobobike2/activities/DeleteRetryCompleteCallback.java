/*
 * Finishes the retry path of a sensor deletion once the bike list has been reloaded. It refreshes
 * the activity's sensor map and then shows a success dialog whose button is handled by
 * DeleteRetryFinishListener.
 */
package my.com.valletra.fobobike2.activities;

import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;
import app.document.DocumentHelper;

class DeleteRetryCompleteCallback implements DocumentHelper.ActionCallback {
    final DeleteRetryTask retryTask;

    DeleteRetryCompleteCallback(DeleteRetryTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override
    public void onComplete() {
        // The map is refreshed before the dialog opens so that DeleteRetryFinishListener sees the
        // reduced sensor count when it decides whether to close the activity.
        retryTask.uploadCallback.uploadTask.listener.activity.refreshSensorMap(true);
        DialogHelper.showWarningInfo(retryTask.uploadCallback.uploadTask.listener.activity, retryTask.uploadCallback.uploadTask.listener.activity.getString(R.string.success), retryTask.uploadCallback.uploadTask.listener.activity.getString(R.string.sensor_deleted), new DeleteRetryFinishListener(this));
    }
}
