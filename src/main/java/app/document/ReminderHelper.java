/*
 * Schedules, cancels and clears exact wake-up alarms that broadcast to
 * ReminderTriggerBroadcastReceiver some days before a Service record's next service time. Each
 * alarm is keyed by the PendingIntent request code recordId + 100. cancelAlarm and clearAllAlarms
 * rebuild an intent with the same receiver class and request code, which matches the PendingIntent
 * addAlarm registered because extras are not part of Intent matching.
 */
package app.document;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.broadcast.ReminderTriggerBroadcastReceiver;
import my.com.valletra.fobobike2.models.Service;

public abstract class ReminderHelper {

    /**
     * SimpleDateFormat is not thread-safe. This shared instance only formats the log line in
     * addAlarm.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");

    public static void addAlarm(Context context, Service service) {

        Log.e("ReminderHelper", "addAlarm: " + service.getBikeId() + " " + service.getRecordId());

        // nextService is in seconds and is turned into epoch milliseconds, while alertBefore
        // counts days. For example, alertBefore 2 subtracts 2 × 86,400,000 = 172,800,000 ms.
        long reminderTime = service.getNextService() * 1000L;
        if (service.getAlertBefore() > 0) {
            reminderTime -= service.getAlertBefore() * 1000 * 60 * 60 * 24;
        }
        Log.e("ReminderHelper", "addAlarm: reminderTime = " + reminderTime + " vs " + new Date().getTime());
        // A reminder time that has already passed schedules nothing and leaves any alarm set
        // earlier for this record untouched.
        if (reminderTime > new Date().getTime()) {

            // The same offset is used in cancelAlarm and clearAllAlarms. Changing it here alone
            // would leave earlier alarms that can no longer be cancelled.
            int id = service.getRecordId() + 100; // this is unique ID

            Intent intent = new Intent(context, ReminderTriggerBroadcastReceiver.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("bikeName", service.getBikeName());
            intent.putExtra("bikeId", service.getBikeId());
            intent.putExtra("name", service.getItem());
            intent.putExtra("days", service.getAlertBefore());
            intent.putExtra("id", id);

            PendingIntent pendingIntent;

            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, so an edited record reminds with its new name; from Android 12 on it
            // must also be FLAG_IMMUTABLE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            } else {

                pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Before Android 12 the alarm is always set. From Android 12 on, it is set only when
            // exact alarms are allowed; otherwise it is skipped silently and nothing tells the
            // caller.
            if (!FoboBaseActivity.isAndroid12OrLater() || alarmManager.canScheduleExactAlarms()) {

                alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminderTime, pendingIntent);
                Log.e("ReminderHelper", "addAlarm: set alarm done @ requestCode = " + id + " -> " + dateFormat.format(new Date(reminderTime)));
            }
        }
    }

    /**
     * The intent carries no extras, yet it still matches the one from addAlarm, because
     * PendingIntent matching ignores extras and uses the class and request code.
     */
    public static void cancelAlarm(Context context, Service service) {

        Log.e("ReminderHelper", "cancelAlarm: " + service.getBikeId() + " " + service.getRecordId());

        int requestCode = service.getRecordId() + 100; // this is unique ID

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderTriggerBroadcastReceiver.class);
        PendingIntent pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                    PendingIntent.FLAG_IMMUTABLE);


        } else {

            pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Without FLAG_NO_CREATE, getBroadcast creates a PendingIntent when none matches. So this
        // branch runs, and cancels harmlessly, even for a record that never had an alarm.
        if (pendingIntent != null) {

            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            Log.e("ReminderHelper", "cancelAlarm: cancellation done for requestCode = " + requestCode);
        }
    }

    /**
     * Only records returned by Service.listby() are cleared. The application context is used
     * because no Context is passed in.
     */
    public static void clearAllAlarms() {

        Log.e("ReminderHelper", "clearAllAlarms: ");

        for (Service service : Service.listby()) {

            int requestCode = service.getRecordId() + 100; // this is unique Id

            AlarmManager alarmManager = (AlarmManager) FoboApplication.instance.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(FoboApplication.instance.getApplicationContext(), ReminderTriggerBroadcastReceiver.class);
            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                pendingIntent = PendingIntent.getBroadcast(FoboApplication.instance.getApplicationContext(), requestCode, intent,
                        PendingIntent.FLAG_IMMUTABLE);


            } else {

                pendingIntent = PendingIntent.getBroadcast(FoboApplication.instance.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            if (pendingIntent != null) {

                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
                Log.e("ReminderHelper", "clearAllAlarms: done for requestCode = " + requestCode);
            }
        }
    }
}
