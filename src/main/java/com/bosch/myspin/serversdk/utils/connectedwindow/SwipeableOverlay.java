/*
 * A full-screen overlay that holds a black container with a centred lock-screen layout and lets
 * the user swipe it off one edge of the display to unlock. SwipeGestureListener scrolls it while a
 * finger drags. The touch listener then calls swipeBackToLockedMode or swipeAwayAndUnlock, which
 * animate scrollX or scrollY toward 0 or toward screenSize with per-frame and end listeners. The
 * interacting flag and lastTouchEvent are shared with those listeners so that a new touch can
 * interrupt a swipe back. The display rotation, read on each call, picks the edge, the axis and
 * the sign.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.ConnectedWindowLayout;
import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Transparent view stub overlay with gesture listener. used to detect touches etc
 */
public final class SwipeableOverlay extends RelativeLayout {

    public static final Logger.LogComponent logComponent = Logger.LogComponent.UI;
    /**
     * Converted to pixels once in the constructor and kept as handleSize.
     */
    private static final float HANDLE_SIZE_DP = 45.f;

    public final Context context;
    public final RelativeLayout container;
    /**
     * Not assigned in this class; the handle hit test in the listeners uses this view and its
     * parent, so it has to be set before touches are handled.
     */
    public View contentView;
    public TextView textView;
    public final Display display;
    /**
     * Longer side of the display in pixels, taken at construction so that it stays the same in any
     * orientation; thresholds and animation targets are fractions or multiples of it.
     */
    public final int screenSize;
    public final int handleSize;
    /**
     * Copy of the latest down event, written by SwipeGestureListener and replayed by
     * AxisAnimationUpdater; null until the first down.
     */
    public MotionEvent lastTouchEvent;
    /**
     * The listeners in this package cast it to SwipeOverlayController, so it must be one.
     */
    public SwipeOverlayListener overlayListener;
    public final ConnectedWindowLayout lockScreenView;
    public final SwipeGestureListener gestureListener = new SwipeGestureListener(this);
    /**
     * interacting flag is just a flag that informs animations from interaction
     */
    public volatile boolean interacting;

    public SwipeableOverlay(final Context context) {
        super(context);
        this.context = context;
        setBackgroundColor(0x00000000);

        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        //converting content size from dp to px
        handleSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HANDLE_SIZE_DP, displayMetrics);
        screenSize = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);

        FrameLayout.LayoutParams relativeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The black container fills the overlay and is its only child, so scrolling the overlay
        // moves the whole lock screen.
        container = new RelativeLayout(context);
        container.setLayoutParams(relativeParams);
        container.setBackgroundColor(Color.BLACK);

        // create lock screen view
        lockScreenView = new ConnectedWindowLayout(context);
        RelativeLayout.LayoutParams lockScreenViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lockScreenViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        lockScreenView.setLayoutParams(lockScreenViewParams);
        container.addView(lockScreenView);
        addView(container);
    }

    /** Updates rotation and layout of the views based on the current rotation of the display */
    public void updateOrientation() {
        Logger.logDebug(logComponent, "SwipeableOverlay/updateOrientation");
        // Views that were never assigned are null here; setViewsRotation skips them.
        final View[] views = new View[] { lockScreenView, contentView, textView };
        updateViewsRotation(views);
        updateLayoutParams();
    }

    /** Sets the rotation for the given views based on the current rotation of the display */
    private void updateViewsRotation(final View... views) {
        Logger.logDebug(logComponent, "SwipeableOverlay/updateViewsRotation");
        final int displayRotation = display.getRotation();
        Logger.logDebug(logComponent, "SwipeableOverlay/display rotation [displayRotation=" + displayRotation + "]");
        // For 90 and 270 the views turn opposite to the display (90 gives -90, 270 gives 90), and
        // 180 gives 180; an unknown value leaves the rotations as they were.
        switch (displayRotation) {
            case Surface.ROTATION_90:
                // device turned to left side
                setViewsRotation(-90, views);
                break;
            case Surface.ROTATION_180:
                // device turned upside down
                setViewsRotation(180, views);
                break;
            case Surface.ROTATION_270:
                // device turned to right side
                setViewsRotation(90, views);
                break;
            case Surface.ROTATION_0:
                // default portrait mode
                setViewsRotation(0, views);
                break;
            default:
                break;
        }
    }

    private void updateLayoutParams() {
        final int displayRotation = display.getRotation();
        Logger.logDebug(logComponent, "SwipeableOverlay/display rotation [displayRotation=" + displayRotation + "]");
        // From VANILLA_ICE_CREAM on, the text and handle are placed by RelativeLayout rules, which
        // take effect only when both contentView and textView are set; earlier releases shift them
        // with translations instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (contentView != null && textView != null) {
                LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, handleSize);
                LayoutParams progressParams = new LayoutParams(handleSize, handleSize);
                LayoutParams rootParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margins are raw pixels and are not scaled by density.
                progressParams.setMargins(40, 40, 40, 40);

                // textView is pinned to one edge (bottom for 0, end for 90, top for 180, start for
                // 270) and the handle sits next to it on the inner side, anchored by textView's
                // id; lockScreenView gets fresh centred params each time.
                switch (displayRotation) {
                    case Surface.ROTATION_90:
                        // device turned to left side
                        textParams.addRule(ALIGN_PARENT_END, TRUE);
                        textParams.addRule(CENTER_VERTICAL, TRUE);
                        textView.setLayoutParams(textParams);
                        progressParams.addRule(LEFT_OF, textView.getId());
                        progressParams.addRule(CENTER_VERTICAL, textView.getId());
                        contentView.setLayoutParams(progressParams);
                        rootParams.addRule(CENTER_IN_PARENT, TRUE);
                        lockScreenView.setLayoutParams(rootParams);
                        break;
                    case Surface.ROTATION_180:
                        // device turned upside down
                        textParams.addRule(ALIGN_PARENT_TOP, TRUE);
                        textParams.addRule(CENTER_HORIZONTAL, TRUE);
                        textView.setLayoutParams(textParams);
                        progressParams.addRule(BELOW, textView.getId());
                        progressParams.addRule(CENTER_HORIZONTAL, TRUE);
                        contentView.setLayoutParams(progressParams);
                        rootParams.addRule(CENTER_IN_PARENT, TRUE);
                        lockScreenView.setLayoutParams(rootParams);
                        break;
                    case Surface.ROTATION_270:
                        // device turned to right side
                        textParams.addRule(ALIGN_PARENT_START, TRUE);
                        textParams.addRule(CENTER_VERTICAL, TRUE);
                        textView.setLayoutParams(textParams);
                        progressParams.addRule(RIGHT_OF, textView.getId());
                        progressParams.addRule(CENTER_VERTICAL, textView.getId());
                        contentView.setLayoutParams(progressParams);
                        rootParams.addRule(CENTER_IN_PARENT, TRUE);
                        lockScreenView.setLayoutParams(rootParams);
                        break;
                    case Surface.ROTATION_0:
                        // default portrait mode
                        textParams.addRule(ALIGN_PARENT_BOTTOM, TRUE);
                        textParams.addRule(CENTER_HORIZONTAL, TRUE);
                        textView.setLayoutParams(textParams);
                        progressParams.addRule(ABOVE, textView.getId());
                        progressParams.addRule(CENTER_HORIZONTAL, TRUE);
                        contentView.setLayoutParams(progressParams);
                        rootParams.addRule(CENTER_IN_PARENT, TRUE);
                        lockScreenView.setLayoutParams(rootParams);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Offsets are half of screenSize minus 1.5 handles for the handle and minus 0.5 handle
            // for the text; with screenSize 1920 and handleSize 135, ROTATION_0 gives contentView
            // Y 757.5 and textView Y 892.5, so the text sits one handle further out.
            if (contentView != null) {
                switch (displayRotation) {
                    case Surface.ROTATION_90:
                        // device turned to left side
                        contentView.setTranslationX(0.5f * screenSize - 1.5f * handleSize);
                        contentView.setTranslationY(0);
                        break;
                    case Surface.ROTATION_180:
                        // device turned upside down
                        contentView.setTranslationX(0);
                        contentView.setTranslationY(handleSize * 1.5f - 0.5f * screenSize);
                        break;
                    case Surface.ROTATION_270:
                        // device turned to right side
                        contentView.setTranslationX((-0.5f * screenSize) + 1.5f * handleSize);
                        contentView.setTranslationY(0);
                        break;
                    case Surface.ROTATION_0:
                        // default portrait mode
                        contentView.setTranslationX(0);
                        contentView.setTranslationY(0.5f * screenSize - 1.5f * handleSize);
                        break;
                    default:
                        break;
                }
            }
            // bring textView back to position, if it exists
            if (textView != null) {
                switch (displayRotation) {
                    case Surface.ROTATION_90:
                        // device turned to left side
                        textView.setTranslationX(0.5f * screenSize - 0.5f * handleSize);
                        textView.setTranslationY(0);
                        break;
                    case Surface.ROTATION_180:
                        // device turned upside down
                        textView.setTranslationX(0);
                        textView.setTranslationY(handleSize * 0.5f - 0.5f * screenSize);
                        break;
                    case Surface.ROTATION_270:
                        // device turned to right side
                        textView.setTranslationX((-0.5f * screenSize) + 0.5f * handleSize);
                        textView.setTranslationY(0);
                        break;
                    case Surface.ROTATION_0:
                        // default portrait mode
                        textView.setTranslationX(0);
                        textView.setTranslationY(0.5f * screenSize - 0.5f * handleSize);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Null entries are skipped, so callers may pass views that were never created.
     */
    public static void setViewsRotation(final float rotation, final View... views) {
        for (final View view : views) {
            if (view != null) {
                view.setRotation(rotation);
            }
        }
    }

    /** Animates the overlay back into its locked position */
    public void swipeBackToLockedMode() {
        Logger.logDebug(logComponent, "SwipeableOverlay/swipeBackToLockedMode");
        // Cleared before the animator starts so that AxisAnimationUpdater does not cancel it on
        // the first frame; a down event during the animation sets it again and stops it.
        interacting = false;
        int rotation = display.getRotation();
        ObjectAnimator animator = null;
        ValueAnimator.AnimatorUpdateListener updateListener;
        // Each case animates the rotation's scroll axis back to 0; for 270 and 180 the current
        // scroll is negated because dragging scrolls those negative, so computeSwipeDuration gets
        // a positive distance.
        switch(rotation) {
            case Surface.ROTATION_90: {
                final int currentX = getScrollX();
                animator = ObjectAnimator.ofInt(this, "scrollX", 0);
                animator.setDuration(computeSwipeDuration(currentX, false, 0));
                updateListener = new AxisAnimationUpdater(this, SwipeableOverlay$AnimationAxis.X);
                animator.addUpdateListener(updateListener);
                break;
            }
            case Surface.ROTATION_270: {
                final int currentX = getScrollX();
                animator = ObjectAnimator.ofInt(this, "scrollX", 0);
                animator.setDuration(computeSwipeDuration(-currentX, false, 0));
                updateListener = new AxisAnimationUpdater(this, SwipeableOverlay$AnimationAxis.X);
                animator.addUpdateListener(updateListener);
                break;
            }
            case Surface.ROTATION_180: {
                final int currentY = getScrollY();
                animator = ObjectAnimator.ofInt(this, "scrollY", 0);
                animator.setDuration(computeSwipeDuration(-currentY, false, 0));
                updateListener = new AxisAnimationUpdater(this, SwipeableOverlay$AnimationAxis.Y);
                animator.addUpdateListener(updateListener);
                break;
            }
            case Surface.ROTATION_0: {
                final int currentY = getScrollY();
                animator = ObjectAnimator.ofInt(this, "scrollY", 0);
                animator.setDuration(computeSwipeDuration(currentY, false, 0));
                updateListener = new AxisAnimationUpdater(this, SwipeableOverlay$AnimationAxis.Y);
                animator.addUpdateListener(updateListener);
                break;
            }
            default:
                break;
        }
        // An unknown rotation creates no animator, so nothing moves and no end action runs.
        if (animator == null) {
            return;
        }
        animator.addListener(new SwipeAnimationListener(SwipeableOverlay$InteractionType.SWIPED_BACK, overlayListener));
        animator.start();
    }

    /** Animates the window further away, so that it gets unloaded from view */
    public void swipeAwayAndUnlock(float velocity) {
        Logger.logDebug(logComponent, "SwipeableOverlay/swipeAwayAndUnlock");
        ObjectAnimator animator = null;
        // Any touch listener is removed first, even when the rotation is unknown and no animation
        // starts, so later touches no longer reach it.
        setOnTouchListener(null);
        int rotation = display.getRotation();

        // The target is a full screenSize away from rest: positive for 90 and 0, negative for 270
        // and 180, the same directions onScroll allows.
        switch(rotation) {
            case Surface.ROTATION_90: {
                final int currentX = getScrollX();
                animator = ObjectAnimator.ofInt(this, "scrollX", screenSize);
                animator.setDuration(computeSwipeDuration(currentX, true, velocity));
                break;
            }
            case Surface.ROTATION_270: {
                final int currentX = getScrollX();
                animator = ObjectAnimator.ofInt(this, "scrollX", -screenSize);
                animator.setDuration(computeSwipeDuration(-currentX, true, velocity));
                break;
            }
            case Surface.ROTATION_180: {
                final int currentY = getScrollY();
                animator = ObjectAnimator.ofInt(this, "scrollY", -screenSize);
                animator.setDuration(computeSwipeDuration(-currentY, true, velocity));
                break;
            }
            case Surface.ROTATION_0: {
                final int currentY = getScrollY();
                animator = ObjectAnimator.ofInt(this, "scrollY", screenSize);
                animator.setDuration(computeSwipeDuration(currentY, true, velocity));
                break;
            }
            default:
                break;
        }
        if (animator == null) {
            return;
        }
        animator.addListener(new SwipeAnimationListener(SwipeableOverlay$InteractionType.SWIPED_AWAY, overlayListener));
        animator.start();
    }

    /**
     * Returns milliseconds; d is how far the overlay is already scrolled toward the unlock side,
     * and it is ignored when an away swipe has a positive velocity.
     */
    public int computeSwipeDuration(final int d, final boolean away, final float velocity) {
        final int duration;
        if (away && velocity > 0) {
            final int maxDuration = 300;
            final int minDuration = 50;
            final double velocityScale = -300 / 21600f;
            // The duration falls from 300 ms by 300/21600 ms per px/s and is clamped to 50 to 300:
            // a velocity of 3000 gives 258 ms, 10800 gives 150 ms, and 18000 or more gives 50 ms.
            final double linearDuration = velocityScale * velocity + maxDuration;
            final double durationDouble = Math.min(Math.max(linearDuration, minDuration), maxDuration);
            duration = (int) durationDouble;
        } else {
            // c is the scrolled fraction of screenSize; for an away swipe it is inverted to the
            // fraction still left to travel.
            double closeness = ((double) d) / screenSize;
            if (away) {
                closeness = 1 - closeness;
            }
            // With screenSize 1920 and d 480, back gives c 0.25 and scalar 2.5 * 0.5 = 1.25, so
            // 375 ms, while away gives c 0.75 and scalar 1.5 * 0.866, so 389 ms; a c of 0 gives 0
            // ms and 1 gives 300 ms, and a negative c makes sqrt NaN, which the int cast turns
            // into 0.
            final double scalar = (3 - (2 * closeness)) * Math.sqrt(closeness);
            duration = (int) (300 * scalar);
        }
        return duration;
    }

    /** Checks whether given point is inside our handle in the device coordinate system */
    public static boolean isPointInsideHandle(final View v, final int rawx, final int rawy) {
        // v must have a View parent: the hit rect is in the parent's coordinates, and adding the
        // parent's screen position converts it to the raw coordinates of the event.
        final View parent = (View) v.getParent();
        final int[] pv = new int[2];
        final Rect rect = new Rect();

        v.getHitRect(rect);

        // The box grows by 150 px to the left, right and top but only 45 px below, all in raw
        // pixels; a 135 px square handle therefore accepts an area 435 px wide and 330 px tall.
        rect.left -= 150;
        rect.right += 150;
        rect.top -= 150;
        rect.bottom += 45f;
        parent.getLocationOnScreen(pv);
        rect.offset(pv[0], pv[1]);

        // rawx, rawy are device / display oriented coordinates
        return rect.contains(rawx, rawy);
    }
}
