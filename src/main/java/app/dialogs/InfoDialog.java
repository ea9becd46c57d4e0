/*
 * Shows an icon, an optional title, a message and a single button that closes the dialog and then
 * calls an optional InfoCallback. newInstance packs the icon resource id and strings into the
 * arguments, onCreate restores them, and onCreateDialog binds them to the dialog_reward layout.
 * When text is missing, no title hides the title view and no button label falls back to
 * R.string.button_ok. onStart widens the window to 90% of the screen, and onPause dismisses the
 * dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

// Show dialog with message and dismiss after tap on button

public class InfoDialog extends DialogFragment {
    /**
     * iconResId travels in the arguments under the key "src". onCreate reads it back.
     */
    int iconResId;
    String title;
    String message;
    String actionLabel;
    /**
     * Kept only in memory, so a rebuilt instance has a null callback, which the button handler
     * allows for.
     */
    InfoCallback callback;

    private int getDialogWidth() {
        Resources resources = Resources.getSystem();
        // 90% of the system display width, cast down to whole pixels.
        return (int)((double)resources.getDisplayMetrics().widthPixels * 0.9d);
    }

    public static InfoDialog newInstance(
            int iconResId,
            String title,
            String message,
            String actionLabel,
            InfoCallback callback
    ) {
        InfoDialog infoDialog = new InfoDialog();
        Bundle args = new Bundle(1);
        args.putInt("src", iconResId);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("action", actionLabel);
        infoDialog.setArguments(args);
        infoDialog.callback = callback;
        return infoDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing closes the dialog without calling onAction, which runs only from the button.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_reward, null);

        ImageView dialogIcon = layout.findViewById(R.id.dialogIcon);
        TextView dialogTitle = layout.findViewById(R.id.dialogTitle);
        TextView dialogMessage = layout.findViewById(R.id.dialogMessage);
        AppCompatButton dialogButton = layout.findViewById(R.id.dialogConfirm);

        // onCreate restores the id before this runs, so the arguments value is used as is.
        dialogIcon.setImageResource(this.iconResId);

        dialogMessage.setText(this.message);

        // A title such as "Done" is shown. A null or "" title sets GONE, so the view takes no
        // space in the layout.
        if (this.title != null && !this.title.isEmpty()) {
            dialogTitle.setText(this.title);
            dialogTitle.setVisibility(View.VISIBLE);
        } else {
            dialogTitle.setVisibility(View.GONE);
        }

        if (this.actionLabel != null && !this.actionLabel.isEmpty()) {
            dialogButton.setText(this.actionLabel);
        } else {
            dialogButton.setText(getString(R.string.button_ok));
        }

        // The button comes from the layout, not the builder, so AlertDialog does not close the
        // dialog on a tap; the dismiss() below does that.
        dialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // dismiss() runs before the callback. The callback is optional and is skipped when
                // null.
                dismiss();
                if (callback != null) {
                    callback.onAction();
                }
            }
        });

        builder.setView(layout);
        AlertDialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.iconResId = getArguments().getInt("src");
        this.title = getArguments().getString("title");
        this.message = getArguments().getString("message");
        this.actionLabel = getArguments().getString("action");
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
     * Called with no arguments, after the button has dismissed the dialog.
     */
    public interface InfoCallback {
        void onAction();
    }
}
