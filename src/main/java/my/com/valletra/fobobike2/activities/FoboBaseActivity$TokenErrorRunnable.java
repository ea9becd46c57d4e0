package my.com.valletra.fobobike2.activities;

import android.util.Log;

/**
 * Handles a failed send. It only logs; the held callback is not read.
 */
class FoboBaseActivity$TokenErrorRunnable implements Runnable {

    final FoboBaseActivity$TokenSendCallback sendCallback;

    FoboBaseActivity$TokenErrorRunnable(FoboBaseActivity$TokenSendCallback tokensendcallback) {
        sendCallback = tokensendcallback;
    }

    public void run() {
        Log.e("FoboActivity", "send token onError");
    }
}
