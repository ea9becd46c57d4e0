/*
 * Shows two time series in an alert dialog, the primary values on GraphView's main Y scale and the
 * secondary values on its second scale, over a shared timestamp X axis. createWithData hands over
 * the three lists, which line up by position. onCreateDialog binds the views, reads the unit
 * labels, computes whole-number Y bounds with findMin and findMax, and calls setupChart, which
 * builds both series and posts scheduleRefresh. Half a second later that runnable swaps the
 * progress bar for the chart or an empty message, pads the bounds and redraws. Tapping a point
 * looks up its index in timestamps and toasts the time and both values at that index.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.color.MaterialColors;

import app.document.ToastHelper;
import app.document.UnitHelper;

import com.jjoe64.graphview.GraphView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

/**
 * The three lists are read together by index, so timestamps.get(i), primaryValues.get(i) and
 * secondaryValues.get(i) must describe the same reading. Elements are cast to Double and Long, so
 * other boxed number types throw ClassCastException.
 */
public class ChartDialog extends DialogFragment {

    //bundle data and positive button listener
    String title;
    String subtitle;
    DialogInterface.OnClickListener positiveListener;

    /**
     * Set from primaryValues.size() just before setupChart, and it sizes both point arrays, so
     * secondaryValues must not be longer than primaryValues.
     */
    int pointCount = 0;     //how many points to plot

    /**
     * These view references are assigned in onCreateDialog and used later by the delayed runnable
     * in scheduleRefresh.
     */
    GraphView chart;
    LineGraphSeries primarySeries;
    LineGraphSeries secondarySeries;
    ImageView blueLegend;
    ImageView redLegend;
    ProgressBar progressBar;
    TextView temperatureLabel;
    TextView pressureLabel;
    TextView emptyMessage;

    /**
     * These are placeholder bounds; onCreateDialog replaces all four from the data before the chart is built.
     */
    int secondaryMin = -50;
    int secondaryMax = 80;
    int primaryMax = 800;
    int primaryMin = 0;

    /**
     * createWithData replaces these lists with the caller's. A fragment rebuilt by the system
     * without that call keeps these empty lists, so scheduleRefresh shows the empty message.
     */
    List primaryValues = new ArrayList();
    List secondaryValues = new ArrayList();
    List timestamps = new ArrayList();


    SimpleDateFormat localDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.SHORT);
    /**
     * Drops the year and one adjacent separator from the short date pattern and puts the time on a
     * second line. For example, "M/d/yy" loses "/yy" and gives "M/d\nHH:mm", and "yy/MM/dd" loses
     * "yy/" and gives "MM/dd\nHH:mm".
     */
    String timePattern = localDateFormat.toPattern().replaceAll("\\W?[Yy]+\\W?", "") + "\nHH:mm";
    /**
     * The X axis labels and both tap toasts share this format, so a point's label and its toast
     * show the same date text.
     */
    SimpleDateFormat chartTimeFormat = new SimpleDateFormat(timePattern);

    /**
     * This is 86,400,000 ms, and elapsedTimeLabel divides by it to count whole days.
     */
    long MILLIS_PER_DAY = 24*3600*1000;

    //temperature unit label (Celsius/Fahrenheit)
    String temperatureUnit = "";

    //pressure unit label
    String pressureUnit = "";

    /**
     * Uses the system display metrics, so the result is 90% of the full screen width, truncated; a
     * 1080 px wide screen gives 972 px.
     */
    private int dialogWidth (){
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int)(displayMetrics.widthPixels * 0.90);
    }

    /**
     * Needs chart, the lists and pointCount to be set first, which onCreateDialog does before
     * calling it. Visibility and the final bounds are left to scheduleRefresh.
     */
    private void setupChart(){
        //setup tyre pressure chart
        primarySeries = new LineGraphSeries(primaryDataPoints());
        primarySeries.setTitle(FoboApplication.instance.getString(2131886474));
        primarySeries.setColor(Color.BLUE);
        primarySeries.setDrawDataPoints(true);
        primarySeries.setDataPointsRadius(12);

        DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
        DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");

        // Finds the index by timestamp rather than by position in the series, then reads both
        // value lists at that index. A tap on the point whose x equals timestamps.get(2) stops the
        // loop with count 2.
        primarySeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface data) {

                //get the index of the tapped point
                int count = 0;
                // Both sides are truncated to long before comparing, and the loop breaks at the
                // first match, so duplicate timestamps resolve to the first one.
                for(int pos=0; pos < timestamps.size(); ++pos){
                    if((long)data.getX() == (long)timestamps.get(pos)) break;
                    count += 1;
                }

                // Pressure is formatted by UnitHelper and temperature by formatTemperature, and
                // each is followed by the unit label read in onCreateDialog.
                String message = FoboApplication.instance.getString(2131886471) + ": " + chartTimeFormat.format(new Date((long)data.getX()))
                        + "\n" + FoboApplication.instance.getString(2131886474) + ": " + UnitHelper.formatPressureDisplay((Double) primaryValues.get(count)) + " " + pressureUnit
                        + "\n" + FoboApplication.instance.getString(2131886475) + ": " + formatTemperature((Double) secondaryValues.get(count)) + " " + temperatureUnit;

                ToastHelper.showToast(FoboApplication.instance.getCurrentActivity(), message, false);
            }
        });

        // Red matches redLegend. This tap handler builds the same message but toasts it with the
        // application context.
        secondarySeries = new LineGraphSeries(secondaryDataPoints());
        secondarySeries.setTitle(FoboApplication.instance.getString(2131886475));
        secondarySeries.setColor(Color.RED);
        secondarySeries.setDrawDataPoints(true);
        secondarySeries.setDataPointsRadius(12);

        secondarySeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface data) {

                //get the index of the tapped point
                int count = 0;
                for(int pos=0; pos < timestamps.size(); ++pos){
                    if((long)data.getX() == (long)timestamps.get(pos)) break;
                    count += 1;
                }

                String message = FoboApplication.instance.getString(2131886471) + ": " + chartTimeFormat.format(new Date((long)data.getX()))
                        + "\n" + FoboApplication.instance.getString(2131886474) + ": " + UnitHelper.formatPressureDisplay((Double) primaryValues.get(count)) + " " + pressureUnit
                        + "\n" + FoboApplication.instance.getString(2131886475) + ": " + formatTemperature((Double) secondaryValues.get(count)) + " " + temperatureUnit;

                ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), message, false);
            }
        });

        // Each series keeps its own Y scale, so pressure and temperature bounds are set separately
        // in scheduleRefresh.
        chart.addSeries(primarySeries);
        chart.getSecondScale().addSeries(secondarySeries);

        // The built-in legend is hidden, and the layout's blueLegend, redLegend and unit labels
        // are shown instead.
        chart.getLegendRenderer().setVisible(false);

        //viewport and axis labels
        chart.getViewport().setScrollable(true);
        chart.getViewport().setScrollableY(true);
        chart.getViewport().setScalableY(true);
        chart.getViewport().setScalable(true);
        // elapsedTimeLabel is computed once here, so the axis title does not change while the
        // dialog stays open.
        chart.getGridLabelRenderer().setHorizontalAxisTitle(String.format(FoboApplication.instance.getString(2131886470), elapsedTimeLabel()));
        chart.getGridLabelRenderer().setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // X values are epoch milliseconds, turned back into dates with chartTimeFormat.
                if (isValueX){
                    return chartTimeFormat.format(new Date((long)value));
                }else{
                    // Decimals on the main scale depend on the pressure unit: 32.27 psi shows
                    // "32.3", 2.456 bar or ksc shows "2.46", and any other unit truncates, so
                    // 220.9 shows "220".
                    if(UnitHelper.getPressureUnit().equals("psi")) return oneDecimalFormat.format(value);
                    if(UnitHelper.getPressureUnit().equals("bar") || UnitHelper.getPressureUnit().equals("ksc")) return twoDecimalFormat.format(value);
                    return String.valueOf((int)value);
                }
            }
        });

        //labels of the second scale
        chart.getSecondScale().setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                // Labels on the second scale truncate toward zero on both axes, so -7.8 shows
                // "-7".
                if (isValueX){
                    return String.valueOf((int)value);
                }else{
                    return String.valueOf((int)value);
                }
            }
        });

        // Turns off rounding of label values to round numbers and spreads three labels across the
        // time axis.
        chart.getGridLabelRenderer().setHumanRounding(false);
        chart.getGridLabelRenderer().setNumHorizontalLabels(3);

        // Runs last so both series are attached before the delayed redraw applies the bounds.
        scheduleRefresh();
    }

    /**
     * Each timestamp becomes the x of its point, with the value as y. Items must be Double and
     * timestamps Long, since the casts unbox them.
     */
    private DataPoint[] primaryDataPoints(){
        DataPoint[] points = new DataPoint[pointCount];

        for(int pos=0; pos < primaryValues.size(); ++pos){
            points[pos] = new DataPoint(new Date((long)timestamps.get(pos)), (double)primaryValues.get(pos));
        }

        return points;
    }

    /**
     * Works like primaryDataPoints over secondaryValues, with the same timestamps and an array
     * sized by pointCount, which is the primary list's length.
     */
    private DataPoint[] secondaryDataPoints(){
        DataPoint[] points = new DataPoint[pointCount];

        for(int pos=0; pos < secondaryValues.size(); ++pos){
            points[pos] = new DataPoint(new Date((long)timestamps.get(pos)), (double)secondaryValues.get(pos));
        }

        return points;
    }

    /**
     * Counts whole days since the first timestamp by integer division, so 36 hours gives 1 and 71
     * hours gives 2. Zero days or an empty list pick the first resource string and one day the
     * second. Two or more days are formatted into a third string, for example "3" for 80 hours.
     */
    private String elapsedTimeLabel(){
        if(!timestamps.isEmpty()){
            Date today = new Date();
            long duration = today.getTime() - (long)timestamps.get(0);
            long result = duration / MILLIS_PER_DAY;

            if(result < 1){
                return FoboApplication.instance.getString(2131887292);
            }else if (result >=1 && result < 2){
                return FoboApplication.instance.getString(2131887428);
            }else{
                return String.format(FoboApplication.instance.getString(2131886797), String.valueOf(Math.round(result)));
            }
        }

        return FoboApplication.instance.getString(2131887292);
    }

    /**
     * Handler() binds to the calling thread's Looper, here the main thread in onCreateDialog, so
     * the runnable can touch the views after the 500 ms delay.
     */
    private void scheduleRefresh(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //hide progress and show graph
                progressBar.setVisibility(View.GONE);

                // Only the chart and the empty message depend on the data; the labels and legends
                // below are shown in both cases.
                if(primaryValues.isEmpty() || secondaryValues.isEmpty()){
                    emptyMessage.setVisibility(View.VISIBLE);
                    chart.setVisibility(View.GONE);
                }else{
                    emptyMessage.setVisibility(View.GONE);
                    chart.setVisibility(View.VISIBLE);
                }

                pressureLabel.setVisibility(View.VISIBLE);
                pressureLabel.setText(String.format(FoboApplication.instance.getString(2131886472), pressureUnit));
                temperatureLabel.setVisibility(View.VISIBLE);
                temperatureLabel.setText(String.format(FoboApplication.instance.getString(2131886473), temperatureUnit));

                blueLegend.setVisibility(View.VISIBLE);
                redLegend.setVisibility(View.VISIBLE);

                // The main scale is padded by UnitHelper.convertPressure(50). If that returned 50,
                // a minimum of 30 would clamp to 0, a minimum of 120 would drop to 70, and a
                // maximum of 200 would rise to 250.
                int maxPSI = 50;
                //widen min/max limits
                if(primaryMin <= UnitHelper.convertPressure(maxPSI)) primaryMin = 0;
                else primaryMin -= (int) UnitHelper.convertPressure(maxPSI);

                primaryMax += (int)UnitHelper.convertPressure(maxPSI);

                chart.getViewport().setMinY(primaryMin);
                chart.getViewport().setMaxY(primaryMax);

                // On the second scale, a minimum below -40 snaps to -50, otherwise it drops by 10,
                // and the maximum rises by 10. Readings from 15 to 30 give bounds of 5 to 40, and
                // a minimum of -45 gives -50.
                int maxCelsius = 40;

                if(secondaryMin < -maxCelsius) secondaryMin = -50;
                else secondaryMin -= 10;

                secondaryMax += 10;

                chart.getSecondScale().setMinY(secondaryMin);
                chart.getSecondScale().setMaxY(secondaryMax);

                // Redraws the chart so the new bounds and visibility take effect.
                chart.onDataChanged(false, false);
            }
        }, 500);
    }

    /**
     * Lists are stored by reference. The subtitle goes under the key "bda", which onCreate reads back,
     * and the listener is kept only in a field.
     */
    public static ChartDialog createWithData(String dialogTitle, String dialogSubtitle, List primaryList, List secondaryList, List timeList, DialogInterface.OnClickListener positiveListener){
        ChartDialog chartDialog = new ChartDialog();

        //pass title and subtitle in the arguments
        Bundle bundle = new Bundle(1);
        bundle.putString("title", dialogTitle);
        bundle.putString("bda", dialogSubtitle);

        //assign extra data
        chartDialog.primaryValues = primaryList;
        chartDialog.secondaryValues = secondaryList;
        chartDialog.timestamps = timeList;

        chartDialog.setArguments(bundle);

        chartDialog.positiveListener = positiveListener;

        return chartDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() and its window are checked before use. The height wraps the content.
        if (getDialog() != null && getDialog().getWindow() != null){
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), 2131951618);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(2131492959, null);

        // These views must be bound before setupChart and the delayed runnable use them.
        chart = (GraphView)dialogView.findViewById(R.id.chart_view);
        blueLegend = (ImageView)dialogView.findViewById(R.id.blue_legend);
        redLegend = (ImageView)dialogView.findViewById(R.id.red_legend);
        progressBar = (ProgressBar)dialogView.findViewById(R.id.progress_bar);
        temperatureLabel = (TextView)dialogView.findViewById(R.id.text_temperature_label);
        pressureLabel = (TextView)dialogView.findViewById(R.id.text_tyre_pressure);
        emptyMessage = (TextView)dialogView.findViewById(R.id.text_empty_message);

        blueLegend.setBackgroundColor(Color.BLUE);
        redLegend.setBackgroundColor(Color.RED);

        //setup text colors
        chart.getGridLabelRenderer().setGridColor(MaterialColors.getColor(dialogView, 2130968923, Color.BLACK));
        chart.getGridLabelRenderer().setHorizontalLabelsColor(MaterialColors.getColor(dialogView, 2130968946, Color.BLACK));
        chart.getGridLabelRenderer().setHorizontalAxisTitleColor(MaterialColors.getColor(dialogView, 2130968946, Color.BLACK));
        chart.getGridLabelRenderer().setVerticalLabelsColor(MaterialColors.getColor(dialogView, 2130968946, Color.BLACK));
        chart.getGridLabelRenderer().setVerticalLabelsSecondScaleColor(MaterialColors.getColor(dialogView, 2130968946, Color.BLACK));
        chart.getGridLabelRenderer().setVerticalAxisTitleColor(MaterialColors.getColor(dialogView, 2130968946, Color.BLACK));

        //hide graph and show progress
        progressBar.setVisibility(View.VISIBLE);
        chart.setVisibility(View.GONE);
        pressureLabel.setVisibility(View.GONE);
        emptyMessage.setVisibility(View.GONE);
        temperatureLabel.setVisibility(View.GONE);
        blueLegend.setVisibility(View.GONE);
        redLegend.setVisibility(View.GONE);

        //get pressure and temperature unit
        pressureUnit = UnitHelper.getPressureUnitLabel();
        // The label follows the TEMP_UNIT preference, treated as "celsius" when unset. Toast
        // values follow UnitHelper.getTemperatureUnit() through formatTemperature.
        if(FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")){
            temperatureUnit = getString(2131887181);
        }else{
            temperatureUnit = getString(2131887182);
        }

        //find max and min value for y-axis
        secondaryMin = findMin(secondaryValues);
        secondaryMax = findMax(secondaryValues);
        primaryMin = findMin(primaryValues);
        primaryMax = findMax(primaryValues);

        pointCount = primaryValues.size();

        // setupChart relies on the bounds and pointCount set just above.
        setupChart();

        builder.setView(dialogView);
        // The positive button gets the listener passed to createWithData.
        builder.setPositiveButton(2131886211, positiveListener);

        return builder.create();
    }

    /**
     * Scans every item and rounds the largest up, so [12.2, 30.1, 29.0] gives 31. An empty list
     * gives 0 instead of failing.
     */
    public Integer findMax(List arrayList) {
        //no readings to compare
        if (arrayList.isEmpty()) return 0;
        //assume the first item in the list is the max value
        double max = (double) arrayList.get(0);
        for(int pos = 0; pos < arrayList.size(); pos++){
            if ((double) arrayList.get(pos) > (double) max)
                max = (double) arrayList.get(pos);
        }
        return (int)Math.ceil(max);
    }

    /**
     * Rounds the smallest item down, so [12.2, -3.5] gives -4. An empty list gives 0, and items
     * must be Double.
     */
    public Integer findMin(List arrayList){
        //no readings to compare
        if (arrayList.isEmpty()) return 0;
        double min = (double) arrayList.get(0);
        for(int pos = 0; pos < arrayList.size(); pos++){
            if((double) arrayList.get(pos) < (double) min)
                min = (double) arrayList.get(pos);
        }

        return (int)Math.floor(min);
    }



    /**
     * Celsius and any unrecognised unit truncate toward zero, so 21.8 gives "21" and -3.7 gives
     * "-3". Fahrenheit keeps one decimal, so 71.26 gives "71.3".
     */
    public String formatTemperature(double value){
        String unit = UnitHelper.getTemperatureUnit();
        DecimalFormat twoDecimalFormat = new DecimalFormat("0.0");

        switch(unit) {
            case "celsius":
                return String.valueOf((int)value);
            case "fahrenheit":
                return twoDecimalFormat.format(value);
            default:
                return String.valueOf((int)value);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, as createWithData does; otherwise getArguments() is null
        // here.
        title = getArguments().getString("title");
        subtitle = getArguments().getString("bda");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only non-production builds make the window background transparent.
        if(!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }
}
