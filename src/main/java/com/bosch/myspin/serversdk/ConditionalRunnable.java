/*
 * Deferred task that starts a capture on the given manager with argument 2, but only if the
 * tracker is still attached when it runs.
 */
package com.bosch.myspin.serversdk;

public final class ConditionalRunnable implements Runnable {
    public final WindowHierarchyTracker owner;
    public final ScreenCaptureManager capturer;

    public ConditionalRunnable(final WindowHierarchyTracker owner, final ScreenCaptureManager capturer) {
        this.owner = owner;
        this.capturer = capturer;
    }

    @Override
    public final void run() {
        if (owner.attached) {
            capturer.startCapture(2);
        }
    }
}
