/*
 * Keeps a floating tire-status overlay on screen: a 60 dp indicator window that can be dragged and
 * tapped, and a detail panel window shown beside it, both managed directly through WindowManager.
 * onCreate inflates both, adds only the indicator, wires the touch handling, restores the saved
 * side and height, binds the panel's per-tire views and starts a heartbeat. Every 3 s the
 * heartbeat picks the bike whose sensor was seen most recently, adapts the tire slots to that
 * bike's type and fills each slot's pressure, temperature, battery and alert styling by tire
 * position 1 to 4. The side and height persist through FoboApplication preferences.
 */
package my.com.valletra.fobobike2.services;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;
import app.document.CrashLogReporter;
import app.document.GaugePressureHelper;
import app.document.UnitHelper;

/**
 * All work runs on the main thread: touch callbacks, the heartbeat posted to the handler built
 * with the service object, and the restart timer, which is created through a main-looper post.
 * That is why the many view fields below can be shared between methods without locking.
 */
public class OverlayService extends Service {

    private String logTag = "OverlayServices";
    private WindowManager windowManager;
    /**
     * The small indicator window. It is added once in onCreate and removed only in onDestroy, so
     * every updateViewLayout call on it assumes it is still attached.
     */
    private View overlayView;
    /**
     * The detail panel. recreateExpandedView replaces this reference with a freshly inflated
     * layout, so keep no other long-lived references to the old object.
     */
    private View expandedView;
    /**
     * Layout params of the indicator. The code treats x and y as offsets from the screen centre,
     * which is why positions are clamped to plus or minus half the screen size.
     */
    private WindowManager.LayoutParams overlayParams;
    /**
     * Layout params used when the panel is added. They are kept in step with the indicator even
     * while the panel is hidden, so a later toggle shows it in the right place.
     */
    private WindowManager.LayoutParams expandedParams;
    /**
     * Must match whether expandedView is currently attached. toggleExpanded, recreateExpandedView
     * and onDestroy use it to decide between addView and removing the view, and WindowManager
     * rejects adding a view twice or removing one it does not hold.
     */
    private boolean expandedShown = false;

    /**
     * Tire images inside the indicator window, bound once in onCreate. Slot numbers 1 to 4 match
     * the sensor tire positions used in updateSensors and applyTireAlertStyle.
     */
    ImageView tireIcon1;
    ImageView tireIcon2;
    ImageView tireIcon3;
    ImageView tireIcon4;

    /**
     * Per-slot views from the panel, like the fields below them. bindExpandedViews looks them up
     * again each time the panel is re-inflated.
     */
    TextView pressureText1;
    TextView pressureText2;
    TextView pressureText3;
    TextView pressureText4;

    TextView labelText1;
    TextView labelText2;
    TextView labelText3;
    TextView labelText4;

    TextView temperatureText1;
    TextView temperatureText2;
    TextView temperatureText3;
    TextView temperatureText4;

    ImageView batteryIcon1;
    ImageView batteryIcon2;
    ImageView batteryIcon3;
    ImageView batteryIcon4;

    ImageView alertIcon1;
    ImageView alertIcon2;
    ImageView alertIcon3;
    ImageView alertIcon4;

    /**
     * Per-tire background containers in the panel. Their drawable signals normal, stale (grey) or
     * alert state.
     */
    RelativeLayout tireContainer1;
    RelativeLayout tireContainer2;
    RelativeLayout tireContainer3;
    RelativeLayout tireContainer4;

    // Inisialisasi komponen
    private View indicatorView, panelView;
    /**
     * Raw list refilled from Bike.listby() on every findLatestBike call; its elements are cast to
     * Bike.
     */
    private List bikes;
    /**
     * Built when the service object is created, so posts run on the main looper. startHeartbeat
     * and stopHeartbeat must use this same handler for removeCallbacks to find the task.
     */
    private Handler handler = new Handler();
    /**
     * One reused task instance, so stopHeartbeat can remove exactly the callbacks that
     * startHeartbeat and the task itself posted.
     */
    private HeartbeatTask heartbeatTask;
    private boolean pendingFlag = false;

    // Inisialisasi variabel untuk menyimpan posisi dan ukuran
    private Point screenSize = new Point();

    // Variabel untuk menyimpan posisi awal saat drag
    private int touchDownRawX, touchDownRawY;
    /**
     * Drag origin captured on ACTION_DOWN. The x base is the edge for the current side, not the
     * window's live x; the y base is the indicator's y at touch-down.
     */
    private int dragBaseX, dragBaseY;
    /**
     * Last clamped drag position, written into overlayParams on each move.
     */
    private int dragX = 0, dragY = 0;

    // Variabel untuk menyimpan status layout
    private boolean isCompact = false;
    /**
     * Which edge the indicator is docked to. Set by onDragReleased (and by restorePosition from
     * the saved preference), and read by the touch handler and both repositioning methods.
     */
    private boolean isLeft = true;
    /**
     * Set at startup by updateOrientationFlag and on later changes by onConfigurationChanged. Only
     * the right-side panel placement uses it.
     */
    private boolean isLandscape = false;

    /**
     * Id of the bike owning the most recently seen sensor, set by findLatestBike. While it is
     * empty, refreshDisplay does nothing.
     */
    String currentBikeId = "";
    /**
     * Bike whose type layout is currently applied. A mismatch with currentBikeId is what triggers
     * applyBikeTypeLayout and the panel re-inflation.
     */
    String displayedBikeId = "";
    /**
     * Highest sensor timestamp seen so far. It is only ever raised, in findLatestBike, so the
     * chosen bike changes only when some sensor reports a strictly newer time.
     */
    long lastSeenTimestamp = 0L;

    /**
     * Static, so the timer belongs to the class rather than one service instance;
     * startRestartTimer cancels whichever timer is stored here before replacing it.
     */
    private static CountDownTimer restartTimer;


    @Override
    public void onCreate() {
        super.onCreate();

        // Inisialisasi overlayView dan expandedView
        overlayView = ((LayoutInflater) LayoutInflater.from(this)).inflate(R.layout.layout_overlay, null);
        // Starts with the full detail layout; isCompact is still false here, which matches the
        // non-compact branch bindExpandedViews takes a few lines below.
        expandedView = ((LayoutInflater) LayoutInflater.from(this)).inflate(R.layout.layout_overlay_detail, null);

        // Inisialisasi overlayParams untuk indicatorView
        overlayParams = new WindowManager.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()),
                FoboBaseActivity.isLocationSupported() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : FoboBaseActivity.isNotificationSupported() ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : FoboBaseActivity.isPermissionSupported() ? WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_PHONE, // type
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // flag
                PixelFormat.TRANSLUCENT // format
        );

        // Inisialisasi expandedParams untuk panelView
        expandedParams = new WindowManager.LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isCompact ? 60 : 100, getResources().getDisplayMetrics()),
                FoboBaseActivity.isLocationSupported() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : FoboBaseActivity.isNotificationSupported() ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : FoboBaseActivity.isPermissionSupported() ? WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_PHONE, // type
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // flag
                PixelFormat.TRANSLUCENT
        );

        // Both windows above use the same type ladder, in which the first FoboBaseActivity check that
        // returns true picks the type. Both also use FLAG_NOT_FOCUSABLE, so key input keeps going
        // to the app underneath.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Only the indicator is attached now. The panel is added later by toggleExpanded with
        // expandedParams, whose height was computed while isCompact was false (100 dp) and is
        // resized by recreateExpandedView when a bike type switches modes.
        windowManager.addView(overlayView, overlayParams);

        // Must run after windowManager is assigned and before restorePosition and the touch math,
        // which all read screenSize.
        updateScreenSize();

        Log.e(logTag,"Window Size: " + screenSize.x + "," + screenSize.y);

        indicatorView = overlayView.findViewById(R.id.viewIndicator);
        panelView = expandedView.findViewById(R.id.panelView);

        // Touches are handled on the wrapper view inside the indicator. One listener covers
        // dragging, tap detection and the snap to an edge on release.
        final View wrapper = overlayView.findViewById(R.id.wrapper);

        wrapper.setOnTouchListener(new View.OnTouchListener() {
            // Per-listener times used only to tell a quick tap from a drag on ACTION_UP.
            long downTime = 0, upTime = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Records the starting finger position and drag base. Returning true is needed
                    // so the view keeps receiving MOVE and UP events for this gesture.
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        touchDownRawX = (int) event.getRawX();
                        touchDownRawY = (int) event.getRawY();

                        if (isLeft) {
                            dragBaseX = -screenSize.x / 2;
                        } else {
                            dragBaseX = screenSize.x / 2;
                        }
                        dragBaseY = overlayParams.y;
                        return true;

                    // Builds the new x. On the left side it follows the finger's delta from the
                    // left edge base; on the right side it uses the finger's raw x shifted to
                    // centre-based coordinates. For example, on a 1080 px wide screen, a left drag
                    // of +200 px gives -540 + 200 = -340, and a right-side finger at raw x 900
                    // gives 900 - 540 = 360.
                    case MotionEvent.ACTION_MOVE:
                        if (isLeft) {
                            dragX = (int) event.getRawX() - touchDownRawX;
                            dragX = dragBaseX + dragX;
                        } else {
                            if (isLandscape) {
                                dragX = (int) event.getRawX() - (screenSize.x / 2);
                            } else {
                                dragX = (int) event.getRawX() - (screenSize.x / 2);
                            }
                        }

                        // Clamp x to the screen in centre-based terms. With width 1080, a computed
                        // -640 becomes -540 and 700 becomes 540.
                        if (dragX < -(screenSize.x / 2)) {
                            dragX = -(screenSize.x / 2);
                        }

                        if (dragX > (screenSize.x / 2)) {
                            dragX = (screenSize.x / 2);
                        }

                        // y follows the finger delta from the y at touch-down. For example, base
                        // -480 with a 100 px downward move gives -380, then it is clamped to plus
                        // or minus half the height (±1170 on a 2340 px tall screen).
                        dragY = (int) event.getRawY() - touchDownRawY;
                        dragY = dragBaseY + dragY;

                        if (dragY < -(screenSize.y / 2)) {
                            dragY = -(screenSize.y / 2);
                        }

                        if (dragY > screenSize.y / 2) {
                            dragY = screenSize.y / 2;
                        }

                        overlayParams.x = dragX;
                        overlayParams.y = dragY;

                        // The panel params follow the indicator on every move so the panel stays
                        // attached while visible, and is already in place if it is shown later.
                        windowManager.updateViewLayout(overlayView, overlayParams);
                        updateExpandedPosition(overlayParams, expandedParams);
                        return true;

                    // On release, a gesture counts as a tap when the finger moved under 10 px on
                    // both axes and the press lasted under 300 ms. For example, 4 px in 120 ms
                    // toggles the panel, while 15 px or 400 ms does not.
                    case MotionEvent.ACTION_UP:
                        upTime = System.currentTimeMillis();
                        int deltaX = (int) event.getRawX() - touchDownRawX;
                        int deltaY = (int) event.getRawY() - touchDownRawY;

                        if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10 && (upTime - downTime) < 300) {
                            toggleExpanded(expandedParams);
                        }

                        // Queries the display size afresh here instead of using screenSize.
                        Point size = new Point();
                        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                        wm.getDefaultDisplay().getSize(size);
                        int screenWidth = size.x;

                        // Snap ke kiri atau kanan
                        if (event.getRawX() < screenWidth / 2) {
                            overlayParams.x = -screenWidth / 2;
                        } else {
                            // Geser ke tepi kanan
                            overlayParams.x = screenWidth - overlayView.getMeasuredWidth();
                        }
                        wm.updateViewLayout(overlayView, overlayParams);

                        // Passes the raw release x for the side decision and a y rebuilt from the
                        // touch-down base plus the total finger delta. That y becomes the saved
                        // height; for example, base -480 and delta 100 store -380.
                        onDragReleased(
                                (int) event.getRawX(),
                                (int) (dragBaseY + deltaY),
                                overlayParams
                        );
                        return true;
                }
                // Any other action, such as a cancel, is left unconsumed.
                return false;
            }
        });

        // Reads the starting orientation from the application's configuration, because
        // onConfigurationChanged only reports later changes.
        updateOrientationFlag();

        // Runs after the indicator has been added, since it calls updateViewLayout on it, and
        // after screenSize has been filled.
        restorePosition();

        // Must come before the first findLatestBike and heartbeat run, which write into the panel
        // view fields bound here.
        bindExpandedViews();

        // Inisialisasi komponen gambar
        tireIcon1 = overlayView.findViewById(R.id.tire1);

        tireIcon2 = overlayView.findViewById(R.id.tire2);

        tireIcon3 = overlayView.findViewById(R.id.tire3);

        tireIcon4 = overlayView.findViewById(R.id.tire4);

        bikes = new ArrayList<Bike>();

        // Panggil method untuk mencari bike terbaru
        findLatestBike();

        startHeartbeat();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Layanan ini tidak menggunakan binding
        return null;
    }

    /**
     * Reads the application-wide configuration, used only at startup; later orientation changes
     * arrive through onConfigurationChanged.
     */
    private void updateOrientationFlag() {
        int orientation = FoboApplication.instance.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
    }


    /**
     * Apply the tire styling that matches the sensor's alert type
     */
    private void applyTireAlertStyle(Bike bike, Sensor sensor,int temp,boolean isGrey){
        if (sensor != null) {
            if (sensor.getTirePosition() == 1) {
                // Normal reading: show the plain tyre instead of the alert style
                boolean isNormal = false;
                // Alert type 4 shows the battery and hides the alert icon. The slot counts as
                // normal only while temp is below 71.
                if (sensor.getAlertType() == 4) {
                    alertIcon1.setVisibility(View.INVISIBLE);
                    batteryIcon1.setVisibility(View.VISIBLE);
                    pressureText1.setTextColor(Color.parseColor("#000000"));
                    temperatureText1.setTextColor(Color.parseColor("#000000"));
                    labelText1.setTextColor(Color.parseColor("#000000"));

                    // Temperature check
                    if (temp >= 71) {
                        temperatureText1.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        temperatureText1.setTextColor(Color.parseColor("#000000"));
                        isNormal = true;
                    }
                } else if (sensor.getAlertType() == 0) {
                    // For alert type 0 the bike's zero-alert setting decides: when it is true, the
                    // slot is styled as an alert and never counts as normal; when it is false, it
                    // is styled like type 4, normal only below 71.
                    if (bike.isGetZeroAlert()) {
                        alertIcon1.setVisibility(View.VISIBLE);
                        batteryIcon1.setVisibility(View.INVISIBLE);
                        pressureText1.setTextColor(Color.parseColor("#FF0000"));
                        labelText1.setTextColor(Color.parseColor("#000000"));

                        // Temperature check
                        if (temp >= 71) {
                            temperatureText1.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            temperatureText1.setTextColor(Color.parseColor("#000000"));
                        }
                    } else {
                        alertIcon1.setVisibility(View.INVISIBLE);
                        batteryIcon1.setVisibility(View.VISIBLE);
                        pressureText1.setTextColor(Color.parseColor("#000000"));
                        temperatureText1.setTextColor(Color.parseColor("#000000"));
                        labelText1.setTextColor(Color.parseColor("#000000"));

                        // Temperature check
                        if (temp >= 71) {
                            temperatureText1.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            temperatureText1.setTextColor(Color.parseColor("#000000"));
                            isNormal = true;
                        }
                    }
                } else if (sensor.getAlertType() == 8) {
                    // Alert type 8 hides both icons and reds the pressure. isNormal stays false
                    // whatever the temperature.
                    alertIcon1.setVisibility(View.INVISIBLE);
                    batteryIcon1.setVisibility(View.INVISIBLE);
                    pressureText1.setTextColor(Color.parseColor("#FF0000"));
                    temperatureText1.setTextColor(Color.parseColor("#000000"));
                    labelText1.setTextColor(Color.parseColor("#000000"));
                } else if (sensor.getAlertType() == 9) {
                    alertIcon1.setVisibility(View.INVISIBLE);
                    batteryIcon1.setVisibility(View.VISIBLE);
                    pressureText1.setTextColor(Color.parseColor("#000000"));
                    temperatureText1.setTextColor(Color.parseColor("#000000"));
                    isNormal = true;
                } else if (sensor.getAlertType() == 10) {
                    alertIcon1.setVisibility(View.VISIBLE);
                    batteryIcon1.setVisibility(View.INVISIBLE);
                    pressureText1.setTextColor(Color.parseColor("#000000"));
                    temperatureText1.setTextColor(Color.parseColor("#FF0000"));
                    labelText1.setTextColor(Color.parseColor("#000000"));
                } else {
                    alertIcon1.setVisibility(View.VISIBLE);
                    batteryIcon1.setVisibility(View.INVISIBLE);
                    pressureText1.setTextColor(Color.parseColor("#FF0000"));
                    labelText1.setTextColor(Color.parseColor("#000000"));

                    // Temperature check
                    if (temp >= 71) {
                        temperatureText1.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        temperatureText1.setTextColor(Color.parseColor("#000000"));
                    }
                }
                // Final look: normal slots get the outline icon on the plain oval, or the grey
                // tyre, grey oval and grey pressure text when the reading is stale. Any other slot
                // gets the black tyre with the alert background, or the 3sec background when
                // stale. The grey pressure colour here overrides the black set in the branches
                // above.
                if (isNormal) {
                    if (isGrey) {
                        tireIcon1.setImageResource(R.drawable.ic_grey_tyre);
                        tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent_grey);
                        pressureText1.setTextColor(Color.parseColor("#FF6E6A69"));
                    } else {
                        tireIcon1.setImageResource(R.drawable.ic_outline_square);
                        tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent);
                    }
                } else {
                    tireIcon1.setImageResource(R.drawable.ic_black_tyre);
                    if (isGrey) {
                        tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent_3sec);
                    } else {
                        tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent_alert);
                    }
                }
            }else if (sensor.getTirePosition() == 2) {
                boolean isNormal = false;
                if (sensor.getAlertType() == 4) {
                    alertIcon2.setVisibility(View.INVISIBLE);
                    batteryIcon2.setVisibility(View.VISIBLE);
                    pressureText2.setTextColor(Color.parseColor("#000000"));
                    temperatureText2.setTextColor(Color.parseColor("#000000"));
                    labelText2.setTextColor(Color.parseColor("#000000"));

                    // Temperature check
                    if (temp >= 71) {
                        temperatureText2.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        temperatureText2.setTextColor(Color.parseColor("#000000"));
                        isNormal = true;
                    }
                } else if (sensor.getAlertType() == 0) {
                    if (bike.isGetZeroAlert()) {
                        alertIcon2.setVisibility(View.VISIBLE);
                        batteryIcon2.setVisibility(View.INVISIBLE);
                        pressureText2.setTextColor(Color.parseColor("#FF0000"));
                        labelText2.setTextColor(Color.parseColor("#000000"));

                        // Temperature check
                        if (temp >= 71) {
                            temperatureText2.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            temperatureText2.setTextColor(Color.parseColor("#000000"));
                        }
                    } else {
                        alertIcon2.setVisibility(View.INVISIBLE);
                        batteryIcon2.setVisibility(View.VISIBLE);
                        pressureText2.setTextColor(Color.parseColor("#000000"));
                        temperatureText2.setTextColor(Color.parseColor("#000000"));
                        labelText2.setTextColor(Color.parseColor("#000000"));

                        // Temperature check
                        if (temp >= 71) {
                            temperatureText2.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            temperatureText2.setTextColor(Color.parseColor("#000000"));
                            isNormal = true;
                        }
                    }
                } else if (sensor.getAlertType() == 8) {
                    alertIcon2.setVisibility(View.INVISIBLE);
                    batteryIcon2.setVisibility(View.INVISIBLE);
                    pressureText2.setTextColor(Color.parseColor("#FF0000"));
                    temperatureText2.setTextColor(Color.parseColor("#000000"));
                } else if (sensor.getAlertType() == 9) {
                    alertIcon2.setVisibility(View.INVISIBLE);
                    batteryIcon2.setVisibility(View.VISIBLE);
                    pressureText2.setTextColor(Color.parseColor("#000000"));
                    temperatureText2.setTextColor(Color.parseColor("#000000"));
                    labelText2.setTextColor(Color.parseColor("#000000"));
                    isNormal = true;
                } else if (sensor.getAlertType() == 10) {
                    alertIcon2.setVisibility(View.VISIBLE);
                    batteryIcon2.setVisibility(View.INVISIBLE);
                    pressureText2.setTextColor(Color.parseColor("#000000"));
                    temperatureText2.setTextColor(Color.parseColor("#FF0000"));
                    labelText2.setTextColor(Color.parseColor("#000000"));
                } else {
                    alertIcon2.setVisibility(View.VISIBLE);
                    batteryIcon2.setVisibility(View.INVISIBLE);
                    pressureText2.setTextColor(Color.parseColor("#FF0000"));
                    temperatureText2.setTextColor(Color.parseColor("#000000"));

                    // Temperature check
                    if (temp >= 71) {
                        temperatureText2.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        temperatureText2.setTextColor(Color.parseColor("#000000"));
                    }
                }
                if (isNormal) {
                    if (isGrey) {
                        tireIcon2.setImageResource(R.drawable.ic_grey_tyre);
                        tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent_grey);
                        pressureText2.setTextColor(Color.parseColor("#FF6E6A69"));
                    } else {
                        tireIcon2.setImageResource(R.drawable.ic_outline_square);
                        tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent);
                    }
                } else {
                    tireIcon2.setImageResource(R.drawable.ic_black_tyre);
                    if (isGrey) {
                        tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent_3sec);
                    } else {
                        tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent_alert);
                    }
                }
            } else if (sensor.getTirePosition() == 3) {
                boolean isNormal = false;
                if (sensor.getAlertType() == 4) {
                    alertIcon3.setVisibility(View.INVISIBLE);
                    batteryIcon3.setVisibility(View.VISIBLE);
                    pressureText3.setTextColor(Color.parseColor("#000000"));
                    temperatureText3.setTextColor(Color.parseColor("#000000"));
                    labelText3.setTextColor(Color.parseColor("#000000"));

                    // Temperature check
                    if (temp >= 71) {
                        temperatureText3.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        temperatureText3.setTextColor(Color.parseColor("#000000"));
                        isNormal = true;
                    }
                } else if (sensor.getAlertType() == 0) {
                    if (bike.isGetZeroAlert()) {
                        alertIcon3.setVisibility(View.VISIBLE);
                        batteryIcon3.setVisibility(View.INVISIBLE);
                        pressureText3.setTextColor(Color.parseColor("#FF0000"));
                        labelText3.setTextColor(Color.parseColor("#000000"));

                        // Temperature check
                        if (temp >= 71) {
                            temperatureText3.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            temperatureText3.setTextColor(Color.parseColor("#000000"));
                        }
                    } else {
                        alertIcon3.setVisibility(View.INVISIBLE);
                        batteryIcon3.setVisibility(View.VISIBLE);
                        pressureText3.setTextColor(Color.parseColor("#000000"));
                        temperatureText3.setTextColor(Color.parseColor("#000000"));
                        labelText3.setTextColor(Color.parseColor("#000000"));

                        // Temperature check
                        if (temp >= 71) {
                            temperatureText3.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            temperatureText3.setTextColor(Color.parseColor("#000000"));
                            isNormal = true;
                        }
                    }
                } else if (sensor.getAlertType() == 8) {
                    alertIcon3.setVisibility(View.INVISIBLE);
                    batteryIcon3.setVisibility(View.INVISIBLE);
                    pressureText3.setTextColor(Color.parseColor("#FF0000"));
                    temperatureText3.setTextColor(Color.parseColor("#000000"));
                } else if (sensor.getAlertType() == 9) {
                    alertIcon3.setVisibility(View.INVISIBLE);
                    batteryIcon3.setVisibility(View.VISIBLE);
                    pressureText3.setTextColor(Color.parseColor("#000000"));
                    temperatureText3.setTextColor(Color.parseColor("#000000"));
                    labelText3.setTextColor(Color.parseColor("#000000"));
                    isNormal = true;
                } else if (sensor.getAlertType() == 10) {
                    alertIcon3.setVisibility(View.VISIBLE);
                    batteryIcon3.setVisibility(View.INVISIBLE);
                    pressureText3.setTextColor(Color.parseColor("#000000"));
                    temperatureText3.setTextColor(Color.parseColor("#FF0000"));
                    labelText3.setTextColor(Color.parseColor("#000000"));
                } else {
                    alertIcon3.setVisibility(View.VISIBLE);
                    batteryIcon3.setVisibility(View.INVISIBLE);
                    pressureText3.setTextColor(Color.parseColor("#FF0000"));
                    labelText3.setTextColor(Color.parseColor("#000000"));

                    // Temperature check
                    if (temp >= 71) {
                        temperatureText3.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        temperatureText3.setTextColor(Color.parseColor("#000000"));
                    }
                }
                if (isNormal) {
                    if (isGrey) {
                        tireIcon3.setImageResource(R.drawable.ic_grey_tyre);
                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent_grey);
                        pressureText3.setTextColor(Color.parseColor("#FF6E6A69"));
                    } else {
                        tireIcon3.setImageResource(R.drawable.ic_outline_square);
                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
                    }
                } else {
                    tireIcon3.setImageResource(R.drawable.ic_black_tyre);
                    if (isGrey) {
                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent_3sec);
                    } else {
                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent_alert);
                    }
                }
            } else if (sensor.getTirePosition() == 4) {
                boolean isNormal = false;
                if (sensor.getAlertType() == 4) {
                    alertIcon4.setVisibility(View.INVISIBLE);
                    batteryIcon4.setVisibility(View.VISIBLE);
                    pressureText4.setTextColor(Color.parseColor("#000000"));
                    temperatureText4.setTextColor(Color.parseColor("#000000"));
                    labelText4.setTextColor(Color.parseColor("#000000"));

                    // Temperature check
                    if (temp >= 71) {
                        temperatureText4.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        temperatureText4.setTextColor(Color.parseColor("#000000"));
                        isNormal = true;
                    }
                } else if (sensor.getAlertType() == 0) {
                    if (bike.isGetZeroAlert()) {
                        alertIcon4.setVisibility(View.VISIBLE);
                        batteryIcon4.setVisibility(View.INVISIBLE);
                        pressureText4.setTextColor(Color.parseColor("#FF0000"));
                        labelText4.setTextColor(Color.parseColor("#000000"));

                        // Temperature check
                        if (temp >= 71) {
                            temperatureText4.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            temperatureText4.setTextColor(Color.parseColor("#000000"));
                        }
                    } else {
                        alertIcon4.setVisibility(View.INVISIBLE);
                        batteryIcon4.setVisibility(View.VISIBLE);
                        pressureText4.setTextColor(Color.parseColor("#000000"));
                        temperatureText4.setTextColor(Color.parseColor("#000000"));
                        labelText4.setTextColor(Color.parseColor("#000000"));

                        // Temperature check
                        if (temp >= 71) {
                            temperatureText4.setTextColor(Color.parseColor("#FF0000"));
                        } else {
                            temperatureText4.setTextColor(Color.parseColor("#000000"));
                            isNormal = true;
                        }
                    }
                } else if (sensor.getAlertType() == 8) {
                    alertIcon4.setVisibility(View.INVISIBLE);
                    batteryIcon4.setVisibility(View.INVISIBLE);
                    pressureText4.setTextColor(Color.parseColor("#FF0000"));
                    temperatureText4.setTextColor(Color.parseColor("#000000"));
                } else if (sensor.getAlertType() == 9) {
                    alertIcon4.setVisibility(View.INVISIBLE);
                    batteryIcon4.setVisibility(View.VISIBLE);
                    pressureText4.setTextColor(Color.parseColor("#000000"));
                    temperatureText4.setTextColor(Color.parseColor("#000000"));
                    labelText4.setTextColor(Color.parseColor("#000000"));
                    isNormal = true;
                } else if (sensor.getAlertType() == 10) {
                    alertIcon4.setVisibility(View.VISIBLE);
                    batteryIcon4.setVisibility(View.INVISIBLE);
                    pressureText4.setTextColor(Color.parseColor("#000000"));
                    temperatureText4.setTextColor(Color.parseColor("#FF0000"));
                    labelText4.setTextColor(Color.parseColor("#000000"));
                } else {
                    alertIcon4.setVisibility(View.VISIBLE);
                    batteryIcon4.setVisibility(View.INVISIBLE);
                    pressureText4.setTextColor(Color.parseColor("#FF0000"));
                    labelText4.setTextColor(Color.parseColor("#000000"));

                    // Temperature check
                    if (temp >= 71) {
                        temperatureText4.setTextColor(Color.parseColor("#FF0000"));
                    } else {
                        temperatureText4.setTextColor(Color.parseColor("#000000"));
                    }
                }
                if (isNormal) {
                    if (isGrey) {
                        tireIcon4.setImageResource(R.drawable.ic_grey_tyre);
                        tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent_grey);
                        pressureText4.setTextColor(Color.parseColor("#FF6E6A69"));
                    } else {
                        tireIcon4.setImageResource(R.drawable.ic_outline_square);
                        tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent);
                    }
                } else {
                    tireIcon4.setImageResource(R.drawable.ic_black_tyre);
                    if (isGrey) {
                        tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent_3sec);
                    } else {
                        tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent_alert);
                    }
                }
            }

        }
    }


    /**
     * Resets every slot before the data pass. For each of positions 1 to 4, a slot whose key is in
     * the bike's sensor map gets the "N' Ins" placeholder with the outline icon, and a slot
     * without a key has all its texts hidden. refreshDisplay then runs updateSensors, which
     * overwrites slots whose sensor it finds and ends with showMissingSensors, which gives keyless
     * slots "N' Ins" again. A null map leaves everything as it was. Map keys other than 1 to 4 are
     * ignored.
     */
    private void showInstalledSensors(Bike b){
        Map<Integer, String> sensorbda = b.getSensors();
        if (sensorbda != null){
            // Slots are handled independently, so the 4, 1, 2, 3 order has no effect on the
            // result.
            if(sensorbda.containsKey(4)){
                pressureText4.setText("N' Ins");
                pressureText4.setVisibility(View.VISIBLE);
                batteryIcon4.setVisibility(View.INVISIBLE);
                temperatureText4.setVisibility(View.INVISIBLE);
                labelText4.setVisibility(View.INVISIBLE);
                alertIcon4.setVisibility(View.GONE);
                tireIcon4.setVisibility(View.VISIBLE);
                tireIcon4.setImageResource(R.drawable.ic_outline_square);
                tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent);
            }else {
                pressureText4.setVisibility(View.INVISIBLE);
                batteryIcon4.setVisibility(View.INVISIBLE);
                temperatureText4.setVisibility(View.INVISIBLE);
                labelText4.setVisibility(View.INVISIBLE);
                alertIcon4.setVisibility(View.GONE);
            }

            if(sensorbda.containsKey(1)){
                pressureText1.setText("N' Ins");
                pressureText1.setVisibility(View.VISIBLE);
                batteryIcon1.setVisibility(View.INVISIBLE);
                temperatureText1.setVisibility(View.INVISIBLE);
                labelText1.setVisibility(View.INVISIBLE);
                alertIcon1.setVisibility(View.GONE);
                tireIcon1.setVisibility(View.VISIBLE);
                tireIcon1.setImageResource(R.drawable.ic_outline_square);
                tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent);
            }else {
                pressureText1.setVisibility(View.INVISIBLE);
                batteryIcon1.setVisibility(View.INVISIBLE);
                temperatureText1.setVisibility(View.INVISIBLE);
                labelText1.setVisibility(View.INVISIBLE);
                alertIcon1.setVisibility(View.GONE);
            }

            if(sensorbda.containsKey(2)){
                pressureText2.setText("N' Ins");
                pressureText2.setVisibility(View.VISIBLE);
                batteryIcon2.setVisibility(View.INVISIBLE);
                temperatureText2.setVisibility(View.INVISIBLE);
                labelText2.setVisibility(View.INVISIBLE);
                alertIcon2.setVisibility(View.GONE);
                tireIcon2.setVisibility(View.VISIBLE);
                tireIcon2.setImageResource(R.drawable.ic_outline_square);
                tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent);
            }else {
                pressureText2.setVisibility(View.INVISIBLE);
                batteryIcon2.setVisibility(View.INVISIBLE);
                temperatureText2.setVisibility(View.INVISIBLE);
                labelText2.setVisibility(View.INVISIBLE);
                alertIcon2.setVisibility(View.GONE);
            }

            if(sensorbda.containsKey(3)){
                pressureText3.setText("N' Ins");
                pressureText3.setVisibility(View.VISIBLE);
                batteryIcon3.setVisibility(View.INVISIBLE);
                temperatureText3.setVisibility(View.INVISIBLE);
                labelText3.setVisibility(View.INVISIBLE);
                alertIcon3.setVisibility(View.GONE);
                tireIcon3.setVisibility(View.VISIBLE);
                tireIcon3.setImageResource(R.drawable.ic_outline_square);
                tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
            }else {
                pressureText3.setVisibility(View.INVISIBLE);
                batteryIcon3.setVisibility(View.INVISIBLE);
                temperatureText3.setVisibility(View.INVISIBLE);
                labelText3.setVisibility(View.INVISIBLE);
                alertIcon3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds the gauge offset, rounded up to a whole unit, to the raw reading before UnitHelper
     * formats it. For example, an offset of 1.2 becomes 2, so a raw 30 is formatted as 32. Callers
     * pass 0 for readings under 10, so those display just the offset.
     */
    private String formatPressure(int pres){
        double gaugePress = GaugePressureHelper.getGaugePressure();
        int iRes = (int) Math.ceil(gaugePress);
        String pressure = UnitHelper.formatPressure(pres+iRes);

        return pressure;
    }

    /**
     * The unit preference defaults to "celsius". Any other stored value selects the fahrenheit
     * symbol, while the number itself is converted by UnitHelper from the string form of the raw
     * value.
     */
    private String formatTemperature(int temp){
        String tempUnit = FoboApplication.instance.getStringPreference("TEMP_UNIT","celsius");
        String sTemp = "";
        String symbol = "";
        if(tempUnit.equals("celsius")){
            symbol = this.getString(R.string.temp_celsius);
        }else{
            symbol = this.getString(R.string.temp_fahrenheit);
        }
        sTemp = UnitHelper.convertTemperature(String.valueOf(temp))+symbol;
        return sTemp;
    }

    /**
     * Fills the shared Point in place. Only onCreate and onConfigurationChanged call this, while
     * the drag-release code, movePanelTo's left branch and repositionViews' left branch query the
     * display size themselves.
     */
    private void updateScreenSize() {
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    /**
     * Adapts the slots to the bike type code, given as a string. Each case sets which tire
     * containers are visible (INVISIBLE keeps their space) and which indicator icons are shown
     * (GONE removes them), resets the backgrounds, sets isCompact, and then always rebuilds the
     * panel through recreateExpandedView. refreshDisplay calls this only when the displayed bike
     * changes, so the panel is re-inflated once per bike switch rather than on every heartbeat.
     */
    private void applyBikeTypeLayout(String bikeType) {

        {
            // An empty type skips everything, so the previous layout and isCompact stay in effect.
            if (!bikeType.equals("")) {
                switch (bikeType) {
                    // These codes show only slots 2 and 3 and switch to the compact panel, which
                    // binds only those two slots.
                    case "1":
                    case "2":
                    case "8":
                    case "12":
                    case "13":
                    case "14":
                    case "15":
                    case "16":
                        // Show only tire 2 and 3
                        tireContainer1.setVisibility(View.INVISIBLE);
                        tireContainer2.setVisibility(View.VISIBLE);
                        tireContainer3.setVisibility(View.VISIBLE);
                        tireContainer4.setVisibility(View.INVISIBLE);

                        // Set visibility for tireIcon images
                        tireIcon1.setVisibility(View.GONE);
                        tireIcon2.setVisibility(View.VISIBLE);
                        tireIcon3.setVisibility(View.VISIBLE);
                        tireIcon4.setVisibility(View.GONE);

                        tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
                        isCompact = true;

                        recreateExpandedView();
                        break;
                    // These codes show slots 1, 2 and 3 with the full panel.
                    case "3":
                    case "5":
                    case "18":
                        // Show tire 1, 2, and 3
                        tireContainer1.setVisibility(View.VISIBLE);
                        tireContainer2.setVisibility(View.VISIBLE);
                        tireContainer3.setVisibility(View.VISIBLE);
                        tireContainer4.setVisibility(View.INVISIBLE);

                        // Set visibility for tireIcon images
                        tireIcon1.setVisibility(View.VISIBLE);
                        tireIcon2.setVisibility(View.VISIBLE);
                        tireIcon3.setVisibility(View.VISIBLE);
                        tireIcon4.setVisibility(View.GONE);

                        tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
                        isCompact = false;

                        recreateExpandedView();
                        break;
                    // These codes show slots 1, 3 and 4 with the full panel.
                    case "4":
                    case "17":
                        // Show tire 1, 3, and 4
                        tireContainer1.setVisibility(View.VISIBLE);
                        tireContainer2.setVisibility(View.INVISIBLE);
                        tireContainer3.setVisibility(View.VISIBLE);
                        tireContainer4.setVisibility(View.VISIBLE);

                        // Set visibility for tireIcon images
                        tireIcon1.setVisibility(View.VISIBLE);
                        tireIcon2.setVisibility(View.GONE);
                        tireIcon3.setVisibility(View.VISIBLE);
                        tireIcon4.setVisibility(View.VISIBLE);

                        tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent);

                        isCompact = false;

                        recreateExpandedView();
                        break;
                    // This code shows slots 2, 3 and 4 with the full panel.
                    case "6":
                        // Hide tire 1
                        tireContainer1.setVisibility(View.INVISIBLE);
                        tireContainer2.setVisibility(View.VISIBLE);
                        tireContainer3.setVisibility(View.VISIBLE);
                        tireContainer4.setVisibility(View.VISIBLE);

                        // Set visibility for tireIcon images
                        tireIcon1.setVisibility(View.GONE);
                        tireIcon2.setVisibility(View.VISIBLE);
                        tireIcon3.setVisibility(View.VISIBLE);
                        tireIcon4.setVisibility(View.VISIBLE);

                        tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent);

                        isCompact = false;

                        recreateExpandedView();
                        break;
                    // These codes show all four slots with the full panel.
                    case "7":
                    case "9":
                    case "10":
                        // Show all tires
                        tireContainer1.setVisibility(View.VISIBLE);
                        tireContainer2.setVisibility(View.VISIBLE);
                        tireContainer3.setVisibility(View.VISIBLE);
                        tireContainer4.setVisibility(View.VISIBLE);

                        // Set visibility for tireIcon images
                        tireIcon1.setVisibility(View.VISIBLE);
                        tireIcon2.setVisibility(View.VISIBLE);
                        tireIcon3.setVisibility(View.VISIBLE);
                        tireIcon4.setVisibility(View.VISIBLE);

                        tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent);

                        isCompact = false;

                        recreateExpandedView();
                        break;
                    // These codes show only slot 3. They still use the compact panel, which also
                    // binds slot 2.
                    case "11":
                    case "19":
                        // Show only tire 3
                        tireContainer1.setVisibility(View.INVISIBLE);
                        tireContainer2.setVisibility(View.INVISIBLE);
                        tireContainer3.setVisibility(View.VISIBLE);
                        tireContainer4.setVisibility(View.INVISIBLE);

                        // Set visibility for tireIcon images
                        tireIcon1.setVisibility(View.GONE);
                        tireIcon2.setVisibility(View.GONE);
                        tireIcon3.setVisibility(View.VISIBLE);
                        tireIcon4.setVisibility(View.GONE);

                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);

                        isCompact = true;

                        recreateExpandedView();
                        break;
                    // Any unlisted non-empty code falls back to all four slots with the full
                    // panel.
                    default:
                        tireContainer1.setVisibility(View.VISIBLE);
                        tireContainer2.setVisibility(View.VISIBLE);
                        tireContainer3.setVisibility(View.VISIBLE);
                        tireContainer4.setVisibility(View.VISIBLE);

                        tireIcon1.setVisibility(View.VISIBLE);
                        tireIcon2.setVisibility(View.VISIBLE);
                        tireIcon3.setVisibility(View.VISIBLE);
                        tireIcon4.setVisibility(View.VISIBLE);

                        tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
                        tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent);

                        isCompact = false;

                        recreateExpandedView();
                        break;
                }

            }
        }

    }

    // Metode untuk memulihkan posisi tersimpan
    private void restorePosition() {
        try {
            boolean isLayingLeft = FoboApplication.instance.getBooleanPreference("OVERLAY_LAYING_LEFT",true);
            if (overlayView != null) {
                int posY = FoboApplication.instance.getIntPreference("OVERLAY_POSITION_Y", -1);
                if (posY == -1) {
                    // Set posisi awal di tepi kiri layar
                    int screenWidth = screenSize.x;
                    int screenHeight = screenSize.y;
                    overlayParams.x = -(screenWidth / 2);  // Sebagian dari overlay keluar dari tepi kiri
                    overlayParams.y = -(screenHeight/ 4);
                    expandedParams.x = overlayParams.x + 70;
                    expandedParams.y = overlayParams.y - 10;
                    windowManager.updateViewLayout(overlayView, overlayParams);
                    // At its only call, in onCreate, the panel has not been shown yet, so this
                    // update is skipped.
                    if (expandedShown) {
                        windowManager.updateViewLayout(expandedView, expandedParams);
                    }
                } else {
                    // With a saved y, the side comes from the preference. On a 1080 px wide
                    // screen, left gives indicator x = -540 and panel x = -470, and right gives
                    // indicator x = 540 and panel x = 440. The panel y is 10 px above the
                    // indicator in both cases.
                    Point size = new Point();
                    windowManager.getDefaultDisplay().getSize(size);
                    int screenWidth = size.x;
                    int midXLandscape = screenWidth / 2;

                    if (isLayingLeft) {
                        isLeft = true;
                        overlayParams.x = -midXLandscape;
                        overlayParams.y = FoboApplication.instance.getIntPreference("OVERLAY_POSITION_Y", -1);
                        expandedParams.x = overlayParams.x + 70;
                    } else {
                        isLeft = false;
                        overlayParams.x = midXLandscape;
                        overlayParams.y = FoboApplication.instance.getIntPreference("OVERLAY_POSITION_Y", -1);
                        expandedParams.x = midXLandscape - 100;
                    }
                    expandedParams.y = overlayParams.y - 10;
                    windowManager.updateViewLayout(overlayView, overlayParams);
                }
            }
        } catch (Exception e) {
            if(FoboApplication.instance.getApplicationContext() != null) {
                CrashLogReporter.sendCrashReport(FoboApplication.instance.getApplicationContext(), "Overlay Service", "initOverlayPosition", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onNoInternetConnection() {

                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {

                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }

    }

    /**
     * Looks the per-slot views up in the current expandedView, so it must run after each inflate.
     * In compact mode only slots 2 and 3 are looked up, and the slot 1 and 4 fields keep whatever
     * views they were last bound to.
     */
    private void bindExpandedViews() {
        if (isCompact) {
            // Bind hanya tire 2 dan 3
            pressureText2 = expandedView.findViewById(R.id.tire2PressureText);
            pressureText3 = expandedView.findViewById(R.id.tire3PressureText);

            temperatureText2 = expandedView.findViewById(R.id.tire2TemperatureText);
            temperatureText3 = expandedView.findViewById(R.id.tire3TemperatureText);

            labelText2 = expandedView.findViewById(R.id.tire2LabelText);
            labelText3 = expandedView.findViewById(R.id.tire3LabelText);

            batteryIcon2 = expandedView.findViewById(R.id.tire2BatteryIcon);
            batteryIcon3 = expandedView.findViewById(R.id.tire3BatteryIcon);

            alertIcon2 = expandedView.findViewById(R.id.tire2AlertIcon);
            alertIcon3 = expandedView.findViewById(R.id.tire3AlertIcon);

            tireContainer2 = expandedView.findViewById(R.id.tire2Container);
            tireContainer3 = expandedView.findViewById(R.id.tire3Container);

        } else {
            // Bind semua tire
            pressureText1 = expandedView.findViewById(R.id.tire1PressureText);
            pressureText2 = expandedView.findViewById(R.id.tire2PressureText);
            pressureText3 = expandedView.findViewById(R.id.tire3PressureText);
            pressureText4 = expandedView.findViewById(R.id.tire4PressureText);

            labelText1 = expandedView.findViewById(R.id.tire1LabelText);
            labelText2 = expandedView.findViewById(R.id.tire2LabelText);
            labelText3 = expandedView.findViewById(R.id.tire3LabelText);
            labelText4 = expandedView.findViewById(R.id.tire4LabelText);

            temperatureText1 = expandedView.findViewById(R.id.tire1TemperatureText);
            temperatureText2 = expandedView.findViewById(R.id.tire2TemperatureText);
            temperatureText3 = expandedView.findViewById(R.id.tire3TemperatureText);
            temperatureText4 = expandedView.findViewById(R.id.tire4TemperatureText);

            batteryIcon1 = expandedView.findViewById(R.id.tire1BatteryIcon);
            batteryIcon2 = expandedView.findViewById(R.id.tire2BatteryIcon);
            batteryIcon3 = expandedView.findViewById(R.id.tire3BatteryIcon);
            batteryIcon4 = expandedView.findViewById(R.id.tire4BatteryIcon);

            alertIcon1 = expandedView.findViewById(R.id.tire1AlertIcon);
            alertIcon2 = expandedView.findViewById(R.id.tire2AlertIcon);
            alertIcon3 = expandedView.findViewById(R.id.tire3AlertIcon);
            alertIcon4 = expandedView.findViewById(R.id.tire4AlertIcon);

            tireContainer1 = expandedView.findViewById(R.id.tire1Container);
            tireContainer2 = expandedView.findViewById(R.id.tire2Container);
            tireContainer3 = expandedView.findViewById(R.id.tire3Container);
            tireContainer4 = expandedView.findViewById(R.id.tire4Container);
        }
    }


    /**
     * Final placement after a drag. The docking side was already decided by onDragReleased, and
     * posY is saved as the new height. div is the indicator's current layout params, and the panel
     * params are moved only while the panel is shown. On a density-3 screen 1080 px wide, left
     * gives indicator x = -540 and panel x = params.x + 375, with panel y = posY - 30 (or posY - 3
     * when compact).
     */
    private void movePanelTo(int posY, WindowManager.LayoutParams params) {
        if (isLeft) {
            WindowManager.LayoutParams div = (WindowManager.LayoutParams) overlayView.getLayoutParams();
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            int screenWidth = size.x;
            int midXLandscape = screenWidth / 2;

            div.x = -midXLandscape;
            div.y = posY;
            FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", posY);
            windowManager.updateViewLayout(overlayView, div);

            if (expandedShown) {
                WindowManager.LayoutParams pTag = (WindowManager.LayoutParams) expandedView.getLayoutParams();
                pTag.x = params.x + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
                pTag.y = params.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.isCompact ? 1 : 10, getResources().getDisplayMetrics());
                windowManager.updateViewLayout(expandedView, pTag);
            }
        } else {
            // Right side: the indicator x is set to the full screen width from screenSize rather
            // than a centre-based half width.
            WindowManager.LayoutParams div = (WindowManager.LayoutParams) overlayView.getLayoutParams();
            div.x = screenSize.x;
            div.y = posY;
            FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", posY);
            windowManager.updateViewLayout(overlayView, div);

            if (expandedShown) {
                WindowManager.LayoutParams pTag = (WindowManager.LayoutParams) expandedView.getLayoutParams();
                // Right-side panel x. In landscape, a 2340 px width gives mid = 585 and x = 585 +
                // 292 - 65 = 812 px. In portrait it is the width minus 335 dp, for example 1080 -
                // 1005 = 75 at density 3.
                if (isLandscape) {
                    int midXLandscape = (screenSize.x / 2) / 2;
                    pTag.x = midXLandscape + (midXLandscape / 2) - 65;
                } else {
                    pTag.x = screenSize.x - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 335, getResources().getDisplayMetrics());
                }
                pTag.y = params.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.isCompact ? 1 : 10, getResources().getDisplayMetrics());
                windowManager.updateViewLayout(expandedView, pTag);
            }
        }
    }

    /**
     * Decides the side from the release x against half of screenSize.x, with the exact middle
     * counting as left (on a 1080 px screen, 540 is left and 541 is right). It then persists the
     * side before movePanelTo saves the height, so restorePosition later reads a matching pair.
     */
    private void onDragReleased(int screenX, int posY, WindowManager.LayoutParams params) {
        Log.e(logTag, "X-Cord in ResetPosition: " + screenX);
        if (screenX <= screenSize.x / 2) {
            isLeft = true;
            FoboApplication.instance.putBooleanPreference("OVERLAY_LAYING_LEFT", true);
            Log.e(logTag, "isLeft is true");
        } else {
            isLeft = false;
            FoboApplication.instance.putBooleanPreference("OVERLAY_LAYING_LEFT", false);
            Log.e(logTag, "isLeft is false");
        }

        movePanelTo(posY, params);
    }

    // Metode untuk menyesuaikan posisi semua tampilan
    private void repositionViews() {
        if (isLeft) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            int screenWidth = size.x;
            int midXLandscape = screenWidth / 2;

            overlayParams.x = -midXLandscape;
            FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", overlayParams.y); // simpan posisi
            windowManager.updateViewLayout(overlayView, overlayParams);

            if (expandedShown) {
                WindowManager.LayoutParams pTag = (WindowManager.LayoutParams) expandedView.getLayoutParams();
                pTag.x = overlayParams.x + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
                pTag.y = overlayParams.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.isCompact ? 1 : 10, getResources().getDisplayMetrics());
                // When the panel is shown, this second save stores the indicator's own y again.
                // That is the value restorePosition later reads back.
                FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", overlayParams.y); // simpan posisi
                windowManager.updateViewLayout(expandedView, pTag);
            }
        } else {
            overlayParams.x = screenSize.x;
            FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", overlayParams.y); // simpan posisi
            windowManager.updateViewLayout(overlayView, overlayParams);

            if (expandedShown) {
                WindowManager.LayoutParams pTag = (WindowManager.LayoutParams) expandedView.getLayoutParams();
                if (isLandscape) {
                    int midXLandscape = (screenSize.x / 2) / 2;
                    pTag.x = midXLandscape + (midXLandscape / 2) - 65;
                } else {
                    pTag.x = screenSize.x - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 335, getResources().getDisplayMetrics());
                }
                pTag.y = overlayParams.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.isCompact ? 1 : 10, getResources().getDisplayMetrics());
                FoboApplication.instance.putIntPreference("OVERLAY_POSITION_Y", overlayParams.y); // simpan posisi
                windowManager.updateViewLayout(expandedView, pTag);
            }
        }
    }

    // Method untuk menampilkan N' Ins untuk sensor yang belum diinstal
    private void showMissingSensors(Bike b) {
        Map<Integer, String> sensorbda = b.getSensors();
        if (sensorbda != null) {
            // Tire 4
            if(!sensorbda.containsKey(4)){
                pressureText4.setText("N' Ins");
                pressureText4.setTextColor(Color.parseColor("#000000"));
                pressureText4.setVisibility(View.VISIBLE);
                batteryIcon4.setVisibility(View.INVISIBLE);
                temperatureText4.setVisibility(View.INVISIBLE);
                labelText4.setVisibility(View.INVISIBLE);
                alertIcon4.setVisibility(View.GONE);
                tireIcon4.setImageResource(R.drawable.ic_outline_square);
                tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent);
            }

            if(!sensorbda.containsKey(1)){
                pressureText1.setText("N' Ins");
                pressureText1.setTextColor(Color.parseColor("#000000"));
                pressureText1.setVisibility(View.VISIBLE);
                batteryIcon1.setVisibility(View.INVISIBLE);
                temperatureText1.setVisibility(View.INVISIBLE);
                labelText1.setVisibility(View.INVISIBLE);
                alertIcon1.setVisibility(View.GONE);
                tireIcon1.setImageResource(R.drawable.ic_outline_square);
                tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent);
            }

            if(!sensorbda.containsKey(2)){
                pressureText2.setText("N' Ins");
                pressureText2.setTextColor(Color.parseColor("#000000"));
                pressureText2.setVisibility(View.VISIBLE);
                batteryIcon2.setVisibility(View.INVISIBLE);
                temperatureText2.setVisibility(View.INVISIBLE);
                labelText2.setVisibility(View.INVISIBLE);
                alertIcon2.setVisibility(View.GONE);
                tireIcon2.setImageResource(R.drawable.ic_outline_square);
                tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent);
            }

            if(!sensorbda.containsKey(3)){
                pressureText3.setText("N' Ins");
                pressureText3.setTextColor(Color.parseColor("#000000"));
                pressureText3.setVisibility(View.VISIBLE);
                batteryIcon3.setVisibility(View.INVISIBLE);
                temperatureText3.setVisibility(View.INVISIBLE);
                labelText3.setVisibility(View.INVISIBLE);
                alertIcon3.setVisibility(View.GONE);
                tireIcon3.setImageResource(R.drawable.ic_outline_square);
                tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
            }
        }
    }

    /**
     * Swaps the panel between the compact and full layouts. The old view must be removed while
     * this reference still points at it, because afterwards only the new view is reachable.
     * expandedShown is not changed here, so a shown panel is re-added and a hidden one stays
     * detached. The width stays 150 dp. The height becomes 60 or 100 dp, for example 180 or 300 px
     * at density 3, and y is placed 1 or 10 dp above the indicator.
     */
    private void recreateExpandedView() {
        // Hapus expandedView lama dari WindowManager
        if (expandedShown) {
            windowManager.removeViewImmediate(expandedView);
        }

        // Inflate layout baru (compact atau full)
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        expandedView = inflater.inflate(
                isCompact ? R.layout.layout_overlay_detail_compact : R.layout.layout_overlay_detail,
                null
        );

        // Rebind view setelah inflate ulang
        bindExpandedViews();

        // Update ukuran expandedParams sesuai mode baru
        expandedParams.height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                isCompact ? 60 : 100,
                getResources().getDisplayMetrics()
        );
        expandedParams.y = overlayParams.y - (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                isCompact ? 1 : 10,
                getResources().getDisplayMetrics()
        );

        // Tambahkan kembali ke WindowManager kalau expandedView sedang tampil
        if (expandedShown) {
            windowManager.addView(expandedView, expandedParams);
        }
    }

    /**
     * Watchdog for the heartbeat. The previous timer is cancelled right away, and the new one is
     * created through a main-looper post so its callbacks run on the main thread. Each heartbeat
     * run replaces the timer every 3 s, so the 60 s countdown finishes only if no run has happened
     * for a full minute.
     */
    private void startRestartTimer() {
        if (restartTimer != null){
            restartTimer.cancel();
        }

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                restartTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Tidak ada aksi di sini
                    }

                    @Override
                    public void onFinish() {
                        Log.e("Bluetooth", "restart start scan continuous");
                        stopHeartbeat();
                        startHeartbeat();
                    }
                };
                restartTimer.start();
            }
        });
    }

    private class HeartbeatTask implements Runnable {
        @Override
        public void run() {
            Log.e("heartbeat", "heartbeat");
            startRestartTimer();
            findLatestBike();
            refreshDisplay();
            handler.postDelayed(this, 3000);
        }
    }

    /**
     * Both branches do the same thing: create the task if needed and post it to run immediately.
     * The handler is only null here if it was cleared elsewhere, since it is set when the object
     * is built. Calling this while a run is already queued would start a second loop, which is why
     * onFinish stops first.
     */
    private void startHeartbeat() {
        if (handler == null){
            handler = new Handler();
            if (heartbeatTask == null) {
                heartbeatTask = new HeartbeatTask();
            }
            handler.post(heartbeatTask);
        }else {
            if (heartbeatTask == null) {
                heartbeatTask = new HeartbeatTask();
            }
            handler.post(heartbeatTask);
        }
    }

    /**
     * Cancels whichever timer the static field holds; a timer cancelled by the last call is simply
     * cancelled again.
     */
    private void cancelRestartTimer() {
        if (restartTimer != null){
            restartTimer.cancel();
        }
    }

    /**
     * Removes queued runs of the task from the handler, ending the repost loop.
     */
    private void stopHeartbeat() {
        if (heartbeatTask != null) {
            handler.removeCallbacks(heartbeatTask);
        }
    }


    /**
     * Keeps the panel params beside the indicator during a drag, choosing the side by the sign of
     * the indicator's centre-based x. At density 3, x = -340 puts the panel at -340 + 375 = 35,
     * and x = 360 puts it at 360 - 375 = -15. The params are always updated, but the panel window
     * only when it is shown.
     */
    private void updateExpandedPosition(WindowManager.LayoutParams params, WindowManager.LayoutParams pTag) {
        if (params.x <= 0) {
            Log.e(logTag, "isLeft is true");
            pTag.x = params.x + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
        } else {
            Log.e(logTag, "isLeft is false");
            pTag.x = params.x - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
        }

        pTag.y = params.y - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.isCompact ? 1 : 10, getResources().getDisplayMetrics());

        if (expandedShown) {
            windowManager.updateViewLayout(expandedView, pTag);
        }
    }

    /**
     * Redraws the panel for currentBikeId, doing nothing when the id is empty or Bike.getInstance
     * returns null. The type layout is applied before the data pass because it may re-inflate the
     * panel and rebind the view fields, and the writes that follow must go to the new views.
     */
    public void refreshDisplay() {
        String bikeId = this.currentBikeId;
        Log.e(logTag,"display " + bikeId);
        if (bikeId != null && !bikeId.equals("")) {
            Bike b = Bike.getInstance(bikeId);
            if (b != null) {
                // Check if bike ID actually changed
                if (!displayedBikeId.equals(bikeId)) {
                    // Different bike, update layout
                    displayedBikeId = bikeId;
                    applyBikeTypeLayout(String.valueOf(b.getBikeType()));
                }

                // Always show installed sensors layout
                showInstalledSensors(b);

                // Update sensors with real data
                updateSensors(b);
            }
        }
    }


    /**
     * Find the latest bike from the registered list
     * This method iterates through all registered bikes, checks their sensors,
     * and identifies which bike has the most recent seen sensor
     */
    public void findLatestBike() {
        bikes = Bike.listby();

        // Iterate through each bike
        for (Object listedBike : bikes) {
            Bike bike = (Bike) listedBike;

            if (bike.getBikeId() != null) {
                Bike b = Bike.getInstance(bike.getBikeId());
                Map<Integer, String> sensorbda = b.getSensors();

                if (sensorbda != null) {
                    Log.e(logTag, "sensorbda isnt null");
                    Collection<String> sensorValues = sensorbda.values();

                    // Check each sensor from sensor map
                    for (String sensorId : sensorValues) {
                        Log.e(logTag, "Sensor: " + sensorId);
                        Sensor s = Sensor.getInstance(sensorId);

                        // If this sensor has a more recent timestamp, update the latest bike info
                        if (s.getLastSeenTimestamp() > lastSeenTimestamp) {
                            lastSeenTimestamp = s.getLastSeenTimestamp();
                            currentBikeId = s.getBikeId();
                        }
                    }

                }
            }
        }
    }

    /**
     * Toggle visibility of expanded view
     */
    public void toggleExpanded(WindowManager.LayoutParams pTag) {
        if (!expandedShown) {
            windowManager.addView(expandedView, pTag);
            expandedShown = true;
        } else {
            windowManager.removeViewImmediate(expandedView);
            expandedShown = false;
        }
    }

    /**
     * Update sensor data with real-time values
     *
     * @param bike The bike object containing sensor information
     */
    public void updateSensors(Bike bike) {
        Map<Integer, String> sensorbda = bike.getSensors();
        if (sensorbda != null) {
            Collection<String> sensorValues = sensorbda.values();

            for (String sensorId : sensorValues) {
                if (sensorId != null && !sensorId.equals("")) {
                    Log.e(logTag, "Sensor: " + sensorId);
                    Sensor s = Sensor.getInstance(sensorId);

                    if (s != null) {
                        // Update tire 1 (position 1)
                        if (s.getTirePosition() == 1) {
                            // Status 1 makes the slot's texts and battery icon visible, then sets
                            // each text and finally the alert styling.
                            if (s.getStatus() == 1) {
                                pressureText1.setVisibility(View.VISIBLE);
                                batteryIcon1.setVisibility(View.VISIBLE);
                                temperatureText1.setVisibility(View.VISIBLE);
                                labelText1.setVisibility(View.VISIBLE);

                                boolean isGrey = false;
                                // Timestamps are seconds since the epoch, hence the millisecond
                                // clock divided by 1000. Grey once more than 300 s have passed,
                                // as for tires 2 to 4.
                                long secondsSinceLastSeen = (new Date()).getTime() / 1000 - s.getLastSeenTimestamp();
                                // The boundary is strict: 300 s since last seen keeps the normal
                                // look, while 301 s or more, for example 400 s, turns the slot
                                // grey.
                                if (secondsSinceLastSeen > 300) {
                                    isGrey = true;
                                }

                                // Check pressure
                                if (s.getPressure() < 10) {
                                    pressureText1.setText(formatPressure(0));
                                } else {
                                    pressureText1.setText(formatPressure(s.getPressure()));
                                }

                                // Battery status
                                String prefixBattery = "ic_batt_";
                                if (isGrey) {
                                    prefixBattery = "ic_batt_grey_";
                                }

                                // The drawable name is the prefix plus the status text from
                                // Sensor.checkBatteryStatus, with a separate grey set for stale
                                // readings. getIdentifier returns 0 when no drawable has that
                                // name.
                                int batteryRes = getResources().getIdentifier(
                                        prefixBattery + Sensor.checkBatteryStatus(
                                                s.getBattery(),
                                                s.getTemperature(),
                                                Sensor.isMidgetSensor(s.getType())
                                        ),
                                        "drawable",
                                        getPackageName()
                                );
                                batteryIcon1.setImageResource(batteryRes);

                                // Temperature with unit
                                temperatureText1.setText(formatTemperature(s.getTemperature()));

                                // Label
                                labelText1.setText(
                                        Sensor.getLabelOld(
                                                Bike.convertTypeIntToString(bike.getBikeType()),
                                                s.getTirePosition(),
                                                false
                                        )
                                );

                                // Apply alert styling if needed
                                applyTireAlertStyle(bike, s, s.getTemperature(), isGrey);

                            } else if (s.getStatus() != 0 && s.getStatus() != 3) {
                                pressureText1.setText("N' Syn");
                                tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent);
                                pressureText1.setTextColor(Color.parseColor("#000000"));
                                pressureText1.setVisibility(View.VISIBLE);
                                batteryIcon1.setVisibility(View.INVISIBLE);
                                temperatureText1.setVisibility(View.INVISIBLE);
                                labelText1.setVisibility(View.INVISIBLE);
                                alertIcon1.setVisibility(View.INVISIBLE);
                                tireIcon1.setImageResource(R.drawable.ic_outline_square);

                            } else {
                                pressureText1.setText("DIS");
                                tireContainer1.setBackgroundResource(R.drawable.bg_oval_transparent);
                                pressureText1.setTextColor(Color.parseColor("#000000"));
                                pressureText1.setVisibility(View.VISIBLE);
                                batteryIcon1.setVisibility(View.INVISIBLE);
                                temperatureText1.setVisibility(View.INVISIBLE);
                                labelText1.setVisibility(View.INVISIBLE);
                                alertIcon1.setVisibility(View.INVISIBLE);
                                tireIcon1.setImageResource(R.drawable.ic_outline_square);
                            }
                        }
                        // Update tire 2 (position 2)
                        else if (s.getTirePosition() == 2) {
                            if (s.getStatus() == 1) {
                                pressureText2.setVisibility(View.VISIBLE);
                                batteryIcon2.setVisibility(View.VISIBLE);
                                temperatureText2.setVisibility(View.VISIBLE);
                                labelText2.setVisibility(View.VISIBLE);
                                boolean isGrey = false;
                                long secondsSinceLastSeen = (new Date()).getTime() / 1000 - s.getLastSeenTimestamp();
                                if (secondsSinceLastSeen > 300) {
                                    isGrey = true;
                                }

                                // Check pressure
                                if (s.getPressure() < 10) {
                                    pressureText2.setText(formatPressure(0));
                                } else {
                                    pressureText2.setText(formatPressure(s.getPressure()));
                                }

                                // Battery status
                                String prefixBattery = "ic_batt_";
                                if (isGrey) {
                                    prefixBattery = "ic_batt_grey_";
                                }

                                int batteryRes = getResources().getIdentifier(
                                        prefixBattery + Sensor.checkBatteryStatus(
                                                s.getBattery(),
                                                s.getTemperature(),
                                                Sensor.isMidgetSensor(s.getType())
                                        ),
                                        "drawable",
                                        getPackageName()
                                );
                                batteryIcon2.setImageResource(batteryRes);

                                // Temperature with unit
                                temperatureText2.setText(formatTemperature(s.getTemperature()));

                                // Label
                                labelText2.setText(
                                        Sensor.getLabelOld(
                                                Bike.convertTypeIntToString(bike.getBikeType()),
                                                s.getTirePosition(),
                                                false
                                        )
                                );

                                // Apply alert styling
                                applyTireAlertStyle(bike, s, s.getTemperature(), isGrey);

                            } else if (s.getStatus() != 0 && s.getStatus() != 3) {
                                pressureText2.setText("N' Syn");
                                tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent);
                                pressureText2.setTextColor(Color.parseColor("#000000"));
                                pressureText2.setVisibility(View.VISIBLE);
                                batteryIcon2.setVisibility(View.INVISIBLE);
                                temperatureText2.setVisibility(View.INVISIBLE);
                                labelText2.setVisibility(View.INVISIBLE);
                                alertIcon2.setVisibility(View.INVISIBLE);
                                tireIcon2.setImageResource(R.drawable.ic_outline_square);
                            } else {
                                pressureText2.setText("DIS");
                                tireContainer2.setBackgroundResource(R.drawable.bg_oval_transparent);
                                pressureText2.setTextColor(Color.parseColor("#000000"));
                                pressureText2.setVisibility(View.VISIBLE);
                                batteryIcon2.setVisibility(View.INVISIBLE);
                                temperatureText2.setVisibility(View.INVISIBLE);
                                labelText2.setVisibility(View.INVISIBLE);
                                alertIcon2.setVisibility(View.INVISIBLE);
                                tireIcon2.setImageResource(R.drawable.ic_outline_square);
                            }
                        }
                        // Update tire 3 (position 3)
                        else if (s.getTirePosition() == 3) {
                            if (s.getStatus() == 1) {
                                pressureText3.setVisibility(View.VISIBLE);
                                batteryIcon3.setVisibility(View.VISIBLE);
                                temperatureText3.setVisibility(View.VISIBLE);
                                labelText3.setVisibility(View.VISIBLE);
                                boolean isGrey = false;
                                long secondsSinceLastSeen = (new Date()).getTime() / 1000 - s.getLastSeenTimestamp();
                                if (secondsSinceLastSeen > 300) {
                                    isGrey = true;
                                }

                                // Check pressure
                                if (s.getPressure() < 10) {
                                    pressureText3.setText(formatPressure(0));
                                } else {
                                    pressureText3.setText(formatPressure(s.getPressure()));
                                }

                                // Battery status
                                String prefixBattery = "ic_batt_";
                                if (isGrey) {
                                    prefixBattery = "ic_batt_grey_";
                                }

                                int batteryRes = getResources().getIdentifier(
                                        prefixBattery + Sensor.checkBatteryStatus(
                                                s.getBattery(),
                                                s.getTemperature(),
                                                Sensor.isMidgetSensor(s.getType())
                                        ),
                                        "drawable",
                                        getPackageName()
                                );
                                batteryIcon3.setImageResource(batteryRes);

                                // Temperature with unit
                                temperatureText3.setText(formatTemperature(s.getTemperature()));

                                // Label
                                labelText3.setText(
                                        Sensor.getLabelOld(
                                                Bike.convertTypeIntToString(bike.getBikeType()),
                                                s.getTirePosition(),
                                                false
                                        )
                                );

                                // Apply alert styling
                                applyTireAlertStyle(bike, s, s.getTemperature(), isGrey);

                            } else if (s.getStatus() != 0 && s.getStatus() != 3) {
                                pressureText3.setText("N' Syn");
                                tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
                                pressureText3.setTextColor(Color.parseColor("#000000"));
                                pressureText3.setVisibility(View.VISIBLE);
                                batteryIcon3.setVisibility(View.INVISIBLE);
                                temperatureText3.setVisibility(View.INVISIBLE);
                                labelText3.setVisibility(View.INVISIBLE);
                                alertIcon3.setVisibility(View.INVISIBLE);
                                tireIcon3.setImageResource(R.drawable.ic_outline_square);
                            } else {
                                pressureText3.setText("DIS");
                                tireContainer3.setBackgroundResource(R.drawable.bg_oval_transparent);
                                pressureText3.setTextColor(Color.parseColor("#000000"));
                                pressureText3.setVisibility(View.VISIBLE);
                                batteryIcon3.setVisibility(View.INVISIBLE);
                                temperatureText3.setVisibility(View.INVISIBLE);
                                labelText3.setVisibility(View.INVISIBLE);
                                alertIcon3.setVisibility(View.INVISIBLE);
                                tireIcon3.setImageResource(R.drawable.ic_outline_square);
                            }
                        }
                        // Update tire 4 (position 4)
                        else if (s.getTirePosition() == 4) {
                            if (s.getStatus() == 1) {
                                pressureText4.setVisibility(View.VISIBLE);
                                batteryIcon4.setVisibility(View.VISIBLE);
                                temperatureText4.setVisibility(View.VISIBLE);
                                labelText4.setVisibility(View.VISIBLE);
                                boolean isGrey = false;
                                long secondsSinceLastSeen = (new Date()).getTime() / 1000 - s.getLastSeenTimestamp();
                                if (secondsSinceLastSeen > 300) {
                                    isGrey = true;
                                }

                                // Check pressure
                                if (s.getPressure() < 10) {
                                    pressureText4.setText(formatPressure(0));
                                } else {
                                    pressureText4.setText(formatPressure(s.getPressure()));
                                }

                                // Battery status
                                String prefixBattery = "ic_batt_";
                                if (isGrey) {
                                    prefixBattery = "ic_batt_grey_";
                                }

                                int batteryRes = getResources().getIdentifier(
                                        prefixBattery + Sensor.checkBatteryStatus(
                                                s.getBattery(),
                                                s.getTemperature(),
                                                Sensor.isMidgetSensor(s.getType())
                                        ),
                                        "drawable",
                                        getPackageName()
                                );
                                batteryIcon4.setImageResource(batteryRes);

                                // Temperature with unit
                                temperatureText4.setText(formatTemperature(s.getTemperature()));

                                // Label
                                labelText4.setText(
                                        Sensor.getLabelOld(
                                                Bike.convertTypeIntToString(bike.getBikeType()),
                                                s.getTirePosition(),
                                                false
                                        )
                                );

                                // Apply alert styling
                                applyTireAlertStyle(bike, s, s.getTemperature(), isGrey);

                            } else if (s.getStatus() != 0 && s.getStatus() != 3) {
                                pressureText4.setText("N' Syn");
                                tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent);
                                pressureText4.setTextColor(Color.parseColor("#000000"));
                                pressureText4.setVisibility(View.VISIBLE);
                                batteryIcon4.setVisibility(View.INVISIBLE);
                                temperatureText4.setVisibility(View.INVISIBLE);
                                labelText4.setVisibility(View.INVISIBLE);
                                alertIcon4.setVisibility(View.INVISIBLE);
                                tireIcon4.setImageResource(R.drawable.ic_outline_square);
                            } else {
                                pressureText4.setText("DIS");
                                tireContainer4.setBackgroundResource(R.drawable.bg_oval_transparent);
                                pressureText4.setTextColor(Color.parseColor("#000000"));
                                pressureText4.setVisibility(View.VISIBLE);
                                batteryIcon4.setVisibility(View.INVISIBLE);
                                temperatureText4.setVisibility(View.INVISIBLE);
                                labelText4.setVisibility(View.INVISIBLE);
                                alertIcon4.setVisibility(View.INVISIBLE);
                                tireIcon4.setImageResource(R.drawable.ic_outline_square);
                            }
                        }
                    }
                }
            }
        }

        // Always show missing sensors with "N' Ins" for sensors not installed
        showMissingSensors(bike);
    }

    @Override
    public void onDestroy() {
        // The heartbeat and watchdog are stopped before the windows are removed, so no queued run
        // or timer restart touches detached views. The timer field is static, so this cancel also
        // covers a timer created by an earlier run.
        stopHeartbeat();
        cancelRestartTimer();
        super.onDestroy();
        if (overlayView != null) {
            // The panel is removed only when the flag says it is attached, matching the add and
            // remove rule kept by toggleExpanded.
            windowManager.removeView(overlayView);
            if (expandedShown) {
                windowManager.removeView(expandedView);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Check if orientation has changed
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }

        // Update screen size
        updateScreenSize();
        // Re-position overlay and expanded view according to the new orientation
        repositionViews();
    }
}
