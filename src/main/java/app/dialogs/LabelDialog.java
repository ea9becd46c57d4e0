/*
 * Shows a titled list of tire labels taken from one comma-separated string and passes the tapped
 * label's text to a listener. newInstance puts the current label and the label string into the
 * fragment arguments, but keeps the listener only in a field. A fragment rebuilt by the system
 * therefore has no listener, and taps then do nothing. onCreateDialog builds the list and its
 * dividers, and onStart widens the window to 90% of the screen.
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

import java.util.Arrays;
import java.util.List;

import com.google.android.material.color.MaterialColors;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class LabelDialog extends DialogFragment {
    private LabelListener listener;

    /**
     * Uses the full physical display width from the system resources, truncated by the cast; for
     * example 1080 px gives 972 px.
     */
    private int getDialogWidth(){
        return (int)(Resources.getSystem().getDisplayMetrics().widthPixels*0.90);
    }

    public static LabelDialog newInstance(String tire, String labels, LabelListener listener) {
        LabelDialog fragment = new LabelDialog();
        Bundle b = new Bundle();
        b.putString("oriTireLabel", tire);
        b.putString("tireLabels", labels);
        fragment.setArguments(b);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Sized in onStart because the dialog window exists by then; the null checks skip
            // resizing when there is no dialog or window.
            getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        String currentTire = getArguments().getString("oriTireLabel");
        // Items are not trimmed, so "Front, Rear" shows " Rear" with a leading space, and
        // String.split drops trailing empties, so "A,B," gives two items.
        final List<String> labelList = Arrays.asList(getArguments().getString("tireLabels").split(","));
        CharSequence[] tireLabels = labelList.toArray(new CharSequence[labelList.size()]);

        builder.setTitle(String.format(getString(R.string.tire_edit_soh_label_option), currentTire))
                .setItems(tireLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which indexes tireLabels, built from labelList in the same order, so
                            // the label passed on is exactly the text that was tapped.
                            listener.onLabelSelected(labelList.get(which));
                        }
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
        // The divider colour comes from the colorDivider attribute of the current activity's
        // theme, with black as the fallback when the attribute does not resolve.
        listView.setDivider(new ColorDrawable(MaterialColors.getColor(FoboApplication.instance.getCurrentActivity(), R.attr.colorDivider, Color.BLACK)));
        // setDividerHeight takes pixels, so this is 2 px at every screen density.
        listView.setDividerHeight(2);

        return alertDialog;
    }

    /**
     * Receives the chosen label's text exactly as split from the argument string.
     */
    public interface LabelListener {
        void onLabelSelected(String label);
    }
}
