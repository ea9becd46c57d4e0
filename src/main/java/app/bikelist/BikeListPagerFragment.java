/*
 * Shows one pager page: an add-bike tile when the page id is "add", otherwise a bike card with
 * name, type, pictures and up to four tire slots. onCreateView wires the handlers and calls
 * refreshBike, which loads the profile picture, lets resetBikeUi lay out and blank the slots for
 * the bike type, then fills them through refreshSensorView and refreshSensorAlert. A local
 * broadcast receiver, live from onStart to onStop, repaints the page or asks the main activity to
 * rebuild the list, mostly for the selected bike only. While the page is resumed, a handler
 * runnable refreshes the last-seen text every five seconds. Removal goes through
 * BikeRemovalCallback and BikeRemovalRunnable back to deleteBike or unshareBike.
 */
package app.bikelist;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.card.MaterialCardView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.BikeSettingActivity;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.ImagePickerActivity;
import my.com.valletra.fobobike2.activities.InstallBikeActivity;
import my.com.valletra.fobobike2.activities.NewSensorActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.widgets.BikeWidgetProvider;
import my.com.valletra.fobobike2.widgets.ChangeBikeWidgetActivity;

import app.document.BitmapUtils;
import app.document.BluetoothHelper;
import app.document.ConnectivityHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.GaugePressureHelper;
import app.document.ImageUploadHelper;
import app.document.ToastHelper;
import app.document.UnitHelper;
import app.document.UserSession;
import app.document.VolleyRequestHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.color.MaterialColors;

public class BikeListPagerFragment extends Fragment {

    /**
     * Display name of the bike, taken from the Bike in refreshBike or set to the add-bike label on
     * the add page; it is also passed to the new-sensor screen, so it stays empty if that screen
     * opens before refreshBike has run.
     */
    private String bikeName = "";
    /**
     * Set by newInstance, or restored in onCreateView from the "BikeIdState" entry written by
     * onSaveInstanceState. The value "add" marks the add-bike page. refreshBike overwrites it with
     * the id stored on the loaded Bike, and it keys every per-bike preference this class reads or
     * writes.
     */
    private String bikeId;
    /**
     * Cached bike. onCreateView, refreshBike and refreshSensorAlert each reload it from
     * Bike.getInstance, refreshSensorAlert by the sensor's own bike id, so it can be replaced
     * between handler callbacks.
     */
    private Bike currentBike;
    /**
     * Captured in onCreateView. Every list refresh first checks that it is the main activity,
     * except the success paths of deleteBike and unshareBike, which cast it directly.
     */
    private Activity hostActivity;
    private ViewGroup rootView;
    /**
     * True only on the add-bike page. The broadcast handlers, the new-sensor tile, the sync tile
     * and the timer start all check it, so the add page never reads bike or sensor data.
     */
    private boolean isAddingBike = false;

    private MaterialCardView tireCardOne, tireCardTwo, tireCardThree, tireCardFour;
    private View tireDividerOne, tireDividerTwo, tireDividerFour, tireDividerThree;
    /**
     * Temperature unit suffix. It comes from the "TEMP_UNIT" preference, where anything other than
     * "celsius" selects the Fahrenheit label. refreshSensorView recomputes it for each live
     * sensor, so a preference change shows on the next repaint.
     */
    private String tempUnitLabel;
    private ImageButton removeBikeButton, bikeSettingsButton;

    private TextView bikeNameText, bikeTypeText;
    private ImageView profileImageView, sharedIconView, addBikeImageView, bikeImageView, bikeTypeImageView;
    private RelativeLayout sensorLayoutOne, sensorLayoutTwo, sensorLayoutThree, sensorLayoutFour;
    private RelativeLayout addBikeLayout, syncBikeLayout, newSensorLayout;

    /**
     * Static, so every page instance shares it. onResume compares it with the main activity's
     * selected id to decide when the list must be rebuilt, and resetLastSelectedBikeId clears it
     * from outside.
     */
    private static String lastSelectedBikeId = "";

    /**
     * Slot number (1 to 4) to tire label text, filled by resetBikeUi. Entries are only added or
     * overwritten, so a slot that a later bike type hides keeps the label it had before.
     */
    private HashMap tireLabelMap = new HashMap();
    /**
     * Keeps onResume from posting a second timer chain while one is running; onPause clears it.
     */
    private boolean syncScheduled = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; the five-second timer is
     * posted to and removed from it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The timer's runnable. run() reschedules itself through this field, so removing this instance
     * in onPause and nulling the field ends the chain.
     */
    private SyncTimeRunnable syncTimer;

    private int pendingTypeCode = 1;
    private int selectedSensorIndex = 0;
    /**
     * Number of tire sensors resetBikeUi records for the current bike type.
     */
    private int visibleSensorCount = 0;
    private int sensorSlotCount = 0;
    /**
     * Set when the picture permission flow starts; cleared when the user cancels, when the upload
     * has been started, when a version check fails or when an unrelated activity result arrives.
     */
    private boolean awaitingImageResult = false;

    /**
     * Camera route from openImagePicker. It asks the picker for a 1:1 crop capped at 1000 by 1000
     * pixels. Both picker routes use request code 16, which onActivityResult sends to
     * cropAndUploadProfileImage.
     */
    private void startImagePickerWithCrop() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, 16);
    }

    /**
     * Gallery route from openImagePicker. It keeps the 1:1 crop but passes no size cap, so the
     * decoded size depends only on the inSampleSize chosen later in cropAndUploadProfileImage.
     */
    private void startImagePickerPlain() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, 16);
    }

    /**
     * Shows the bike picture for a drawable code chosen by initBikeImage. Codes 1, 2, 11 and 19
     * use bikeTypeImageView and every other code uses bikeImageView, and the unused view is set
     * INVISIBLE. A custom picture named by the "_BIKE_IMAGE"+bikeId preference and stored as a PNG
     * in the app's external files folder takes precedence. A missing file or a read error falls
     * back to the drawable "bike_type_<code>". Example: code 7 with no saved name shows
     * bike_type_7 in bikeImageView.
     */
    private void setBikeImage(int resId) {
        String imageFileName = FoboApplication.instance.getStringPreference("_BIKE_IMAGE" + bikeId, "");
        boolean foundBikeImage = false;
        File imageFile = null;
        // An empty preference means no custom picture, and the file must exist before it is
        // opened, so a deleted file quietly falls back to the drawable.
        if (!imageFileName.equals("")){
            imageFile = new File(FoboApplication.instance.getExternalFilesDir(null), imageFileName + ".png");
            if (imageFile.exists()) {
                foundBikeImage = true;
            }
        }
        if (resId == 1 || resId == 2 || resId == 11 || resId == 19) {
            if (foundBikeImage) {
                // try-with-resources closes the stream on both paths, and an IOException still
                // leaves a picture showing through the drawable fallback.
                try (FileInputStream imageStream = new FileInputStream(imageFile)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    bitmap = BitmapUtils.normalizeBitmap(bitmap);
                    bikeTypeImageView.setImageBitmap(bitmap);
                } catch (IOException e) {
                    bikeTypeImageView.setImageDrawable(FoboApplication.getDrawableByName("bike_type_" + resId));
                    e.printStackTrace();
                }
            } else {
                bikeTypeImageView.setImageDrawable(FoboApplication.getDrawableByName("bike_type_" + resId));
            }
            bikeTypeImageView.setVisibility(View.VISIBLE);
            bikeImageView.setVisibility(View.INVISIBLE);
        } else {
            if (foundBikeImage) {
                try (FileInputStream imageStream = new FileInputStream(imageFile)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    bitmap = BitmapUtils.normalizeBitmap(bitmap);
                    bikeImageView.setImageBitmap(bitmap);
                } catch (IOException e) {
                    bikeImageView.setImageDrawable(FoboApplication.getDrawableByName("bike_type_" + resId));
                    e.printStackTrace();
                }
            } else {
                bikeImageView.setImageDrawable(FoboApplication.getDrawableByName("bike_type_" + resId));
            }
            bikeImageView.setVisibility(View.VISIBLE);
            bikeTypeImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps a bike type to the drawable code given to setBikeImage. Type 2 keeps 2; types 1 and 12
     * to 16, and any unlisted type, use 1; type 17 borrows 4; types 3 to 11, 18 and 19 use their
     * own number. Example: type 14 gives setBikeImage(1), so bike_type_1 appears in
     * bikeTypeImageView.
     */
    private void initBikeImage(int type) {

        Log.e("PagerBikeListFragment", "initBikeImage: " + bikeName + ", bikeType = " + type);

        switch (type) {
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                if (type == 2) {
                    setBikeImage(2);
                } else {
                    setBikeImage(1);
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 18:
            case 19:
                setBikeImage(type);
                break;
            case 17:
                setBikeImage(4);
                break;
            default:
                setBikeImage(1);
        }
    }

    /**
     * Stores the id in a field, not in the fragment arguments, so a fragment the system recreates
     * without this factory gets its id only from the state saved by onSaveInstanceState.
     */
    public static BikeListPagerFragment newInstance(String bikeId) {

        BikeListPagerFragment f = new BikeListPagerFragment();
        f.bikeId = bikeId;

        return f;
    }

    /**
     * Decides whether the picture flow can go straight to the server check. Camera permission is
     * always needed; on Android 11 or later it is enough, and earlier versions also need storage
     * permission. A false result sends requestImagePermissions to showPermissionRationale.
     */
    private boolean canUseCamera() {
        if (!ConnectivityHelper.hasCameraPermission(FoboApplication.instance.getCurrentActivity())) {
            return false;
        }
        if (FoboBaseActivity.isAndroid11OrLater()) {
            return true;
        }
        return ConnectivityHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity());
    }

    /**
     * Handles the three actions registered in onStart: "serverData", "bluetoothSensor" and
     * "refreshData". The event codes are used only as switch labels. Most branches first require
     * this page's bike to be the one selected in the main activity, so one broadcast does not
     * repaint every page of the pager.
     */
    private final BroadcastReceiver bikeEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("PagerBikeListFragment", "onReceive: " + intent.getAction());

            if (intent.getAction().equals("serverData")) {
                Log.e("PagerBikeListFragment", "onReceive: serverData channel");
                // Extras: "case" holds the event code, "bikeId" names the bike the event is about
                // and "sensorBda" the sensor address; both ids default to "" so the empty checks
                // below work when they are absent.
                String
                    action = intent.getExtras().getString("case"),
                    fcmBikeId = intent.getExtras().getString("bikeId", ""),
                    sensorBda = intent.getExtras().getString("sensorBda", ""),
                    selectedBikeId = FoboMainActivity.getSelectedBikeId();

                Log.e("PagerBikeListFragment", "pager bike list onReceive: " + action + ", fcmBikeId = " + fcmBikeId + ", bikeId = " + bikeId + ", selectedBikeId = " + selectedBikeId);

                // Pages for bikes that are not selected ignore every server event, including
                // events naming their own bike.
                if (!bikeId.equals(selectedBikeId)) {
                    return;
                }

                // An unrecognised code is only logged, and a missing "case" extra makes the switch
                // throw, since switching on a null String is not allowed.
                switch (action) {
                    case "f998":
                    case "b002":
                        // "f998" and "b002" differ only in the message text. When the event names
                        // this bike, the list refresh waits for the dialog button; for any other
                        // bike it happens at once.
                        if (!fcmBikeId.isEmpty() && bikeId.equals(fcmBikeId)) {
                            String message;

                            if (action.equals("f998")) {
                                message = FoboApplication.instance.getString(R.string.TEXT_INFO_6);
                            } else {
                                message = FoboApplication.instance.getString(R.string.TEXT_INFO_7);
                            }

                            // With no activity in the resumed state, neither a dialog nor a
                            // refresh happens for this bike.
                            if (FoboApplication.instance.isActivityResumed()) {
                                DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_INFO), message,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                                                ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                                            }
                                        }
                                    });
                            }
                        } else {
                            if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                                ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                            }
                        }
                        break;
                    case "up001":
                        // Refreshes the list only when the named bike is still known locally; an
                        // unknown id is ignored.
                        if (Bike.getBikeList().containsKey(fcmBikeId)){
                            if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                                ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                            }
                        }
                        break;
                    case "b001":
                        // When the named bike is no longer in the local list, the add page does
                        // nothing, this bike's page warns and refreshes after the button, and any
                        // other bike refreshes at once; a bike that is still listed always
                        // triggers a refresh.
                        if (!Bike.getBikeList().containsKey(fcmBikeId)) {
                            if (!isAddingBike) {
                                if (!fcmBikeId.isEmpty() && bikeId.equals(fcmBikeId)) {
                                    if (FoboApplication.instance.isActivityResumed()) {
                                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_INFO),
                                                FoboApplication.instance.getString(R.string.TEXT_INFO_17),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                                                            ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                                                        }
                                                    }
                                                });
                                    }
                                } else {
                                    if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                                        ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                                    }
                                }
                            }
                        } else {
                            if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                                ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                            }
                        }
                        break;
                    case "b100":
                    case "b101":
                    case "b102":
                    case "b103":
                    case "b997":
                        // The sensor codes need a non-add page, a bike id naming this bike and a
                        // sensor address; the fcmBikeId checks both test for empty, so either
                        // alone is enough.
                        if (isAddingBike || fcmBikeId.isEmpty() || !bikeId.equals(fcmBikeId) || fcmBikeId.equals("") || sensorBda.equals("")) {
                            break;
                        }
                        if (Bike.getBikeList().containsKey(fcmBikeId)) {
                            Bike currentBike = Bike.getInstance(fcmBikeId);
                            if (currentBike == null || currentBike.getBikeId() == null) {
                                break;
                            }
                            if (currentBike.getSensors() == null) {
                                break;
                            }
                            // Only a sensor whose address appears among the bike's sensor map
                            // values is repainted; an unknown address is ignored without a
                            // refresh.
                            if (currentBike.getSensors().containsValue(sensorBda)) {
                                Sensor sensor = Sensor.getInstance(sensorBda);
                                if (sensor == null || sensor.getBda() == null) {
                                    break;
                                }
                                refreshSensorView(sensor);
                            }
                        } else {
                            if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                                ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                            }
                        }
                        break;
                    case "b998":
                        // Same guard as above, but the sensor is repainted whenever its address
                        // resolves, without checking that the bike's sensor map holds it.
                        if (isAddingBike || fcmBikeId.isEmpty() || !bikeId.equals(fcmBikeId) || fcmBikeId.equals("") || sensorBda.equals("")) {
                            break;
                        }
                        if (Bike.getBikeList().containsKey(fcmBikeId)) {
                            Sensor sensor = Sensor.getInstance(sensorBda);
                            if (sensor == null || sensor.getBda() == null) {
                                break;
                            }
                            refreshSensorView(sensor);
                        } else {
                            if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                                ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                            }
                        }
                        break;
                    case "b999":
                        if (isAddingBike || fcmBikeId.isEmpty() || !bikeId.equals(fcmBikeId) || fcmBikeId.equals("") || sensorBda.equals("")) {
                            break;
                        }
                        // A listed bike gets a full repaint through refreshBike; an unlisted one
                        // makes the main activity rebuild the list.
                        if (Bike.getBikeList().containsKey(fcmBikeId)) {
                            // refresh bike
                            refreshBike();
                        } else {
                            if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                                ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                            }
                        }
                        break;
                    default:
                        Log.e("PagerBikeListFragment", "onReceive: pager bike list unknown code " + action);
                }
            } else if (intent.getAction().equals("bluetoothSensor")) {
                Log.e("PagerBikeListFragment", "onReceive: bluetoothSensor channel");

                // sensorBda is read without a default here, unlike in the server branch, so an
                // absent extra gives null.
                String
                    sensorBda = intent.getExtras().getString("sensorBda"),
                    selectedBikeId = FoboMainActivity.getSelectedBikeId();

                Log.e("PagerBikeListFragment", "onReceive: sensorBda: " + sensorBda);
                if (isAddingBike || !bikeId.equals(selectedBikeId)) {
                    return;
                }
                if (Bike.getBikeList().containsKey(bikeId)) {
                    Bike currentBike = Bike.getInstance(bikeId);
                    if (currentBike == null || currentBike.getBikeId() == null) {
                        return;
                    }

                    if (currentBike.getSensors() == null) {
                        return;
                    }

                    // The sensor map's values are sensor addresses; an address the bike does not
                    // hold is ignored.
                    if (currentBike.getSensors().size() > 0 && currentBike.getSensors().containsValue(sensorBda)) {
                        Sensor sensor = Sensor.getInstance(sensorBda);
                        if (sensor == null || sensor.getBda() == null) {
                            return;
                        }
                        refreshSensorView(sensor);
                    }
                } else {
                    // A selected bike that is no longer listed shows a toast and refreshes the
                    // list, but only while an activity is resumed.
                    if (FoboApplication.instance.isActivityResumed()) {
                        ToastHelper.showToast(FoboApplication.instance.getCurrentActivity(),
                                FoboApplication.instance.getString(R.string.TOAST_BIKE_CANT_FIND), false);

                        if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                            ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                        }
                    }
                }
            } else if (intent.getAction().equals("refreshData")) {
                String
                    action = intent.getExtras().getString("case"),
                    selectedBikeId = FoboMainActivity.getSelectedBikeId();
                switch (action) {
                    case "refreshBike":
                        // Only the selected, non-add page repaints; others return at once.
                        if (isAddingBike || !bikeId.equals(selectedBikeId)) {
                            return;
                        }
                        if (Bike.getBikeList().containsKey(bikeId)) {
                            Log.e("PagerBikeListFragment", "onReceive: refreshData: " + action + " bikeId = " + bikeId + ", selectedBikeId = " + selectedBikeId);
                            refreshBike();
                        } else {
                            if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                                ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                            }
                        }
                        break;
                    // "refreshList" checks neither the selected bike nor the add flag, so every
                    // started page that receives it calls refreshFromFragment(true).
                    case "refreshList":
                        if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                            ((FoboMainActivity)hostActivity).refreshFromFragment(true);
                        }
                        break;
                    default:
                        Log.e("PagerBikeListFragment", "onReceive: pager bike list refresh bike unknown code " + action);
                }
            }
        }
    };

    /**
     * Removes the pending timer and drops the instance, so onResume builds a fresh one; clearing
     * syncScheduled lets onResume post again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (syncTimer != null) {
            uiHandler.removeCallbacks(syncTimer);
            syncTimer = null;
        }
        syncScheduled = false;
    }

    /**
     * Keeps the static lastSelectedBikeId in step with the main activity. An empty selection
     * clears it. An empty stored id is adopted without a refresh on a bike page. A stored id that
     * is no longer listed is replaced silently. A stored id that differs from the selection is
     * replaced and the list is rebuilt. Example: stored "A", selected "B", with A still listed, so
     * it becomes "B" and refreshFromFragment(false) runs. On the add page with an empty stored id
     * no branch changes anything.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("PagerBike", "onResume");
        Log.e("PagerBikeListFragment", "onResume: isAddNew = " + isAddingBike + ", previousId = " + lastSelectedBikeId + ", selectedId = " + FoboMainActivity.getSelectedBikeId());

        if (FoboMainActivity.getSelectedBikeId().isEmpty()) {
            lastSelectedBikeId = "";
        } else {
            if (lastSelectedBikeId.isEmpty() && !isAddingBike) {
                lastSelectedBikeId = FoboMainActivity.getSelectedBikeId();
            } else {
                if (!lastSelectedBikeId.isEmpty() && !Bike.getBikeList().containsKey(lastSelectedBikeId)) {
                    lastSelectedBikeId = FoboMainActivity.getSelectedBikeId();
                } else {
                    if (!lastSelectedBikeId.isEmpty() && !lastSelectedBikeId.equals(FoboMainActivity.getSelectedBikeId())) {
                        lastSelectedBikeId = FoboMainActivity.getSelectedBikeId();
                        if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
                            ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                        }
                    }
                }
            }
        }

        // Starts the timer only for a listed bike on a non-add page and only once per resume. post
        // runs the first update at once, and the runnable then repeats every 5000 ms.
        if (!isAddingBike && Bike.getBikeList().containsKey(bikeId) && !syncScheduled) {
            if (syncTimer == null) {
                syncTimer = new SyncTimeRunnable();
            }
            uiHandler.post(syncTimer);
            syncScheduled = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e("PagerBikeListFragment", "onSaveInstanceState: " + bikeId);
        // Read back by onCreateView when the page is recreated with no id set.
        outState.putString("BikeIdState", bikeId);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("PagerBikeRide", "onStart");
        IntentFilter intentFilter = new IntentFilter("serverData");
        intentFilter.addAction("bluetoothSensor");
        intentFilter.addAction("refreshData");
        // Paired with onStop, so the page hears broadcasts only while it is started.
        LocalBroadcastManager.getInstance(FoboApplication.instance.getCurrentActivity()).registerReceiver(bikeEventReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("PagerBike", "onStop");
        LocalBroadcastManager.getInstance(FoboApplication.instance.getCurrentActivity()).unregisterReceiver(bikeEventReceiver);
    }

    /**
     * Null-tolerant. INVISIBLE keeps the view's space, so hidden tire cards keep their places in
     * the layout.
     */
    public void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 16 is the picker started by the two startImagePicker methods. A successful
     * result starts the decode and upload. Any other result, including a cancelled picker, shows
     * the retry dialog. Other codes clear awaitingImageResult and go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                cropAndUploadProfileImage(data);
            } else {
                showPermissionDeniedDialog();
            }
        } else {
            awaitingImageResult = false;
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.e("PagerBikeListFragment", "onCreateView: bikeId = " + bikeId);

        // A page created without newInstance, or whose id was lost, falls back to the saved state;
        // without saved state the id stays as it was.
        if (bikeId == null || bikeId.isEmpty()) {
            if (savedInstanceState != null) {
                Log.e("PagerBikeListFragment", "onCreateView: get bikeId from savedInstanceState  = " + savedInstanceState.getString("BikeIdState"));
                bikeId = savedInstanceState.getString("BikeIdState", "");
            }
        }

        hostActivity = getActivity();
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        rootView = (ViewGroup) inflater.inflate(
            R.layout.fragment_bike, container, false);

        newSensorLayout = rootView.findViewById(R.id.rlNewSensor);
        addBikeLayout = rootView.findViewById(R.id.rlAddBike);
        syncBikeLayout = rootView.findViewById(R.id.rlSyncTireData);

        tireCardOne = rootView.findViewById(R.id.cvTire1);
        tireCardTwo = rootView.findViewById(R.id.cvTire2);
        tireCardThree = rootView.findViewById(R.id.cvTire3);
        tireCardFour = rootView.findViewById(R.id.cvTire4);

        tireDividerOne = rootView.findViewById(R.id.vTireDivider1);
        tireDividerTwo = rootView.findViewById(R.id.vTireDivider2);
        tireDividerThree = rootView.findViewById(R.id.vTireDivider3);
        tireDividerFour = rootView.findViewById(R.id.vTireDivider4);

        bikeSettingsButton = rootView.findViewById(R.id.ivBikeSettings);
        removeBikeButton = rootView.findViewById(R.id.ibRemoveBike);

        bikeNameText = rootView.findViewById(R.id.tvBikeName);
        bikeTypeText = rootView.findViewById(R.id.tvBikeType);

        profileImageView = rootView.findViewById(R.id.ivMainProfileImage);
        sharedIconView = rootView.findViewById(R.id.ivShared);
        addBikeImageView = rootView.findViewById(R.id.ivAddBike);

        bikeImageView = rootView.findViewById(R.id.ivBikeImage);
        bikeTypeImageView = rootView.findViewById(R.id.ivBikeType);

        sensorLayoutOne = rootView.findViewById(R.id.rlPreviewSensor1);
        sensorLayoutTwo = rootView.findViewById(R.id.rlPreviewSensor2);
        sensorLayoutThree = rootView.findViewById(R.id.rlPreviewSensor3);
        sensorLayoutFour = rootView.findViewById(R.id.rlPreviewSensor4);

        // Computed here for first display and again in refreshSensorView.
        if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
            tempUnitLabel = FoboApplication.instance.getString(R.string.TEMP_CELSIUS);
        } else {
            tempUnitLabel = FoboApplication.instance.getString(R.string.TEMP_FERNHEIT);
        }

        // "add" is the sentinel id newInstance receives for the add-bike page.
        if (bikeId.equals("add")) {

            isAddingBike = true;

            addBikeLayout.setVisibility(View.VISIBLE);
            newSensorLayout.setVisibility(View.GONE);

            bikeName = FoboApplication.instance.getString(R.string.ADD_BIKE);

            // Any theme id other than 1, including the default 0, gets the white add icon.
            if (FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0) != 1) {
                addBikeImageView.setImageResource(R.drawable.add_white_icon);
            } else {
                addBikeImageView.setImageResource(R.drawable.add_black_icon);
            }

            addBikeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), InstallBikeActivity.class);
                    startActivity(intent);
                }
            });

        } else {

            isAddingBike = false;

            // A bike that is missing or has no id returns the inflated layout with no listeners
            // and no data shown, so every tile on it does nothing.
            if (Bike.getBikeList().containsKey(bikeId)) {
                currentBike = Bike.getInstance(bikeId);

                if (currentBike == null || currentBike.getBikeId() == null) {
                    Log.e("PagerBikeListFragment", "onCreateView: bike does not exist");
                    return rootView;
                }

            } else {
                Log.e("PagerBikeListFragment", "onCreateView: bike does not exist");
                return rootView;
            }

            addBikeLayout.setVisibility(View.GONE);
            newSensorLayout.setVisibility(View.VISIBLE);

            // refreshBike disables this button for shared bikes, so only owners reach the settings
            // screen.
            bikeSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), BikeSettingActivity.class);
                    intent.putExtra("bikeId", bikeId);
                    startActivity(intent);
                }
            });

            // The click work runs on the current activity's UI thread. An empty id only shows a
            // not-found warning. Otherwise confirmRemoveBike chooses between unsharing and
            // deleting by the cached bike's isSharee flag.
            removeBikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                DialogHelper.dismissDismissibleDialog();

                                if (bikeId == null || bikeId.equals("")) {
                                    DialogHelper.dismissLoadingDialog();
                                    DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.BIKE_NOT_FOUND), FoboApplication.instance.getString(R.string.TEXT_INFO_4), null);
                                    return;
                                }

                                confirmRemoveBike(currentBike.isSharee(), currentBike, currentBike.getBikeId(), currentBike.getName());

                            }
                        });
                    }
                }
            });

            newSensorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (isAddingBike) {
                        return;
                    }

                    Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), NewSensorActivity.class);
                    // 1 is only the bundle's starting capacity; both entries still fit.
                    Bundle bundle = new Bundle(1);

                    bundle.putString("bikeId", bikeId);
                    bundle.putString("bikeName", bikeName);

                    intent.putExtras(bundle);
                    startActivity(intent);

                }
            });

            syncBikeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Shared bikes and the add page ignore this tile. Otherwise it opens a loading
                    // dialog and starts the profile picture permission flow, whose later steps
                    // close that dialog.
                    if (currentBike.isSharee() || isAddingBike) {
                        return;
                    }

                    DialogHelper.showLoadingDialog(getContext(), FoboApplication.instance.getString(R.string.TEXT_INFO_14), FoboApplication.instance.getString(R.string.TEXT_INFO_10));
                    requestImagePermissions();
                }
            });

            // Runs after all listeners are set, so a page whose bike is found gets both handlers
            // and data.
            refreshBike();
        }

        return rootView;
    }

    /**
     * Repaints the whole card. It reloads the bike, sets the header and the shared state, resolves
     * the profile picture, and then lets resetBikeUi blank the slots before each sensor is drawn.
     * That order matters, because resetBikeUi overwrites the slots it shows with the "no tire"
     * state. A missing bike leaves the page untouched.
     */
    private void refreshBike() {

        Log.e("PagerBikeListFragment", "refreshBike: " + bikeId);
        currentBike = Bike.getInstance(bikeId);

        if (currentBike == null || currentBike.getBikeId() == null) {
            return;
        }

        bikeName = currentBike.getName();
        bikeId = currentBike.getBikeId();

        bikeNameText.setText(bikeName);
        bikeTypeText.setText(Bike.convertTypeIntToLabel(currentBike.getBikeType()));

        // Shared bikes show the shared icon and a dimmed (alpha 120 of 255), disabled settings
        // button.
        if (currentBike.isSharee()) {
            sharedIconView.setVisibility(View.VISIBLE);
            bikeSettingsButton.setImageAlpha(120);
            bikeSettingsButton.setEnabled(false);
        } else {
            sharedIconView.setVisibility(View.GONE);
            bikeSettingsButton.setImageAlpha(255);
            bikeSettingsButton.setEnabled(true);
        }

        // With a stored URL, the expected local name comes from part 5 of the URL split on "/",
        // keeping only letters, digits and dots and then cutting at the first dot. Example:
        // scheme, empty part, host, two folders and "bike_17.png" give part 5 "bike_17.png", then
        // "bike17.png", then "bike17". A matching stored name loads locally; an empty or different
        // one downloads again. No URL shows the default icon.
        if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + bikeId, "").equals("")) {
            String fileName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, "");
            if (fileName.equals("")) {
                requestProfileImageDownload(bikeId);
            } else {
                String[] parsedUrl = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + bikeId, "").split("/");
                String newName = parsedUrl[5].replaceAll("[^a-zA-Z0-9\\.]", "");
                int index = newName.indexOf(".");
                newName = newName.substring(0, index);
                if (newName.equals(fileName)) {
                    loadProfileImage(bikeId, fileName);
                } else {
                    requestProfileImageDownload(bikeId);
                }
            }
        } else {
            loadProfileImage(bikeId, "");
        }

        resetBikeUi(currentBike.getBikeType());

        if (currentBike != null && currentBike.getSensors()  != null && currentBike.getSensors().size() > 0) {
            for (String bda : currentBike.getSensors().values()) {
                Log.e("PagerBikeListFragment", "Sensor: " + bda);
                Sensor sensor = Sensor.getInstance(bda);
                if (sensor == null || sensor.getBda() == null) {
                    continue;
                }
                refreshSensorView(sensor);
            }
        }
    }

    /**
     * Re-fetches the profile picture only after the server version check passes, and a failed
     * check changes nothing. The local file named by the stored name is deleted first, so the old
     * picture cannot be loaded again. The download then runs from the stored URL, or the default
     * icon is shown when there is none.
     */
    private void requestProfileImageDownload(final String bikeId) {
        Log.e("PagerBikeListFragment", "requestDownloadProfileImage: ");

        VolleyRequestHelper.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(boolean isVersionOk) {
                if (isVersionOk) {
                    String profileImageUrl = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + bikeId, "");
                    String profileImageName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, "");

                    File profileFile = new File(FoboApplication.instance.getExternalFilesDir(null), profileImageName + ".png");
                    if (profileFile.exists()) {
                        profileFile.delete();
                    }

                    if (!profileImageUrl.equals("")){
                        downloadProfileImage(bikeId, profileImageUrl);
                    } else {
                        profileImageView.setImageResource(R.drawable.user);
                    }
                }
            }
        });
    }

    /**
     * Lays out the card for a bike type. Each case shows or hides the four tire cards and
     * dividers, blanks the slots whose numbers match the cards it shows, stores their labels and
     * sets visibleSensorCount. initBikeImage then picks the picture. Slots a case hides are not
     * blanked, so they keep what they last displayed.
     */
    private void resetBikeUi(int bikeType) {
        Log.e("PagerBikeListFragment", "resetBikeUi: " + bikeName + ", bikeType = " + bikeType);
        switch (bikeType) {
            // Types 1, 2 and 12 to 16 share the two-slot layout on cards 3 and 4; the default case
            // repeats it, so unknown types look the same.
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:

                showView(tireCardThree);
                showView(tireCardFour);

                hideView(tireCardOne);
                hideView(tireCardTwo);

                showView(tireDividerOne);
                showView(tireDividerTwo);
                showView(tireDividerFour);

                hideView(tireDividerThree);

                resetSensorView(3);
                resetSensorView(4);

                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_11));
                tireLabelMap.put(4, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_6));

                visibleSensorCount = 2;

                break;

            // Type 3 uses cards 1 to 3. Type 5 has the same layout with different labels.
            case 3:

                showView(tireCardOne);
                showView(tireCardTwo);
                showView(tireCardThree);

                hideView(tireCardFour);

                showView(tireDividerOne);
                showView(tireDividerTwo);
                showView(tireDividerThree);
                showView(tireDividerFour);

                resetSensorView(1);
                resetSensorView(2);
                resetSensorView(3);

                tireLabelMap.put(1, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_3));
                tireLabelMap.put(2, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_10));
                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_9));

                visibleSensorCount = 3;

                break;

            // Types 4 and 17 share a layout of cards 1, 3 and 4. Type 17 also borrows type 4's
            // picture in initBikeImage.
            case 4:
            case 17:

                showView(tireCardOne);
                showView(tireCardThree);
                showView(tireCardFour);

                hideView(tireCardTwo);

                showView(tireDividerOne);
                showView(tireDividerTwo);
                showView(tireDividerThree);
                showView(tireDividerFour);

                resetSensorView(1);
                resetSensorView(3);
                resetSensorView(4);

                tireLabelMap.put(1, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_5));
                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_8));
                tireLabelMap.put(4, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_4));

                visibleSensorCount = 3;

                break;

            case 5:

                showView(tireCardOne);
                showView(tireCardTwo);
                showView(tireCardThree);

                hideView(tireCardFour);

                showView(tireDividerOne);
                showView(tireDividerTwo);
                showView(tireDividerThree);
                showView(tireDividerFour);

                resetSensorView(1);
                resetSensorView(2);
                resetSensorView(3);

                tireLabelMap.put(1, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_6));
                tireLabelMap.put(2, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_11));
                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_13));

                visibleSensorCount = 3;

                break;

            // Type 6 is the mirror of type 4: cards 2, 3 and 4, with card 1 hidden.
            case 6:

                showView(tireCardTwo);
                showView(tireCardThree);
                showView(tireCardFour);

                hideView(tireCardOne);

                showView(tireDividerOne);
                showView(tireDividerTwo);
                showView(tireDividerThree);
                showView(tireDividerFour);

                resetSensorView(2);
                resetSensorView(3);
                resetSensorView(4);

                tireLabelMap.put(2, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_14));
                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_11));
                tireLabelMap.put(4, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_6));

                visibleSensorCount = 3;

                break;

            // Types 7 and 9 show all four cards with the same labels.
            case 7:
            case 9:

                showView(tireCardOne);
                showView(tireCardTwo);
                showView(tireCardThree);
                showView(tireCardFour);

                showView(tireDividerOne);
                showView(tireDividerTwo);
                showView(tireDividerThree);
                showView(tireDividerFour);

                resetSensorView(1);
                resetSensorView(2);
                resetSensorView(3);
                resetSensorView(4);

                tireLabelMap.put(1, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_5));
                tireLabelMap.put(2, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_10));
                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_9));
                tireLabelMap.put(4, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_4));

                visibleSensorCount = 4;

                break;

            // Type 8 shows only the middle cards 2 and 3 and hides divider 1 instead of divider 3.
            case 8:

                showView(tireCardTwo);
                showView(tireCardThree);

                hideView(tireCardOne);
                hideView(tireCardFour);

                showView(tireDividerTwo);
                showView(tireDividerThree);
                showView(tireDividerFour);

                hideView(tireDividerOne);

                resetSensorView(2);
                resetSensorView(3);

                tireLabelMap.put(2, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_12));
                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_7));

                visibleSensorCount = 2;

                break;

            case 10:

                showView(tireCardOne);
                showView(tireCardTwo);
                showView(tireCardThree);
                showView(tireCardFour);

                showView(tireDividerOne);
                showView(tireDividerTwo);
                showView(tireDividerThree);
                showView(tireDividerFour);

                resetSensorView(1);
                resetSensorView(2);
                resetSensorView(3);
                resetSensorView(4);

                tireLabelMap.put(1, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_5));
                tireLabelMap.put(2, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_2));
                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_8));
                tireLabelMap.put(4, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_4));

                visibleSensorCount = 3;

                break;

            // Types 11 and 19 show the single card 3 and differ only in its label.
            case 11:

                showView(tireCardThree);

                hideView(tireCardOne);
                hideView(tireCardTwo);
                hideView(tireCardFour);

                showView(tireDividerTwo);
                showView(tireDividerFour);
                showView(tireDividerOne);

                hideView(tireDividerThree);

                resetSensorView(3);

                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_15));

                visibleSensorCount = 1;

                break;

            case 18:

                showView(tireCardOne);
                showView(tireCardTwo);
                showView(tireCardThree);

                hideView(tireCardFour);

                showView(tireDividerOne);
                showView(tireDividerTwo);
                showView(tireDividerThree);
                showView(tireDividerFour);

                resetSensorView(1);
                resetSensorView(2);
                resetSensorView(3);

                tireLabelMap.put(1, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_6));
                tireLabelMap.put(2, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_11));
                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_2));

                visibleSensorCount = 2;

                break;

            case 19:

                showView(tireCardThree);

                hideView(tireCardOne);
                hideView(tireCardTwo);
                hideView(tireCardFour);

                showView(tireDividerTwo);
                showView(tireDividerFour);
                showView(tireDividerOne);

                hideView(tireDividerThree);

                resetSensorView(3);

                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_1));

                visibleSensorCount = 1;

                break;

            // Same as the first group, so any type code not listed above still gets a two-slot
            // card.
            default:

                showView(tireCardThree);
                showView(tireCardFour);

                hideView(tireCardOne);
                hideView(tireCardTwo);

                showView(tireDividerOne);
                showView(tireDividerTwo);
                showView(tireDividerFour);

                hideView(tireDividerThree);

                resetSensorView(3);
                resetSensorView(4);

                tireLabelMap.put(3, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_11));
                tireLabelMap.put(4, FoboApplication.instance.getString(R.string.TEXT_TIRE_LABEL_6));

                visibleSensorCount = 2;

                break;

        }

        // Picture choice is last, after the layout is settled for the same type code.
        initBikeImage(bikeType);
    }

    /**
     * Blanks one slot to the "no tire" state. Every view id is built at run time from a prefix and
     * the lowercased position label, so the layout must define all seven ids for each label;
     * findViewById would return null for a missing one.
     */
    private void resetSensorView(int position) {

        Log.e("PagerBikeListFragment", "resetSensorViews: " + position);

        String temp = Sensor.getTirePositionLabel(position);
        temp = temp.toLowerCase();

        RelativeLayout ll = rootView.findViewById(FoboApplication.getResourceId("rl_preview_sensor_" + temp, "id"));

        TextView tvNotInstalled = rootView.findViewById(FoboApplication.getResourceId("tv_preview_notInstalled_" + temp, "id"));
        TextView tvPressure = rootView.findViewById(FoboApplication.getResourceId("tv_preview_pressure_" + temp, "id"));
        TextView tvTemperature = rootView.findViewById(FoboApplication.getResourceId("tv_preview_temp_" + temp, "id"));
        TextView tvTemperatureUnit = rootView.findViewById(FoboApplication.getResourceId("tv_preview_tempUnit_" + temp, "id"));
        TextView tvLastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_preview_lastSeen_" + temp, "id"));
        ImageView ivBattery = rootView.findViewById(FoboApplication.getResourceId("iv_preview_battery_" + temp, "id"));
        tvNotInstalled.setText(FoboApplication.instance.getString(R.string.NO_TIRE));
        tvNotInstalled.setVisibility(View.VISIBLE);
        tvPressure.setVisibility(View.INVISIBLE);
        tvTemperature.setVisibility(View.INVISIBLE);
        tvTemperatureUnit.setVisibility(View.INVISIBLE);
        tvLastSeen.setVisibility(View.INVISIBLE);
        ivBattery.setVisibility(View.INVISIBLE);
        tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg4Color, Color.BLACK));

    }

    /**
     * Each run updates the last-seen text, then schedules the current syncTimer instance again
     * after 5000 ms.
     */
    private class SyncTimeRunnable implements Runnable {
        @Override
        public void run() {
            refreshSyncTimes();
            uiHandler.postDelayed(syncTimer, 5000);
        }
    }

    /**
     * For each of the bike's sensors, the stored tire position is converted through the bike type
     * to a slot label; the slot's last-seen text is updated and its colours re-applied. Unknown
     * sensors and missing text views are skipped.
     */
    private void refreshSyncTimes() {
        if (currentBike != null && currentBike.getBikeId() != null && currentBike.getSensors().size() > 0) {
            for (String bda : currentBike.getSensors().values()) {
                Sensor s = Sensor.getInstance(bda);
                if (s == null || s.getBda() == null) {
                    continue;
                }
                String label = Sensor.getTirePositionLabel(Bike.convertPositionByType(currentBike.getBikeType(), s.getTirePosition(), false));
                label = label.toLowerCase();
                Log.e("PagerBikeListFragment", "refreshSyncTime: " + label + " " + s.getBda() + " " + s.getLastSeenTimestamp());
                TextView tv = rootView.findViewById(FoboApplication.getResourceId("tv_preview_lastSeen_" + label, "id"));
                if (tv != null) {
                    tv.setText(formatLastSeen(s.getLastSeenTimestamp()));
                }
                refreshSensorAlert(s);
            }
        }
    }

    /**
     * Draws one sensor into its slot, found by converting the sensor's tire position with the
     * cached bike's type. Status 0 or 3 shows the "no sensor" text and status 1 shows live
     * readings and then its colours. Any other status shows an error text with a neutral
     * background and keeps the previous text colour.
     */
    private void refreshSensorView(Sensor sensor) {
        if (sensor == null || sensor.getBda() == null) {
            return;
        }
        Log.e("PagerBikeListFragment", "readSensor: " + sensor.getBda() + ", status = " + sensor.getStatus() + ", alert = " + sensor.getAlertType());

        String label = Sensor.getTirePositionLabel(Bike.convertPositionByType(currentBike.getBikeType(), sensor.getTirePosition(), false));
        label = label.toLowerCase();

        RelativeLayout ll = rootView.findViewById(FoboApplication.getResourceId("rl_preview_sensor_" + label, "id"));

        TextView tvNotInstalled = rootView.findViewById(FoboApplication.getResourceId("tv_preview_notInstalled_" + label, "id"));
        TextView tvPressure = rootView.findViewById(FoboApplication.getResourceId("tv_preview_pressure_" + label, "id"));
        TextView tvTemperature = rootView.findViewById(FoboApplication.getResourceId("tv_preview_temp_" + label, "id"));
        TextView tvTemperatureUnit = rootView.findViewById(FoboApplication.getResourceId("tv_preview_tempUnit_" + label, "id"));
        TextView tvLastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_preview_lastSeen_" + label, "id"));
        ImageView ivBattery = rootView.findViewById(FoboApplication.getResourceId("iv_preview_battery_" + label, "id"));

        if (sensor.getStatus() == 0 || sensor.getStatus() == 3){
            tvNotInstalled.setText(FoboApplication.instance.getString(R.string.NO_SENSOR));
            tvNotInstalled.setVisibility(View.VISIBLE);
            tvPressure.setVisibility(View.INVISIBLE);
            tvTemperature.setVisibility(View.INVISIBLE);
            tvTemperatureUnit.setVisibility(View.INVISIBLE);
            tvLastSeen.setVisibility(View.INVISIBLE);
            ivBattery.setVisibility(View.INVISIBLE);
            tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
            ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg4Color, Color.BLACK));

        } else if (sensor.getStatus() == 1){
            tvNotInstalled.setVisibility(View.INVISIBLE);
            tvPressure.setVisibility(View.VISIBLE);
            tvTemperature.setVisibility(View.VISIBLE);
            tvTemperatureUnit.setVisibility(View.VISIBLE);
            tvLastSeen.setVisibility(View.VISIBLE);
            ivBattery.setVisibility(View.VISIBLE);
            Log.e("PagerBikeListFragment", "readSensor: bda: " + sensor.getBda());
            Log.e("PagerBikeListFragment", "readSensor: temperature: " + sensor.getTemperature());
            Log.e("PagerBikeListFragment", "readSensor: battery: " + sensor.getBattery());
            Log.e("PagerBikeListFragment", "readSensor: pressure: " + sensor.getPressure());
            Log.e("PagerBikeListFragment", "readSensor: position: " + sensor.getTirePosition());

            if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                tempUnitLabel = FoboApplication.instance.getString(R.string.TEMP_CELSIUS);
            } else {
                tempUnitLabel = FoboApplication.instance.getString(R.string.TEMP_FERNHEIT);
            }

            int gaugePressure;

            // A reading below 10 is shown as just the rounded-up value from GaugePressureHelper;
            // otherwise that value is added to the reading. Example: a reading of 32 and a helper
            // value of 1.2 give 32 + 2 = 34, while a reading of 7 gives 2.
            if (sensor.getPressure() < 10) {
                gaugePressure = (int)Math.ceil(GaugePressureHelper.getGaugePressure());
            } else {
                gaugePressure = sensor.getPressure() + (int)Math.ceil(GaugePressureHelper.getGaugePressure());
            }

            tvPressure.setText(UnitHelper.formatPressure(gaugePressure));

            tvTemperature.setText(UnitHelper.convertTemperature(String.valueOf(sensor.getTemperature())));
            tvTemperatureUnit.setText(tempUnitLabel);
            tvTemperatureUnit.setVisibility(View.VISIBLE);

            // Times are in seconds. A sensor last seen more than 300 seconds ago uses the grey
            // icon family. Example: last seen 400 seconds ago gives "ic_batt_grey_" followed by
            // the status from Sensor.checkBatteryStatus.
            Date date = new Date();
            long timeNow = date.getTime()/1000;
            String battery = "";

            if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect
                battery = "ic_batt_grey_" + Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), Sensor.isMidgetSensor(sensor.getType()));
            } else {
                battery = "ic_batt_" + Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), Sensor.isMidgetSensor(sensor.getType()));
            }

            ivBattery.setImageDrawable(FoboApplication.getDrawableByName(battery));

            refreshSensorAlert(sensor);

        } else {
            tvNotInstalled.setText(FoboApplication.instance.getString(R.string.NINETY_NINE_ERROR_9));
            tvNotInstalled.setVisibility(View.VISIBLE);
            tvPressure.setVisibility(View.INVISIBLE);
            tvTemperature.setVisibility(View.INVISIBLE);
            tvTemperatureUnit.setVisibility(View.INVISIBLE);
            tvLastSeen.setVisibility(View.INVISIBLE);
            ivBattery.setVisibility(View.INVISIBLE);
            ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg4Color, Color.BLACK));
        }
    }

    /**
     * Colours one slot from the sensor's alert type. It reloads currentBike from the sensor's bike
     * id, replacing the shared field. A sensor with status 0 is left unchanged. In every case a
     * sensor last seen more than 300 seconds ago gets the bg8 background. Temperatures of 70 or
     * more switch the temperature colour in most cases.
     */
    private void refreshSensorAlert(Sensor sensor) {

        if (sensor == null || sensor.getBda() == null || sensor.getBikeId() == null) {
            return;
        }

        currentBike = Bike.getInstance(sensor.getBikeId());

        if (currentBike == null || currentBike.getBikeId() == null) {
            return;
        }

        String label = Sensor.getTirePositionLabel(Bike.convertPositionByType(currentBike.getBikeType(), sensor.getTirePosition(), false));
        label = label.toLowerCase();
        Log.e("PagerBikeListFragment", "refreshAlert: " + sensor.getBda() + " @ " + label + ", hasAlert = " + sensor.getAlertType() + ", zeroAlert = " + currentBike.isGetZeroAlert() + " " + sensor.getBikeId());

        int alert = sensor.getAlertType();

        RelativeLayout ll = rootView.findViewById(FoboApplication.getResourceId("rl_preview_sensor_" + label, "id"));
        TextView tvNotInstalled = rootView.findViewById(FoboApplication.getResourceId("tv_preview_notInstalled_" + label, "id"));
        TextView tvPressure = rootView.findViewById(FoboApplication.getResourceId("tv_preview_pressure_" + label, "id"));
        TextView tvTemperature = rootView.findViewById(FoboApplication.getResourceId("tv_preview_temp_" + label, "id"));
        TextView tvTemperatureUnit = rootView.findViewById(FoboApplication.getResourceId("tv_preview_tempUnit_" + label, "id"));
        TextView tvLastSeen = rootView.findViewById(FoboApplication.getResourceId("tv_preview_lastSeen_" + label, "id"));
        ImageView ivBattery = rootView.findViewById(FoboApplication.getResourceId("iv_preview_battery_" + label, "id"));

        Date date = new Date();
        long timeNow = date.getTime()/1000;

        if (sensor.getStatus() != 0) {
            switch(alert) {
                // Case 4 uses neutral text; only freshness changes the pressure colour and the
                // background, and the temperature is not checked.
                case 4:
                    Log.e("Update Sensor", "Normal- " + sensor.getBda());
                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                    tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                    tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                    if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect,
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx6Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg8Color, Color.BLACK));
                    } else {
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg4Color, Color.BLACK));
                    }
                    break;
                case 0:
                    // The bike's zero-alert flag decides the colours. When set, case 0 looks like
                    // cases 1 and 7 (tx7 pressure on bg3, grey when stale); otherwise it looks
                    // like case 4 but with the temperature check.
                    if (currentBike.isGetZeroAlert()) {
                        if (sensor.getTemperature() >= 70) {
                            tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));
                            // This line resolves the colour attribute from the application context
                            // rather than the view, so it can follow a different theme from the
                            // temperature text above.
                            tvTemperatureUnit.setTextColor(MaterialColors.getColor(FoboApplication.instance.getApplicationContext(), R.attr.tx7Color, Color.BLACK));
                        } else {
                            tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                            tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                        }

                        if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect,
                            tvPressure.setTextColor(rootView.getResources().getColor(R.color.grey));
                            ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg8Color, Color.BLACK));
                        } else {
                            tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));
                            ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg3Color, Color.BLACK));
                        }
                    } else {
                        if (sensor.getTemperature() >= 70) {
                            tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));
                            tvTemperatureUnit.setTextColor(MaterialColors.getColor(FoboApplication.instance.getApplicationContext(), R.attr.tx7Color, Color.BLACK));
                        } else {
                            tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                            tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                        }

                        if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect,
                            tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx6Color, Color.BLACK));
                            ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg8Color, Color.BLACK));
                        } else {
                            tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                            ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg4Color, Color.BLACK));
                        }
                    }
                    break;
                case 8:
                    Log.e("Update Sensor", "Missing- " + sensor.getBda());
                    // Case 8 touches only the "not installed" text and the background; the
                    // pressure and temperature colours keep whatever was set before.
                    tvNotInstalled.setTextColor(rootView.getResources().getColor(R.color.grey));

                    if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect,
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg8Color, Color.BLACK));
                    } else {
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg6Color, Color.BLACK));
                    }
                    break;
                case 9:
                    // Case 9 is coloured exactly like case 4.
                    Log.e("Update Sensor", "Low Battery- " + sensor.getBda());
                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                    tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                    tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));

                    if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect,
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx6Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg8Color, Color.BLACK));
                    } else {
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg4Color, Color.BLACK));
                    }
                    break;
                case 10:
                    // Case 10 always shows the temperature in tx7 whatever its value, while the
                    // pressure follows the case 4 pattern.
                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                    tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));
                    tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));

                    if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect,
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx6Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg8Color, Color.BLACK));
                    } else {
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg4Color, Color.BLACK));
                    }
                    break;
                case 1:
                case 7:
                    // Cases 1 and 7 use tx7 on bg3; a stale sensor shows grey pressure on bg8.
                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));

                    if (sensor.getTemperature() >= 70) {
                        tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));
                        tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));
                    } else {
                        tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                        tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                    }

                    if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect,
                        tvPressure.setTextColor(rootView.getResources().getColor(R.color.grey));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg8Color, Color.BLACK));
                    } else {
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg3Color, Color.BLACK));
                    }
                    break;
                case 2:
                case 6:
                    // Cases 2 and 6 use tx8 on bg2.
                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));

                    if (sensor.getTemperature() >= 70) {
                        tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx8Color, Color.BLACK));
                        tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx8Color, Color.BLACK));
                    } else {
                        tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                        tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                    }

                    if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect,
                        tvPressure.setTextColor(rootView.getResources().getColor(R.color.grey));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg8Color, Color.BLACK));
                    } else {
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx8Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg2Color, Color.BLACK));
                    }
                    break;
                case 3:
                case 5:
                    // Cases 3 and 5 use tx9 on bg1.
                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));

                    if (sensor.getTemperature() >= 70) {
                        tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx9Color, Color.BLACK));
                        tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx9Color, Color.BLACK));
                    } else {
                        tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                        tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                    }

                    if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect,
                        tvPressure.setTextColor(rootView.getResources().getColor(R.color.grey));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg8Color, Color.BLACK));
                    } else {
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx9Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg1Color, Color.BLACK));
                    }
                    break;
                default:
                    // Unlisted alert types look like cases 1 and 7, except that stale pressure
                    // uses tx6 rather than grey.
                    tvNotInstalled.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));

                    if (sensor.getTemperature() >= 70) {
                        tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));
                        tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));
                    } else {
                        tvTemperature.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                        tvTemperatureUnit.setTextColor(MaterialColors.getColor(rootView, R.attr.tx4Color, Color.BLACK));
                    }

                    if (timeNow - sensor.getLastSeenTimestamp() > 300) {// more than 5mins disconnect,
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx6Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg8Color, Color.BLACK));
                    } else {
                        tvPressure.setTextColor(MaterialColors.getColor(rootView, R.attr.tx7Color, Color.BLACK));
                        ll.setBackgroundColor(MaterialColors.getColor(rootView, R.attr.bg3Color, Color.BLACK));
                    }
                    break;
            }
        }
    }

    /**
     * Picks the largest whole unit for the age of a seconds timestamp: months (4 weeks each),
     * weeks, days, hours, minutes or seconds, and "now" for 4 seconds or less. Integer division
     * truncates. Examples: 100000 seconds gives 1666 minutes, 27 hours and so "1" day; 30 days
     * gives 4 weeks and so "1" month; 40 seconds gives "40" seconds. A timestamp in the future
     * makes the age negative, so it shows "now".
     */
    public String formatLastSeen(long lastSeen) {
        long m = ((new Date().getTime()/1000) - lastSeen)/60;
        long s = (new Date().getTime()/1000) - lastSeen;
        long h = m / 60;
        long d = 0;
        long w = 0;
        long mt = 0;
        String timer = "";

        if (h > 0) {// hr(s)
            d = h / 24;
            if (d > 0) {// day(s)
                w = d / 7;
                if (w > 0) { // week(s)
                    mt = w / 4;
                    if (mt > 0) {
                        timer = String.format(FoboApplication.instance.getString(R.string.TIMER_MONTH), String.valueOf(mt));
                    } else {
                        timer = String.format(FoboApplication.instance.getString(R.string.TIMER_WEEK), String.valueOf(w));
                    }
                } else {
                    timer = String.format(FoboApplication.instance.getString(R.string.TIMER_DAY), String.valueOf(d));
                }
            } else {
                timer = String.format(FoboApplication.instance.getString(R.string.TIMER_HOUR), String.valueOf(h));
            }
        } else {// min(s)
            if (m < 1) {// sec(s)
                if (s <= 4) {
                    timer = FoboApplication.instance.getString(R.string.NOW);
                } else {
                    timer = String.format(FoboApplication.instance.getString(R.string.TIMER_SEC), String.valueOf(s));
                }
            } else {
                timer = String.format(FoboApplication.instance.getString(R.string.TIMER_MIN), String.valueOf(m));
            }
        }

        return timer;
    }

    /**
     * Closes the loading dialog, then asks through the current activity with request code 15, so
     * the answer reaches that activity's permission callback, not this fragment.
     */
    private void requestCameraPermission() {
        DialogHelper.dismissLoadingDialog();
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(), new String[]{Manifest.permission.CAMERA}, 15);
    }

    /**
     * Request code 14; the answer likewise reaches the current activity.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(FoboApplication.instance.getCurrentActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);
    }

    /**
     * Retry restarts the whole flow from requestImagePermissions; cancel clears the pending flag
     * and closes the dialog.
     */
    private void showPermissionDeniedDialog() {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showConfirmDialog(
            getActivity(),
            FoboApplication.instance.getString(R.string.TEXT_WARNING),
            FoboApplication.instance.getString(R.string.TEXT_INFO_8),
            FoboApplication.instance.getString(R.string.TEXT_RETRY),
            FoboApplication.instance.getString(R.string.TEXT_CANCEL),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestImagePermissions();
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    awaitingImageResult = false;
                    DialogHelper.dismissConfirmDialog();
                }
            }
        );
    }

    /**
     * Uploads fileName.png for the bike key with the stored app token; an empty token only shows
     * an info dialog. On status 200 the returned URL is stored and saveProfileImage renames the
     * local file to match it. 400 shows part of the server message; 500 and any other non-200
     * status offer a retry; 502 only informs.
     */
    private void uploadProfileImage(Context context, String bikeKey, String fileName) {
        String appToken = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        if (!appToken.equals("")) {
            String fileNameFormatted = fileName + ".png";
            ImageUploadHelper.uploadImageWithSizeCheck(
                context,
                appToken,
                bikeKey,
                fileName,
                fileNameFormatted,
                new ImageUploadHelper.UploadResultListener() {
                    @Override
                    public void onUploadResult(int status, String message, String imageUrl) {
                        if (status != 200){
                            switch (status) {
                                case 400:
                                    DialogHelper.dismissLoadingDialog();
                                    // Example: {"code":400,"error":"too big"} is stripped to
                                    // code:400,error:too big. The second comma part is error:too
                                    // big, and its second colon part, "too big", is shown. The
                                    // message without one comma and then one colon is shown whole.
                                    message = message.replaceAll("[^a-zA-Z0-9\\:\\,\\. ]", "");
                                    String[] serverMsg = message.split(",");
                                    String msg = message;
                                    if (serverMsg.length > 1 && serverMsg[1].split(":").length > 1) {
                                        msg = serverMsg[1].split(":")[1];
                                    }
                                    showProfileImageErrorDialog(context, bikeKey, msg, fileName);
                                    break;
                                case 500:
                                    DialogHelper.dismissLoadingDialog();
                                    String srvErr1 = FoboApplication.instance.getString(R.string.TEXT_ERROR_19);
                                    showProfileImageErrorDialog(context, bikeKey, srvErr1, fileName);
                                    break;
                                case 502:
                                    DialogHelper.dismissLoadingDialog();
                                    String srvErr2 = FoboApplication.instance.getString(R.string.TEXT_ERROR_36);
                                    DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_INFO), srvErr2, null);
                                    break;
                                default:
                                    DialogHelper.dismissLoadingDialog();
                                    showProfileImageErrorDialog(context, bikeKey, FoboApplication.instance.getString(R.string.TEXT_ERROR_19), fileName);
                                    break;
                            }
                        } else {
                            // Stored under the field bikeId, not bikeKey. saveProfileImage then
                            // reads the URL back from the same key.
                            FoboApplication.instance.putStringPreference("PROFILE_IMAGE_URL" + bikeId, imageUrl);
                            saveProfileImage(fileName, FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + bikeId, ""));
                        }
                    }
                }
            );
        } else {
            DialogHelper.dismissLoadingDialog();
            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_INFO), FoboApplication.instance.getString(R.string.TEXT_INFO_16), null);
        }
    }

    /**
     * Entry point of the profile picture flow from the sync tile and from both retry paths. When
     * the needed permissions are already held, the server version check must pass before the
     * runtime request; a failed check clears the flag and informs the user. Otherwise the loading
     * dialog closes and the rationale explains which permission is missing.
     */
    private void requestImagePermissions() {

        awaitingImageResult = true;

        if (canUseCamera()) {
            VolleyRequestHelper.checkServerVersion(getActivity(), new VolleyRequestHelper.BooleanCallback() {
                @Override
                public void onVersionChecked(boolean isVersionOk) {
                    if (isVersionOk) {
                        requestCameraAndStoragePermissions();
                    } else {
                        awaitingImageResult = false;
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_INFO), FoboApplication.instance.getString(R.string.TEXT_INFO_13), null);
                    }
                }
            });
        } else {
            DialogHelper.dismissLoadingDialog();
            showPermissionRationale();
        }
    }

    /**
     * Closes the loading dialog so the picker options are usable. The camera choice uses the
     * capped crop request and the gallery choice the uncapped one.
     */
    private void openImagePicker() {
        DialogHelper.dismissLoadingDialog();
        ImagePickerActivity.showImagePickerOptions(getActivity(), new ImagePickerActivity.ImagePickerCallback() {
            @Override
            public void onCameraSelected() {
                startImagePickerWithCrop();
            }

            @Override
            public void onGallerySelected() {
                startImagePickerPlain();
            }
        });
    }

    /**
     * Android 10 asks for camera and write storage together; other versions ask for
     * camera only. Granting everything opens the picker, and a permanent denial leads to
     * requestCameraPermission. Both checks always run. Rationale callbacks continue at once
     * without an extra explanation.
     */
    private void requestCameraAndStoragePermissions() {

        if (FoboBaseActivity.isAndroid10OrLater() && !FoboBaseActivity.isAndroid11OrLater()) {
            Dexter.withActivity(getActivity())
                .withPermissions(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            openImagePicker();
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            requestCameraPermission();
                        }
                    }
                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
        } else {
            // On Android 11 or later this asks for the camera only, matching canUseCamera, which
            // checks only the camera there.
            Dexter.withActivity(getActivity())
                .withPermissions(
                    Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            openImagePicker();
                        }
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            requestCameraPermission();
                        }
                    }
                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
        }
    }

    /**
     * Renames the local oldName.png to the server's file name from part 5 of the URL, then stores
     * that name's part before the first dot as the profile image name. That is the same derivation
     * refreshBike compares with, so the next refreshBike loads locally instead of downloading.
     * Example: part 5 "bike_17.png" gives the file bike17.png and the stored name bike17.
     */
    private void saveProfileImage(String oldName, String url) {
        String[] parsedUrl = url.split("/");
        String newName = parsedUrl[5].replaceAll("[^a-zA-Z0-9\\.]", "");

        File newFileName = new File(FoboApplication.instance.getExternalFilesDir(null), oldName + ".png");
        File fileName = new File(FoboApplication.instance.getExternalFilesDir(null), parsedUrl[5].replaceAll("[^a-zA-Z0-9\\.]", ""));

        newFileName.renameTo(fileName);

        int index = newName.indexOf(".");
        newName = newName.substring(0, index);

        FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + bikeId, newName);

        DialogHelper.dismissLoadingDialog();

        refreshBike();
    }

    /**
     * An empty name shows the default icon. An existing file is decoded and shown, and a read
     * error shows the default icon. A missing file starts a fresh download, which needs the server
     * version check to pass.
     */
    private void loadProfileImage(String bikeId, String imageName) {
        Log.e("PagerBikeListFragment", "loadProfileImage: ");
        if (imageName == null || imageName.equals("")){
            profileImageView.setImageResource(R.drawable.user);
        } else {
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
            if (file.exists()) {
                try (FileInputStream imageStream = new FileInputStream(file)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    profileImageView.setImageBitmap(bitmap);
                } catch (IOException e) {
                    profileImageView.setImageResource(R.drawable.user);
                    e.printStackTrace();
                }
            } else {
                requestProfileImageDownload(bikeId);
            }
        }
    }

    /**
     * Opens a loading dialog and checks the server version; BikeRemovalCallback carries the
     * arguments, and BikeRemovalRunnable closes the dialog on the UI thread before choosing
     * between unshareBike and deleteBike.
     */
    private void confirmRemoveBike(final boolean isSharee, final Bike bike, final String bikeId, final String bikeName) {

        DialogHelper.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.ERROR_TEXT_3), FoboApplication.instance.getString(R.string.TEXT_INFO_10));
        VolleyRequestHelper.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new BikeRemovalCallback(this, isSharee, bike, bikeId, bikeName));

    }

    /**
     * Clears the shared id, so the next onResume adopts the selected bike without rebuilding the
     * list.
     */
    public static void resetLastSelectedBikeId() {
        lastSelectedBikeId = "";
    }

    /**
     * Package-private so BikeRemovalRunnable can call it. A bike with any sensors is refused with
     * an info dialog naming it. Otherwise, after confirmation, DocumentHelper.releaseBike runs. On
     * success the local image files are deleted, the widget is updated if it shows this bike, the
     * bike is removed from the local list and the main activity rebuilds.
     */
    final void deleteBike(final Bike bike, final String bikeId, String bikeName) {

        if (bike.getSensors().size() == 0) {

            DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_INFO_5), String.format(FoboApplication.instance.getString(R.string.TEXT_REMOVE_BIKE), bikeName), FoboApplication.instance.getString(R.string.TEXT_OK), FoboApplication.instance.getString(R.string.TEXT_CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            DialogHelper.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.ERROR_TEXT_3), FoboApplication.instance.getString(R.string.TEXT_INFO_10));
                            DocumentHelper.releaseBike(bike, new DocumentHelper.ActionCallback2() {
                                @Override
                                public void onSuccess() {
                                    DialogHelper.dismissLoadingDialog();

                                    String imageName;

                                    // Two files can exist: one named by the bike's image field and
                                    // one by the custom picture preference; both are removed if
                                    // present.
                                    if (bike.getImage() != null && !bike.getImage().equals("")) {
                                        imageName = bike.getImage();
                                        imageName = imageName + ".png";
                                        File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }

                                    imageName = FoboApplication.instance.getStringPreference("_BIKE_IMAGE" + bike.getBikeId(), "");

                                    if (!imageName.equals("")){

                                        imageName = imageName + ".png";
                                        File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }

                                    // When the widget shows this bike, the release flag is set,
                                    // the widget instance is redrawn and the current activity's
                                    // result carries an update action for that widget id.
                                    if (FoboApplication.instance.getStringPreference("WIDGET_BIKE_ID", "").equals(bikeId)) {

                                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                FoboApplication.instance.putBooleanPreference("WIDGET_BIKE_RELEASE", true);

                                                ChangeBikeWidgetActivity.appWidgetManager = AppWidgetManager.getInstance(FoboApplication.instance.getCurrentActivity());
                                                BikeWidgetProvider.updateWidgetInstance(FoboApplication.instance.getCurrentActivity(), ChangeBikeWidgetActivity.appWidgetManager, BikeWidgetProvider.appWidgetId);

                                                Intent resultValue = new Intent();
                                                resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{BikeWidgetProvider.appWidgetId});
                                                resultValue.putExtra("EXIT", false);

                                                FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, resultValue);

                                            }
                                        });
                                    }

                                    // The local entry goes before the rebuild, so the main
                                    // activity no longer finds the bike when it recreates the
                                    // pages.
                                    Bike.deleteBike(bikeId);

                                    ((FoboMainActivity) hostActivity).refreshFromFragment(true);
                                }

                                @Override
                                public void onUnauthorized() {
                                    DialogHelper.dismissLoadingDialog();
                                    BluetoothHelper.stopScan2();
                                    if (FoboApplication.instance.getCurrentActivity() != null) {
                                        ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                                    }
                                }

                                @Override
                                public void onNoInternetConnection() {
                                    DialogHelper.dismissLoadingDialog();
                                    DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_WARNING), FoboApplication.instance.getString(R.string.TEXT_INFO_4), null);
                                }

                                @Override
                                public void onError2(String errorSrv) {
                                    DialogHelper.dismissLoadingDialog();
                                    // A server error containing "exit any group ride", in any
                                    // letter case, is replaced by a localized message; other
                                    // errors are shown as received.
                                    String exitGroup = errorSrv.toLowerCase();
                                    if (exitGroup.contains("exit any group ride")) {
                                        errorSrv= getString(R.string.TEXT_INFO_2);
                                    }
                                    DialogHelper.showWarningInfo(getContext(), FoboApplication.instance.getString(R.string.ERROR_TEXT_1), errorSrv, null);
                                }
                            });
                        }
                    });
                }
            }, null);
        } else {
            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_INFO), String.format(FoboApplication.instance.getString(R.string.TEXT_INFO_3), bikeName), null);
        }
    }

    /**
     * Package-private so BikeRemovalRunnable can call it. After confirmation it sends the bike's
     * share link and the user id with false to DocumentHelper.saveSharee. Any result removes the
     * bike locally, deletes its image files, updates the widget if needed and asks the main
     * activity for a refresh with false, unlike deleteBike's true.
     */
    final void unshareBike(final Bike bike, final String bikeId, String bikeName) {

        DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_INFO_5), String.format(FoboApplication.instance.getString(R.string.TEXT_TITLE_18), bikeName), FoboApplication.instance.getString(R.string.TEXT_OK), FoboApplication.instance.getString(R.string.TEXT_CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        DialogHelper.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.ERROR_TEXT_3), FoboApplication.instance.getString(R.string.TEXT_INFO_10));

                        DocumentHelper.saveSharee(bike.getShareeLink(), UserSession.getUserId(), false, new DocumentHelper.MapCallback() {
                            @Override
                            public void onResult(Map result) {
                                DialogHelper.dismissLoadingDialog();

                                Bike.deleteBike(bikeId);

                                String imageName = bike.getImage();

                                if (!imageName.equals("")) {
                                    imageName = imageName + ".png";
                                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }

                                imageName = FoboApplication.instance.getStringPreference("_BIKE_IMAGE" + bikeId, "");

                                if (!imageName.equals("")){

                                    imageName = imageName + ".png";
                                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }

                                if (FoboApplication.instance.getStringPreference("WIDGET_BIKE_ID", "").equals(bikeId)) {

                                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FoboApplication.instance.putBooleanPreference("WIDGET_BIKE_RELEASE", true);

                                            ChangeBikeWidgetActivity.appWidgetManager = AppWidgetManager.getInstance(FoboApplication.instance.getCurrentActivity());
                                            BikeWidgetProvider.updateWidgetInstance(FoboApplication.instance.getCurrentActivity(), ChangeBikeWidgetActivity.appWidgetManager, BikeWidgetProvider.appWidgetId);

                                            Intent resultValue = new Intent();
                                            resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{BikeWidgetProvider.appWidgetId});
                                            resultValue.putExtra("EXIT", false);

                                            FoboApplication.instance.getCurrentActivity().setResult(Activity.RESULT_OK, resultValue);

                                        }
                                    });
                                }

                                ((FoboMainActivity)hostActivity).refreshFromFragment(false);
                            }

                            @Override
                            public void onForbidden() {
                                if (FoboApplication.instance.getCurrentActivity() != null) {
                                    FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.dismissLoadingDialog();
                                            BluetoothHelper.stopScan2();
                                            ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(String errorSrv) {
                                DialogHelper.dismissLoadingDialog();
                                DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_WARNING), errorSrv, null);
                            }

                            @Override
                            public void onNoInternetConnection() {
                                // No connection shows a localized error; onFailure shows the
                                // server's own text.
                                DialogHelper.dismissLoadingDialog();
                                String errorSrv = FoboApplication.instance.getString(R.string.TEXT_ERROR_12);
                                DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_WARNING), errorSrv, null);
                            }

                        });
                    }
                });
            }
        }, null);
    }

    /**
     * Downloads with Picasso into an anonymous Target. The default icon is shown while loading and
     * on failure. A loaded bitmap is saved as a full-quality PNG named from part 5 of the URL, cut
     * at the first dot. That stem is stored as the profile image name, and the file is read back
     * and shown. Example: "bike_17.png" gives the file bike17.png and the stored name bike17.
     */
    private void downloadProfileImage(final String bikeId, final String imageUrl){
        Log.e("PagerBikeListFragment", "downloadprofileImage: " + imageUrl);

        Picasso.get().load(imageUrl).into(new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                profileImageView.setImageResource(R.drawable.user);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.e("PagerBikeListFragment", "OnBitmapFailed Exception: " + e.getMessage());
                profileImageView.setImageResource(R.drawable.user);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    String[] parsedUrl = imageUrl.split("/");
                    String imageName = parsedUrl[5].replaceAll("[^a-zA-Z0-9\\.]", "");

                    Log.e("DownloadImage", "New Image URL: " + imageUrl);
                    Log.e("DownloadImage", "New Image Name: " + imageName);

                    FileOutputStream out = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null), imageName.substring(0, imageName.indexOf(".")) + ".png"));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + bikeId, imageName.substring(0, imageName.indexOf(".")));

                    // The picture shown is the file read back through the stored name, so it
                    // matches what later refreshBike calls will load.
                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, "") + ".png");
                    if (file.exists()) {
                        try (FileInputStream storedStream = new FileInputStream(file)) {
                            bitmap = BitmapFactory.decodeStream(storedStream);
                            profileImageView.setImageBitmap(bitmap);
                        } catch (IOException e) {
                            profileImageView.setImageResource(R.drawable.user);
                            e.printStackTrace();
                        }
                    } else {
                        profileImageView.setImageResource(R.drawable.user);
                    }

                } catch (IOException e) {
                    profileImageView.setImageResource(R.drawable.user);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs after the picker returns. A loading dialog appears after 2 seconds and the work starts
     * after 5. The work deletes the current local picture, decodes the picked image scaled to the
     * profile view, saves it under a new name, stores that name and uploads it. Any exception,
     * including a missing "path" URI, shows the retry dialog.
     */
    private void cropAndUploadProfileImage(final Intent data) {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                DialogHelper.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.TEXT_INFO_14), FoboApplication.instance.getString(R.string.TEXT_INFO_27));
            }
        }, 2000);

        new Handler().postDelayed(new Runnable() {
            public void run() {

                Uri resultUri = data.getParcelableExtra("path");

                // Removes the file named by the current stored name, so only the new picture
                // remains locally.
                File fileName = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, "") + ".png");

                if (fileName.exists()) {
                    fileName.delete();
                }

                try {
                    InputStream inputStream = FoboApplication.instance.getCurrentActivity().getContentResolver().openInputStream(resultUri);

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // The first pass reads only the size. The stream is then reopened because this
                    // pass has consumed it.
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                    // The sample size comes from the profile view's current width and height, so
                    // the stored bitmap is reduced towards the on-screen size.
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, profileImageView.getWidth(), profileImageView.getHeight());
                    options.inJustDecodeBounds = false;

                    inputStream = FoboApplication.instance.getCurrentActivity().getContentResolver().openInputStream(resultUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();

                    // The bike id plus the current time in whole seconds. Example: id abc at
                    // 1234567 seconds gives abc_1234567, so repeated picks in different seconds
                    // get different names.
                    String newName = bikeId + "_" + new Date().getTime() / 1000;

                    fileName = new File(FoboApplication.instance.getExternalFilesDir(null), newName + ".png"); // the File to save to
                    FileOutputStream fOut = new FileOutputStream(fileName);

                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close(); // do not forget to close the stream

                    FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + bikeId, newName);

                    // Upload goes to the bike's key, and the file name is read back from the
                    // preference just written.
                    uploadProfileImage(FoboApplication.instance.getCurrentActivity(), currentBike.getKey(), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, ""));

                    awaitingImageResult = false;

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showPermissionDeniedDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    showPermissionDeniedDialog();
                }
            }
        }, 5000);


    }

    /**
     * Shows a server or generic message inside the TEXT_ERROR_7 format. Retry uploads the same
     * file again. Cancel deletes the local file and removes both the stored name and the URL, so
     * the next refreshBike shows the default icon.
     */
    private void showProfileImageErrorDialog(final Context context, final String bikeKey, String serverMsg, final String fileName) {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showConfirmDialog(
            FoboApplication.instance.getCurrentActivity(),
            FoboApplication.instance.getString(R.string.TEXT_WARNING),
            String.format(FoboApplication.instance.getString(R.string.TEXT_ERROR_7), serverMsg),
            FoboApplication.instance.getString(R.string.TEXT_RETRY),
            FoboApplication.instance.getString(R.string.TEXT_CANCEL),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uploadProfileImage(context, bikeKey, fileName);
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    DialogHelper.dismissConfirmDialog();

                    File profileFile = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeId, "") + ".png");

                    if (profileFile.exists()) {
                        profileFile.delete();
                    }

                    FoboApplication.instance.removePreference("PROFILE_IMAGE" + bikeId);
                    FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + bikeId);

                }
            }
        );
    }

    /**
     * Called only after canUseCamera returned false. A missing camera permission is explained
     * first, otherwise a missing storage permission. The settings button then makes the system
     * request with code 15 or 14, and cancel only closes the dialog.
     */
    private void showPermissionRationale() {
        if (!ConnectivityHelper.hasCameraPermission(FoboApplication.instance.getCurrentActivity())) {
            DialogHelper.showConfirmDialog(
                FoboApplication.instance.getCurrentActivity(),
                FoboApplication.instance.getString(R.string.TEXT_INFO),
                FoboApplication.instance.getString(R.string.SNACKBAR_TEXT),
                FoboApplication.instance.getString(R.string.TEXT_SETTINGS),
                FoboApplication.instance.getString(R.string.TEXT_CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        requestCameraPermission();
                    }
                },
                null
            );
        } else if (!ConnectivityHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity())) {
            DialogHelper.showConfirmDialog(
                FoboApplication.instance.getCurrentActivity(),
                FoboApplication.instance.getString(R.string.TEXT_INFO),
                FoboApplication.instance.getString(R.string.TEXT_INFO_28),
                FoboApplication.instance.getString(R.string.TEXT_SETTINGS),
                FoboApplication.instance.getString(R.string.TEXT_CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        requestStoragePermission();
                    }
                },
                null
            );
        }
    }

}
