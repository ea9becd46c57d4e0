package com.bosch.myspin.serversdk;

import android.view.KeyEvent;
import android.view.View;

/**
 * Class allowing to wrap a KeyEvent and a View in a Runnable object.
 */
public final class ViewKeyEventTask implements Runnable {

    public final View mView;

    public final KeyEvent mKeyEvent;

    public ViewKeyEventTask(View view, KeyEvent keyEvent) {
        this.mView = view;
        this.mKeyEvent = keyEvent;
    }

    @Override
    public void run() {
        // Same behaviour as ViewKeyEventDispatcher: the dispatch result is discarded.
        mView.dispatchKeyEvent(mKeyEvent);
    }
}
