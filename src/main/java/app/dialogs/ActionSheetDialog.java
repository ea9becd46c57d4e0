/*
 * Shows a message with up to three text options, each forwarding a tap to one method of an
 * ActionSheetCallback. newInstance stores the title, message and labels in the arguments bundle
 * and keeps the callback in a field. onCreate reads the strings back, and onCreateDialog builds
 * the view and wires the options. The option handlers only call the callback and never dismiss, so
 * closing the dialog is up to the callback's owner.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class ActionSheetDialog extends DialogFragment {
    String title;
    String message;
    String actionLabel;
    String settingLabel;
    String negativeLabel;
    /**
     * Held only in memory, unlike the strings, so a rebuilt fragment has no callback; onCreate
     * deals with that.
     */
    private ActionSheetCallback callback;

    private int getDialogWidth() {
        Resources resources = Resources.getSystem();
        return (int)((double)resources.getDisplayMetrics().widthPixels * 0.9d);
    }

    public static ActionSheetDialog newInstance(
            String title,
            String message,
            String actionLabel,
            String settingLabel,
            String negativeLabel,
            ActionSheetCallback callback
    ) {
        ActionSheetDialog actionSheetDialog = new ActionSheetDialog();
        // The 1 is only an initial capacity, and the bundle grows to hold all five strings. These
        // keys must match the ones read in onCreate.
        Bundle args = new Bundle(1);
        args.putString("message", message);
        args.putString("title", title);
        args.putString("action", actionLabel);
        args.putString("actionSetting", settingLabel);
        args.putString("negativeAction", negativeLabel);
        actionSheetDialog.setArguments(args);
        actionSheetDialog.callback = callback;
        return actionSheetDialog;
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
        // The title and every option live in dialog_action_sheet rather than in AlertDialog's own
        // title and button slots.
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), R.style.ThemeDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_action_sheet, null);

        TextView dialogTitle = view.findViewById(R.id.dialogTitle);
        TextView dialogMessage = view.findViewById(R.id.dialogMessage);
        TextView dialogActionOption = view.findViewById(R.id.dialogActionOption);
        TextView dialogSettingOption = view.findViewById(R.id.dialogSettingOption);
        TextView dialogNegativeOption = view.findViewById(R.id.dialogNegativeOption);

        // onCreate runs before onCreateDialog, so message is already read from the arguments here.
        dialogMessage.setText(message);

        builder.setView(view);

        dialogActionOption.setText(this.actionLabel);
        dialogNegativeOption.setText(this.negativeLabel);

        dialogActionOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onConfirm();
            }
        });

        dialogNegativeOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onNegative();
            }
        });

        // hide setting option by default, unless it is set
        if (settingLabel.isEmpty()) {
            dialogSettingOption.setVisibility(View.GONE);
        } else {
            // A non-empty label, such as "Settings", shows the option and routes its taps to
            // onSettings.
            dialogSettingOption.setVisibility(View.VISIBLE);
            dialogSettingOption.setText(this.settingLabel);
            dialogSettingOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onSettings();
                }
            });
        }

        // A null or empty title shows R.string.dialog_default_title in the layout's title view,
        // not in the builder's title bar.
        if (this.title != null && !this.title.equals("")) {
            dialogTitle.setText(this.title);
        } else {
            dialogTitle.setText(R.string.dialog_default_title);
        }

        AlertDialog dialog = builder.create();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that the system recreates comes back without its callback, which the arguments
        // cannot hold, so it closes.
        if (callback == null) {
            dismiss();
        }
        this.message = getArguments().getString("message");
        this.title = getArguments().getString("title");
        this.actionLabel = getArguments().getString("action");
        this.settingLabel = getArguments().getString("actionSetting");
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
     * Each method belongs to one option: onConfirm to the action label, onSettings to the optional
     * settings label and onNegative to the negative label.
     */
    public interface ActionSheetCallback {
        void onConfirm();
        void onSettings();
        void onNegative();
    }
}
