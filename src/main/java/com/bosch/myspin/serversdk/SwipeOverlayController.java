/*
 * Places a full-screen overlay window above an activity through WindowManager and controls its
 * visibility, its brightness and its scheduled runnables. The constructor loads the typeface,
 * falls back to a default configuration and builds the window params. It then builds a root layout
 * that holds a centered hint view beneath a swipeable overlay, styles the connected layout's texts
 * and icon, and adds phone-mode views and touch handling when the configuration asks for them.
 * show adds the window once and schedules the fade task and one of two runnables, and dismiss
 * cancels them, removes the window and restores the system UI. dimScreen and restoreBrightness
 * move the window between brightness 0.1 and no override, which also fades the phone-mode views
 * and switches text colors; both are gated by the showing flag.
 */
package com.bosch.myspin.serversdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.appoverlock.AppOverLockConfig;
import com.bosch.myspin.serversdk.appoverlock.AppOverLockScreenFeature;
import com.bosch.myspin.serversdk.appoverlock.AppOverLockState;
import com.bosch.myspin.serversdk.resource.DefaultResourceLoader;
import com.bosch.myspin.serversdk.resource.ResourceLoader;
import com.bosch.myspin.serversdk.utils.Logger;
import com.bosch.myspin.serversdk.utils.connectedwindow.OverlayListener;
import com.bosch.myspin.serversdk.utils.connectedwindow.OverlayTouchListener;
import com.bosch.myspin.serversdk.utils.connectedwindow.SwipeableOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Controller of the MySpinServer connected window, which is responsible for showing connected information and
 * showing informative view when application is no longer mirrored on the MySPIN App
 */
public final class SwipeOverlayController implements OverlayListener {
    public static final Logger.LogComponent log = Logger.LogComponent.UI;

    /* internal references */
    public final SwipeableOverlay overlayView;
    public final HiddenHintView disconnectView;
    /**
     * The single view added to WindowManager; its children are re-added on each show.
     */
    public final RelativeLayout rootLayout;
    public final ViewCallback manager;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the controller
     * must be built on a thread that has one, and the posted runnables run there.
     */
    public final Handler handler;
    public final Activity activity;
    public final WindowManager windowManager;
    /**
     * dimScreen and restoreBrightness change this object and push it to the live window with
     * updateViewLayout.
     */
    public final WindowManager.LayoutParams windowParams;
    public final ConnectedScreenConfiguration configuration;
    /**
     * Use true to indicate that window is currently added on top of the app's window,
     * false otherwise
     */
    public boolean showing;
    /**
     * Indicates if the navigation bar was already hidden before bringing up the swipe screen
     */
    public boolean wasSystemUiVisible;
    /**
     * Runnable posted right away when the window is shown without delay.
     */
    public final ShowRunnable updateLayoutTask;
    /**
     * Runnable posted with a delay of 15 seconds when the window is shown with delay.
     */
    public final HideRunnable dismissTask;

    /**
     * @param activity the Activity context
     * @param configuration  the configuration to use to style the Connected Screens
     * @param connectionText Additional information for the {@link ConnectedWindowLayout}.
     * @param manager the MySPIN Connected manager
     * @param appOverLockState app over lock state
     */
    public SwipeOverlayController(Activity activity, ConnectedScreenConfiguration configuration,
                                  String connectionText, ViewCallback manager,
                                  AppOverLockState appOverLockState) {
        this.dismissTask = new HideRunnable(this);
        this.updateLayoutTask = new ShowRunnable(this);
        this.activity = activity;
        this.manager = manager;

        handler = new Handler();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The font bytes go to a fixed file in the cache directory because Typeface.createFromFile
        // needs a path. The finally block deletes the file whether loading worked or not, after
        // try-with-resources has already closed the stream.
        File file = new File(activity.getCacheDir() + "/" + "connectedWindow.ttf");
        Typeface typeFace = Typeface.DEFAULT;
        try (final OutputStream out = new FileOutputStream(file)) {
            Resources resources = activity.getResources();
            // ResourceLoader.instance is a shared static; a DefaultResourceLoader is stored only
            // when nothing was set before, so an earlier assignment wins.
            if (ResourceLoader.instance == null) {
                ResourceLoader.instance = new DefaultResourceLoader(resources);
            }
            byte[] typefaceBytes = ResourceLoader.instance.getTypeFace(0);
            // With no font bytes the typeface stays Typeface.DEFAULT, and the empty temp file is
            // deleted.
            if (typefaceBytes != null) {
                out.write(typefaceBytes);
                typeFace = Typeface.createFromFile(file);
            }
        } catch (IOException ioe) {
            Logger.logError(log, "MySpinConnectedWindow/can't load typeface", ioe);
        } catch (RuntimeException re) {
            Logger.logError(log, "MySpinConnectedWindow/can't load typeface: " + re);
        } finally {
            if (!file.delete()) {
                Logger.logInfo(log, "MySpinConnectedWindow/can't delete temporal file: ");
            }
        }

        /* build the default configuration when not provided by the API interface */
        if (configuration != null) {
            this.configuration = configuration;
        } else {
            // Because this default has the disconnect function off, no phone-mode views or touch
            // listener are built below, and the connected layout's topOffset becomes 0.
            this.configuration = new ConnectedScreenConfiguration.Builder()
                    .setEnableRandomPositioning(true)
                    .setIsVisible(true)
                    .setEnableShowingConnectionInfoText(false)
                    .setEnableDisconnectFunction(false)
                    .setBackViewColor(ConnectedScreenConfiguration.DEFAULT_BACK_VIEW_BACKGROUND_COLOR)
                    .build();
        }

        /* layout params initialization */
        DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
        // The hint view is as wide as the shorter screen side and 300dp tall. For example,
        // 1080x2340 px at density 2.75 gives 1080 x 825 px.
        int hintViewSize = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        int hintViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0f, displayMetrics);
        // LAST_APPLICATION_WINDOW is the window type, so the overlay is an application-level
        // window stacked above the activity, and it fills the screen.
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE keeps key input going to the activity window below the overlay.
        windowParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                /* keep the screen on while the overlay is shown */
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                /* hide the status bar while the overlay is shown */
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This check runs after the typeface work, so an uninitialized state still creates and
        // deletes the temp font file before the exception is thrown.
        if (!appOverLockState.initialized) {
            throw new IllegalStateException("AppOverLockScreenFeature must be initialized before using " +
                    "getAppOverLockScreenFlags");
        }
        AppOverLockConfig lockConfig = appOverLockState.config;
        // The lock-screen flags from the config are ORed in, so they add to the base flags instead
        // of replacing them.
        windowParams.flags |= AppOverLockScreenFeature.Configurator.getAppOverLockScreenFlags(
                lockConfig.dismissKeyguard,
                lockConfig.wakeUp);
        // Portrait is requested here and again in show each time the window is added.
        windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // BRIGHTNESS_OVERRIDE_NONE is the undimmed state; dimScreen and restoreBrightness compare
        // against it and against 0.1 to decide whether a change is needed.
        windowParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        windowParams.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        // JUMPCUT makes the window switch instantly on rotation, without an animation.
        windowParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        // The cutout mode is set only from API 28 on: ALWAYS from API 35, and SHORT_EDGES from 28
        // to 34, which lets the overlay reach into the cutout only on the short edges. Below 28
        // nothing is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                DisplayCutoutHelper.setLayoutInDisplayCutoutMode(windowParams,
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
            }
            else {
                DisplayCutoutHelper.setLayoutInDisplayCutoutMode(windowParams,
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            }
        }

        /* build the root layout for the connected screen overlay and apply it the configured back color */
        rootLayout = new RelativeLayout(this.activity);
        rootLayout.setBackgroundColor(this.configuration.getBackViewColor());

        // The test is true when HIDE_NAVIGATION is already set on the decor view. The immersive
        // flags are applied only when it is not, and dismiss clears the flags only in that same
        // case, so an app that hid navigation itself keeps its own flags.
        wasSystemUiVisible = (this.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        if (!wasSystemUiVisible) {
            this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        /* hinter view that is shown in the middle of the application window */
        disconnectView = new HiddenHintView(this.activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(hintViewSize, hintViewHeight);
        // -1 is RelativeLayout.TRUE, which turns the centering rule on.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        disconnectView.setLayoutParams(layoutParams);
        disconnectView.hintTextView.setTypeface(typeFace);
        // The phone-mode description is set only when the disconnect function is on; otherwise the
        // hint text keeps the text and visibility it was created with.
        if (this.configuration.isDisconnectFunctionEnabled()) {
            disconnectView.hintTextView.setText(this.configuration.getPhoneModeDescriptionText());
            disconnectView.hintTextView.setVisibility(View.VISIBLE);
        }

        /* custom mirroring layout, displayed when mirroring */
        overlayView = new SwipeableOverlay(this.activity);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlayView.setLayoutParams(layoutParams);
        // The overlay receives this controller as its OverlayListener, the interface that
        // dimScreen implements.
        overlayView.overlayListener = this;

        /* central icon of the connected layout, either the configured one or the default bitmap */
        ConnectedWindowLayout connectedLayout = overlayView.connectedLayout;
        // A custom icon is textWidth wide with wrap-content height. The default bitmap replaces
        // these params with a textWidth square, for example 540x540 px when textWidth is 540.
        ViewGroup.MarginLayoutParams iconParams = new LinearLayout.LayoutParams(connectedLayout.textWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        View iconView;
        if (this.configuration.getCentralIconView() != null) {
            Context applicationContext = connectedLayout.getContext().getApplicationContext();
            // The icon factory receives the application context and the connected layout as its
            // parent.
            iconView = this.configuration.getCentralIconView().apply(applicationContext, connectedLayout);
        } else {
            ImageView imageView = new ImageView(connectedLayout.getContext());
            iconView = imageView;
            Context context = connectedLayout.getContext();
            imageView.setImageDrawable(new BitmapDrawable(context.getResources(),
                    BitmapLoader.load(0, context.getResources().getDisplayMetrics())));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconParams = new LinearLayout.LayoutParams(connectedLayout.textWidth, connectedLayout.textWidth);
        }
        iconParams.setMargins(0, connectedLayout.iconMargin, 0, connectedLayout.iconMargin);
        iconView.setLayoutParams(iconParams);
        // Index 2 puts the icon between infoView and bottomTextView, so the final order is title,
        // info, icon, bottom text.
        connectedLayout.addView(iconView, 2);
        connectedLayout.titleView.setTypeface(typeFace);
        connectedLayout.infoView.setTypeface(typeFace);
        connectedLayout.bottomTextView.setTypeface(typeFace);
        connectedLayout.randomPositioning = this.configuration.isRandomPositioningEnabled();
        // The 100dp top offset from the layout is kept only when the disconnect function is on;
        // otherwise it is set to 0.
        connectedLayout.topOffset = this.configuration.isDisconnectFunctionEnabled() ? connectedLayout.topOffset : 0;
        connectedLayout.showConnectionInfo = this.configuration.isShowingConnectionInfoEnabled();

        /* title text, shrunk between 25dp and 17dp so that it fits into a single line */
        if (this.configuration.getTitleText() != null && !this.configuration.getTitleText().isEmpty()) {
            connectedLayout.titleView.setText(this.configuration.getTitleText());
            TextView titleView = connectedLayout.titleView;
            DisplayMetrics layoutMetrics = connectedLayout.displayMetrics;
            float maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25.0f, layoutMetrics);
            float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17.0f, layoutMetrics);
            // Fitting runs only when the title has a fixed positive width. The title shares the
            // textWidth params from the layout, so this holds unless textWidth is 0.
            int titleWidth = titleView.getLayoutParams().width;
            if (titleWidth > 0) {
                // Any transformation method, such as all caps, is applied so that the measured
                // text matches the drawn text.
                CharSequence text = titleView.getText();
                TransformationMethod transformationMethod = titleView.getTransformationMethod();
                if (transformationMethod != null) {
                    text = transformationMethod.getTransformation(text, titleView);
                }
                // The layout's scratch paint copies titleView's paint before its size is changed,
                // so titleView's own paint is left untouched.
                connectedLayout.textPaint.set(titleView.getPaint());
                connectedLayout.textPaint.setTextSize(maxTextSize);
                float measuredWidth = connectedLayout.textPaint.measureText(text, 0, text.length());
                float viewWidth = titleWidth;
                boolean fitsInOneLine = false;
                // The one-line StaticLayout check runs only when the text at 25dp is no wider than
                // the view. If it is wider, fitsInOneLine stays false and the shrinking loop runs.
                if (!(measuredWidth > viewWidth)) {
                    connectedLayout.textPaint.setTextSize(
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, viewWidth, layoutMetrics));
                    fitsInOneLine = new StaticLayout(titleView.getText(), connectedLayout.textPaint,
                            titleView.getLayoutParams().width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
                            .getLineCount() <= 1;
                }
                // The loop starts at 25dp and drops 1dp per pass until the StaticLayout reports at
                // most one line. For example, at density 2 a title that still wraps at 20dp but
                // fits at 19dp ends with textSizeDip 19 and maxTextSize 38 px.
                if (!fitsInOneLine) {
                    int textSizeDip = 25;
                    float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, layoutMetrics);
                    while (true) {
                        connectedLayout.textPaint.setTextSize(
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, layoutMetrics));
                        // The textSizeDip <= 17 test stops the loop at 17dp even if the title
                        // still wraps, so the loop always ends.
                        if (new StaticLayout(titleView.getText(), connectedLayout.textPaint,
                                titleView.getLayoutParams().width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
                                .getLineCount() <= 1 || textSizeDip <= 17) {
                            break;
                        }
                        textSizeDip--;
                        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSizeDip, layoutMetrics);
                    }
                    maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSizeDip, layoutMetrics);
                }
                // The size set is the larger of maxTextSize and 17dp. Since the loop never goes
                // below 17dp, this is maxTextSize, which stays at 25dp when the title already fit.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        !(maxTextSize < minTextSize) ? maxTextSize : minTextSize);
            }
        } else {
            // A null or empty title leaves an empty view at the 25dp size set by the layout.
            connectedLayout.titleView.setText("");
        }
        if (this.configuration.getIconBottomText() != null && !this.configuration.getIconBottomText().isEmpty()) {
            connectedLayout.bottomTextView.setText(this.configuration.getIconBottomText());
        } else {
            connectedLayout.bottomTextView.setText("");
        }
        // The info line appears only when the configuration enables it and a text was passed;
        // otherwise it is GONE and takes no space in the vertical layout.
        if (connectedLayout.showConnectionInfo && connectionText != null) {
            connectedLayout.infoView.setVisibility(View.VISIBLE);
            connectedLayout.infoView.setText(connectionText);
        } else {
            connectedLayout.infoView.setVisibility(View.GONE);
            connectedLayout.infoView.setText("");
        }

        /* icon and text for changing to phone mode, only when the disconnect function is enabled */
        if (this.configuration.isDisconnectFunctionEnabled() && this.configuration.getPhoneModeIconView() != null
                && this.configuration.getChangeToPhoneModeText() != null) {
            // All three conditions must hold. If they do not, phoneModeIconView and
            // phoneModeTextView are not assigned here; the fades in dimScreen and
            // restoreBrightness run only when both are non-null, and no gesture touch listener is
            // installed.
            RelativeLayout.LayoutParams phoneModeIconParams = new RelativeLayout.LayoutParams(
                    overlayView.phoneModeIconSize, overlayView.phoneModeIconSize);
            phoneModeIconParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            // The icon factory gets the application context with phoneModeContainer as parent; the
            // icon and the text are both centered in that container at phoneModeIconSize height.
            View phoneModeIcon = this.configuration.getPhoneModeIconView().apply(
                    overlayView.context.getApplicationContext(), overlayView.phoneModeContainer);
            overlayView.phoneModeIconView = phoneModeIcon;
            phoneModeIcon.setLayoutParams(phoneModeIconParams);
            overlayView.phoneModeContainer.addView(overlayView.phoneModeIconView);
            RelativeLayout.LayoutParams phoneModeTextParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, overlayView.phoneModeIconSize);
            phoneModeTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            TextView phoneModeText = new TextView(overlayView.context);
            overlayView.phoneModeTextView = phoneModeText;
            phoneModeText.setId(View.generateViewId());
            overlayView.phoneModeTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            overlayView.phoneModeTextView.setGravity(Gravity.CENTER);
            overlayView.phoneModeTextView.setLayoutParams(phoneModeTextParams);
            overlayView.phoneModeTextView.setTextColor(Color.WHITE);
            overlayView.phoneModeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
            overlayView.phoneModeTextView.setTypeface(typeFace);
            overlayView.phoneModeTextView.setText(this.configuration.getChangeToPhoneModeText());
            overlayView.phoneModeContainer.addView(overlayView.phoneModeTextView);
            // The gesture detector feeds overlayView.gestureListener, and the touch listener is
            // attached only in this branch.
            GestureDetector gestureDetector = new GestureDetector(overlayView.context, overlayView.gestureListener);
            overlayView.setOnTouchListener(new OverlayTouchListener(overlayView, gestureDetector));
        }
    }

    /**
     * Cancels both pending runnables first, even when the window is not showing. The brightness
     * reset, phone-mode fade-in and dark text colors apply only while the window is showing,
     * attached and dimmed, so repeated calls change nothing more.
     */
    public void restoreBrightness() {
        handler.removeCallbacks(dismissTask);
        handler.removeCallbacks(updateLayoutTask);
        if (!showing || !rootLayout.isAttachedToWindow()) {
            return;
        }
        if (windowParams.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            windowParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            windowParams.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            // Changing windowParams alone does not affect the window that is already added;
            // updateViewLayout applies the change.
            windowManager.updateViewLayout(rootLayout, windowParams);
            if (overlayView.phoneModeIconView != null && overlayView.phoneModeTextView != null) {
                // One animation instance fades both views in over 1.5 s and keeps the end state.
                Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(1500);
                fadeIn.setFillAfter(true);
                overlayView.phoneModeIconView.startAnimation(fadeIn);
                overlayView.phoneModeTextView.startAnimation(fadeIn);
            }
            ConnectedWindowLayout connectedLayout = overlayView.connectedLayout;
            connectedLayout.infoView.setTextColor(ConnectedWindowLayout.DARK_TEXT_COLOR);
            connectedLayout.bottomTextView.setTextColor(ConnectedWindowLayout.DARK_TEXT_COLOR);
        }
    }

    /**
     * Counterpart of restoreBrightness. When the window is showing, attached and not already at
     * 0.1, it sets screen and button brightness to 0.1, fades out the phone-mode views and
     * switches the info and bottom text to the lighter gray. A userInteraction of true makes the
     * fade take 0 ms, otherwise it takes 1.5 s. Unlike restoreBrightness, it leaves pending
     * runnables alone.
     */
    @Override
    public void dimScreen(boolean userInteraction) {
        if (!showing || !rootLayout.isAttachedToWindow()) {
            return;
        }
        if (windowParams.screenBrightness != 0.1f) {
            windowParams.screenBrightness = 0.1f;
            windowParams.buttonBrightness = 0.1f;
            windowManager.updateViewLayout(rootLayout, windowParams);
            if (overlayView.phoneModeIconView != null && overlayView.phoneModeTextView != null) {
                Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(userInteraction ? 0 : 1500);
                fadeOut.setFillAfter(true);
                overlayView.phoneModeIconView.startAnimation(fadeOut);
                overlayView.phoneModeTextView.startAnimation(fadeOut);
            }
            ConnectedWindowLayout connectedLayout = overlayView.connectedLayout;
            connectedLayout.infoView.setTextColor(ConnectedWindowLayout.LIGHT_TEXT_COLOR);
            connectedLayout.bottomTextView.setTextColor(ConnectedWindowLayout.LIGHT_TEXT_COLOR);
        }
    }

    /**
     * Show the Activity overlay view
     *
     * @param withDelay whether the display should be shown with initial delay or not.
     */
    public void show(boolean withDelay) {
        Logger.logDebug(log, "MySpinConnectedWindow/show");
        if (!configuration.isVisible()) {
            Logger.logDebug(log, "MySpinConnectedWindow/show, connected window is disabled, will not show it");
            return;
        }
        Logger.logDebug(log, "MySpinConnectedWindow/show [isShowing=" + showing + "]");
        // The window is added only when it is not already showing, so a repeated call keeps the
        // existing window and only reschedules below. The children are cleared and re-added hint
        // first and overlay second, so the overlay is drawn on top.
        if (!showing) {
            Logger.logDebug(log, "MySpinConnectedWindow/updateLayoutForOrientation");

            // force the portrait orientation
            rootLayout.removeAllViews();
            overlayView.updateLayout();
            disconnectView.updateLayout();
            rootLayout.addView(disconnectView);
            rootLayout.addView(overlayView);
            windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // showing is set only after addView returns, so if addView throws the controller still
            // counts as not showing.
            windowManager.addView(rootLayout, windowParams);
            showing = true;
        }
        ConnectedWindowLayout connectedLayout = overlayView.connectedLayout;
        // Removing before posting keeps at most one pending FadeTask, which first runs 10 s later.
        connectedLayout.removeCallbacks(connectedLayout.runnable);
        connectedLayout.postDelayed(connectedLayout.runnable, 10000);
        // Only one runnable is posted per call: updateLayoutTask at once, or dismissTask after 15
        // s. Neither post cancels an earlier post of the other.
        if (!withDelay) { // if no delay is requested post the update Runnable.
            handler.post(updateLayoutTask);
        } else {
            handler.postDelayed(dismissTask, 15000);
        }
    }

    /**
     * Remove the {@link SwipeOverlayController} window and restore the system UI of the activity.
     */
    public void dismiss() {
        Logger.logDebug(log, "MySpinConnectedWindow/dismiss [isShowing=" + showing + "]");
        try {
            // When the window is not showing, only the showing flag is cleared.
            if (showing) {
                // Pending runnables and the fade task are cancelled before the window is removed,
                // so none of them is left queued after dismiss.
                handler.removeCallbacks(dismissTask);
                handler.removeCallbacks(updateLayoutTask);
                ConnectedWindowLayout connectedLayout = overlayView.connectedLayout;
                connectedLayout.removeCallbacks(connectedLayout.runnable);
                try {
                    // removeViewImmediate removes the window synchronously. An
                    // IllegalArgumentException here is logged, and the system UI restore below
                    // still runs.
                    windowManager.removeViewImmediate(rootLayout);
                } catch (IllegalArgumentException e) {
                    Logger.logError(log, "MySpinConnectedWindow/Connected Windows is not showing, "
                            + "can't dismiss it.", e);
                }
                // All system UI flags are cleared only if the constructor set the immersive flags
                // itself.
                if (!wasSystemUiVisible) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(0);
                    wasSystemUiVisible = false;
                }
            }
        } catch (Exception e) {
            // Any other exception is logged. The finally block resets showing in every case, so a
            // later show adds the window again.
            Logger.logError(log, "MySpinConnectedWindow/Tried to remove window: "
                    + rootLayout + " but is not attached!", e);
        } finally {
            showing = false;
        }
    }
}
