/*
 * Re-registers the ViewManager's shared draw listener when a tracked view is attached to a window,
 * and asks for an immediate capture.
 */
package com.bosch.myspin.serversdk;

import android.view.View;

import com.bosch.myspin.serversdk.utils.Logger;

public final class ViewAttachListener implements View.OnAttachStateChangeListener {

  public final ViewManager viewManager;

  public ViewAttachListener(ViewManager viewManager) {
    this.viewManager = viewManager;
  }

  @Override
  public final void onViewAttachedToWindow(View view) {
    // The listener is created by ViewCapturer, so an attach before that has nothing to register.
    if (viewManager.drawListener == null) {
      Logger.logError(ViewManager.logComponent, "ViewManager/onViewAttachedToWindow called when onDrawListener=null, abort");
      return;
    }
    if (viewManager.viewKeys.contains(new ViewKey(view))) {
      // Removing first keeps the listener from being registered twice on the same tree observer.
      view.getViewTreeObserver().removeOnDrawListener(viewManager.drawListener);
      view.getViewTreeObserver().addOnDrawListener(viewManager.drawListener);
      // Calling onDraw directly schedules a capture of the newly attached view without waiting for
      // its next draw.
      viewManager.drawListener.onDraw();
    }
  }

  @Override public final void onViewDetachedFromWindow(View view) {}

}
