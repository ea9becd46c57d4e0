package com.bosch.myspin.serversdk;

import android.view.View;
import android.view.ViewGroup;

/**
 * Listener used by the {@link ChildViewObserver} to monitor hierarchy changes.<br>
 * Attaches to added child view groups and forwards the events to a delegate callback and to
 * the listener registered for the parent in the {@link ListenerRegistry}.
 * <p>Note that this class does not specify any guarantees regarding thread safety.</p>
 */
public final class HierarchyChangeForwarder implements
    ViewGroup.OnHierarchyChangeListener {

    /**
     * Optional and mutable; null means only the registry listener is called.
     */
    public ViewGroup.OnHierarchyChangeListener delegate;

    public final ViewBehaviorProvider viewBehaviorProvider;

    public HierarchyChangeForwarder(ViewBehaviorProvider viewBehaviorProvider) {
        this.viewBehaviorProvider = viewBehaviorProvider;
    }

    @Override
    public final void onChildViewAdded(View parent,
        View child) {
        // Child groups and their descendants get this forwarder attached, so additions deeper in
        // the new subtree are also reported.
        if (child instanceof ViewGroup) {
            ViewTraverser.setupAllViews(child,
                new HierarchyChangeListenerAttacher(this));
        }

        if (delegate != null) {
            delegate.onChildViewAdded(parent, child);
        }

        final ViewGroup.OnHierarchyChangeListener listener = (ViewGroup.OnHierarchyChangeListener)
            ListenerRegistry.getInstance().hierarchyListeners.get(parent);
        if (listener != null) {
            listener.onChildViewAdded(parent, child);
        }
    }

    @Override
    public final void onChildViewRemoved(View parent,
        View child) {
        // Passing null detaches the forwarder from the removed subtree.
        if (child instanceof ViewGroup) {
            ViewTraverser.setupAllViews(child,
                new HierarchyChangeListenerAttacher(null));
        }

        // The delegate always runs before the listener registered for the parent in
        // ListenerRegistry.
        if (delegate != null) {
            delegate.onChildViewRemoved(parent, child);
        }

        final ViewGroup.OnHierarchyChangeListener listener = (ViewGroup.OnHierarchyChangeListener)
            ListenerRegistry.getInstance().hierarchyListeners.get(parent);
        if (listener != null) {
            listener.onChildViewRemoved(parent, child);
        }
    }
}
