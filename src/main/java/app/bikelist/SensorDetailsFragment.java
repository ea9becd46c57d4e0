/*
 * Shows the details of one tire sensor on one bike: its address, firmware, battery icon, last-seen
 * time, current pressure and temperature, the bike's tire labels, a two-way type toggle, a
 * firmware update button, and a graph of logged readings. newInstance stores the bike id, sensor
 * address, tire map and the two callbacks in plain fields. onCreateView binds the views, reads the
 * unit preferences and fills the text from the Sensor and Bike instances at once. One second later
 * it reads a CSV log and keeps this sensor's rows from the last seven days in three parallel
 * lists. It then builds two GraphView line series and, half a second after that, pads the axes and
 * reveals the graph. The type choice is saved per bike in a comma-separated string preference, and
 * a registered activity launcher refreshes the firmware text when an update screen returns OK.
 */
package app.bikelist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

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
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.document.DialogHelper;
import app.document.GaugePressureHelper;
import app.document.ToastHelper;
import app.document.UnitHelper;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.OadActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;

import com.google.android.material.color.MaterialColors;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

/**
 * Every input (bike id, sensor address, tire map, callbacks) is written straight into fields by
 * newInstance, not into the arguments bundle, so the view code relies on newInstance having been
 * used to create this very object.
 */
public class SensorDetailsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SensorDetailsFragment";

    /**
     * Called with the value stored in sensorMap for a tire label's slot when that label is tapped,
     * so the caller can switch to the sensor on that tire.
     */
    public interface TireSelectListener {

        /**
         * The argument is the sensorMap value cast to String; the slot key itself is not passed.
         */
        void onSelect(String mac);
    }

    /**
     * Consulted by onClick before the update screen is started or the update confirmation is
     * shown; returning false blocks both, while the low-battery warning is shown without asking
     * it.
     */
    public interface ActionGate {

        boolean isAllowed();
    }

    private Activity activity;

    private TextView bdaText;
    private TextView firmwareText;
    private TextView lastSeenText;
    private TextView pressureText;
    private TextView temperatureText;
    private TextView tireText1;
    private TextView tireText2;
    private TextView tireText3;
    private TextView tireText4;
    /**
     * Pressure and temperature axis captions; they stay hidden until refreshGraphLater shows them
     * with the current unit.
     */
    private TextView pressureLabel;
    private TextView temperatureLabel;
    /**
     * Shown when the log file is missing, cannot be read, or yields no kept rows for this sensor.
     */
    private TextView noDataText;

    private ImageView batteryIcon;
    private ImageView deleteIcon;
    private ImageView typeIcon;

    /**
     * Colored legend squares beside the axis captions; hidden with the graph until
     * refreshGraphLater runs.
     */
    private ImageView temperatureMarker, pressureMarker;

    private AppCompatButton oadButton;

    /**
     * The two halves of the type toggle; refreshType swaps their rounded-corner backgrounds to
     * mark which type is chosen.
     */
    private AppCompatButton frontTypeButton, rearTypeButton;

    private ScrollView scrollView;

    private ProgressBar progressBar;

    private String bikeId;
    /**
     * Unit suffix shown after pressures; the stored preference is used as-is except that "kpa"
     * becomes "kPa".
     */
    private String pressureUnit = "";
    private String temperatureUnit = "";

    private int itemPosition;

    /**
     * 1 when the front-type button was last chosen, 2 for the rear-type button; refreshType(true)
     * overwrites it from the stored preference, defaulting to 1.
     */
    private int selectedType = 1;

    private Bike bike;
    private Sensor sensor;

    /**
     * Raw map from tire slot to sensor address; styleTireLabels looks up the int keys 1 to 4
     * autoboxed to Integer, so only a map keyed by Integer gives matches, and values are cast to
     * String on tap.
     */
    private Map sensorMap;

    /**
     * Set by setSensorType from the sensor type; chooses between the two icon sets in refreshType
     * and hides the update button when true.
     */
    private boolean isMidget = false;
    /**
     * When true, updateFirmwareButton always hides the update button.
     */
    private boolean isSharee = false;

    /**
     * Address of the shown sensor; used as the Sensor.getInstance key, compared with the cleaned
     * address column of the log, and searched for inside the type preference string.
     */
    private String sensorBda;
    /**
     * Comma-separated "address-type" entries for the whole bike, read and rewritten by
     * refreshType.
     */
    private String sensorTypes;

    private TireSelectListener tireSelectListener;
    private ActionGate actionGate;

    /**
     * Also serves as the context for MaterialColors attribute lookups when coloring tire labels.
     */
    private ViewGroup rootView;

    /**
     * Units are read before initData because showPressure and showTemperature append them, and all
     * views are bound first because the show methods write to them. The graph, captions, markers
     * and delete icon start hidden behind the progress bar until the delayed log load finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_sensor_details, container, false);

        pressureUnit = FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "kpa");
        if (pressureUnit.equals("kpa")) {
            pressureUnit = "kPa";
        }

        // Only the stored value "celsius" selects the Celsius suffix; any other stored value gives
        // the Fahrenheit one.
        if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
            temperatureUnit = getString(R.string.celcius);
        } else {
            temperatureUnit = getString(R.string.fahrenheit);
        }

        activity = getActivity();

        bdaText = rootView.findViewById(R.id.textViewBda);
        firmwareText = rootView.findViewById(R.id.textViewFirmware);
        lastSeenText = rootView.findViewById(R.id.textViewLastSeen);
        pressureText = rootView.findViewById(R.id.textViewPressure);
        temperatureText = rootView.findViewById(R.id.textViewTemperature);

        batteryIcon = rootView.findViewById(R.id.imageViewBattery);
        typeIcon = rootView.findViewById(R.id.imageViewType);

        tireText1 = rootView.findViewById(R.id.textViewTire1);
        tireText2 = rootView.findViewById(R.id.textViewTire2);
        tireText3 = rootView.findViewById(R.id.textViewTire3);
        tireText4 = rootView.findViewById(R.id.textViewTire4);

        oadButton = rootView.findViewById(R.id.button_oad);

        frontTypeButton = rootView.findViewById(R.id.btn_front_type);
        rearTypeButton = rootView.findViewById(R.id.btn_rear_type);

        scrollView = rootView.findViewById(R.id.scrollView);

        graphView = rootView.findViewById(R.id.graphView);
        deleteIcon = rootView.findViewById(R.id.imageViewDelete);

        temperatureMarker = rootView.findViewById(R.id.imageViewTemperature);
        pressureMarker = rootView.findViewById(R.id.imageViewPressure);

        progressBar = rootView.findViewById(R.id.progressBar);
        temperatureLabel = rootView.findViewById(R.id.temperatureLabel);
        pressureLabel = rootView.findViewById(R.id.pressureLabel);
        noDataText = rootView.findViewById(R.id.noDataText);

        temperatureMarker.setBackgroundColor(Color.BLUE);
        pressureMarker.setBackgroundColor(Color.RED);

        // Grid and label colors come from theme attributes, falling back to black when the theme
        // does not define them.
        graphView.getGridLabelRenderer().setGridColor(MaterialColors.getColor(requireContext(), R.attr.graphTextSecondaryColor, Color.BLACK));
        graphView.getGridLabelRenderer().setHorizontalLabelsColor(MaterialColors.getColor(requireContext(), R.attr.clickableColor, Color.BLACK));
        graphView.getGridLabelRenderer().setHorizontalAxisTitleColor(MaterialColors.getColor(requireContext(), R.attr.clickableColor, Color.BLACK));
        graphView.getGridLabelRenderer().setVerticalLabelsColor(MaterialColors.getColor(requireContext(), R.attr.clickableColor, Color.BLACK));
        graphView.getGridLabelRenderer().setVerticalLabelsSecondScaleColor(MaterialColors.getColor(requireContext(), R.attr.clickableColor, Color.BLACK));
        graphView.getGridLabelRenderer().setVerticalAxisTitleColor(MaterialColors.getColor(requireContext(), R.attr.clickableColor, Color.BLACK));

        progressBar.setVisibility(View.VISIBLE);
        graphView.setVisibility(View.GONE);
        deleteIcon.setVisibility(View.GONE);
        pressureLabel.setVisibility(View.GONE);
        noDataText.setVisibility(View.GONE);

        temperatureLabel.setVisibility(View.GONE);
        temperatureMarker.setVisibility(View.GONE);
        pressureMarker.setVisibility(View.GONE);

        // Returning true consumes the touch, so the ScrollView does not scroll while scrollEnabled
        // is false; returning false lets it scroll normally.
        scrollView.setOnTouchListener((v, event) -> !scrollEnabled);

        // Runs before the click listeners are attached, so type buttons get their styling from the
        // stored choice before they can be pressed.
        initData();

        oadButton.setOnClickListener(this);
        frontTypeButton.setOnClickListener(this);
        rearTypeButton.setOnClickListener(this);
        // Opens the graph dialog built from the current log lists; its button only dismisses the
        // dialog.
        deleteIcon.setOnClickListener(view -> confirmDelete(sensor));

        return rootView;
    }

    /**
     * Fills the static details now and defers the log read by one second, so the detail text
     * appears before the graph work starts.
     */
    private void initData() {
        initSensorDetails();
        scheduleLogLoad();
        Log.e(TAG, "initData: ");
    }

    /**
     * Nothing is shown unless both instances exist with non-null ids; in that case the views keep
     * their layout defaults and the type toggle is never styled. The bike field must be set before
     * styleTireLabels, which reads it directly instead of taking it as a parameter.
     */
    private void initSensorDetails() {
        Log.e(TAG, "initSensorDetailsData: bikeId = " + bikeId + ", sensorBda = " + sensorBda + ", isSharee = " + isSharee);
        sensor = Sensor.getInstance(sensorBda);
        bike = Bike.getInstance(bikeId);
        if (bike != null && bike.getBikeId() != null && sensor != null && sensor.getBda() != null) {
            Log.e(TAG, "onCreateView: type " + bike.getBikeType() + " - " + sensor.getBda() + " " + sensor.getFirmware() + " " + sensor.getTemperature() + " " + sensor.getBattery());
            showBda(sensor);
            showFirmware(sensor);
            showBattery(sensor);
            showLastSeen(sensor);
            showPressure(sensor);
            showTemperature(sensor);
            styleTireLabels(sensor);
            setSensorType(sensor);
            setTireVisibility(bike);
            setTireLabels(bike);
        }
    }

    /**
     * The no-argument Handler uses the looper of the calling thread, which is the main thread when
     * called from onCreateView, so loadMidgetLog and its file read run there after 1000 ms.
     */
    private void scheduleLogLoad() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMidgetLog();
            }
        }, 1000);
    }

    // Colors the tire labels by whether a sensor is mapped to them and highlights this sensor's tire
    private void styleTireLabels(Sensor sensor) {
        // Tire position numbers do not map to label numbers the same way for every bike type. For
        // example, on type 1 position 2 highlights tireText3 and position 3 highlights tireText2.
        // Labels with a mapped sensor get the clickable color and a tap listener, others the plain
        // text color, and the green highlight is applied afterwards, overriding the color of this
        // sensor's own label. Bike types outside the switch leave every label untouched.
        int index = sensor.getTirePosition();
        int typeIndex = bike.getBikeType();
        switch (typeIndex) {
            case 1:
            case 2:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Map styling runs only when the map has entries; for these two-label types slot 1
                // drives tireText2 and slot 2 drives tireText3.
                if (sensorMap != null && sensorMap.size() > 0) {
                    if (sensorMap.get(1) != null) {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(1));
                            }
                        });
                    } else {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(2) != null) {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(2));
                            }
                        });
                    } else {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                }
                // Positions other than 2 or 3 leave no label highlighted for these types.
                if (index == 2) {
                    tireText3.setTextColor(getResources().getColor(R.color.green));
                    tireText3.setTypeface(null, Typeface.BOLD);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                } else if (index == 3) {
                    tireText2.setTextColor(getResources().getColor(R.color.green));
                    tireText2.setTypeface(null, Typeface.BOLD);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case 3:
            case 5:
            case 18:
                // For these three-label types slots 1 to 3 map to labels 1 to 3, and positions 1
                // to 3 highlight the same-numbered label.
                if (sensorMap != null && sensorMap.size() > 0) {
                    if (sensorMap.get(1) != null) {
                        tireText1.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(1));
                            }
                        });
                    } else {
                        tireText1.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(2) != null) {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(2));
                            }
                        });
                    } else {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(3) != null) {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(3));
                            }
                        });
                    } else {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                }
                if (index == 1) {
                    tireText1.setTextColor(getResources().getColor(R.color.green));
                    tireText1.setTypeface(null, Typeface.BOLD);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                } else if (index == 2) {
                    tireText2.setTextColor(getResources().getColor(R.color.green));
                    tireText2.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                } else if (index == 3) {
                    tireText3.setTextColor(getResources().getColor(R.color.green));
                    tireText3.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case 4:
            case 17:
                // Slots still map 1 to 3 onto labels 1 to 3 here, but the highlight uses positions
                // 1, 3 and 4 for labels 1, 2 and 3, so position 2 highlights nothing.
                if (sensorMap != null && sensorMap.size() > 0) {
                    if (sensorMap.get(1) != null) {
                        tireText1.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(1));
                            }
                        });
                    } else {
                        tireText1.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(2) != null) {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(2));
                            }
                        });
                    } else {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(3) != null) {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(3));
                            }
                        });
                    } else {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                }
                if (index == 1) {
                    tireText1.setTextColor(getResources().getColor(R.color.green));
                    tireText1.setTypeface(null, Typeface.BOLD);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                } else if (index == 3) {
                    tireText2.setTextColor(getResources().getColor(R.color.green));
                    tireText2.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                } else if (index == 4) {
                    tireText3.setTextColor(getResources().getColor(R.color.green));
                    tireText3.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case 6:
                // Type 6 highlights by position 2 to label 2, 3 to label 3 and 4 to label 1;
                // position 1 highlights nothing.
                if (sensorMap != null && sensorMap.size() > 0) {
                    if (sensorMap.get(1) != null) {
                        tireText1.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(1));
                            }
                        });
                    } else {
                        tireText1.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(2) != null) {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(2));
                            }
                        });
                    } else {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(3) != null) {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(3));
                            }
                        });
                    } else {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                }
                if (index == 2) {
                    tireText2.setTextColor(getResources().getColor(R.color.green));
                    tireText2.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                } else if (index == 3) {
                    tireText3.setTextColor(getResources().getColor(R.color.green));
                    tireText3.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                } else if (index == 4) {
                    tireText1.setTextColor(getResources().getColor(R.color.green));
                    tireText1.setTypeface(null, Typeface.BOLD);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case 7:
            case 9:
                // Four-label types 7 and 9 map slots and positions 1 to 4 directly onto labels 1
                // to 4.
                if (sensorMap != null && sensorMap.size() > 0) {
                    if (sensorMap.get(1) != null) {
                        tireText1.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(1));
                            }
                        });
                    } else {
                        tireText1.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(2) != null) {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(2));
                            }
                        });
                    } else {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(3) != null) {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(3));
                            }
                        });
                    } else {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(4) != null) {
                        tireText4.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(4));
                            }
                        });
                    } else {
                        tireText4.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                }
                if (index == 1) {
                    tireText1.setTextColor(getResources().getColor(R.color.green));
                    tireText1.setTypeface(null, Typeface.BOLD);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                    tireText4.setTypeface(null, Typeface.NORMAL);
                } else if (index == 2) {
                    tireText2.setTextColor(getResources().getColor(R.color.green));
                    tireText2.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                    tireText4.setTypeface(null, Typeface.NORMAL);
                } else if (index == 3) {
                    tireText3.setTextColor(getResources().getColor(R.color.green));
                    tireText3.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                    tireText4.setTypeface(null, Typeface.NORMAL);
                } else if (index == 4) {
                    tireText4.setTextColor(getResources().getColor(R.color.green));
                    tireText4.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case 10:
                // Type 10 maps slots directly but highlights position 1 to label 1, 2 to label 3,
                // 3 to label 4 and 4 to label 2.
                if (sensorMap != null && sensorMap.size() > 0) {
                    if (sensorMap.get(1) != null) {
                        tireText1.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(1));
                            }
                        });
                    } else {
                        tireText1.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(2) != null) {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(2));
                            }
                        });
                    } else {
                        tireText2.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(3) != null) {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(3));
                            }
                        });
                    } else {
                        tireText3.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                    if (sensorMap.get(4) != null) {
                        tireText4.setTextColor(MaterialColors.getColor(rootView, R.attr.clickableColor, Color.BLACK));
                        tireText4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tireSelectListener.onSelect((String) sensorMap.get(4));
                            }
                        });
                    } else {
                        tireText4.setTextColor(MaterialColors.getColor(rootView, R.attr.generalTextColor, Color.BLACK));
                    }
                }
                if (index == 1) {
                    tireText1.setTextColor(getResources().getColor(R.color.green));
                    tireText1.setTypeface(null, Typeface.BOLD);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                    tireText4.setTypeface(null, Typeface.NORMAL);
                } else if (index == 2) {
                    tireText3.setTextColor(getResources().getColor(R.color.green));
                    tireText3.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                    tireText4.setTypeface(null, Typeface.NORMAL);
                } else if (index == 3) {
                    tireText4.setTextColor(getResources().getColor(R.color.green));
                    tireText4.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText2.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                } else if (index == 4) {
                    tireText2.setTextColor(getResources().getColor(R.color.green));
                    tireText2.setTypeface(null, Typeface.BOLD);
                    tireText1.setTypeface(null, Typeface.NORMAL);
                    tireText3.setTypeface(null, Typeface.NORMAL);
                    tireText4.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case 11:
            case 19:
                // These single-label types always highlight tireText2, whatever the position or
                // map, and attach no tap listener.
                tireText2.setTextColor(getResources().getColor(R.color.green));
                tireText2.setTypeface(null, Typeface.BOLD);
                break;
        }
    }

    /**
     * Sets label text per bike type, some through named string resources and some through numeric
     * resource ids. Type 8 shares visibility and highlighting with the two-label group but gets
     * its own front text here; unknown types keep the layout text.
     */
    private void setTireLabels(Bike bike) {
        switch (bike.getBikeType()) {
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                tireText2.setText(getString(R.string.frontTire));
                tireText3.setText(getString(R.string.rearTire));

                break;
            case 3:
                tireText1.setText(getString(2131887220));
                tireText2.setText(getString(2131887236));
                tireText3.setText(getString(2131887234));

                break;
            case 4:
            case 17:
                tireText1.setText(getString(2131887224));
                tireText2.setText(getString(2131887232));
                tireText3.setText(getString(2131887222));

                break;
            case 5:
                tireText1.setText(getString(R.string.frontTire));
                tireText2.setText(getString(R.string.rearTire));
                tireText3.setText(getString(2131887228));

                break;
            case 6:
                tireText1.setText(getString(R.string.frontTire));
                tireText2.setText(getString(2131887238));
                tireText3.setText(getString(R.string.rearTire));

                break;
            case 7:
            case 9:
                tireText1.setText(getString(2131887224));
                tireText2.setText(getString(2131887236));
                tireText3.setText(getString(2131887234));
                tireText4.setText(getString(2131887222));

                break;
            case 8:
                tireText2.setText(getString(2131887230));
                tireText3.setText(getString(R.string.rearTire));

                break;
            case 10:
                tireText1.setText(getString(2131887224));
                tireText2.setText(getString(2131887222));
                tireText3.setText(getString(2131887218));
                tireText4.setText(getString(2131887232));

                break;
            case 11:
                tireText2.setText(getString(2131887242));

                break;
            case 18:
                tireText1.setText(getString(2131887218));
                tireText2.setText(getString(R.string.rearTire));
                tireText3.setText(getString(R.string.frontTire));

                break;
            case 19:
                tireText2.setText(getString(2131887216));

                break;
        }
    }

    /**
     * Uses the same bike-type groups as styleTireLabels. hideView makes views INVISIBLE rather
     * than GONE, so hidden labels keep their space and the visible ones stay in fixed positions.
     */
    private void setTireVisibility(Bike bike) {
        switch (bike.getBikeType()) {
            case 1:
            case 2:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                showView(tireText2);
                showView(tireText3);
                hideView(tireText1);
                hideView(tireText4);

                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 17:
            case 18:
                showView(tireText1);
                showView(tireText2);
                showView(tireText3);
                hideView(tireText4);

                break;

            case 7:
            case 9:
            case 10:
                showView(tireText1);
                showView(tireText2);
                showView(tireText3);
                showView(tireText4);

                break;

            case 11:
            case 19:
                showView(tireText2);

                hideView(tireText1);
                hideView(tireText3);
                hideView(tireText4);

                break;
        }
    }

    /**
     * isMidget is derived from the sensor type before refreshType and updateFirmwareButton run,
     * because both read it.
     */
    private void setSensorType(Sensor sensor) {
        if (!Sensor.isMidgetSensor(sensor.getType())) {
            isMidget = true;
        } else {
            isMidget = false;
        }

        // true makes refreshType read the stored type instead of overwriting it with the default
        // selectedType.
        refreshType(true);
        updateFirmwareButton(sensor);
    }

    /**
     * Built once in setupGraph from the lists; pressure goes on the primary scale and temperature
     * on the second scale.
     */
    LineGraphSeries pressureSeries, temperatureSeries;

    private GraphView graphView;

    /**
     * Number of kept log rows; the loader raises it only together with one append to each of the
     * three lists, so it equals their sizes.
     */
    int pointCount = 0;
    /**
     * As the loader fills them, minPressure and maxPressure hold the rounded temperature bounds
     * and minTime and maxTime hold the rounded pressure bounds. refreshGraphLater pads the first
     * pair onto the second scale and the second pair onto the primary axis. The starting values
     * stay in place when no row is kept.
     */
    int minPressure = -50, maxPressure = 80;
    int minTime = 0, maxTime = 800;

    /**
     * Raw List holding Double pressures, so reads need casts, as in buildPressurePoints and the
     * tap listeners.
     */
    List pressureValues = new ArrayList<Double>();
    List<Double> temperatureValues = new ArrayList<>();
    List<Long> timestamps = new ArrayList<>();

    /**
     * The locale's short date format, used only for its pattern.
     */
    SimpleDateFormat dateFormat =
            (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);

    // Short date pattern without the year, time on a second line
    String datePattern = dateFormat.toPattern().replaceAll("\\W?[Yy]+\\W?", "") + "\nHH:mm";
    /**
     * Example: pattern "dd.MM.yyyy" loses ".yyyy" and becomes "dd.MM\nHH:mm", and "M/d/yy" becomes
     * "M/d\nHH:mm". Used for x-axis labels and tap toasts.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(datePattern);

    /**
     * 24 × 60 × 60 × 1000 milliseconds; whole-day differences come from integer division by this
     * value.
     */
    long millisPerDay = 86400000L;

    /**
     * Registered in a field initializer because a result launcher must be registered before the
     * fragment starts. Non-OK results are ignored.
     */
    ActivityResultLauncher oadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object result) {
            handleResult((ActivityResult) result);
        }

        public void handleResult(ActivityResult result) {
            Log.e(TAG, "onActivityResult: startOadForResult = " + result);
            if (result.getResultCode() == Activity.RESULT_OK) {
                // Fetches the Sensor again by address so the text and button reflect the firmware
                // after the update screen closes.
                sensor = Sensor.getInstance(sensorBda);
                Log.d(TAG, "onActivityResult: sensor = " + sensor);
                if (sensor != null && sensor.getBda() != null) {
                    showFirmware(sensor);
                    updateFirmwareButton(sensor);
                }
            }
        }
    });

    /**
     * pressureFormat gives one decimal for psi axis labels; temperatureFormat gives two decimals
     * and is used for bar and ksc axis labels.
     */
    private DecimalFormat pressureFormat = new DecimalFormat("0.0"),
            temperatureFormat = new DecimalFormat("0.00");

    /**
     * Read by the scroll view touch listener; while true, touches pass through and the view
     * scrolls.
     */
    private boolean scrollEnabled = true;

    /**
     * The map and callbacks are stored as references, not copies, so later changes to the caller's
     * map are visible when a tire label is tapped.
     */
    public static SensorDetailsFragment newInstance(String bikeId, boolean isSharee, String bda, int position, Map map, TireSelectListener tireSelectListener, ActionGate actionGate) {
        SensorDetailsFragment fragment = new SensorDetailsFragment();

        fragment.bikeId = bikeId;
        fragment.isSharee = isSharee;
        fragment.sensorBda = bda;
        fragment.sensorMap = map;
        fragment.itemPosition = position;
        fragment.tireSelectListener = tireSelectListener;
        fragment.actionGate = actionGate;

        Log.e(TAG, "newInstance: mSensorBda = " + fragment.sensorBda + ", mItemPos = " + fragment.itemPosition + ", mSensorMap = " + map);

        return fragment;
    }

    /**
     * Reads the log row by row, keeping rows whose cleaned address equals sensorBda, whose time is
     * at most seven whole days old, and whose raw pressure is neither 2047 nor 1023. It appends
     * converted pressure, temperature and time to the parallel lists and widens the bounds. It
     * runs on the main thread via scheduleLogLoad. setupGraph follows whenever the file was read,
     * even with no kept rows.
     */
    private void loadMidgetLog() {
        try {
            // Load the midget log file
            File midgetLog = new File(FoboApplication.instance.getExternalFilesDir(null), "midget_log.csv");
            // With no file, the no-data state is set directly and setupGraph is not called, so the
            // axis captions and markers stay hidden.
            if (midgetLog.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(midgetLog))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Plain comma split with no quote handling; a row needs at least six fields to
                    // be looked at, using column 2 as the address, 3 as the time, 4 as the raw
                    // pressure and 5 as the temperature.
                    String[] row = line.split(",");
                    // Skip header rows and rows of other sensors
                    if (row.length >= 6 && !row[2].equals("BDA") && !row[3].equals("Date & Time")) {
                        // Removes every non-alphanumeric character, so "A1:B2:C3" becomes
                        // "A1B2C3"; the comparison with sensorBda is exact and case-sensitive.
                        String mac = row[2].replaceAll("[^a-zA-Z0-9]", "");
                        if (mac.equals(sensorBda)) {
                            String timeStampString = row[3];
                            if (!timeStampString.equals("")) {
                                // Parsed in the device's default time zone; a new formatter is
                                // created for each matching row.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    long timeStamp = format.parse(timeStampString).getTime();
                                    Date date = new Date();
                                    // Elapsed whole days, truncated: 7.9 days gives 7 and is kept,
                                    // 8.0 gives 8 and is dropped. A time in the future gives 0 or
                                    // less and is kept.
                                    long aWeekAgoTimeStamp = (date.getTime() - timeStamp) / millisPerDay;
                                    // Only the last 7 days, without the raw values 2047 and 1023
                                    if (aWeekAgoTimeStamp <= 7
                                            && Integer.parseInt(row[4]) != 2047
                                            && Integer.parseInt(row[4]) != 1023) {
                                        // The three lists grow together, one entry each per kept
                                        // row, and pointCount counts those rows. The point
                                        // builders size their arrays from pointCount and read all
                                        // three lists with the same index.
                                        // Parsed first, so a row that does not parse adds to no list.
                                        // convertTemperature returns text. Commas become dots
                                        // because Double.parseDouble accepts only a dot as the
                                        // decimal separator.
                                        double temperature = Double.parseDouble(UnitHelper.convertTemperature(row[5]).replace(",", "."));
                                        // The first kept row is appended unconditionally; later
                                        // rows only when strictly newer than the last kept one.
                                        // Rows at 10:00, 09:00 and 11:00 keep 10:00 and 11:00.
                                        // This keeps the times ascending and free of duplicates.
                                        if (timestamps.size() == 0) {
                                            addTimestamp(timeStamp);
                                            addPressure(UnitHelper.convertPressure(Integer.parseInt(row[4])));
                                            addTemperature(temperature);
                                            // Bounds are recomputed by scanning the whole list
                                            // after each append, so the cost grows with the square
                                            // of the kept row count.
                                            minPressure = minOf(temperatureValues);
                                            maxPressure = maxOf(temperatureValues);
                                            minTime = minOf(pressureValues);
                                            maxTime = maxOf(pressureValues);
                                            pointCount++;
                                        } else if (timeStamp > (long) timestamps.get(pointCount - 1)) {
                                            addTimestamp(timeStamp);
                                            addPressure(UnitHelper.convertPressure(Integer.parseInt(row[4])));
                                            addTemperature(temperature);
                                            minPressure = minOf(temperatureValues);
                                            maxPressure = maxOf(temperatureValues);
                                            minTime = minOf(pressureValues);
                                            maxTime = maxOf(pressureValues);
                                            pointCount++;
                                        }
                                    }
                                } catch (ParseException | NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                br.close();
                }
                // With zero kept rows the series are empty, and refreshGraphLater then shows the
                // no-data text instead of the graph.
                setupGraph();
            } else {
                noDataText.setVisibility(View.VISIBLE);
                graphView.setVisibility(View.GONE);
                deleteIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        } catch (IOException e) {
            noDataText.setVisibility(View.VISIBLE);
            graphView.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    // Sensor types are stored per bike as comma-separated "bda-type" entries
    private void refreshType(boolean fromLoad) {
        // Example: stored "X1-2,Y9-1" with sensorBda "Y9" finds "Y9", cuts the address plus two
        // characters, "Y9-1", and on load reads the last character, so selectedType becomes 1. The
        // cut length assumes a one-digit type after the dash.
        sensorTypes = FoboApplication.instance.getStringPreference("SENSOR_TYPE_" + bikeId, "");
        Log.e(TAG, "refreshType: sensorTypes = " + sensorTypes);
        if (!sensorTypes.isEmpty()) {
            if (sensorTypes.contains(sensorBda)) {
                int startIndex = sensorTypes.indexOf(sensorBda);
                int endIndex = startIndex + sensorBda.length() + 2;
                String part = sensorTypes.substring(startIndex, endIndex);
                if (fromLoad) {
                    String isTypeDigit = part.substring(part.length() - 1);
                    // Any stored digit other than 1 or 2 falls back to type 1.
                    if (isTypeDigit.equals("1") || isTypeDigit.equals("2")) {
                        selectedType = Integer.parseInt(isTypeDigit);
                    } else {
                        selectedType = 1;
                    }
                } else {
                    // String.replace rewrites every occurrence of the old entry with the current
                    // choice.
                    sensorTypes = sensorTypes.replace(part, sensorBda + "-" + selectedType);
                }
            } else {
                // A sensor with no entry yet gets one appended with the current selectedType,
                // which on load is its default.
                sensorTypes = sensorTypes + "," + sensorBda + "-" + selectedType;
            }
        } else {
            sensorTypes = sensorBda + "-" + selectedType;
        }
        // Written back on every call, including loads, so the first view of a sensor stores its
        // default type.
        FoboApplication.instance.putStringPreference("SENSOR_TYPE_" + bikeId, sensorTypes);
        // Type 1 gives the front button the left-rounded shape and the rear the right-rounded one;
        // type 2 swaps the shapes. The front is always filled blue and the rear white. The casts
        // require both drawables to be GradientDrawable shapes.
        if (selectedType == 1) {
            frontTypeButton.setBackground(FoboApplication.instance.getDrawable(R.drawable.rounded_corner_border_left));
            ((GradientDrawable) frontTypeButton.getBackground()).setColor(getResources().getColor(R.color.blue));

            rearTypeButton.setBackground(FoboApplication.instance.getDrawable(R.drawable.rounded_corner_border_right));
            ((GradientDrawable) rearTypeButton.getBackground()).setColor(getResources().getColor(R.color.white));

            if (isMidget) {
                typeIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.ic_midget_type_fl));
            } else {
                typeIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.ic_devmidget_type_fl));
            }
        } else if (selectedType == 2) {
            frontTypeButton.setBackground(FoboApplication.instance.getDrawable(R.drawable.rounded_corner_border_right));
            ((GradientDrawable) frontTypeButton.getBackground()).setColor(getResources().getColor(R.color.blue));

            rearTypeButton.setBackground(FoboApplication.instance.getDrawable(R.drawable.rounded_corner_border_left));
            ((GradientDrawable) rearTypeButton.getBackground()).setColor(getResources().getColor(R.color.white));

            if (isMidget) {
                typeIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.ic_midget_type_rl));
            } else {
                typeIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.ic_devmidget_type_rl));
            }
        }
    }

    /**
     * The button shows only for a non-sharee, non-isMidget sensor whose firmware text differs from
     * the stored latest version, with a built-in default used when none is stored. A null firmware
     * never equals the string, so it shows the button.
     */
    private void updateFirmwareButton(Sensor sensor) {
        if (!isSharee && !isMidget) {
            if (FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "FBMSSR_R01.03.05").equals(sensor.getFirmware())) {
                hideView(oadButton);
            } else {
                showView(oadButton);
            }
        } else {
            hideView(oadButton);
        }
    }

    private void confirmDelete(Sensor itemToDelete) {
        // Gets the tire name from the bike type and this sensor's position for the dialog message;
        // the dialog receives the live lists themselves.
        String position = Sensor.getLabel(bike.getBikeType(), itemToDelete.getTirePosition(), false);
        DialogHelper.showNewSensorGraph(requireContext(), String.format(getString(R.string.info_delete), position), pressureValues, temperatureValues, timestamps, itemToDelete.getBda(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.dismissNewSensorGraph();
            }
        });
    }

    /**
     * Called only from the loader together with addPressure and addTemperature, which keeps the
     * three lists the same length.
     */
    private void addTimestamp(Long timeStamp) {
        timestamps.add(timeStamp);
    }

    private void addPressure(double pressure) {
        pressureValues.add(pressure);
    }

    private void addTemperature(double temperature) {
        temperatureValues.add(temperature);
    }

    /**
     * The array is sized by pointCount and filled by list size, which agree under the loader's
     * rule. The x value is the Date's epoch milliseconds, and the ascending order from the loader
     * matches what LineGraphSeries expects.
     */
    private DataPoint[] buildPressurePoints() {
        DataPoint[] points = new DataPoint[pointCount];
        for (int i = 0; i < pressureValues.size(); i++) {
            points[i] = new DataPoint(new Date(timestamps.get(i)), (double) pressureValues.get(i));
        }
        return points;
    }

    /**
     * Uses the same index into timestamps as the pressure points, so both series share x values.
     */
    private DataPoint[] buildTemperaturePoints() {
        DataPoint[] points = new DataPoint[pointCount];
        for (int i = 0; i < temperatureValues.size(); i++) {
            points[i] = new DataPoint(new Date(timestamps.get(i)), temperatureValues.get(i));
        }
        return points;
    }

    /**
     * The last entry of timestamps is the newest kept point, since the loader keeps times in
     * ascending order. The whole-day difference gives "today" below 1, "yesterday" at 1, and the days-ago
     * text otherwise, e.g. 3.5 days shows "3". An empty list also gives "today".
     */
    private String formatLastSeen() {
        String result = "";

        if (!timestamps.isEmpty()) {
            Date now = new Date();
            // Uses the device clock; a newest time in the future gives a negative difference,
            // which is below 1 and reads as today.
            long timeDiff = (now.getTime() - (long) timestamps.get(timestamps.size() - 1)) / millisPerDay;

            if (timeDiff < 1) {
                result = FoboApplication.instance.getString(R.string.today);
            } else if (timeDiff >= 1 && timeDiff < 2) {
                result = FoboApplication.instance.getString(R.string.yesterday);
            } else {
                result = String.format(FoboApplication.instance.getString(R.string.days_ago), String.valueOf(Math.round(timeDiff)));
            }
        } else {
            result = FoboApplication.instance.getString(R.string.today);
        }

        return result;
    }

    /**
     * The bike id and sensor address go as extras, and the launch goes through oadLauncher so its
     * callback refreshes the firmware on return.
     */
    private void startOadActivity() {
        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), OadActivity.class);
        intent.putExtra("bikeId", bikeId);
        intent.putExtra("bda", sensorBda);
        if (oadLauncher != null) {
            oadLauncher.launch(intent);
        }
    }

    /**
     * getLastSeenTimestamp is in seconds, hence the division of now by 1000. The icon name is the
     * prefix plus the status from checkBatteryStatus: a status of "100" with the sensor last seen
     * 10 minutes ago loads "ic_batt_grey_100".
     */
    private void showBattery(Sensor sensor) {
        String gratify = "ic_batt_";

        long now = new Date().getTime();
        // Grey icon when the sensor was last seen more than 5 minutes ago
        if ((now / 1000 - sensor.getLastSeenTimestamp()) > 300L) {
            gratify = "ic_batt_grey_";
        }
        batteryIcon.setImageDrawable(FoboApplication.getDrawableByName(gratify + Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), Sensor.isMidgetSensor(sensor.getType()))));
    }

    private void showBda(Sensor sensor) {
        bdaText.setText(sensor.getBda());
    }

    /**
     * Shown by onClick for any battery status other than "100" or "50"; no buttons are passed.
     */
    private void showErrorDialog() {
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.battery_critical), getString(R.string.warning_update_firmware), null);
    }

    /**
     * A null or empty firmware shows "-".
     */
    private void showFirmware(Sensor sensor) {
        if (sensor.getFirmware() != null && !sensor.getFirmware().isEmpty()) {
            firmwareText.setText(sensor.getFirmware());
        } else {
            firmwareText.setText("-");
        }
    }

    /**
     * Seconds are scaled to milliseconds; the L suffix keeps the product in long arithmetic.
     */
    private void showLastSeen(Sensor sensor) {
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        df.setTimeZone(TimeZone.getDefault());
        lastSeenText.setText(df.format(new Date(sensor.getLastSeenTimestamp() * 1000L)));
    }

    /**
     * Raw 2047 and 1023 show "-". Below 10 only the gauge pressure, rounded up, is formatted;
     * otherwise it is added to the raw value. A raw 200 with a gauge of 101.3 formats 200 + 102 =
     * 302.
     */
    private void showPressure(Sensor sensor) {
        String text = "-";
        if (sensor.getPressure() != 2047 && sensor.getPressure() != 1023) {
            double gaugePressureKpa = GaugePressureHelper.getGaugePressure();
            int pressure = sensor.getPressure();
            if (pressure < 10) {
                text = UnitHelper.formatPressure((int) Math.ceil(gaugePressureKpa));
            } else {
                text = UnitHelper.formatPressure(pressure + (int) Math.ceil(gaugePressureKpa));
            }
            text = text + " " + pressureUnit;
        }
        pressureText.setText(text);
    }

    /**
     * The unit is appended with no space, unlike the pressure text.
     */
    private void showTemperature(Sensor sensor) {
        String text = UnitHelper.convertTemperature(String.valueOf(sensor.getTemperature())) + temperatureUnit;
        temperatureText.setText(text);
    }

    /**
     * Confirming starts the update screen; cancel passes no listener, so it only closes the
     * dialog.
     */
    private void confirmFirmwareUpdate() {
        DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(),
                getString(R.string.warning_sensor_update), getString(R.string.new_firmware_message2),
                getString(R.string.update_sensor), getString(R.string.cancel),
                (dialog, which) -> startOadActivity(),
                null);
    }

    /**
     * Pressure is drawn blue on the primary scale and temperature red on the second scale, each
     * with 12-pixel point markers. Either tap shows a toast with the time and both readings at
     * that row.
     */
    private void setupGraph() {
        pressureSeries = new LineGraphSeries(buildPressurePoints());
        pressureSeries.setTitle(FoboApplication.instance.getString(R.string.pressure_graph));
        pressureSeries.setColor(Color.BLUE);
        pressureSeries.setDrawDataPoints(true);
        pressureSeries.setDataPointsRadius(12.0F);
        pressureSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                int count = 0;
                while (count < timestamps.size()) {
                    // The cast makes one side a primitive, so the Long is unboxed and compared by
                    // value; the tapped x is the same millisecond value stored in timestamps.
                    if (timestamps.get(count) == (long) dataPoint.getX()) {
                        break;
                    }
                    count++;
                }
                ToastHelper.showToast(
                        FoboApplication.instance.getApplicationContext(),
                        FoboApplication.instance.getString(R.string.time) + ": " + dateTimeFormat.format(new Date((long) dataPoint.getX())) + "\n" +
                                FoboApplication.instance.getString(R.string.pressure_graph) + ": " +
                                UnitHelper.formatPressureDisplay((Double) pressureValues.get(count)) + " " + pressureUnit + "\n" +
                                FoboApplication.instance.getString(R.string.temperature_graph) + ": " +
                                formatTemperature((Double) temperatureValues.get(count)) + " " + temperatureUnit, false);
            }
        });

        // Built from the same timestamps, so a tapped temperature point finds its row the same way
        // as a pressure point.
        temperatureSeries = new LineGraphSeries(buildTemperaturePoints());
        temperatureSeries.setTitle(FoboApplication.instance.getString(R.string.temperature_graph));
        temperatureSeries.setColor(Color.RED);
        temperatureSeries.setDrawDataPoints(true);
        temperatureSeries.setDataPointsRadius(12.0F);
        temperatureSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
            @Override
            public void onTap(Series series, DataPointInterface dataPoint) {
                int count = 0;
                while (count < timestamps.size()) {
                    if (timestamps.get(count) == (long) dataPoint.getX()) {
                        break;
                    }
                    count++;
                }
                ToastHelper.showToast(
                        FoboApplication.instance.getApplicationContext(),
                        FoboApplication.instance.getString(R.string.time) + ": " + dateTimeFormat.format(new Date((long) dataPoint.getX())) + "\n" +
                                FoboApplication.instance.getString(R.string.pressure_graph) + ": " +
                                UnitHelper.formatPressureDisplay((Double) pressureValues.get(count)) + " " + pressureUnit + "\n" +
                                FoboApplication.instance.getString(R.string.temperature_graph) + ": " +
                                formatTemperature((Double) temperatureValues.get(count)) + " " + temperatureUnit, false);
            }
        });

        graphView.addSeries(pressureSeries);
        // Second-scale bounds are set in refreshGraphLater; without them the temperature series
        // has no fixed range.
        graphView.getSecondScale().addSeries(temperatureSeries);

        graphView.getLegendRenderer().setVisible(false);

        // Both axes can be scrolled and pinch-zoomed.
        graphView.getViewport().setScrollable(true);
        graphView.getViewport().setScrollableY(true);

        graphView.getViewport().setScalableY(true);
        graphView.getViewport().setScalable(true);

        // The x-axis title carries the last-seen text from formatLastSeen.
        String lastSeenDate = String.format(FoboApplication.instance.getString(R.string.last_seen), formatLastSeen());
        graphView.getGridLabelRenderer().setHorizontalAxisTitle(lastSeenDate);

        // X labels use dateTimeFormat. Y labels depend on the unit: psi keeps one decimal (32.46
        // gives "32.5"), bar and ksc keep two (2.3 gives "2.30"), and any other unit is truncated
        // to an integer (245.7 gives "245").
        graphView.getGridLabelRenderer().setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    return dateTimeFormat.format(new Date((long) value));
                } else {
                    if (UnitHelper.getPressureUnit().equals("psi")) {
                        return pressureFormat.format(value);
                    } else if (!UnitHelper.getPressureUnit().equals("bar")
                            && !UnitHelper.getPressureUnit().equals("ksc")) {
                        return String.valueOf((int) value);
                    } else {
                        return temperatureFormat.format(value);
                    }
                }
            }
        });

        // Both branches truncate to an integer, so 23.9 shows as "23".
        graphView.getSecondScale().setLabelFormatter(new com.jjoe64.graphview.DefaultLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueY) {
                if (isValueY) {
                    return String.valueOf((int) value);
                } else {
                    return String.valueOf((int) value);
                }
            }
        });

        // Leaves the manually set bounds unrounded and limits the time axis to three labels so the
        // two-line date labels fit.
        graphView.getGridLabelRenderer().setHumanRounding(false);
        graphView.getGridLabelRenderer().setNumHorizontalLabels(3);

        refreshGraphLater();
    }

    /**
     * Runs on the main thread 500 ms after setupGraph; the captions and markers are shown even
     * when the no-data text replaces the graph.
     */
    private void refreshGraphLater() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                if (pressureValues.isEmpty() || temperatureValues.isEmpty()) {
                    noDataText.setVisibility(View.VISIBLE);
                    graphView.setVisibility(View.GONE);
                    deleteIcon.setVisibility(View.GONE);
                } else {
                    noDataText.setVisibility(View.GONE);
                    graphView.setVisibility(View.VISIBLE);
                    deleteIcon.setVisibility(View.VISIBLE);
                }
                pressureLabel.setVisibility(View.VISIBLE);
                pressureLabel.setText(String.format(FoboApplication.instance.getString(R.string.pressure_label), pressureUnit));

                temperatureLabel.setVisibility(View.VISIBLE);
                temperatureLabel.setText(String.format(FoboApplication.instance.getString(R.string.temperature_label), temperatureUnit));

                temperatureMarker.setVisibility(View.VISIBLE);
                pressureMarker.setVisibility(View.VISIBLE);
                // Pad the axis bounds around the loaded values
                if (minTime <= UnitHelper.convertPressure(50)) {
                    minTime = 0;
                } else {
                    minTime = minTime - (int) UnitHelper.convertPressure(50);
                }
                maxTime = maxTime + (int) UnitHelper.convertPressure(50);
                graphView.getViewport().setMinY(minTime);
                graphView.getViewport().setMaxY(maxTime);
                // The temperature range is padded by 10, clamped to -50 when the minimum is below
                // -40: 18 to 31 becomes 8 to 41, and a minimum of -45 becomes -50.
                if (minPressure < -40) {
                    minPressure = -50;
                } else {
                    minPressure = minPressure - 10;
                }
                maxPressure = maxPressure + 10;

                graphView.getSecondScale().setMinY(minPressure);
                graphView.getSecondScale().setMaxY(maxPressure);

                // Redraws with the new viewport bounds.
                graphView.onDataChanged(false, false);
            }
        }, 500);
    }

    /**
     * Needs a non-empty list, since get(0) on an empty list throws; the loader calls it only after
     * an append. Rounds up, so a top value of 31.2 gives 32.
     */
    public Integer maxOf(List doubles) {
        double large = (double) doubles.get(0);
        for (int i = 0; i < doubles.size(); i++) {
            if ((double) doubles.get(i) > large) {
                large = (double) doubles.get(i);
            }
        }
        return (int) Math.ceil(large);
    }

    /**
     * Same precondition as maxOf; rounds down, so 17.8 gives 17 and -3.2 gives -4.
     */
    public Integer minOf(List doubles) {
        double lowest = (double) doubles.get(0);
        for (int i = 0; i < doubles.size(); i++) {
            if ((double) doubles.get(i) < lowest) {
                lowest = (double) doubles.get(i);
            }
        }
        return (int) Math.floor(lowest);
    }

    /**
     * Fahrenheit keeps one decimal (75.02 gives "75.0"); any other unit is truncated to an integer
     * (23.9 gives "23"). Placing default first in the switch does not change which case matches.
     */
    public String formatTemperature(double temperature) {
        String temperatureUnit = UnitHelper.getTemperatureUnit();
        NumberFormat temperatureFormat = new DecimalFormat("0.0");
        switch (temperatureUnit) {
            default:
                return String.valueOf((int) temperature);
            case "fahrenheit":
                return temperatureFormat.format(temperature);
        }
    }

    /**
     * INVISIBLE keeps the view's layout space; a null view is ignored.
     */
    public void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The update button checks battery status first: "100" starts the update screen directly, "50"
     * asks for confirmation first, and anything else shows the warning. The first two also need
     * actionGate to allow the action. The type buttons set selectedType and call
     * refreshType(false), which stores the choice and restyles the toggle.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_oad:
                String batteryStatus = Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), Sensor.isMidgetSensor(sensor.getType()));
                if (batteryStatus.equals("100")) {
                    if (actionGate.isAllowed()) {
                        startOadActivity();
                    }
                } else if (batteryStatus.equals("50")) {
                    if (actionGate.isAllowed()) {
                        confirmFirmwareUpdate();
                    }
                } else {
                    showErrorDialog();
                }
                break;
            case R.id.btn_front_type:
                selectedType = 1;
                refreshType(false);
                break;
            case R.id.btn_rear_type:
                selectedType = 2;
                refreshType(false);
                break;
        }
    }
}
