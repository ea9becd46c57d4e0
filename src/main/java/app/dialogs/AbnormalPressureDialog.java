/*
 * Lets the user view and edit two integer thresholds kept in the app's preferences under
 * ABNORMAL_PRESSURE_MIDGET and ABNORMAL_PRESSURE_OLD_SENSOR. onCreateDialog inflates the form and
 * fills both fields from the stored values, using 1200 and 700 when nothing is stored. It then
 * attaches a confirm handler that parses each field and writes back only the ones that parse.
 * onStart widens the window to 90% of the screen, and onPause dismisses the dialog.
 */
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
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class AbnormalPressureDialog extends DialogFragment {
    DialogInterface.OnClickListener confirmListener;

    /**
     * Returns 90% of the display width from the system resources, cast down to whole pixels: a
     * 1080-pixel-wide screen gives 972. onStart pairs it with WRAP_CONTENT for the height.
     */
    private int getDialogWidth() {
        Resources resources = Resources.getSystem();
        return (int) ((double) resources.getDisplayMetrics().widthPixels * 0.9d);
    }

    public static AbnormalPressureDialog newInstance(DialogInterface.OnClickListener onClickListener) {
        AbnormalPressureDialog confirmDialog = new AbnormalPressureDialog();
        confirmDialog.confirmListener = onClickListener;
        return confirmDialog;
    }

    /**
     * Any pause closes the dialog and drops edits in progress, because only the confirm button
     * writes preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() or its window can be null, and the checks skip resizing in that case.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_abnormal_pressure, null);
        EditText midgetInput = view.findViewById(R.id.pMidgetInput);
        EditText oldSensorInput = view.findViewById(R.id.pOldsensorInput);

        // Populate with existing values or default values
        midgetInput.setText(String.valueOf(FoboApplication.instance.getIntPreference("ABNORMAL_PRESSURE_MIDGET", 1200)));
        oldSensorInput.setText(String.valueOf(FoboApplication.instance.getIntPreference("ABNORMAL_PRESSURE_OLD_SENSOR", 700)));

        builder.setView(view);
        // The handler captures the two fields from this inflation. It runs on the positive button,
        // which AlertDialog closes after the click.
        confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int midgetThreshold = FoboApplication.instance.getIntPreference("ABNORMAL_PRESSURE_MIDGET", 1200);
                int oldSensorThreshold = FoboApplication.instance.getIntPreference("ABNORMAL_PRESSURE_OLD_SENSOR", 700);

                // Each field is handled on its own. An empty field is skipped, and text that
                // parseInt rejects, such as "abc" or "99999999999" (beyond int range), leaves that
                // preference as it was. Any accepted int is stored, negatives included: "1500"
                // replaces 1200.
                if (!midgetInput.getText().toString().equals("")) {
                    try {
                        midgetThreshold = Integer.parseInt(midgetInput.getText().toString());
                        FoboApplication.instance.putIntPreference("ABNORMAL_PRESSURE_MIDGET", midgetThreshold);
                    } catch (NumberFormatException e) {
                        // A value that is not a valid int leaves the stored value untouched.
                    }
                }

                if (!oldSensorInput.getText().toString().equals("")) {
                    try {
                        oldSensorThreshold = Integer.parseInt(oldSensorInput.getText().toString());
                        FoboApplication.instance.putIntPreference("ABNORMAL_PRESSURE_OLD_SENSOR", oldSensorThreshold);
                    } catch (NumberFormatException e) {
                        // A value that is not a valid int leaves the stored value untouched.
                    }
                }
            }
        };

        builder.setPositiveButton(R.string.button_confirm, confirmListener);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Outside production builds the window background is made transparent. The dialog from
        // onCreateDialog already exists when onCreateView runs, so getDialog() has a window here.
        if (!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return getView();
    }
}
