/*
 * Asks for one line of text and reports it through an InputCallback when the positive button is
 * tapped. newInstance stores the message, title and labels in the arguments, and the listeners and
 * callback in fields. onCreate restores the strings and onCreateDialog builds the form. The
 * positive button gets a handler built in onCreateDialog that reads the field, while the negative
 * button uses the listener given to newInstance; either tap closes the dialog, as AlertDialog
 * buttons do.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class InputDialog extends DialogFragment {
    private String title;
    private String message;
    private String actionLabel;
    private String negativeLabel;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Not stored in the arguments. When it is null, the positive button only closes the dialog.
     */
    private InputCallback callback;

    private int getDialogWidth() {
        Resources resources = Resources.getSystem();
        // 90% of the system display width, truncated to whole pixels.
        return (int)(resources.getDisplayMetrics().widthPixels * 0.9d);
    }

    public static InputDialog newInstance(
            String title,
            String message,
            String actionLabel,
            String negativeLabel,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            InputCallback callback
    ) {
        InputDialog inputDialog = new InputDialog();
        // The 1 is only an initial capacity, and all four strings fit.
        Bundle args = new Bundle(1);
        args.putString("message", message);
        args.putString("title", title);
        args.putString("action", actionLabel);
        args.putString("negativeAction", negativeLabel);
        inputDialog.setArguments(args);
        inputDialog.positiveListener = positiveListener;
        inputDialog.negativeListener = negativeListener;
        inputDialog.callback = callback;
        return inputDialog;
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
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_input, null);

        TextView dialogMessage = view.findViewById(R.id.dialogInputMessage);
        EditText inputField = view.findViewById(R.id.dialogInputField);

        dialogMessage.setText(this.message);

        builder.setView(view);

        // A new handler is made for each built dialog and assigned before the builder takes it, so
        // the positive button always goes through the callback checks below.
        this.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String value = inputField.getText().toString();

                if (callback == null) {
                    return;
                }

                // Only an exactly empty string counts as empty. " " is passed to onSubmit
                // unchanged, because the text is not trimmed.
                if (value.equals("")) {
                    callback.onEmpty();
                } else {
                    callback.onSubmit(value);
                }
            }
        };

        builder.setPositiveButton(this.actionLabel, this.positiveListener);
        builder.setNegativeButton(this.negativeLabel, this.negativeListener);

        // A null or empty title falls back to R.string.dialog_default_title.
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


    /**
     * Each positive tap runs at most one of these methods, and the negative button runs neither.
     */
    public interface InputCallback {
        void onSubmit(String value);
        void onEmpty();
    }
}
