/*
 * Collects a free-text comment and hands it, with the current user id from UserSession, to a
 * CommentCallback. onCreateDialog inflates a layout with its own Yes and No buttons instead of
 * AlertDialog buttons, so the dialog closes only through explicit dismiss() calls. No always
 * closes it, while Yes closes it only after a non-blank comment is handled. The window is made
 * title-less and transparent, and flags are cleared so the text field can bring up the keyboard;
 * onStart then widens it to 90% of the screen.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class CommentDialog extends DialogFragment {
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    /**
     * Optional: when it is null, Yes with text still closes the dialog, but nothing is submitted.
     */
    CommentCallback submitCallback;

    /**
     * 90% of the system display width, cast down to whole pixels.
     */
    private int getDialogWidth() {
        Resources resources = Resources.getSystem();
        return (int) ((double) resources.getDisplayMetrics().widthPixels * 0.9d);
    }

    public static CommentDialog newInstance(
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener,
            CommentCallback callback
    ) {
        CommentDialog confirmDialog = new CommentDialog();
        confirmDialog.positiveListener = positiveListener;
        confirmDialog.negativeListener = negativeListener;
        confirmDialog.submitCallback = callback;
        return confirmDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_comment, null);

        EditText commentField = view.findViewById(R.id.commentField);

        Button dialogNoBtn = view.findViewById(R.id.dialogNoBtn);
        Button dialogYesBtn = view.findViewById(R.id.dialogYesBtn);

        dialogNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        dialogYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank means empty after trim(). "   " opens a separate alert and leaves this
                // dialog open with its text intact, while "  ok " is submitted untrimmed as "  ok
                // ".
                if (commentField.getText().toString().trim().isEmpty()) {
                    new AlertDialog.Builder(CommentDialog.this.getActivity(), R.style.ThemeDialog)
                            .setTitle(getString(R.string.dialog_empty_comment_title))
                            .setMessage(getString(R.string.dialog_empty_comment_description))
                            .setPositiveButton(getString(R.string.button_confirm), null)
                            .show();
                } else {
                    if (submitCallback != null) {
                        submitCallback.onSubmit(UserSession.getUserId(), commentField.getText().toString());
                    }
                    dismiss();
                }
            }
        });

        builder.setView(view);

        AlertDialog dialog = builder.create();


        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // AlertDialog windows can carry these flags, which keep the soft keyboard from the
        // EditText. Clearing both lets the field take focus and show the keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        dialog.show();

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
     * onSubmit receives the user id and the raw comment text, and it runs before the dialog is
     * dismissed.
     */
    public interface CommentCallback {
        void onSubmit(String userId, String comment);
    }
}
