/*
 * Runs on the UI thread and passes the stored report, context, listener and received time to
 * sendThrottledCrashLog.
 */
package app.document;

class DetailedReportRunnable implements Runnable {
    final DetailedReportCallback callback;
    final int time;

    DetailedReportRunnable(DetailedReportCallback callback, int time) {
        this.callback = callback;
        this.time = time;
    }

    @Override
    public void run() {
        CrashLogReporter.sendThrottledCrashLog(callback.context, time, callback.report, callback.listener);
    }
}
