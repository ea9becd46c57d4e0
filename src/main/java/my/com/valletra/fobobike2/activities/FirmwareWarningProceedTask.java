/*
 * Continues pairing after the firmware warning is accepted, calling verifyVersionForConnect for
 * the position held by the originating SensorTypeCheckTask.
 */
package my.com.valletra.fobobike2.activities;

class FirmwareWarningProceedTask implements Runnable {
    final FirmwareWarningYesListener listener;

    FirmwareWarningProceedTask(FirmwareWarningYesListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.task.listener.activity.verifyVersionForConnect(listener.task.listener.position);
    }
}
