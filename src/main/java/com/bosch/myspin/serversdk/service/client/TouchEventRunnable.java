package com.bosch.myspin.serversdk.service.client;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.Window;

import com.bosch.myspin.serversdk.ConnectionManager;
import com.bosch.myspin.serversdk.NavigationController;
import com.bosch.myspin.serversdk.TouchDispatchTask;

import java.util.ArrayList;

/**
 * Runnable that puts the visible windows into touch mode and dispatches a touch event.
 */
public final class TouchEventRunnable implements Runnable {
    public final ProxyHolder host;
    public final MotionEvent event;

    public TouchEventRunnable(ProxyHolder host, MotionEvent event) {
        this.host = host;
        this.event = event;
    }

    @Override
    public final void run() {
        final MotionEvent motionEvent = event;
        // if the main UI activity's window is not in touch mode, make it - because we want to process the motion
        // event
        ConnectionManager manager = (ConnectionManager) host.proxy.displayListener;
        // The activity may be null; then only the overlay window and the dialogs are handled.
        if (manager.activity != null) {
            final Window activityWindow = manager.activity.getWindow();
            if (!activityWindow.getDecorView().isInTouchMode()) {
                // Windows already in touch mode are left alone. Only those that are not get
                // switched before the event is dispatched.
                NavigationController.ensureTouchMode(manager.activity.getWindow());
            }
        }
        // if the overlay window is not in touch mode, make it - because we want to process the motion event
        Window wnd = manager.componentProvider.getWindowTracker().visibleWindow;
        if (wnd != null) {
            if (!wnd.getDecorView().isInTouchMode()) {
                NavigationController.ensureTouchMode(wnd);
            }
        }
        if (!manager.componentProvider.getTouchHandler().activeDialogs.isEmpty()) {
            for (final Dialog activeDialog : (ArrayList<Dialog>) manager.componentProvider.getTouchHandler().activeDialogs) {
                // An active dialog without a window is skipped.
                if (activeDialog.getWindow() != null) {
                    if (!activeDialog.getWindow().getDecorView().isInTouchMode()) {
                        NavigationController.ensureTouchMode(activeDialog.getWindow());
                    }
                }
            }
        }
        // do the dispatch work on the manager's handler
        manager.handler.post(new TouchDispatchTask((ConnectionManager) host.proxy.displayListener, motionEvent));
    }
}
