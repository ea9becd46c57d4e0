package com.bosch.myspin.serversdk;

import android.view.View;

/**
 * An interface for the visitor pattern.
 */
public interface ViewVisitor {
    /**
     * Called for each view.
     *
     * @param view the visited view.
     */
    void onViewVisited(View view);
}
