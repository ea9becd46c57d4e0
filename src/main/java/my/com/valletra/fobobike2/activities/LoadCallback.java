package my.com.valletra.fobobike2.activities;

import app.document.ImageUploadHelper;

/**
 * Upload listener whose results all run on the UI thread. onFailure ignores its message and shows a
 * fixed retry-or-exit text.
 */
class LoadCallback implements ImageUploadHelper.GroupRideUploadListener{
    final GroupRideSettingActivity activity;
    final String groupId;
    final String fileName;
    LoadCallback(GroupRideSettingActivity activity, String groupId, String fileName){
        this.activity = activity;
        this.groupId = groupId;
        this.fileName = fileName;
    }
    @Override
    public void onFailure(String message){
        activity.runOnUiThread(new LoadErrorRunnable(this));
    }
    @Override
    public void onForbidden() {
        activity.runOnUiThread(new NoDataRetryRunnable(this));
    }
    @Override
    public void onNoInternetConnection() {
        activity.runOnUiThread(new NoNetworkCheckRunnable(this));
    }
    @Override
    public void onSuccess() {
        activity.runOnUiThread(new ContinueRunnable(this));
    }
}
