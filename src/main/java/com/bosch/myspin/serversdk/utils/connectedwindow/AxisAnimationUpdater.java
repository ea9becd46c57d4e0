/*
 * Stops a running swipe-back scroll animation as soon as a new touch begins on the overlay. On
 * every frame it checks the overlay's interacting flag, which SwipeGestureListener sets on each
 * down event. When the flag is set, it cancels the animation, snaps the scroll on its axis to 0,
 * posts the controller's timeoutRunnable 15 seconds later and replays the stored down event.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.animation.ValueAnimator;
import android.view.MotionEvent;

import com.bosch.myspin.serversdk.SwipeOverlayController;

public final class AxisAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final SwipeableOverlay overlay;
    public final SwipeableOverlay$AnimationAxis axis;

    public AxisAnimationUpdater(
            final SwipeableOverlay swipeableOverlay,
            final SwipeableOverlay$AnimationAxis axis) {
        this.overlay = swipeableOverlay;
        this.axis = axis;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator valueAnimator) {
        if (overlay.interacting) {
            // cancel() on an Android animator also runs its end listeners, so the
            // SwipeAnimationListener attached in swipeBackToLockedMode runs as well.
            valueAnimator.cancel();
            if (axis == SwipeableOverlay$AnimationAxis.X) {
                overlay.setScrollX(0);
            } else {
                overlay.setScrollY(0);
            }
            final SwipeOverlayController controller = (SwipeOverlayController) overlay.overlayListener;
            controller.handler.postDelayed(controller.timeoutRunnable, 15000L);
            final MotionEvent lastTouchEvent = overlay.lastTouchEvent;
            if (lastTouchEvent != null) {
                overlay.onTouchEvent(lastTouchEvent);
            }
        }
    }
}
