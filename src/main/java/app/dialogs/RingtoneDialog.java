/*
 * Lets the user pick a ringtone from radio buttons built at runtime from two parallel resource
 * arrays, one of stored values and one of display names. Tapping a button plays a preview, and
 * Save writes the chosen value under the preference key "RINGTONE". selectedRingtone is the shared
 * state. It starts as the stored preference, each radio tap replaces it with the value matching
 * the tapped name, and Save persists whatever it holds. As in the other dialogs, the listener
 * lives only in a field set by newInstance.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.document.VibrationUtil;
import com.google.android.material.color.MaterialColors;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class RingtoneDialog extends DialogFragment {
    /**
     * Holds a stored value rather than a display name. It starts from the saved preference and is
     * changed only by clickListener.
     */
    private String selectedRingtone;
    /**
     * The listener passed to newInstance for this instance; null after the system recreates the
     * dialog.
     */
    private RingtoneListener listener;
    /**
     * Parallel to ringtoneValues: name i is shown for value i. Both are filled in onCreateDialog
     * before any button exists, so clickListener can rely on them.
     */
    private String[] ringtoneNames;
    private String[] ringtoneValues;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tapped text is mapped back to its value by a linear search over the names. If no
            // name matches, the display text itself is kept; for example, the name "Alarm Two"
            // paired with the value "Alarm 2" yields "Alarm 2".
            selectedRingtone = ((RadioButton) view).getText().toString();
            for (int i = 0; i < ringtoneNames.length; i++) {
                if (selectedRingtone.equals(ringtoneNames[i])) {
                    selectedRingtone = ringtoneValues[i];
                    break;
                }
            }
            // The raw resource name is "fobo_" plus the value with all whitespace removed and
            // lowercased, so "Alarm 2" looks up "fobo_alarm2". getIdentifier returns 0 when no
            // such resource exists.
            VibrationUtil.playAlert(getResources().getIdentifier("fobo_" + selectedRingtone.replaceAll("\\s+", "").toLowerCase(), "raw",
                    FoboApplication.instance.getPackageName()));
        }
    };

    private int getDialogWidth(){
        return (int)(Resources.getSystem().getDisplayMetrics().widthPixels*0.90);
    }

    public static RingtoneDialog newInstance(RingtoneListener listener) {
        RingtoneDialog fragment = new RingtoneDialog();
        // Not saved in arguments, so a dialog recreated by the system has no listener, and Save
        // then only stores the preference.
        fragment.listener = listener;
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
        final FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dg_ringtone, null);
        final Button btnCancel = (Button) v.findViewById(R.id.dg_ringtone_btn_cancel);
        final Button btnSave = (Button) v.findViewById(R.id.dg_ringtone_btn_save);
        RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.dg_ringtone_btns_ringtone);

        // value ringtone
        ringtoneValues = getResources().getStringArray(R.array.settings_string_list_ringtone);
        //name ringtone
        ringtoneNames = getResources().getStringArray(R.array.settings_string_list_ringtone_name);
        // The loop below indexes both arrays by the names' index, so the two resource arrays must
        // have the same length.
        RadioButton[] radioButtons = new RadioButton[ringtoneValues.length];
        // One params object is shared by every button, giving each a 10 px top margin.
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 10, 0, 0);

        // Both states map to the same colorIcon value, so the button tint does not change between
        // enabled and disabled.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_enabled} // enabled
        };
        int[] colors = new int[]{
                MaterialColors.getColor(v, R.attr.colorIcon, Color.BLACK),
                MaterialColors.getColor(v, R.attr.colorIcon, Color.BLACK)
        };
        ColorStateList csl = new ColorStateList(states, colors);

        // Falls back to "Emergency" when nothing has been saved yet.
        selectedRingtone = FoboApplication.instance.getStringPreference("RINGTONE", "Emergency");

        int displayWidth = getResources().getConfiguration().screenWidthDp;
        // Text size scales with screen width in dp; for example 360 dp × 0.04296 gives about 15.5
        // sp.
        float textSize = displayWidth*0.04296F;

        for(int i = 0; i < ringtoneNames.length; i++){
            radioButtons[i] = new RadioButton(FoboApplication.instance);
            radioButtons[i].setLayoutParams(layoutParams);
            radioButtons[i].setText(ringtoneNames[i]);
            radioButtons[i].setTextColor(MaterialColors.getColor(v, R.attr.colorText, Color.BLACK));
            radioButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            // Ids are the indices 0..n-1, which keeps them unique within the RadioGroup so that it
            // allows only one button to be checked.
            radioButtons[i].setId(i);
            radioButtons[i].setPadding(20, 0, 0, 0);
            radioButtons[i].setButtonTintList(csl);
            radioButtons[i].setGravity(Gravity.CENTER_VERTICAL);
            radioButtons[i].setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
            radioButtons[i].setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            radioButtons[i].setOnClickListener(clickListener);
            Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.fvc_play_mini);
            // The icon is 18 dp below 600 dp of screen width and 24 dp otherwise, converted to
            // pixels; at density 3.0, 18 dp becomes 54 px.
            int size = displayWidth < 600 ? 18 : 24;
            int sizeDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
            d.setBounds(0, 0, sizeDp, sizeDp);
            radioButtons[i].setButtonDrawable(d);
            // Pre-checks the button whose value equals the stored one; if none matches, the group
            // opens with nothing checked.
            if(selectedRingtone.equals(ringtoneValues[i])) radioButtons[i].setChecked(true);
            radioGroup.addView(radioButtons[i]);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RingtoneDialog.this.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing was tapped since opening, this rewrites the previously stored value
                // unchanged.
                FoboApplication.instance.putStringPreference("RINGTONE", selectedRingtone);
                if (listener != null) listener.onSaved();
                RingtoneDialog.this.dismiss();
            }
        });

        builder.setView(v);
        AlertDialog alertDialog = builder.create();
        // The transparent window background lets the inflated layout's own background and shape
        // show.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Requested before show(), since a window feature must be requested before the dialog's
        // content is installed.
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing both flags lets the window take focus and work with the input method.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        alertDialog.show();
        return alertDialog;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Carries no value; a receiver that needs the choice must read the "RINGTONE" preference.
     */
    public interface RingtoneListener {
        void onSaved();
    }
}
