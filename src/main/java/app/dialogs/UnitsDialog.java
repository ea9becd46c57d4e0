/*
 * Lets the user pick one of four pressure options and one of two temperature options, keeps each
 * choice as an integer code, and reports both through UnitsListener when the positive button is
 * pressed. onCreateDialog binds the six option views and routes their clicks to this class's
 * onClick. It then preselects option one and Celsius by calling onClick directly, so the listener
 * always receives a pressure code from 1 to 4 and a temperature code of 1 or 2. onClick highlights
 * the chosen option and resets the others in its group through highlightOption, which restyles
 * each view's GradientDrawable background with theme colors.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.color.MaterialColors;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

/**
 * A single onClick serves all six option views, told apart by view id.
 */
public class UnitsDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Kept as a field because highlightOption resolves theme colors against it, so it must be
     * inflated before the first onClick.
     */
    View dialogView;
    TextView pressureOptionOne;
    TextView pressureOptionTwo;
    TextView pressureOptionThree;
    TextView pressureOptionFour;
    TextView celsiusOption;
    TextView fahrenheitOption;

    int pressureUnit = 0;       // 0=none, 1-4=selected pressure option
    int temperatureUnit = 0;      //0=none, 1=celsius, 2=fahrenheit

    UnitsListener unitsListener;

    /**
     * Returns 90% of the full system display width, truncated.
     */
    private int dialogWidth (){
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int)(displayMetrics.widthPixels * 0.90);
    }

    /**
     * The positive button calls this listener, and does nothing when it was not set, as after the
     * dialog is recreated.
     */
    public static UnitsDialog createWithListener(UnitsListener listener){
        UnitsDialog dialog = new UnitsDialog();
        dialog.unitsListener = listener;
        return dialog;
    }

    //style dialog options
    private void highlightOption(TextView option, boolean status){
        // Backgrounds must be GradientDrawable shapes or the casts throw. Selected gets a 1 px
        // stroke and a fill in the same theme color, with white text. Unselected keeps that
        // stroke, has a transparent fill and uses a second theme color for text.
        if (status) {
            ((GradientDrawable) option.getBackground()).setStroke(1, MaterialColors.getColor(dialogView, 2130968931, Color.BLACK));
            ((GradientDrawable) option.getBackground()).setColor(MaterialColors.getColor(dialogView, 2130968931, Color.BLACK));
            option.setTextColor(Color.WHITE);
        }else {
            ((GradientDrawable) option.getBackground()).setStroke(1, MaterialColors.getColor(dialogView, 2130968931, Color.BLACK));
            ((GradientDrawable) option.getBackground()).setColor(Color.TRANSPARENT);
            option.setTextColor(MaterialColors.getColor(dialogView, 2130968946, Color.BLACK));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null){
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), 2131951618);
        dialogView = getActivity().getLayoutInflater().inflate(2131492965, null);

        pressureOptionOne = (TextView)dialogView.findViewById(R.id.options_one);
        pressureOptionTwo = (TextView)dialogView.findViewById(R.id.options_two);
        pressureOptionThree = (TextView)dialogView.findViewById(R.id.options_three);
        pressureOptionFour = (TextView)dialogView.findViewById(R.id.options_four);
        celsiusOption = (TextView)dialogView.findViewById(R.id.options_celsius);
        fahrenheitOption = (TextView)dialogView.findViewById(R.id.options_fahrenheit);

        pressureOptionOne.setOnClickListener(this);
        pressureOptionTwo.setOnClickListener(this);
        pressureOptionThree.setOnClickListener(this);
        pressureOptionFour.setOnClickListener(this);

        celsiusOption.setOnClickListener(this);
        fahrenheitOption.setOnClickListener(this);

        // Simulated clicks set the defaults, so each newly built dialog starts at option one and
        // Celsius. This must come after the views and dialogView exist.
        onClick(pressureOptionOne);
        onClick(celsiusOption);

        builder.setTitle("Set Measurement Units");
        builder.setView(dialogView);
        // Sends the current codes. With no listener, the button only closes the dialog.
        builder.setPositiveButton(getString(2131887030), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (unitsListener != null) {
                    unitsListener.onUnitsSelected(pressureUnit, temperatureUnit);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Each case highlights one option in its group and clears the others, so exactly one
        // option per group stays highlighted. Clicks from any other id change nothing.
        switch (v.getId()){
            case R.id.options_one:
                highlightOption(pressureOptionOne, true);
                highlightOption(pressureOptionTwo, false);
                highlightOption(pressureOptionThree, false);
                highlightOption(pressureOptionFour, false);
                // Codes 1 to 4 match options_one to options_four. Which unit each code stands for
                // is up to the layout texts and the listener.
                pressureUnit = 1;
                break;

            case R.id.options_two:
                highlightOption(pressureOptionOne, false);
                highlightOption(pressureOptionTwo, true);
                highlightOption(pressureOptionThree, false);
                highlightOption(pressureOptionFour, false);
                pressureUnit = 2;
                break;

            case R.id.options_three:
                highlightOption(pressureOptionOne, false);
                highlightOption(pressureOptionTwo, false);
                highlightOption(pressureOptionThree, true);
                highlightOption(pressureOptionFour, false);
                pressureUnit = 3;
                break;

            case R.id.options_four:
                highlightOption(pressureOptionOne, false);
                highlightOption(pressureOptionTwo, false);
                highlightOption(pressureOptionThree, false);
                highlightOption(pressureOptionFour, true);
                pressureUnit = 4;
                break;

            case R.id.options_celsius:
                highlightOption(celsiusOption, true);
                highlightOption(fahrenheitOption, false);
                temperatureUnit = 1;
                break;

            case R.id.options_fahrenheit:
                highlightOption(celsiusOption, false);
                highlightOption(fahrenheitOption, true);
                temperatureUnit = 2;
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only non-production builds make the window background transparent.
        if(!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The caller implements this. It receives pressure code 1 to 4, and temperature code 1 for
     * Celsius or 2 for Fahrenheit.
     */
    public interface UnitsListener{
        void onUnitsSelected(int pressureValue, int temperatureValue);
    }
}
