/*
 * Shows a titled list of choices from a string-array resource in an alert dialog and reports the
 * tapped position to a caller-supplied listener. newInstance stores the title, array id and
 * listener on the fragment. onCreateDialog builds the list with a themed divider, and onStart
 * widens the window. The dialog dismisses itself whenever the fragment pauses.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.color.MaterialColors;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class ChoiceDialog extends DialogFragment {

    /**
     * Resource id of the string array shown as list entries, as AlertDialog.Builder.setItems
     * expects.
     */
    private int items;
    private String title;
    private ChoiceListener listener;

    /**
     * Uses the whole display width from system resources, not the window's; a 1080 px wide screen
     * gives 972.
     */
    private int dialogWidth() {
        Resources resources = Resources.getSystem();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        return (int) (screenWidth * 0.9);
    }

    /**
     * The values go into fields, not an arguments bundle, so they exist only on the instance
     * returned here.
     */
    public static ChoiceDialog newInstance(final String title, int items, final ChoiceListener listener) {
        ChoiceDialog fragment = new ChoiceDialog();
        fragment.title = title;
        fragment.items = items;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing on pause means the list never stays up after the host stops being in the
        // foreground.
        dismiss();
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
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DvisAlertDialog);
        builder.setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based position in the array; tapping an item also
                        // closes the dialog.
                        listener.onItemSelected(which);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        // The divider colour comes from the custom_divider attribute of the current activity's
        // theme, falling back to black if the attribute is not set.
        Drawable divider = new ColorDrawable(MaterialColors.getColor(FoboApplication.instance.getCurrentActivity(), R.attr.custom_divider, Color.BLACK));
        listView.setDivider(divider);
        listView.setDividerHeight(0x2);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public interface ChoiceListener {
        void onItemSelected(int x);
    }

}
