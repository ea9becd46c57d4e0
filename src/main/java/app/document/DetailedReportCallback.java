/*
 * Carries a detailed report's context, text and listener through fetchServerTime; when a time
 * arrives, it posts a DetailedReportRunnable to the current activity's UI thread.
 */
package app.document;

import android.content.Context;

import my.com.valletra.fobobike2.FoboApplication;

class DetailedReportCallback implements CrashLogReporter.TimeCallback {
    final Context context;
    final String report;
    final CrashLogReporter.CrashReportListener listener;

    DetailedReportCallback(Context context, String report, CrashLogReporter.CrashReportListener listener) {
        this.context = context;
        this.report = report;
        this.listener = listener;
    }

    @Override
    public void onTimeReceived(final int seconds) {
        // With no current activity nothing is posted, and the listener is never called.
        if (FoboApplication.instance.getCurrentActivity() != null) {
            FoboApplication.instance.getCurrentActivity().runOnUiThread(new DetailedReportRunnable(this, seconds));
        }
    }
}
