/*
 * Edits one cached bike chosen by the "bikeId" intent extra: name, make, model, year, up to three
 * tyre pressure rows, the zero-pressure alert, the profile image, sharees and service records.
 * loadBike copies the bike into working fields and into saved* copies, and hasUnsavedChanges
 * compares the two. validateAndSave rebuilds the FL/FR/RL/RR pressure map for the bike type and
 * writes the edits into the bike. saveBikeSettings then stores it and updates its sensors before
 * finishAfterSave closes the screen. isNetworkConnected, set after a connectivity change and a
 * server version check, decides through setEditable whether the text fields can be edited and
 * saved.
 */
package my.com.valletra.fobobike2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialogs.AddServiceDialog;

import app.document.BitmapUtils;
import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.ConnectivityHelper;
import app.document.CrashLogReporter;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.ImageUploadHelper;
import app.document.ReminderHelper;
import app.document.ToastHelper;
import app.document.UnitHelper;
import app.document.UserSession;
import app.document.VolleyRequestHelper;

import receivers.ConnectivityReceiver;
import com.google.android.material.color.MaterialColors;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.adapters.ServiceAdapter;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.models.Service;

/**
 *
 * @desc Activity UI for editing a bike's settings.
 */
public class BikeSettingActivity extends FoboBaseActivity implements View.OnClickListener, ConnectivityReceiver.ConnectivityListener {

    /**
     * Row labels are set by setPressureLabels from the bike type, and onClick passes the tapped
     * row's label as the pressure picker's title, so a row's label and its pressure fields stay
     * paired by row number.
     */
    private TextView row1Label, row2Label, row3Label;
    /**
     * Show each row's min, recommended and max pressure; loadPressureValues fills them with
     * UnitHelper.formatPressureInput, while picker edits in onClick go through setPressureText,
     * which uses a different UnitHelper formatter.
     */
    private TextView row1MinPressureText, row2MinPressureText, row3MinPressureText;
    private TextView row1RecPressureText, row2RecPressureText, row3RecPressureText;
    private TextView row1MaxPressureText, row2MaxPressureText, row3MaxPressureText;
    private EditText nameEditText, makeEditText, modelEditText, yearEditText;
    private AppCompatButton addServiceButton, shareButton;
    private SwitchCompat zeroAlertSwitch;
    private ShapeableImageView profileImageView;
    private Bitmap profileBitmap;
    /**
     * Set from the "bikeId" intent extra in onCreate before loadBike. It keys the cached Bike
     * lookup, the "PROFILE_IMAGE" and "PROFILE_IMAGE_URL" preferences, the service filter and the
     * bike check in serverDataReceiver.
     */
    String bikeId;
    /**
     * Copied from the bike in populateFields; validateAndSave switches on it to choose which
     * pressure rows go to which FL/FR/RL/RR keys, so it must be set before any save.
     */
    private int bikeType;
    /**
     * Null until setupServiceList runs inside loadBike; setEditable checks for null because it can
     * also run from a connectivity or broadcast callback.
     */
    private ServiceAdapter serviceAdapter;
    /**
     * The object returned by Bike.getInstance; validateAndSave writes the edited values into it
     * before saving, and hasUnsavedChanges compares the input fields against its getters.
     */
    private Bike bike;

    private ImageView expandImageView;
    private LinearLayout row1Layout, row2Layout, row3Layout;
    /**
     * Holds one inflated user_bike_item row per distinct sharee email; refreshSharees removes all
     * rows and rebuilds it on each call.
     */
    LinearLayout shareeLayout;
    private RecyclerView serviceList;
    /**
     * sharees is reloaded from bike.getSharees in populateFields and setEditable. shownSharees is
     * cleared at the start of refreshSharees and records emails already drawn, so a repeated email
     * gets only one row.
     */
    ArrayList sharees = new ArrayList<>();
    ArrayList shownSharees = new ArrayList<>();

    /**
     * Starts false and becomes true only when onConnectionChange sees a connection and the server
     * version check succeeds. Until then setEditable disables the inputs, and validateAndSave
     * keeps the saved name, make, model and year instead of reading the text fields.
     */
    boolean isNetworkConnected = false;

    /**
     * Lets the first refreshServiceList call open the service list and rotate the expand icon;
     * later calls keep whatever expanded state the user chose with row_expand.
     */
    private boolean isFirstLoad = true;
    /**
     * Bike name sent with a save; validateAndSave sets it from the text field or from
     * savedBikeName, and createService and finishAfterSave read it for the service record and the
     * toast.
     */
    private String currentBikeName = "";
    private String spareText1 = "";
    private String spareText2 = "";
    private String spareText3= "";
    /**
     * Re-read from the "APP_TOKEN" preference in onResume; uploadProfileImage refuses to upload
     * and shows a warning while it is empty.
     */
    private String appToken = "";
    /**
     * Server-side key of the bike, refreshed in populateFields and setEditable and passed to
     * uploadProfileImage together with the local image name.
     */
    private String bikeKey = "";
    /**
     * Filled key by key in validateAndSave and handed to bike.setPressureSettings. Each key FL,
     * FR, RL or RR maps to min/rec/max plus whatever Sensor.calculateAlertLevel adds, or to seven
     * zero entries for a position the bike type does not use. The map is not cleared here, so a
     * key changes only when the current type writes it.
     */
    private Map pressureSettings = new HashMap<>();
    /**
     * Services from Service.getServiceList whose bikeId matches this bike; setupServiceList and
     * refreshServiceList rebuild it, and row_expand reads its size to decide whether to show the
     * list.
     */
    private ArrayList bikeServices = new ArrayList<>();

    private boolean isSaving = false;
    private boolean isVersionConflict = false;
    private boolean spareFlag = false;
    /**
     * Whether the user has the service list open; a non-empty list is made visible only while this
     * is true, and an empty list stays hidden either way.
     */
    private boolean isServiceListExpanded = false;
    /**
     * Pending zero-alert choice that validateAndSave writes to the bike. The switch listener sets
     * it to false only after the user confirms, and the save callbacks compare it with
     * savedZeroAlertEnabled to decide whether sensors need updating.
     */
    private boolean zeroAlertEnabled = true;

    /**
     * Tire position numbers whose rows changed, appended by validateAndSave per bike type and
     * matched against Sensor.getTirePosition in the save callbacks. Entries are added, not
     * replaced, so calling validateAndSave again can add the same number twice, which contains()
     * tolerates.
     */
    private List alertedPositions = new ArrayList<>();

    /**
     * Values read from the bike in populateFields; offline, validateAndSave writes these back
     * unchanged because the disabled text fields are not read.
     */
    private String vehicleMake = "";
    private String vehicleModel = "";
    private String savedBikeName = "";
    private String spareText4 = "";
    private int savedVehicleYear = 0;
    private boolean savedZeroAlertEnabled = false;

    /**
     * Pressures as loaded from the bike, compared with the working rowN fields by the
     * isPressureEdited_RowN helpers. loadPressureValues copies every row here, so a row the bike
     * type does not load keeps its 180/200/250 default on both sides and counts as edited only if
     * the picker changes it.
     */
    private int savedRow1MinPressure = 180, savedRow1RecPressure = 200, savedRow1MaxPressure = 250;
    private int savedRow2MinPressure = 180, savedRow2RecPressure = 200, savedRow2MaxPressure = 250;
    private int savedRow3MinPressure = 180, savedRow3RecPressure = 200, savedRow3MaxPressure = 250;

    /**
     * Working pressures changed by the picker in onClick and written into pressureSettings by
     * validateAndSave; the defaults remain for rows the bike type does not read.
     */
    private int row1MinPressure = 180, row1RecPressure = 200, row1MaxPressure = 250;
    private int row2MinPressure = 180, row2RecPressure = 200, row2MaxPressure = 250;
    private int row3MinPressure = 180, row3RecPressure = 200, row3MaxPressure = 250;

    private boolean isPermissionRequesting = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; it reports changes through
     * onConnectionChange because onCreate sets this activity as its listener.
     */
    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    /**
     * Picasso keeps a Target only through a weak reference, so holding it in a field stops it
     * being collected before onBitmapLoaded or onBitmapFailed runs.
     */
    private Target profileImageTarget;

    /**
     * Handles local broadcasts with action "serverData", carrying a "case" code and a "bikeId". It
     * is registered in onStart and unregistered in onStop, so events sent while the activity is
     * stopped are not seen.
     */
    private BroadcastReceiver serverDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("serverData")) {

                Log.e("BikeSettingActivity", "onReceive: serverData channel");

                Bundle bundle = intent.getExtras();
                // Each case below acts only when the broadcast's bikeId equals this activity's
                // bikeId; a null "case" extra would make the string switch throw
                // NullPointerException.
                String caseCode = bundle.getString("case");
                String receivedBikeId = intent.getExtras().getString("bikeId");

                Log.e("BikeSettingActivity", "onReceive: " + caseCode + " " + receivedBikeId);

                switch (caseCode) {
                    // setEditable rereads the bike's key and sharees from the cache and reapplies
                    // the enabled state from isNetworkConnected; the true argument does not change
                    // which state is applied.
                    case "b001":
                    case "f999":
                        if (receivedBikeId.equals(bikeId)) {
                            setEditable(true);
                        }
                        break;
                    // Both codes end editing of this bike: the warning text depends on which code
                    // arrived, and dismissing the dialog opens FoboMainActivity.
                    case "b002":
                    case "f998":
                        if(receivedBikeId.equals(bikeId)) {
                            if(BikeSettingActivity.this != null) {
                                String msg = caseCode.equals("f998") ? getString(R.string.invalid_bike_found) : getString(R.string.root_bear_detected);
                                DialogHelper.showWarningInfo(BikeSettingActivity.this, FoboApplication.instance.getString(R.string.title_oops), msg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent = new Intent(BikeSettingActivity.this, FoboMainActivity.class);
                                        // With CLEAR_TOP and SINGLE_TOP an existing
                                        // FoboMainActivity in the task is brought forward and the
                                        // activities above it, this one included, are finished
                                        // instead of a new instance being stacked.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                        break;
                    // Rebuilds the list from the Service cache without a network fetch.
                    case "sr01":
                        if(receivedBikeId.equals(bikeId)) {
                            refreshServiceList();
                        }
                        break;
                }
            }

        }
    };

    /**
     * Shows the add-service dialog. The new service is stamped with this bike's id and
     * currentBikeName and inserted through DocumentHelper.insertService; on success the bike's
     * services are fetched again so refreshServiceList sees the new record.
     */
    private void createService(){

        DialogHelper.showAddServiceDialog(BikeSettingActivity.this, true, null, new AddServiceDialog.OnServiceAddedListener() {
            @Override
            public void onServiceAdded(Service service) {

                service.setBikeId(bikeId);
                service.setBikeName(currentBikeName);

                DocumentHelper.insertService(service, new DocumentHelper.ActionCallback2() {
                    @Override
                    public void onError2(String msg) {
                        // An empty message from the helper falls back to the generic create-failed
                        // string.
                        String message = msg.isEmpty() ? getString(R.string.message_create_service_failed) : msg;
                        DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_oops), message, null);
                    }

                    @Override
                    public void onUnauthorized() {
                        // An auth failure is handled on the UI thread because it touches dialogs:
                        // the loading dialog is dismissed and BluetoothHelper.stopScan2 is called
                        // before logout.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoadingDialog();
                                BluetoothHelper.stopScan2();
                                FoboBaseActivity base = BikeSettingActivity.this;
                                if (base != null) {
                                    base.logout();
                                }
                            }
                        });
                    }

                    @Override
                    public void onNoInternetConnection() {
                        DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_oops), BikeSettingActivity.this.getString(R.string.message_socket_time_out), null);
                    }

                    @Override
                    public void onSuccess() {
                        DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_success), getString(R.string.message_create_service_success), null);
                        // The success dialog is shown first, then the list is refetched;
                        // refreshServiceList runs in onComplete so it reads the updated Service
                        // cache.
                        DocumentHelper.getServiceList(bikeId, new DocumentHelper.FinishCallback() {
                            @Override
                            public void onComplete() {

                                Log.e("BikeSettingActivity", "onUpdate: ServiceList = " + Service.getServiceList().entrySet());
                                refreshServiceList();
                            }
                        });
                    }
                });
            }
        });
    }

    private void shareBike(){

        // The share link comes from bike.getShareeLink and is formatted into the invitation text;
        // the chooser lets the user pick any app that accepts plain text.
        Uri sharingLink = Uri.parse(bike.getShareeLink());

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.message_bike_invitation), sharingLink));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "FOBO BIKE 2 - SHAREE INVITATION");
        shareIntent.setType("text/plain");

        startActivity(Intent.createChooser(shareIntent, "Share via -"));
    }

    /**
     * @function to save profile image.
     * @param oldName the local profile image file name.
     * @param imageUrl the remote URL of the image.
     */
    final void saveProfileImage(String oldName, String imageUrl) {

        String[] parts = imageUrl.split("/");
        String newImageName = parts[5].replaceAll("[^a-zA-Z0-9\\.]", "");
        // The local file oldName.png is renamed to that cleaned name, so the stored copy and the
        // remote image share a name.
        File from = new File(FoboApplication.instance.getExternalFilesDir(null), (oldName + ".png"));
        File to = new File(FoboApplication.instance.getExternalFilesDir(null), parts[5].replaceAll("[^a-zA-Z0-9\\.]", ""));
        from.renameTo(to);

        // Stores the name without its extension, "abc1" in the example, because loadProfileImage
        // appends ".png"; a name without a dot makes substring throw since indexOf returns -1.
        FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + bikeId, newImageName.substring(0, newImageName.indexOf(".")));
        DialogHelper.dismissLoadingDialog();
        loadProfileImage();
    }

    private void checkAndCreateService() {

        // Online, the add-service dialog opens directly; offline, the confirm dialog's positive
        // button runs requestExactAlarmPermission.
        if (ConnectivityHelper.isConnected(this)) {

            createService();
        } else {
            DialogHelper.showConfirmDialog(BikeSettingActivity.this,
                    getString(R.string.title_oops), getString(R.string.alert_message_add_service), getString(R.string.message_goto_settings), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                requestExactAlarmPermission();
                        }
                    }, null);
        }
    }

    /**
     * @function request Camera & Storage permission granted.
     */
    private void requestImagePermissions() {

        // Missing permissions collected here are requested with code 44;
        // onRequestPermissionsResult calls this method again on a grant, so the flow repeats until
        // both checks pass and requestCameraPermissions runs.
        List<String> permissions = new ArrayList<>();

        // With both granted the flow moves on to requestCameraPermissions, which still checks the
        // server before opening the picker.
        if (ConnectivityHelper.hasCameraPermission(this) && ConnectivityHelper.hasStoragePermission(this)) {
            requestCameraPermissions();
        } else {
            if (!ConnectivityHelper.hasCameraPermission(this)) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (!ConnectivityHelper.hasStoragePermission(this)) {
                // The storage permission depends on isUpToAndroid10 and isAndroid13OrLater. When
                // neither holds, no storage permission is added, and if camera is already granted
                // the list stays empty and nothing is requested.
                if (isUpToAndroid10()) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else if (isAndroid13OrLater()) {
                    permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                }
            }

            if (!permissions.isEmpty()) {
                String[] permissionArray = new String[permissions.size()];
                permissions.toArray(permissionArray);
                requestMediaPermissions(permissionArray);
            }
        }
    }

    /**
     * @function finish current activity.
     * @param isSuccess the saving process success or not.
     * @param serverVersion the message shown when the saving did not succeed.
     * @param bikeName bike name.
     */
    private void finishAfterSave(boolean isSuccess, String serverVersion, String bikeName) {

        // Closes the screen after a save. It dismisses the loading dialog, toasts the success text
        // with the bike name or, when isSuccess is false, the given text, and writes two
        // preferences keyed with UserSession.getUserId() that record the bike list as the current
        // page.
        DialogHelper.dismissLoadingDialog();
        ToastHelper.showToast(BikeSettingActivity.this, isSuccess ? String.format(getString(R.string.message_bike_save_success), bikeName) : serverVersion, false);
        FoboApplication.instance.putBooleanPreference(UserSession.getUserId() + "_IS_BIKEFRAGMENT" , true);
        FoboApplication.instance.putStringPreference(UserSession.getUserId() + "CURRENTPAGE", "BIKELISTPAGE");
        finish();
    }

    /**
     * @function to download profile image and store it to local cache.
     * @param profileImageUrl the profile image URL to be downloaded.
     */
    private void downloadProfileImage(String profileImageUrl) {

        // Both Target callbacks wrap their work in runOnUiThread because it touches
        // profileImageView. The Target is assigned to profileImageTarget while the argument to
        // into() is evaluated, so it is held before the load starts.
        Picasso.get().load(profileImageUrl)
                .into(profileImageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    String[] parts = profileImageUrl.split("/");
                                    String newImageName = parts[5].replaceAll("[^a-zA-Z0-9\\.]", "");
                                    Log.e("DownloadImage", "New Image URL: " + profileImageUrl);
                                    Log.e("DownloadImage", "New Image Name: " + newImageName);
                                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), newImageName.substring(0, newImageName.indexOf(".")) + ".png");
                                    FileOutputStream ostream = new FileOutputStream(file);
                                    // The quality value 100 has no effect for PNG, which is
                                    // lossless.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                                    ostream.flush();
                                    ostream.close();
                                    FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + bikeId, newImageName.substring(0 , newImageName.indexOf(".")));

                                    // The file path is rebuilt from the preference just written,
                                    // so this read-back shows exactly what loadProfileImage would
                                    // load next time.
                                    File imgFile  = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, "") + ".png");

                                    if(imgFile.exists()){
                                        try (FileInputStream imageInput = new FileInputStream(imgFile)) {
                                            Bitmap oldBitmap = BitmapFactory.decodeStream(imageInput);
                                            oldBitmap = BitmapUtils.normalizeBitmap(oldBitmap);
                                            profileImageView.setScaleType(ShapeableImageView.ScaleType.CENTER_CROP);
                                            profileImageView.setImageBitmap(oldBitmap);
                                        } catch (FileNotFoundException e) {
                                            profileImageView.setImageResource(R.drawable.new_profile_image);
                                            e.printStackTrace();
                                        }
                                    }else{
                                        profileImageView.setImageResource(R.drawable.new_profile_image);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }

                    @Override
                    public void onPrepareLoad(Drawable arg0) {

                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable arg0) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // A failed download clears both image preferences and calls
                                // loadBike; with the name preference empty, loadProfileImage then
                                // does nothing, so the download is not retried in a loop. loadBike
                                // also refills the fields from the cached bike.
                                Log.e("BikeSettingActivity", "onBitmapFailed Exception message: " + e.getMessage());
                                FoboApplication.instance.removePreference("PROFILE_IMAGE" + bikeId);
                                FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + bikeId );
                                loadBike();
                            }
                        });
                    }
                });
    }

    /**
     * @function to save the picked image locally and upload it.
     * @param data intent data
     */
    private void handlePickedImage(Intent data) {

        // Two delayed posts on a Handler for the current thread: the loading dialog appears after
        // 300 ms, and the image is processed after 5000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showLoadingDialog(BikeSettingActivity.this, getString(R.string.process), getString(2131887345));

            }
        }, 300);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // The picker returns the chosen image's Uri in the "path" extra.
                Uri returnUri = data.getParcelableExtra("path");

                if (profileBitmap != null) {
                    profileBitmap.recycle();
                }

                // The previous local image, named by the preference, is deleted before the new one
                // is decoded and saved under a fresh name.
                File file = new File(FoboApplication.instance.getExternalFilesDir(null), (FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, "") + ".png"));

                if (file.exists()) {
                    file.delete();
                }

                try {
                    Bitmap bitmap;
                    // Decoding runs in two passes to limit memory. The first pass with
                    // inJustDecodeBounds reads only the image size,
                    // BitmapUtils.calculateInSampleSize picks a sample size from
                    // profileImageView's width and height, and the second pass decodes the scaled
                    // bitmap. Each pass opens its own stream because the first one is consumed.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try (InputStream boundsStream = getContentResolver().openInputStream(returnUri)) {
                        BitmapFactory.decodeStream(boundsStream, null, options);
                    }
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, profileImageView.getWidth(), profileImageView.getHeight());
                    options.inJustDecodeBounds = false;
                    try (InputStream imageStream = getContentResolver().openInputStream(returnUri)) {
                        bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    }

                    // The new name is bikeId, an underscore and the current time in whole seconds,
                    // so each pick gets a new file; for bikeId "B7" at 12345678 ms the name is
                    // "B7_12345".
                    String name = bikeId + "_" + ((new Date().getTime()) / 1000);
                    File ff = new File(FoboApplication.instance.getExternalFilesDir(null), name + ".png");
                    try (FileOutputStream ostream = new FileOutputStream(ff)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                        ostream.flush();
                    }
                    // The preference is written before the upload so uploadProfileImage and later
                    // loads use the new name.
                    FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + bikeId, name);
                    uploadProfileImage(bikeKey, FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, ""));
                    isPermissionRequesting = false;

                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                    Log.e("BikeSettingActivity", "1: " + e1.getMessage());
                    showImageSaveFailed();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("BikeSettingActivity", "2: " + e1.getMessage());
                    showImageSaveFailed();
                }
            }
        }, 5000);


    }

    /**
     * @function the flow to grant exact alarm permission.
     */
    private void requestExactAlarmPermission() {

        // Opens the system screen for scheduling exact alarms for this package. If starting it
        // fails, for example when no activity handles the action, the error is sent through
        // CrashLogReporter and its callbacks do nothing.
        try {
            Intent intent = new Intent();
            String packageName = getPackageName();
            intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (Exception e) {
            CrashLogReporter.sendCrashReport(this, "BikeSettingActivity", "grantAlarmPermission", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {

                }

                @Override
                public void onNoInternetConnection() {

                }

                @Override
                public void onNotAllowToSendInternalCrashLog() {

                }
            });
        }
    }

    /**
     * @function to load bike for edit.
     */
    private void loadBike() {

        // Without a cached bike that has an id, the screen closes immediately. populateFields runs
        // first to set bikeType, bikeKey and the saved values, and updateRowVisibility runs before
        // loadPressureValues so rows and labels match the type when the values appear.
        bike = Bike.getInstance(bikeId);
        if (bike != null && bike.getBikeId() != null) {

            populateFields(bike);
            loadProfileImage();
            refreshZeroAlert(bike);
            setupServiceList();
            refreshSharees(bike);
            updateRowVisibility(bike.getBikeType());
            loadPressureValues(bike.getBikeType(), bike.getPressureSettings());

        } else {
            finish();
        }
    }

    /**
     * @function to populate fields with bike's data.
     */
    private void populateFields(Bike bike){

        // The saved* copies made here are what validateAndSave writes back offline, when the text
        // fields are disabled and not read.
        bikeType = bike.getBikeType();
        bikeKey = bike.getKey();
        savedBikeName = bike.getName();
        vehicleMake = bike.getVehicleMake();
        vehicleModel = bike.getVehicleModel();
        savedVehicleYear = bike.getVehicleYear();
        savedZeroAlertEnabled = bike.isGetZeroAlert();

        nameEditText.setText(savedBikeName);
        makeEditText.setText(vehicleMake);
        modelEditText.setText(vehicleModel);
        // A stored year of 0 means no year, so the field is left empty; validateAndSave turns an
        // empty field back into 0.
        if(bike.getVehicleYear() == 0){
            yearEditText.setText("");
        }
        else {
            yearEditText.setText(String.valueOf(bike.getVehicleYear()));
        }
        // Sharees are replaced, not merged, so removals on the bike show up on the next refresh.
        sharees.clear();
        sharees.addAll(bike.getSharees());

        refreshSharees(bike);
    }

    /**
     * @function to refresh sharee list whenever there is a change
     */
    private void refreshSharees(Bike bike){

        // Called from populateFields, loadBike and setEditable; it clears every row and rebuilds
        // from sharees each time, so repeated calls do not duplicate rows.
        Log.e("BikeSettingActivity", "refreshSharee: " + sharees.toString());

        shareeLayout.removeAllViews();
        shownSharees.clear();

        if(sharees.size() == 0){
            shareeLayout.setVisibility(View.GONE);
        }else{
            shareeLayout.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < sharees.size(); i++) {

            String shareeEmail = (String) sharees.get(i);

            LayoutInflater inflater = getLayoutInflater();
            // A view is inflated before the duplicate check; for a repeated email it is dropped
            // unused.
            View view = inflater.inflate(R.layout.user_bike_item, null);

            if(shownSharees.contains(shareeEmail)){
                continue;
            }

            shownSharees.add(shareeEmail);

            TextView shareeTv2 = (TextView) view.findViewById(R.id.shareeTv);
            shareeTv2.setText(shareeEmail);

            ImageButton removeImageView = (ImageButton) view.findViewById(R.id.iconRemoveButton);
            removeImageView.setImageTintList(ColorStateList.valueOf(MaterialColors.getColor(BikeSettingActivity.this, R.attr.admin, Color.BLACK)));

            view.setTag(shareeEmail);

            // The remove button appears only when the bike has a share link. The remove code is
            // the text after "code=", so "…?code=AB12" gives "AB12"; without "code=" indexOf
            // returns -1 and the substring starts at index 4 of the link.
            if(bike.getShareeLink() != null && !bike.getShareeLink().isEmpty()) {

                String removeLink = bike.getShareeLink();
                String removeCode = removeLink.substring(removeLink.indexOf("code=") + 5);

                removeImageView.setVisibility(View.VISIBLE);
                removeImageView.setOnClickListener(new ShareeRemoveClickListener(this, shareeEmail, removeCode, view, bike));

            }else{

                removeImageView.setVisibility(View.GONE);
            }

            // add the row to the sharee list
            shareeLayout.addView(view);
        }
    }

    /**
     * @function to set pressure value to pressureSettings map based on the positions.
     * @param bikeType the bike's type
     * @param pressureSettings the mapped pressuresSetting
     * */
    private void loadPressureValues(int bikeType, Map pressureSettings) {

        // Reads each row from the bike's pressure map. The key read for each row depends on the
        // type and matches the key validateAndSave writes that row to, so a saved bike reloads
        // into the same rows; for type 3, row 1 comes from FR and row 2 from RL.
        switch (bikeType) {
            case 1:
            case 2:
            case 8:
            case 13:
            case 14:
            case 15:
            case 16:
            case 12:
                // String.valueOf then parseInt accepts an Integer, Long or digit string. A value
                // like 200.0 throws NumberFormatException, and a missing position key throws
                // NullPointerException when get is called on the null inner map.
                row1MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("max")));
                row1MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("min")));
                row1RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("rec")));
                row2MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("max")));
                row2MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("min")));
                row2RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("rec")));
                break;
            case 3:
                row1MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("max")));
                row1MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("min")));
                row1RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("rec")));
                row2MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("max")));
                row2MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("min")));
                row2RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("rec")));
                break;
            case 4:
            case 17:
                row1MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("max")));
                row1MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("min")));
                row1RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("rec")));
                row2MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("max")));
                row2MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("min")));
                row2RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("rec")));
                break;
            case 5:
            case 18:
                row1MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("max")));
                row1MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("min")));
                row1RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("rec")));

                row2MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("max")));
                row2MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("min")));
                row2RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("rec")));

                row3MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("max")));
                row3MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("min")));
                row3RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("rec")));
                break;
            case 6:
                row1MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FL")).get("max")));
                row1MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FL")).get("min")));
                row1RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FL")).get("rec")));

                row2MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("max")));
                row2MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("min")));
                row2RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("rec")));

                row3MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("max")));
                row3MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("min")));
                row3RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("rec")));
                break;
            case 7:
            case 9:
                row1MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FL")).get("max")));
                row1MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FL")).get("min")));
                row1RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FL")).get("rec")));

                row2MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("max")));
                row2MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("min")));
                row2RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("rec")));
                break;
            case 10:
                row1MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("max")));
                row1MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("min")));
                row1RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("FR")).get("rec")));

                row2MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("max")));
                row2MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("min")));
                row2RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("rec")));

                row3MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("max")));
                row3MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("min")));
                row3RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RR")).get("rec")));
                break;
            case 11:
            case 19:
                row1MaxPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("max")));
                row1MinPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("min")));
                row1RecPressure = Integer.parseInt(String.valueOf(((Map) pressureSettings.get("RL")).get("rec")));
                break;
        }

        // Types not in the switch leave the rows as they were. Every row, loaded or not, is copied
        // to its saved* field here, so only picker edits made after this point count in
        // isPressureEdited.
        savedRow1MinPressure = row1MinPressure;
        savedRow1RecPressure = row1RecPressure;
        savedRow1MaxPressure = row1MaxPressure;

        savedRow2MinPressure = row2MinPressure;
        savedRow2RecPressure = row2RecPressure;
        savedRow2MaxPressure = row2MaxPressure;

        savedRow3MinPressure = row3MinPressure;
        savedRow3RecPressure = row3RecPressure;
        savedRow3MaxPressure = row3MaxPressure;

        // Rows hidden for this type are still filled, with their default or previous values.
        row1MinPressureText.setText(UnitHelper.formatPressureInput(row1MinPressure));
        row1RecPressureText.setText(UnitHelper.formatPressureInput(row1RecPressure));
        row1MaxPressureText.setText(UnitHelper.formatPressureInput(row1MaxPressure));

        row2MinPressureText.setText(UnitHelper.formatPressureInput(row2MinPressure));
        row2RecPressureText.setText(UnitHelper.formatPressureInput(row2RecPressure));
        row2MaxPressureText.setText(UnitHelper.formatPressureInput(row2MaxPressure));

        row3MinPressureText.setText(UnitHelper.formatPressureInput(row3MinPressure));
        row3RecPressureText.setText(UnitHelper.formatPressureInput(row3RecPressure));
        row3MaxPressureText.setText(UnitHelper.formatPressureInput(row3MaxPressure));
    }

    /**
     * @function set the pressure row labels based on bike type.
     *
     */
    private void setPressureLabels(int bikeType) {
        // Labels follow the same type grouping as updateRowVisibility; row3Label is set only for
        // the three-row types 5, 6, 10 and 18, and a type not listed keeps the labels from the
        // layout.
        switch (bikeType) {
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                row1Label.setText(getString(R.string.rear_left));
                row2Label.setText(getString(R.string.rear_right));
                break;
            case 3:
                row1Label.setText(getString(R.string.front_right));
                row2Label.setText(getString(R.string.rear_wheel2));
                break;
            case 4:
                row1Label.setText(getString(R.string.rear));
                row2Label.setText(getString(R.string.front_wheel2));
                break;
            case 5:
                row1Label.setText(getString(R.string.front_left));
                row2Label.setText(getString(2131886884));
                row3Label.setText(getString(R.string.front_right2));
                break;
            case 6:
                row1Label.setText(getString(2131886458));
                row2Label.setText(getString(2131886883));
                row3Label.setText(getString(R.string.rear_left2));
                break;
            case 7:
            case 9:
                row1Label.setText(getString(R.string.rear));
                row2Label.setText(getString(R.string.rear_wheel2));
                break;
            case 8:
                row1Label.setText(getString(R.string.left_wheel1));
                row2Label.setText(getString(R.string.left_wheel2));
                break;
            case 10:
                row1Label.setText(getString(R.string.rear));
                row2Label.setText(getString(R.string.front_wheel2));
                row3Label.setText(getString(R.string.front));
                break;
            case 11:
                row1Label.setText(getString(R.string.tyre));
                break;
            case 17:
                row1Label.setText(getString(R.string.rear));
                row2Label.setText(getString(R.string.front_wheel2));
                break;
            case 18:
                row1Label.setText(getString(R.string.rear_left));
                row2Label.setText(getString(R.string.rear_right));
                row3Label.setText(getString(R.string.front));
                break;
            case 19:
                row1Label.setText(getString(R.string.left_wheel));
                break;
        }
    }

    /**
     * @function load bike's profile image
     */
    private void loadProfileImage() {

        // An empty preference means no profile image, and the view keeps its layout image; a name
        // with no matching file goes to reloadProfileImageFromUrl to fetch the image again.
        String imageName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, "");

        if (!imageName.equals("")) {

            File imgFile  = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");

            if(imgFile.exists()){
                try (FileInputStream imageInput = new FileInputStream(imgFile)) {
                    Bitmap oldBitmap = BitmapFactory.decodeStream(imageInput);
                    // decodeStream returns null for a file it cannot decode, and that null is
                    // passed to BitmapUtils.normalizeBitmap.
                    oldBitmap = BitmapUtils.normalizeBitmap(oldBitmap);
                    profileImageView.setScaleType(ShapeableImageView.ScaleType.CENTER_CROP);
                    profileImageView.setImageBitmap(oldBitmap);
                } catch (IOException e) {
                    profileImageView.setImageResource(R.drawable.new_profile_image);
                    e.printStackTrace();
                }
            }else{
                reloadProfileImageFromUrl();
            }
        }

    }

    /**
     * @function show or hide the pressure rows
     * @param bikeType the bike's type to determine how many wheel it has
     */
    private void updateRowVisibility(int bikeType) {
        // Two rows for most types, three for 5, 6, 10 and 18, one for 11 and 19, and all three for
        // any type not listed. setPressureLabels runs last so the labels match.
        switch (bikeType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                showView(row1Layout);
                showView(row2Layout);
                hideView(row3Layout);
                break;
            case 5:
            case 6:
            case 10:
            case 18:
                showView(row1Layout);
                showView(row2Layout);
                showView(row3Layout);
                break;
            case 11:
            case 19:
                showView(row1Layout);
                hideView(row2Layout);
                hideView(row3Layout);
                break;
            default:
                showView(row1Layout);
                showView(row2Layout);
                showView(row3Layout);
                break;
        }
        setPressureLabels(bikeType);
    }

    /**
     * @function to show bike's service list in row
     */
    private void setupServiceList(){

        // Starts from the services already cached for this bike, then asks
        // DocumentHelper.getServiceList for fresh ones and refreshes when that completes. The
        // adapter receives isNetworkConnected as it is at this moment; setEditable later switches
        // its edit mode.
        bikeServices = new ArrayList<>();
        for(Map.Entry<String, Service> entry : Service.getServiceList().entrySet()) {

            Service service = entry.getValue();

            if (service != null && service.getBikeId() != null) {
                if(service.getBikeId().equals(bikeId)) {
                    bikeServices.add(service);
                }
            }
        }

        // Edit and delete go to the server through DocumentHelper; each success shows a dialog and
        // refetches the bike's services before refreshing the list.
        serviceAdapter = new ServiceAdapter(this, bikeServices, isNetworkConnected, new ServiceAdapter.ServiceActionListener() {
            @Override
            public void onServiceEdit(Service service) {

                DocumentHelper.updateService(service, new DocumentHelper.ActionCallback2() {
                    @Override
                    public void onError2(String msg) {
                        String message = msg.isEmpty() ? getString(R.string.message_update_service_failed) : msg;
                        DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_oops), message, null);
                    }

                    @Override
                    public void onUnauthorized() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoadingDialog();
                                BluetoothHelper.stopScan2();
                                FoboBaseActivity base = BikeSettingActivity.this;
                                if (base != null) {
                                    base.logout();
                                }
                            }
                        });
                    }

                    @Override
                    public void onNoInternetConnection() {
                        DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_oops), BikeSettingActivity.this.getString(R.string.message_socket_time_out), null);
                    }

                    @Override
                    public void onSuccess() {
                        DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_success), getString(R.string.message_update_service_success), null);
                        DocumentHelper.getServiceList(bikeId, new DocumentHelper.FinishCallback() {
                            @Override
                            public void onComplete() {

                                Log.e("BikeSettingActivity", "onUpdate: ServiceList = " + Service.getServiceList().entrySet());
                                refreshServiceList();
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceDelete(Service service) {

                DocumentHelper.deleteService(service, new DocumentHelper.ServiceDeleteListener() {
                    @Override
                    public void onError(String msg) {
                        String message = msg.isEmpty() ? getString(R.string.message_delete_service_failed) : msg;
                        DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_oops), message, null);
                    }

                    @Override
                    public void onUnauthorized() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoadingDialog();
                                BluetoothHelper.stopScan2();
                                FoboBaseActivity base = BikeSettingActivity.this;
                                if (base != null) {
                                    base.logout();
                                }
                            }
                        });
                    }

                    @Override
                    public void onNoInternetConnection() {
                        DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_oops), BikeSettingActivity.this.getString(R.string.message_socket_time_out), null);
                    }

                    @Override
                    public void onSuccess() {

                        // After a delete, the service is removed from the cache by record id and
                        // its reminder alarm cancelled before the refetch, so a deleted service
                        // leaves no scheduled reminder.
                        CacheMemoryHelper.removeServiceFromList(String.valueOf(service.getRecordId()));
                        ReminderHelper.cancelAlarm(BikeSettingActivity.this, service);

                        DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_success), getString(R.string.message_delete_service_success), null);
                        DocumentHelper.getServiceList(bikeId, new DocumentHelper.FinishCallback() {
                            @Override
                            public void onComplete() {

                                Log.e("BikeSettingActivity", "onUpdate: ServiceList = " + Service.getServiceList().entrySet());
                                refreshServiceList();
                            }
                        });
                    }
                });
            }
        });

        // The adapter is attached with the cached services so the list shows at once, before the
        // fetch below completes.
        serviceList.setLayoutManager(new LinearLayoutManager(this));
        serviceList.setItemAnimator(new DefaultItemAnimator());
        serviceList.setAdapter(serviceAdapter);
        serviceAdapter.notifyDataSetChanged();

        DocumentHelper.getServiceList(bikeId, new DocumentHelper.FinishCallback() {
            @Override
            public void onComplete() {

                refreshServiceList();
            }
        });

    }

    /**
     * @function to show the status of zero alert switch
     */
    private void refreshZeroAlert(Bike bike){

        // loadBike runs in onCreate before the switch listener is attached, so this setChecked
        // does not open the disable-confirmation dialog on first load.
        zeroAlertEnabled = bike.isGetZeroAlert();
        zeroAlertSwitch.setChecked(zeroAlertEnabled);
    }

    /**
     * @function to check whether any of the bike's settings has been edited
     */
    private boolean hasUnsavedChanges() {

        // Checks run in order and stop at the first difference: pressures, name, zero alert, make,
        // model, year. A null bike name skips the name check.
        if(isPressureEdited()){

            Log.e("BikeSettingActivity", "isEdited: pressureSettings");
            return true;
        }

        if(bike.getName() != null && !bike.getName().equals(nameEditText.getText().toString())){

            Log.e("BikeSettingActivity", "isEdited: bike name");
            return true;
        }

        if(bike.isGetZeroAlert() != zeroAlertSwitch.isChecked()){

            Log.e("BikeSettingActivity", "isEdited: zeroalert");
            return true;
        }

        if(!makeEditText.getText().toString().equals(bike.getVehicleMake())){

            Log.e("BikeSettingActivity", "isEdited: vehicle make");
            return true;
        }

        if(!modelEditText.getText().toString().equals(bike.getVehicleModel())){

            Log.e("BikeSettingActivity", "isEdited: vehicle model");
            return true;
        }

        // A year field that is empty or "0" is not compared, so clearing the year alone does not
        // count as a change.
        if(!yearEditText.getText().toString().isEmpty() && !yearEditText.getText().toString().equals("0")) {
            if (!yearEditText.getText().toString().equals(String.valueOf(bike.getVehicleYear()))) {

                Log.e("BikeSettingActivity", "isEdited: vehicle year");
                return true;
            }
        }

        return false;
    }

    /**
     * Each row helper compares max, rec and min with its saved copy; the first difference ends the
     * check.
     */
    private boolean isPressureEdited(){

        if(isPressureEdited_Row1()){
            Log.e("BikeSettingActivity", "isPressureEdited: isPressureEdited_Row1");
            return true;
        }

        if(isPressureEdited_Row2()){
            Log.e("BikeSettingActivity", "isPressureEdited: isPressureEdited_Row2");
            return true;
        }

        if(isPressureEdited_Row3()){
            Log.e("BikeSettingActivity", "isPressureEdited: isPressureEdited_Row3");
            return true;
        }

        return false;
    }

    private boolean isPressureEdited_Row1(){

        if(savedRow1MaxPressure != row1MaxPressure){
            Log.e("BikeSettingActivity", "isPressureEdited: row1MaxPressure");
            return true;
        }

        if(savedRow1RecPressure != row1RecPressure){
            Log.e("BikeSettingActivity", "isPressureEdited: row1RecPressure");
            return true;
        }

        if(savedRow1MinPressure != row1MinPressure){
            Log.e("BikeSettingActivity", "isPressureEdited: row1MinPressure");
            return true;
        }

        return false;
    }

    private boolean isPressureEdited_Row2(){

        if(savedRow2MaxPressure != row2MaxPressure){
            Log.e("BikeSettingActivity", "isPressureEdited: row2MaxPressure");
            return true;
        }

        if(savedRow2RecPressure != row2RecPressure){
            Log.e("BikeSettingActivity", "isPressureEdited: row2RecPressure");
            return true;
        }

        if(savedRow2MinPressure != row2MinPressure){
            Log.e("BikeSettingActivity", "isPressureEdited: row2MinPressure");
            return true;
        }

        return false;
    }

    private boolean isPressureEdited_Row3(){

        if(savedRow3MaxPressure != row3MaxPressure){
            Log.e("BikeSettingActivity", "isPressureEdited: row3MaxPressure");
            return true;
        }

        if(savedRow3RecPressure != row3RecPressure){
            Log.e("BikeSettingActivity", "isPressureEdited: row3RecPressure");
            return true;
        }

        if(savedRow3MinPressure != row3MinPressure){
            Log.e("BikeSettingActivity", "isPressureEdited: row3MinPressure");
            return true;
        }

        return false;
    }

    /**
     * Pads the left, top and right edges by the system bars and display cutout and keeps the
     * bottom padding; returning CONSUMED stops the insets from reaching child views.
     */
    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, view.getPaddingBottom());
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * @function to launch Camera picker
     */
    private void launchCameraPicker() {
        // Both pickers open ImagePickerActivity with request code 4, which onActivityResult sends
        // to handlePickedImage; option 0 uses the camera, locks a 1:1 crop and caps the bitmap at
        // 1000 by 1000.
        Intent intent = new Intent(BikeSettingActivity.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, 4);
    }

    /**
     * @function to launch Gallery picker
     */
    private void launchGalleryPicker() {
        // Option 1 picks from the gallery with the same 1:1 crop but no maximum size.
        Intent intent = new Intent(BikeSettingActivity.this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, 4);
    }

    /**
     * @function to refresh service lists
     */
    private void refreshServiceList(){

        // Rebuilds the bike's services from the cache. A non-empty list is shown only while
        // expanded and an empty one is hidden; the first call also forces the expanded state and
        // icon.
        bikeServices = new ArrayList<>();
        for(Map.Entry<String, Service> entry : Service.getServiceList().entrySet()) {

            Service service = entry.getValue();

            if (service != null && service.getBikeId() != null) {
                if(service.getBikeId().equals(bikeId)) {
                    bikeServices.add(service);
                }
            }
        }

        Log.e("BikeSettingActivity", "refreshService: size " + bikeServices.size());

        if(bikeServices != null && bikeServices.size() > 0){

            if(isServiceListExpanded){
                serviceList.setVisibility(View.VISIBLE);
            }
        }
        else {
            serviceList.setVisibility(View.GONE);
        }

        if(isFirstLoad) {

            isFirstLoad = false;
            isServiceListExpanded = true;
            expandImageView.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.new_expand_rotated_icon));

            if(bikeServices != null && bikeServices.size() > 0){
                serviceList.setVisibility(View.VISIBLE);
            }else{
                serviceList.setVisibility(View.GONE);
            }
        }

        //update adapter
        serviceAdapter.updateItems(bikeServices);
        // The adapter receives the new list through updateItems, then notifyDataSetChanged redraws
        // every row.
        serviceAdapter.notifyDataSetChanged();

    }

    /**
     * @function to enable or disable editing depending on the network state.
     */
    private void setEditable(boolean enableEdit){

        // Refreshes bikeKey and the sharee rows from the cache, then enables or disables the text
        // fields, buttons, lists and image together, coloured from theme attributes, according to
        // isNetworkConnected.
        Bike bike = Bike.getInstance(bikeId);
        if (bike != null && bike.getBikeId() != null) {
            bikeKey = bike.getKey();
            sharees.clear();
            sharees.addAll(bike.getSharees());

            refreshSharees(bike);
        }

        if(isNetworkConnected){

            nameEditText.setEnabled(true);
            makeEditText.setEnabled(true);
            modelEditText.setEnabled(true);
            yearEditText.setEnabled(true);
            addServiceButton.setEnabled(true);
            shareButton.setEnabled(true);
            serviceList.setEnabled(true);
            shareeLayout.setEnabled(true);
            profileImageView.setEnabled(true);

            // The adapter's edit mode is set from the same flag so service rows follow the rest of
            // the screen.
            if(serviceAdapter != null){
                serviceAdapter.setEditMode(true);
                serviceAdapter.notifyDataSetChanged();
            }

            nameEditText.setTextColor(MaterialColors.getColor(BikeSettingActivity.this, R.attr.textColorEdittext, Color.BLACK));
            makeEditText.setTextColor(MaterialColors.getColor(BikeSettingActivity.this, R.attr.textColorEdittext, Color.BLACK));
            modelEditText.setTextColor(MaterialColors.getColor(BikeSettingActivity.this, R.attr.textColorEdittext, Color.BLACK));
            yearEditText.setTextColor(MaterialColors.getColor(BikeSettingActivity.this, R.attr.textColorEdittext, Color.BLACK));

            addServiceButton.setBackgroundTintList(ColorStateList.valueOf(MaterialColors.getColor(BikeSettingActivity.this, R.attr.backgroundColor4, Color.BLACK)));
            shareButton.setBackgroundTintList(ColorStateList.valueOf(MaterialColors.getColor(BikeSettingActivity.this, R.attr.backgroundColor4, Color.BLACK)));

        }else{

            nameEditText.setEnabled(false);
            makeEditText.setEnabled(false);
            modelEditText.setEnabled(false);
            yearEditText.setEnabled(false);
            addServiceButton.setEnabled(false);
            shareButton.setEnabled(false);
            serviceList.setEnabled(false);
            shareeLayout.setEnabled(false);
            profileImageView.setEnabled(false);

            if(serviceAdapter != null){
                serviceAdapter.setEditMode(false);
                serviceAdapter.notifyDataSetChanged();
            }

            nameEditText.setTextColor(MaterialColors.getColor(BikeSettingActivity.this, R.attr.textColorDisabled, Color.BLACK));
            makeEditText.setTextColor(MaterialColors.getColor(BikeSettingActivity.this, R.attr.textColorDisabled, Color.BLACK));
            modelEditText.setTextColor(MaterialColors.getColor(BikeSettingActivity.this, R.attr.textColorDisabled, Color.BLACK));
            yearEditText.setTextColor(MaterialColors.getColor(BikeSettingActivity.this, R.attr.textColorDisabled, Color.BLACK));

            addServiceButton.setBackgroundTintList(ColorStateList.valueOf(MaterialColors.getColor(BikeSettingActivity.this, R.attr.backgroundColor5, Color.BLACK)));
            shareButton.setBackgroundTintList(ColorStateList.valueOf(MaterialColors.getColor(BikeSettingActivity.this, R.attr.backgroundColor5, Color.BLACK)));

        }
    }

    /**
     * @function reload the bike's profile image from the remote URL server.
     */
    private void reloadProfileImageFromUrl() {

        // Runs only when a server version check succeeds. If the stored URL yields a different
        // name than the stored image name, the stale local file is deleted first: for URL part
        // "pic2.png" and stored name "pic1", "pic1.png" is removed, then the download starts.
        // Without a URL, or if the check fails, a cannot-fetch warning is shown.
        VolleyRequestHelper.checkServerVersion(this, new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(boolean enableLogin) {
                if(enableLogin){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            String profileImageUrl = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + bikeId, "");
                            String imageName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, "");

                            if (!profileImageUrl.equals("")) {
                                String[] parts = profileImageUrl.split("/");
                                String newImageName = parts[5].replaceAll("[^a-zA-Z0-9\\.]", "");

                                if(!newImageName.substring(0, newImageName.indexOf(".")).equals(imageName)) {

                                    File imgFile  = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
                                    if(imgFile.exists()){
                                        imgFile.delete();
                                    }
                                }
                            }

                            if (!profileImageUrl.equals("")) {
                                downloadProfileImage(profileImageUrl);
                            } else {
                                DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_oops), getString(R.string.message_cannot_fetch_image), null);
                            }
                        }
                    });

                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_oops), getString(R.string.message_cannot_fetch_image), null);
                        }
                    });
                }
            }
        });

    }

    /**
     * @function ask the user to grant Camera & Storage permission in the app settings.
     */
    private void requestCameraPermission() {

        // Builds the explanation text: the storage message overwrites the camera message when both
        // permissions are missing, and the text stays empty if neither condition applies. The
        // positive button opens this app's details page in system settings.
        String disposeText = "";

        if(!ConnectivityHelper.hasCameraPermission(BikeSettingActivity.this)){
            disposeText = FoboApplication.instance.getString(R.string.alert_message_camera);
        }

        if(!ConnectivityHelper.hasStoragePermission(BikeSettingActivity.this)){


            if(isUpToAndroid10()) {
                disposeText = FoboApplication.instance.getString(R.string.alert_message_media_storage);
            }
            else if(isAndroid13OrLater()){
                disposeText = FoboApplication.instance.getString(R.string.alert_message_media_storage);
            }
        }

        DialogHelper.showConfirmDialog(BikeSettingActivity.this,
                getString(R.string.title_oops), disposeText, FoboApplication.instance.getString(R.string.message_grant_permission), FoboApplication.instance.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }, null);

    }

    /**
     * @function to confirm delete bike background image.
     * @param key the local file name.
     * @param bikeName the bike's name.
     * @param url the remote URL name.
     */
    final void confirmDeleteProfileImage(String key, String bikeName, String url) {

        // The loading dialog is replaced by a confirmation; ConfirmClickListener handles OK with
        // the key and URL, while the cancel action deletes the local image file and removes both
        // image preferences.
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showConfirmDialog(BikeSettingActivity.this, getString(R.string.warning), String.format(getString(R.string.message_delete_bike_image), bikeName), getString(R.string.ok), getString(R.string.cancel),
                new ConfirmClickListener(BikeSettingActivity.this, key, url), (dialog, which) -> {

                    DialogHelper.dismissConfirmDialog();

                    File imgFile = new File(FoboApplication.instance.getExternalFilesDir(null), (FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, "") + ".png"));
                    if (imgFile.exists()) {
                        imgFile.delete();
                    }
                    FoboApplication.instance.removePreference("PROFILE_IMAGE" + bikeId);
                    FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + bikeId );
                });
    }

    /**
     * @function to save the updated bike settings.
     */
    private void saveBikeSettings() {

        // The callbacks cover failure, forbidden, a server result and no connection; all but the
        // version conflict and forbidden paths end in finishAfterSave.
        Log.e("BikeSettingActivity", "saveBikeDocumentSetting: ");
        DocumentHelper.saveBikeDocument(bike, false, new DocumentHelper.SaveBikeListener() {
            @Override
            public void onFailure(String error) {

                Log.e("BikeSettingActivity", "onError: " + error);

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {


                        // A version conflict is recognised by "server version is" in the message,
                        // in any letter case. The number after the first "is" is parsed: "Server
                        // version is 7" gives " 7", trimmed to 7. Anything else after it, or an
                        // "is" in other letter case, makes parsing throw.
                        if (error.toLowerCase().contains("server version is")) {

                            String subString = error.substring(error.indexOf("is") + 2);
                            int ticketVersion = Integer.parseInt(subString.trim());

                            DialogHelper.showConfirmDialog(BikeSettingActivity.this, getString(R.string.confirm), String.format(getString(R.string.bike_ticket_update_confirm_msg), currentBikeName), getString(R.string.update), getString(R.string.cancel), (dialog, which) -> {

                                // Accepting sets the bike's version to the server's plus one, 8 in
                                // the example, and saves again with the other edits unchanged.
                                bike.setVersion(ticketVersion + 1);
                                saveBikeSettings();

                            }, (dialog, which) -> {

                                // Declining leaves the screen open with a warning; isSaving
                                // becomes false and isVersionConflict true.
                                DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.warning), getString(R.string.exit_change_bike_message), null);
                                isSaving = false;
                                isVersionConflict = true;
                            });

                        } else {

                            // Any other failure passes the bike to storeBike and storeBikeRepost
                            // and still ends with the success toast.
                            CacheMemoryHelper.storeBike(bike);
                            CacheMemoryHelper.storeBikeRepost(bike);

                            // Sensors are touched only when a pressure or the zero alert changed.
                            // For a "bike" sensor whose tire position is in alertedPositions,
                            // status 0 or 3 becomes 3 and any other becomes 2; each sensor found
                            // then gets a recomputed alert type, its last-seen timestamp plus one
                            // and a notification, and is passed to storeSensor and
                            // storeSensorRepost.
                            if (isPressureEdited() || zeroAlertEnabled != savedZeroAlertEnabled) {
                                for (String sensorId : bike.getSensors().values()) {
                                    Sensor sensor = Sensor.getInstance(sensorId);
                                    if(sensor != null) {
                                        if(isPressureEdited()){

                                            if(sensor.getType().equals("bike")) {
                                                if (alertedPositions.contains(sensor.getTirePosition())) {
                                                    if (sensor.getStatus() == 0 || sensor.getStatus() == 3) {
                                                        sensor.setStatus(3);
                                                    } else {
                                                        sensor.setStatus(2);
                                                    }
                                                }
                                            }
                                        }
                                        sensor.setAlertType(Sensor.checkAlertType(sensor));
                                        sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
                                        Sensor.createNotification(sensor);
                                        CacheMemoryHelper.storeSensor(sensor);
                                        CacheMemoryHelper.storeSensorRepost(sensor);
                                    }
                                }
                            }

                            finishAfterSave(true, "", currentBikeName);
                        }
                    }
                });

            }

            // A forbidden response logs out on the UI thread after dismissing the loading dialog
            // and calling BluetoothHelper.stopScan2.
            @Override
            public void onForbidden() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        BluetoothHelper.stopScan2();
                        FoboBaseActivity base = BikeSettingActivity.this;
                        if(base != null) {
                            base.logout();
                        }
                    }
                });
            }

            @Override
            public void onResult(String documentId, String bikeId) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Same sensor update as the failure path, but each sensor is saved to the
                        // server through saveSensorDocument, and only an error or no connection
                        // hands it to storeSensorRepost; no notification is created here.
                        if (isPressureEdited() || zeroAlertEnabled != savedZeroAlertEnabled) {
                            for (String sensorId : bike.getSensors().values()) {
                                Sensor sensor = Sensor.getInstance(sensorId);
                                if(sensor != null) {
                                    if(isPressureEdited()){

                                        if(sensor.getType().equals("bike")) {
                                            if (alertedPositions.contains(sensor.getTirePosition())) {
                                                if (sensor.getStatus() == 0 || sensor.getStatus() == 3) {
                                                    sensor.setStatus(3);
                                                } else {
                                                    sensor.setStatus(2);
                                                }
                                            }
                                        }
                                    }
                                    sensor.setAlertType(Sensor.checkAlertType(sensor));
                                    sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
                                    CacheMemoryHelper.storeSensor(sensor);
                                    DocumentHelper.saveSensorDocument(sensor, false, new DocumentHelper.ActionCallback2() {

                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError2(String msg) {
                                            CacheMemoryHelper.storeSensorRepost(sensor);
                                        }

                                        @Override
                                        public void onUnauthorized() {

                                        }

                                        @Override
                                        public void onNoInternetConnection() {
                                            CacheMemoryHelper.storeSensorRepost(sensor);
                                        }
                                    });
                                }
                            }
                        }

                        finishAfterSave(true, "", currentBikeName);
                    }
                });

            }

            @Override
            public void onNoInternetConnection() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Offline, the bike and sensors are handled like the non-conflict failure
                        // path, notifications included, and the screen closes with the success
                        // toast.
                        CacheMemoryHelper.storeBike(bike);
                        CacheMemoryHelper.storeBikeRepost(bike);

                        if (isPressureEdited() || zeroAlertEnabled != savedZeroAlertEnabled) {
                            for (String sensorId : bike.getSensors().values()) {
                                Sensor sensor = Sensor.getInstance(sensorId);
                                if(sensor != null) {
                                    if(isPressureEdited()){

                                        if(sensor.getType().equals("bike")) {
                                            if (alertedPositions.contains(sensor.getTirePosition())) {
                                                if (sensor.getStatus() == 0 || sensor.getStatus() == 3) {
                                                    sensor.setStatus(3);
                                                } else {
                                                    sensor.setStatus(2);
                                                }
                                            }
                                        }
                                    }
                                    sensor.setAlertType(Sensor.checkAlertType(sensor));
                                    sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() + 1);
                                    Sensor.createNotification(sensor);
                                    CacheMemoryHelper.storeSensor(sensor);
                                    CacheMemoryHelper.storeSensorRepost(sensor);
                                }
                            }
                        }

                        finishAfterSave(true, "", currentBikeName);

                    }
                });
            }
        });

    }

    /**
     * Validates first and shows every field error together before returning. Only when all pass
     * does it show the loading dialog, build the pressure map, write the edits into the bike and
     * call saveBikeSettings.
     */
    private void validateAndSave() {

        Log.e("BikeSettingActivity", "saveSetting: ");

        Boolean bikeNameFlag = false;

        // Trimming before isEmpty catches both an empty name and one made only of spaces.
        if (TextUtils.isEmpty(nameEditText.getText().toString().trim()) || nameEditText.getText().toString().trim().equals("") || nameEditText.getText().toString().length() == 0) {

            nameEditText.setError(getString(R.string.error_empty_bike_name));
            bikeNameFlag = true;
        }

        // Commas are rejected in the name, matching the check in the editor action listener set up
        // in onCreate.
        if(nameEditText.getText().toString().contains(",")){

            nameEditText.setError(getString(R.string.error_comma_charcter));
            bikeNameFlag = true;
        }

        // Read as (length not 0 and not 4) or "0000" or a leading "0": "" passes, "999" fails on
        // length, "0123" fails on the leading zero, "1999" passes.
        if(yearEditText.getText().length() != 0 && yearEditText.getText().length() != 4 || yearEditText.getText().toString().trim().equals("0000") || yearEditText.getText().toString().trim().startsWith("0")){

            yearEditText.setError(getString(R.string.invalid_vehicle_year));
            bikeNameFlag = true;
        }

        if(bikeNameFlag){
            return;
        }
        DialogHelper.showLoadingDialog(BikeSettingActivity.this, getString(R.string.wait), getString(R.string.please_wait));
        isSaving = true;

        // Offline, the text fields are disabled. Name, make, model and year then keep the values read
        // in populateFields, and only pressure and zero-alert changes reach the bike.
        currentBikeName = savedBikeName;
        String vehicleMake = this.vehicleMake;
        String vehicleModel = this.vehicleModel;
        int vehicleYear = this.savedVehicleYear;

        // Online, the text fields override the saved values; an empty year becomes 0.
        if(isNetworkConnected){

            currentBikeName = nameEditText.getText().toString().trim();
            vehicleMake = makeEditText.getText().toString();
            vehicleModel = modelEditText.getText().toString();
            vehicleYear = yearEditText.getText().toString().trim().isEmpty() ? 0 : Integer.parseInt(yearEditText.getText().toString());
        }

        // Each case writes the keys it uses, mirroring the row-to-key reads in loadPressureValues;
        // unused positions get seven zero entries, and alertedPositions gets the tire position
        // numbers of changed rows. A type not listed leaves pressureSettings as it was.
        switch (bikeType) {
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 8:
                // Types 1, 2, 8 and 12 to 16: FL and FR are zeroed, row 1 goes to RL and row 2 to
                // RR; changed rows add positions 3 and 2.
                Map<String, Integer> maxmap = new HashMap<>();
                maxmap.put("min", 0);
                maxmap.put("rec", 0);
                maxmap.put("max", 0);
                maxmap.put("minL2", 0);
                maxmap.put("minL3", 0);
                maxmap.put("maxL2", 0);
                maxmap.put("maxL3", 0);
                pressureSettings.put("FL", maxmap);

                Map<String, Integer> frMap = new HashMap<>();
                frMap.put("min", 0);
                frMap.put("rec", 0);
                frMap.put("max", 0);
                frMap.put("minL2", 0);
                frMap.put("minL3", 0);
                frMap.put("maxL2", 0);
                frMap.put("maxL3", 0);
                pressureSettings.put("FR", frMap);

                Map<String, Integer> rlMap = new HashMap<>();
                rlMap.put("min", row1MinPressure);
                rlMap.put("rec", row1RecPressure);
                rlMap.put("max", row1MaxPressure);
                rlMap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, rlMap);
                pressureSettings.put("RL", rlMap);

                Map<String, Integer> rrMap = new HashMap<>();
                rrMap.put("min", row2MinPressure);
                rrMap.put("rec", row2RecPressure);
                rrMap.put("max", row2MaxPressure);
                rrMap = Sensor.calculateAlertLevel(row2MaxPressure, row2MinPressure, row2RecPressure, rrMap);
                pressureSettings.put("RR", rrMap);

                if(isPressureEdited_Row1()){
                    alertedPositions.add(3);
                }

                if(isPressureEdited_Row2()){
                    alertedPositions.add(2);
                }

                break;
            // Type 3: FL zeroed, row 1 to FR, and row 2 to both RL and RR; a changed row 2 adds
            // positions 2 and 3.
            case 3:

                maxmap = new HashMap<>();
                maxmap.put("min", 0);
                maxmap.put("rec", 0);
                maxmap.put("max", 0);
                maxmap.put("minL2", 0);
                maxmap.put("minL3", 0);
                maxmap.put("maxL2", 0);
                maxmap.put("maxL3", 0);
                pressureSettings.put("FL", maxmap);

                frMap = new HashMap<>();
                frMap.put("min", row1MinPressure);
                frMap.put("rec", row1RecPressure);
                frMap.put("max", row1MaxPressure);
                frMap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, frMap);
                pressureSettings.put("FR", frMap);

                rlMap = new HashMap<>();
                rlMap.put("min", row2MinPressure);
                rlMap.put("rec", row2RecPressure);
                rlMap.put("max", row2MaxPressure);
                rlMap = Sensor.calculateAlertLevel(row2MaxPressure, row2MinPressure, row2RecPressure, rlMap);
                pressureSettings.put("RL", rlMap);

                rrMap = new HashMap<>();
                rrMap.put("min", row2MinPressure);
                rrMap.put("rec", row2RecPressure);
                rrMap.put("max", row2MaxPressure);
                rrMap = Sensor.calculateAlertLevel(row2MaxPressure, row2MinPressure, row2RecPressure, rrMap);
                pressureSettings.put("RR", rrMap);

                if(isPressureEdited_Row1()){
                    alertedPositions.add(1);
                }

                if(isPressureEdited_Row2()){
                    alertedPositions.add(2);
                    alertedPositions.add(3);
                }

                break;
            // Types 4 and 17: row 1 to both FL and FR, row 2 to RL, RR zeroed.
            case 4:
            case 17:

                frMap = new HashMap<>();
                frMap.put("min", row1MinPressure);
                frMap.put("rec", row1RecPressure);
                frMap.put("max", row1MaxPressure);
                frMap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, frMap);
                pressureSettings.put("FL", frMap);

                maxmap = new HashMap<>();
                maxmap.put("min", row1MinPressure);
                maxmap.put("rec", row1RecPressure);
                maxmap.put("max", row1MaxPressure);
                maxmap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, maxmap);
                pressureSettings.put("FR", maxmap);

                rlMap = new HashMap<>();
                rlMap.put("min", row2MinPressure);
                rlMap.put("rec", row2RecPressure);
                rlMap.put("max", row2MaxPressure);
                rlMap = Sensor.calculateAlertLevel(row2MaxPressure, row2MinPressure, row2RecPressure, rlMap);
                pressureSettings.put("RL",  rlMap);

                frMap = new HashMap<>();
                frMap.put("min",0);
                frMap.put("rec", 0);
                frMap.put("max", 0);
                frMap.put("minL2",0);
                frMap.put("minL3", 0);
                frMap.put("maxL2", 0);
                frMap.put("maxL3", 0);
                pressureSettings.put("RR", frMap);

                if(isPressureEdited_Row1()){
                    alertedPositions.add(1);
                    alertedPositions.add(4);
                }

                if(isPressureEdited_Row2()){
                    alertedPositions.add(3);
                }

                break;
            // Types 5 and 18: FL zeroed, row 1 to FR, row 2 to RR and row 3 to RL, matching
            // loadPressureValues.
            case 5:
            case 18:

                maxmap = new HashMap<>();
                maxmap.put("min", 0);
                maxmap.put("rec", 0);
                maxmap.put("max", 0);
                maxmap.put("minL2", 0);
                maxmap.put("minL3", 0);
                maxmap.put("maxL2", 0);
                maxmap.put("maxL3", 0);
                pressureSettings.put("FL", maxmap);

                frMap = new HashMap<>();
                frMap.put("min", row1MinPressure);
                frMap.put("rec", row1RecPressure);
                frMap.put("max", row1MaxPressure);
                frMap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, frMap);
                pressureSettings.put("FR", frMap);

                rlMap = new HashMap<>();
                rlMap.put("min", row3MinPressure);
                rlMap.put("rec", row3RecPressure);
                rlMap.put("max", row3MaxPressure);
                rlMap = Sensor.calculateAlertLevel(row3MaxPressure, row3MinPressure, row3RecPressure, rlMap);
                pressureSettings.put("RL",  rlMap);

                rrMap = new HashMap<>();
                rrMap.put("min", row2MinPressure);
                rrMap.put("rec", row2RecPressure);
                rrMap.put("max", row2MaxPressure);
                rrMap = Sensor.calculateAlertLevel(row2MaxPressure, row2MinPressure, row2RecPressure, rrMap);
                pressureSettings.put("RR", rrMap);

                if(isPressureEdited_Row1()){
                    alertedPositions.add(1);
                }

                if(isPressureEdited_Row2()){
                    alertedPositions.add(2);
                }

                if(isPressureEdited_Row3()){
                    alertedPositions.add(3);
                }

                break;
            // Type 6: row 1 to FL, FR zeroed, row 2 to RL, row 3 to RR.
            case 6:

                frMap = new HashMap<>();
                frMap.put("min", row1MinPressure);
                frMap.put("rec", row1RecPressure);
                frMap.put("max", row1MaxPressure);
                frMap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, frMap);
                pressureSettings.put("FL",  frMap);

                frMap = new HashMap<>();
                frMap.put("min",0);
                frMap.put("rec", 0);
                frMap.put("max", 0);
                frMap.put("minL2", 0);
                frMap.put("minL3", 0);
                frMap.put("maxL2", 0);
                frMap.put("maxL3", 0);
                pressureSettings.put("FR", frMap);

                rlMap = new HashMap<>();
                rlMap.put("min", row2MinPressure);
                rlMap.put("rec", row2RecPressure);
                rlMap.put("max", row2MaxPressure);
                rlMap = Sensor.calculateAlertLevel(row2MaxPressure, row2MinPressure, row2RecPressure, rlMap);
                pressureSettings.put("RL", rlMap);

                rrMap = new HashMap<>();
                rrMap.put("min", row3MinPressure);
                rrMap.put("rec", row3RecPressure);
                rrMap.put("max", row3MaxPressure);
                rrMap = Sensor.calculateAlertLevel(row3MaxPressure, row3MinPressure, row3RecPressure, rrMap);
                pressureSettings.put("RR", rrMap);

                if(isPressureEdited_Row1()){
                    alertedPositions.add(4);
                }

                if(isPressureEdited_Row2()){
                    alertedPositions.add(3);
                }

                if(isPressureEdited_Row3()){
                    alertedPositions.add(2);
                }

                break;
            // Types 7 and 9: row 1 to FL and FR, row 2 to RL and RR; each changed row adds two
            // positions.
            case 7:
            case 9:
                frMap = new HashMap<>();
                frMap.put("min", row1MinPressure);
                frMap.put("rec", row1RecPressure);
                frMap.put("max", row1MaxPressure);
                frMap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, frMap);
                pressureSettings.put("FL",  frMap);

                maxmap = new HashMap<>();
                maxmap.put("min", row1MinPressure);
                maxmap.put("rec", row1RecPressure);
                maxmap.put("max", row1MaxPressure);
                maxmap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, maxmap);
                pressureSettings.put("FR", maxmap);

                rlMap = new HashMap<>();
                rlMap.put("min", row2MinPressure);
                rlMap.put("rec", row2RecPressure);
                rlMap.put("max", row2MaxPressure);
                rlMap = Sensor.calculateAlertLevel(row2MaxPressure, row2MinPressure, row2RecPressure, rlMap);
                pressureSettings.put("RL", rlMap);

                rlMap = new HashMap<>();
                rlMap.put("min", row2MinPressure);
                rlMap.put("rec", row2RecPressure);
                rlMap.put("max", row2MaxPressure);
                rlMap = Sensor.calculateAlertLevel(row2MaxPressure, row2MinPressure, row2RecPressure, rlMap);
                pressureSettings.put("RR", rlMap);

                if(isPressureEdited_Row1()){
                    alertedPositions.add(1);
                    alertedPositions.add(4);
                }

                if(isPressureEdited_Row2()){
                    alertedPositions.add(2);
                    alertedPositions.add(3);
                }

                break;
            // Type 10: row 1 to FL and FR, row 2 to RL, row 3 to RR.
            case 10:
                frMap = new HashMap<>();
                frMap.put("min", row1MinPressure);
                frMap.put("rec", row1RecPressure);
                frMap.put("max", row1MaxPressure);
                frMap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, frMap);
                pressureSettings.put("FL",  frMap);

                frMap = new HashMap<>();
                frMap.put("min", row1MinPressure);
                frMap.put("rec", row1RecPressure);
                frMap.put("max", row1MaxPressure);
                frMap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, frMap);
                pressureSettings.put("FR",  frMap);

                rlMap = new HashMap<>();
                rlMap.put("min", row2MinPressure);
                rlMap.put("rec", row2RecPressure);
                rlMap.put("max", row2MaxPressure);
                rlMap = Sensor.calculateAlertLevel(row2MaxPressure, row2MinPressure, row2RecPressure, rlMap);
                pressureSettings.put("RL",  rlMap);

                rlMap = new HashMap<>();
                rlMap.put("min", row3MinPressure);
                rlMap.put("rec", row3RecPressure);
                rlMap.put("max", row3MaxPressure);
                rlMap = Sensor.calculateAlertLevel(row3MaxPressure, row3MinPressure, row3RecPressure, rlMap);
                pressureSettings.put("RR", rlMap);

                if(isPressureEdited_Row1()){
                    alertedPositions.add(1);
                    alertedPositions.add(4);
                }

                if(isPressureEdited_Row2()){
                    alertedPositions.add(3);
                }

                if(isPressureEdited_Row3()){
                    alertedPositions.add(2);
                }

                break;
            // Types 11 and 19: only RL carries row 1; the other three keys are zeroed.
            case 11:
            case 19:

                Map<String, Integer> spareMap = new HashMap<>();
                spareMap.put("min", 0);
                spareMap.put("rec", 0);
                spareMap.put("max", 0);
                spareMap.put("minL2", 0);
                spareMap.put("minL3", 0);
                spareMap.put("maxL2", 0);
                spareMap.put("maxL3", 0);
                pressureSettings.put("FL", spareMap);

                spareMap = new HashMap<>();
                spareMap.put("min", 0);
                spareMap.put("rec", 0);
                spareMap.put("max", 0);
                spareMap.put("minL2", 0);
                spareMap.put("minL3", 0);
                spareMap.put("maxL2", 0);
                spareMap.put("maxL3", 0);
                pressureSettings.put("FR", spareMap);

                spareMap = new HashMap<>();
                spareMap.put("min", row1MinPressure);
                spareMap.put("rec", row1RecPressure);
                spareMap.put("max", row1MaxPressure);
                spareMap = Sensor.calculateAlertLevel(row1MaxPressure, row1MinPressure, row1RecPressure, spareMap);
                pressureSettings.put("RL",  spareMap);

                spareMap = new HashMap<>();
                spareMap.put("min", 0);
                spareMap.put("rec", 0);
                spareMap.put("max", 0);
                spareMap.put("minL2", 0);
                spareMap.put("minL3", 0);
                spareMap.put("maxL2", 0);
                spareMap.put("maxL3", 0);
                pressureSettings.put("RR", spareMap);

                if(isPressureEdited_Row1()){
                    alertedPositions.add(3);
                }

                break;
        }

        // The version is raised by one before saving; a conflict reply replaces it with the
        // server's version plus one in saveBikeSettings.
        bike.setVersion(bike.getVersion() + 1);
        bike.setName(currentBikeName);
        bike.setPressureSettings(pressureSettings);
        bike.setGetZeroAlert(zeroAlertEnabled);
        bike.setVehicleMake(vehicleMake);
        bike.setVehicleModel(vehicleModel);
        bike.setVehicleYear(vehicleYear);

        saveBikeSettings();
    }


    /**
     * Formats a raw pressure for display and forces its last character to '0': if
     * formatPressureRounded returned "2.47", the view shows "2.40". An empty formatted string
     * makes setCharAt throw.
     */
    public static void setPressureText(int bar, TextView view){
        double pressure = UnitHelper.convertPressure(bar);
        String pressureText = UnitHelper.formatPressureRounded(pressure);
        StringBuilder stringBuilder = new StringBuilder(pressureText);
        stringBuilder.setCharAt(stringBuilder.length() - 1, '0');
        view.setText(stringBuilder.toString());
    }

    /**
     * @function to launch Media picker
     */
    private void openImagePicker() {

        // Dismisses the loading dialog shown when the image was tapped, then lets the user choose
        // camera or gallery.
        DialogHelper.dismissLoadingDialog();
        ImagePickerActivity.showImagePickerOptions(BikeSettingActivity.this, new ImagePickerActivity.ImagePickerCallback() {
            @Override
            public void onCameraSelected() {
                launchCameraPicker();
            }

            @Override
            public void onGallerySelected() {
                launchGalleryPicker();
            }
        });
    }

    /**
     * @function to launch media permission
     */
    private void requestMediaPermissions(String[] permissions) {
        // Code 44 routes the result to onRequestPermissionsResult.
        ActivityCompat.requestPermissions(BikeSettingActivity.this,  permissions, 44);
    }

    /**
     * @function to show failed message when image saving was failed.
     */
    private void showImageSaveFailed(){

        // OK starts the permission flow again, leading back to the picker; cancel clears
        // isPermissionRequesting and dismisses the dialog.
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showConfirmDialog(BikeSettingActivity.this,
                getString(R.string.warning), getString(R.string.alert_message_save_photo), getString(R.string.ok), getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestImagePermissions();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isPermissionRequesting = false;
                                DialogHelper.dismissConfirmDialog();
                            }
                        });
                    }
                });

    }

    /**
     * @function to upload profile image to remote server.
     * @param bikeKey the remote bike key from the server.
     * @param newName the new file name of the profile image.
     */
    final void uploadProfileImage(String bikeKey, String newName) {

        // Needs appToken from onResume; the local file newName.png is sent with the bike key, and
        // ServerResponseCallback receives the name and key for the reply.
        if (!appToken.equals("")) {
            ImageUploadHelper.uploadImageWithSizeCheck(BikeSettingActivity.this, appToken, bikeKey, newName, newName + ".png", new ServerResponseCallback(BikeSettingActivity.this, newName, bikeKey));
        } else {
            DialogHelper.dismissLoadingDialog();
            DialogHelper.showWarningInfo(BikeSettingActivity.this, getString(R.string.title_oops), getString(R.string.message_cannot_update_app_token), null);
        }

    }

    /**
     * @function to check the server and request Camera & Storage permissions.
     */
    private void requestCameraPermissions() {

        // The server check runs before any permission prompt; the set asked from Dexter depends on
        // the API helpers, with camera alone when neither matches.
        isPermissionRequesting = true;
        VolleyRequestHelper.checkServerVersion(this, new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(boolean success) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(success) {

                            String[] permissions;

                            if (isUpToAndroid10()) {
                                permissions = new String[] {
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                            } else if (isAndroid13OrLater()) {
                                permissions = new String[] {
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.READ_MEDIA_IMAGES
                                };
                            } else {

                                permissions = new String[] {
                                        Manifest.permission.CAMERA
                                };
                            }

                            String[] final_permissions = permissions;

                            Dexter.withActivity(BikeSettingActivity.this)
                                    .withPermissions(final_permissions)
                                    .withListener(new MultiplePermissionsListener() {
                                        @Override
                                        public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> list, PermissionToken permissionToken) {
                                            // Continuing the token lets the system prompt appear
                                            // without a custom rationale.
                                            permissionToken.continuePermissionRequest();
                                        }

                                        @Override
                                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                                            // All granted opens the picker. A permanently denied
                                            // permission is requested again through ActivityCompat
                                            // with code 44, so onRequestPermissionsResult can send
                                            // the user to settings.
                                            if (report.areAllPermissionsGranted()) {
                                                openImagePicker();
                                            }
                                            if (report.isAnyPermissionPermanentlyDenied()) {
                                                requestMediaPermissions(final_permissions);
                                            }
                                        }
                                    }).check();
                        }
                        else {
                            // A failed check clears the flag and shows a time-out warning on
                            // whatever activity FoboApplication reports as current.
                            isPermissionRequesting = false;
                            DialogHelper.dismissLoadingDialog();
                            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.title_oops), getString(R.string.message_socket_time_out), null);
                        }
                    }
                });
            }
        });
    }

    /**
     * @function to implement network connectivity listener
     */
    @Override
    public void onConnectionChange(boolean isConnected) {

        // A connection alone does not enable editing: isNetworkConnected follows the server
        // version check, and setEditable then applies it; losing the connection disables editing
        // at once.
        Log.e("BikeSettingActivity", "onConnectionChange: " + isConnected);

        if(isConnected){

            VolleyRequestHelper.checkServerVersion(this, new VolleyRequestHelper.BooleanCallback() {
                @Override
                public void onVersionChecked(boolean success) {

                    isNetworkConnected = success;
                    Log.e("BikeSettingActivity", "onConnectionChange: isNetworkConnected = " + isNetworkConnected);
                    setEditable(false);
                }
            });

        }else{

            isNetworkConnected = false;
            setEditable(false);
        }

    }

    /**
     * @function to hide a view
     */
    public void hideView(View vv){
        vv.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 4 is the picker; any result other than RESULT_OK, including a cancel, shows the
        // save-failed dialog.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                handlePickedImage(data);
            } else {
                showImageSaveFailed();
            }
        }
        else{
            isPermissionRequesting = false;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes the user can submit, which runs validateAndSave and may stop on a
        // field error with the screen still open, or exit without saving.
        if (hasUnsavedChanges()) {
            DialogHelper.showConfirmDialog(BikeSettingActivity.this, getString(R.string.confirm), getString(R.string.exit_message_change_bike), getString(R.string.submit),
                    getString(R.string.exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            validateAndSave();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        } else {
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                onBackPressed();
                break;
            case R.id.doneButton:
                // Done saves only when something changed; otherwise it closes without a server
                // call.
                if(hasUnsavedChanges()) {
                    validateAndSave();
                }
                else {
                    finish();
                }
                break;
            case R.id.row1Layout:
            case R.id.row2Layout:
            case R.id.row3Layout:

                String title;
                int min;
                int rec;
                int max;

                // The tapped row's label and current values seed the picker. Its callback writes
                // the new values only into the working rowN fields and text views, leaving the
                // saved copies for isPressureEdited to compare.
                if(v.getId() == R.id.row1Layout){
                    title = row1Label.getText().toString();
                    min = row1MinPressure;
                    rec = row1RecPressure;
                    max = row1MaxPressure;
                }else if (v.getId() == R.id.row2Layout){
                    title = row2Label.getText().toString();
                    min = row2MinPressure;
                    rec = row2RecPressure;
                    max = row2MaxPressure;
                }else{
                    title = row3Label.getText().toString();
                    min = row3MinPressure;
                    rec = row3RecPressure;
                    max = row3MaxPressure;
                }

                DialogHelper.showPressurePicker(BikeSettingActivity.this, min, rec, max, title, (minValue, recValue, maxValue) -> {
                    if(v.getId() == R.id.row1Layout){
                        row1MinPressure = minValue;
                        row1RecPressure = recValue;
                        row1MaxPressure = maxValue;

                        setPressureText(row1MinPressure, row1MinPressureText);
                        setPressureText(row1RecPressure, row1RecPressureText);
                        setPressureText(row1MaxPressure, row1MaxPressureText);

                    }else if (v.getId() == R.id.row2Layout){
                        row2MinPressure = minValue;
                        row2RecPressure = recValue;
                        row2MaxPressure = maxValue;

                        setPressureText(row2MinPressure, row2MinPressureText);
                        setPressureText(row2RecPressure, row2RecPressureText);
                        setPressureText(row2MaxPressure, row2MaxPressureText);
                    }else{
                        row3MinPressure = minValue;
                        row3RecPressure = recValue;
                        row3MaxPressure = maxValue;

                        setPressureText(row3MinPressure, row3MinPressureText);
                        setPressureText(row3RecPressure, row3RecPressureText);
                        setPressureText(row3MaxPressure, row3MaxPressureText);
                    }
                });

                break;
            // Collapsing hides the list; expanding shows it only when the bike has services.
            case R.id.row_expand:
                if(isServiceListExpanded){
                    isServiceListExpanded = false;
                    expandImageView.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.new_expand_icon));
                    serviceList.setVisibility(View.GONE);
                }
                else {
                    isServiceListExpanded = true;
                    expandImageView.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.new_expand_rotated_icon));
                    if(bikeServices != null && bikeServices.size() > 0){
                        serviceList.setVisibility(View.VISIBLE);
                    }else{
                        serviceList.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.button_add_service:
                checkAndCreateService();
                break;
            case R.id.button_share:
                shareBike();
                break;
            case R.id.button_profile_image:
                // The loading dialog stays until openImagePicker or an error path dismisses it.
                DialogHelper.showLoadingDialog(BikeSettingActivity.this, getString(R.string.process), getString(R.string.please_wait));
                requestImagePermissions();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_bike_setting);

        // Listens for the system connectivity broadcast; the receiver is unregistered in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, intentFilter);

        connectivityReceiver.setListener(this);

        View rootView = findViewById(R.id.main);

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.backgroundColor1, typedValue, true);

        rootView.setBackgroundColor(typedValue.data);

        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        // applyInsets pads the root view clear of the status bar and cutout.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> applyInsets(v, insets));

        // bikeId must be read, and every view bound, before loadBike, because loadBike looks up
        // the bike by id and writes into the views.
        bikeId = getIntent().getStringExtra("bikeId");
        isPermissionRequesting = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView titleText = toolbar.findViewById(R.id.title);
        ImageButton backButton = toolbar.findViewById(R.id.backButton);
        ImageButton doneButton = toolbar.findViewById(R.id.doneButton);
        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        titleText.setText(getString(R.string.title_setting));

        row1Label = findViewById(R.id.row1Label);
        row2Label = findViewById(R.id.row2Label);
        row3Label = findViewById(R.id.row3Label);

        row1MinPressureText = findViewById(R.id.row1MinPressureText);
        row2MinPressureText = findViewById(R.id.row2MinPressureText);
        row3MinPressureText = findViewById(R.id.row3MinPressureText);

        row1RecPressureText = findViewById(R.id.row1RecPressureText);
        row2RecPressureText = findViewById(R.id.row2RecPressureText);
        row3RecPressureText = findViewById(R.id.row3RecPressureText);

        row1MaxPressureText = findViewById(R.id.row1MaxPressureText);
        row2MaxPressureText = findViewById(R.id.row2MaxPressureText);
        row3MaxPressureText = findViewById(R.id.row3MaxPressureText);

        nameEditText = findViewById(R.id.edittext_bike_name);
        makeEditText = findViewById(R.id.edittext_vehicle_make);
        modelEditText = findViewById(R.id.edittext_vehicle_model);
        yearEditText = findViewById(R.id.edittext_vehicle_year);
        expandImageView = findViewById(R.id.row_expand);
        serviceList = findViewById(R.id.serviceList);
        row1Layout = findViewById(R.id.row1Layout);
        row2Layout = findViewById(R.id.row2Layout);
        row3Layout = findViewById(R.id.row3Layout);
        shareeLayout = findViewById(R.id.shareeLayout);
        addServiceButton = findViewById(R.id.button_add_service);
        shareButton = findViewById(R.id.button_share);
        zeroAlertSwitch = findViewById(R.id.switch_zero_alert);
        profileImageView = findViewById(R.id.button_profile_image);

        // loadBike runs before the listeners below are attached, so filling the fields and the
        // switch here triggers none of them.
        loadBike();

        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // On Done, an empty or comma-containing name shows an error and returns true to
                // consume the action; otherwise false lets the default action run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(nameEditText.getText().toString().trim().isEmpty()) {
                        nameEditText.setError(getString(R.string.error_empty_bike_name));
                        return true;
                    }

                    if(nameEditText.getText().toString().contains(",")){
                        nameEditText.setError(getString(R.string.error_comma_charcter));
                        return true;
                    }
                }

                return false;
            }
        });

        zeroAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                // Turning the alert on takes effect at once; turning it off needs confirmation.
                // Cancelling sets the switch back on, which calls this listener again with checked
                // true and restores zeroAlertEnabled.
                if(checked){
                    zeroAlertEnabled = true;
                }else{

                    DialogHelper.showConfirmDialog(BikeSettingActivity.this, getString(R.string.confirm), getString(R.string.zero_pressure_alert_disable_message), getString(R.string.proceed), getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    zeroAlertEnabled = false;
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    zeroAlertSwitch.setChecked(true);
                                }
                            });
                }
            }
        });

        profileImageView.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        addServiceButton.setOnClickListener(this);

        row1Layout.setOnClickListener(this);
        row2Layout.setOnClickListener(this);
        row3Layout.setOnClickListener(this);
        expandImageView.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first result is checked; on a grant requestImagePermissions rechecks both
        // permissions itself, and on a denial the settings dialog is shown if either is still
        // missing.
        if(requestCode == 44){

            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                requestImagePermissions();
            }
            else{

                if(!ConnectivityHelper.hasCameraPermission(BikeSettingActivity.this) || !ConnectivityHelper.hasStoragePermission(BikeSettingActivity.this)){
                    requestCameraPermission();
                }
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume so an upload uses the latest stored token.
        appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter serverDataIntentFilter = new IntentFilter("serverData");
        LocalBroadcastManager.getInstance(FoboApplication.instance).registerReceiver(serverDataReceiver, serverDataIntentFilter);

    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(FoboApplication.instance).unregisterReceiver(serverDataReceiver);
    }

    public void showView(View v){
        v.setVisibility(View.VISIBLE);
    }

}
