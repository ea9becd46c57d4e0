/*
 * Installs, on the first call to configure only, a process-wide default uncaught-exception handler
 * that sends the crash through CrashLogReporter and then passes the same exception to whatever
 * default handler existed before. Later configure calls only replace the context, user id and
 * collection flag. The handler reads those values at crash time, so the latest configure decides
 * whether and how a crash is reported.
 */
package utils;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.document.CrashLogReporter;

/**
 * Crash analytics: while collection is on, an uncaught exception is reported through
 * CrashLogReporter, tagged with the user id, before the process ends as it would have.
 */
public abstract class AnalyticsHelper {

    private static final String TAG = "AnalyticsHelper";

    /**
     * Volatile because the crashing thread reads it, not the thread that called configure.
     */
    private static volatile String userId = "";
    private static volatile boolean collectionEnabled;
    private static Context appContext;
    private static boolean installed;

    /**
     * Sets the user the reports are tagged with ("" for none) and whether they are collected.
     */
    public static synchronized void configure(Context context, String user, boolean enabled) {
        appContext = context.getApplicationContext();
        userId = user == null ? "" : user;
        collectionEnabled = enabled;
        // Without this guard every configure would wrap the previous handler again, and one crash
        // would be reported once per call.
        if (!installed) {
            installed = true;
            // Captured once; when no default handler was set before, reporting is the only action
            // taken.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    report(thread, throwable);
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            });
        }
    }

    /**
     * collectionEnabled is checked here at crash time, so turning collection off later stops
     * reports without removing the handler.
     */
    private static void report(Thread thread, Throwable throwable) {
        if (!collectionEnabled) {
            return;
        }
        // Any exception while building or sending the report is caught and logged, so the previous
        // handler still runs.
        try {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            // The message is "User: " plus the id, then a newline and the full stack trace; with
            // no user it starts "User: \n". The listener ignores every outcome.
            CrashLogReporter.sendCrashReport(appContext, thread.getName(), "uncaughtException",
                    "User: " + userId + "\n" + trace, new CrashLogReporter.CrashReportListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onNoInternetConnection() {
                        }

                        @Override
                        public void onNotAllowToSendInternalCrashLog() {
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "report: " + e.getMessage());
        }
    }
}
