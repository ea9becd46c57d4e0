/*
 * Builds a transparent vertical column of three centered text views, a white 25dp title followed
 * by two dark gray 15dp lines, and derives its pixel sizes from the display metrics. The public
 * fields are the shared state for the overlay controller, which styles and fills the views, and
 * for FadeTask, which reads randomPositioning on every run. The text width follows the shorter
 * screen side, so it does not change with orientation.
 */
package com.bosch.myspin.serversdk;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

public final class ConnectedWindowLayout extends LinearLayout {

    /**
     * Metrics of the view's context; the controller also uses them to convert dp sizes when it
     * fits the title.
     */
    public final DisplayMetrics displayMetrics;
    /**
     * Scratch paint: the controller copies the title's paint into it to measure text, so it holds
     * whatever the last measurement left in it.
     */
    public final TextPaint textPaint;
    /**
     * The dark color is used while brightness is normal and LIGHT_TEXT_COLOR while the controller
     * dims the screen.
     */
    public static final int DARK_TEXT_COLOR = Color.argb(255, 77, 77, 77);
    public static final int LIGHT_TEXT_COLOR = Color.argb(255, 100, 100, 100);

    public final int smallMargin;
    public final int largeMargin;
    public final int textWidth;
    public final int iconMargin;
    @SuppressWarnings("FieldCanBeLocal")
    public final TextView titleView;
    @SuppressWarnings("FieldCanBeLocal")
    public final TextView bottomTextView;
    @SuppressWarnings("FieldCanBeLocal")
    public final TextView infoView;
    /**
     * Both sides are in pixels and do not depend on orientation, because they are the max and min
     * of height and width.
     */
    public final int longerSide;
    public final int shorterSide;

    /* boolean to indicate whether additional connection info is displayed */
    public boolean showConnectionInfo;
    public final Random random = new Random();
    /**
     * Starts at 100dp in pixels; the controller sets it to 0 when the disconnect function is off.
     */
    public int topOffset;

    /**
     * The controller posts this with a 10 s delay; FadeTask then reposts itself every 10 s for as
     * long as randomPositioning stays true.
     */
    public final FadeTask runnable = new FadeTask(this);

    /**
     * FadeTask reads this on every run; when it is false the task returns without animating or
     * reposting, which ends the 10 s cycle.
     */
    public boolean randomPositioning;

    public ConnectedWindowLayout(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(VERTICAL);
        displayMetrics = this.getContext().getResources().getDisplayMetrics();
        textPaint = new TextPaint();
        longerSide = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        shorterSide = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        int maxTextWidth;
        topOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
        maxTextWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, displayMetrics);
        smallMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        largeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        // Half the shorter side, capped at 220dp. For example, 1080x2340 px at density 2.75 gives
        // min(540, 605) = 540 px.
        textWidth = Math.min((int) (shorterSide * 0.5f), maxTextWidth);
        iconMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);

        int textMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        // One LayoutParams object is shared by all three text views, so a later change to its
        // width or margins changes all of them.
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(textWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.setMargins(0, 0, 0, textMargin);
        textLayoutParams.gravity = Gravity.CENTER;
        titleView = new TextView(context);
        titleView.setBackgroundColor(Color.TRANSPARENT);
        titleView.setLayoutParams(textLayoutParams);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0f);

        infoView = new TextView(context);
        infoView.setBackgroundColor(Color.TRANSPARENT);
        infoView.setLayoutParams(textLayoutParams);
        infoView.setGravity(Gravity.CENTER);
        infoView.setTextColor(DARK_TEXT_COLOR);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);

        bottomTextView = new TextView(context);
        bottomTextView.setBackgroundColor(Color.TRANSPARENT);
        bottomTextView.setLayoutParams(textLayoutParams);
        bottomTextView.setGravity(Gravity.CENTER);
        bottomTextView.setTextColor(DARK_TEXT_COLOR);
        bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);

        // The children are at indexes 0 to 2 as title, info and bottom text; the controller later
        // inserts the icon at index 2.
        addView(titleView);
        addView(infoView);
        addView(bottomTextView);
    }
}
