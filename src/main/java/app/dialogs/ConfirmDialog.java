/*
 * Shows a message with two standard AlertDialog buttons, each wired to a listener supplied by the
 * caller. newInstance puts the text in the arguments and the listeners in fields. onCreate reads
 * the text back before onCreateDialog builds the dialog. Tapping either button runs its listener
 * and closes the dialog, and onPause also dismisses it.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

// Ask user to confirm before executing the confirm action

public class ConfirmDialog extends DialogFragment {
    /**
     * These fields are filled in onCreate from the arguments bundle. The keys written in newInstance
     * must match the keys read there.
     */
    String title;
    String message;
    String actionLabel;
    String negativeLabel;
    /**
     * The listeners are not in the arguments. A button whose listener is null only closes the
     * dialog when tapped.
     */
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;

    private int getDialogWidth() {
        Resources resources = Resources.getSystem();
        // 90% of the system display width, cast down: a 720-pixel screen gives 648.
        return (int)(resources.getDisplayMetrics().widthPixels * 0.9d);
    }

    public static ConfirmDialog newInstance(
            String title,
            String message,
            String actionLabel,
            String negativeLabel,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener
    ) {
        ConfirmDialog confirmDialog = new ConfirmDialog();
        // Capacity 1 is only the starting size, and all four strings still fit.
        Bundle args = new Bundle(1);
        args.putString("message", message);
        args.putString("title", title);
        args.putString("action", actionLabel);
        args.putString("negativeAction", negativeLabel);
        confirmDialog.setArguments(args);
        confirmDialog.positiveListener = positiveListener;
        confirmDialog.negativeListener = negativeListener;
        return confirmDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause, including leaving the app, closes the dialog without running either listener.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if( getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), R.style.ThemeDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_confirm, null);

        ((TextView)view.findViewById(R.id.dialogConfirmMessageText)).setText(this.message);

        builder.setView(view);

        builder.setPositiveButton(this.actionLabel, this.positiveListener);
        builder.setNegativeButton(this.negativeLabel, this.negativeListener);

        // A null or empty title falls back to R.string.dialog_default_title, so the title bar
        // always shows text.
        if (this.title != null && !this.title.equals("")) {
            builder.setTitle(this.title);
        } else {
            builder.setTitle(R.string.dialog_default_title);
        }

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.message = getArguments().getString("message");
        this.title = getArguments().getString("title");
        this.actionLabel = getArguments().getString("action");
        this.negativeLabel = getArguments().getString("negativeAction");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Outside production builds the already created dialog window gets a transparent
        // background.
        if (!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return getView();
    }
}
