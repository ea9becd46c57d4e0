/*
 * Collects an issue title, a description and an optional photo in a dialog and hands them to a
 * ReportSubmitListener. newInstance stores the listener and preset title directly in fields, and
 * onCreate closes the dialog if the listener is missing. Adding a photo runs as a chain: a server
 * version check, then runtime permissions through Dexter, then a choice between camera and
 * gallery, both opening ImagePickerActivity with request code 4. The result is saved as a PNG in
 * the app's external files folder after a five-second delay, and its name reaches onSubmit when
 * imageAttached is set.
 */
package app.dialogs;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import app.document.DialogHelper;
import app.document.ToastHelper;
import app.document.VolleyRequestHelper;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.activities.ImagePickerActivity;

public class ReportIssueDialog extends DialogFragment {

    public static String TAG = "ReportIssueDialog";

    private ReportSubmitListener listener;
    private String presetTitle;
    /**
     * When set, onCreateDialog puts presetTitle in the title field and disables the field;
     * otherwise presetTitle is not used.
     */
    boolean titleLocked;
    /**
     * Where handleImageResult writes the latest saved PNG.
     */
    private File photoFile;
    /**
     * Base name without extension, "ft2case_" followed by seconds; it stays null until the first
     * image is saved.
     */
    private String imageName;
    private TextView photoNameView;
    private ProgressBar progressBar;
    private String appToken;
    /**
     * Set when the photo flow starts, and cleared when the version check fails, when an image is
     * saved, or when a result with a request code other than 4 arrives.
     */
    boolean permissionRequested;
    /**
     * Set once a picked image is saved, and cleared while a new one is saving or if saving fails.
     * It decides whether onSubmit receives imageName or an empty string.
     */
    boolean imageAttached = false;

    /**
     * Each button press calls exactly one of these before the dialog dismisses; closing the dialog
     * any other way calls neither.
     */
    public interface ReportSubmitListener {
        void onCancel();
        void onSubmit(String title, String description, boolean imageAttached, String imageFileName);
    }

    /**
     * The values go into fields, not into a Bundle.
     */
    public static ReportIssueDialog newInstance(String title, boolean titleLocked,
                                                ReportSubmitListener listener) {
        ReportIssueDialog dialog = new ReportIssueDialog();
        dialog.presetTitle = title;
        dialog.titleLocked = titleLocked;
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle bundle) {


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_report_issue, null);

        final Button reportButton = dialogView.findViewById(R.id.button_report);
        final Button cancelButton = dialogView.findViewById(R.id.button_cancel);
        final Button addPhotoButton = dialogView.findViewById(R.id.button_add_photo);
        final EditText titleField = dialogView.findViewById(R.id.text_issue_title);
        final EditText descriptionField = dialogView.findViewById(R.id.text_issue_description);
        photoNameView = dialogView.findViewById(R.id.text_photo_name);
        progressBar = dialogView.findViewById(R.id.photo_progress);
        appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");

        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        // The transparent background is set here on every build, while onCreateView sets it only
        // outside production.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        photoNameView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        if (titleLocked) {
            titleField.setText(presetTitle);
            titleField.setEnabled(false);
        }

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed only for the emptiness checks, and the listener receives
                // the untrimmed text. A blank title is flagged first, and the description is
                // checked only once the title passes; either error keeps the dialog open.
                String title = titleField.getText().toString().trim();
                String description = descriptionField.getText().toString().trim();

                if (title.isEmpty()) {
                    titleField.setError("Title cannot be empty");
                } else if (description.isEmpty()) {
                    descriptionField.setError("Description cannot be empty");
                } else {
                    // imageName is passed only when imageAttached is set. A save that failed, or
                    // one still waiting out its five-second delay, sends false and an empty name.
                    if(imageAttached) {
                        listener.onSubmit(titleField.getText().toString(), descriptionField.getText().toString(),
                                true, imageName);
                    } else {
                        listener.onSubmit(titleField.getText().toString(), descriptionField.getText().toString(),
                                false, "");
                    }
                    alertDialog.dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                alertDialog.dismiss();
            }
        });

        // The photo flow starts with a server version check before any permission prompt.
        addPhotoButton.setOnClickListener(v -> ensureCameraAccess());

        return alertDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside production builds the background is made transparent again; onCreateDialog has
        // already done this on every build.
        if(!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog that the system recreates comes back without its listener and preset title,
        // which the arguments cannot hold, so it closes.
        if (listener == null) {
            dismiss();
        }
    }

    /**
     * Shows the camera or gallery choice on the current activity. Both choices start the picker
     * from this fragment with request code 4, so the result comes back to onActivityResult here.
     */
    private void openImagePicker() {
        ImagePickerActivity.showImagePickerOptions(FoboApplication.instance.getCurrentActivity(), new ImagePickerActivity.ImagePickerCallback() {
            @Override
            public void onCameraSelected() {
                launchCamera();
            }

            @Override
            public void onGallerySelected() {
                launchGallery();
            }
        });
    }

    private void requestCameraPermission() {
        // Request code 3 is handled in onRequestPermissionsResult, which restarts
        // ensureCameraAccess on a grant.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
    }

    /**
     * An unsupported server version ends the flow with a warning; a supported one moves on to the
     * runtime permission request.
     */
    private void ensureCameraAccess() {
        permissionRequested = true;
        VolleyRequestHelper.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(boolean isSupported) {
                if (isSupported) {
                    requestImagePermissions();
                } else {
                    permissionRequested = false;
                    DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.need_some_permission), getString(R.string.deny_permission_message), null);
                }
            }
        });
    }

    private void requestImagePermissions() {
        // Up to Android 10 the storage write permission is requested together with the camera; on
        // later versions only the camera is requested. In both branches a full grant opens the
        // picker, and any permanent denial falls back to a direct camera request with code 3. The
        // two checks run independently of each other. Rationale prompts are passed over by
        // continuing the request at once.
        if (FoboBaseActivity.isUpToAndroid10()) {
            Dexter.withActivity(FoboApplication.instance.getCurrentActivity()).withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        openImagePicker();
                    }
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        requestCameraPermission();
                    }
                }
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).check();
        } else {
            Dexter.withActivity(FoboApplication.instance.getCurrentActivity()).withPermissions(Manifest.permission.CAMERA).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        openImagePicker();
                    }
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        requestCameraPermission();
                    }
                }
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).check();
        }
    }

    private void showPermissionDenied() {
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.need_some_permission), getString(R.string.permission_not_granted_message), null);
    }

    /**
     * 90% of the full screen width, truncated: 720 px gives 648.
     */
    private int dialogWidth() {
        return (int) ((double)(Resources.getSystem().getDisplayMetrics().widthPixels) * 0.9);
    }

    /**
     * Clears imageAttached and shows the progress bar at once, then does the rest five seconds
     * later on the thread that created the Handler. Any exception in the save clears
     * imageAttached, hides both views and shows a toast.
     */
    private void handleImageResult(final Intent intent) {
            imageAttached = false;
            progressBar.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Log.e(TAG, "getImageFromIntent: ");
                    // The picker returns the chosen image as a Uri in the "path" extra, and it is
                    // opened through the content resolver.
                    Uri imageResult = intent.getParcelableExtra("path");

                    // The file named after the previous image is removed before the new name is
                    // built; on the first pick imageName is still null here.
                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
                    if(file.exists()) {
                        file.delete();
                    }

                    try {
                        ContentResolver cr = FoboApplication.instance.getContentResolver();
                        Bitmap bitmap;
                        try (InputStream in = cr.openInputStream(imageResult)) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        // The name is the current time in whole seconds, so 1234567 gives
                        // ft2case_1234567 and photoNameView shows ft2case_1234567.png; two saves
                        // in the same second share a name.
                        imageName = "ft2case_" + (new Date().getTime() / 1000);
                        photoFile = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
                        try (FileOutputStream fos = new FileOutputStream(photoFile)) {
                            // If the stream could not be decoded, the bitmap is null, this call
                            // throws, and the general catch handles it.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                        }
                        imageAttached = true;
                        permissionRequested = false;
                        progressBar.setVisibility(View.GONE);
                        photoNameView.setVisibility(View.VISIBLE);
                        photoNameView.setText(imageName + ".png");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        imageAttached = false;
                        photoNameView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), getString(R.string.image_not_saved_error), false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        imageAttached = false;
                        photoNameView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        ToastHelper.showToast(FoboApplication.instance.getApplicationContext(), getString(R.string.image_not_saved_error), false);
                    }
                }
            }, 5000);
    }

    //launch camera
    private void launchCamera() {
        // Passes picker option 0 with a 1000 by 1000 size cap and a free aspect ratio;
        // launchGallery differs only by using option 1 and no size cap.
        Log.e(TAG, "launchCameraIntent: ");
        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, 4);
    }

    //launch gallery
    private void launchGallery() {
        Log.e(TAG, "launchGalleryIntent: ");
        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        intent.putExtra("lock_aspect_ratio", false);
        startActivityForResult(intent, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // Code 4 with RESULT_OK starts the delayed save, and a cancelled picker leaves any earlier
        // image in place. Other codes clear permissionRequested and go to the superclass.
        Log.e(TAG, "onActivityResult: resultCode = " + resultCode);
        if (requestCode == 4) {
            if(resultCode == RESULT_OK) {
                handleImageResult(intent);
            }
        } else {
            permissionRequested = false;
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 3 is handled: a granted first result restarts the flow from the version check,
        // and a denial or an empty result shows a warning.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ensureCameraAccess();
            } else {
                showPermissionDenied();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is looked up only when getDialog() is non-null. Its width is then fixed at 90% of
        // the screen, and its height wraps the content.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            int width = dialogWidth();
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
        }
    }
}
