/*
 * Runs on the UI thread and hands the sensor report and its time to sendThrottledCrashLog, which
 * skips it within 30 seconds of the last send.
 */
package app.document;

class SensorReportRunnable implements Runnable {
    final SensorReportCallback callback;
    final int time;

    SensorReportRunnable(SensorReportCallback callback, int time) {
        this.callback = callback;
        this.time = time;
    }

    @Override
    public void run() {
        CrashLogReporter.sendThrottledCrashLog(callback.context, time, callback.report, callback.listener);
    }
}
