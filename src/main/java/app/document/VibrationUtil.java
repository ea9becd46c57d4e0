package app.document;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import my.com.valletra.fobobike2.FoboApplication;

/**
 * Plays the app's raw alert sounds through one player; starting a sound stops the one before.
 * Vibration is VibrationHelper's.
 */
public abstract class VibrationUtil {

    private static final String TAG = "VibrationUtil";

    private static MediaPlayer player;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            stopAlert();
        }
    };

    /**
     * Plays the raw sound once. An id of 0, or one that is no sound, plays nothing.
     */
    public static void playAlert(int rawRes) {
        start(rawRes, false);
    }

    /**
     * Plays the raw sound over and over for the given number of seconds.
     */
    public static void playSound(int rawRes, int seconds) {
        if (start(rawRes, true)) {
            handler.postDelayed(stopTask, seconds * 1000L);
        }
    }

    /**
     * Stops the sound that is playing, if any.
     */
    public static synchronized void stopAlert() {
        handler.removeCallbacks(stopTask);
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stopAlert: " + e.getMessage());
            }
            player.release();
            player = null;
        }
    }

    private static synchronized boolean start(int rawRes, boolean looping) {
        stopAlert();
        if (rawRes == 0) {
            return false;
        }
        player = MediaPlayer.create(FoboApplication.instance, rawRes);
        if (player == null) {
            Log.e(TAG, "no sound for " + rawRes);
            return false;
        }
        player.setLooping(looping);
        if (!looping) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer finished) {
                    if (finished == player) {
                        stopAlert();
                    }
                }
            });
        }
        player.start();
        return true;
    }
}
