package com.bosch.myspin.serversdk;

import android.view.View;
import android.view.ViewGroup;

/** Utility class to register an OnHierarchyChangeListener to a View. */
public final class HierarchyChangeListenerAttacher implements ViewVisitor {

    public final ViewGroup.OnHierarchyChangeListener hierarchyListener;

    /**
     * Constructs the Attacher.
     * @param hierarchyListener the OnHierarchyChangeListener
     */
    public HierarchyChangeListenerAttacher(ViewGroup.OnHierarchyChangeListener hierarchyListener) {
        this.hierarchyListener = hierarchyListener;
    }

    @Override
    public void onViewVisited(View view) {
        // Other views are skipped. A ViewGroup holds a single hierarchy listener, so this replaces
        // any listener set before.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setOnHierarchyChangeListener(hierarchyListener);
        }
    }
}
