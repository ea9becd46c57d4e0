/*
 * Turns gestures on the overlay into drag movement and the fling unlock decision, for the screen
 * edge the display rotation selects. A down event sets the shared interaction state. Scrolls then
 * drag the overlay along one axis, clamped to the unlock direction, and a fast, long enough fling
 * starts the unlock animation. Each callback reads the rotation again, so a rotation change during
 * a gesture switches the axis.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;

import com.bosch.myspin.serversdk.SwipeOverlayController;

public final class SwipeGestureListener implements GestureDetector.OnGestureListener {

    public final SwipeableOverlay overlay;

    public SwipeGestureListener(SwipeableOverlay swipeableOverlay) {
        this.overlay = swipeableOverlay;
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        final boolean result;
        int x = (int) e.getRawX();
        int y = (int) e.getRawY();
        // inform listener about interaction
        if (SwipeableOverlay.isPointInsideHandle(overlay.contentView, x, y)) {
            ((SwipeOverlayController) overlay.overlayListener).restoreBrightness();
            // This value is what the detector, and then OverlayTouchListener.onTouch, reports for
            // the down event; a touch outside the handle yields false after notifying the
            // controller.
            result = true;
        } else {
            final SwipeOverlayController controller = (SwipeOverlayController) overlay.overlayListener;
            controller.outsideTouchListener.onOutsideTouch();
            controller.restoreBrightness();
            result = false;
        }
        // Set on every down, inside or outside the handle; a running swipe-back animation sees it
        // in AxisAnimationUpdater and stops itself.
        overlay.interacting = true;
        // A copy is stored because the system may recycle the event passed in;
        // AxisAnimationUpdater later replays this copy.
        overlay.lastTouchEvent = MotionEvent.obtain(e);
        return result;
    }

    @Override
    public void onShowPress(final MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(final MotionEvent e) { return false; }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                           final float velocityX, final float velocityY) {
        float dx;
        float dVelocity;
        int displayRotation = overlay.display.getRotation();
        // dx is the movement toward the unlock side for this rotation and is negative when the
        // finger went that way; Math.min turns movement the other way into 0.
        switch (displayRotation) {
            case Surface.ROTATION_90:
                dx = Math.min(0, e2.getRawX() - e1.getRawX());
                dVelocity = Math.abs(velocityX);
                break;
            case Surface.ROTATION_270:
                dx = Math.min(0, e1.getRawX() - e2.getRawX());
                dVelocity = Math.abs(velocityX);
                break;
            case Surface.ROTATION_180:
                dx = Math.min(0, e1.getRawY() - e2.getRawY());
                dVelocity = Math.abs(velocityY);
                break;
            case Surface.ROTATION_0:
                dx = Math.min(0, e2.getRawY() - e1.getRawY());
                dVelocity = Math.abs(velocityY);
                break;
            default:
                dx = 0;
                dVelocity = 0;
                break;
        }
        // All three must hold: movement toward unlock, more than 3000 px per second along the
        // axis, and more than a fifth of screenSize, which is 384 px for a 1920 px screen.
        if (dx < 0 && dVelocity > 3000 && Math.abs(dx) > overlay.screenSize * 0.2) {
            overlay.swipeAwayAndUnlock(dVelocity);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLongPress(final MotionEvent e) {}

    @Override
    public boolean onScroll(final MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int displayRotation = overlay.display.getRotation();
        // Offsets are measured from the down event rather than from the per-call distance
        // arguments, so each call sets the total drag; in ROTATION_0 a finger 200 px above its
        // start gives scrollY 200, and a finger below it gives 0.
        float dx = e1.getRawX() - e2.getRawX();
        float dy = e1.getRawY() - e2.getRawY();
        switch (displayRotation) {
            case Surface.ROTATION_90:
                overlay.setScrollX((int) Math.max(dx, 0));
                break;
            case Surface.ROTATION_270:
                overlay.setScrollX((int) Math.min(dx, 0));
                break;
            case Surface.ROTATION_180:
                overlay.setScrollY((int) Math.min(dy, 0));
                break;
            case Surface.ROTATION_0:
                overlay.setScrollY((int) Math.max(dy, 0));
                break;
            default:
                break;
        }
        return false;
    }
}
