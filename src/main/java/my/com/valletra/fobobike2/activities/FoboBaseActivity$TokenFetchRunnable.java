package my.com.valletra.fobobike2.activities;

import android.util.Log;

import h2.g_2;

import helpers.MessagingHelper;

/**
 * Runs on the UI thread and sends the token carried by the task through MessagingHelper.
 */
class FoboBaseActivity$TokenFetchRunnable implements Runnable {

    final FoboBaseActivity$TokenListener tokenListener;

    final g_2 task;

    FoboBaseActivity$TokenFetchRunnable(FoboBaseActivity$TokenListener someObject, g_2 someA) {
        this.tokenListener = someObject;
        this.task = someA;
    }

    public void run() {
        // Nothing is logged or sent unless task.p() is true. A false result ends the chain without
        // any callback.
        if (!task.p()) {
            return;
        }
        // The cast requires l() to return a String; any other type throws ClassCastException here.
        String token = (String)(task).l();
        Log.e("FoboActivity", "Messaging Token received");
        // The callback keeps the token so it can be saved once the send has succeeded.
        MessagingHelper.sendToken(
            token,
            new FoboBaseActivity$TokenSendCallback(this, token));
    }
}
