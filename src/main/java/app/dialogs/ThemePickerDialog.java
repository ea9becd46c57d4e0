/*
 * Lets the user pick one of two themes with a pair of toggle buttons and reports the choice on
 * confirm. onCreateDialog reads the stored THEME_COLOUR_ID preference to preselect a button.
 * Tapping either theme button updates selectedTheme and selectedThemeId and repaints both
 * backgrounds through updateButtons. The confirm button passes the selection to the listener
 * before closing; the close button dismisses without a callback.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class ThemePickerDialog extends DialogFragment {

    /**
     * The listener passed to newInstance for this instance; null after the system recreates the
     * dialog.
     */
    private ThemeListener listener;
    private AppCompatButton firstButton;
    private AppCompatButton secondButton;

    /**
     * The theme string sent to the listener. It always travels with selectedThemeId: 0 goes with
     * the car string and 1 with the bike string.
     */
    private String selectedTheme;
    private int selectedThemeId;

    private GradientDrawable firstBackground;
    private GradientDrawable secondBackground;


    /**
     * 90% of the full display width rather than the window's, so 1440 px gives 1296.
     */
    private int dialogWidth() {
        Resources resources = Resources.getSystem();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        return (int) (screenWidth * 0.9);
    }

    /**
     * Receives the chosen theme's display string and its id, either 0 or 1.
     */
    public interface ThemeListener {
        void onThemeSelected(String theme, int themeID);
    }

    public static ThemePickerDialog newInstance(ThemeListener listener2) {
        ThemePickerDialog fragment = new ThemePickerDialog();
        fragment.listener = listener2;
        return fragment;
    }

    /**
     * An id of 1 gives the second button the active drawable and the first the plain one; any
     * other value does the reverse. The fill colours do not move with the selection: the first
     * button is always white and the second always the primary colour. Each background is cast to
     * GradientDrawable, so both drawable resources must be shape drawables.
     */
    private void updateButtons(int colourId) {
        if (colourId == 0x1) {
            this.firstButton.setBackground(AppCompatResources.getDrawable(FoboApplication.instance.getCurrentActivity(), R.drawable.custom_background_dark_button));
            this.firstBackground = (GradientDrawable) this.firstButton.getBackground();
            this.firstBackground.setColor(getResources().getColor(R.color.colorTextWhite));

            this.secondButton.setBackground(AppCompatResources.getDrawable(FoboApplication.instance.getCurrentActivity(), R.drawable.custom_background_dark_button_active));
            this.secondBackground = (GradientDrawable) this.secondButton.getBackground();
            this.secondBackground.setColor(getResources().getColor(R.color.colorPrimary));
        } else {
            this.firstButton.setBackground(AppCompatResources.getDrawable(FoboApplication.instance.getCurrentActivity(), R.drawable.custom_background_dark_button_active));
            this.firstBackground = (GradientDrawable) this.firstButton.getBackground();
            this.firstBackground.setColor(getResources().getColor(R.color.colorTextWhite));

            this.secondButton.setBackground(AppCompatResources.getDrawable(FoboApplication.instance.getCurrentActivity(), R.drawable.custom_background_dark_button));
            this.secondBackground = (GradientDrawable) this.secondButton.getBackground();
            this.secondBackground.setColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set width to 90%
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View textPickerParent = inflater.inflate(R.layout.layout_theme_picker, null);

        Button closeButton = textPickerParent.findViewById(R.id.theme_picker_close_btn);
        Button confirmButton = textPickerParent.findViewById(R.id.theme_picker_confirm_btn);

        firstButton = textPickerParent.findViewById(R.id.theme_picker_car_btn);
        secondButton = textPickerParent.findViewById(R.id.theme_picker_bike_btn);

        // The stored THEME_COLOUR_ID drives the initial highlight and the initial selection.
        // selectedTheme and selectedThemeId then change on a button tap.
        int storedThemeId = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0x0);
        // Any stored value other than 1 maps to 0, so an unknown id selects the first theme.
        selectedThemeId = storedThemeId == 0x1 ? 0x1 : 0x0;
        selectedTheme = getString(selectedThemeId == 0x1 ? R.string.dvis_dark_theme_bike : R.string.dvis_dark_theme_car);
        // Passing the raw stored value gives the same highlight as selectedThemeId, because
        // updateButtons also treats every value other than 1 as the first theme.
        updateButtons(storedThemeId);

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = getString(R.string.dvis_dark_theme_car);
                selectedThemeId = 0x0;
                updateButtons(0x0);
            }
        });

        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = getString(R.string.dvis_dark_theme_bike);
                selectedThemeId = 0x1;
                updateButtons(0x1);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no listener is set, confirm only closes the dialog.
                if (listener != null) listener.onThemeSelected(
                        selectedTheme,
                        selectedThemeId
                );
                dismiss();
            }
        });

        builder.setView(textPickerParent);

        Dialog dialog = builder.create();

        // The transparent window background leaves only the inflated layout visible, and no title
        // bar is requested.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing these flags lets the window take focus and work with the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.show();

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
