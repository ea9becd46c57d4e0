package com.bosch.myspin.serversdk;

import android.view.KeyEvent;
import android.view.View;

/**
 * Class allowing to wrap a KeyEvent and a View in a Runnable object.
 * Once the Runnable is executed, it triggers the View.dispatchKeyEvent method by passing given parameters.
 */
public final class ViewKeyEventDispatcher implements Runnable {

    public final View mView;

    public final KeyEvent mKeyEvent;

    public ViewKeyEventDispatcher(View view, KeyEvent keyEvent) {
        this.mView = view;
        this.mKeyEvent = keyEvent;
    }

    @Override
    public void run() {
        // The boolean result of dispatchKeyEvent is dropped, so the caller cannot tell whether the
        // view handled the key.
        mView.dispatchKeyEvent(mKeyEvent);
    }
}
