/*
 * Offers two on/off settings, show pressure and reference pressure, plus a done row. Both settings
 * are boolean preferences on the application instance that default to true. Each label is picked
 * from the preference's current value when the dialog is built. Tapping a setting row flips its
 * preference, closes the dialog and then calls the matching PressureChangeListener method, so the
 * caller reads the value already written. Bike id, name, type and sharee flag travel in the
 * arguments and are read in onCreate.
 */
package app.dialogs;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class PressureSettingsDialogFragment extends DialogFragment implements View.OnClickListener {
    private LinearLayout doneRow;
    private LinearLayout referencePressureRow;
    private LinearLayout showPressureRow;
    private TextView showPressureLabel;
    private TextView referencePressureLabel;
    private String type;
    private String name;
    private PressureSettingsDialogFragment.PressureChangeListener listener;
    private String bikeId;
    private boolean isSharee;

    public PressureSettingsDialogFragment() {
    }

    /**
     * Takes 90% of the system display width, truncated: a 720 px screen gives 648 px.
     */
    private int computeDialogWidth() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        double percentageForDialogWidth = 0.9;

        return (int) (displayMetrics.widthPixels * percentageForDialogWidth);
    }

    public static PressureSettingsDialogFragment newInstance(String bikeId, String name,String type, boolean isSharee, PressureSettingsDialogFragment.PressureChangeListener listener) {
        PressureSettingsDialogFragment frag = new PressureSettingsDialogFragment();
        // 1 is only an initial capacity; the bundle grows for the four entries.
        Bundle args = new Bundle(1);
        args.putString("name", name);
        args.putString("type", type);
        args.putString("bikeId", bikeId);
        args.putBoolean("isSharee", isSharee);

        frag.setArguments(args);
        // The listener is kept on the instance, outside the arguments.
        frag.listener = listener;

        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(computeDialogWidth(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 2131951618 is the dialog theme style resource
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2131951618);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.activity_setting_dialog, null);

        doneRow = (LinearLayout) dialogLayout.findViewById(R.id.done_row);
        referencePressureRow = (LinearLayout) dialogLayout.findViewById(R.id.reference_pressure_row);
        showPressureRow  = (LinearLayout) dialogLayout.findViewById(R.id.show_pressure_row);
        showPressureLabel = dialogLayout.findViewById(R.id.show_pressure_settings_label);
        referencePressureLabel = dialogLayout.findViewById(R.id.reference_pressure_settings_label);

        // A preference that was never set counts as true, so the turnon_choice label shows until
        // the user switches the setting off.
        if(!FoboApplication.instance.getBooleanPreference("SHOW_PRESSURE_SETTING",true)){
            showPressureLabel.setText(FoboApplication.instance.getString(R.string.turnoff_choice));
        }else{
            showPressureLabel.setText(FoboApplication.instance.getString(R.string.turnon_choice));
        }

        // The reference pressure row has its own pair of label strings
        if(!FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE",true)){
            referencePressureLabel.setText(FoboApplication.instance.getString(2131886172));
        }else{
            referencePressureLabel.setText(FoboApplication.instance.getString(2131886151));
        }

        builder.setView(dialogLayout);

        // All three rows share onClick, which tells them apart by view id.
        doneRow.setOnClickListener(this);
        referencePressureRow.setOnClickListener(this);
        showPressureRow.setOnClickListener(this);

        Dialog dialog = builder.create();

        dialog.show();

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Done is the only row that notifies before dismissing.
            case R.id.done_row:
                if (this.listener != null) this.listener.onDoneClicked();
                this.dismiss();
                break;

            case R.id.reference_pressure_row:
                // Reads with the same true default as the label code, so the first tap on a
                // never-set preference writes false.
                if(FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE",true)){
                    FoboApplication.instance.putBooleanPreference("REFERENCE_PRESSURE",false);
                }else{
                    FoboApplication.instance.putBooleanPreference("REFERENCE_PRESSURE",true);
                }
                this.dismiss();
                if (this.listener != null) this.listener.onReferencePressureToggled();
                break;

            case R.id.show_pressure_row:
                if(FoboApplication.instance.getBooleanPreference("SHOW_PRESSURE_SETTING",true)){
                    FoboApplication.instance.putBooleanPreference("SHOW_PRESSURE_SETTING",false);
                }else{
                    FoboApplication.instance.putBooleanPreference("SHOW_PRESSURE_SETTING",true);
                }
                // The preference is written before the dialog closes and the listener runs, so the
                // listener sees the new value.
                this.dismiss();
                if (this.listener != null) this.listener.onShowPressureToggled();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.bikeId = this.getArguments().getString("bikeId");
        this.name = this.getArguments().getString("name");
        this.type = this.getArguments().getString("type");
        this.isSharee = this.getArguments().getBoolean("isSharee");
    }

    /**
     * Each toggle method is called after its preference has already been flipped.
     */
    public interface PressureChangeListener {
        void onReferencePressureToggled();

        void onShowPressureToggled();

        void onDoneClicked();
    }
}
