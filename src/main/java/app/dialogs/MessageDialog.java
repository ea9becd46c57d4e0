/*
 * Shows a title and a message in a custom layout inside an alert dialog with a single OK button.
 * newInstance puts both texts in the arguments bundle and keeps the button listener in a field.
 * onCreate reads the texts back before onCreateDialog inflates the layout and fills its text view.
 * onStart then sets the window to 90% of the screen width.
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

import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class MessageDialog extends DialogFragment {

    /**
     * OK-button listener, held only on this instance; a fragment recreated by the system from its
     * arguments starts with it null.
     */
    DialogInterface.OnClickListener listener;
    String message;
    String title;

    /**
     * Full display width from system resources times 0.9, so 720 px gives 648.
     */
    private int dialogWidth() {
        Resources resources = Resources.getSystem();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        return (int) (screenWidth * 0.9);
    }

    /**
     * The message comes before the title in the parameter list, the reverse of how they appear on
     * screen.
     */
    public static MessageDialog newInstance(
            String message,
            String title,
            DialogInterface.OnClickListener listener) {

        MessageDialog dialog = new MessageDialog();
        // The capacity is only an initial size; the bundle still holds both keys. Those keys must
        // match the ones read in onCreate.
        Bundle args = new Bundle(0x1);
        args.putString("message", message);
        args.putString("title", title);
        dialog.setArguments(args);
        dialog.listener = listener;

        return dialog;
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DvisAlertDialog);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View messagePickerParent = inflater.inflate(R.layout.layout_message_popup, null);

        TextView text = messagePickerParent.findViewById(R.id.message_popup_text);
        text.setText(message);

        builder.setView(messagePickerParent);

        // A null listener leaves OK closing the dialog without a callback.
        builder.setPositiveButton(R.string.button_ok, listener);
        builder.setTitle(title);

        return builder.create();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        title = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!FoboApplication.instance.isProductionBuild()) {
            // Only non-production builds get a transparent window background.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // getView() is still null here, so the dialog shows the content built in onCreateDialog.
        return getView();
    }

}
