/*
 * Shows a prompt in one of two modes chosen by the isFromMain argument. With the flag set, it
 * fills the title and two messages from string resources. Without it, it shows UserSession's log
 * message and an extra action text. Both buttons dismiss the dialog, and the OK button then opens
 * a fixed store listing. In the second mode, either button first stores a reminder time one day
 * ahead under TIMER_NOTIFICATION. The window is configured and shown inside onCreateDialog.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.document.UserSession;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

/**
 * Extends the framework android.app.DialogFragment, so it is shown through the framework
 * FragmentManager, not the AndroidX one.
 */
public class RateAppDialog extends DialogFragment {

    Boolean fromMain;
    private String logTag = "NewAppDialog";

    /**
     * Returns 90% of the full system display width, truncated.
     */
    private int dialogWidth (){
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int)(displayMetrics.widthPixels * 0.90);
    }

    /**
     * The flag travels in the arguments bundle, which a recreated fragment gets back.
     */
    public static RateAppDialog createForMain(Boolean isFromMain){
        RateAppDialog dialog = new RateAppDialog();

        //pass the flag in the arguments
        Bundle bundle = new Bundle(1);
        bundle.putBoolean("isFromMain", isFromMain);

        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Stores now plus 86,400,000 ms, which is 24 hours, as an absolute epoch-millisecond time, and
     * a later call overwrites it.
     */
    private void scheduleReminder(){
        Log.d(logTag, "start timer");
        long timerValue = System.currentTimeMillis() + 86400000;
        FoboApplication.instance.putLongPreference("TIMER_NOTIFICATION", timerValue);
    }

    /**
     * Any failure, such as no activity able to open the URI, is only printed, so nothing visible
     * happens.
     */
    public void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBoolean yields false when the key is absent, but the arguments themselves must exist,
        // as createForMain makes sure.
        fromMain = getArguments().getBoolean("isFromMain");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(2131492966, null);

        final View cancelView = (Button)dialogView.findViewById(R.id.cancel);
        final Button okView = (Button)dialogView.findViewById(R.id.ok);
        final TextView titleView = (TextView)dialogView.findViewById(R.id.dialog_title);
        final TextView messageOne = (TextView)dialogView.findViewById(R.id.version_one);
        final TextView messageTwo = (TextView)dialogView.findViewById(R.id.version_two);
        final View acknowledge = (TextView)dialogView.findViewById(R.id.txt_action);
        final TextView logView = (TextView)dialogView.findViewById(R.id.log_message);

        // Main mode only swaps texts. The other mode keeps the layout's texts and reveals the log
        // and action views.
        if(fromMain){
            titleView.setText(getString(2131886315));
            messageOne.setText(getString(2131886743));
            messageTwo.setText(getString(2131886744));
        }else{
            logView.setText(UserSession.getLogMessage());
            acknowledge.setVisibility(View.VISIBLE);
            logView.setVisibility(View.VISIBLE);
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the non-main mode either button sets the reminder, so declining also
                // schedules it.
                if(!fromMain) scheduleReminder();
                dismiss();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!fromMain) scheduleReminder();
                dismiss();
                openUrl("https://play.google.com/store/apps/details?id=com.example.companion&pcampaignid=web_share");
            }
        });

        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        // These window changes come before show(), because requestFeature is only accepted before
        // the dialog's content is installed. Clearing the two flags lets the window take focus and
        // use the soft keyboard.
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // The dialog is shown here as well as being returned to the fragment.
        alertDialog.show();

        return alertDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }

    /**
     * Only the superclass runs, so this dialog stays open while the host is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null){
            getDialog().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
