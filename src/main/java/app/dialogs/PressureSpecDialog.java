/*
 * Shows a read-only table of minimum, recommended and maximum tyre pressures for one bike.
 * onCreate takes the bike id from the fragment arguments, and onCreateDialog then looks up that
 * bike and reads its pressure-settings map. It makes two passes over the data. The first switch
 * uses the bike type string to choose which of three rows are visible, what their labels say, and
 * a numeric layout code. The second switch uses that code to pull the min, rec and max values from
 * the wheel entries of the map into nine int fields, which are then formatted into the text views.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.document.UnitHelper;

import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;

/**
 * Holds no unit logic of its own; every number shown passes through
 * UnitHelper.formatPressureInput, so values are kept in the map's own units until display.
 */
public class PressureSpecDialog extends DialogFragment {
    /**
     * These starting values are what any row gets when the chosen layout does not fill it. For
     * example, layout 8 fills only the primary fields, so the secondary and tertiary texts show
     * 180, 200 and 250 passed through the formatter.
     */
    private int primaryMin = 180;
    private int primaryRec = 200;
    private int primaryMax = 250;
    private int secondaryMin = 180;
    private int secondaryRec = 200;
    private int secondaryMax = 250;
    private int tertiaryMin = 180;
    private int tertiaryRec = 200;
    private int tertiaryMax = 250;
    /**
     * The three row containers are looked up in onCreateDialog and are only ever switched between
     * VISIBLE and GONE there.
     */
    private LinearLayout rowFront;
    private LinearLayout rowRear;
    private LinearLayout rowExtra;
    /**
     * Each label and text view is assigned in onCreateDialog before any setText call on it, so
     * they are only valid after that method has run.
     */
    private TextView primaryLabel;
    private TextView primaryMinText;
    private TextView primaryRecText;
    private TextView primaryMaxText;
    private TextView secondaryLabel;
    private TextView secondaryMinText;
    private TextView secondaryRecText;
    private TextView secondaryMaxText;
    private TextView tertiaryLabel;
    private TextView tertiaryMinText;
    private TextView tertiaryRecText;
    private TextView tertiaryMaxText;

    /**
     * Read from the arguments in onCreate, which the fragment lifecycle runs before
     * onCreateDialog, so the value is set by the time the bike lookup needs it.
     */
    private String bikeId;
    /**
     * Uses the full system display width rather than the window width, truncated by the int cast;
     * a 1080-pixel-wide screen gives 972.
     */
    private int dialogWidth() {
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
    }

    /**
     * GONE takes the view out of layout, so hidden rows leave no empty gap in the dialog.
     */
    private void hideView(View view) { view.setVisibility(View.GONE); }
    private void showView(View view) { view.setVisibility(View.VISIBLE); }

    /**
     * bikeId travels in the Bundle under "bikeId", the same key onCreate reads.
     */
    public static PressureSpecDialog newInstance(String bikeId) {
        PressureSpecDialog fragment = new PressureSpecDialog();
        Bundle args = new Bundle(1);
        args.putString("bikeId", bikeId);
        // Keeping the id in the arguments Bundle, rather than in a field, lets it survive when the
        // fragment is recreated, because onCreate reads it back from there.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only non-production builds get a transparent window background. The method returns getView()
     * instead of inflating anything, so the dialog's content comes from onCreateDialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // transparent dialog window background
        if (!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // return "this" dialog view
        return getView();
    }

    /**
     * The window size is set here rather than in onCreateDialog. Width is fixed at dialogWidth()
     * and height wraps to the visible rows, so hiding rows makes the dialog shorter.
     */
    @Override
    public void onStart() {
        super.onStart();
        // check if current dialog reference is available
        if (getDialog() != null && getDialog().getWindow() != null) {
            // set width to fixed & height to dynamic
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Works in three stages that must run in order: find the views, set row visibility and labels
     * from the bike type, then fill the values from the layout code chosen in the second stage.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated with a null parent because AlertDialog.Builder.setView attaches
        // it later.
        View dialogContent = inflater.inflate(R.layout.dialog_pressure_spec, null);

        rowFront = dialogContent.findViewById(R.id.row_front);
        rowRear = dialogContent.findViewById(R.id.row_rear);
        rowExtra = dialogContent.findViewById(R.id.row_extra);

        primaryLabel = dialogContent.findViewById(R.id.label_primary);
        primaryMaxText = dialogContent.findViewById(R.id.text_primary_max);
        primaryMinText = dialogContent.findViewById(R.id.text_primary_min);
        primaryRecText = dialogContent.findViewById(R.id.text_primary_rec);

        secondaryLabel = dialogContent.findViewById(R.id.label_secondary);
        secondaryMaxText = dialogContent.findViewById(R.id.text_secondary_max);
        secondaryMinText = dialogContent.findViewById(R.id.text_secondary_min);
        secondaryRecText = dialogContent.findViewById(R.id.text_secondary_rec);

        tertiaryLabel = dialogContent.findViewById(R.id.label_tertiary);
        tertiaryMaxText = dialogContent.findViewById(R.id.text_tertiary_max);
        tertiaryMinText = dialogContent.findViewById(R.id.text_tertiary_min);
        tertiaryRecText = dialogContent.findViewById(R.id.text_tertiary_rec);
        // Determine number of text fields we need to display
        Bike bike = Bike.getInstance(bikeId);
        // This is a raw Map. Its outer keys FR, FL, RL and RR each point to an inner map with min,
        // rec and max entries, and the second switch casts each one to Map before reading it.
        Map pressureSet = bike.getPressureSettings();
        // The string is used in a String switch, so a null value here would throw a
        // NullPointerException before any row is set up.
        String string_bike_type = Bike.convertTypeIntToString(bike.getBikeType());

        // Selects which pressure settings fill the rows
        int pressureLayout = 0;

        // Any type not listed leaves pressureLayout at 0. In that case row visibility and labels
        // stay as the layout file defines them, and all nine texts show the default values.
        switch (string_bike_type) {

            // All seven types share two visible rows with the default front and rear labels, and
            // value layout 1.
            case "aeon_1":
            case "aeon_2":
            case "aeon_3":
            case "aeon_4":
            case "aeon_5":
            case "fobo_1":
            case "fobo_2":
            {
                showView(rowFront);
                showView(rowRear);
                hideView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row_front)); //default
                secondaryLabel.setText(getString(R.string.dia_row_rear));
                pressureLayout = 1;
                break;
            }

            // These types use the alternate front and rear labels. Layout 3 reads the FR and RL
            // entries.
            case "aeon_6":
            case "fobo_4": {
                showView(rowFront);
                showView(rowRear);
                hideView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row_front_alt));
                secondaryLabel.setText(getString(R.string.dia_row_rear_alt));
                pressureLayout = 3;
                break;
            }

            // Layout 2 reads the same FR and RL entries as layout 3, so this type differs from
            // aeon_6 and fobo_4 only in its performance labels.
            case "fobo_3": {
                showView(rowFront);
                showView(rowRear);
                hideView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row_front_perf));
                secondaryLabel.setText(getString(R.string.dia_row_rear_perf));
                pressureLayout = 2;
                break;
            }

            // Shows all three rows. Layout 4 maps FR, RR and RL onto primary, secondary and
            // tertiary.
            case "fobo_5": {
                showView(rowFront);
                showView(rowRear);
                showView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row_front));
                secondaryLabel.setText(getString(R.string.dia_row_rear));
                tertiaryLabel.setText(getString(R.string.dia_row_bar));
                pressureLayout = 4;
                break;
            }

            case "fobo_6": {
                showView(rowFront);
                showView(rowRear);
                showView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row_front_alt));
                secondaryLabel.setText(getString(R.string.dia_row_rear_alt));
                tertiaryLabel.setText(getString(R.string.dia_row_bar));
                pressureLayout = 5;
                break;
            }

            // Shares layout 4 with fobo_5, so only the category labels differ between the two.
            case "fobo_7": {
                showView(rowFront);
                showView(rowRear);
                showView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row_cat_a));
                secondaryLabel.setText(getString(R.string.dia_row_cat_b));
                tertiaryLabel.setText(getString(R.string.dia_row_cat_base));
                pressureLayout = 4;
                break;
            }

            // Layout 6 is the only one that reads the FL entry alongside RL and RR in three rows.
            case "fobo_8": {
                showView(rowFront);
                showView(rowRear);
                showView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row_cat_hill));
                secondaryLabel.setText(getString(R.string.dia_row_cat_flat));
                tertiaryLabel.setText(getString(R.string.dia_row_cat_sprint));
                pressureLayout = 6;
                break;
            }

            // Two visible rows filled by layout 7, which reads FL for primary and RL for
            // secondary.
            case "fobo_9":
            case "fobo_11": {
                showView(rowFront);
                showView(rowRear);
                hideView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row_front_alt));
                secondaryLabel.setText(getString(R.string.dia_row_rear_perf));
                pressureLayout = 7;
                break;
            }

            case "fobo_10": {
                showView(rowFront);
                showView(rowRear);
                hideView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row_front_other));
                secondaryLabel.setText(getString(R.string.dia_row_rear_other));
                pressureLayout = 1;
                break;
            }

            // Single-row layout: rear and extra are hidden and layout 8 fills only the primary
            // values, from RL.
            case "fobo_12": {
                showView(rowFront);
                hideView(rowRear);
                hideView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row_pressure));
                pressureLayout = 8;
                break;
            }

            case "fobo_13": {
                showView(rowFront);
                hideView(rowRear);
                hideView(rowExtra);

                primaryLabel.setText(getString(R.string.dia_row));
                pressureLayout = 8;
                break;
            }
        }


        // Each value goes through String.valueOf and then Integer.parseInt, so the map may hold it
        // as either a number or a string. A missing inner key becomes the text null and throws
        // NumberFormatException, and a missing wheel entry throws NullPointerException at the
        // inner get.
        switch (pressureLayout) {
            // Besides reading RL and RR, this case resets the labels to the default front and rear
            // strings. That overrides labels set in the first switch, so fobo_10 ends up showing
            // the default labels as well.
            case 1: {
                primaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("max")));
                primaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("min")));
                primaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("rec")));
                secondaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("max")));
                secondaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("min")));
                secondaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("rec")));

                primaryLabel.setText(getString(R.string.dia_row_front));
                secondaryLabel.setText(getString(R.string.dia_row_rear));
                break;
            }

            case 2: {
                primaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("max")));
                primaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("min")));
                primaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("rec")));
                secondaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("max")));
                secondaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("min")));
                secondaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("rec")));
                break;
            }

            case 3: {
                primaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("max")));
                primaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("min")));
                primaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("rec")));
                secondaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("max")));
                secondaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("min")));
                secondaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("rec")));
                break;
            }

            case 4: {
                primaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("max")));
                primaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("min")));
                primaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("rec")));
                secondaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("max")));
                secondaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("min")));
                secondaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("rec")));
                tertiaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("max")));
                tertiaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("min")));
                tertiaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("rec")));
                break;
            }

            // The order differs from layout 4: here RL fills the secondary row and RR the tertiary
            // row.
            case 5: {
                primaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("max")));
                primaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("min")));
                primaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FR")).get("rec")));
                secondaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("max")));
                secondaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("min")));
                secondaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("rec")));
                tertiaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("max")));
                tertiaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("min")));
                tertiaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("rec")));
                break;
            }

            case 6: {
                primaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FL")).get("max")));
                primaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FL")).get("min")));
                primaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FL")).get("rec")));
                secondaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("max")));
                secondaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("min")));
                secondaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("rec")));
                tertiaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("max")));
                tertiaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("min")));
                tertiaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RR")).get("rec")));
                break;
            }

            // Tertiary fields keep their defaults, but the extra row is hidden for every type that
            // maps to this layout.
            case 7: {
                primaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FL")).get("max")));
                primaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FL")).get("min")));
                primaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("FL")).get("rec")));
                secondaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("max")));
                secondaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("min")));
                secondaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("rec")));
                break;
            }

            case 8: {
                primaryMax = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("max")));
                primaryMin = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("min")));
                primaryRec = Integer.parseInt(String.valueOf(((Map) pressureSet.get("RL")).get("rec")));

                break;
            }
        }


        // All nine texts are set whatever the row visibility. With layout 8, for example, the
        // hidden secondary row still receives the formatted defaults 180, 200 and 250.
        primaryMinText.setText(UnitHelper.formatPressureInput(primaryMin));
        primaryRecText.setText(UnitHelper.formatPressureInput(primaryRec));
        primaryMaxText.setText(UnitHelper.formatPressureInput(primaryMax));
        secondaryMinText.setText(UnitHelper.formatPressureInput(secondaryMin));
        secondaryRecText.setText(UnitHelper.formatPressureInput(secondaryRec));
        secondaryMaxText.setText(UnitHelper.formatPressureInput(secondaryMax));
        tertiaryMinText.setText(UnitHelper.formatPressureInput(tertiaryMin));
        tertiaryRecText.setText(UnitHelper.formatPressureInput(tertiaryRec));
        tertiaryMaxText.setText(UnitHelper.formatPressureInput(tertiaryMax));

        builder.setView(dialogContent);
        builder.setTitle(R.string.dia_pressure_spec_title);
        // No buttons are added to the builder, so cancelling with back or a touch outside is how
        // this dialog is closed.
        builder.setCancelable(true);

        return builder.create();
    }

    /**
     * The arguments must contain bikeId. getString returns null for a missing key, and that null
     * would reach Bike.getInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bikeId = getArguments().getString("bikeId");
    }
}
