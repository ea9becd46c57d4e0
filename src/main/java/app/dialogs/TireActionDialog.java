/*
 * Lists the possible actions for one tire and reports the tapped index, together with the tire
 * position, action type and sharee flag, to the hosting activity. newInstance stores every input
 * in the arguments bundle, so they survive recreation. onCreateDialog copies them into fields,
 * then picks one string-array resource from the sharee flag, action type, bike type and sensor
 * type. onCreate runs first and takes the listener from the host activity, so the listener is in
 * place before any item can be tapped.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.color.MaterialColors;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class TireActionDialog extends DialogFragment {
    /**
     * These copies of the arguments are read by the item click handler after onCreateDialog has
     * filled them.
     */
    private int tirePosition, actionType, bikeType;
    private String tireLabel, sensorType;
    private boolean isSharee;

    private ActionListener listener;

    private int getDialogWidth(){
        return (int)(Resources.getSystem().getDisplayMetrics().widthPixels*0.90);
    }


    /**
     * The label is used only for the title; the other values choose the option list or are passed
     * back on a tap.
     */
    public static TireActionDialog newInstance(int tirePosition, String label, int actionType, int bikeType, String sensorType, boolean isSharee) {
        TireActionDialog fragment = new TireActionDialog();
        Bundle b = new Bundle();
        b.putInt("tirePosition", tirePosition);
        b.putString("tireLabel", label);
        b.putInt("actionType", actionType);
        b.putInt("bikeType", bikeType);
        b.putString("sensorType", sensorType);
        b.putBoolean("isSharee", isSharee);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        // Each branch below assigns a real array, so the 0 start value never reaches setItems.
        int actionArray = 0;


        tirePosition = getArguments().getInt("tirePosition");
        tireLabel = getArguments().getString("tireLabel");
        sensorType = getArguments().getString("sensorType");
        actionType = getArguments().getInt("actionType");
        bikeType = getArguments().getInt("bikeType");
        isSharee = getArguments().getBoolean("isSharee");

        // A sharee always gets the share list, whatever the action, bike or sensor type.
        if (!isSharee) {
            // Action type 4 selects add, 0 selects replace and 2 selects delete; any other value,
            // such as 1 or 3, falls through to rotate.
            if (actionType == 4) {
                actionArray = R.array.tire_changelog_option_add;
            } else if (actionType == 0) {
                // Bike types 19 and 11 use the "odder"/"even" lists. For example, actionType 0,
                // bikeType 11 and sensorType "bike" give tire_changelog_option_replace_odder.
                // sensorType must be non-null here, because equals is called on it.
                if (bikeType == 19 || bikeType == 11) {
                    if(sensorType.equals("bike")) actionArray = R.array.tire_changelog_option_replace_odder;
                    else actionArray = R.array.tire_changelog_option_replace_even;
                } else {
                    if(sensorType.equals("bike")) actionArray = R.array.tire_changelog_option_replace_bike;
                    else actionArray = R.array.tire_changelog_option_replace;
                }
            } else if (actionType == 2) {
                actionArray = R.array.tire_changelog_option_del;
            } else {
                    // Mirrors the replace branch: the same bike-type and sensor-type split, but
                    // with the rotate arrays.
                    if (bikeType == 19 || bikeType == 11) {
                        if(sensorType.equals("bike")) actionArray = R.array.tire_changelog_option_rotate_odder;
                        else actionArray = R.array.tire_changelog_option_rotate_even;
                    }
                    else {
                        if(sensorType.equals("bike")) actionArray = R.array.tire_changelog_option_rotate_bike;
                        else actionArray = R.array.tire_changelog_option_rotate;
                    }
            }
        } else {
            actionArray = R.array.tire_changelog_option_share;
        }

        builder.setTitle(String.format(getString(R.string.tire_option), tireLabel))
                .setItems(actionArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into whichever array was chosen above, so the
                        // receiver has to interpret it with the same actionType and isSharee that
                        // are passed alongside it.
                        listener.onActionSelected(which, tirePosition, actionType, isSharee);
                    }
                })
                .setNegativeButton(R.string.tire_edit_soh_label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


            AlertDialog alertDialog = builder.create();
            ListView listView = alertDialog.getListView();
            // The divider colour comes from the current activity's colorDivider attribute, or
            // black if it does not resolve; the height is 2 px.
            listView.setDivider(new ColorDrawable(MaterialColors.getColor(FoboApplication.instance.getCurrentActivity(), R.attr.colorDivider, Color.BLACK)));
            listView.setDividerHeight(2);

            return alertDialog;

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // The host returned by getActivity() must implement ActionListener; otherwise this method throws
            // ClassCastException.
            listener = (ActionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling activity must implement RotateSensorListener interface");
        }
    }

    /**
     * Implemented by the hosting activity; option is the position of the tapped item in the
     * selected list.
     */
    public interface ActionListener {
        void onActionSelected(int option, int tirePosition, int actionType, boolean isSharee);
    }

}
