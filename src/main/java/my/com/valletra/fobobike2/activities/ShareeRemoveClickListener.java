/*
 * Carries everything one sharee row needs, so the click can undo the share without looking
 * anything up again. The request goes out under a loading dialog, and each of the four callback
 * methods closes that dialog on the UI thread before acting. Only the success path changes state;
 * a failure or a lost connection shows a warning, and a forbidden answer stops scanning and logs
 * out.
 */
package my.com.valletra.fobobike2.activities;

import android.view.View;

import java.util.Map;

import app.document.BluetoothHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;

/**
 * Remove button of one sharee row in BikeSettingActivity. The owner's share code and the sharee's
 * email go to the hub; on success the email leaves the bike and the lists, the row leaves the
 * layout, and the section is hidden once no sharee is left.
 */
class ShareeRemoveClickListener implements View.OnClickListener {
    final BikeSettingActivity activity;
    final String email;
    final String code;
    final View row;
    final Bike bike;

    ShareeRemoveClickListener(BikeSettingActivity activity, String email, String code, View row, Bike bike) {
        this.activity = activity;
        this.email = email;
        this.code = code;
        this.row = row;
        this.bike = bike;
    }

    @Override
    public void onClick(View v) {
        DialogHelper.showLoadingDialog(activity, activity.getString(R.string.process), activity.getString(R.string.please_wait));
        // The false flag marks this call as a removal. The returned map is not read: reaching
        // onResult alone counts as the sharee being removed.
        DocumentHelper.saveSharee(code, email, false, new DocumentHelper.MapCallback() {
            @Override
            public void onResult(Map map) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        // The email has to leave the bike model, the activity's sharees and its
                        // shownSharees together, or the model and the rows on screen no longer
                        // match.
                        bike.getSharees().remove(email);
                        activity.sharees.remove(email);
                        activity.shownSharees.remove(email);
                        activity.shareeLayout.removeView(row);
                        // Emptiness is judged on sharees, not on the rows. With two sharees,
                        // removing one leaves the section shown; removing the second hides it.
                        if (activity.sharees.isEmpty()) {
                            activity.hideView(activity.shareeLayout);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final String message) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(activity, activity.getString(R.string.title_oops), message, null);
                    }
                });
            }

            @Override
            public void onForbidden() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        BluetoothHelper.stopScan2();
                        activity.logout();
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(activity, activity.getString(R.string.title_oops), activity.getString(R.string.message_socket_time_out), null);
                    }
                });
            }
        });
    }
}
