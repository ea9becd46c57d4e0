package com.bosch.myspin.serversdk;

import android.view.View;
import android.view.ViewGroup;

/**
 * This class is invoked if a view has been added to the view hierarchy as child.
 * The parent view is handed to the {@link KeyboardHandler} of the owning {@link WindowHierarchyTracker}.
 */
public final class ChildViewListener implements ViewGroup.OnHierarchyChangeListener {
    public final WindowHierarchyTracker owner;

    public ChildViewListener(WindowHierarchyTracker owner) {
        this.owner = owner;
    }

    /**
     * When a new child view is added to the view hierarchy this method will be called
     * @param parent view that contains another view
     * @param child the newly view that is contained parent
     */
    @Override
    public final void onChildViewAdded(final View parent, View child) {
        // Reads the tracker's current keyboard handler on every addition, so a handler set later
        // is picked up.
        KeyboardHandler overlayController = owner.overlayController;
        // The parent is the ViewGroup that gained the child. The whole parent subtree is walked
        // again, not only the new child.
        ViewGroup group = (ViewGroup) parent;
        KeyboardViewVisitor visitor = new KeyboardViewVisitor(overlayController);
        ViewTreeTraverser.traverse(group, visitor);
    }

    /**
     * When a child view is removed from the view hierarchy this method will be called
     * @param parent view from where a view will be removed
     * @param child the view which will be removed from parent
     */
    @Override
    public final void onChildViewRemoved(View parent, View child) {
    }

}
