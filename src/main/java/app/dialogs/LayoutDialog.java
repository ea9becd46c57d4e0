/*
 * Shows the fixed dialog_layout view in an AlertDialog styled with R.style.ThemeDialog, with no
 * arguments, buttons or callbacks. onStart widens the window to 90% of the screen. Outside
 * production builds, onCreateView makes the background transparent.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class LayoutDialog extends DialogFragment {
    /**
     * 90% of the system display width, cast down: 1440 pixels gives 1296.
     */
    private int getDialogWidth() {
        Resources resources = Resources.getSystem();
        return (int)((double)resources.getDisplayMetrics().widthPixels * 0.9d);
    }

    /**
     * Nothing is passed in, so every instance shows the same layout.
     */
    public static LayoutDialog newInstance() {
        LayoutDialog actionSheetDialog = new LayoutDialog();
        return actionSheetDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null checks skip resizing when the fragment has no dialog window.
        if( getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), R.style.ThemeDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_layout, null);

        builder.setView(view);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The dialog from onCreateDialog already exists when onCreateView runs, so its window is
        // available here.
        if (!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return getView();
    }
}
