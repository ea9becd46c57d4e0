/*
 * Decides what happens when a finger leaves the overlay without a fling having unlocked it. Each
 * event goes to the gesture detector first. Only an UP or CANCEL the detector did not consume is
 * handled here. Based on where the finger lifted and how far the overlay was scrolled, it either
 * animates the overlay back to its locked position or completes the unlock.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.bosch.myspin.serversdk.utils.Logger;

public final class OverlayTouchListener implements View.OnTouchListener {
    public final SwipeableOverlay overlay;
    public final GestureDetector gestureDetector;

    public OverlayTouchListener(SwipeableOverlay overlay, GestureDetector gestureDetector) {
        this.overlay = overlay;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent e) {
        boolean result = gestureDetector.onTouchEvent(e);
        // On UP the detector returns true only if a callback consumed it, and onFling returns true
        // only after starting swipeAwayAndUnlock, so an already handled release skips this block;
        // CANCEL is treated like a release.
        if (!result && (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP)) {
            // user lifted finger from handle, check for position
            // if little swipe, then go back to idle. otherwise go into user mode
            boolean insideHandle = SwipeableOverlay.isPointInsideHandle(overlay.contentView, (int) e.getRawX(), (int) e.getRawY());

            if (!insideHandle) {
                overlay.swipeBackToLockedMode();
            } else {
                final int displayRotation = overlay.display.getRotation();
                Logger.logDebug(SwipeableOverlay.logComponent, "SwipeableOverlay/onTouch/display rotation [displayRotation=" + displayRotation + "]");

                float distance;
                // Only the scroll axis that matches the rotation counts; 270 and 180 drag to
                // negative scroll values, hence the absolute value, and an unknown rotation gives
                // 0 and so a swipe back.
                switch (displayRotation) {
                    case Surface.ROTATION_90:
                        distance = Math.abs(overlay.getScrollX());
                        break;
                    case Surface.ROTATION_270:
                        distance = Math.abs(overlay.getScrollX());
                        break;
                    case Surface.ROTATION_180:
                        distance = Math.abs(overlay.getScrollY());
                        break;
                    case Surface.ROTATION_0:
                        distance = Math.abs(overlay.getScrollY());
                        break;
                    default:
                        distance = 0;
                        break;
                }

                // Past half of screenSize the unlock completes: with 1920 px a scroll of 1000
                // unlocks and 900 swipes back; velocity 0 makes computeSwipeDuration time the rest
                // by distance.
                if (distance > overlay.screenSize * 0.5) {
                    overlay.swipeAwayAndUnlock(0);
                } else {
                    overlay.swipeBackToLockedMode();
                }
            }
        }
        return result;
    }
}
