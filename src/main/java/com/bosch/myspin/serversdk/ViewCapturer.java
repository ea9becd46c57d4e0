/*
 * Renders the ViewManager's tracked views into frames on the surface that surfaceSource provides.
 * setAttributes2 must run before captureFrame, because it creates the bitmap and canvas that
 * captureFrame draws into. ViewDrawListener reports draws and posts CaptureRunnable on the
 * handler, which calls captureFrame only while ready is set. In the default mode, non-keyboard
 * views go into the intermediate bitmap, that bitmap is copied to the surface, and only a keyboard
 * view at the top of the stack is drawn over it. When filterKeyboard is set, each view is drawn
 * straight onto the surface canvas instead.
 */
package com.bosch.myspin.serversdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;

import com.bosch.myspin.serversdk.service.client.Type;
import com.bosch.myspin.serversdk.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ViewCapturer {
  /**
   * Log component of this class.
   */
  public static final Logger.LogComponent logComponent = Logger.LogComponent.ScreenCapturing;
  public final SdkContext surfaceSource;
  public final WeakReference viewManagerRef;
  /**
   * Handler on which captures are posted.
   */
  public final Handler handler;
  /**
   * The SRC transfer mode makes the copied bitmap replace surface pixels instead of blending with
   * them.
   */
  public final Paint paint;
  public Bitmap bitmap;
  public Canvas canvas;
  public float density;

  /**
   * Set when a draw happened that has not been captured yet.
   */
  public volatile boolean dirty;

  /**
   * Whether views are captured at all.
   */
  public static boolean enabled = true;
  /**
   * Draws all views directly onto the surface canvas instead of the intermediate bitmap.
   */
  public static boolean filterKeyboard;
  /**
   * Whether frames may be captured.
   */
  public boolean ready;

  /**
   * The constructor installs a ViewDrawListener on the ViewManager, which connects that manager's
   * draws to this capturer.
   */
  public ViewCapturer(SdkContext surfaceSource, ViewManager viewManager, Handler handler) {
    this.handler = handler;
    this.surfaceSource = surfaceSource;
    this.viewManagerRef = new WeakReference<>(viewManager);
    paint = new Paint();
    paint.setFilterBitmap(true);
    paint.setAntiAlias(true);
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    ((ViewManager) viewManagerRef.get()).drawListener = new ViewDrawListener(this);
  }

  /**
   * Exceptions are logged and swallowed so that one failing view does not abort the rest of the
   * frame.
   */
  public static void drawView(ViewKey key, Canvas canvas) {
    try {
      key.view.draw(canvas);
    } catch (Exception e) {
      Logger.logDebug(logComponent, "ViewCapturer/Exception while drawing", e);
    }
  }

  public final void captureFrame() {
    if (!enabled) return;
    ((CanvasSurface) surfaceSource).getCanvas().restoreToCount(1);
    canvas.restoreToCount(1);
    boolean hasContent = false;
    for (ViewKey key : (ArrayList<ViewKey>) ((ViewManager) viewManagerRef.get()).viewKeys) {
      if (filterKeyboard) {
        // Only keyboard views are scaled by density with anti-aliasing turned off; other views are
        // drawn unscaled.
        if (key.type != null && key.type == Type.KEYBOARD_VIEW) {
          int restoreCount = ((CanvasSurface) surfaceSource).getCanvas().save();
          ((CanvasSurface) surfaceSource).getCanvas().setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG));
          ((CanvasSurface) surfaceSource).getCanvas().scale(density, density);
          drawView(key, ((CanvasSurface) surfaceSource).getCanvas());
          ((CanvasSurface) surfaceSource).getCanvas().restoreToCount(restoreCount);
        } else {
          drawView(key, ((CanvasSurface) surfaceSource).getCanvas());
        }
      } else if (key.type == null || key.type != Type.KEYBOARD_VIEW) {
        drawView(key, canvas);
      }
      // Every tracked key counts as content, including keyboard views skipped above, so only an
      // empty list suppresses the swap.
      hasContent = true;
    }

    if (hasContent && !filterKeyboard) {
      ((CanvasSurface) surfaceSource).getCanvas().drawBitmap(bitmap, 0, 0, paint);
      // draw keyboard view
      ViewManager viewManager = (ViewManager) viewManagerRef.get();
      ViewKey keyboardKey = null;
      int stackSize = viewManager.viewKeys.size();
      // A keyboard view that is not the last key is never drawn in this mode.
      if (stackSize > 0 &&
          ((ViewKey) viewManager.viewKeys.get(stackSize - 1)).type != null &&
          ((ViewKey) viewManager.viewKeys.get(stackSize - 1)).type ==
              Type.KEYBOARD_VIEW) {
        keyboardKey = (ViewKey) viewManager.viewKeys.get(stackSize - 1);
      }
      if (keyboardKey != null) {
        int restoreCount = ((CanvasSurface) surfaceSource).getCanvas().save();
        ((CanvasSurface) surfaceSource).getCanvas().setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG));
        ((CanvasSurface) surfaceSource).getCanvas().scale(density, density);
        drawView(keyboardKey, ((CanvasSurface) surfaceSource).getCanvas());
        ((CanvasSurface) surfaceSource).getCanvas().restoreToCount(restoreCount);
      }
    }
    // Clearing dirty lets the next draw callback schedule a capture again. Nothing is swapped when
    // no views are tracked.
    if (hasContent) {
      dirty = false;
      ((CanvasSurface) surfaceSource).swapBuffers();
    }
  }

  /**
   * Sets the frame attributes
   *
   * @param frameWidth      the frame width in pixels
   * @param frameHeight     the frame height in pixels
   * @param density         the density for frames bitmaps
   * @param pixelFormat     the global pixel format
   * @param myspinDensityDpi the density for canvas
   */
  public final void setAttributes2(int frameWidth, int frameHeight, float density,
                      Bitmap.Config pixelFormat, int myspinDensityDpi) {
        /*
          Density values:
          LDPI = 120
          MDPI = 160
          TVDPI = 213
          HDPI = 240
          XHDPI = 320
          XXHDPI = 480
          XXXHDPI = 640
         */
    Logger.logDebug(logComponent, "ViewCapturer/setAttributes() called with: "
        + "frameWidth = [" + frameWidth + "], frameHeight = [" + frameHeight
        + "], mySpinDensityScale = [" + density + "], pixelFormat = [" + pixelFormat
        + "], densityDpi = [" + myspinDensityDpi + "]");
    // The bitmap is sized in scaled pixels and the cast truncates: 800 by 480 at density 1.5 gives
    // 1200 by 720, and a width of 801 gives 1201.
    bitmap = Bitmap.createBitmap((int) (frameWidth * density), (int) (frameHeight * density), pixelFormat);
    // Marking the bitmap opaque matches the SRC copy, which overwrites the surface completely.
    bitmap.setHasAlpha(false);
    canvas = new Canvas(bitmap);
    canvas.setDensity(myspinDensityDpi);
    this.density = density;
  }
}
