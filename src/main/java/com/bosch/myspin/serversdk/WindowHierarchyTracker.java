/*
 * Holds per-window tracking state: the window, attached and pending flags, a handler, keyboard
 * handler and listener list. The instance initializer builds the hierarchy listener with this
 * tracker as its owner.
 */
package com.bosch.myspin.serversdk;

import android.os.Handler;
import android.view.Window;

import com.bosch.myspin.serversdk.utils.Logger;

import java.util.ArrayList;

/**
 * Tracks the View Hierarchy of the applications window instance.
 */
public final class WindowHierarchyTracker {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.VirtualDisplay;
    public final ChildViewListener hierarchyListener;
    public final ChildViewObserver windowObserver;
    /**
     * Read by ConditionalRunnable, which starts a capture only while this is true.
     */
    public boolean attached;
    public Window window;

    public boolean pending;
    public Handler handler;
    public KeyboardHandler overlayController;
    public ArrayList listeners;

    {
        listeners = new ArrayList();
        windowObserver = new ChildViewObserver();
        hierarchyListener = new ChildViewListener(this);
    }

}
