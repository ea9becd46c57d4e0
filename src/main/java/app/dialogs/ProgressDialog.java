/*
 * Shows a title, a message and a progress bar that the caller can change while the dialog is open.
 * newInstance stores the title and message in the arguments, and onCreate reads them.
 * onCreateDialog keeps references to the message view and the bar, so setMessage and
 * updateProgress can change them later. Both updaters do nothing until onCreateDialog has run, and
 * onPause dismisses the dialog.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class ProgressDialog extends DialogFragment {
    /**
     * Assigned in onCreateDialog and null before it; both updaters check for that.
     */
    TextView messageView;
    ProgressBar progressBar;
    String title;
    String message;

    private int getDialogWidth() {
        Resources resources = Resources.getSystem();
        return (int)((double)resources.getDisplayMetrics().widthPixels * 0.9d);
    }

    public static ProgressDialog newInstance(
            String title,
            String message
    ) {
        ProgressDialog progressDialog = new ProgressDialog();
        Bundle args = new Bundle(1);
        args.putString("message", message);
        args.putString("title", title);
        progressDialog.setArguments(args);
        return progressDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ThemeDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_progress, null);

        messageView = view.findViewById(R.id.dialogProgressMessageText);
        messageView.setText(this.message);

        progressBar = view.findViewById(R.id.dialogProgressBar);

        builder.setView(view);

        // The stored title goes to setTitle as is, with no default substituted.
        builder.setTitle(this.title);

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Unlike updateProgress, this sets the text directly on the caller's thread.
     */
    public void setMessage(String message){
        if (messageView != null){
            messageView.setText(message);
        }
    }

    public void updateProgress(int progress, int max){
        if (progressBar != null) {
            // post() queues the change on the view's UI thread, so callers may be on a worker
            // thread. setIndeterminate(false) switches the bar to showing a fraction:
            // updateProgress(30, 120) fills a quarter.
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(max);
                    progressBar.setProgress(progress);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.message = getArguments().getString("message");
        this.title = getArguments().getString("title");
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
