/*
 * Builds a share dialog whose header shows the title from the arguments, with an email button and
 * a buy button. onCreate copies the title, bike id, bike key and sharee flag from the arguments
 * before onCreateDialog reads them. The buy button is removed from the layout for a sharee.
 */
package app.dialogs;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class ShareDialogFragment extends DialogFragment {
    /**
     * bikeId, bikeKey, title and isSharee are all filled from the arguments in onCreate.
     */
    private String bikeId;
    private String bikeKey;

    private String title;
    private boolean isSharee;

    // Never assigned, so it is always null
    private ShareHandler shareHandler;

    public interface ShareHandler {
    }

    /**
     * Takes 90% of the system display width, truncated by the int cast.
     */
    private int computeDialogWidth() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        double percentageForDialogWidth = 0.9;

        return (int) (displayMetrics.widthPixels * percentageForDialogWidth);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The width is set once the dialog window exists; the height wraps the content.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(computeDialogWidth(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_share_layout, null);

        Button buyButton = (Button) dialogLayout.findViewById(R.id.share_buy_button);
        Button emailButton = (Button) dialogLayout.findViewById(R.id.share_email_button);
        TextView descriptionText = (TextView) dialogLayout.findViewById(R.id.share_dialog_header);

        descriptionText.setText(this.title);
        // Both button labels are set in code, so they replace any text the layout gives them.
        emailButton.setText(R.string.button_email_text);
        buyButton.setText(this.getString(R.string.button_buy_text));

        // GONE frees the buy button's space, leaving the email button on its own for sharees.
        if (this.isSharee) {
            buyButton.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHandler handler = ShareDialogFragment.this.shareHandler;
                String bikeId = ShareDialogFragment.this.bikeId;
                // The handler is always null here
                throw new NullPointerException();
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHandler handler = ShareDialogFragment.this.shareHandler;
                String bikeId = ShareDialogFragment.this.bikeId;
                boolean isSharee = ShareDialogFragment.this.isSharee;
                // The handler is always null here
                throw new NullPointerException();
            }
        });

        builder.setView(dialogLayout);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The creator must supply the keys title, bikeId, bikeKey and isSharee; a missing isSharee
        // reads as false.
        this.title = this.getArguments().getString("title");
        this.bikeId = this.getArguments().getString("bikeId");
        this.bikeKey = this.getArguments().getString("bikeKey");
        this.isSharee = this.getArguments().getBoolean("isSharee");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FoboApplication instance = FoboApplication.instance;
        // Non-production builds get a transparent window background.
        if (!instance.isProductionBuild()) {
            this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return this.getView();
    }
}
