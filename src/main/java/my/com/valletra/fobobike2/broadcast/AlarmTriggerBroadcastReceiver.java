/*
 * Receives an alarm broadcast and only writes an error-level log entry, starting no further work.
 */
package my.com.valletra.fobobike2.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmTriggerBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("ALARM_TRIGGER_BROADCAST", "Alarm Trigger");
    }
}
