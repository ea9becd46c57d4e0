/*
 * Builds a transparent overlay holding one centered, half-transparent white text view that starts
 * invisible, and can rotate and shift the whole overlay to follow the display's rotation. The
 * constructor captures the longer screen edge and the default display once. updateOrientation
 * later reads the current rotation from that display and the overlay's own layout height, so a
 * parent must have given it layout params before that call.
 */
package com.bosch.myspin.serversdk;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.utils.Logger;

/**
 * Definition of an overlay view holding an invisible hint text view.
 */

public final class HiddenHintView extends RelativeLayout {

    /** Size of the screen denoted by the longer edge. */
    public final int screenSize;

    public final TextView hintView;

    public final Display display;

    public static final Logger.LogComponent logComponent = Logger.LogComponent.UI;

    /**
     * Constructor of a new HiddenHintView
     *
     * @param context Application context
     */
    public HiddenHintView(final Context context) {
        super(context);

        setBackgroundColor(Color.TRANSPARENT);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenSize = Math.max(metrics.heightPixels, metrics.widthPixels);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The margins are given in dp and converted to pixels for this density; at a density of
        // 2.0, 30dp gives 60px and 20dp gives 40px.
        final int horizontalMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                metrics);
        final int verticalMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                metrics);

        hintView = new TextView(context);
        hintView.setTextColor(Color.WHITE);
        hintView.setAlpha(0.5f);

        hintView.setTextAlignment(TEXT_ALIGNMENT_CENTER);

        hintView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The size is in dip rather than sp, so the user's font scale setting does not enlarge the
        // hint.
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        params.leftMargin = horizontalMarginPx;
        params.rightMargin = horizontalMarginPx;
        params.topMargin = verticalMarginPx;
        params.bottomMargin = verticalMarginPx;
        hintView.setLayoutParams(params);
        // The hint starts invisible, and nothing in this class ever shows it.
        hintView.setVisibility(INVISIBLE);
        addView(hintView);
    }

    /**
     * Rotates and translates this view according to the current display rotation.
     */
    public final void updateOrientation() {
        Logger.logDebug(logComponent,
                "HiddenHintView/updateOrientation");
        final int displayRotation = display.getRotation();
        Logger.logDebug(logComponent,
                "HiddenHintView/display rotation [displayRotation=" + displayRotation + "]");
        switch (displayRotation) {
            case Surface.ROTATION_270:
                setRotation(90f);

                // Each case shifts the rotated overlay by half the screen's long edge minus half
                // its own height; with screenSize 1920 and height 200, rotation 270 gives
                // translationX 100 - 960 = -860.
                float translationXRotation270 = 0.5f * getLayoutParams().height;
                setTranslationX(translationXRotation270 - 0.5f * screenSize);
                setTranslationY(0);
                break;
            case Surface.ROTATION_180:
                setRotation(180f);

                float translationYRotation180 = 0.5f * getLayoutParams().height;
                setTranslationY(translationYRotation180 - 0.5f * screenSize);
                setTranslationX(0);
                break;
            case Surface.ROTATION_0:
                setRotation(0f);
                // With the same numbers, rotation 0 moves the overlay down by 960 - 100 = 860,
                // mirroring the 180 case.
                setTranslationY(0.5f * screenSize - 0.5f * getLayoutParams().height);
                setTranslationX(0);
                break;
            case Surface.ROTATION_90:
                setRotation(-90f);
                setTranslationX(0.5f * screenSize - 0.5f * getLayoutParams().height);
                setTranslationY(0);
                break;
            // Any other rotation value leaves the current rotation and translation unchanged.
            default:
                break;
        }
    }
}
