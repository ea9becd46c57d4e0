/*
 * Runs one timed vibration at a time. vibrate ignores calls while the static vibrator is set, and
 * a Timer calls stopVibration after the given seconds. Every vibration started increments
 * generation, so a timer left over from an earlier vibration cannot stop a later one.
 */
package app.document;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

import my.com.valletra.fobobike2.FoboApplication;

public abstract class VibrationHelper {

    /**
     * Non-null means a vibration is running. stopVibration clears it so that the next vibrate call
     * can start again.
     */
    private static Vibrator vibrator = null;

    private static int generation = 0;

    public static synchronized void vibrate(int seconds) {

        if (vibrator != null) {
            return;
        }

        vibrator = (Vibrator) FoboApplication.instance.getSystemService(Context.VIBRATOR_SERVICE);

        // The duration is in milliseconds, and -1 is VibrationEffect.DEFAULT_AMPLITUDE.
        // VibrationEffect needs API 26 or later.
        vibrator.vibrate(VibrationEffect.createOneShot(seconds*1000, -1));

        final int current = ++generation;

        // Timer to turn off vibration
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                // Also fires after an early stopVibration; the generation check makes that a
                // no-op.
                synchronized (VibrationHelper.class) {
                    if (current == generation) {
                        stopVibration();
                    }
                }
            }
        }, seconds*1000);

    }

    /**
     * Synchronized on the class, the same lock the timer task takes, so cancel and reset cannot
     * interleave with vibrate.
     */
    public static synchronized void stopVibration() {

        if (vibrator == null) {
            return;
        }

        vibrator.cancel();
        vibrator = null;
    }
}
