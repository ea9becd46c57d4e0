package com.bosch.myspin.serversdk;

import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Attaches a {@link HierarchyChangeForwarder} to a {@link ViewGroup} and its child view groups.
 */
public final class ChildViewObserver {

    /**
     * Weakly holds the forwarder created by the last call of {@link #attachTo(ViewGroup)}.
     */
    public WeakReference listenerRef;

    /**
     * Delegate handed to newly created forwarders.
     */
    public ViewGroup.OnHierarchyChangeListener childListener;

    public final ViewBehaviorProvider gapMethods;

    /**
     * Creates a new {@link ChildViewObserver}.
     */
    public ChildViewObserver() {
        gapMethods = new ViewBehaviorProvider(new ViewTraverser());
    }

    /**
     * Attaches to the given parent view.
     * <p>Calling this method multiple times reuses the forwarder as long as it is still
     * referenced.</p>
     *
     * @param viewGroup The parent {@link ViewGroup}.
     */
    public final void attachTo(ViewGroup viewGroup) {
        // The forwarder is reused while it is still weakly reachable. A replacement picks up the
        // current childListener, but later changes to childListener don't reach an existing
        // forwarder.
        HierarchyChangeForwarder forwarder =
            listenerRef == null ? null : (HierarchyChangeForwarder) listenerRef.get();
        if (forwarder == null) {
            forwarder = new HierarchyChangeForwarder(gapMethods);
            forwarder.delegate = childListener;
        }
        ViewTraverser.setupAllViews(viewGroup, new HierarchyChangeListenerAttacher(forwarder));
        // The reference is replaced on every call, even when the same forwarder was reused.
        listenerRef = new WeakReference(forwarder);
    }
}
