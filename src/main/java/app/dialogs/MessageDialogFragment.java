/*
 * Shows either the image marketing_profile.png from the app's external files directory or a text
 * message, with optional no and yes buttons. newInstance packs the title, key, message and two
 * mode flags into the arguments. onCreate reads them back, and onCreateDialog uses them to pick
 * which views show. Each button tap closes the dialog and returns the caller's key with false or
 * true, so one listener can tell several questions apart.
 */
package app.dialogs;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.document.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class MessageDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Copied from the arguments in onCreate, which runs before onCreateDialog reads them.
     */
    String title;
    String key;
    boolean isImage;
    boolean isQuestion;
    String textMessage;

    OnResultListener resultListener;

    public interface OnResultListener {
        void onResult(String key, boolean value);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, unlike hideView, which uses GONE.
     */
    private void makeViewInvisible(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private int computeDialogWidth() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        double percentageForDialogWidth = 0.9;

        return (int) (displayMetrics.widthPixels * percentageForDialogWidth);
    }

    public MessageDialogFragment() {
    }

    private void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A missing or unreadable file, including FileNotFoundException, lands in the catch and
     * dismisses the dialog; the view is invalidated either way.
     */
    private void loadMarketingImage(ImageView view) {
        File imgFile = new File(FoboApplication.instance.getExternalFilesDir(null), "marketing_profile.png");

        try (FileInputStream stream = new FileInputStream(imgFile)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            bitmap = BitmapUtils.normalizeBitmap(bitmap);
            view.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            this.dismiss();
        }

        view.invalidate();
    }

    public static MessageDialogFragment newInstance(String title,String key, boolean isImage, boolean isQuestion, String textMessage, OnResultListener resultListener) {
        MessageDialogFragment frag = new MessageDialogFragment();
        // 1 is only the initial capacity; the bundle grows to hold all five entries.
        Bundle args = new Bundle(1);

        args.putString("title", title);
        args.putString("key", key);
        args.putString("textMessage", textMessage);
        args.putBoolean("isImage", isImage);
        args.putBoolean("isQuestion", isQuestion);
        frag.setArguments(args);

        // The listener is kept on the instance, not in the arguments.
        frag.resultListener = resultListener;

        return frag;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(computeDialogWidth(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_info_image_with_buttons_layout, null);

        ImageView imageView = (ImageView) dialogLayout.findViewById(R.id.dialog_image);
        TextView dialogMessage = (TextView) dialogLayout.findViewById(R.id.dialog_message);
        LinearLayout buttonsLayout = (LinearLayout) dialogLayout.findViewById(R.id.buttonsLinearLayout);
        Button buttonNo = (Button) dialogLayout.findViewById(R.id.button_no);
        Button buttonYes = (Button) dialogLayout.findViewById(R.id.button_yes);

        // In image mode the buttons show only for a question and are otherwise made invisible,
        // keeping their space. Text mode always shows the message and both buttons.
        if (this.isImage) {
            this.showView(imageView);
            this.hideView(dialogMessage);
            loadMarketingImage(imageView);

            if (this.isQuestion) {
                showView(buttonsLayout);
            } else { // info
                makeViewInvisible(buttonsLayout);
            }
        } else {
            this.hideView(imageView);
            this.showView(dialogMessage);
            dialogMessage.setText(this.textMessage);
            this.showView(buttonsLayout);
        }

        buttonNo.setOnClickListener(this);
        buttonYes.setOnClickListener(this);

        builder.setTitle(this.title);
        builder.setView(dialogLayout);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Both buttons dismiss first and then report; with no listener the tap just closes the
        // dialog.
        switch (v.getId()) {
            case R.id.button_no:
                this.dismiss();
                if (this.resultListener != null) {
                    this.resultListener.onResult(this.key, false);
                }
                break;

            case R.id.button_yes:
                this.dismiss();
                if (this.resultListener != null) {
                    this.resultListener.onResult(this.key, true);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.title = this.getArguments().getString("title");
        this.key = this.getArguments().getString("key");
        this.textMessage = this.getArguments().getString("textMessage");
        // Missing flags default to true, which means an image question; newInstance always sets
        // both.
        this.isImage = this.getArguments().getBoolean("isImage", true);
        this.isQuestion = this.getArguments().getBoolean("isQuestion", true);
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
