/*
 * Plots up to a week of pressure and temperature readings for one device, taken from a CSV log in
 * the app's external files directory. onCreateDialog inflates the layout, shows only a progress
 * bar and posts loadLog one second later. loadLog filters and parses rows into three parallel
 * lists, then setupGraph builds two line series on separate axes and posts scheduleRefresh. Half a
 * second later, scheduleRefresh reveals the graph or the empty label and pads both axis ranges.
 * Tapping a point on either series shows a toast with that reading's time, pressure and
 * temperature.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jjoe64.graphview.GraphView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.DialogHelper;
import app.document.ToastHelper;
import app.document.UnitHelper;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

public class GraphDialog extends DialogFragment {

    /**
     * Close-button listener, held in a field rather than in the arguments bundle.
     */
    DialogInterface.OnClickListener listener;
    String title;
    /**
     * Device address from the "bda" argument. It is compared with the log's address column after
     * that column loses its non-alphanumeric characters, so it only matches when given in the same
     * stripped form.
     */
    String deviceAddress;

    GraphView graphView;
    TextView temperatureLabel;
    TextView pressureLabel;
    TextView emptyLabel;
    ImageView firstColorIndicator;
    ImageView secondColorIndicator;
    ProgressBar progressBar;

    LineGraphSeries pressureSeries;
    LineGraphSeries temperatureSeries;

    /**
     * Number of kept rows. It stays equal to each list's size because both append branches add to
     * all three lists and increment it once. The build methods size their arrays from it.
     */
    int count = 0;
    /**
     * Temperature axis bounds. These defaults hold when no row is kept; otherwise loadLog replaces
     * them with the floor and ceiling of the kept temperatures before scheduleRefresh pads them.
     */
    int secondScaleMin = -50;
    int secondScaleMax = 80;
    /**
     * Pressure axis bounds, handled the same way with the kept pressures.
     */
    int viewportMax = 800;
    int viewportMin = 0;

    /**
     * Parallel lists: index i of pressures, temperatures and times describes one log row. times
     * holds epoch milliseconds in strictly increasing order.
     */
    List pressures = new ArrayList();
    List temperatures = new ArrayList();
    List times = new ArrayList();

    SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * Removes the year and one adjacent non-word character, then adds the time on a second line. A
     * short pattern of M/d/yy becomes M/d, then a newline and HH:mm.
     */
    String timePattern = dateFormat.toPattern().replaceAll("\\W?[Yy]+\\W?", "") + "\nHH:mm";
    SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern);
    /**
     * 86,400,000 ms; integer division by it gives whole elapsed days.
     */
    long millisPerDay = 1000L * 60L * 60L * 24L;

    String temperatureUnit = "";
    String pressureUnit = "";

    DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");

    private void addTime(Long val) {
        times.add(val);
    }

    private void addPressure(double val) {
        pressures.add(val);
    }

    private void addTemperature(double val) {
        temperatures.add(val);
    }

    private void setupGraph() {
        pressureSeries = new LineGraphSeries(buildPressureSeries());
        pressureSeries.setTitle(FoboApplication.instance.getString(R.string.pressure));
        pressureSeries.setColor(Color.BLUE);
        pressureSeries.setDrawDataPoints(true);
        pressureSeries.setDataPointsRadius(12f);
        // Both series use the same tap logic, so tapping either line reports the full reading, not
        // just the tapped value.
        pressureSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series elemental, DataPointInterface dataPointInterface) {
                // Linear search for the first time equal to the tapped x. Because the lists are
                // parallel, the found index also selects the matching pressure and temperature.
                int count = 0;
                for (int i = 0; i < times.size(); i++) {
                    if ((long) times.get(i) == (long) dataPointInterface.getX())
                        break;
                    ++count;
                }

                Context context = FoboApplication.instance.getApplicationContext();
                String dateLabel = FoboApplication.instance.getString(R.string.date);
                String dateValue = timeFormat.format(new Date((long) dataPointInterface.getX()));
                String pressureLabel = FoboApplication.instance.getString(R.string.pressure);
                String pressureValue = UnitHelper.formatPressureDisplay((Double) pressures.get(count));
                String pressureUnitLocal = pressureUnit;
                String temperatureLabel = FoboApplication.instance.getString(R.string.temperature);
                String temperatureValue = formatTemperature((Double) temperatures.get(count));
                String temperatureUnitValue = temperatureUnit;

                ToastHelper.showToast(context, dateLabel + ": " + dateValue +
                        "\n" + pressureLabel + ": " + pressureValue + " " + pressureUnitLocal +
                        "\n" + temperatureLabel + ": " + temperatureValue + " " + temperatureUnitValue, false);
            }
        });

        temperatureSeries = new LineGraphSeries(buildTemperatureSeries());
        temperatureSeries.setTitle(FoboApplication.instance.getString(R.string.temperature));
        temperatureSeries.setColor(Color.RED);
        temperatureSeries.setDrawDataPoints(true);
        temperatureSeries.setDataPointsRadius(12f);
        temperatureSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series elemental, DataPointInterface dataPointInterface) {
                int count = 0;
                for (int i = 0; i < times.size(); i++) {
                    if ((long) times.get(i) == (long) dataPointInterface.getX())
                        break;
                    ++count;
                }

                Context context = FoboApplication.instance.getApplicationContext();
                String dateLabel = FoboApplication.instance.getString(R.string.date);
                String dateValue = timeFormat.format(new Date((long) dataPointInterface.getX()));
                String pressureLabel = FoboApplication.instance.getString(R.string.pressure);
                String pressureValue = UnitHelper.formatPressureDisplay((Double) pressures.get(count));
                String pressureUnitLocal = pressureUnit;
                String temperatureLabel = FoboApplication.instance.getString(R.string.temperature);
                String temperatureValue = formatTemperature((Double) temperatures.get(count));
                String temperatureUnitValue = temperatureUnit;

                ToastHelper.showToast(context, dateLabel + ": " + dateValue +
                        "\n" + pressureLabel + ": " + pressureValue + " " + pressureUnitLocal +
                        "\n" + temperatureLabel + ": " + temperatureValue + " " + temperatureUnitValue, false);
            }
        });

        // Putting temperature on the second scale gives each quantity its own y range.
        graphView.addSeries(pressureSeries);
        graphView.getSecondScale().addSeries(temperatureSeries);

        graphView.getLegendRenderer().setVisible(false);

        graphView.getViewport().setScrollable(true);
        graphView.getViewport().setScrollableY(true);
        graphView.getViewport().setScalableY(true);
        graphView.getViewport().setScalable(true);

        // The axis title is filled with how long ago the oldest kept reading is, from
        // timeRangeLabel.
        graphView.getGridLabelRenderer().setHorizontalAxisTitle(String.format(FoboApplication.instance.getString(R.string.month_dashboard_heading_for), timeRangeLabel()));

        graphView.getGridLabelRenderer()
                .setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter() {
                    @Override
                    public String formatLabel(double value, boolean isValueX) {
                        // Pressure label precision follows the chosen unit: psi gets one decimal,
                        // bar and ksc get two, and any other unit is truncated to an integer. For
                        // example, 32.46 psi shows as 32.5, 2.236 bar as 2.24, and 223.7 in
                        // another unit as 223.
                        if (isValueX) {
                            return timeFormat.format(new Date((long) value));
                        } else {
                            if (UnitHelper.getPressureUnit().equals("psi")) {
                                return oneDecimalFormat.format(value);
                            } else if (UnitHelper.getPressureUnit().equals("bar")) {
                                return twoDecimalFormat.format(value);
                            } else if (UnitHelper.getPressureUnit().equals("ksc")) {
                                return twoDecimalFormat.format(value);
                            } else {
                                return String.valueOf((int) value);
                            }
                        }
                    }
                });

        graphView.getSecondScale()
                .setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter() {
                    @Override
                    public String formatLabel(double value, boolean isValueX) {
                        // Temperature labels are truncated toward zero, so 21.9 shows as 21 and
                        // -3.7 as -3.
                        if (!isValueX) {
                            return String.valueOf((int) value);
                        } else {
                            return String.valueOf((int) value);
                        }
                    }
                });

        // Turns off the library's rounding of axis labels to friendly numbers, so labels follow
        // the exact bounds set in scheduleRefresh.
        graphView.getGridLabelRenderer().setHumanRounding(false);
        graphView.getGridLabelRenderer().setNumHorizontalLabels(3);

        // The refresh must come after the series are added, because it reveals the graph and sets
        // the axis ranges on it.
        scheduleRefresh();
    }

    /**
     * Same 90% of the full display width as the other dialogs; 1080 px gives 972.
     */
    private int dialogWidth() {
        Resources resources = Resources.getSystem();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        return (int) (screenWidth * 0.9);
    }

    /**
     * Pairs each time with its pressure. count equals pressures.size(), so every slot is filled;
     * with no kept rows the array is empty.
     */
    private DataPoint[] buildPressureSeries() {
        DataPoint[] dataPointValues = new DataPoint[count];
        for (int i = 0; i < pressures.size(); i++) {
            dataPointValues[i] = new DataPoint(new Date((long) times.get(i)), (Double) pressures.get(i));
        }
        return dataPointValues;
    }

    private DataPoint[] buildTemperatureSeries() {
        DataPoint[] dataPointValues = new DataPoint[count];
        for (int i = 0; i < temperatures.size(); i++) {
            dataPointValues[i] = new DataPoint(new Date((long) times.get(i)), (Double) temperatures.get(i));
        }
        return dataPointValues;
    }

    /**
     * Measures from times.get(0), which is the oldest kept reading since times only grows with
     * newer values. Elapsed time is truncated to whole days: 20 hours gives today, 30 hours gives
     * one day ago, and 80 hours gives 3 days ago. An empty list also gives today.
     */
    private String timeRangeLabel() {
        if (!times.isEmpty()) {
            Date today = new Date();
            long diffInMillis = today.getTime() - (long) times.get(0);
            long days = diffInMillis / millisPerDay;
            if (days < 1) {
                return FoboApplication.instance.getString(R.string.today);
            } else if (days >= 1 && days < 2) {
                return FoboApplication.instance.getString(R.string.one_day_ago);
            } else {
                return String.format(FoboApplication.instance.getString(R.string.x_days_ago), String.valueOf(Math.round(days)));
            }
        } else {
            return FoboApplication.instance.getString(R.string.today);
        }
    }

    private void scheduleRefresh() {
        // A no-argument Handler posts to the calling thread's looper, so the views are updated on
        // the same thread that ran setupGraph.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                // The graph is shown only if both lists have values; otherwise the no-logs label
                // takes its place.
                if (!pressures.isEmpty() && !temperatures.isEmpty()) {
                    emptyLabel.setVisibility(View.GONE);
                    graphView.setVisibility(View.VISIBLE);
                } else {
                    emptyLabel.setVisibility(View.VISIBLE);
                    graphView.setVisibility(View.GONE);
                }
                pressureLabel.setVisibility(View.VISIBLE);
                pressureLabel.setText(String.format(FoboApplication.instance.getString(R.string.pressure_summary_safe_with_unit), pressureUnit));
                temperatureLabel.setVisibility(View.VISIBLE);
                temperatureLabel.setText(String.format(FoboApplication.instance.getString(R.string.temperature_summary_as), temperatureUnit));
                firstColorIndicator.setVisibility(View.VISIBLE);
                secondColorIndicator.setVisibility(View.VISIBLE);
                // Pads the pressure range by the converted value of 50 on each side, clamped at 0
                // below. With padding p, a minimum at or below p becomes 0 and a larger one drops
                // by p; the maximum always rises by p.
                if (viewportMin <= UnitHelper.convertPressure(50))
                    viewportMin = 0;
                else
                    viewportMin -= (int) UnitHelper.convertPressure(50);
                viewportMax += (int) UnitHelper.convertPressure(50);
                graphView.getViewport().setMinY(viewportMin);
                graphView.getViewport().setMaxY(viewportMax);
                // The temperature range gets 10 degrees of padding, but a minimum under -40 is set
                // to -50. So -45 becomes -50, 20 becomes 10, and a maximum of 35 becomes 45.
                if (secondScaleMin < -40)
                    secondScaleMin = -50;
                else
                    secondScaleMin -= 10;
                secondScaleMax += 10;
                graphView.getSecondScale().setMinY(secondScaleMin);
                graphView.getSecondScale().setMaxY(secondScaleMax);
                graphView.onDataChanged(false, false);
            }
        }, 500);
    }

    /**
     * The bundle keys "title" and "bda" must match the ones read back in onCreate. The listener is kept
     * in a field, not in the bundle.
     */
    public static GraphDialog newInstance(String title, String bda, DialogInterface.OnClickListener listener) {
        GraphDialog dialog = new GraphDialog();
        Bundle args = new Bundle(1);
        args.putString("title", title);
        args.putString("bda", bda);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    private void loadLog() {
        try {
            // Rows are comma separated: column 2 is the device address, 3 the timestamp, 4 the raw
            // pressure and 5 the temperature text. Lines with fewer than 6 fields are skipped.
            final File logFile = new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv");
            if (logFile.exists()) {
                try (BufferedReader logReader = new BufferedReader(new FileReader(logFile))) {
                String readString;
                while ((readString = logReader.readLine()) != null) {
                    String[] stringArray = readString.split(",");
                    if (stringArray.length < 6)
                        continue;
                    // A row is treated as a header and skipped if its address column is BDA or its
                    // time column is Date & Time.
                    if (!stringArray[2].equals("BDA") && !stringArray[3].equals("Date & Time")) {
                        // Strips separators such as colons so the log address can be compared with
                        // deviceAddress.
                        String log_bda = stringArray[2].replaceAll("[^a-zA-Z0-9]", "");
                        String device_bda = deviceAddress;
                        if (log_bda.equals(device_bda)) {
                            String logsStringTime = stringArray[3];
                            if (!logsStringTime.equals("")) {
                                DateFormat logsStringDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    long logsLongTime = logsStringDateFormat.parse(logsStringTime).getTime();
                                    Date today = new Date();
                                    long diffInMillis = today.getTime() - logsLongTime;
                                    // Days are truncated, so a row up to just under 8 days old is
                                    // kept and one 8 or more days old is skipped.
                                    long days = diffInMillis / millisPerDay;
                                    if (days > 7)
                                        continue;
                                    // Raw values 2047 and 1023 mark invalid readings
                                    if (Integer.parseInt(stringArray[4]) != 2047 &&
                                            Integer.parseInt(stringArray[4]) != 1023) {
                                        // The first row seeds the lists. Later rows are appended
                                        // only if strictly newer than the last kept one, so
                                        // out-of-order or repeated timestamps are dropped. Min and
                                        // max are recomputed after each append so the axes cover
                                        // every kept value.
                                        // Comma decimal separators become points so
                                        // parseDouble accepts locale-formatted text. Parsed first,
                                        // so a row that does not parse adds to no list.
                                        double temperature = Double.parseDouble(UnitHelper.convertTemperature(stringArray[5]).replace(",", "."));
                                        if (this.times.size() == 0) {
                                            addTime(logsLongTime);
                                            addPressure(UnitHelper.convertPressure(Integer.parseInt(stringArray[4])));
                                            addTemperature(temperature);
                                            secondScaleMin = minValue(temperatures);
                                            secondScaleMax = maxValue(temperatures);
                                            viewportMin = minValue(pressures);
                                            viewportMax = maxValue(pressures);
                                            ++count;
                                        } else if (logsLongTime > (long) times.get(count - 1)) {
                                            addTime(logsLongTime);
                                            addPressure(UnitHelper.convertPressure(Integer.parseInt(stringArray[4])));
                                            addTemperature(temperature);
                                            secondScaleMin = minValue(temperatures);
                                            secondScaleMax = maxValue(temperatures);
                                            viewportMin = minValue(pressures);
                                            viewportMax = maxValue(pressures);
                                            ++count;
                                        }
                                    }
                                } catch (ParseException | NumberFormatException parseException) {
                                    // An unparsable timestamp or number skips only that row.
                                    parseException.printStackTrace();
                                }
                            }
                        }
                    }
                }
                }
                // Runs after the reader closes whenever the file exists, even if no row matched,
                // so the progress bar is replaced by the graph or the empty label.
                setupGraph();
            } else {
                // Without a log file the dialog is closed and a toast says there are no logs.
                DialogHelper.dismissSensorGraph();
                ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), getString(R.string.no_logs), false);
            }
        } catch (IOException error) {
            DialogHelper.dismissSensorGraph();
            error.printStackTrace();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View graphViewParent = inflater.inflate(R.layout.layout_graph, null);

        // These views must be found here because the delayed loadLog and scheduleRefresh use them.
        graphView = graphViewParent.findViewById(R.id.plot);
        firstColorIndicator = graphViewParent.findViewById(R.id.color_1);
        secondColorIndicator = graphViewParent.findViewById(R.id.color_2);
        progressBar = graphViewParent.findViewById(R.id.graph_dialog_progress_bar);
        temperatureLabel = graphViewParent.findViewById(R.id.temperature);
        pressureLabel = graphViewParent.findViewById(R.id.pressure);
        emptyLabel = graphViewParent.findViewById(R.id.no_logs);

        firstColorIndicator.setBackgroundColor(Color.BLUE);
        secondColorIndicator.setBackgroundColor(Color.RED);
        // Only the progress bar shows until scheduleRefresh runs, at least 1.5 seconds after the
        // dialog is built (1000 ms before loadLog plus 500 ms before the refresh).
        progressBar.setVisibility(View.VISIBLE);
        graphView.setVisibility(View.GONE);
        pressureLabel.setVisibility(View.GONE);
        emptyLabel.setVisibility(View.GONE);
        temperatureLabel.setVisibility(View.GONE);
        firstColorIndicator.setVisibility(View.GONE);
        secondColorIndicator.setVisibility(View.GONE);
        // Units are read once here and reused by the summary labels and the tap toasts.
        pressureUnit = UnitHelper.getPressureUnit();
        // The TEMP_UNIT preference defaults to celsius; any other stored value shows the
        // Fahrenheit label.
        if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius"))
            temperatureUnit = getString(R.string.celsius);
        else
            temperatureUnit = getString(R.string.fahrenheit);

        builder.setView(graphViewParent);

        Handler handler = new Handler();
        // Loading is delayed by one second through a runnable on this thread, so the file is read
        // after the dialog has been created.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadLog();
            }
        }, 1000);

        // With a null listener, the Close button only dismisses the dialog.
        builder.setPositiveButton(R.string.button_close, listener);
        builder.setTitle(title);

        return builder.create();

    }

    /**
     * Rounds the largest element up to an int, so [2.3, 5.1] gives 6. It reads index 0 first, so
     * the list must not be empty; loadLog calls it only right after an append.
     */
    public Integer maxValue(List values) {
        double max = (double) values.get(0);
        for (int b = 0; b < values.size(); b++) {
            if ((double) values.get(b) > max) {
                max = (double) values.get(b);
            }
        }
        return (int) Math.ceil(max);
    }

    /**
     * Rounds the smallest element down, so [2.3, 5.1] gives 2 and [-3.2] gives -4. The list must
     * not be empty.
     */
    public Integer minValue(List values) {
        double min = (double) values.get(0);
        for (int b = 0; b < values.size(); b++) {
            if ((double) values.get(b) < min) {
                min = (double) values.get(b);
            }
        }
        return (int) Math.floor(min);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before onCreateDialog uses title and before loadLog uses
        // deviceAddress.
        this.title = getArguments().getString("title");
        this.deviceAddress = getArguments().getString("bda");
    }

    /**
     * Precision follows UnitHelper's unit rather than the TEMP_UNIT label. Celsius and unknown
     * units truncate to an integer (21.7 gives 21); fahrenheit keeps one decimal (71.06 gives
     * 71.1).
     */
    public String formatTemperature(double value) {
        String tempUnit = UnitHelper.getTemperatureUnit();
        NumberFormat _celsiusFormat = new DecimalFormat("0.0");
        switch (tempUnit) {
            case "celsius": {
                return String.valueOf((int) value);
            }
            case "fahrenheit": {
                return _celsiusFormat.format(value);
            }
            default: {
                return String.valueOf((int) value);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // No view has been created yet at this point, so this returns null and the dialog keeps
        // the content set in onCreateDialog.
        return getView();
    }
}
