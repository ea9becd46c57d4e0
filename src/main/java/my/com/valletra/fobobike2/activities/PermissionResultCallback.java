/*
 * Moves the boolean from the server check that DeleteClickListener starts onto the UI thread,
 * where ConfirmDeleteRunnable reads true as permission to delete the rider.
 */
package my.com.valletra.fobobike2.activities;

import app.document.VolleyRequestHelper;

class PermissionResultCallback implements VolleyRequestHelper.BooleanCallback {
    final DeleteClickListener listener;
    PermissionResultCallback(DeleteClickListener listener){
        this.listener = listener;
    }
    @Override
    public void onVersionChecked(boolean hasPermission) {
        listener.activity.runOnUiThread(new ConfirmDeleteRunnable(this, hasPermission));
    }
}
