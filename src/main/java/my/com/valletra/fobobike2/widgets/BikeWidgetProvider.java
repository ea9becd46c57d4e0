package my.com.valletra.fobobike2.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.services.FoboService;

import app.document.UnitHelper;
import app.document.CacheMemoryHelper;
import app.document.GaugePressureHelper;

/**
 * Implementation of App Widget functionality.
 */
public class BikeWidgetProvider extends AppWidgetProvider {

    /**
     * Tag used by every Log.e call in this class.
     */
    private static String logTag = "WidgetProvider";

    /**
     * Views currently being built; each updateWidgetInstance call replaces them with a fresh
     * object, and every static helper reads them, so a helper called before any update sees null
     * (only resetWidgetUi and refreshWidget check for that).
     */
    private static RemoteViews remoteViews;
    /**
     * Created lazily by startRefresh and nulled by stopRefresh; it is non-null whenever
     * refreshRunnable is, since both are set in the same branch.
     */
    private static Handler refreshHandler;
    /**
     * Delay in milliseconds between self-addressed update broadcasts; at 3000 the widget is
     * rebuilt about twenty times a minute while a bike id is stored.
     */
    private static int refreshIntervalMs = 3000;
    /**
     * The single pending loop task; the null check in startRefresh keeps repeated updates from
     * stacking several loops, and stopRefresh clears it so a later start builds a new one.
     */
    private static Runnable refreshRunnable;
    /**
     * Context stored by onUpdate and updateWidgetInstance; the loop sends its broadcast through it
     * and resetWidgetUi reads message strings from it, so both need an update to have run first.
     */
    private static Context appContext;
    /**
     * Id of the last widget instance updated; the loop's broadcast and refreshWidget both target
     * only this id, so with several placed widgets the last one handled by onUpdate is the one
     * kept current.
     */
    public static int appWidgetId;
    /**
     * Unit label rewritten by updateSensorView for each drawn sensor from the TEMP_UNIT
     * preference.
     */
    private static String temperatureUnitLabel;
    /**
     * Copy of the PRESSURE_UNIT preference, reread by populateBikeViews; it starts as kpa, the
     * same default that read uses.
     */
    private static String pressureUnit = "kpa";

    // bike names
    private static HashMap bikeTypeNames = new HashMap() {{
        // Double-brace initializer: an anonymous HashMap subclass fills this table from bike type
        // codes to name keys. Int keys are autoboxed to Integer, so a get with an int type
        // matches, and a type not listed here, such as 0 or 20, yields null.
        put( 1,  "fobo_1");
        put( 2,  "fobo_2");
        put( 3,  "fobo_3");
        put( 4,  "fobo_4");
        put( 18, "fobo_5");
        put( 10, "fobo_6");
        put( 5,  "fobo_7");
        put( 6,  "fobo_8");
        put( 7,  "fobo_9");
        put( 8,  "fobo_10");
        put( 9,  "fobo_11");
        put( 11, "fobo_12");
        put( 19, "fobo_13");
        put( 12, "aeon_1");
        put( 13, "aeon_2");
        put( 14, "aeon_3");
        put( 15, "aeon_4");
        put( 16, "aeon_5");
        put( 17, "aeon_6");
    }};

    /**
     * Left empty; the refresh loop is started from updateWidgetInstance rather than when the first
     * instance is placed.
     */
    @Override
    public void onEnabled(Context context) {
    }

    /**
     * Left empty; the loop is stopped from onDeleted and stopRefresh instead.
     */
    @Override
    public void onDisabled(Context context) {
    }


    /**
     * Turns a last-seen time in epoch seconds into a localized relative phrase by dividing the
     * elapsed seconds down through minutes, hours, days, weeks and months and formatting the
     * largest unit that is nonzero. For 3 days (259200 s) it gets 4320 minutes, 72 hours, 3 days
     * and 0 weeks, so the days string is used with 3.
     */
    public static String formatTimeAgo(long timestamp_secs)
    {
        // Integer division truncates toward zero, so anything under 60 s, and any timestamp ahead
        // of the clock, gives zero or fewer minutes and falls to the seconds branch.
        long mins = ((new Date()).getTime() / 1000 - timestamp_secs) / 60;

        long time_sec = ((new Date()).getTime() / 1000 - timestamp_secs);
        if (mins > 0)
        {
            long hours = mins / 60;
            if (hours > 0)
            {
                long days = hours / 24;
                if (days > 0)
                {
                    long weeks = days / 7;
                    if (weeks > 0)
                    {
                        // Months are counted as four weeks: 28 to 34 days give 4 weeks and so 1
                        // month, while 3 weeks (21 days) gives 0 months and reads as weeks.
                        long months = weeks / 4;
                        if (months > 0)
                        {
                            return String.format(FoboApplication.instance.getString(R.string.bike_sensor_month_ago), String.valueOf(months));
                        }
                        else
                        {
                            return String.format(FoboApplication.instance.getString(R.string.bike_sensor_week_ago), String.valueOf(weeks));
                        }
                    }
                    else
                    {
                        return String.format(FoboApplication.instance.getString(R.string.bike_sensor_days_ago), String.valueOf(days));
                    }
                }
                else
                {
                    return String.format(FoboApplication.instance.getString(R.string.bike_sensor_hr_ago), String.valueOf(hours));
                }
            }
            else
            {
                return String.format(FoboApplication.instance.getString(R.string.bike_sensor_min_ago), String.valueOf(mins));
            }
        }
        else
        {
            // An elapsed time of 4 s or less, including negative values when the timestamp is in
            // the future, shows the just-now string; 5 to 59 s show the seconds count.
            if (time_sec <= 4 )
            {
                return FoboApplication.instance.getString(R.string.bike_sensor_just_now);
            }
            return String.format(FoboApplication.instance.getString(R.string.bike_sensor_secs), String.valueOf(time_sec));
        }
    }

    /**
     * Lays out the tire slots for the bike's type before any sensor is drawn. Each case picks
     * which of the four slot layouts (front, rear, center, rear right) are visible, hides every
     * detail overlay, writes the no-data text into the visible slots and gives them the inactive
     * circle; populateBikeViews then lets updateSensorView overwrite the slots that have sensors.
     * Layouts hidden with INVISIBLE keep their space, so the visible circles stay where the layout
     * placed them.
     */
    private static void initWidgetUi(Bike bike, Context context) {

        // Null when the type is not in the table.
        String bikeImage = (String)bikeTypeNames.get(bike.getBikeType());
        bike.getPressureSettings();

        Log.e(logTag, "initWidgetUi: ");
        switch (bike.getBikeType()) {
            // Types 1, 2 and 12 to 16 show two slots, center and rear right, both reading no data.
            case 1: // fobo bike 1
            case 2: // fobo bike 2
            case 12: // aeon bike 1
            case 13: // aeon bike 2
            case 14: // aeon bike 3
            case 15: // aeon bike 4
            case 16: // aeon bike 5
                Log.e(logTag, "initWidgetUi: " + bike.getBikeType());
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Type 3 shows front, rear and center; rear right stays hidden.
            case 3: // fobo bike 3
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.INVISIBLE);
                remoteViews.setTextViewText(R.id.front_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.rear_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Types 17 and 4 show front, center and rear right; the rear slot stays hidden.
            case 17: // aeon bike 6
            case 4: // fobo bike 4
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.front_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Type 5 uses the same three-slot arrangement as types 3 and 18: front, rear and
            // center.
            case 5:
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.INVISIBLE);
                remoteViews.setTextViewText(R.id.front_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.rear_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Type 6 shows center, rear and rear right, hiding the front slot.
            case 6:
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.rear_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Type 7 shows all four slots, as do types 9 and 10 and any type not listed.
            case 7:
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.front_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.rear_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Type 8 shows only center and rear.
            case 8:
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.INVISIBLE);
                remoteViews.setTextViewText(R.id.rear_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Type 9 shows all four slots, with the same steps as type 7.
            case 9:
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.front_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.rear_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);

                break;
            // Type 10 shows all four slots, with the same steps as type 7.
            case 10:
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.front_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.rear_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Type 11 shows the center slot alone.
            case 11:
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.INVISIBLE);
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Type 18 shows front, rear and center, the same as type 3.
            case 18:
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.INVISIBLE);
                remoteViews.setTextViewText(R.id.front_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.rear_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Type 19 shows the center slot alone, the same as type 11.
            case 19:
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.INVISIBLE);
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
            // Any unlisted type code gets all four slots; populateBikeViews never calls this with
            // type 0.
            default:
                remoteViews.setViewVisibility(R.id.center_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_layout, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.front_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.rear_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_no_data));
                remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                break;
        }

        // Runs after the switch, so the picture is set whichever slot case was taken.
        updateBikeImage(bike.getBikeType(), bikeImage);
    }

    /**
     * Blanks the shared views without pushing them: it clears the name, sets all four circles
     * inactive, hides the detail overlays and writes dashes into all four slots, and the two flags
     * choose an extra message. It does nothing if no update has built views yet. The changes reach
     * the screen only when the views are next pushed, as at the end of updateWidgetInstance or in
     * refreshWidget.
     */
    public static void resetWidgetUi() {
        if (remoteViews != null) {
            remoteViews.setTextViewText(R.id.bike_name, "");
            remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
            remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
            remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
            remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);

            // The not-selected flag is checked first and wins over the release flag; it is only
            // read here, so its message returns on every reset until the flag is removed, as
            // onDeleted does.
            if (FoboApplication.instance.getBooleanPreference("WIDGET_NOT_SELECTED_BIKE", false)) {
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);

                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);

                remoteViews.setTextViewText(R.id.front_wheel_arc, "--");
                remoteViews.setTextViewText(R.id.rear_wheel_arc, "--");
                remoteViews.setTextViewText(R.id.center_wheel_arc, "--");
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, "--");

                remoteViews.setViewVisibility(R.id.bike_empty_msg, View.VISIBLE);
                // The string is read through appContext, so this branch needs an update to have
                // stored a context.
                remoteViews.setTextViewText(R.id.bike_empty_msg, appContext.getString(R.string.bike_not_selected));
            } else if (FoboApplication.instance.getBooleanPreference("WIDGET_BIKE_RELEASE", false)) {
                // The release flag is consumed here, so the released message shows once; a second
                // reset in the same pass, as stopRefresh does right after startRefresh's reset,
                // takes the plain branch, which leaves the message view as this branch set it.
                FoboApplication.instance.removePreference("WIDGET_BIKE_RELEASE");

                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);

                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);

                remoteViews.setTextViewText(R.id.front_wheel_arc, "--");
                remoteViews.setTextViewText(R.id.rear_wheel_arc, "--");
                remoteViews.setTextViewText(R.id.center_wheel_arc, "--");
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, "--");

                remoteViews.setViewVisibility(R.id.bike_empty_msg, View.VISIBLE);
                remoteViews.setTextViewText(R.id.bike_empty_msg, appContext.getString(R.string.bike_released));
            } else {
                // With neither flag set only the dashes are written; bike_empty_msg is not
                // touched, so whatever an earlier branch set on these same views stays.
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.INVISIBLE);

                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);

                remoteViews.setTextViewText(R.id.front_wheel_arc, "--");
                remoteViews.setTextViewText(R.id.rear_wheel_arc, "--");
                remoteViews.setTextViewText(R.id.center_wheel_arc, "--");
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, "--");
            }
        }
    }

    /**
     * Fills one tire slot from one sensor. The tire position is mapped for the bike type to slot 1
     * front, 2 rear, 3 center or 4 rear right; any other result draws nothing. The remoteViews
     * parameter shadows the static field, and populateBikeViews passes the same object the field
     * holds. isActive picks red alert styling and isStale picks grey; the pressure, temperature,
     * unit label, last-seen text and battery icon go into the slot's detail overlay.
     */
    private static void updateSensorView(Context context, Bike bike, Sensor sensor, boolean isActive, boolean isStale, RemoteViews remoteViews) {
        int widgetIndex = Bike.convertPositionByType(bike.getBikeType(), sensor.getTirePosition(), false);
        Log.e(logTag, "sensorInfo: widget @ " + sensor.getTirePosition() + " -> " + widgetIndex);

        // The four branches below repeat the same steps, each on its own view ids, so a change to
        // one has to be made in all four.
        if(widgetIndex==1)
        {
            // A status other than 1 shows the disconnected text in the plain slot instead of
            // readings.
            if (sensor.getStatus() == 1){
                // Pressure values of 1023 and above, 2047 included, show ERR; only readings below
                // 1023 reach the detail overlay.
                if(sensor.getPressure() != 2047 && sensor.getPressure() < 1023){
                    // The overlay and the plain text swap: overlay visible, plain view GONE, so
                    // only one of them shows in the slot.
                    remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.front_wheel_arc, View.GONE);
                    // Alerting sensors get red pressure text; the circle is the red alert one when
                    // fresh and the grey alert one when stale.
                    if(isActive){
                        remoteViews.setTextColor(R.id.front_wheel_arc_clear_msg, context.getResources().getColor(R.color.colorMainRed));

                        if(isStale){
                            remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_alert_grey);
                        }else{
                            remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_alert_red);
                        }
                    }else{
                        // Non-alerting sensors get grey text and circle when stale, black when
                        // fresh.
                        if(isStale){
                            remoteViews.setTextColor(R.id.front_wheel_arc_clear_msg, context.getResources().getColor(R.color.text_scan_beacon_color));
                            remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_active_grey);
                        }else{
                            remoteViews.setTextColor(R.id.front_wheel_arc_clear_msg, context.getResources().getColor(R.color.colorMainBlack));
                            remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_active_black);
                        }
                    }

                    // The temperature is passed in its string form and converted for display by
                    // UnitHelper; the label is chosen separately from TEMP_UNIT, where any value
                    // other than celsius gives the Fahrenheit label.
                    String temperature = String.valueOf(sensor.getTemperature());
                    String temperaturePrint = UnitHelper.convertTemperature(temperature);
                    if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                        temperatureUnitLabel = context.getString(R.string.temperature_unit_celsius);
                    } else {
                        temperatureUnitLabel = context.getString(R.string.temperature_unit_fahrenheit);
                    }
                    // The gauge value is rounded up to a whole number and added before formatting:
                    // a reading of 230 with a gauge value of 12.3 formats 243. A reading under 10,
                    // such as 5, is treated as zero and formats only the rounded gauge value, 13.
                    double mbars = GaugePressureHelper.getGaugePressure();
                    String pressurePrint;
                    if (sensor.getPressure() < 10) {
                        pressurePrint = UnitHelper.formatPressure((int)Math.ceil(mbars));
                    } else {
                        pressurePrint = UnitHelper.formatPressure(sensor.getPressure() + (int) Math.ceil(mbars));
                    }
                    remoteViews.setTextViewText(R.id.front_wheel_arc_clear_msg, pressurePrint);
                    remoteViews.setTextViewText(R.id.front_wheel_arc_clear_temp_msg, temperaturePrint);
                    remoteViews.setTextViewText(R.id.front_wheel_arc_clear_temp_label, temperatureUnitLabel);

                    // Last-seen seconds go through formatTimeAgo, so the text follows the same
                    // unit steps.
                    remoteViews.setTextViewText(R.id.front_wheel_arc_clear_last_seen, formatTimeAgo(sensor.getLastSeenTimestamp()));
                    // The battery drawable is found by name, from a grey or normal prefix chosen
                    // by staleness plus the status from checkBatteryStatus, and resolved to an id
                    // through getResourceId.
                    int battImage = FoboApplication.getResourceId((isStale ? "ic_batt_grey_" : "ic_batt_") + Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), Sensor.isMidgetSensor(sensor.getType())), "drawable");
                    remoteViews.setImageViewResource(R.id.front_wheel_arc_clear_battery, battImage);

                }else{
                    // Out-of-range pressure: the plain view shows ERR over the inactive circle.
                    remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.GONE);
                    remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.front_wheel_arc, "ERR");
                    remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                }
            }else{
                // Not connected: the plain view shows the disconnected string over the inactive
                // circle.
                remoteViews.setViewVisibility(R.id.front_wheel_arc_clear, View.GONE);
                remoteViews.setViewVisibility(R.id.front_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.front_wheel_arc, context.getString(R.string.pressure_disconnected));
                remoteViews.setInt(R.id.front_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
            }

        }else if(widgetIndex==2){
            // Rear slot: the same checks and styling as the front slot, on the rear view ids.
            if (sensor.getStatus() == 1){
                if(sensor.getPressure() != 2047 && sensor.getPressure() < 1023){
                    remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.GONE);
                    if(isActive){
                        remoteViews.setTextColor(R.id.rear_wheel_arc_clear_msg, context.getResources().getColor(R.color.colorMainRed));
                        if(isStale){
                            remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_alert_grey);
                        }else{
                            remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_alert_red);
                        }
                    }else{
                        if(isStale){
                            remoteViews.setTextColor(R.id.rear_wheel_arc_clear_msg, context.getResources().getColor(R.color.text_scan_beacon_color));
                            remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_active_grey);
                        }else{
                            remoteViews.setTextColor(R.id.rear_wheel_arc_clear_msg, context.getResources().getColor(R.color.colorMainBlack));
                            remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_active_black);
                        }
                    }

                    String temperature = String.valueOf(sensor.getTemperature());
                    String temperaturePrint = UnitHelper.convertTemperature(temperature);
                    if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                        temperatureUnitLabel = context.getString(R.string.temperature_unit_celsius);
                    } else {
                        temperatureUnitLabel = context.getString(R.string.temperature_unit_fahrenheit);
                    }
                    double mbars = GaugePressureHelper.getGaugePressure();
                    String pressurePrint;
                    if (sensor.getPressure() < 10) {
                        pressurePrint = UnitHelper.formatPressure((int)Math.ceil(mbars));
                    } else {
                        pressurePrint = UnitHelper.formatPressure(sensor.getPressure() + (int) Math.ceil(mbars));
                    }
                    remoteViews.setTextViewText(R.id.rear_wheel_arc_clear_msg, pressurePrint);
                    remoteViews.setTextViewText(R.id.rear_wheel_arc_clear_temp_msg, temperaturePrint);
                    remoteViews.setTextViewText(R.id.rear_wheel_arc_clear_temp_label, temperatureUnitLabel);

                    remoteViews.setTextViewText(R.id.rear_wheel_arc_clear_last_seen, formatTimeAgo(sensor.getLastSeenTimestamp()));
                    int battImage = FoboApplication.getResourceId((isStale ? "ic_batt_grey_" : "ic_batt_") + Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), Sensor.isMidgetSensor(sensor.getType())), "drawable");
                    remoteViews.setImageViewResource(R.id.rear_wheel_arc_clear_battery, battImage);
                }else{
                    remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.GONE);
                    remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.rear_wheel_arc, "ERR");
                    remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                }
            }else{
                remoteViews.setViewVisibility(R.id.rear_wheel_arc_clear, View.GONE);
                remoteViews.setViewVisibility(R.id.rear_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.rear_wheel_arc, context.getString(R.string.pressure_disconnected));
                remoteViews.setInt(R.id.rear_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
            }

        }else if(widgetIndex==3){
            // Center slot: the same steps, except that it also makes its battery icon visible
            // before setting the image.
            if (sensor.getStatus() == 1){
                if(sensor.getPressure() != 2047 && sensor.getPressure() < 1023){
                    remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.center_wheel_arc, View.GONE);
                    if(isActive){
                        remoteViews.setTextColor(R.id.center_wheel_arc_clear_msg, context.getResources().getColor(R.color.colorMainRed));
                        if(isStale){
                            remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_alert_grey);
                        }else{
                            remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_alert_red);
                        }
                    }else{
                        if(isStale){
                            remoteViews.setTextColor(R.id.center_wheel_arc_clear_msg, context.getResources().getColor(R.color.text_scan_beacon_color));
                            remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_active_grey);
                        }else{
                            remoteViews.setTextColor(R.id.center_wheel_arc_clear_msg, context.getResources().getColor(R.color.colorMainBlack));
                            remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_active_black);
                        }
                    }

                    String temperature = String.valueOf(sensor.getTemperature());
                    String temperaturePrint = UnitHelper.convertTemperature(temperature);
                    if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                        temperatureUnitLabel = context.getString(R.string.temperature_unit_celsius);
                    } else {
                        temperatureUnitLabel = context.getString(R.string.temperature_unit_fahrenheit);
                    }
                    double mbars = GaugePressureHelper.getGaugePressure();
                    String pressurePrint;
                    if (sensor.getPressure() < 10) {
                        pressurePrint = UnitHelper.formatPressure((int)Math.ceil(mbars));
                    } else {
                        pressurePrint = UnitHelper.formatPressure(sensor.getPressure() + (int) Math.ceil(mbars));
                    }
                    remoteViews.setTextViewText(R.id.center_wheel_arc_clear_msg, pressurePrint);
                    remoteViews.setTextViewText(R.id.center_wheel_arc_clear_temp_msg, temperaturePrint);
                    remoteViews.setTextViewText(R.id.center_wheel_arc_clear_temp_label, temperatureUnitLabel);

                    remoteViews.setTextViewText(R.id.center_wheel_arc_clear_last_seen, formatTimeAgo(sensor.getLastSeenTimestamp()));
                    remoteViews.setViewVisibility(R.id.center_wheel_arc_clear_battery, View.VISIBLE);

                    int battImage = FoboApplication.getResourceId((isStale ? "ic_batt_grey_" : "ic_batt_") + Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), Sensor.isMidgetSensor(sensor.getType())), "drawable");
                    remoteViews.setImageViewResource(R.id.center_wheel_arc_clear_battery, battImage);

                }else{
                    remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.GONE);
                    remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.center_wheel_arc, "ERR");
                    remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                }
            }else{
                remoteViews.setViewVisibility(R.id.center_wheel_arc_clear, View.GONE);
                remoteViews.setViewVisibility(R.id.center_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.center_wheel_arc, context.getString(R.string.pressure_disconnected));
                remoteViews.setInt(R.id.center_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
            }


        }else if (widgetIndex == 4) {
            // Rear right slot: the same steps as the center slot, including making the battery
            // icon visible.
            if (sensor.getStatus() == 1) {
                if(sensor.getPressure() != 2047 && sensor.getPressure() < 1023){
                    remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.GONE);
                    if (isActive) {
                        remoteViews.setTextColor(R.id.rear_right_wheel_arc_clear_msg, context.getResources().getColor(R.color.colorMainRed));
                        if (isStale) {
                            remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_alert_grey);
                        } else {
                            remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_alert_red);
                        }
                    } else {
                        if (isStale) {
                            remoteViews.setTextColor(R.id.rear_right_wheel_arc_clear_msg, context.getResources().getColor(R.color.text_scan_beacon_color));
                            remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_active_grey);
                        } else {
                            remoteViews.setTextColor(R.id.rear_right_wheel_arc_clear_msg, context.getResources().getColor(R.color.colorMainBlack));
                            remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_active_black);
                        }
                    }

                    String temperature = String.valueOf(sensor.getTemperature());
                    String temperaturePrint = UnitHelper.convertTemperature(temperature);
                    if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                        temperatureUnitLabel = context.getString(R.string.temperature_unit_celsius);
                    } else {
                        temperatureUnitLabel = context.getString(R.string.temperature_unit_fahrenheit);
                    }
                    double mbars = GaugePressureHelper.getGaugePressure();
                    String pressurePrint;
                    if (sensor.getPressure() < 10) {
                        pressurePrint = UnitHelper.formatPressure((int)Math.ceil(mbars));
                    } else {
                        pressurePrint = UnitHelper.formatPressure(sensor.getPressure() + (int) Math.ceil(mbars));
                    }
                    remoteViews.setTextViewText(R.id.rear_right_wheel_arc_clear_msg, pressurePrint);
                    remoteViews.setTextViewText(R.id.rear_right_wheel_arc_clear_temp_msg, temperaturePrint);
                    remoteViews.setTextViewText(R.id.rear_right_wheel_arc_clear_temp_label, temperatureUnitLabel);

                    remoteViews.setTextViewText(R.id.rear_right_wheel_arc_clear_last_seen, formatTimeAgo(sensor.getLastSeenTimestamp()));
                    remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear_battery, View.VISIBLE);

                    int battImage = FoboApplication.getResourceId((isStale ? "ic_batt_grey_" : "ic_batt_") + Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), Sensor.isMidgetSensor(sensor.getType())), "drawable");
                    remoteViews.setImageViewResource(R.id.rear_right_wheel_arc_clear_battery, battImage);

                }else{
                    remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.GONE);
                    remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.rear_right_wheel_arc, "ERR");
                    remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
                }
            } else {
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc_clear, View.GONE);
                remoteViews.setViewVisibility(R.id.rear_right_wheel_arc, View.VISIBLE);
                remoteViews.setTextViewText(R.id.rear_right_wheel_arc, context.getString(R.string.pressure_disconnected));
                remoteViews.setInt(R.id.rear_right_wheel_arc_layout, "setBackgroundResource", R.drawable.ic_widget_circle_inactive);
            }
        }
    }

    /**
     * Types 1, 2, 11 and 19 draw their picture in the arc image view and hide the plain one, and
     * every other type does the reverse. The drawable is found by the name bike_type_ followed by
     * the type number, so type 7 needs a drawable named bike_type_7.
     */
    private static void updateBikeImage(int bikeType, String bike) {
        if(bikeType == 2 || bikeType == 1 || bikeType == 11 || bikeType == 19)
        {
            remoteViews.setInt(R.id.bike_type_vector_arc, "setImageResource", FoboApplication.getResourceId("bike_type_" + bikeType, "drawable"));
            remoteViews.setViewVisibility(R.id.bike_type_vector_arc, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.bike_type_vector, View.INVISIBLE);
        }else{
            remoteViews.setInt(R.id.bike_type_vector, "setImageResource", FoboApplication.getResourceId("bike_type_" + bikeType, "drawable"));
            remoteViews.setViewVisibility(R.id.bike_type_vector, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.bike_type_vector_arc, View.INVISIBLE);
        }
    }

    /**
     * Same type split as updateBikeImage, for the name text: those four types use the arc label
     * and the rest the plain label, and the label not used is hidden.
     */
    private static void updateBikeName(int bikeType, String bike) {
        if(bikeType == 2 || bikeType == 1 || bikeType == 11 || bikeType == 19)
        {
            remoteViews.setTextViewText(R.id.bike_name_arc, bike);
            remoteViews.setViewVisibility(R.id.bike_name_arc, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.bike_name, View.INVISIBLE);
        }else{
            remoteViews.setTextViewText(R.id.bike_name, bike);
            remoteViews.setViewVisibility(R.id.bike_name, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.bike_name_arc, View.INVISIBLE);
        }
    }

    /**
     * Pushes the shared views to the stored widget id. Before that it shows the refresh button
     * when the caller reports the service stopped, or, when the caller says it is not, when
     * FoboService is found not running. The button is only shown here, never hidden;
     * populateBikeViews hides it. A null manager is replaced by the application's instance, and
     * any exception is printed and swallowed, so callers never see a failure.
     */
    public static void refreshWidget(boolean isServiceStopped, AppWidgetManager appWidgetManager) {

        try{
            if (remoteViews!=null){
                if(!isServiceStopped){
                    if (!FoboService.isServiceRunning(FoboService.class.getName())) {
                        remoteViews.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                        Log.e(logTag, "setInactiveWidget: true");
                    }
                }else{
                    remoteViews.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                    Log.e(logTag, "setInactiveWidget: true");
                }
            }
            if(appWidgetManager==null){
                appWidgetManager = AppWidgetManager.getInstance(FoboApplication.instance.getApplicationContext());
            }
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Decides from preferences whether the refresh loop should run. A pending release clears the
     * stored bike id, resets and stops; a stored id starts the loop if none is running; no id
     * resets and stops. It runs on every updateWidgetInstance with a stored id, so it has to do
     * nothing when the loop already exists.
     */
    public static void startRefresh() {
        String bikeId = FoboApplication.instance.getStringPreference("WIDGET_BIKE_ID", "");
        if (FoboApplication.instance.getBooleanPreference("WIDGET_BIKE_RELEASE", false)) {
            // The release flag is not removed here; resetWidgetUi consumes it on the next line
            // unless the not-selected flag is also set.
            if (!bikeId.equals("")) {
                FoboApplication.instance.removePreference("WIDGET_BIKE_ID");
            }
            resetWidgetUi();
            stopRefresh();
        } else if (!bikeId.equals("")) {
            // The no-argument Handler binds to the Looper of the thread that creates it; from the
            // provider's broadcast callbacks that is the main thread, so the loop runs there.
            if (refreshHandler == null) {
                refreshHandler = new Handler();
            }
            // Only one task is created; later calls while the loop runs leave it alone, which
            // keeps the self-triggered updates from multiplying.
            if(refreshRunnable == null){
                // Periodically broadcasts a widget update to itself
                refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Keeps the field pointing at the task that is actually scheduled, so
                        // stopRefresh removes the right callback.
                        refreshRunnable = this;
                        // An explicit intent to this provider, carrying the standard update action
                        // plus the private widgetupdateprovider extra that onReceive intercepts.
                        // The id array is rebuilt from appWidgetId on each run, so it follows the
                        // latest widget handled.
                        Intent intent = new Intent(appContext, BikeWidgetProvider.class);
                        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        int[] ids = {appWidgetId};
                        intent.putExtra("widgetupdateprovider", ids);
                        appContext.sendBroadcast(intent);
                        // Reschedules itself; the chain ends only when stopRefresh removes the
                        // pending callback.
                        refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
                    }
                };
                // The first run is posted without delay, so a broadcast follows almost at once;
                // the update it causes calls startRefresh again, which does nothing now that the
                // task exists.
                refreshHandler.post(refreshRunnable);
            }
        } else {
            resetWidgetUi();
            stopRefresh();
        }
    }

    /**
     * Acts only while a task exists: it blanks the views, removes the pending task and nulls both
     * task and handler, so the next startRefresh builds fresh ones. With no task it does nothing,
     * not even the reset.
     */
    public static void stopRefresh() {
        if( refreshRunnable != null){
            resetWidgetUi();
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
            refreshHandler = null;
        }
    }

    /**
     * Forgets the bike the widget shows and stops the refresh loop, so the next redraw shows no
     * bike.
     */
    public static void clearWidgetBike() {
        // With the id removed, a later populateBikeViews finds it empty and takes its reset path,
        // and updateWidgetInstance skips its bike block.
        FoboApplication.instance.removePreference("WIDGET_BIKE_ID");
        stopRefresh();
    }

    /**
     * Sends every placed instance of this widget an update broadcast, so each is redrawn from the
     * stored selection.
     */
    public static void refreshWidgets() {
        Context context = FoboApplication.instance.getApplicationContext();
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, BikeWidgetProvider.class);
        // The standard ids extra is used rather than the private one, so onReceive passes the
        // intent to the base class, which dispatches ACTION_APPWIDGET_UPDATE to onUpdate with
        // these ids.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, BikeWidgetProvider.class)));
        context.sendBroadcast(intent);
    }

    /**
     * Rebuilds one widget from scratch. New views from the bike_widget layout replace the shared
     * ones, and the id and context are stored for the static helpers, so this has to run before
     * any of them. With a stored bike id it starts the loop, then either blanks the views, when
     * the service runs but its bike list lacks the id, or fills them from the Bike. The tap target
     * is attached and the views are pushed even when no bike is stored.
     */
    public static void updateWidgetInstance(
            Context context, AppWidgetManager appWidgetManager,
            int widgetId
    ) {
        // Construct the RemoteViews object
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bike_widget);
        // Stored before any helper runs: initWidgetUi, resetWidgetUi and the name and image
        // helpers write through the static field, not through views, and this assignment makes
        // them the same object.
        remoteViews = views;
        appWidgetId = widgetId;
        appContext = context;

        String bikeId = FoboApplication.instance.getStringPreference("WIDGET_BIKE_ID", "");
        if(!bikeId.isEmpty()) {
            Log.e(logTag, "bikeId not empty");
            // startRefresh runs before the bike checks; if it finds a pending release it removes
            // the id, and populateBikeViews, which rereads the preference, then takes its reset
            // path even though the local bikeId here is still set.
            startRefresh();
            // While the service runs, an id absent from Bike.getBikeList blanks the widget instead
            // of loading the Bike.
            if(FoboService.isServiceRunning(FoboService.class.getName()) && !Bike.getBikeList().containsKey(bikeId)){
                resetWidgetUi();
            }else{
                Bike bike = Bike.getInstance(bikeId);
                // A bike is drawn only with a non-empty id and a non-null name; otherwise the
                // stored id is removed, so later updates skip this whole block.
                if ( (bike != null) && (bike.getBikeId()!=null) && (!bike.getBikeId().isEmpty()) && (bike.getName() != null) ) {
                    Log.e(logTag, "bike not null");
                    populateBikeViews(context, views);
                } else {
                    Log.e(logTag, "bike is null");
                    FoboApplication.instance.removePreference("WIDGET_BIKE_ID");
                }
            }
        }
        // Tapping the widget opens the bike picker
        Intent intent = new Intent(context, ChangeBikeWidgetActivity.class);
        // The picker receives the widget id and isRepicked set to true.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId);
        intent.putExtra("isRepicked",true);
        // The widget id is the request code, so each placed widget gets its own PendingIntent
        // rather than sharing one. From S on, a mutability flag is required, so FLAG_IMMUTABLE is
        // used there; older versions use FLAG_UPDATE_CURRENT, which refreshes the extras of an
        // existing matching intent.
        views.setOnClickPendingIntent(R.id.change_bike_btn, Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE):PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Fills the shared views for the stored bike: it rereads the id, then sets the name, the slot
     * layout and one slot per sensor. An empty id or a missing Bike resets and stops the loop.
     * Sensors are drawn after initWidgetUi so their readings overwrite its no-data placeholders;
     * when initWidgetUi ran, slots with no sensor keep the placeholder.
     */
    private static void populateBikeViews(Context context, RemoteViews views) {

        String bikeId = FoboApplication.instance.getStringPreference("WIDGET_BIKE_ID", "");
        if (bikeId.equals("")) {
            resetWidgetUi();
            stopRefresh();
        } else {

            // Hides the message area before a bike is shown.
            remoteViews.setViewVisibility(R.id.bike_empty_msg, View.GONE);
            Bike bike = Bike.getInstance(bikeId);

            if (bike != null) {
                pressureUnit = FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "kpa");
                // The refresh button shows only while FoboService is not running, and is hidden
                // again once it runs.
                if (!FoboService.isServiceRunning(FoboService.class.getName())){
                    remoteViews.setViewVisibility(R.id.refresh_btn, View.VISIBLE);
                }else{
                    remoteViews.setViewVisibility(R.id.refresh_btn, View.GONE);
                }

                if ((bike.getName() == null) || (bike.getName().equals(""))) {
                    updateBikeName(bike.getBikeType(), "");
                } else {
                    // Names of up to 8 characters show whole; longer ones are cut to 6 characters
                    // plus an ellipsis, so Roadster (8) stays and Roadster9 becomes Roadst
                    // followed by the ellipsis.
                    String bikeNameString = bike.getName().length() <= 8 ? bike.getName() : bike.getName().substring(0, 6) + "\u2026";
                    updateBikeName(bike.getBikeType(), bikeNameString);
                }
                // Without pressure settings, or with type 0, the slot layout is skipped and the
                // layout file's defaults stay; the picture is not set either, since
                // updateBikeImage is only reached through initWidgetUi.
                if ((bike.getPressureSettings() != null) && (bike.getBikeType() != 0)) {
                    initWidgetUi(bike, context);
                }

                Log.e(logTag, "Sensor sensor: " + bike.getSensors());
                // The map values are sensor ids, and only they are used here; a null map draws no
                // slots.
                Map<Integer, String> sensors = bike.getSensors();
                if(sensors != null){
                    for (String sensorId: sensors.values()) {
                        Sensor sensor = Sensor.getInstance(sensorId);
                        // Falls back to CacheMemoryHelper when the stored sensor is missing or
                        // lacks its bda or bike id; if the cache has none either, a non-null but
                        // incomplete sensor is still drawn.
                        if ((sensor == null) || (sensor.getBda() == null) || (sensor.getBikeId() == null)) {
                            if ((CacheMemoryHelper.getSensor(sensorId) != null)) {
                                Log.e(logTag, "updateBikeInfo: get sensor from cache memory");
                                sensor = CacheMemoryHelper.getSensor(sensorId);
                            }
                        }

                        if (sensor != null) {
                            boolean active = true;
                            Log.e(logTag, "updateBikeInfo: sensor " + sensorId + " -> " + sensor.getBda() + " @ " + sensor.getBikeId() +
                                    " " + sensor.getPressure() + " " + sensor.getTemperature() + " " + sensor.getBattery());

                            // Alert types 4 and 9 never highlight; type 0 highlights only when the
                            // bike's isGetZeroAlert is true; every other type is drawn in red.
                            if (sensor.getAlertType() == 4 || sensor.getAlertType() == 9
                                    || (sensor.getAlertType() == 0 && !bike.isGetZeroAlert())) {
                                active = false;
                            }
                            // readings older than five minutes are shown as stale
                            boolean stale = (((new Date()).getTime() / 1000) - sensor.getLastSeenTimestamp()) > 300L;

                            // A reading last seen 301 s ago counts as stale and is drawn grey; at
                            // exactly 300 s it is still fresh.
                            updateSensorView(context, bike, sensor, active, stale, views);
                        }
                    }
                }
            } else {
                resetWidgetUi();
                stopRefresh();
            }
        }
    }


    /**
     * The three widget preferences are global, not keyed by widget id, so deleting any one
     * instance clears the bike, the not-selected flag and the release flag for every instance and
     * stops the shared loop.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        FoboApplication.instance.removePreference("WIDGET_BIKE_ID");
        FoboApplication.instance.removePreference("WIDGET_NOT_SELECTED_BIKE");
        FoboApplication.instance.removePreference("WIDGET_BIKE_RELEASE");
        stopRefresh();
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Broadcasts carrying the private widgetupdateprovider extra, as sent by the refresh loop,
     * skip the base class and go straight to onUpdate with the ids in that extra; everything else,
     * including the standard update from refreshWidgets and the delete broadcast, goes to the base
     * class.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.hasExtra("widgetupdateprovider")){
            int[] ids = intent.getExtras().getIntArray("widgetupdateprovider");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, ids);
        }else{
            super.onReceive(context, intent);
        }
    }

    /**
     * Stores the context and rebuilds each listed id in turn; since updateWidgetInstance
     * overwrites the static views, id and context, the last id in the array is the one the refresh
     * loop and refreshWidget address afterwards.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetId){
        appContext = context;
        for (int appWidgetIds: appWidgetId) {
            updateWidgetInstance(context, appWidgetManager, appWidgetIds);
        }

    }
}
