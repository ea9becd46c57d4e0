/*
 * Shows the messages of one support case and sends replies to it, each of which can carry one
 * picture. onCreate reads the case id, wires the three buttons and fills the list through
 * refreshLogs. A reply is checked for text, then the loading dialog opens, the server version is
 * checked, saveReply runs and, if a picture is picked, uploadAttachment follows. Every path after
 * the dialog opens closes it again. The attach button leads through permissions and the picker to
 * handlePickedImage, which saves the picture as a file and keeps its name in attachmentName until
 * clearAttachment deletes it.
 */
package my.com.valletra.fobobike2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.ImageUploadHelper;
import app.document.VolleyRequestHelper;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.adapters.SupportCaseLogAdapter;
import my.com.valletra.fobobike2.models.Support;

/**
 * One support case: its messages, a reply and an optional picture sent with the reply, as
 * SupportActivity sends a new case. Started by SupportCaseAdapter with the case id in "supportId".
 */
public class SupportCaseActivity extends FoboBaseActivity implements View.OnClickListener {

    private final String TAG = "SupportCaseActivity";

    /**
     * Request code of the ImagePickerActivity result, as the other picture screens use.
     */
    private static final int PICK_IMAGE_REQUEST = 4;

    /**
     * Never null, because onCreate stores "" when the extra is missing. It is the lookup key for
     * Support.getInstance, and saveReply parses it as the reply's case number, so it must be a
     * decimal integer there.
     */
    private String supportId = "";
    private SupportCaseLogAdapter logAdapter;
    private RecyclerView logRV;
    private EditText replyInput;
    private TextView attachmentView;

    /**
     * Name (without ".png") of the picture to send with the next reply, or null for none.
     */
    private String attachmentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_case);

        String extraId = getIntent().getStringExtra("supportId");
        supportId = extraId == null ? "" : extraId;

        TextView titleText = findViewById(R.id.txtTitle);
        ImageButton backButton = findViewById(R.id.btnBack);
        ImageButton attachButton = findViewById(R.id.btnAttach);
        ImageButton sendButton = findViewById(R.id.btnSubmit);
        replyInput = findViewById(R.id.et_reply);
        attachmentView = findViewById(R.id.tv_attachment);
        logRV = findViewById(R.id.logRV);

        titleText.setText(String.format(getString(R.string.support_case_title), supportId));
        backButton.setOnClickListener(this);
        attachButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // The adapter starts with an empty list, and refreshLogs fills it once the case has been
        // read.
        logAdapter = new SupportCaseLogAdapter(this, new ArrayList<HashMap<String, Object>>());
        logRV.setLayoutManager(new LinearLayoutManager(this));
        logRV.setItemAnimator(new DefaultItemAnimator());
        logRV.setAdapter(logAdapter);

        refreshLogs();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.btnAttach) {
            requestImagePermissions();
        } else if (id == R.id.btnSubmit) {
            sendReply();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code is handled here. A cancelled pick or missing data leaves
        // any earlier attachment in place.
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handlePickedImage(data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads the case's messages; getSupportCase calls back only when they were read.
     */
    private void refreshLogs() {
        DocumentHelper.getSupportCase(supportId, new DocumentHelper.CloseCallback() {
            @Override
            public void onClose() {
                // The case is read back from the Support cache, not from a callback argument. A
                // missing case or a null log list leaves the list on screen unchanged.
                Support support = Support.getInstance(supportId);
                if (support != null && support.getSupportLogs() != null) {
                    logAdapter.updateAdapter(support.getSupportLogs());
                    // This guard keeps scrollToPosition from getting -1 on an empty list. With 3
                    // entries, it scrolls to position 2, the last one.
                    if (logAdapter.getItemCount() > 0) {
                        logRV.scrollToPosition(logAdapter.getItemCount() - 1);
                    }
                }
            }
        });
    }

    /**
     * Posts the reply under this case after the server version check; the picture, if any, goes
     * with the log entry the reply made.
     */
    private void sendReply() {
        // Input is trimmed, so text made only of spaces counts as empty. That case returns before
        // the loading dialog opens, so there is no dialog to close.
        final String content = replyInput.getText().toString().trim();
        if (content.isEmpty()) {
            DialogHelper.showWarningInfo(this, getString(R.string.error_title), getString(R.string.support_reply_empty), null);
            return;
        }
        DialogHelper.showLoadingDialog(this, getString(R.string.processing), getString(R.string.loading));
        VolleyRequestHelper.checkServerVersion(this, new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(final boolean isUpdated) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When isUpdated is false the reply is not sent, and showMessage closes
                        // the dialog.
                        if (isUpdated) {
                            saveReply(content);
                        } else {
                            showMessage(getString(R.string.err_connection_check_failed));
                        }
                    }
                });
            }
        });
    }

    private void saveReply(String content) {
        Support supportCase = Support.getInstance(supportId);
        Support reply = new Support();
        reply.setSupportId(Integer.parseInt(supportId));
        // The reply copies the case title from the cache, or uses "" when the case or its title is
        // missing.
        reply.setTitle(supportCase != null && supportCase.getTitle() != null ? supportCase.getTitle() : "");
        reply.setContent(content);
        // true sends the case id, so the server adds the reply to this case.
        DocumentHelper.saveSupport(reply, true, new DocumentHelper.DetailCallback() {
            @Override
            public void onResult(String savedSupportId, String logId) {
                Log.e(TAG, "saveSupport: onResult: supportId = " + savedSupportId + ", logId = " + logId);
                // The input is cleared as soon as the reply is stored, so it stays cleared even if
                // the picture upload that follows fails.
                replyInput.setText("");
                // The picture is tied to the log entry just created by passing its logId. The
                // loading dialog stays open through the upload, which closes it in every outcome.
                if (attachmentName != null) {
                    uploadAttachment(logId, savedSupportId, attachmentName);
                } else {
                    DialogHelper.dismissLoadingDialog();
                    refreshLogs();
                }
            }

            @Override
            public void onFailure(String message) {
                showMessage(message);
            }

            @Override
            public void onNoInternetConnection() {
                showMessage(getString(R.string.no_internet_connection));
            }
        });
    }

    /**
     * Sends the picture file name + ".png" for one log entry, as SupportActivity does.
     */
    private void uploadAttachment(String logId, String caseId, final String fileName) {
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        // fileName is sent as the attachment's name, and fileName + ".png" as the file. This
        // matches the file that handlePickedImage wrote.
        ImageUploadHelper.uploadAttachment(this, token, logId, caseId, fileName, fileName + ".png", new ImageUploadHelper.UploadResultListener() {
            @Override
            public void onUploadResult(final int code, final String errorMessage, String imageLink) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 200) {
                            // Only a successful upload deletes the local file and hides its label.
                            clearAttachment();
                            DialogHelper.dismissLoadingDialog();
                            refreshLogs();
                        } else if (code == 403) {
                            // A 403 answer ends the session.
                            DialogHelper.dismissLoadingDialog();
                            logout();
                        } else {
                            // On any other code the list is still reloaded, because the reply text
                            // was saved. attachmentName is kept, so the picture stays picked and
                            // goes with the next reply.
                            refreshLogs();
                            // A null or empty server message falls back to the generic upload
                            // error text.
                            showMessage(errorMessage == null || errorMessage.isEmpty()
                                    ? getString(R.string.upload_image_error) : errorMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Closes the loading dialog before showing the message.
     */
    private void showMessage(String message) {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(this, getString(R.string.error_title), message, null);
    }

    private void requestImagePermissions() {
        String[] permissions;
        // Storage permission is asked for only when isUpToAndroid10 holds; otherwise only the
        // camera is requested.
        if (isUpToAndroid10()) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA};
        }
        Dexter.withActivity(this).withPermissions(permissions).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Every requested permission must be granted. Any denial shows the warning, and
                // the picker does not open.
                if (report.areAllPermissionsGranted()) {
                    openImagePicker();
                } else {
                    DialogHelper.showWarningInfo(SupportCaseActivity.this, getString(R.string.error_title),
                            getString(R.string.common_permission_needed), null);
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                // No rationale is shown here; the request simply continues to the system prompt.
                token.continuePermissionRequest();
            }
        }).check();
    }

    private void openImagePicker() {
        ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.ImagePickerCallback() {
            @Override
            public void onCameraSelected() {
                // Camera pictures (option 0) are capped at 1000 by 1000. Gallery picks (option 1)
                // have no cap. Neither locks the aspect ratio.
                Intent intent = new Intent(SupportCaseActivity.this, ImagePickerActivity.class);
                intent.putExtra("image_picker_option", 0);
                intent.putExtra("lock_aspect_ratio", false);
                intent.putExtra("set_bitmap_max_width_height", true);
                intent.putExtra("max_width", 1000);
                intent.putExtra("max_height", 1000);
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }

            @Override
            public void onGallerySelected() {
                Intent intent = new Intent(SupportCaseActivity.this, ImagePickerActivity.class);
                intent.putExtra("image_picker_option", 1);
                intent.putExtra("lock_aspect_ratio", false);
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });
    }

    /**
     * Writes the picked picture as "ft2case_<seconds>.png", as the new-case dialog names it, and
     * replaces any picture picked before.
     */
    private void handlePickedImage(Intent data) {
        Uri uri = data.getParcelableExtra("path");
        // The name uses whole seconds since the epoch. For example, getTime() of 1234567 ms gives
        // "ft2case_1234".
        String name = "ft2case_" + (new Date().getTime() / 1000);
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            // decodeStream returns null for data it cannot decode. The compress call that follows
            // then throws, and that is caught below like any other failure.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            // The file is written to the app's external files folder, which clearAttachment and
            // the upload also use.
            try (FileOutputStream outputStream = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null), name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "handlePickedImage: " + e.getMessage());
            DialogHelper.showWarningInfo(this, getString(R.string.error_title), getString(R.string.image_not_saved_error), null);
            // Returning before clearAttachment keeps the earlier picture and its label when the
            // new one cannot be saved.
            return;
        }
        // The previous picture's file is deleted before the new name replaces it, so only one
        // picked file is kept at a time.
        clearAttachment();
        attachmentName = name;
        attachmentView.setText(name + ".png");
        attachmentView.setVisibility(View.VISIBLE);
    }

    private void clearAttachment() {
        // When nothing is attached, this only hides the label.
        if (attachmentName != null) {
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), attachmentName + ".png");
            if (file.exists()) {
                file.delete();
            }
        }
        attachmentName = null;
        attachmentView.setVisibility(View.GONE);
    }
}
