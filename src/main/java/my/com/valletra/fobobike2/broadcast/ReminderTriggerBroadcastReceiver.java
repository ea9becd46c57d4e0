/*
 * Builds a reminder notification from the intent extras, picking the wording from the number of
 * days left. It then briefly wakes the screen on older Android versions when the screen is off.
 * The wake lock is held in a static field that is released before a new one is taken.
 */
package my.com.valletra.fobobike2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.NotificationHelper;

public class ReminderTriggerBroadcastReceiver extends BroadcastReceiver{
    /**
     * Shared across all invocations of this receiver; it is non-null only between an acquire and
     * the clearing that follows it.
     */
    private static PowerManager.WakeLock wakeLock = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Java string concatenation turns a missing bikeName extra into the text "null" at the
        // start of the title.
        String title = intent.getStringExtra("bikeName") + " " + FoboApplication.instance.getString(R.string.title_reminder_notification);
        String message;

        String reminderName = intent.getStringExtra("name");
        // A missing "days" extra defaults to 0 and so produces the "today" wording.
        long reminderDays = intent.getLongExtra("days", 0);
        // A missing "id" extra gives -1, which is passed on as the notification ID.
        int notificationID = intent.getIntExtra("id", -1);

        if(reminderDays == 0){
            message = String.format(FoboApplication.instance.getString(R.string.msg_reminder_notification), reminderName, FoboApplication.instance.getString(R.string.msg_reminder_notification_today));
        }
        else if(reminderDays == 1){
            message = String.format(FoboApplication.instance.getString(R.string.msg_reminder_notification), reminderName, FoboApplication.instance.getString(R.string.msg_reminder_notification_tomorrow));
        }
        else{
            // With more than one day left, the count fills the template and the units text is
            // appended; for example, days = 5 gives the formatted message with "5", then a space
            // and the units_days string.
            message = String.format(FoboApplication.instance.getString(R.string.msg_reminder_notification), reminderName, String.valueOf(reminderDays)) + " " + FoboApplication.instance.getString(R.string.units_days);
        }

        NotificationHelper.createReminderNotification(context, title, message, notificationID);

        if (wakeLock != null) {
            wakeLock.release(); // release old wake lock
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        int SDK_INT = Build.VERSION.SDK_INT;

        boolean isScreenOn = pm.isInteractive();
        Log.e("ReminderReceiver", "onReceive: isScreenOn = "+isScreenOn);
        // The screen is woken only when it is not interactive and the SDK level is below 29; on
        // newer levels only the notification is posted.
        if (!isScreenOn && SDK_INT < 29) {
            Log.e("ReminderReceiver", "onReceive: WAKE_LOCK triggered");
            wakeLock = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "FB2:notificationLock");
            // The timed acquire releases the lock on its own after 10000 ms, so no explicit
            // release is needed later.
            wakeLock.acquire(10000); // 10 s timeout
            wakeLock = null;
        }
    }
}
