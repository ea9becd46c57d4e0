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

import androidx.fragment.app.e_2;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

/**
 * Shows a title, a message and one OK button that forwards to the given listener.
 */
public class MessageDialog extends e_2 {

    DialogInterface.OnClickListener listener;
    String message;
    String title;

    /**
     * 90 percent of the system display width in pixels, e.g. 1080 gives 972.
     */
    private int dialogWidth() {
        Resources resources = Resources.getSystem();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        return (int) (screenWidth * 0.9);
    }

    public static MessageDialog newInstance(
            String message,
            String title,
            DialogInterface.OnClickListener listener) {

        MessageDialog dialog = new MessageDialog();
        // The capacity is only an initial size; the bundle still holds both keys. Those keys must
        // match the ones read in s0.
        Bundle args = new Bundle(0x1);
        args.putString("message", message);
        args.putString("title", title);
        dialog.C1(args);
        dialog.listener = listener;

        return dialog;
    }

    @Override
    public void P0() {
        super.P0();

        // Set width to 90%
        if (V1() != null && V1().getWindow() != null) {
            V1().getWindow().setLayout(dialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog Y1(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m(), R.style.DvisAlertDialog);
        LayoutInflater inflater = m().getLayoutInflater();
        View messagePickerParent = inflater.inflate(R.layout.layout_message_popup, null);

        TextView text = messagePickerParent.findViewById(R.id.message_popup_text);
        text.setText(message);

        builder.setView(messagePickerParent);

        // A null listener leaves the button without a callback, and AlertDialog still closes on
        // tap.
        builder.setPositiveButton(R.string.button_ok, listener);
        builder.setTitle(title);

        return builder.create();

    }

    @Override
    public void s0(Bundle savedInstanceState) {
        super.s0(savedInstanceState);
        message = r().getString("message");
        title = r().getString("title");
    }

    @Override
    public View w0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window background is made transparent only in non-production builds.
        if (!FoboApplication.instance.isProductionBuild()) {
            V1().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return Y();
    }

}
