package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import app.document.UnitHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

/**
 * Dialog with three linked NumberPickers for the minimum, recommended and maximum pressure of one
 * row. The pickers hold steps in the current unit. The fields hold values converted by
 * toStoredPressure, and the positive button reports those fields.
 */
public class PressureRangeDialog extends DialogFragment implements View.OnClickListener, View.OnLongClickListener {
    private int minPressure;
    private int recPressure;
    private int maxPressure;

    private int unitBar = 0;
    private int unitKpa = 1;
    private int unitKsc = 2;
    private int unitPsi = 3;

    private String bikeRowLabel;
    public interface PressureRangeListener{
        void onRangeSet(int min, int rec, int max);
    }
    /**
     * Takes 90% of the full display width. For example, a 1080 px wide display gives 972 px.
     */
    private int dialogWidth() {
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    /**
     * Converts a picker step to a stored value, and the cast truncates. Step 25 gives 250 for bar,
     * 245 for ksc (2.5 / 0.0101972 = 245.2) and 172 for psi (25 / 0.145038 = 172.4). Any other
     * unit string takes the default branch, so 25 gives 250.
     */
    private int toStoredPressure(int value) {
        switch (UnitHelper.getPressureUnit()) {
            case "bar": return (int) ((value * 0.1) / 0.01);
            case "ksc": return (int) ((value * 0.1) / 0.0101972);
            case "psi": return (int) (value / 0.145038);
            default:    return (int) (value * 10.0);
        }
    }

    /**
     * Inverse of toStoredPressure, but it rounds where that method truncates, so a step survives
     * the round trip: psi 172 gives round(24.95) = 25. The default branch uses integer division,
     * so 255 gives 25.
     */
    private int toDisplayPressure(int stored) {
        switch (UnitHelper.getPressureUnit()) {
            case "bar": return (int) java.lang.Math.round((stored * 0.01) / 0.1);
            case "ksc": return (int) java.lang.Math.round((stored * 0.0101972) / 0.1);
            case "psi": return (int) java.lang.Math.round(stored * 0.145038);
            default:    return stored / 10;
        }
    }

    private PressureRangeListener rangeListener;
    /**
     * The listener is used for communication between calling activity/fragment and dialog fragment.
     * When setting is set at this dialog fragment, the calling activity/fragment can receive
     * changes from this fragment.
     */

    public static PressureRangeDialog newInstance(
            int min,
            int rec,
            int max,
            String rowLabel,
            PressureRangeListener listener
    ) {
        // Only the numbers and the label go into the Bundle, under the keys that onCreate reads back.
        // The listener is kept only in a field.
        PressureRangeDialog fragment = new PressureRangeDialog();
        Bundle args = new Bundle(4);
        args.putInt("min", min);
        args.putInt("rec", rec);
        args.putInt("max", max);
        args.putString("bikeRow", rowLabel);
        fragment.setArguments(args);
        fragment.rangeListener = listener;
        return fragment;
    }

    /// This method sets up each NumberPicker with the appropriate conversion formatter,
    /// initial value, and click listeners.
    private void setupPicker(NumberPicker picker, int storedPressure) {
        // Step ranges per unit: psi 5..115 is shown as whole psi with one decimal. Bar 4..79 and
        // ksc 5..80 are shown as step × 0.1 with two decimals. kPa 4..79 is shown as step × 10,
        // i.e. 40..790, which is where the 40 and 790 limits in the recommended listener come
        // from. String.format uses the default locale, so the decimal separator can be a comma.
        switch (UnitHelper.getPressureUnit()) {
            case "psi":
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int displayValue) {
                        double converted = displayValue * 1.0;
                        return String.format("%.1f", converted);
                    }
                });
                picker.setMinValue(5);
                picker.setMaxValue(115);
                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayPressure(storedPressure));
                break;

            case "bar":
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int displayValue) {
                        double converted = displayValue * 0.1;
                        return String.format("%.2f", converted);
                    }
                });
                picker.setMinValue(4);
                picker.setMaxValue(79);
                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayPressure(storedPressure));
                break;

            case "ksc":
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int displayValue) {
                        double converted = displayValue * 0.1;
                        return String.format("%.2f", converted);
                    }
                });
                picker.setMinValue(5);
                picker.setMaxValue(80);
                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayPressure(storedPressure));
                break;

            // Any unit string not matched above also lands here and gets the kPa range and format.
            case "kpa":
            default:
                picker.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int displayValue) {
                        int converted = displayValue * 10;
                        return String.format("%d", converted);
                    }
                });
                picker.setMinValue(4);
                picker.setMaxValue(79);
                picker.setWrapSelectorWheel(false);
                picker.setValue(toDisplayPressure(storedPressure));
                break;
        }

        // Clicks do nothing and long clicks are consumed
        picker.setOnClickListener(this);
        picker.setOnLongClickListener(this);
    }

    /// This method uses reflection to call the picker's hidden changeValueByOne(true),
    /// advancing the picker by one step.
    private void bumpPickerValue(NumberPicker picker) {
        // A successful call moves the picker one step up. Unlike setValue, this reaches the
        // OnValueChangeListener, so the listener attached just before it runs. Any reflection
        // failure is swallowed and the picker keeps the value from setupPicker.
        try {
            Method method = picker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(picker, true);
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialogStyle);
        View dialogContent = getActivity().getLayoutInflater().inflate(R.layout.dialog_pressure_range, null);

        // Access NumberPickers inside dialog_pressure_range
        NumberPicker recommendedPicker = dialogContent.findViewById(R.id.pressure_picker_recommended);
        NumberPicker pickerMin = dialogContent.findViewById(R.id.pressure_picker_min);
        NumberPicker pickerMax = dialogContent.findViewById(R.id.pressure_picker_max);

        setupPicker(pickerMin, minPressure);
        pickerMin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int olderVal, int newVal) {
                // Ensure minimum value is always less than recommended by clamping minimum
                if (newVal >= recommendedPicker.getValue()) {
                    newVal = recommendedPicker.getValue() - 1;
                    pickerMin.setValue(newVal);
                }
                minPressure = toStoredPressure(newVal); // store in kPa
                getArguments().putInt("min", minPressure);
            }
        });
        bumpPickerValue(pickerMin);

        setupPicker(recommendedPicker, recPressure);
        recommendedPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int olderVal, int newVal) {
                // Keep the recommended pressure value within the min/max range
                if (newVal == picker.getMaxValue()) newVal = picker.getMaxValue()-1;
                if (newVal == picker.getMinValue()) newVal = picker.getMinValue()+1;

                // Adjust both minimum and maximum pressures based on recommended value
                recPressure = toStoredPressure(newVal); // store in kPa
                // Min is 92% of rec, rounded to a multiple of 10. Rec 250 gives round(23.0) × 10 =
                // 230. Rec 60 gives round(5.52) = 6, i.e. 60, which equals rec, so the next line
                // drops it to 50. After that, a result under 40 or any rec of 50 or less is forced
                // to 40.
                minPressure = (int) java.lang.Math.round(((double) recPressure / 10 * 0.92)) * 10; // 92%
                if (minPressure == recPressure) minPressure = recPressure - 10;

                // Clamp minimum to its lowest allowed value
                if (minPressure < 40 || recPressure <= 50) minPressure = 40;

                // Max is 125% of rec, rounded to a multiple of 10. Rec 200 gives 250, and rec 50
                // gives round(6.25) = 6, i.e. 60. Any result over 790 or any rec of 780 or more is
                // then forced to 790.
                maxPressure = (int) java.lang.Math.round(((double) recPressure / 10 * 1.25)) * 10; // 125%
                if (maxPressure == recPressure) maxPressure = recPressure + 10;

                // Clamp maximum to its highest allowed value
                if (maxPressure > 790 || recPressure >= 780) maxPressure = 790;

                // Apply the dynamic adjustments to the picker UI
                pickerMin.setValue(toDisplayPressure(minPressure));
                // setValue does not run the min and max listeners, which is why minPressure and
                // maxPressure are assigned directly above. Only "rec" is put back below, and the
                // positive button reads the fields.
                pickerMax.setValue(toDisplayPressure(maxPressure));

                // Reset
                picker.setValue(newVal);

                // Save to arguments
                getArguments().putInt("rec", recPressure); // store in kPa
            }
        });
        bumpPickerValue(recommendedPicker);

        setupPicker(pickerMax, maxPressure);
        pickerMax.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int olderVal, int newVal) {
                // Ensure maximum value is always greater than recommended by clamping maximum
                if (newVal <= recommendedPicker.getValue()) {
                    // Mirrors the min listener: max always stays at least one step above the
                    // recommended picker.
                    newVal = recommendedPicker.getValue() + 1;
                    pickerMax.setValue(newVal);
                }
                maxPressure = toStoredPressure(newVal); // store in kPa
                getArguments().putInt("max", maxPressure);
            }
        });
        bumpPickerValue(pickerMax);

        // Pre-validate initial values
        // Ensure minimum picker value is below the recommended picker value
        if (pickerMin.getValue() >= recommendedPicker.getValue()) {
            // Runs after all three bumps, because each bump can move a picker one step up.
            int newMin = recommendedPicker.getValue() - 1;
            pickerMin.setValue(newMin);
            minPressure = toStoredPressure(newMin);
            getArguments().putInt("min", minPressure);
        }

        // Ensure recommended is not at the picker maximum and minimum stays below it
        int currentRec = recommendedPicker.getValue();
        int currentMin = pickerMin.getValue();
        // If rec sits on its top step it drops by one. Min moves one step below the new rec only
        // when it collides with it, compared against the min value read before the drop.
        if (currentRec == recommendedPicker.getMaxValue()) {
            currentRec = recommendedPicker.getMaxValue() - 1;
            recPressure = toStoredPressure(currentRec);
            recommendedPicker.setValue(currentRec);
            getArguments().putInt("rec", recPressure);
            if (currentRec == currentMin) {
                int nextRec = recommendedPicker.getValue() - 1;
                pickerMin.setValue(nextRec);
                minPressure = toStoredPressure(nextRec);
                getArguments().putInt("min", minPressure);
            }
        }

        builder.setPositiveButton(getText(R.string.ckd_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the fields in stored units, not the picker steps.
                rangeListener.onRangeSet(minPressure, recPressure, maxPressure);
            }
        });

        // A null listener means Cancel dismisses without calling rangeListener.
        builder.setNegativeButton(getText(R.string.ckd_cancel), null);

        // String resource format with enclosed string format as well
        String diagText = String.format(getString(R.string.dia_string_pressure_range), bikeRowLabel);
        builder.setTitle(diagText);
        builder.setView(dialogContent);


        return builder.create();

    }

    @Override
    public void onClick(View v) {}

    @Override
    public boolean onLongClick(View v){
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // transparent dialog window background
        if (!FoboApplication.instance.isProductionBuild()) {
            // The transparent background applies only when the build is not a production build.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // return "this" dialog view
        return getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // check if current dialog reference is available
        if (getDialog() != null && getDialog().getWindow() != null) {
            // set width to fixed & height to dynamic
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve pressure data from previous argument
        minPressure = getArguments().getInt("min");
        recPressure = getArguments().getInt("rec");
        maxPressure = getArguments().getInt("max");

        bikeRowLabel = getArguments().getString("bikeRow");

    }
}
