/*
 * Shows the live tire-sensor screen for one bike, named by the intent's bikeId, and runs the
 * sensor actions started from it. refreshBike lays out tiles for the bike type, rebuilds sensorMap
 * by tire position and draws each tile through readSensor and refreshAlert; a static SyncTimeTask
 * keeps refreshing them while the screen is resumed. Local broadcasts re-read single sensors,
 * rename the bike or close the screen. Long presses lead through onActionSelected to install,
 * release, rotate, sync or graph dialogs, gated by parallel permission chains. Under a MySpin
 * connection the screen runs landscape without touch listeners and plays alerts as audio-focus
 * announcements.
 */
package my.com.valletra.fobobike2.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.WindowCompat;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.color.MaterialColors;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dialogs.PressureSettingsDialogFragment;
import app.dialogs.TireActionDialog;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;

import app.document.DocumentHelper;
import app.document.AudioFocusHelper;
import app.document.BitmapUtils;
import app.document.BluetoothHelper;
import app.document.ConnectivityHelper;
import app.document.CrashLogReporter;
import app.document.DialogHelper;
import app.document.FocusInputHandlerHelper;
import app.document.GaugePressureHelper;
import app.document.InstallationHelper;
import app.document.LocationHelper;
import app.document.NotificationHelper;
import app.document.ToastHelper;
import app.document.UnitHelper;
import app.document.ValueCalculator;
import app.document.VibrationHelper;
import app.document.VibrationUtil;
import app.document.VolleyRequestHelper;

public class NewSensorActivity extends FoboBaseActivity implements TireActionDialog.ActionListener,
        View.OnLongClickListener, MySpinServerSDK.ConnectionStateListener, MySpinFocusControlListener,
        View.OnClickListener {
    /**
     * Static, so every instance of this activity shares one task. stopSyncTask removes it from
     * handler3 and nulls it, and postSyncTask or onResume build a fresh one whenever the field is
     * null.
     */
    private static SyncTimeTask syncTask;
    /**
     * Created once when the class is initialized and bound to that thread's looper. All posting
     * and removal of syncTask goes through it, and SyncTimeTask re-posts itself here after each
     * run.
     */
    private static Handler handler3 = new Handler();
    /**
     * Suffix shown after each temperature. refreshBike picks one of two strings from the TEMP_UNIT
     * preference, which defaults to celsius, and readSensor writes it to the tiles.
     */
    private String tempUnit;
    /**
     * Bitmap most recently decoded from a picked image in onActivityResult; the previous one is
     * recycled before a new pick replaces it.
     */
    private Bitmap bikeBitmap;
    /**
     * Copied from the bike by refreshBike. When true, long presses on the tire tiles open no
     * action dialog; the value is also passed to SensorDetailsActivity and to the pressure
     * settings dialog.
     */
    private boolean isSharee;
    /**
     * Current bike, reloaded by refreshBike and refreshSensorMap from Bike.getInstance(bikeId).
     * readSensor, refreshAlert, the pressure lines and the click handlers read its type and
     * pressure settings and expect it to be set.
     */
    Bike bike;
    /**
     * Toolbar views bound in initializeLayout; the title shows bikeName and changes when
     * refreshBike runs or a broadcast reports a new name.
     */
    TextView toolbarTitle;
    ImageButton backButton;
    ImageButton settingsButton;
    /**
     * Shown only without MySpin; onResume makes menu group 0 non-checkable so no item stays
     * highlighted on this screen.
     */
    private BottomNavigationView bottomNavigation;
    /**
     * System audio service fetched in initializeLayout and used to request and abandon Android
     * audio focus around announcements.
     */
    private AudioManager audioManager;
    /**
     * The four tire tiles. applyBikeTypeLayout shows or hides them per bike type, and without
     * MySpin each gets this activity as click and long-click listener; onClick and onLongClick
     * tell them apart by view id.
     */
    private RelativeLayout frontRightLayout;
    /**
     * Player for announcements, created or reset by createMediaPlayerIfNeeded, stopped on any
     * focus loss, and released and nulled in onPause.
     */
    private MediaPlayer mediaPlayer;
    private RelativeLayout rearRightLayout;
    /**
     * Recreated by every initializeLayout call; its start() is called with announcementCallback
     * only when MySpin is connected at that moment.
     */
    private AudioFocusHelper audioFocusHelper;
    private RelativeLayout rearLeftLayout;
    private RelativeLayout frontLeftLayout;
    /**
     * Further containers whose visibility applyBikeTypeLayout sets together with the tire tiles.
     */
    private RelativeLayout extraLayout1;
    private RelativeLayout extraLayout2;
    private RelativeLayout extraLayout3;
    private RelativeLayout extraLayout4;
    /**
     * Main content container; in MySpin mode setViewMargins zeroes its margins.
     */
    private RelativeLayout contentLayout;
    /**
     * Two slots for the bike picture. loadBikeImage fills and shows one, hides the other and moves
     * the long-click listener to the visible one; bike types 1, 2, 11 and 19 use the alternate
     * slot.
     */
    private ImageView bikeImageView;
    private ImageView bikeImageViewAlt;
    /**
     * Its image follows the THEME_COLOUR_ID preference (0, 1 or 2) only when NEW_DARK_MODE is off;
     * it is hidden in MySpin mode.
     */
    private ImageView themeIconView;
    /**
     * Help and info buttons, visible and wired to onClick only without MySpin.
     */
    private ImageButton helpButton;
    private ImageButton infoButton;
    // Request codes of the permission and settings flows
    private int unusedRequestCodeS = 39;
    private int unusedRequestCodeT = 17;
    private int permissionRequestCode = 16;
    private int locationCheckRequestCode = 6;
    private int bluetoothCheckRequestCode = 7;
    /**
     * Permission results for codes ending in Third re-enter checkNextPermissionThird, those ending
     * in Alt re-enter checkNextPermissionRequest, and those without a suffix re-enter
     * checkNextPermission. Granted results for the fine-location, background, scan and connect
     * codes ending in Second go to checkMissingPermissions. Returns from settings screens are
     * routed by onActivityResult.
     */
    private int locationSettingsRequestCodeThird = 26;
    private int bluetoothEnableRequestCodeThird = 27;
    private int fineLocationRequestCodeThird = 28;
    private int backgroundLocationRequestCodeThird = 29;
    private int storageRequestCodeThird = 30;
    private int bluetoothScanRequestCodeThird = 37;
    private int bluetoothConnectRequestCodeThird = 38;
    private int locationSettingsRequestCodeAlt = 21;
    private int bluetoothEnableRequestCodeAlt = 22;
    private int fineLocationRequestCodeAlt = 23;
    private int backgroundLocationRequestCodeAlt = 24;
    private int storageRequestCodeAlt = 25;
    private int bluetoothScanRequestCodeAlt = 33;
    private int bluetoothConnectRequestCodeAlt = 34;
    private int locationSettingsRequestCode = 9;
    private int bluetoothEnableRequestCode = 10;
    private int fineLocationRequestCode = 20;
    private int backgroundLocationRequestCode = 18;
    private int storageRequestCode = 14;
    private int bluetoothScanRequestCode = 35;
    private int bluetoothConnectRequestCode = 36;
    private int fineLocationRequestCodeSecond = 11;
    private int backgroundLocationRequestCodeSecond = 19;
    private int permissionRecheckRequestCode = 15;
    private int bluetoothScanRequestCodeSecond = 31;
    private int bluetoothConnectRequestCodeSecond = 32;
    private int locationSettingsRequestCodeSecond = 12;
    private int bluetoothEnableRequestCodeSecond = 13;
    private int notificationSettingsRequestCode = 41;
    private int notificationSettingsRequestCodeAlt = 42;
    /**
     * Set by the first refreshBike that finds sensors, so checkMissingPermissions runs once per
     * activity instance; later refreshes skip it.
     */
    private boolean bikeInitialized = false;
    /**
     * Chain flags. A true value marks an item as already asked or declined in the current pass, so
     * checkNextPermission and its two twins skip it even while it is still missing;
     * resetPermissionFlags clears all seven when a chain finishes and after most denials.
     */
    private boolean locationServiceChecked = false;
    private boolean bluetoothAdapterChecked = false;
    private boolean storagePermissionAsked = false;
    private boolean locationPermissionAsked = false;
    private boolean backgroundLocationAsked = false;
    private boolean bluetoothScanAsked = false;
    private boolean bluetoothConnectAsked = false;
    private boolean unusedFlagJ1 = false;
    /**
     * Toolbar title. In MySpin mode refreshBike cuts a name longer than 12 characters to 12 and
     * appends "...".
     */
    private String bikeName = "default";
    /**
     * String form of the bike type from Bike.convertTypeIntToString, used in graph titles and
     * passed to the pressure settings dialog.
     */
    private String bikeTypeName = "default";
    /**
     * Bike shown here, read from the bikeId extra in initializeLayout; broadcasts naming any other
     * id are ignored. It stays empty when the intent carries no extras, and refreshBike then backs
     * out when no bike has that id.
     */
    String bikeId = "";
    /**
     * Unit suffix from UnitHelper; refreshBike rewrites "kpa" to " kPa" and keeps any other unit
     * exactly as returned.
     */
    private String pressureUnit = "kpa";
    /**
     * Key of the bike, handed to BikeSettingActivity.
     */
    String bikeKey = "";
    /**
     * True when refreshBike finds an owned bike without sensors. It switches off
     * checkMissingPermissions and lets the cancel button of the denied-permission dialog move the
     * install walk on.
     */
    private boolean needsSensorInstall = false;
    /**
     * Keeps onResume from posting syncTask a second time; cleared by onPause and by the b998
     * broadcast.
     */
    private boolean syncTaskPosted = false;
    private boolean forceBikeImageReload = true;
    private boolean unusedFlagK1 = false;
    /**
     * Set when the layout is built in MySpin mode, so each later onResume under MySpin calls
     * refreshBike.
     */
    private boolean needsLayoutRefresh = false;
    /**
     * True while the install walk of continueSensorSetup is running. It makes a finished main
     * permission chain and a returned primary Bluetooth or location settings screen resume the
     * walk, and keeps onResume from reloading the bike mid-walk.
     */
    private boolean sensorFlowActive = false;
    /**
     * Tire position (1 to 4) to the label set by applyBikeTypeLayout; only labelled positions take
     * part in the install walk, the rotation list and the action dialogs. Entries are only ever
     * added.
     */
    HashMap<Integer, String> positionLabels = new HashMap<>();
    /**
     * Tire position to Sensor for the bike on screen, rebuilt by refreshSensorMap. It is
     * raw-typed, so reads cast to Sensor, and an unmapped position yields null.
     */
    final HashMap sensorMap = new HashMap<>();
    /**
     * Next position for the install walk: it starts at 1, 0 means no walk, and a value of 5 or
     * more ends the walk. onActionSelected also sets it to the chosen position.
     */
    int pendingPosition = 1;
    /**
     * Compared with expectedCount when the walk passes position 4; equal counts end the flow and
     * set it back to 0.
     */
    int processedCount = 0;
    /**
     * Number of positions the walk must handle, set per bike type by applyBikeTypeLayout.
     */
    int expectedCount = 0;
    int maxSensorCount = 0;
    private RelativeLayout[] sensorLayouts = new RelativeLayout[4];
    private boolean needsRefresh = false;
    final int dimenW;
    final int dimenX;
    final int dimenY;
    final int dimenZ;
    final int dimenA;
    final int dimenB;
    final int dimenC;
    /**
     * Result of the last MySpin check made by initializeLayout, readSensor, onResume or onPause;
     * playAlertSound uses it to choose an announcement over local sound and vibration.
     */
    private boolean mySpinActive;
    /**
     * Set when continueSensorSetup shows an install dialog; together with needsSensorInstall it
     * lets the cancel button of showPermissionDeniedDialog step to the next position.
     */
    private boolean retryNeeded;
    /**
     * Fixed one- and two-decimal patterns; with DecimalFormat's default half-even rounding, 2.36
     * formats as "2.4" and 2.367 as "2.37".
     */
    DecimalFormat oneDecimalFormat;
    DecimalFormat twoDecimalFormat;
    private AudioType audioType;
    /**
     * Android focus listener passed to every requestAudioFocus and abandonAudioFocus call here;
     * abandonment only matches when the same listener object is given.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Callback for the MySpin focus helper, passed to its start() in initializeLayout.
     */
    private final AudioFocusHelper.AudioFocusCallback announcementCallback;
    /**
     * Registered in onStart and removed in onStop through LocalBroadcastManager, so broadcasts are
     * handled only while the activity is started.
     */
    private BroadcastReceiver serverReceiver;

    /**
     * Sets the fixed values and builds the three listeners once per instance, so registration and
     * removal, and focus request and abandonment, always see the same objects.
     */
    public NewSensorActivity() {
        dimenW = 320;
        dimenX = 188;
        dimenY = 120;
        dimenZ = 162;
        dimenA = 181;
        dimenB = 100;
        dimenC = 160;
        mySpinActive = false;
        retryNeeded = false;
        oneDecimalFormat = new DecimalFormat("0.0");
        twoDecimalFormat = new DecimalFormat("0.00");
        // The same AudioType goes to requestAndPlay2 and to every release2 call, so the helper
        // releases exactly the kind of focus it granted.
        audioType = AudioType.CriticalAnnouncement;
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                Log.d("SensorActivity", "Android Audio Focus changed: " + focusChange);
                // Every kind of focus loss stops the announcement; gains and other changes are
                // only logged.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        NewSensorActivity.this.stopAnnouncement();
                    default:
                        return;
                }
            }
        };
        announcementCallback = new AudioFocusHelper.AudioFocusCallback() {
            @Override
            public void onFocusGained() {
                Log.e("SensorActivity", "onResume() called");
            }

            @Override
            public void onFocusLost() {
                // MySpin withdrew focus: stop playback and give the Android focus back as well.
                // The player is kept for reuse; only onPause releases it.
                if (NewSensorActivity.this.mediaPlayer != null) {
                    NewSensorActivity.this.mediaPlayer.stop();
                    NewSensorActivity.this.audioManager.abandonAudioFocus(NewSensorActivity.this.audioFocusListener);
                }
            }

            @Override
            public void onFocusSuspended() {
                Log.e("SensorActivity", "onSuspend() called");
            }
        };
        serverReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getAction() and getExtras() are used without null checks, so both must be set on
                // every broadcast sent to these actions.
                if (intent.getAction().equals("serverData")) {
                    Log.e("SensorActivity", "onReceive: serverData channel");
                    // bikeId and sensorBda default to empty strings, so a missing extra fails the
                    // bike or sensor checks below.
                    String eventCode = intent.getExtras().getString("case");
                    String eventBikeId = intent.getExtras().getString("bikeId", "");
                    String sensorBda = intent.getExtras().getString("sensorBda", "");
                    Log.e("SensorActivity", "onReceive: " + eventCode);
                    // Only events for the bike on screen are handled; all others are dropped
                    // without any action.
                    if (!eventBikeId.isEmpty() && NewSensorActivity.this.bikeId.equals(eventBikeId)) {
                        switch (eventCode) {
                            // b001 and up001: if the bike is still listed, take over a changed
                            // name and, when it still has sensors, rebuild sensorMap and redraw
                            // every tile. With no sensors left the screen closes, through the
                            // MySpin warning activity or a dialog. If the bike is no longer
                            // listed, a warning closes the screen, shown only while an activity is
                            // resumed.
                            case "b001":
                            case "up001":
                                if (!eventBikeId.equals("") && NewSensorActivity.this.bikeId.equals(eventBikeId)) {
                                    if (Bike.getBikeList().containsKey(eventBikeId)) {
                                        Bike eventBike = Bike.getInstance(eventBikeId);
                                        if (eventBike != null && eventBike.getBikeId() != null) {
                                            // Only a non-empty name that differs from the shown
                                            // one replaces bikeName and the title.
                                            if (eventBike.getName() != null && !eventBike.getName().isEmpty()
                                                    && NewSensorActivity.this.bikeName != null
                                                    && !NewSensorActivity.this.bikeName.equals(eventBike.getName())) {
                                                NewSensorActivity.this.bikeName = eventBike.getName();
                                                if (NewSensorActivity.this.toolbarTitle != null) {
                                                    NewSensorActivity.this.toolbarTitle.setText(NewSensorActivity.this.bikeName);
                                                }
                                            }
                                            if (eventBike.getSensors() != null && eventBike.getSensors().size() > 0) {
                                                NewSensorActivity.this.refreshSensorMap(true);
                                                break;
                                            }
                                            // No sensors left: in MySpin mode the warning activity
                                            // takes over and this screen finishes at once.
                                            if (NewSensorActivity.this.isMySpinConnected()) {
                                                Intent warningIntent = new Intent(NewSensorActivity.this,
                                                        WarningActivityMySpin.class);
                                                // isNeedSynced and isNeedInsalled are both false and
                                                // bikeId is empty for this warning; the keys are
                                                // spelled exactly as written.
                                                Bundle bundle = new Bundle(4);
                                                bundle.putString("mySpin", NewSensorActivity.this.getString(2131886119));
                                                bundle.putBoolean("isNeedSynced", false);
                                                bundle.putBoolean("isNeedInsalled", false);
                                                bundle.putString("bikeId", "");
                                                warningIntent.putExtras(bundle);
                                                NewSensorActivity.this.startActivity(warningIntent);
                                                NewSensorActivity.this.finish();
                                                break;
                                            }
                                            // Phone mode finishes only in the button listener, so
                                            // the screen stays until the dialog is answered.
                                            DialogHelper.showWarningInfo(NewSensorActivity.this,
                                                    NewSensorActivity.this.getString(2131886909),
                                                    NewSensorActivity.this.getString(2131886119),
                                                    new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    NewSensorActivity.this.finish();
                                                }
                                            });
                                        }
                                        break;
                                    }
                                    // The bike was removed from the list.
                                    if (FoboApplication.instance.isActivityResumed()) {
                                        DialogHelper.showWarningInfo(NewSensorActivity.this,
                                                NewSensorActivity.this.getString(2131886315),
                                                NewSensorActivity.this.getString(2131886148),
                                                new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                NewSensorActivity.this.finish();
                                            }
                                        });
                                    }
                                }
                                break;
                            // b002 and f998: stop the refresh loop and close the screen; only the
                            // message differs between the two codes.
                            case "b002":
                            case "f998":
                                if (eventBikeId.equals(NewSensorActivity.this.bikeId)) {
                                    NewSensorActivity.this.stopSyncTask();
                                    String message;
                                    if (eventCode.equals("f998")) {
                                        message = NewSensorActivity.this.getString(2131887114);
                                    } else {
                                        message = NewSensorActivity.this.getString(2131886148);
                                    }
                                    // Same MySpin hand-over as in the branch above, carrying the
                                    // chosen message.
                                    if (NewSensorActivity.this.isMySpinConnected()) {
                                        Intent warningIntent = new Intent(NewSensorActivity.this, WarningActivityMySpin.class);
                                        Bundle bundle = new Bundle(4);
                                        bundle.putString("mySpin", message);
                                        bundle.putBoolean("isNeedSynced", false);
                                        bundle.putBoolean("isNeedInsalled", false);
                                        bundle.putString("bikeId", "");
                                        warningIntent.putExtras(bundle);
                                        NewSensorActivity.this.startActivity(warningIntent);
                                        NewSensorActivity.this.finish();
                                        break;
                                    }
                                    DialogHelper.showWarningInfo(NewSensorActivity.this,
                                            NewSensorActivity.this.getString(2131886315), message,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            NewSensorActivity.this.finish();
                                        }
                                    });
                                }
                                break;
                            // b100 to b103 and b997: one known sensor of this bike changed. Its
                            // tile is redrawn while the refresh loop and scanning are paused, then
                            // both are restarted.
                            case "b100":
                            case "b101":
                            case "b102":
                            case "b103":
                            case "b997":
                                if (!eventBikeId.equals("") && !sensorBda.equals("")
                                        && NewSensorActivity.this.bikeId.equals(eventBikeId)
                                        && Bike.getBikeList().containsKey(eventBikeId)) {
                                    Bike eventBike = Bike.getInstance(eventBikeId);
                                    // getSensors() maps to BDA values, so membership is tested
                                    // with containsValue.
                                    if (eventBike != null && eventBike.getBikeId() != null
                                            && eventBike.getSensors() != null
                                            && eventBike.getSensors().containsValue(sensorBda)) {
                                        Sensor eventSensor = Sensor.getInstance(sensorBda);
                                        if (eventSensor != null && eventSensor.getBda() != null) {
                                            // Stopping first matters: postSyncTask posts without
                                            // removing, and each run reschedules itself, so a post
                                            // without a stop would leave two repeating chains.
                                            NewSensorActivity.this.stopSyncTask();
                                            BluetoothHelper.stopScan2();
                                            NewSensorActivity.this.readSensor(eventSensor);
                                            NewSensorActivity.this.postSyncTask();
                                            BluetoothHelper.startScanContinuous();
                                        }
                                    }
                                }
                                break;
                            // b998: requires sensorBda to be a key of getSensors(). When it
                            // matches, sensorMap is rebuilt without redrawing every tile, only
                            // this sensor's tile is redrawn, and scanning stays stopped.
                            case "b998":
                                if (!eventBikeId.equals("") && NewSensorActivity.this.bikeId.equals(eventBikeId)
                                        && Bike.getBikeList().containsKey(eventBikeId)) {
                                    Bike eventBike = Bike.getInstance(eventBikeId);
                                    if (eventBike != null && eventBike.getBikeId() != null
                                            && eventBike.getSensors() != null && eventBike.getSensors().size() > 0
                                            && eventBike.getSensors().containsKey(sensorBda)) {
                                        Sensor eventSensor = Sensor.getInstance(sensorBda);
                                        if (eventSensor != null && eventSensor.getBda() != null) {
                                            NewSensorActivity.this.stopSyncTask();
                                            BluetoothHelper.stopScan2();
                                            NewSensorActivity.this.refreshSensorMap(false);
                                            NewSensorActivity.this.readSensor(eventSensor);
                                            // Clearing the flag lets the next onResume post the
                                            // refresh loop again, since it was stopped above.
                                            NewSensorActivity.this.syncTaskPosted = false;
                                        }
                                    }
                                }
                                break;
                            // b999: behaves like the sensor-present and sensor-absent branches of
                            // b001, but also needs a non-empty sensorBda and does nothing when the
                            // bike is no longer listed.
                            case "b999":
                                if (!eventBikeId.equals("") && !sensorBda.equals("")
                                        && NewSensorActivity.this.bikeId.equals(eventBikeId)
                                        && Bike.getBikeList().containsKey(eventBikeId)) {
                                    Bike eventBike = Bike.getInstance(eventBikeId);
                                    if (eventBike != null && eventBike.getBikeId() != null) {
                                        if (eventBike.getSensors() != null && eventBike.getSensors().size() > 0) {
                                            NewSensorActivity.this.refreshSensorMap(true);
                                            break;
                                        }
                                        if (NewSensorActivity.this.isMySpinConnected()) {
                                            Intent warningIntent = new Intent(NewSensorActivity.this,
                                                    WarningActivityMySpin.class);
                                            Bundle bundle = new Bundle(4);
                                            bundle.putString("mySpin", NewSensorActivity.this.getString(2131886119));
                                            bundle.putBoolean("isNeedSynced", false);
                                            bundle.putBoolean("isNeedInsalled", false);
                                            bundle.putString("bikeId", "");
                                            warningIntent.putExtras(bundle);
                                            NewSensorActivity.this.startActivity(warningIntent);
                                            NewSensorActivity.this.finish();
                                            break;
                                        }
                                        DialogHelper.showWarningInfo(NewSensorActivity.this,
                                                NewSensorActivity.this.getString(2131886909),
                                                NewSensorActivity.this.getString(2131886119),
                                                new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                NewSensorActivity.this.finish();
                                            }
                                        });
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (intent.getAction().equals("bluetoothSensor")) {
                    Log.e("SensorActivity", "onReceive: bluetoothSensor channel");
                    String sensorBda = intent.getExtras().getString("sensorBda");
                    Log.e("SensorActivity", "onReceive: sensorBda: " + sensorBda);
                    if (Bike.getBikeList().containsKey(NewSensorActivity.this.bikeId)) {
                        Bike eventBike = Bike.getInstance(NewSensorActivity.this.bikeId);
                        if (eventBike != null && eventBike.getBikeId() != null && eventBike.getSensors() != null
                                && eventBike.getSensors().size() > 0 && eventBike.getSensors().containsValue(sensorBda)) {
                            Sensor eventSensor = Sensor.getInstance(sensorBda);
                            if (eventSensor != null && eventSensor.getBda() != null) {
                                // The tile is redrawn first, then the refresh loop is restarted
                                // with a stop before the post, for the reason noted under b100.
                                NewSensorActivity.this.readSensor(eventSensor);
                                NewSensorActivity.this.stopSyncTask();
                                NewSensorActivity.this.postSyncTask();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Info dialog whose button restarts continuous scanning.
     */
    final void showResumeScanDialog() {
        DialogHelper.showWarningInfo(this, getString(2131886523), getString(2131886524), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothHelper.startScanContinuous();
            }
        });
    }

    /**
     * Reloads bike from Bike's list and refreshes every derived field and view; if the id is no
     * longer listed, or the instance has no id, the screen backs out. Without sensors, an owned
     * bike starts installation, through the MySpin warning activity when connected or
     * continueSensorSetup otherwise, while a shared bike keeps the empty layout. With sensors, the
     * first call also runs checkMissingPermissions, then sensorMap is rebuilt and every tile
     * redrawn.
     */
    private void refreshBike() {
        Log.e("SensorActivity", "refreshBike: " + bikeId);
        if (Bike.getBikeList().containsKey(bikeId)) {
            bike = Bike.getInstance(bikeId);
            if (bike != null && bike.getBikeId() != null) {
                bikeId = bike.getBikeId();
                bikeKey = bike.getKey();
                bikeName = bike.getName();
                isSharee = bike.isSharee();
                bikeTypeName = Bike.convertTypeIntToString(bike.getBikeType());
                // Example: "Mountain Rider XL" (17 characters) becomes "Mountain Rid" and then
                // "Mountain Rid...".
                if (isMySpinConnected()) {
                    if (bikeName != null && bikeName.length() > 12) {
                        bikeName = bikeName.trim().substring(0, 12);
                        bikeName = bikeName.trim() + "...";
                    }
                }
                if (toolbarTitle != null) {
                    toolbarTitle.setText(bikeName);
                }
                // Any unit other than "kpa" is used exactly as UnitHelper returns it.
                pressureUnit = UnitHelper.getPressureUnit();
                if (UnitHelper.getPressureUnit().equals("kpa")) {
                    pressureUnit = " kPa";
                }
                // Temperature unit text from one of two string resources, chosen by the TEMP_UNIT
                // preference.
                if (FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius").equals("celsius")) {
                    tempUnit = getString(2131887181);
                } else {
                    tempUnit = getString(2131887182);
                }
                // The layout comes before the sensor branch because the install walk and the
                // redraws read positionLabels and the tile views it prepares.
                applyBikeTypeLayout(bike.getBikeType());
                if (bike.getSensors().size() == 0) {
                    sensorMap.clear();
                    // A shared bike neither installs nor prompts; its tiles just stay empty.
                    if (!isSharee) {
                        needsSensorInstall = true;
                        if (isMySpinConnected()) {
                            Intent intent = new Intent(this, WarningActivityMySpin.class);
                            Bundle bundle = new Bundle(4);
                            bundle.putString("mySpin", getString(2131887207));
                            bundle.putBoolean("isNeedSynced", false);
                            bundle.putBoolean("isNeedInsalled", true);
                            bundle.putString("bikeId", bikeId);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            continueSensorSetup();
                        }
                    }
                } else {
                    needsSensorInstall = false;
                    // Only the first refresh that finds sensors asks about missing permissions.
                    if (!bikeInitialized) {
                        bikeInitialized = true;
                        checkMissingPermissions();
                    }
                    refreshSensorMap(true);
                }
            } else {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Opens this app's notification settings page directly, with no dialog, naming the package
     * through the platform's app-package extra; onRequestPermissionsResult calls it when the
     * notification request comes back without a grant.
     */
    private void showNotificationSettingsDialog() {
        Log.e("SensorActivity", "checkNotificationFeatures: ");
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        startActivityForResult(intent, notificationSettingsRequestCodeAlt);
    }

    /**
     * Keeps a single MediaPlayer: a new one is made only when none exists, otherwise reset()
     * returns it to idle so a new source can be set.
     */
    private void createMediaPlayerIfNeeded(int soundResId) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A raw resource is read through its file descriptor with start offset and length, since
        // it lies inside the app package rather than in a file of its own.
        AssetFileDescriptor descriptor = getResources().openRawResourceFd(soundResId);
        try {
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            // The descriptor is closed once setDataSource has taken it. prepare() is synchronous;
            // on IOException the player stays unprepared and the error is only logged.
            descriptor.close();
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e("SensorActivity", "IOException in createMediaPlayerIfNeeded", e);
        }
    }

    /**
     * Rebuilds sensorMap from the bike's sensor BDAs, keyed by tire position, skipping BDAs that
     * Sensor.getInstance cannot resolve. With isRefresh true the tiles are reset for the bike type
     * first and each sensor is redrawn with readSensor; with false only the map changes. A bike
     * that cannot be resolved leaves the map untouched.
     */
    final void refreshSensorMap(boolean isRefresh) {
        Log.e("SensorActivity", "refreshSensorMap: refreshAllViews = " + isRefresh);
        bike = Bike.getInstance(bikeId);
        if (bike != null && bike.getBikeId() != null) {
            sensorMap.clear();
            if (isRefresh) {
                resetBikeUi(bike.getBikeType());
            }
            if (bike.getSensors() != null && bike.getSensors().size() > 0) {
                // In MySpin mode the map is filled before any redraw. The first sensor with status
                // 2 opens the warning activity asking for a sync and returns at once, so sensors
                // after it stay out of the map and nothing is redrawn.
                if (isMySpinConnected()) {
                    for (String sensorBda : bike.getSensors().values()) {
                        Sensor sensorObj = Sensor.getInstance(sensorBda);
                        if (sensorObj != null && sensorObj.getBda() != null) {
                            sensorMap.put(sensorObj.getTirePosition(), sensorObj);
                            if (sensorObj.getStatus() == 2) {
                                Intent intent = new Intent(this, WarningActivityMySpin.class);
                                Bundle bundle = new Bundle(4);
                                bundle.putString("mySpin", getString(2131887210));
                                bundle.putBoolean("isNeedSynced", true);
                                bundle.putBoolean("isNeedInsalled", false);
                                bundle.putString("bikeId", bikeId);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                return;
                            }
                        }
                    }
                    // Redraws only once the whole map is known to hold no status-2 sensor.
                    if (isRefresh) {
                        for (String sensorBda : bike.getSensors().values()) {
                            Sensor sensorObj = Sensor.getInstance(sensorBda);
                            if (sensorObj != null && sensorObj.getBda() != null) {
                                readSensor(sensorObj);
                            }
                        }
                    }
                    return;
                }
                // Phone mode fills the map and redraws each sensor in the same pass.
                for (String sensorBda : bike.getSensors().values()) {
                    Sensor sensorObj = Sensor.getInstance(sensorBda);
                    if (sensorObj != null && sensorObj.getBda() != null) {
                        sensorMap.put(sensorObj.getTirePosition(), sensorObj);
                        if (isRefresh) {
                            readSensor(sensorObj);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes "<fileName>.png" from the app's external files folder; an empty name, meaning no
     * saved image, and a missing file are both skipped.
     */
    private void deleteBikeImage(String fileName) {
        if (!fileName.equals("")) {
            String pngName = fileName + ".png";
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), pngName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Runs on each tick of SyncTimeTask. The first pass updates the tv_lastSeen_<label> text of
     * every bike sensor, with the label taken from the type-converted position; the second walks
     * sensorMap positions 1 to 4 and updates tvTime_<position> using the raw position number. Both
     * passes call refreshAlert, so a sensor present in both is styled twice per tick. In MySpin
     * mode only the alert styling runs.
     */
    private void refreshSyncTime() {
        Log.e("SensorActivity", "refreshSyncTime: ");
        if (bike != null && bike.getBikeId() != null && bike.getSensors() != null && bike.getSensors().size() > 0) {
            for (String sensorBda : bike.getSensors().values()) {
                Sensor sensorObj = Sensor.getInstance(sensorBda);
                if (sensorObj != null && sensorObj.getBda() != null) {
                    // The view id is the prefix plus the lower-cased label, so a label "Ab" looks
                    // up "tv_lastSeen_ab" through FoboApplication.getResourceId.
                    String pos = Sensor.getTirePositionLabel(Bike.convertPositionByType(bike.getBikeType(),
                            sensorObj.getTirePosition(), false)).toLowerCase();
                    Log.e("SensorActivity", "refreshSyncTime: " + pos);
                    if (!isMySpinConnected()) {
                        TextView lastSeenTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_lastSeen_" + pos, "id"));
                        if (lastSeenTextView != null) {
                            lastSeenTextView.setText(getLastSeenText(sensorObj.getLastSeenTimestamp()));
                        }
                    }
                    refreshAlert(sensorObj);
                }
            }
        }
        // Positions run from 1 to 4; a key of 0 is never visited here.
        for (int i = 1; i <= 4; i++) {
            if (sensorMap.get(i) != null) {
                // Looked up again through Sensor.getInstance by BDA instead of using the mapped
                // object directly.
                Sensor sensor = Sensor.getInstance(((Sensor) sensorMap.get(i)).getBda());
                if (sensor != null) {
                    if (!isMySpinConnected()) {
                        TextView timeTextView = (TextView) findViewById(FoboApplication.getResourceId("tvTime_" + sensor.getTirePosition(),
                                "id"));
                        if (timeTextView != null) {
                            timeTextView.setText(getLastSeenText(sensor.getLastSeenTimestamp()));
                        }
                    }
                    refreshAlert(sensor);
                }
            }
        }
    }

    /**
     * Confirmation before disabling the sensor at position; nothing is shown without a mapped
     * sensor. The title is formatted with getSensorLabel's string and the message with the raw
     * position label. Confirm goes to DisableSensorClickListener; cancel has no action.
     */
    private void disableSensorPrompt(int position) {
        if (sensorMap.get(position) != null) {
            String label = getSensorLabel(position);
            Log.e("SensorActivity", "disableSensor: @ " + position + ", label " + label);
            DialogHelper.showConfirmDialog(this, String.format(getString(2131886324), label),
                    String.format(getString(2131886321), positionLabels.get(Integer.valueOf(position))), getString(2131886255),
                    getString(2131886204), new DisableSensorClickListener(this, position), null);
        }
    }

    /**
     * Expects a sensor at position; a missing one throws on getType. Midget sensors are released
     * on the hub without the permission check; others are reached over Bluetooth first, only
     * when checkRequiredPermissions passes.
     */
    final void syncSensor(int position) {
        Sensor sensor = (Sensor) sensorMap.get(position);
        // Any previous loading dialog is closed first so only one is shown; progress from the
        // connection updates it.
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showLoadingDialog(this, getString(2131887014), getString(2131886911));
        if (Sensor.isMidgetSensor(sensor.getType())) {
            DocumentHelper.releaseSensor(sensor, new MidgetSyncCallback(this, sensor, position));
        } else if (checkRequiredPermissions()) {
            String secretKey = sensor.getSecretKey();
            InstallationHelper.connectSensor(sensor, sensor.getBda(), position, secretKey, new SensorSyncListener(this, position),
                    new InstallationHelper.ProgressListener() {
                @Override
                public void onProgress(int progress, int max) {
                    // Progress is moved to the UI thread before the dialog is touched.
                    NewSensorActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.setLoadingProgress(progress, max);
                        }
                    });
                }
            }, new SensorSyncResultListener(this, position));
        }
    }

    /**
     * Confirmation before enabling the sensor at position, laid out like disableSensorPrompt;
     * confirm goes to EnableSensorClickListener, and nothing happens without a mapped sensor.
     */
    private void confirmEnableSensor(int position) {
        if (sensorMap.get(position) != null) {
            String label = getSensorLabel(position);
            DialogHelper.showConfirmDialog(this, String.format(getString(2131886347), label),
                    String.format(getString(2131886344), positionLabels.get(Integer.valueOf(position))), getString(2131886255),
                    getString(2131886204), new EnableSensorClickListener(this, position), null);
        }
    }

    /**
     * Builds the release confirmation for the sensor at position; nothing is shown without a
     * mapped sensor. Confirm goes to ReleaseSensorClickListener; cancel closes any loading dialog
     * and restarts the refresh loop and continuous scanning.
     */
    final void showReleaseDialog(boolean isProtected, int position, String status, String bda) {
        if (sensorMap.get(position) != null) {
            Sensor sensor = (Sensor) sensorMap.get(position);
            String posLabel = getSensorLabel(position);
            String title = status;
            String message;
            String positiveLabel;
            String negativeLabel;
            // With isProtected true, status is compared with several fixed strings to choose title
            // and message, and a status matching none stays as the title. With false, the title
            // names the position and the message depends on whether the sensor is a midget type.
            if (isProtected) {
                if (status.equals(getString(2131886759))) {
                    title = getString(2131886993);
                    message = getString(2131886906);
                    positiveLabel = getString(2131886950);
                    negativeLabel = getString(2131886204);
                } else if (status.equals(getString(2131886755))) {
                    title = FoboApplication.instance.getString(2131887323);
                    message = getString(2131886906);
                    positiveLabel = getString(2131886950);
                    negativeLabel = getString(2131886204);
                } else if (status.equals(getString(2131886178))) {
                    message = getString(2131886888);
                    positiveLabel = getString(2131886950);
                    negativeLabel = getString(2131886204);
                } else if (status.equals(getString(2131886987))) {
                    title = getString(2131887013);
                    message = String.format(getString(2131887009), bda, "Others");
                    positiveLabel = getString(2131886950);
                    negativeLabel = getString(2131886204);
                } else if (status.equals(getString(2131886794))) {
                    // The sensor belongs to another bike: its BDA, its label on that bike and that
                    // bike's name fill the message. If the other sensor or bike cannot be
                    // resolved, a generic message is used instead.
                    Sensor otherSensor = Sensor.getInstance(bda);
                    if (otherSensor != null && otherSensor.getBikeId() != null) {
                        Bike otherBike = Bike.getInstance(otherSensor.getBikeId());
                        if (otherBike != null) {
                            title = FoboApplication.instance.getString(2131887010);
                            message = String.format(getString(2131887011), bda,
                                    Sensor.getLabelOld(Bike.convertTypeIntToString(otherBike.getBikeType()),
                                    otherSensor.getTirePosition(), false), otherBike.getName());
                            positiveLabel = getString(2131886950);
                            negativeLabel = getString(2131886204);
                        } else {
                            title = FoboApplication.instance.getString(2131887010);
                            message = getString(2131886906);
                            positiveLabel = getString(2131886950);
                            negativeLabel = getString(2131886204);
                        }
                    } else {
                        title = FoboApplication.instance.getString(2131887010);
                        message = getString(2131886906);
                        positiveLabel = getString(2131886950);
                        negativeLabel = getString(2131886204);
                    }
                } else {
                    // Midget sensors get an unformatted message; others get one formatted with the
                    // position label.
                    message = Sensor.isMidgetSensor(sensor.getType()) ? getString(2131886904)
                            : String.format(getString(2131886906), positionLabels.get(Integer.valueOf(position)));
                    positiveLabel = getString(2131886950);
                    negativeLabel = getString(2131886204);
                }
            } else {
                // Unprotected case; the position label fills both title and message.
                title = String.format(getString(2131886908), posLabel);
                message = Sensor.isMidgetSensor(sensor.getType())
                        ? String.format(getString(2131886905), positionLabels.get(Integer.valueOf(position)))
                        : String.format(getString(2131886906), positionLabels.get(Integer.valueOf(position)));
                positiveLabel = getString(2131886255);
                negativeLabel = getString(2131886204);
            }
            // The title is formatted with posLabel even when it came from status; String.format
            // ignores surplus arguments, so a title without placeholders is shown unchanged.
            DialogHelper.showConfirmDialog(this, String.format(title, posLabel), message, positiveLabel, negativeLabel,
                    new ReleaseSensorClickListener(this, sensor, position), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogHelper.dismissLoadingDialog();
                    NewSensorActivity.this.postSyncTask();
                    BluetoothHelper.startScanContinuous();
                }
            });
        }
    }

    /**
     * Primary-chain prompt for fine location. Confirm requests it under fineLocationRequestCode,
     * whose result re-enters checkNextPermission; cancel marks location as asked and moves the
     * chain on. Both buttons run their work through runOnUiThread.
     */
    private void showLocationPermissionDialog() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886554), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestFineLocation();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.locationPermissionAsked = true;
                        NewSensorActivity.this.checkNextPermission();
                    }
                });
            }
        });
    }

    /**
     * System prompt to turn Bluetooth on for the primary chain; onActivityResult marks the adapter
     * as checked and, during an install walk with Bluetooth now on, calls checkNextPermission
     * again.
     */
    private void requestBluetoothEnable() {
        startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), bluetoothEnableRequestCode);
    }

    /**
     * Alt-chain twin of showLocationPermissionDialog: confirm requests under
     * fineLocationRequestCodeAlt, and cancel marks location as asked and continues
     * checkNextPermissionRequest.
     */
    private void showLocationPermissionDialogAlt() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886554), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestFineLocationAlt();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.locationPermissionAsked = true;
                        NewSensorActivity.this.checkNextPermissionRequest();
                    }
                });
            }
        });
    }

    /**
     * The Alt result only marks the adapter as checked and warns by toast if Bluetooth is still
     * off; the Alt chain is not resumed from onActivityResult here.
     */
    private void requestBluetoothEnableAlt() {
        startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), bluetoothEnableRequestCodeAlt);
    }

    /**
     * Shown after a refusal. The positive button opens this app's system details page, where
     * permissions can be changed by hand. Cancel steps the install walk to the next position, but
     * only while installation is pending and an install dialog has been shown.
     */
    private void showPermissionDeniedDialog(String message) {
        DialogHelper.showConfirmDialog(this, getString(2131886315), message, getString(2131886463), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", NewSensorActivity.this.getPackageName(), null));
                NewSensorActivity.this.startActivity(intent);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without both flags cancel just closes the dialog.
                if (NewSensorActivity.this.needsSensorInstall && NewSensorActivity.this.retryNeeded) {
                    NewSensorActivity.this.pendingPosition++;
                    NewSensorActivity.this.continueSensorSetup();
                }
            }
        });
    }

    /**
     * Third-chain twin: confirm requests under fineLocationRequestCodeThird, and cancel marks
     * location as asked and continues checkNextPermissionThird.
     */
    private void showLocationPermissionDialogThird() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886554), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestFineLocationThird();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.locationPermissionAsked = true;
                        NewSensorActivity.this.checkNextPermissionThird();
                    }
                });
            }
        });
    }

    /**
     * The Third result only marks the adapter as checked and warns by toast if Bluetooth is still
     * off.
     */
    private void requestBluetoothEnableThird() {
        startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), bluetoothEnableRequestCodeThird);
    }

    /**
     * Maps the label stored for position to a related string resource. Two groups of labels share
     * one result each, twelve further labels map one to one, and an unlisted label returns null.
     * The position must have a label, because equals is called on the looked-up value without a
     * null check.
     */
    final String getSensorLabel(int position) {
        if (!((String) positionLabels.get(position)).equals(getString(2131886145))
                && !((String) positionLabels.get(position)).equals(getString(2131886146))) {
            if (!((String) positionLabels.get(position)).equals(getString(2131886162))
                    && !((String) positionLabels.get(position)).equals(getString(2131886163))
                    && !((String) positionLabels.get(position)).equals(getString(2131886165))) {
                if (((String) positionLabels.get(position)).equals(getString(2131886143))) {
                    return getString(2131887222);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886160))) {
                    return getString(2131887234);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886144))) {
                    return getString(2131887224);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886161))) {
                    return getString(2131887236);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886173))) {
                    return getString(2131887228);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886174))) {
                    return getString(2131887238);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886142))) {
                    return getString(2131887220);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886159))) {
                    return getString(2131887232);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886135))) {
                    return getString(2131887218);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886154))) {
                    return getString(2131887230);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886175))) {
                    return getString(2131887242);
                }
                if (((String) positionLabels.get(position)).equals(getString(2131886134))) {
                    return getString(2131887216);
                }
                // No listed label matched.
                return null;
            }
            return getString(2131887240);
        }
        return getString(2131887226);
    }

    /**
     * Opens the system location settings for the primary chain; on return onActivityResult marks
     * the service as checked and, during an install walk with location now on, continues
     * checkNextPermission.
     */
    private void openLocationSettings() {
        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), locationSettingsRequestCode);
    }

    /**
     * Alt-chain version: on return the Alt chain continues only when location is on and Bluetooth
     * is still off.
     */
    private void openLocationSettingsAlt() {
        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), locationSettingsRequestCodeAlt);
    }

    /**
     * Every chain asks for background location after fine location. This result re-enters
     * checkNextPermission on a grant, and on a denial clears the chain flags and shows the denied
     * dialog.
     */
    private void requestBackgroundLocation() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, backgroundLocationRequestCode);
    }

    /**
     * Third-chain version: on return the Third chain continues only when location is on and
     * Bluetooth is still off.
     */
    private void openLocationSettingsThird() {
        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), locationSettingsRequestCodeThird);
    }

    /**
     * Alt-chain background location request; a grant re-enters checkNextPermissionRequest.
     */
    private void requestBackgroundLocationAlt() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, backgroundLocationRequestCodeAlt);
    }

    /**
     * Used by the one-shot checks; on return onActivityResult only warns by toast when Bluetooth
     * is still off.
     */
    private void requestBluetoothEnableSecond() {
        startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), bluetoothEnableRequestCodeSecond);
    }

    /**
     * Third-chain background location request; a grant re-enters checkNextPermissionThird.
     */
    private void requestBackgroundLocationThird() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, backgroundLocationRequestCodeThird);
    }

    /**
     * Used by the one-shot checks. On return a toast warns if location is still off, and the
     * system Bluetooth prompt follows when the adapter is off.
     */
    private void openLocationSettingsSecond() {
        startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), locationSettingsRequestCodeSecond);
    }

    /**
     * Primary-chain Bluetooth connect request; a grant re-enters checkNextPermission.
     */
    private void requestBluetoothConnect() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, bluetoothConnectRequestCode);
    }

    /**
     * Sets up the screen for a bike type: visible tiles and containers, the tiles reset to empty,
     * the label of each used position and expectedCount, then the picture through resetBikeImage.
     * expectedCount equals the labelled positions minus those carrying the label
     * continueSensorSetup steps over: type 10 labels four positions, one with that label, and
     * expects 3; type 18 labels three and expects 2. Unrecognised types get the type-1 tiles but
     * with labels on positions 3 and 4.
     */
    private void applyBikeTypeLayout(int bikeType) {
        Log.e("SensorActivity", "resetBikeUi: " + bikeName + ", bikeType = " + bikeType);
        switch (bikeType) {
            // Types 1, 2 and 12 to 16 share a two-tile layout using rearLeftLayout and
            // frontLeftLayout, with labels on positions 2 and 3 while tiles 3 and 4 are reset.
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                viewVisible(rearLeftLayout);
                viewVisible(frontLeftLayout);
                viewInvisible(frontRightLayout);
                viewInvisible(rearRightLayout);
                viewVisible(extraLayout1);
                viewVisible(extraLayout2);
                viewVisible(extraLayout4);
                viewInvisible(extraLayout3);
                resetSensorViews(3);
                resetSensorViews(4);
                positionLabels.put(2, getString(2131886162));
                positionLabels.put(3, getString(2131886145));
                expectedCount = 2;
                break;
            // Types 3, 5 and 18 show the same three tiles and reset positions 1 to 3; they differ
            // only in labels and, for 18, in expectedCount.
            case 3:
                viewVisible(frontRightLayout);
                viewVisible(rearRightLayout);
                viewVisible(rearLeftLayout);
                viewInvisible(frontLeftLayout);
                viewVisible(extraLayout1);
                viewVisible(extraLayout2);
                viewVisible(extraLayout3);
                viewVisible(extraLayout4);
                resetSensorViews(1);
                resetSensorViews(2);
                resetSensorViews(3);
                positionLabels.put(1, getString(2131886142));
                positionLabels.put(2, getString(2131886161));
                positionLabels.put(3, getString(2131886160));
                expectedCount = 3;
                break;
            // Type 17 shares this case with type 4.
            case 4:
            case 17:
                viewVisible(frontRightLayout);
                viewVisible(rearLeftLayout);
                viewVisible(frontLeftLayout);
                viewInvisible(rearRightLayout);
                viewVisible(extraLayout1);
                viewVisible(extraLayout2);
                viewVisible(extraLayout3);
                viewVisible(extraLayout4);
                resetSensorViews(1);
                resetSensorViews(3);
                resetSensorViews(4);
                positionLabels.put(1, getString(2131886144));
                positionLabels.put(3, getString(2131886159));
                positionLabels.put(4, getString(2131886143));
                expectedCount = 3;
                break;
            case 5:
                viewVisible(frontRightLayout);
                viewVisible(rearRightLayout);
                viewVisible(rearLeftLayout);
                viewInvisible(frontLeftLayout);
                viewVisible(extraLayout1);
                viewVisible(extraLayout2);
                viewVisible(extraLayout3);
                viewVisible(extraLayout4);
                resetSensorViews(1);
                resetSensorViews(2);
                resetSensorViews(3);
                positionLabels.put(1, getString(2131886145));
                positionLabels.put(2, getString(2131886162));
                positionLabels.put(3, getString(2131886173));
                expectedCount = 3;
                break;
            // Type 6 resets positions 2 to 4 and labels each of them.
            case 6:
                viewVisible(rearRightLayout);
                viewVisible(rearLeftLayout);
                viewVisible(frontLeftLayout);
                viewInvisible(frontRightLayout);
                viewVisible(extraLayout1);
                viewVisible(extraLayout2);
                viewVisible(extraLayout3);
                viewVisible(extraLayout4);
                resetSensorViews(2);
                resetSensorViews(3);
                resetSensorViews(4);
                positionLabels.put(2, getString(2131886174));
                positionLabels.put(3, getString(2131886162));
                positionLabels.put(4, getString(2131886145));
                expectedCount = 3;
                break;
            case 7:
                viewVisible(frontRightLayout);
                viewVisible(rearRightLayout);
                viewVisible(rearLeftLayout);
                viewVisible(frontLeftLayout);
                viewVisible(extraLayout1);
                viewVisible(extraLayout2);
                viewVisible(extraLayout3);
                viewVisible(extraLayout4);
                resetSensorViews(1);
                resetSensorViews(2);
                resetSensorViews(3);
                resetSensorViews(4);
                positionLabels.put(1, getString(2131886144));
                positionLabels.put(2, getString(2131886161));
                positionLabels.put(3, getString(2131886160));
                positionLabels.put(4, getString(2131886143));
                expectedCount = 4;
                break;
            // Type 8 is the one layout that hides extraLayout1 and shows extraLayout3, with two
            // tiles.
            case 8:
                viewVisible(rearRightLayout);
                viewVisible(rearLeftLayout);
                viewInvisible(frontRightLayout);
                viewInvisible(frontLeftLayout);
                viewVisible(extraLayout2);
                viewVisible(extraLayout3);
                viewVisible(extraLayout4);
                viewInvisible(extraLayout1);
                resetSensorViews(2);
                resetSensorViews(3);
                positionLabels.put(2, getString(2131886165));
                positionLabels.put(3, getString(2131886154));
                expectedCount = 2;
                break;
            // Type 9 matches type 7 in tiles, labels and count.
            case 9:
                viewVisible(frontRightLayout);
                viewVisible(rearRightLayout);
                viewVisible(rearLeftLayout);
                viewVisible(frontLeftLayout);
                viewVisible(extraLayout1);
                viewVisible(extraLayout2);
                viewVisible(extraLayout3);
                viewVisible(extraLayout4);
                resetSensorViews(1);
                resetSensorViews(2);
                resetSensorViews(3);
                resetSensorViews(4);
                positionLabels.put(1, getString(2131886144));
                positionLabels.put(2, getString(2131886161));
                positionLabels.put(3, getString(2131886160));
                positionLabels.put(4, getString(2131886143));
                expectedCount = 4;
                break;
            // Same tiles and resets as type 7, but position 2 gets the label that
            // continueSensorSetup steps over, hence an expected count of 3.
            case 10:
                viewVisible(frontRightLayout);
                viewVisible(rearRightLayout);
                viewVisible(rearLeftLayout);
                viewVisible(frontLeftLayout);
                viewVisible(extraLayout1);
                viewVisible(extraLayout2);
                viewVisible(extraLayout3);
                viewVisible(extraLayout4);
                resetSensorViews(1);
                resetSensorViews(2);
                resetSensorViews(3);
                resetSensorViews(4);
                positionLabels.put(1, getString(2131886144));
                positionLabels.put(2, getString(2131886135));
                positionLabels.put(3, getString(2131886159));
                positionLabels.put(4, getString(2131886143));
                expectedCount = 3;
                break;
            // Types 11 and 19 show only the tile at position 3 and differ only in its label.
            case 11:
                viewVisible(rearLeftLayout);
                viewInvisible(frontRightLayout);
                viewInvisible(rearRightLayout);
                viewInvisible(frontLeftLayout);
                viewVisible(extraLayout2);
                viewVisible(extraLayout4);
                viewVisible(extraLayout1);
                viewInvisible(extraLayout3);
                resetSensorViews(3);
                positionLabels.put(3, getString(2131886175));
                expectedCount = 1;
                break;
            case 18:
                viewVisible(frontRightLayout);
                viewVisible(rearRightLayout);
                viewVisible(rearLeftLayout);
                viewInvisible(frontLeftLayout);
                viewVisible(extraLayout1);
                viewVisible(extraLayout2);
                viewVisible(extraLayout3);
                viewVisible(extraLayout4);
                resetSensorViews(1);
                resetSensorViews(2);
                resetSensorViews(3);
                positionLabels.put(1, getString(2131886145));
                positionLabels.put(2, getString(2131886162));
                positionLabels.put(3, getString(2131886135));
                expectedCount = 2;
                break;
            case 19:
                viewVisible(rearLeftLayout);
                viewInvisible(frontRightLayout);
                viewInvisible(rearRightLayout);
                viewInvisible(frontLeftLayout);
                viewVisible(extraLayout2);
                viewVisible(extraLayout4);
                viewVisible(extraLayout1);
                viewInvisible(extraLayout3);
                resetSensorViews(3);
                positionLabels.put(3, getString(2131886134));
                expectedCount = 1;
                break;
            // Unrecognised types fall back to this two-tile layout.
            default:
                viewVisible(rearLeftLayout);
                viewVisible(frontLeftLayout);
                viewInvisible(frontRightLayout);
                viewInvisible(rearRightLayout);
                viewVisible(extraLayout1);
                viewVisible(extraLayout2);
                viewVisible(extraLayout4);
                viewInvisible(extraLayout3);
                resetSensorViews(3);
                resetSensorViews(4);
                positionLabels.put(3, getString(2131886162));
                positionLabels.put(4, getString(2131886145));
                expectedCount = 2;
                break;
        }
        // The picture comes last, after the visible tiles are decided.
        resetBikeImage(bikeType);
    }

    /**
     * Alt-chain Bluetooth connect request; a grant re-enters checkNextPermissionRequest.
     */
    private void requestBluetoothConnectAlt() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, bluetoothConnectRequestCodeAlt);
    }

    /**
     * Clears every asked and checked flag so the next pass of any chain re-examines all items from
     * the first.
     */
    private void resetPermissionFlags() {
        storagePermissionAsked = false;
        locationPermissionAsked = false;
        backgroundLocationAsked = false;
        bluetoothScanAsked = false;
        bluetoothConnectAsked = false;
        locationServiceChecked = false;
        bluetoothAdapterChecked = false;
    }

    /**
     * Third-chain Bluetooth connect request; a grant re-enters checkNextPermissionThird.
     */
    private void requestBluetoothConnectThird() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, bluetoothConnectRequestCodeThird);
    }

    /**
     * Puts the tile at position into its empty state: a fixed text is shown and every reading,
     * icon and line is hidden.
     */
    private void resetSensorViews(int position) {
        Log.e("SensorActivity", "resetSensorViews: " + position);
        String pos = Sensor.getTirePositionLabel(position).toLowerCase();
        // Ids are the prefix plus the lower-cased label of the raw position; the layout must hold
        // all ten views for that label, since none of the lookups is checked for null.
        RelativeLayout sensorLayout = (RelativeLayout) findViewById(FoboApplication.getResourceId("rl_sensor_" + pos, "id"));
        TextView notInstalledTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_notInstalled_" + pos, "id"));
        TextView recPressureTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_recPressure_" + pos, "id"));
        TextView refPressureTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_refPressure_" + pos, "id"));
        TextView pressureTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_pressure_" + pos, "id"));
        TextView tempTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_temp_" + pos, "id"));
        TextView tempUnitTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_tempUnit_" + pos, "id"));
        TextView lastSeenTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_lastSeen_" + pos, "id"));
        ImageView batteryImageView = (ImageView) findViewById(FoboApplication.getResourceId("iv_battery_" + pos, "id"));
        ImageView alertImageView = (ImageView) findViewById(FoboApplication.getResourceId("iv_alert_" + pos, "id"));
        notInstalledTextView.setText(FoboApplication.instance.getString(2131886757));
        notInstalledTextView.setVisibility(View.VISIBLE);
        pressureTextView.setVisibility(View.INVISIBLE);
        recPressureTextView.setVisibility(View.INVISIBLE);
        refPressureTextView.setVisibility(View.INVISIBLE);
        tempTextView.setVisibility(View.INVISIBLE);
        tempUnitTextView.setVisibility(View.INVISIBLE);
        lastSeenTextView.setVisibility(View.INVISIBLE);
        batteryImageView.setVisibility(View.INVISIBLE);
        alertImageView.setVisibility(View.INVISIBLE);
        // Background from a theme attribute, with the given default colour when the attribute is
        // missing.
        sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968867, -16777216));
    }

    /**
     * Primary-chain Bluetooth scan request; a grant re-enters checkNextPermission.
     */
    private void requestBluetoothScan() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN"}, bluetoothScanRequestCode);
    }

    /**
     * Resets every tile used by a bike type, matching the positions applyBikeTypeLayout resets for
     * that type; refreshSensorMap calls it before redrawing.
     */
    private void resetBikeUi(int bikeType) {
        Log.e("SensorActivity", "resetBikeUi: " + bikeName + ", bikeType = " + bikeType);
        switch (bikeType) {
            case 3:
            case 5:
                resetSensorViews(1);
                resetSensorViews(2);
                resetSensorViews(3);
                return;
            case 4:
                resetSensorViews(1);
                resetSensorViews(3);
                resetSensorViews(4);
                return;
            case 6:
                resetSensorViews(2);
                resetSensorViews(3);
                resetSensorViews(4);
                return;
            case 7:
            case 9:
            case 10:
                resetSensorViews(1);
                resetSensorViews(2);
                resetSensorViews(3);
                resetSensorViews(4);
                return;
            case 8:
                resetSensorViews(2);
                resetSensorViews(3);
                return;
            // Type 11 breaks out to the single reset of position 3 after the switch.
            case 11:
                break;
            default:
                // The inner switch handles 17, 18, 19 and every remaining type, including 1, 2 and
                // 12 to 16, which reset positions 3 and 4.
                switch (bikeType) {
                    case 17:
                        resetSensorViews(1);
                        resetSensorViews(3);
                        resetSensorViews(4);
                        return;
                    case 18:
                        resetSensorViews(1);
                        resetSensorViews(2);
                        resetSensorViews(3);
                        return;
                    case 19:
                        resetSensorViews(3);
                        return;
                    default:
                        resetSensorViews(3);
                        resetSensorViews(4);
                        return;
                }
        }
        resetSensorViews(3);
    }

    /**
     * Alt-chain Bluetooth scan request; a grant re-enters checkNextPermissionRequest.
     */
    private void requestBluetoothScanAlt() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN"}, bluetoothScanRequestCodeAlt);
    }

    /**
     * Posts syncTask to run at once, creating it if stopSyncTask cleared it. Each run reschedules
     * itself, so posting while the task is already queued starts a second repeating chain.
     */
    final void postSyncTask() {
        if (syncTask == null) {
            syncTask = new SyncTimeTask();
        }
        if (syncTask != null) {
            handler3.post(syncTask);
        }
    }

    /**
     * Bluetooth prompt after the location screen under locationCheckRequestCode; its result only
     * warns by toast if Bluetooth is still off.
     */
    private void requestBluetoothCheck() {
        startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), bluetoothCheckRequestCode);
    }

    /**
     * Third-chain Bluetooth scan request; a grant re-enters checkNextPermissionThird.
     */
    private void requestBluetoothScanThird() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN"}, bluetoothScanRequestCodeThird);
    }

    /**
     * Shows a loading dialog and asks DocumentHelper to move the sensor at position to
     * newPosition; RotateSensorCallback reports the outcome.
     */
    final void sendRotateCommand(int position, int newPosition) {
        DialogHelper.showLoadingDialog(this, getString(2131887016), getString(2131886961));
        // A shallow copy, so a refreshSensorMap that clears sensorMap meanwhile does not change
        // this lookup.
        HashMap sensors = new HashMap<>(sensorMap);
        if (sensors.get(position) != null) {
            Sensor sensor = (Sensor) sensors.get(position);
            if (sensor != null) {
                DocumentHelper.rotateSensor(sensor, position, newPosition, new RotateSensorCallback(this, position));
            }
        } else {
            // No sensor at position: hand over to rotateSensor, close the loading dialog and
            // resume the refresh loop and scanning.
            rotateSensor(true, position, getString(2131886955));
            DialogHelper.dismissLoadingDialog();
            postSyncTask();
            BluetoothHelper.startScanContinuous();
        }
    }

    /**
     * Primary-chain fine location request; a grant re-enters checkNextPermission.
     */
    private void requestFineLocation() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, fineLocationRequestCode);
    }

    /**
     * Entry to rotation. With confirm true a confirmation carrying message comes first and its
     * positive button opens the position picker; otherwise the picker opens at once. Cancel closes
     * any loading dialog and resumes refreshing and scanning. Nothing happens without a sensor at
     * position.
     */
    final void rotateSensor(boolean confirm, int position, String message) {
        if (sensorMap.get(position) != null) {
            if (confirm) {
                DialogHelper.showConfirmDialog(this, getString(2131886954), message, getString(2131886950), getString(2131886204),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NewSensorActivity.this.showRotatePositionDialog(position);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissLoadingDialog();
                        NewSensorActivity.this.postSyncTask();
                        BluetoothHelper.startScanContinuous();
                    }
                });
            } else {
                showRotatePositionDialog(position);
            }
        }
    }

    /**
     * Alt-chain fine location request; a grant re-enters checkNextPermissionRequest.
     */
    private void requestFineLocationAlt() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, fineLocationRequestCodeAlt);
    }

    /**
     * Stops the refresh loop and scanning, then offers every other labelled position as a target;
     * RotatePositionSelectedListener receives the choice.
     */
    private void showRotatePositionDialog(int position) {
        stopSyncTask();
        BluetoothHelper.stopScan2();
        ArrayList list = new ArrayList<>();
        String currentLabel = (String) positionLabels.get(position);
        // Example: labels on 1 to 4 with position 2 chosen give the labels of 1, 3 and 4, joined
        // with commas. Keys 0 to 4 are checked, so an entry at 0 would be offered too.
        for (int i = 0; i <= 4; i++) {
            if (positionLabels.get(i) != null && i != position) {
                list.add((String) positionLabels.get(Integer.valueOf(i)));
            }
        }
        DialogHelper.showRotateSensor(this, currentLabel, TextUtils.join(",", list), new RotatePositionSelectedListener(this, position));
    }

    /**
     * Third-chain fine location request; a grant re-enters checkNextPermissionThird.
     */
    private void requestFineLocationThird() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, fineLocationRequestCodeThird);
    }

    /**
     * Collapses the state at position for the action dialog: 4 when no sensor is mapped, 0 for
     * status 0 or 3, 1 for status 1 and 2 for any other status, so a status-3 sensor is offered
     * the same actions as a status-0 one.
     */
    private int getSensorStatusCode(int position) {
        if (sensorMap.get(position) == null) {
            return 4;
        }
        if (((Sensor) sensorMap.get(Integer.valueOf(position))).getStatus() == 0) {
            return 0;
        }
        if (((Sensor) sensorMap.get(Integer.valueOf(position))).getStatus() == 1) {
            return 1;
        }
        if (((Sensor) sensorMap.get(Integer.valueOf(position))).getStatus() == 3) {
            return 0;
        }
        return 2;
    }

    /**
     * One-shot background location request; a grant leads to checkMissingPermissions, a denial to
     * the denied dialog.
     */
    private void requestBackgroundLocationSecond() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, backgroundLocationRequestCodeSecond);
    }

    /**
     * Plain info dialog without a button listener.
     */
    final void showSensorNoticeDialog() {
        DialogHelper.showWarningInfo(this, getString(2131887317), getString(2131886968), null);
    }

    /**
     * One-shot Bluetooth connect request; a grant leads to checkMissingPermissions.
     */
    private void requestBluetoothConnectSecond() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, bluetoothConnectRequestCodeSecond);
    }

    /**
     * Shows the picture for bikeType: the saved file named by the "_BIKE_IMAGE" + bikeId
     * preference, plus ".png" in the app's external files folder, when it exists, and otherwise
     * the drawable named "bike_type_" + bikeType, e.g. "bike_type_7".
     */
    private void loadBikeImage(int bikeType) {
        String fileName = FoboApplication.instance.getStringPreference("_BIKE_IMAGE" + bikeId, "");
        File file;
        boolean hasImage;
        if (!fileName.equals("")) {
            file = new File(FoboApplication.instance.getExternalFilesDir(null), fileName + ".png");
            hasImage = file.exists();
        } else {
            file = null;
            hasImage = false;
        }
        // Types 1, 2, 11 and 19 use bikeImageViewAlt; all others use bikeImageView.
        if (bikeType != 1 && bikeType != 2 && bikeType != 11 && bikeType != 19) {
            if (hasImage) {
                // The stream closes automatically; a read error falls back to the type drawable.
                try (FileInputStream imageInput = new FileInputStream(file)) {
                    Bitmap bitmap = BitmapUtils.normalizeBitmap(BitmapFactory.decodeStream(imageInput));
                    bikeImageView.setImageBitmap(bitmap);
                } catch (IOException e) {
                    bikeImageView.setImageDrawable(FoboApplication.getDrawableByName("bike_type_" + bikeType));
                    e.printStackTrace();
                }
            } else {
                bikeImageView.setImageDrawable(FoboApplication.getDrawableByName("bike_type_" + bikeType));
            }
            // Only the shown slot keeps the long-click listener, so a long press always reaches
            // the visible picture.
            bikeImageView.setVisibility(View.VISIBLE);
            bikeImageViewAlt.setVisibility(View.INVISIBLE);
            bikeImageView.setOnLongClickListener(this);
            bikeImageViewAlt.setOnLongClickListener(null);
        } else {
            if (hasImage) {
                try (FileInputStream imageInput = new FileInputStream(file)) {
                    Bitmap bitmap = BitmapUtils.normalizeBitmap(BitmapFactory.decodeStream(imageInput));
                    bikeImageViewAlt.setImageBitmap(bitmap);
                } catch (IOException e) {
                    bikeImageViewAlt.setImageDrawable(FoboApplication.getDrawableByName("bike_type_" + bikeType));
                    e.printStackTrace();
                }
            } else {
                bikeImageViewAlt.setImageDrawable(FoboApplication.getDrawableByName("bike_type_" + bikeType));
            }
            bikeImageViewAlt.setVisibility(View.VISIBLE);
            bikeImageView.setVisibility(View.INVISIBLE);
            bikeImageViewAlt.setOnLongClickListener(this);
            bikeImageView.setOnLongClickListener(null);
        }
    }

    /**
     * One-shot Bluetooth scan request; a grant leads to checkMissingPermissions.
     */
    private void requestBluetoothScanSecond() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_SCAN"}, bluetoothScanRequestCodeSecond);
    }

    /**
     * Applies margins only when the view's layout params support them, then asks for a new layout;
     * other views are left as they are.
     */
    private void setViewMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * One-shot fine location request; a grant leads to checkMissingPermissions.
     */
    private void requestFineLocationSecond() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, fineLocationRequestCodeSecond);
    }

    /**
     * Opens the graph dialog for sensor, titled with its label for bikeTypeName; closing it
     * restarts continuous scanning.
     */
    private void showSensorGraph(Sensor sensor) {
        DialogHelper.showSensorGraph(this, String.format(getString(2131886998), Sensor.getLabelOld(bikeTypeName, sensor.getTirePosition(), true)),
                sensor.getBda(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.dismissSensorGraph();
                BluetoothHelper.startScanContinuous();
            }
        });
    }

    /**
     * Primary-chain storage request. A grant re-enters checkNextPermission; a denial shows the
     * denied dialog and leaves the chain flags as they are.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storageRequestCode);
    }

    /**
     * Fills or hides the recommended-pressure line of every status-1 tile according to
     * SHOW_PRESSURE_SETTING, which defaults to on. In MySpin mode it does nothing, since
     * readSensor fills that line itself.
     */
    private void showRecommendedPressure() {
        if (!isMySpinConnected()) {
            if (FoboApplication.instance.getBooleanPreference("SHOW_PRESSURE_SETTING", true)) {
                for (Map.Entry entry : (Set<Map.Entry>) sensorMap.entrySet()) {
                    Sensor value = (Sensor) entry.getValue();
                    if (value != null && value.getBda() != null && value.getStatus() == 1) {
                        // The view is found by the converted position, while the settings entry
                        // below is keyed by the label of the raw position and must hold a "rec"
                        // value.
                        int position = Bike.convertPositionByType(bike.getBikeType(),
                                value.getTirePosition(), false);
                        String tirePositionLabel = Sensor.getTirePositionLabel(position);
                        String label = Sensor.getLabel(bike.getBikeType(), position, false);
                        TextView recPressureTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_recPressure_"
                                + tirePositionLabel.toLowerCase(), "id"));
                        // Text is the label, ":", the formatted "rec" value, a space and
                        // pressureUnit.
                        recPressureTextView.setText(label + ":" + UnitHelper.formatPressureInputString(String.valueOf(((Map) bike.getPressureSettings()
                                .get(Sensor.getTirePositionLabel(value.getTirePosition()))).get("rec"))) + " " + pressureUnit);
                        recPressureTextView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // With the setting off only the visibility changes; the stored text stays.
                for (Map.Entry entry : (Set<Map.Entry>) sensorMap.entrySet()) {
                    Sensor value = (Sensor) entry.getValue();
                    if (value != null && value.getBda() != null && value.getStatus() == 1) {
                        ((TextView) findViewById(FoboApplication.getResourceId("tv_recPressure_"
                                + Sensor.getTirePositionLabel(Bike.convertPositionByType(bike.getBikeType(),
                                value.getTirePosition(), false)).toLowerCase(), "id"))).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Alt-chain storage request; a grant re-enters checkNextPermissionRequest, a denial clears the
     * flags and shows the denied dialog.
     */
    private void requestStoragePermissionAlt() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storageRequestCodeAlt);
    }

    /**
     * Shows or hides the reference-pressure line of every status-1 tile according to
     * REFERENCE_PRESSURE, default on; readSensor writes the value itself. Nothing changes in
     * MySpin mode.
     */
    private void showReferencePressure() {
        if (!isMySpinConnected()) {
            if (FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE", true)) {
                for (Map.Entry entry : (Set<Map.Entry>) sensorMap.entrySet()) {
                    Sensor value = (Sensor) entry.getValue();
                    if (value != null && value.getBda() != null && value.getStatus() == 1) {
                        ((TextView) findViewById(FoboApplication.getResourceId("tv_refPressure_"
                                + Sensor.getTirePositionLabel(Bike.convertPositionByType(bike.getBikeType(),
                                value.getTirePosition(), false)).toLowerCase(), "id"))).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                for (Map.Entry entry : (Set<Map.Entry>) sensorMap.entrySet()) {
                    Sensor value = (Sensor) entry.getValue();
                    if (value != null && value.getBda() != null && value.getStatus() == 1) {
                        ((TextView) findViewById(FoboApplication.getResourceId("tv_refPressure_"
                                + Sensor.getTirePositionLabel(Bike.convertPositionByType(bike.getBikeType(),
                                value.getTirePosition(), false)).toLowerCase(), "id"))).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Third-chain storage request; a grant re-enters checkNextPermissionThird, a denial clears the
     * flags and shows the denied dialog.
     */
    private void requestStoragePermissionThird() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storageRequestCodeThird);
    }

    /**
     * Lets the user pick camera or gallery; each choice opens ImagePickerActivity, whose result
     * returns under request code 4.
     */
    private void pickBikeImage() {
        ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.ImagePickerCallback() {
            @Override
            public void onCameraSelected() {
                NewSensorActivity.this.openCameraPicker();
            }

            @Override
            public void onGallerySelected() {
                NewSensorActivity.this.openGalleryPicker();
            }
        });
    }

    /**
     * Explains missing camera or storage access and offers this app's system details page. The
     * message starts as the camera text when the camera is missing, otherwise empty, and is
     * replaced by the storage text when storage is missing and isUpToAndroid10 or
     * isAndroid13OrLater holds.
     */
    private void showDeviceNameDialog() {
        String message = !ConnectivityHelper.hasCameraPermission(this) ? FoboApplication.instance.getString(2131886202) : "";
        if (!ConnectivityHelper.hasStoragePermission(this)) {
            if (isUpToAndroid10()) {
                message = FoboApplication.instance.getString(2131886203);
            } else if (isAndroid13OrLater()) {
                message = FoboApplication.instance.getString(2131886203);
            }
        }
        DialogHelper.showConfirmDialog(this, getString(2131886315), message, FoboApplication.instance.getString(2131886463),
                FoboApplication.instance.getString(2131886204), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", NewSensorActivity.this.getPackageName(), null));
                NewSensorActivity.this.startActivity(intent);
            }
        }, null);
    }

    /**
     * One-shot prompt from checkRequiredPermissions; it has only a confirm action, and cancel just
     * closes it.
     */
    private void showBackgroundLocationDialogSecond() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131887070), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBackgroundLocationSecond();
                    }
                });
            }
        }, null);
    }

    /**
     * Request code 44 marks the image-picking path; onRequestPermissionsResult re-runs
     * requestCameraPermissions when the first result is a grant.
     */
    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, 44);
    }

    /**
     * Maps a bike type to the picture type passed to loadBikeImage.
     */
    private void resetBikeImage(int bikeType) {
        Log.e("SensorActivity", "resetBikeImage: " + bikeName + ", bikeType = " + bikeType);
        switch (bikeType) {
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Type 2 keeps its own picture; 1 and 12 to 16 show the type-1 picture.
                if (bikeType == 2) {
                    loadBikeImage(2);
                    break;
                }
                loadBikeImage(1);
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
                loadBikeImage(bikeType);
                break;
            // Type 17 shows the type-4 picture, matching the layout it shares with type 4.
            case 17:
                loadBikeImage(4);
                break;
            default:
                loadBikeImage(1);
                break;
        }
    }

    /**
     * Stops a playing announcement and hands back both the Android and the MySpin focus; the
     * player itself is kept.
     */
    private void stopAnnouncement() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            audioManager.abandonAudioFocus(audioFocusListener);
            audioFocusHelper.release2(audioType);
        }
    }

    /**
     * Primary-chain prompt for background location; cancel marks it as asked and continues
     * checkNextPermission.
     */
    private void showBackgroundLocationDialog() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131887070), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBackgroundLocation();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.backgroundLocationAsked = true;
                        NewSensorActivity.this.checkNextPermission();
                    }
                });
            }
        });
    }

    /**
     * One-shot prompt for Bluetooth connect, used by checkRequiredPermissions; confirm only.
     */
    private void showBluetoothConnectDialogSecond() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886179), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothConnectSecond();
                    }
                });
            }
        }, null);
    }

    /**
     * Removes any queued run and drops the instance, so the next postSyncTask or onResume builds a
     * new one; nothing happens when syncTask is already null.
     */
    final void stopSyncTask() {
        if (syncTask != null) {
            handler3.removeCallbacks(syncTask);
            syncTask = null;
        }
    }

    /**
     * Alt-chain prompt for background location; cancel marks it as asked and continues
     * checkNextPermissionRequest.
     */
    private void showBackgroundLocationDialogAlt() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131887070), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBackgroundLocationAlt();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.backgroundLocationAsked = true;
                        NewSensorActivity.this.checkNextPermissionRequest();
                    }
                });
            }
        });
    }

    /**
     * One-shot prompt to enable Bluetooth, used by checkRequiredPermissions and
     * checkMissingPermissions.
     */
    private void showBluetoothEnableDialogSecond() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886180), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothEnableSecond();
                    }
                });
            }
        }, null);
    }

    /**
     * Reaches the sensor at position over Bluetooth: the refresh loop and scanning are paused and
     * a connecting dialog is shown. A sensor must be mapped at position, since getSecretKey is
     * called on it unchecked.
     */
    final void connectSensor(int position) {
        Sensor sensor = (Sensor) sensorMap.get(position);
        String secretKey = sensor.getSecretKey();
        stopSyncTask();
        BluetoothHelper.stopScan2();
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showLoadingDialog(this, getString(2131887176), getString(2131886972));
        // ConnectSensorTask runs 100 ms later on a new Handler bound to the calling thread's
        // looper.
        new Handler().postDelayed(new ConnectSensorTask(this, position, sensor, secretKey), 100L);
    }

    /**
     * Third-chain prompt for background location; cancel marks it as asked and continues
     * checkNextPermissionThird.
     */
    private void showBackgroundLocationDialogThird() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131887070), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBackgroundLocationThird();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.backgroundLocationAsked = true;
                        NewSensorActivity.this.checkNextPermissionThird();
                    }
                });
            }
        });
    }

    /**
     * One-shot prompt for Bluetooth scan, used by checkRequiredPermissions; confirm only.
     */
    private void showBluetoothScanDialogSecond() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886182), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothScanSecond();
                    }
                });
            }
        }, null);
    }

    /**
     * Confirmation reached from the sync action, built like showReleaseDialog: with isProtected
     * true, status picks title and message; with false, fixed texts and button labels are used.
     * Confirm goes to FirmwareCheckClickListener; cancel resumes refreshing and scanning. Nothing
     * is shown without a mapped sensor.
     */
    final void showSensorActionDialog(boolean isProtected, int position, String status, String bda) {
        if (sensorMap.get(position) != null) {
            Sensor sensor = (Sensor) sensorMap.get(position);
            String posLabel = getSensorLabel(position);
            String title = status;
            String message;
            String positiveLabel;
            String negativeLabel;
            if (isProtected) {
                if (status.equals(getString(2131886759))) {
                    title = getString(2131886993);
                    message = getString(2131886888);
                    positiveLabel = getString(2131886950);
                    negativeLabel = getString(2131886204);
                } else if (status.equals(getString(2131886755))) {
                    title = FoboApplication.instance.getString(2131887323);
                    message = getString(2131886888);
                    positiveLabel = getString(2131886950);
                    negativeLabel = getString(2131886204);
                } else if (status.equals(getString(2131886178))) {
                    message = getString(2131886888);
                    positiveLabel = getString(2131886950);
                    negativeLabel = getString(2131886204);
                } else if (status.equals(getString(2131886987))) {
                    title = getString(2131887013);
                    message = String.format(getString(2131887009), bda, "Others");
                    positiveLabel = getString(2131886950);
                    negativeLabel = getString(2131886204);
                } else if (status.equals(getString(2131886794))) {
                    Sensor otherSensor = Sensor.getInstance(bda);
                    if (otherSensor != null && otherSensor.getBikeId() != null) {
                        Bike otherBike = Bike.getInstance(otherSensor.getBikeId());
                        if (otherBike != null) {
                            title = FoboApplication.instance.getString(2131887010);
                            message = String.format(getString(2131887011), bda,
                                    Sensor.getLabelOld(Bike.convertTypeIntToString(otherBike.getBikeType()),
                                    otherSensor.getTirePosition(), false), otherBike.getName());
                            positiveLabel = getString(2131886950);
                            negativeLabel = getString(2131886204);
                        } else {
                            title = FoboApplication.instance.getString(2131887010);
                            message = getString(2131886888);
                            positiveLabel = getString(2131886950);
                            negativeLabel = getString(2131886204);
                        }
                    } else {
                        title = FoboApplication.instance.getString(2131887010);
                        message = getString(2131886888);
                        positiveLabel = getString(2131886950);
                        negativeLabel = getString(2131886204);
                    }
                } else {
                    message = getString(2131886888);
                    positiveLabel = getString(2131886950);
                    negativeLabel = getString(2131886204);
                }
            } else {
                // Unprotected: title, message and both button labels differ from the protected
                // case.
                title = getString(2131887175);
                message = getString(2131887173);
                positiveLabel = getString(2131886854);
                negativeLabel = getString(2131886540);
            }
            // Title is formatted with posLabel and message with the raw position label.
            DialogHelper.showConfirmDialog(this, String.format(title, posLabel), String.format(message, positionLabels.get(Integer.valueOf(position))), positiveLabel, negativeLabel,
                    new FirmwareCheckClickListener(this, sensor, position), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogHelper.dismissLoadingDialog();
                    NewSensorActivity.this.postSyncTask();
                    BluetoothHelper.startScanContinuous();
                }
            });
        }
    }

    /**
     * Primary-chain prompt for Bluetooth connect; cancel marks it as asked and continues
     * checkNextPermission.
     */
    private void showBluetoothConnectDialog() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886179), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothConnect();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.bluetoothConnectAsked = true;
                        NewSensorActivity.this.checkNextPermission();
                    }
                });
            }
        });
    }

    /**
     * Skipped while installation is pending. Collects display names of missing groups:
     * notifications, storage when isUpToAndroid10 holds, location when fine or background is
     * missing, and Bluetooth when scan or connect is missing. If any are missing, one denied
     * dialog lists them; otherwise it asks for the location service, then for Bluetooth, showing
     * at most one dialog.
     */
    private void checkMissingPermissions() {
        if (!needsSensorInstall) {
            List<String> permissions = new ArrayList<>();
            if (!isNotificationGranted()) {
                permissions.add(getString(2131886827));
            }
            if (!ConnectivityHelper.hasStoragePermission(this) && isUpToAndroid10()) {
                permissions.add(getString(2131886833));
            }
            if (!ConnectivityHelper.hasFineLocationPermission(this) || !ConnectivityHelper.hasBackgroundLocationPermission(this)) {
                permissions.add(getString(2131886820));
            }
            if (!ConnectivityHelper.hasBluetoothScanPermission(this) || !ConnectivityHelper.hasBluetoothConnectPermission(this)) {
                permissions.add(getString(2131886812));
            }
            if (permissions.size() > 0) {
                // Example: names A, B and C become "A", "B" and "C", each in double quotes, with a
                // comma before every later name except the last, which follows " and ".
                String permissionString = "\"" + permissions.get(0) + "\"";
                if (permissions.size() > 1) {
                    for (int i = 1; i < permissions.size(); i++) {
                        if (i == permissions.size() - 1) {
                            permissionString = permissionString + " and \"" + permissions.get(i) + "\"";
                        } else {
                            permissionString = permissionString + ", \"" + permissions.get(i) + "\"";
                        }
                    }
                }
                showPermissionDeniedDialog(String.format(FoboApplication.instance.getString(2131886817), permissionString));
            } else if (!LocationHelper.isLocationAvailable(this)) {
                // Reached only when every listed permission is present.
                showLocationServiceDialogSecond();
            } else if (!BluetoothHelper.isBluetoothEnabled()) {
                showBluetoothEnableDialogSecond();
            }
        }
    }

    /**
     * Only a sensor whose type is exactly "midget" opens OadActivity with bikeId and its bda.
     * Other known types get one toast, and a missing type (null, empty, "NULL" or "null") another.
     * Nothing happens without a mapped sensor.
     */
    private void startSensorFirmwareUpgrade(int position) {
        if (sensorMap.get(position) != null) {
            Sensor sensor = (Sensor) sensorMap.get(position);
            if (sensor.getType() != null && !sensor.getType().equals("") && !sensor.getType().equals("NULL")
                    && !sensor.getType().equals("null")) {
                if (sensor.getType().equals("midget")) {
                    String bda = sensor.getBda();
                    Intent intent = new Intent(this, OadActivity.class);
                    intent.putExtra("bikeId", bikeId);
                    intent.putExtra("bda", bda);
                    startActivity(intent);
                } else {
                    ToastHelper.showToast(this, getString(2131886783), false);
                }
            } else {
                ToastHelper.showToast(this, getString(2131886967), false);
            }
        }
    }

    /**
     * Alt-chain prompt for Bluetooth connect; cancel marks it as asked and continues
     * checkNextPermissionRequest.
     */
    private void showBluetoothConnectDialogAlt() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886179), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothConnectAlt();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.bluetoothConnectAsked = true;
                        NewSensorActivity.this.checkNextPermissionRequest();
                    }
                });
            }
        });
    }

    /**
     * One-shot prompt for fine location, used by checkRequiredPermissions; confirm only.
     */
    private void showLocationPermissionDialogSecond() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886554), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestFineLocationSecond();
                    }
                });
            }
        }, null);
    }

    /**
     * Checks the server version first; only a valid version goes on to request camera and storage
     * access through Dexter, otherwise a warning appears on whichever activity is current. The
     * work runs on the UI thread through runOnUiThread.
     */
    private void pickBikeImageFromCamera() {
        VolleyRequestHelper.checkServerVersion(this, new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(boolean isValidVersion) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isValidVersion) {
                            String[] permissions;
                            // The storage permission depends on the platform version: write access
                            // when isUpToAndroid10 holds, media-images read access when
                            // isAndroid13OrLater holds, and camera alone in between.
                            if (isUpToAndroid10()) {
                                permissions = new String[]{"android.permission.CAMERA",
                                        "android.permission.WRITE_EXTERNAL_STORAGE"};
                            } else if (isAndroid13OrLater()) {
                                permissions = new String[]{"android.permission.CAMERA", "android.permission.READ_MEDIA_IMAGES"};
                            } else {
                                permissions = new String[]{"android.permission.CAMERA"};
                            }
                            String[] permissionsCopy = permissions;
                            // Dexter requests the whole set at once; a rationale request is always
                            // allowed to continue.
                            Dexter.withActivity(NewSensorActivity.this).withPermissions(permissions)
                                    .withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionRationaleShouldBeShown(List list, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }

                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    // All granted: open the camera or gallery chooser.
                                    if (report.areAllPermissionsGranted()) {
                                        NewSensorActivity.this.pickBikeImage();
                                    }
                                    // Any permanent denial falls back to a direct request under
                                    // code 44, whose result leads to requestCameraPermissions or
                                    // showDeviceNameDialog.
                                    if (report.isAnyPermissionPermanentlyDenied()) {
                                        NewSensorActivity.this.requestPermissions(permissionsCopy);
                                    }
                                }
                            }).check();
                        } else {
                            // Warning without a button listener.
                            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), NewSensorActivity.this.getString(2131886315),
                                    NewSensorActivity.this.getString(2131886385), null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Third-chain prompt for Bluetooth connect; cancel marks it as asked and continues
     * checkNextPermissionThird.
     */
    private void showBluetoothConnectDialogThird() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886182), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothConnectThird();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.bluetoothConnectAsked = true;
                        NewSensorActivity.this.checkNextPermissionThird();
                    }
                });
            }
        });
    }

    // Installs the sensors of a new bike one position after another
    final void continueSensorSetup() {
        // For type 10 the walk steps over position 2, whose label is the skipped one, and offers
        // install dialogs at positions 1, 3 and 4 when it reaches them.
        int position = pendingPosition;
        // 0 means no walk is active, so a stray call does nothing.
        if (position != 0) {
            if (position < 5) {
                // Positions carrying this one label are stepped over by recursion; an unlabelled
                // position goes to showInstallDialog, which steps over it too.
                if (positionLabels.get(position) != null && ((String) positionLabels.get(pendingPosition)).equals(getString(2131886135))) {
                    pendingPosition++;
                    continueSensorSetup();
                } else {
                    retryNeeded = true;
                    sensorFlowActive = true;
                    showInstallDialog(false, true, false, pendingPosition, "", "");
                }
            } else {
                // Past position 4: the walk ends and scanning restarts either way. When
                // processedCount matches expectedCount the flow flag and count are cleared, and a
                // bike that still has no sensors closes the screen.
                pendingPosition = 0;
                if (processedCount == expectedCount) {
                    sensorFlowActive = false;
                    processedCount = 0;
                    BluetoothHelper.startScanContinuous();
                    if (bike.getSensors().size() == 0) {
                        finish();
                    }
                } else {
                    BluetoothHelper.startScanContinuous();
                }
            }
        }
    }

    /**
     * Primary-chain prompt for storage. Unlike its twins it runs its work directly instead of
     * through runOnUiThread; cancel marks storage as asked and continues checkNextPermission.
     */
    private void showStoragePermissionDialog() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131887142), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogHelper.dismissWarningInfo();
                NewSensorActivity.this.requestStoragePermission();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.storagePermissionAsked = true;
                NewSensorActivity.this.checkNextPermission();
            }
        });
    }

    /**
     * Primary-chain prompt to enable Bluetooth; cancel marks the adapter as checked and continues
     * checkNextPermission.
     */
    private void showBluetoothEnableDialog() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886180), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothEnable();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.bluetoothAdapterChecked = true;
                        NewSensorActivity.this.checkNextPermission();
                    }
                });
            }
        });
    }

    /**
     * One-shot prompt to turn on the location service, used by checkRequiredPermissions and
     * checkMissingPermissions.
     */
    private void showLocationServiceDialogSecond() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886553), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.openLocationSettingsSecond();
                    }
                });
            }
        }, null);
    }

    /**
     * Alt-chain prompt for storage; cancel marks it as asked and continues
     * checkNextPermissionRequest.
     */
    private void showStoragePermissionDialogAlt() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131887142), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestStoragePermissionAlt();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.storagePermissionAsked = true;
                        NewSensorActivity.this.checkNextPermissionRequest();
                    }
                });
            }
        });
    }

    /**
     * Alt-chain prompt to enable Bluetooth; cancel marks the adapter as checked and continues
     * checkNextPermissionRequest.
     */
    private void showBluetoothEnableDialogAlt() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886180), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothEnableAlt();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.bluetoothAdapterChecked = true;
                        NewSensorActivity.this.checkNextPermissionRequest();
                    }
                });
            }
        });
    }

    /**
     * Builds the whole screen; called from onCreate and again from onConfigurationChanged, so
     * every step here runs again on each rebuild.
     */
    private void initializeLayout() {
        // Runs on every call, before the MySpin checks below.
        MySpinServerSDK.sharedInstance().registerApplication(getApplication());
        audioManager = (AudioManager) getSystemService("audio");
        audioFocusHelper = new AudioFocusHelper();
        // The focus helper is started only in MySpin mode; otherwise orientation is left to the
        // system.
        if (isMySpinConnected()) {
            mySpinActive = true;
            audioFocusHelper.start(MySpinServerSDK.sharedInstance(), announcementCallback);
        } else {
            mySpinActive = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // setContentView replaces the view tree, so every view field is rebound below; listeners
        // and pictures on the old views are lost, which is why refreshBike and the pressure lines
        // run again at the end.
        setContentView(2131492903);
        // Without extras bikeId keeps its current value.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e("SensorActivity", "bundle is null");
        } else {
            bikeId = extras.getString("bikeId");
        }
        Log.d("SensorActivity", "bikeId used = " + bikeId);
        View mainContent = findViewById(R.id.sensorActivityLayout);
        TypedValue typedValue = new TypedValue();
        // Root background from a theme attribute, applied as the resolved raw value.
        getTheme().resolveAttribute(2130968834, typedValue, true);
        mainContent.setBackgroundColor(typedValue.data);
        // Status-bar content uses the light variant, suited to a dark background.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
        // Lets the root pad itself for the system bars on every inset pass.
        ViewCompat.setOnApplyWindowInsetsListener(mainContent, (v, insets) -> applySystemBarPadding(v, insets));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.tv_title);
        backButton = (ImageButton) toolbar.findViewById(R.id.btn_back);
        settingsButton = (ImageButton) toolbar.findViewById(R.id.btn_set);
        backButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
        frontRightLayout = (RelativeLayout) findViewById(R.id.sensorTopRImageLayout);
        rearRightLayout = (RelativeLayout) findViewById(R.id.sensorBottomRImageLayout);
        rearLeftLayout = (RelativeLayout) findViewById(R.id.sensorBottomLImageLayout);
        frontLeftLayout = (RelativeLayout) findViewById(R.id.sensorTopLImageLayout);
        extraLayout1 = (RelativeLayout) findViewById(R.id.extra_1);
        extraLayout2 = (RelativeLayout) findViewById(R.id.extra_2);
        extraLayout3 = (RelativeLayout) findViewById(R.id.extra_3);
        extraLayout4 = (RelativeLayout) findViewById(R.id.extra_4);
        bikeImageView = (ImageView) findViewById(R.id.bikeImageView);
        bikeImageViewAlt = (ImageView) findViewById(R.id.bikeImageViewAlt);
        helpButton = (ImageButton) findViewById(R.id.btn_help);
        infoButton = (ImageButton) findViewById(R.id.btn_info);
        themeIconView = (ImageView) findViewById(R.id.iv_themeIcon);
        // With NEW_DARK_MODE off the icon follows THEME_COLOUR_ID; values other than 0, 1 and 2
        // leave it unchanged.
        if (!FoboApplication.instance.getBooleanPreference("NEW_DARK_MODE", false)) {
            int selectedId = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
            switch (selectedId) {
                case 0:
                    themeIconView.setImageResource(2131231135);
                    break;
                case 1:
                    themeIconView.setImageResource(2131231136);
                    break;
                case 2:
                    themeIconView.setImageResource(2131231137);
                    break;
            }
        }
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigation.setItemIconTintList(null);
        // Home finishes this screen, profile and support open their screens with fromMain false,
        // and any other item is not handled.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId != R.id.action_home) {
                    if (itemId != R.id.action_profile) {
                        if (itemId != R.id.action_support) {
                            return false;
                        }
                        Intent supportIntent = new Intent(NewSensorActivity.this, SupportActivity.class);
                        supportIntent.putExtra("fromMain", false);
                        NewSensorActivity.this.startActivity(supportIntent);
                        return true;
                    }
                    Intent profileIntent = new Intent(NewSensorActivity.this, ProfileActivity.class);
                    profileIntent.putExtra("fromMain", false);
                    NewSensorActivity.this.startActivity(profileIntent);
                    return true;
                }
                NewSensorActivity.this.finish();
                return true;
            }
        });
        // MySpin mode hides the help, info, theme, settings and navigation views and attaches no
        // touch listeners; needsLayoutRefresh makes onResume refresh the bike.
        if (isMySpinConnected()) {
            mySpinActive = true;
            helpButton.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.INVISIBLE);
            themeIconView.setVisibility(View.GONE);
            bottomNavigation.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);
            setViewMargins(contentLayout, 0, 0, 0, 0);
            needsLayoutRefresh = true;
        } else {
            // Phone mode: show the controls and wire the picture slots, tiles and buttons to this
            // activity.
            mySpinActive = false;
            themeIconView.setVisibility(View.VISIBLE);
            bottomNavigation.setVisibility(View.VISIBLE);
            helpButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            bikeImageView.setOnLongClickListener(this);
            bikeImageViewAlt.setOnLongClickListener(this);
            frontRightLayout.setOnClickListener(this);
            rearRightLayout.setOnClickListener(this);
            rearLeftLayout.setOnClickListener(this);
            frontLeftLayout.setOnClickListener(this);
            frontRightLayout.setOnLongClickListener(this);
            rearRightLayout.setOnLongClickListener(this);
            rearLeftLayout.setOnLongClickListener(this);
            frontLeftLayout.setOnLongClickListener(this);
            helpButton.setOnClickListener(this);
            infoButton.setOnClickListener(this);
        }
        // Scanning starts before refreshBike, whose setup dialogs may stop and restart it.
        BluetoothHelper.startScanContinuous();
        refreshBike();
        showRecommendedPressure();
        showReferencePressure();
    }

    /**
     * Third-chain prompt for storage; cancel marks it as asked and continues
     * checkNextPermissionThird.
     */
    private void showStoragePermissionDialogThird() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131887142), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestStoragePermissionThird();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.storagePermissionAsked = true;
                        NewSensorActivity.this.checkNextPermissionThird();
                    }
                });
            }
        });
    }

    /**
     * Third-chain prompt to enable Bluetooth; cancel marks the adapter as checked and continues
     * checkNextPermissionThird.
     */
    private void showBluetoothEnableDialogThird() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886180), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothEnableThird();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.bluetoothAdapterChecked = true;
                        NewSensorActivity.this.checkNextPermissionThird();
                    }
                });
            }
        });
    }

    /**
     * Starts an install or delete run for position once hasAllRequirements passes: a loading
     * dialog titled for delete or install, then SensorInstallTask 100 ms later. Otherwise the
     * primary chain starts instead, and the action is not retried from here.
     */
    final void startSensorAction(boolean isUpgradeSensor, boolean isDeleteSensor, int position, String secret) {
        if (hasAllRequirements()) {
            String barTitle = isDeleteSensor ? getString(2131887015) : getString(2131886532);
            DialogHelper.dismissLoadingDialog();
            DialogHelper.showLoadingDialog(this, barTitle, getString(2131886972));
            new Handler().postDelayed(new SensorInstallTask(this, position, isDeleteSensor, isUpgradeSensor), 100L);
        } else {
            checkNextPermission();
        }
    }

    /**
     * Primary-chain prompt for Bluetooth scan; cancel marks it as asked and continues
     * checkNextPermission.
     */
    private void showBluetoothScanDialog() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886182), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothScan();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.bluetoothScanAsked = true;
                        NewSensorActivity.this.checkNextPermission();
                    }
                });
            }
        });
    }

    /**
     * Confirmation before installing, replacing or deleting at position. A position without a
     * label steps the install walk on instead. Confirm goes to ConfirmInstallClickListener with
     * posLabel, cancel to InstallResultClickListener.
     */
    final void showInstallDialog(boolean isProtected, boolean isUpgradeSensor, boolean isDeleteSensor, int position, String status, String bda) {
        String title = status;
        if (positionLabels.get(position) != null) {
            String posLabel = getSensorLabel(position);
            // The refresh loop and scanning stop while this dialog is open.
            stopSyncTask();
            BluetoothHelper.stopScan2();
            String message;
            String negativeLabel;
            String positiveLabel;
            // Protected: status picks the message, with separate delete and install texts in the
            // generic cases; the buttons are fixed.
            if (isProtected) {
                if (status.equals(getString(2131886759))) {
                    title = getString(2131886993);
                    message = isDeleteSensor ? getString(2131886887) : getString(2131886901);
                } else if (status.equals(getString(2131886755))) {
                    title = FoboApplication.instance.getString(2131887323);
                    message = isDeleteSensor ? getString(2131886887) : getString(2131886901);
                } else if (status.equals(getString(2131886178))) {
                    message = isDeleteSensor ? getString(2131886887) : getString(2131886901);
                } else if (status.equals(getString(2131886987))) {
                    title = getString(2131887013);
                    message = String.format(getString(2131887009), bda, "Others");
                } else if (status.equals(getString(2131886794))) {
                    Sensor otherSensor = Sensor.getInstance(bda);
                    if (otherSensor != null && otherSensor.getBikeId() != null) {
                        Bike otherBike = Bike.getInstance(otherSensor.getBikeId());
                        if (otherBike != null) {
                            title = FoboApplication.instance.getString(2131887010);
                            message = String.format(getString(2131887011), bda,
                                    Sensor.getLabelOld(Bike.convertTypeIntToString(otherBike.getBikeType()),
                                    otherSensor.getTirePosition(), false), otherBike.getName());
                        } else {
                            title = FoboApplication.instance.getString(2131887010);
                            message = isDeleteSensor ? getString(2131886887) : getString(2131886901);
                        }
                    } else {
                        title = FoboApplication.instance.getString(2131887010);
                        message = isDeleteSensor ? getString(2131886887) : getString(2131886901);
                    }
                } else if (status.equals(getString(2131887003))) {
                    // These statuses put bda or a fixed text into the message.
                    message = String.format(getString(2131887004), bda);
                } else if (status.equals(getString(2131886753))) {
                    message = getString(2131886754);
                } else if (status.equals(getString(2131886364))) {
                    // Title and message swap: status becomes the message, and a delete or install
                    // title replaces it.
                    String newTitle = isDeleteSensor ? getString(2131886926) : getString(2131886527);
                    message = title;
                    title = newTitle;
                } else {
                    message = isDeleteSensor ? getString(2131886887) : getString(2131886901);
                }
                positiveLabel = getString(2131886950);
                negativeLabel = getString(2131887121);
            } else if (isDeleteSensor) {
                // Unprotected delete and install each use fixed texts and the same confirm label;
                // only their cancel labels differ.
                title = getString(2131886929);
                message = getString(2131886928);
                positiveLabel = getString(2131886854);
                negativeLabel = getString(2131886204);
            } else {
                title = getString(2131886530);
                message = getString(2131886529);
                positiveLabel = getString(2131886854);
                negativeLabel = getString(2131887121);
            }
            // Title is formatted with posLabel and message with the raw position label.
            DialogHelper.showConfirmDialog(this, String.format(title, posLabel), String.format(message, positionLabels.get(Integer.valueOf(position))), positiveLabel, negativeLabel,
                    new ConfirmInstallClickListener(this, isUpgradeSensor, isDeleteSensor, position, posLabel),
                    new InstallResultClickListener(this, isDeleteSensor, isUpgradeSensor));
        } else {
            // Unlabelled position: move the walk on.
            pendingPosition++;
            continueSensorSetup();
        }
    }

    /**
     * Alt-chain prompt for Bluetooth scan; cancel marks it as asked and continues
     * checkNextPermissionRequest.
     */
    private void showBluetoothScanDialogAlt() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886182), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothScanAlt();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.bluetoothScanAsked = true;
                        NewSensorActivity.this.checkNextPermissionRequest();
                    }
                });
            }
        });
    }

    /**
     * Asks the SDK on every call; nothing is cached here.
     */
    private boolean isMySpinConnected() {
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Third-chain prompt for Bluetooth scan; cancel marks it as asked and continues
     * checkNextPermissionThird.
     */
    private void showBluetoothScanDialogThird() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886182), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.requestBluetoothScanThird();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.bluetoothScanAsked = true;
                        NewSensorActivity.this.checkNextPermissionThird();
                    }
                });
            }
        });
    }

    /**
     * True only when fine and background location, Bluetooth scan and connect are granted and
     * Bluetooth and the location service are on; storage is not part of it.
     */
    private boolean hasAllRequirements() {
        return ConnectivityHelper.hasFineLocationPermission(this) && ConnectivityHelper.hasBackgroundLocationPermission(this)
                && ConnectivityHelper.hasBluetoothScanPermission(this) && ConnectivityHelper.hasBluetoothConnectPermission(this)
                && BluetoothHelper.isBluetoothEnabled() && LocationHelper.isLocationAvailable(this);
    }

    /**
     * Goes straight to pickBikeImageFromCamera when camera and storage are both granted; otherwise
     * requests only what is missing, under code 44.
     */
    private void requestCameraPermissions() {
        List<String> permissionList = new ArrayList<>();
        // Example: both missing with isAndroid13OrLater true requests camera plus media-images
        // read; with neither version check true only camera is requested.
        if (ConnectivityHelper.hasCameraPermission(this) && ConnectivityHelper.hasStoragePermission(this)) {
            pickBikeImageFromCamera();
        } else {
            if (!ConnectivityHelper.hasCameraPermission(this)) {
                permissionList.add("android.permission.CAMERA");
            }
            if (!ConnectivityHelper.hasStoragePermission(this)) {
                if (isUpToAndroid10()) {
                    permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
                } else if (isAndroid13OrLater()) {
                    permissionList.add("android.permission.READ_MEDIA_IMAGES");
                }
            }
            // With storage alone missing and neither version check true, the list stays empty and
            // nothing is requested.
            if (!permissionList.isEmpty()) {
                String[] permissions = new String[permissionList.size()];
                permissionList.toArray(permissions);
                requestPermissions(permissions);
            }
        }
    }

    /**
     * Pads the root by the union of system bars and display cutout, then returns CONSUMED so the
     * children do not apply the same insets again.
     */
    private static WindowInsetsCompat applySystemBarPadding(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Primary chain. Each call shows at most one prompt: the first unasked missing permission in
     * the order storage, fine location, background location, Bluetooth scan, Bluetooth connect;
     * with none, the location service and then the Bluetooth adapter. Each prompt's buttons and
     * results call back here, so the chain advances one item per round.
     */
    private void checkNextPermission() {
        boolean needsAction = true;
        boolean missingPermission;
        // An item counts as missing only while its asked flag is still false.
        if (!storagePermissionAsked && !ConnectivityHelper.hasStoragePermission(this)
                || !locationPermissionAsked && !ConnectivityHelper.hasFineLocationPermission(this)
                || !backgroundLocationAsked && !ConnectivityHelper.hasBackgroundLocationPermission(this)
                || !bluetoothScanAsked && !ConnectivityHelper.hasBluetoothScanPermission(this)
                || !bluetoothConnectAsked && !ConnectivityHelper.hasBluetoothConnectPermission(this)) {
            missingPermission = true;
        } else {
            missingPermission = false;
            // Location off or Bluetooth off still needs action unless its checked flag is set.
            if ((locationServiceChecked || LocationHelper.isLocationAvailable(this))
                    && (bluetoothAdapterChecked || BluetoothHelper.isBluetoothEnabled())) {
                needsAction = false;
            }
        }
        // Example: everything granted, location on, Bluetooth off and bluetoothAdapterChecked
        // false give missingPermission false and needsAction true, so the Bluetooth prompt
        // appears.
        if (needsAction) {
            if (!missingPermission) {
                if (!locationServiceChecked && !LocationHelper.isLocationAvailable(this)) {
                    showLocationServiceDialog();
                } else if (!bluetoothAdapterChecked && !BluetoothHelper.isBluetoothEnabled()) {
                    showBluetoothEnableDialog();
                }
            } else if (!storagePermissionAsked && !ConnectivityHelper.hasStoragePermission(this)) {
                showStoragePermissionDialog();
            } else if (!locationPermissionAsked && !ConnectivityHelper.hasFineLocationPermission(this)) {
                showLocationPermissionDialog();
            } else if (!backgroundLocationAsked && !ConnectivityHelper.hasBackgroundLocationPermission(this)) {
                showBackgroundLocationDialog();
            } else if (!bluetoothScanAsked && !ConnectivityHelper.hasBluetoothScanPermission(this)) {
                showBluetoothScanDialog();
            } else if (!bluetoothConnectAsked && !ConnectivityHelper.hasBluetoothConnectPermission(this)) {
                showBluetoothConnectDialog();
            }
        } else {
            // Chain complete: clear the flags and resume the install walk if one is running.
            resetPermissionFlags();
            if (sensorFlowActive) {
                continueSensorSetup();
            }
        }
    }

    /**
     * Camera mode of ImagePickerActivity with a locked 9:16 crop and the bitmap capped at 1000 by
     * 1000; the result returns under request code 4 with the image in the "path" extra. The keys
     * are spelled as written, including the capital Y.
     */
    private void openCameraPicker() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 9);
        intent.putExtra("aspect_ratio_Y", 16);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, 4);
    }

    /**
     * Checks the server version first; InstallVersionCallback carries the action's arguments for
     * when the answer arrives.
     */
    final void requestInstallPermissions(boolean isUpgradeSensor, boolean isDeleteSensor, int position, String secret) {
        VolleyRequestHelper.checkServerVersion(this, new InstallVersionCallback(this, isUpgradeSensor, isDeleteSensor, position, secret));
    }

    /**
     * Gallery mode of ImagePickerActivity, with the same 9:16 crop but no size cap; the result
     * also returns under request code 4.
     */
    private void openGalleryPicker() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 9);
        intent.putExtra("aspect_ratio_Y", 16);
        startActivityForResult(intent, 4);
    }

    /**
     * Server version check before syncing the sensor at position; SyncVersionCallback continues.
     */
    final void verifyVersionForSync(int position) {
        VolleyRequestHelper.checkServerVersion(this, new SyncVersionCallback(this, position));
    }

    /**
     * Primary-chain prompt to turn on location; cancel marks the service as checked and continues
     * checkNextPermission.
     */
    private void showLocationServiceDialog() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886553), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.openLocationSettings();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.locationServiceChecked = true;
                        NewSensorActivity.this.checkNextPermission();
                    }
                });
            }
        });
    }

    /**
     * Server version check before moving position to newPosition; RotateVersionCallback continues.
     */
    final void verifyVersionForRotate(int position, int newPosition) {
        VolleyRequestHelper.checkServerVersion(this, new RotateVersionCallback(this, position, newPosition));
    }

    /**
     * Alt-chain location service prompt; cancel marks the service as checked and continues
     * checkNextPermissionRequest.
     */
    private void showLocationServiceDialogAlt() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886553), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.openLocationSettingsAlt();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.locationServiceChecked = true;
                        NewSensorActivity.this.checkNextPermissionRequest();
                    }
                });
            }
        });
    }

    /**
     * Server version check before connecting to the sensor at position; ConnectVersionCallback
     * continues.
     */
    final void verifyVersionForConnect(int position) {
        VolleyRequestHelper.checkServerVersion(this, new ConnectVersionCallback(this, position));
    }

    /**
     * Third-chain location service prompt; cancel marks the service as checked and continues
     * checkNextPermissionThird.
     */
    private void showLocationServiceDialogThird() {
        DialogHelper.showConfirmDialog(this, getString(2131886315), getString(2131886553), getString(2131886854), getString(2131886204),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissWarningInfo();
                        NewSensorActivity.this.openLocationSettingsThird();
                    }
                });
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewSensorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NewSensorActivity.this.locationServiceChecked = true;
                        NewSensorActivity.this.checkNextPermissionThird();
                    }
                });
            }
        });
    }

    /**
     * Alt twin of checkNextPermission: same tests and order, but with the Alt prompts and request
     * codes.
     */
    private void checkNextPermissionRequest() {
        boolean needsAction = true;
        boolean missingPermission;
        if (!storagePermissionAsked && !ConnectivityHelper.hasStoragePermission(this)
                || !locationPermissionAsked && !ConnectivityHelper.hasFineLocationPermission(this)
                || !backgroundLocationAsked && !ConnectivityHelper.hasBackgroundLocationPermission(this)
                || !bluetoothScanAsked && !ConnectivityHelper.hasBluetoothScanPermission(this)
                || !bluetoothConnectAsked && !ConnectivityHelper.hasBluetoothConnectPermission(this)) {
            missingPermission = true;
        } else {
            missingPermission = false;
            if ((locationServiceChecked || LocationHelper.isLocationAvailable(this))
                    && (bluetoothAdapterChecked || BluetoothHelper.isBluetoothEnabled())) {
                needsAction = false;
            }
        }
        if (needsAction) {
            if (!missingPermission) {
                if (!locationServiceChecked && !LocationHelper.isLocationAvailable(this)) {
                    showLocationServiceDialogAlt();
                } else if (!bluetoothAdapterChecked && !BluetoothHelper.isBluetoothEnabled()) {
                    showBluetoothEnableDialogAlt();
                }
            } else if (!storagePermissionAsked && !ConnectivityHelper.hasStoragePermission(this)) {
                showStoragePermissionDialogAlt();
            } else if (!locationPermissionAsked && !ConnectivityHelper.hasFineLocationPermission(this)) {
                showLocationPermissionDialogAlt();
            } else if (!backgroundLocationAsked && !ConnectivityHelper.hasBackgroundLocationPermission(this)) {
                showBackgroundLocationDialogAlt();
            } else if (!bluetoothScanAsked && !ConnectivityHelper.hasBluetoothScanPermission(this)) {
                showBluetoothScanDialogAlt();
            } else if (!bluetoothConnectAsked && !ConnectivityHelper.hasBluetoothConnectPermission(this)) {
                showBluetoothConnectDialogAlt();
            }
        } else {
            // Completion only clears the flags; unlike the primary chain it does not resume the
            // install walk.
            resetPermissionFlags();
        }
    }

    /**
     * Plays a sound as a MySpin announcement. Android focus is requested first; only when that
     * call returns 1 does the player load the sound, and it starts only after the MySpin helper
     * grants its own request.
     */
    private void playAnnouncement(int soundResId) {
        Log.d("SensorActivity", "playAnnouncement");
        if (audioManager.requestAudioFocus(audioFocusListener, 5, 4) == 1) {
            createMediaPlayerIfNeeded(soundResId);
            // When playback ends, the Android focus is abandoned and the MySpin focus released.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    NewSensorActivity.this.audioManager.abandonAudioFocus(NewSensorActivity.this.audioFocusListener);
                    NewSensorActivity.this.audioFocusHelper.release2(NewSensorActivity.this.audioType);
                }
            });
            // A rejection gives the Android focus back without playing.
            audioFocusHelper.requestAndPlay2(new AudioFocusHelper.AudioRequestCallback() {
                @Override
                public void onRequestRejected() {
                    Log.d("SensorActivity", "onRequestRejected() called");
                    NewSensorActivity.this.audioManager.abandonAudioFocus(NewSensorActivity.this.audioFocusListener);
                }

                @Override
                public void onRequestGranted() {
                    Log.d("SensorActivity", "onRequestGranted() called");
                    NewSensorActivity.this.mediaPlayer.start();
                }
            }, audioType);
        } else {
            // No Android focus: fall back to VibrationUtil.playAlert, without the VibrationHelper
            // call that playAlertSound adds in phone mode.
            VibrationUtil.playAlert(soundResId);
        }
    }

    /**
     * One-shot check in a fixed order: fine location, background location, Bluetooth scan,
     * Bluetooth connect, location service, Bluetooth adapter. The first failing item shows its
     * prompt and the method returns false; callers proceed only on true, so the action has to be
     * chosen again after the user responds.
     */
    private boolean checkRequiredPermissions() {
        Log.e("SensorActivity", "checkRequiredPermissions: ");
        if (!ConnectivityHelper.hasFineLocationPermission(this)) {
            showLocationPermissionDialogSecond();
            return false;
        }
        if (!ConnectivityHelper.hasBackgroundLocationPermission(this)) {
            showBackgroundLocationDialogSecond();
            return false;
        }
        if (!ConnectivityHelper.hasBluetoothScanPermission(this)) {
            showBluetoothScanDialogSecond();
            return false;
        }
        if (!ConnectivityHelper.hasBluetoothConnectPermission(this)) {
            showBluetoothConnectDialogSecond();
            return false;
        }
        if (!LocationHelper.isLocationAvailable(this)) {
            showLocationServiceDialogSecond();
            return false;
        }
        if (!BluetoothHelper.isBluetoothEnabled()) {
            showBluetoothEnableDialogSecond();
            return false;
        }
        return true;
    }

    /**
     * Draws one sensor's tile from its latest values. The tile is found by the type-converted
     * position; status 1 shows readings, status 0 or 3 one empty-state text, and any other status
     * another, each with readings hidden.
     */
    final void readSensor(Sensor sensor) {
        if (sensor != null && sensor.getBda() != null) {
            Log.e("SensorActivity",
                    "readSensor: " + sensor.getBda() + ", status = " + sensor.getStatus() + ", alert = "
                    + sensor.getAlertType());
            // Needs bike to be set, since its type converts the position.
            String pos = Sensor.getTirePositionLabel(Bike.convertPositionByType(bike.getBikeType(),
                    sensor.getTirePosition(), false)).toLowerCase();
            RelativeLayout sensorLayout = (RelativeLayout) findViewById(FoboApplication.getResourceId("rl_sensor_" + pos, "id"));
            TextView notInstalledTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_notInstalled_" + pos, "id"));
            TextView recPressureTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_recPressure_" + pos, "id"));
            TextView refPressureTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_refPressure_" + pos, "id"));
            TextView pressureTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_pressure_" + pos, "id"));
            TextView tempTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_temp_" + pos, "id"));
            TextView tempUnitTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_tempUnit_" + pos, "id"));
            TextView lastSeenTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_lastSeen_" + pos, "id"));
            ImageView batteryImageView = (ImageView) findViewById(FoboApplication.getResourceId("iv_battery_" + pos, "id"));
            ImageView alertImageView = (ImageView) findViewById(FoboApplication.getResourceId("iv_alert_" + pos, "id"));
            // When isAcknowledged returns "1", the notification is cancelled, the time updated and
            // any alert sound and vibration stopped.
            if (NotificationHelper.isAcknowledged(sensor.getBda()).equals("1")) {
                NotificationHelper.cancelNotification(sensor.getBda());
                NotificationHelper.updateLastSeenTime(sensor.getBda());
                VibrationUtil.stopAlert();
                VibrationHelper.stopVibration();
            }
            // Status 0 and 3 share the final branch.
            if (sensor.getStatus() != 0 && sensor.getStatus() != 3) {
                if (sensor.getStatus() == 1) {
                    notInstalledTextView.setVisibility(View.INVISIBLE);
                    pressureTextView.setVisibility(View.VISIBLE);
                    tempTextView.setVisibility(View.VISIBLE);
                    tempUnitTextView.setVisibility(View.VISIBLE);
                    batteryImageView.setVisibility(View.VISIBLE);
                    alertImageView.setVisibility(View.INVISIBLE);
                    lastSeenTextView.setVisibility(View.INVISIBLE);
                    refPressureTextView.setVisibility(View.INVISIBLE);
                    Log.e("SensorActivity", "readSensor: bda: " + sensor.getBda());
                    Log.e("SensorActivity", "readSensor: temperature: " + sensor.getTemperature());
                    Log.e("SensorActivity", "readSensor: battery: " + sensor.getBattery());
                    Log.e("SensorActivity", "readSensor: pressure: " + sensor.getPressure());
                    Log.e("SensorActivity", "readSensor: position: " + sensor.getTirePosition());
                    String pressureText;
                    String refPressureText;
                    // Readings under 10 show gauge pressure alone, and the reference value uses
                    // "0" as pressure; e.g. a gauge pressure of 1.2 shows as formatPressure(2).
                    if (sensor.getPressure() < 10) {
                        pressureText = UnitHelper.formatPressure((int) Math.ceil(GaugePressureHelper.getGaugePressure()));
                        refPressureText = UnitHelper.formatPressureValue(ValueCalculator.calculateRatio("0", String.valueOf(sensor.getTemperature()))
                                + (int) Math.ceil(GaugePressureHelper.getGaugePressure()));
                    } else {
                        // Otherwise the ceiling of the gauge pressure is added, e.g. 230 with a
                        // gauge of 1.2 gives formatPressure(232).
                        pressureText = UnitHelper.formatPressure(sensor.getPressure() + (int) Math.ceil(GaugePressureHelper.getGaugePressure()));
                        refPressureText = UnitHelper.formatPressureValue(ValueCalculator.calculateRatio(String.valueOf(sensor.getPressure()), String.valueOf(sensor.getTemperature()))
                                + (int) Math.ceil(GaugePressureHelper.getGaugePressure()));
                    }
                    pressureTextView.setText(pressureText);
                    refPressureTextView.setText(refPressureText);
                    tempTextView.setText(UnitHelper.convertTemperature(String.valueOf(sensor.getTemperature())));
                    tempUnitTextView.setText(tempUnit);
                    tempUnitTextView.setVisibility(View.VISIBLE);
                    try {
                        // The drawable name is "ic_batt_", or "ic_batt_grey_" when the sensor was
                        // last seen more than 300 s ago, followed by Sensor.checkBatteryStatus's
                        // result. Any exception is sent as a crash report whose callbacks ignore
                        // the outcome.
                        batteryImageView.setBackground(FoboApplication.getDrawableByName((new Date().getTime() / 1000L
                                - sensor.getLastSeenTimestamp() > 300L ? "ic_batt_grey_" : "ic_batt_")
                                + Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(),
                                Sensor.isMidgetSensor(sensor.getType()))));
                    } catch (Exception e) {
                        CrashLogReporter.sendCrashReport(this, "NewSensorActivity", "redSensor", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onNoInternetConnection() {
                            }

                            @Override
                            public void onNotAllowToSendInternalCrashLog() {
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });
                    }
                    // In MySpin mode the recommended pressure is always shown and the last-seen
                    // and reference lines hidden; the settings key here uses the raw position
                    // label.
                    if (isMySpinConnected()) {
                        mySpinActive = true;
                        lastSeenTextView.setVisibility(View.INVISIBLE);
                        refPressureTextView.setVisibility(View.INVISIBLE);
                        recPressureTextView.setVisibility(View.VISIBLE);
                        String label = Sensor.getLabel(bike.getBikeType(), sensor.getTirePosition(), false);
                        String tirePositionLabel = Sensor.getTirePositionLabel(sensor.getTirePosition());
                        recPressureTextView.setText(label + ":" + UnitHelper.formatPressureInputString(String.valueOf(((Map) bike.getPressureSettings()
                                .get(tirePositionLabel)).get("rec"))) + " " + pressureUnit);
                    } else {
                        mySpinActive = false;
                        lastSeenTextView.setVisibility(View.VISIBLE);
                        // Phone mode follows SHOW_PRESSURE_SETTING and REFERENCE_PRESSURE, both
                        // defaulting to on.
                        if (FoboApplication.instance.getBooleanPreference("SHOW_PRESSURE_SETTING", true)) {
                            String label = Sensor.getLabel(bike.getBikeType(), sensor.getTirePosition(), false);
                            String tirePositionLabel = Sensor.getTirePositionLabel(sensor.getTirePosition());
                            recPressureTextView.setText(label + ":" + UnitHelper.formatPressureInputString(String.valueOf(((Map) bike.getPressureSettings()
                                    .get(tirePositionLabel)).get("rec"))) + " " + pressureUnit);
                            recPressureTextView.setVisibility(View.VISIBLE);
                        } else {
                            recPressureTextView.setVisibility(View.INVISIBLE);
                        }
                        if (FoboApplication.instance.getBooleanPreference("REFERENCE_PRESSURE", true)) {
                            refPressureTextView.setVisibility(View.VISIBLE);
                        } else {
                            refPressureTextView.setVisibility(View.INVISIBLE);
                        }
                    }
                    refreshAlert(sensor);
                } else {
                    // Other statuses: a second empty-state text, readings hidden.
                    notInstalledTextView.setText(getString(2131886761));
                    notInstalledTextView.setVisibility(View.VISIBLE);
                    pressureTextView.setVisibility(View.INVISIBLE);
                    recPressureTextView.setVisibility(View.INVISIBLE);
                    refPressureTextView.setVisibility(View.INVISIBLE);
                    tempTextView.setVisibility(View.INVISIBLE);
                    tempUnitTextView.setVisibility(View.INVISIBLE);
                    lastSeenTextView.setVisibility(View.INVISIBLE);
                    batteryImageView.setVisibility(View.INVISIBLE);
                    alertImageView.setVisibility(View.INVISIBLE);
                    sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968867, -16777216));
                }
            } else {
                // Status 0 or 3: the text colour is also reset, which the other empty branch
                // leaves as it was.
                notInstalledTextView.setText(getString(2131886326));
                notInstalledTextView.setVisibility(View.VISIBLE);
                pressureTextView.setVisibility(View.INVISIBLE);
                recPressureTextView.setVisibility(View.INVISIBLE);
                refPressureTextView.setVisibility(View.INVISIBLE);
                tempTextView.setVisibility(View.INVISIBLE);
                tempUnitTextView.setVisibility(View.INVISIBLE);
                lastSeenTextView.setVisibility(View.INVISIBLE);
                batteryImageView.setVisibility(View.INVISIBLE);
                alertImageView.setVisibility(View.INVISIBLE);
                notInstalledTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968867, -16777216));
            }
        }
    }

    /**
     * False when the notification permission is missing or notifications are turned off for the
     * app; true otherwise.
     */
    private boolean isNotificationGranted() {
        if (!ConnectivityHelper.hasNotificationPermission(this)) {
            Log.e("SensorActivity", "isNotificationGranted: false");
            return false;
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // The permission alone is not enough: notifications switched off for the app also count as
        // not granted.
        if (notificationManagerCompat != null && !notificationManagerCompat.areNotificationsEnabled()) {
            Log.e("SensorActivity", "isNotificationGranted: notificationManagerCompat false");
            return false;
        }
        Log.e("SensorActivity", "isNotificationGranted: true");
        return true;
    }

    /**
     * Third twin of checkNextPermission with the Third prompts and codes; completion only clears
     * the flags.
     */
    private void checkNextPermissionThird() {
        boolean needsAction = true;
        boolean missingPermission;
        if (!storagePermissionAsked && !ConnectivityHelper.hasStoragePermission(this)
                || !locationPermissionAsked && !ConnectivityHelper.hasFineLocationPermission(this)
                || !backgroundLocationAsked && !ConnectivityHelper.hasBackgroundLocationPermission(this)
                || !bluetoothScanAsked && !ConnectivityHelper.hasBluetoothScanPermission(this)
                || !bluetoothConnectAsked && !ConnectivityHelper.hasBluetoothConnectPermission(this)) {
            missingPermission = true;
        } else {
            missingPermission = false;
            if ((locationServiceChecked || LocationHelper.isLocationAvailable(this))
                    && (bluetoothAdapterChecked || BluetoothHelper.isBluetoothEnabled())) {
                needsAction = false;
            }
        }
        if (needsAction) {
            if (!missingPermission) {
                if (!locationServiceChecked && !LocationHelper.isLocationAvailable(this)) {
                    showLocationServiceDialogThird();
                } else if (!bluetoothAdapterChecked && !BluetoothHelper.isBluetoothEnabled()) {
                    showBluetoothEnableDialogThird();
                }
            } else if (!storagePermissionAsked && !ConnectivityHelper.hasStoragePermission(this)) {
                showStoragePermissionDialogThird();
            } else if (!locationPermissionAsked && !ConnectivityHelper.hasFineLocationPermission(this)) {
                showLocationPermissionDialogThird();
            } else if (!backgroundLocationAsked && !ConnectivityHelper.hasBackgroundLocationPermission(this)) {
                showBackgroundLocationDialogThird();
            } else if (!bluetoothScanAsked && !ConnectivityHelper.hasBluetoothScanPermission(this)) {
                showBluetoothScanDialogThird();
            } else if (!bluetoothConnectAsked && !ConnectivityHelper.hasBluetoothConnectPermission(this)) {
                showBluetoothConnectDialogThird();
            }
        } else {
            resetPermissionFlags();
        }
    }

    /**
     * MySpin mode plays the sound as an announcement; otherwise it plays locally and
     * VibrationHelper.vibrate(2) runs.
     */
    private void playAlertSound(int soundResId) {
        if (mySpinActive) {
            playAnnouncement(soundResId);
        } else {
            VibrationUtil.playAlert(soundResId);
            VibrationHelper.vibrate(2);
        }
    }

    /**
     * Styles one tile for the sensor's alert type and decides whether to play the alert sound. It
     * acts only for a sensor whose bike resolves and whose status is not 0; the tile position and
     * the zero-alert setting come from the bike on screen.
     */
    private void refreshAlert(Sensor sensor) {
        if (sensor != null && sensor.getBda() != null) {
            Bike sensorBike = Bike.getInstance(sensor.getBikeId());
            if (sensorBike != null && sensorBike.getBikeId() != null) {
                // Position converted for the bike type on screen, as in readSensor.
                String pos = Sensor.getTirePositionLabel(Bike.convertPositionByType(bike.getBikeType(),
                        sensor.getTirePosition(), false)).toLowerCase();
                Log.e("SensorActivity",
                        "refreshAlert: " + sensor.getBda() + " @ " + pos + ", hasAlert = " + sensor.getAlertType()
                        + ", zeroAlert = " + bike.isGetZeroAlert() + " " + sensor.getBikeId());
                int alertType = sensor.getAlertType();
                RelativeLayout sensorLayout = (RelativeLayout) findViewById(FoboApplication.getResourceId("rl_sensor_" + pos, "id"));
                TextView notInstalledTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_notInstalled_" + pos, "id"));
                TextView refPressureTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_refPressure_" + pos, "id"));
                TextView pressureTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_pressure_" + pos, "id"));
                TextView tempTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_temp_" + pos, "id"));
                TextView tempUnitTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_tempUnit_" + pos, "id"));
                TextView lastSeenTextView = (TextView) findViewById(FoboApplication.getResourceId("tv_lastSeen_" + pos, "id"));
                ImageView batteryImageView = (ImageView) findViewById(FoboApplication.getResourceId("iv_battery_" + pos, "id"));
                ImageView alertImageView = (ImageView) findViewById(FoboApplication.getResourceId("iv_alert_" + pos, "id"));
                // Status 0 leaves the tile untouched.
                if (sensor.getStatus() != 0) {
                    // Type 4 gets the normal style, with no icon and no sound handling.
                    if (alertType != 4) {
                        // Type 0 shows the alert icon and alert colours only when the bike has
                        // zero alerts enabled; otherwise it gets plain colours. The sound handling
                        // below still runs.
                        if (alertType == 0) {
                            if (bike.isGetZeroAlert()) {
                                alertImageView.setVisibility(View.VISIBLE);
                                // 70 or more colours the temperature texts with an alert
                                // attribute, so 75 does and 69 does not.
                                if (sensor.getTemperature() >= 70) {
                                    tempTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                                    tempUnitTextView.setTextColor(MaterialColors.getColor(FoboApplication.instance.getApplicationContext(), 2130968949,
                                            -16777216));
                                } else {
                                    tempTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                    tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                }
                                // A reading counts as fresh when seen within 300 s; every alert
                                // type uses one shared background attribute for stale readings.
                                if (new Date().getTime() / 1000L - sensor.getLastSeenTimestamp() <= 300L) {
                                    pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                                    sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968865, -16777216));
                                } else {
                                    pressureTextView.setTextColor(getResources().getColor(2131100502));
                                    sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968866, -16777216));
                                }
                            } else {
                                if (sensor.getTemperature() >= 70) {
                                    tempTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                                    tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                                } else {
                                    tempTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                    tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                }
                                if (new Date().getTime() / 1000L - sensor.getLastSeenTimestamp() <= 300L) {
                                    pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                    sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968867, -16777216));
                                } else {
                                    pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968951, -16777216));
                                    sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968866, -16777216));
                                }
                            }
                        } else if (alertType == 8) {
                            // Type 8 (logged as Missing) colours only the status text and
                            // background.
                            Log.e("Update Sensor", "Missing- " + sensor.getBda());
                            notInstalledTextView.setTextColor(getResources().getColor(2131100502));
                            alertImageView.setVisibility(View.VISIBLE);
                            if (new Date().getTime() / 1000L - sensor.getLastSeenTimestamp() <= 300L) {
                                sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968868, -16777216));
                            } else {
                                sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968866, -16777216));
                            }
                        } else if (alertType == 9) {
                            // Type 9 (logged as Low Battery) keeps plain text colours and shows
                            // the icon.
                            Log.e("Update Sensor", "Low Battery- " + sensor.getBda());
                            notInstalledTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                            tempTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                            tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                            alertImageView.setVisibility(View.VISIBLE);
                            if (new Date().getTime() / 1000L - sensor.getLastSeenTimestamp() <= 300L) {
                                pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968867, -16777216));
                            } else {
                                pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968951, -16777216));
                                sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968866, -16777216));
                            }
                        } else if (alertType == 10) {
                            // Type 10 colours only the temperature texts.
                            notInstalledTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                            tempTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                            tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                            alertImageView.setVisibility(View.VISIBLE);
                            if (new Date().getTime() / 1000L - sensor.getLastSeenTimestamp() <= 300L) {
                                pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968867, -16777216));
                            } else {
                                pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968951, -16777216));
                                sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968866, -16777216));
                            }
                        } else if (alertType != 1 && alertType != 7) {
                            // Types 2 and 6 share one colour set, 3 and 5 another, and any other
                            // unlisted type the default alert set; 1 and 7 are handled last.
                            if (alertType != 2 && alertType != 6) {
                                if (alertType != 3 && alertType != 5) {
                                    notInstalledTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                    alertImageView.setVisibility(View.VISIBLE);
                                    if (sensor.getTemperature() >= 70) {
                                        tempTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                                        tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                                    } else {
                                        tempTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                        tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                    }
                                    if (new Date().getTime() / 1000L - sensor.getLastSeenTimestamp() <= 300L) {
                                        pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                                        sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968865, -16777216));
                                    } else {
                                        pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968951, -16777216));
                                        sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968866, -16777216));
                                    }
                                } else {
                                    // Types 3 and 5.
                                    notInstalledTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                    alertImageView.setVisibility(View.VISIBLE);
                                    if (sensor.getTemperature() >= 70) {
                                        tempTextView.setTextColor(MaterialColors.getColor(this, 2130968947, -16777216));
                                        tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968947, -16777216));
                                    } else {
                                        tempTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                        tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                    }
                                    if (new Date().getTime() / 1000L - sensor.getLastSeenTimestamp() <= 300L) {
                                        pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968947, -16777216));
                                        sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968863, -16777216));
                                    } else {
                                        pressureTextView.setTextColor(getResources().getColor(2131100502));
                                        sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968866, -16777216));
                                    }
                                }
                            } else {
                                // Types 2 and 6.
                                notInstalledTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                alertImageView.setVisibility(View.VISIBLE);
                                if (sensor.getTemperature() >= 70) {
                                    tempTextView.setTextColor(MaterialColors.getColor(this, 2130968948, -16777216));
                                    tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968948, -16777216));
                                } else {
                                    tempTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                    tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                }
                                if (new Date().getTime() / 1000L - sensor.getLastSeenTimestamp() <= 300L) {
                                    pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968948, -16777216));
                                    sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968864, -16777216));
                                } else {
                                    pressureTextView.setTextColor(getResources().getColor(2131100502));
                                    sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968866, -16777216));
                                }
                            }
                        } else {
                            // Types 1 and 7.
                            notInstalledTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                            alertImageView.setVisibility(View.VISIBLE);
                            if (sensor.getTemperature() >= 70) {
                                tempTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                                tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                            } else {
                                tempTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                                tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                            }
                            if (new Date().getTime() / 1000L - sensor.getLastSeenTimestamp() <= 300L) {
                                pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968949, -16777216));
                                sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968865, -16777216));
                            } else {
                                pressureTextView.setTextColor(getResources().getColor(2131100502));
                                sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968866, -16777216));
                            }
                        }
                        // Play the alert sound once per alert and remember that it was played
                        if (NotificationHelper.isAcknowledged(sensor.getBda()).equals("0")) {
                            // When isFirstAlert returns "0" a sound is chosen and played, then the
                            // BDA is recorded through firstAlertList and updateFirstAlert.
                            if (NotificationHelper.isFirstAlert(sensor.getBda()).equals("0")) {
                                // An empty notification type or alert level "0" plays nothing but
                                // is still recorded.
                                if (!NotificationHelper.getNotificationType(sensor.getBda()).equals("") && !NotificationHelper.getAlertLevel(sensor.getBda()).equals("0")) {
                                    // Types other than min and max: "battery" has its own sound,
                                    // and the rest follow the RINGTONE preference, default
                                    // "Emergency", where "Space", "Buzzer Alert" and "Buzzer Loud"
                                    // pick their sounds and anything else the fallback sound.
                                    if (!NotificationHelper.getNotificationType(sensor.getBda()).equals("min") && !NotificationHelper.getNotificationType(sensor.getBda()).equals("max")) {
                                        if (NotificationHelper.getNotificationType(sensor.getBda()).equals("battery")) {
                                            playAlertSound(2131820549);
                                        } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Space")) {
                                            playAlertSound(2131820548);
                                        } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Alert")) {
                                            playAlertSound(2131820545);
                                        } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Loud")) {
                                            playAlertSound(2131820546);
                                        } else {
                                            playAlertSound(2131820547);
                                        }
                                    } else if (NotificationHelper.getAlertLevel(sensor.getBda()).equals("1")) {
                                        // For min or max, level "1" plays the battery sound; other
                                        // levels follow RINGTONE the same way.
                                        playAlertSound(2131820549);
                                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Space")) {
                                        playAlertSound(2131820548);
                                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Alert")) {
                                        playAlertSound(2131820545);
                                    } else if (FoboApplication.instance.getStringPreference("RINGTONE", "Emergency").equals("Buzzer Loud")) {
                                        playAlertSound(2131820546);
                                    } else {
                                        playAlertSound(2131820547);
                                    }
                                }
                                // The system notification is cancelled once the alert has been
                                // handled here.
                                NotificationHelper.cancelNotification(sensor.getBda());
                                if (NotificationHelper.isAcknowledged(sensor.getBda()).equals("0")) {
                                    NotificationHelper.firstAlertList.add(sensor.getBda());
                                    NotificationHelper.updateFirstAlert(sensor.getBda());
                                }
                            } else {
                                // isFirstAlert is not "0": only the last-seen time is updated.
                                NotificationHelper.updateLastSeenTime(sensor.getBda());
                            }
                        } else {
                            // isAcknowledged is not "0": cancel the notification and refresh the
                            // time, with no sound.
                            NotificationHelper.cancelNotification(sensor.getBda());
                            NotificationHelper.updateLastSeenTime(sensor.getBda());
                        }
                    } else {
                        // Normal style: plain colours, no icon, and the stale colours once the
                        // reading is older than 300 s.
                        Log.e("Update Sensor", "Normal- " + sensor.getBda());
                        notInstalledTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                        tempTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                        tempUnitTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                        alertImageView.setVisibility(View.INVISIBLE);
                        if (new Date().getTime() / 1000L - sensor.getLastSeenTimestamp() <= 300L) {
                            pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968953, -16777216));
                            sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968867, -16777216));
                        } else {
                            pressureTextView.setTextColor(MaterialColors.getColor(this, 2130968951, -16777216));
                            sensorLayout.setBackgroundColor(MaterialColors.getColor(this, 2130968866, -16777216));
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a last-seen epoch second into relative text, using the largest unit that reaches 1:
     * months (counted as 4 weeks), weeks, days, hours, minutes, then seconds. E.g. 7500 s ago
     * gives minutes 125, hours 2 and the hours text with "2"; 35 days ago gives weeks 5, months 1
     * and the months text with "1".
     */
    public String getLastSeenText(long lastSeenTimestamp) {
        // Both values use the current time; a timestamp in the future gives negative values and
        // lands in the fixed-string branch.
        long minutes = (new Date().getTime() / 1000L - lastSeenTimestamp) / 60L;
        long seconds = new Date().getTime() / 1000L - lastSeenTimestamp;
        long hours = minutes / 60L;
        if (hours > 0L) {
            long days = hours / 24L;
            if (days > 0L) {
                long weeks = days / 7L;
                if (weeks > 0L) {
                    long months = weeks / 4L;
                    if (months > 0L) {
                        return String.format(getString(2131886671), String.valueOf(months));
                    }
                    return String.format(getString(2131887426), String.valueOf(weeks));
                }
                return String.format(getString(2131886271), String.valueOf(days));
            }
            return String.format(getString(2131886510), String.valueOf(hours));
        }
        // Under a minute: 4 s or less gives a fixed string, e.g. 3 s; 30 s gives the seconds text
        // with "30".
        if (minutes < 1L) {
            if (seconds <= 4L) {
                return getString(2131886778);
            }
            return String.format(getString(2131886980), String.valueOf(seconds));
        }
        return String.format(getString(2131886665), String.valueOf(minutes));
    }

    /**
     * Receives the choice from the dialog opened through DialogHelper.showBikeAction. actionType 4
     * and 2 are handled first, then sensorAction selects the action. On bike types 11 and 19
     * sensorAction 1, 2 and 3 run the branches that 2, 3 and 4 run on other types, and 4 always
     * opens the graph.
     */
    @Override
    public void onActionSelected(int sensorAction, int tirePosition, int actionType, boolean isToggleOn) {
        Log.e("SensorActivity", "onSelected: sensorAction = " + sensorAction + ", actionType = " + actionType);
        // Remembered so the install walk continues from this position.
        pendingPosition = tirePosition;
        // actionType 4: install after checkRequiredPermissions passes; if a prompt is shown
        // instead, the action ends here.
        if (actionType == 4) {
            if (checkRequiredPermissions()) {
                showInstallDialog(false, false, false, tirePosition, "", "");
            }
            Log.e("SensorActivity", "Install Sensor");
        } else if (actionType == 2) {
            // actionType 2: sensorAction 1 disables, 2 replaces, anything else asks for sync after
            // the permission check.
            if (sensorAction == 1) {
                disableSensorPrompt(tirePosition);
                Log.e("SensorActivity", "Disable Sensor");
            } else if (sensorAction == 2) {
                showInstallDialog(false, false, true, tirePosition, "", "");
                Log.e("SensorActivity", "Replace Sensor");
                Log.e("SensorActivity", "Replace Sensor");
            } else {
                if (checkRequiredPermissions()) {
                    showSensorActionDialog(false, tirePosition, "", "");
                }
                Log.e("SensorActivity", "Sync Sensor");
            }
        } else if (sensorAction != 0) {
            // sensorAction 1 to 5 follow; 0 is the toggle at the end.
            if (sensorAction != 1) {
                if (sensorAction != 2) {
                    if (sensorAction != 3) {
                        if (sensorAction != 4) {
                            if (sensorAction == 5) {
                                showSensorGraph((Sensor) sensorMap.get(tirePosition));
                                Log.e("SensorActivity", "Sensor Graph");
                            }
                        } else if (bike.getBikeType() != 11 && bike.getBikeType() != 19) {
                            // sensorAction 4 on other types: actionType 0 or 3 opens the graph;
                            // otherwise a sensor of type "bike" opens the graph and any other type
                            // goes to the firmware upgrade after the permission check.
                            Sensor sensor = (Sensor) sensorMap.get(tirePosition);
                            if (actionType != 0 && actionType != 3) {
                                if (sensor.getType().equals("bike")) {
                                    showSensorGraph(sensor);
                                    Log.e("SensorActivity", "Sensor Graph");
                                } else {
                                    if (checkRequiredPermissions()) {
                                        startSensorFirmwareUpgrade(tirePosition);
                                    }
                                    Log.e("SensorActivity", "Upgrade Firmware");
                                }
                            } else {
                                showSensorGraph(sensor);
                                Log.e("SensorActivity", "Sensor Graph");
                            }
                        } else {
                            showSensorGraph((Sensor) sensorMap.get(tirePosition));
                            Log.e("SensorActivity", "Sensor Graph");
                        }
                    } else if (bike.getBikeType() != 11 && bike.getBikeType() != 19) {
                        // sensorAction 3 on other types: release, except that actionType 0 or 3
                        // with a "bike" sensor opens the graph.
                        if (actionType != 0 && actionType != 3) {
                            showReleaseDialog(false, tirePosition, "", "");
                            Log.e("SensorActivity", "Release Sensor");
                        } else {
                            Sensor sensor = (Sensor) sensorMap.get(tirePosition);
                            if (sensor.getType().equals("bike")) {
                                showSensorGraph(sensor);
                                Log.e("SensorActivity", "Sensor Graph");
                            } else {
                                showReleaseDialog(false, tirePosition, "", "");
                                Log.e("SensorActivity", "Release Sensor");
                            }
                        }
                    } else if (actionType != 0 && actionType != 3) {
                        Sensor sensor = (Sensor) sensorMap.get(tirePosition);
                        if (sensor.getType().equals("bike")) {
                            showSensorGraph(sensor);
                            Log.e("SensorActivity", "Sensor Graph");
                        } else {
                            if (checkRequiredPermissions()) {
                                startSensorFirmwareUpgrade(tirePosition);
                            }
                            Log.e("SensorActivity", "Upgrade Firmware");
                        }
                    } else {
                        showSensorGraph((Sensor) sensorMap.get(tirePosition));
                        Log.e("SensorActivity", "Sensor Graph");
                    }
                } else {
                    // sensorAction 2: replace on most types; on 11 and 19 it follows the release
                    // rule of sensorAction 3.
                    Log.e("SensorActivity", "onSelected: SENSOR_REPLACE_OR_RELEASE ");
                    Log.e("SensorActivity",
                            "onSelected: bikeType = " + bikeTypeName + ", actionType = " + actionType + ", tirePosition = " + tirePosition);
                    Log.e("SensorActivity", "onSelected: sensorMap = " + sensorMap);
                    if (bike.getBikeType() != 11 && bike.getBikeType() != 19) {
                        showInstallDialog(false, false, true, tirePosition, "", "");
                        Log.e("SensorActivity", "Replace Sensor");
                    } else if (actionType != 0 && actionType != 3) {
                        showReleaseDialog(false, tirePosition, "", "");
                        Log.e("SensorActivity", "Release Sensor");
                    } else {
                        Sensor sensor = (Sensor) sensorMap.get(tirePosition);
                        if (sensor.getType().equals("bike")) {
                            showSensorGraph(sensor);
                            Log.e("SensorActivity", "Sensor Graph");
                        } else {
                            showReleaseDialog(false, tirePosition, "", "");
                            Log.e("SensorActivity", "Release Sensor");
                        }
                    }
                }
            } else if (bike.getBikeType() != 11 && bike.getBikeType() != 19) {
                // sensorAction 1: rotate without a confirmation dialog; types 11 and 19 replace
                // instead.
                rotateSensor(false, tirePosition, "");
                Log.e("SensorActivity", "Rotate Sensor");
            } else {
                showInstallDialog(false, false, true, tirePosition, "", "");
                Log.e("SensorActivity", "Replace Sensor");
            }
        } else if (!isToggleOn) {
            // sensorAction 0 with the toggle off: actionType 0 or 3 enables, any other disables;
            // with the toggle on the graph opens.
            if (actionType != 0 && actionType != 3) {
                disableSensorPrompt(tirePosition);
                Log.e("SensorActivity", "Disable Sensor");
            } else {
                confirmEnableSensor(tirePosition);
                Log.e("SensorActivity", "Enable Sensor");
            }
        } else {
            showSensorGraph((Sensor) sensorMap.get(tirePosition));
            Log.e("SensorActivity", "Sensor Graph");
        }
    }

    /**
     * Handles returns from the image picker (code 4) and from the Bluetooth and location system
     * screens of the chains and the one-shot checks; codes not recognised in the inner branch go
     * to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        Log.e("SensorActivity", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Picked image: decode it at a size fitting the target picture slot, show it, save it as
        // PNG and point the preference at the new file.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                Uri uri = (Uri) imageReturnedIntent.getParcelableExtra("path");
                if (uri != null) {
                    if (bikeBitmap != null) {
                        bikeBitmap.recycle();
                    }
                    try {
                        // The first decode reads only the bounds and consumes the stream, so a
                        // second stream is opened for the real decode.
                        InputStream imageStream = getContentResolver().openInputStream(uri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(imageStream, null, options);
                        imageStream.close();
                        imageStream = getContentResolver().openInputStream(uri);
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap;
                        // Types 1, 2, 11 and 19 target the alternate slot, as in loadBikeImage,
                        // and the sample size is computed from that view's current width and
                        // height.
                        if (bike != null && bike.getBikeType() == 1 || bike.getBikeType() == 2
                                || bike.getBikeType() == 11 || bike.getBikeType() == 19) {
                            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, bikeImageViewAlt.getWidth(), bikeImageViewAlt.getHeight());
                            bitmap = BitmapUtils.normalizeBitmap(BitmapFactory.decodeStream(imageStream, null, options));
                            bikeBitmap = bitmap;
                            bikeImageViewAlt.setImageBitmap(bitmap);
                        } else {
                            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, bikeImageView.getWidth(), bikeImageView.getHeight());
                            bitmap = BitmapUtils.normalizeBitmap(BitmapFactory.decodeStream(imageStream, null, options));
                            bikeBitmap = bitmap;
                            bikeImageView.setImageBitmap(bitmap);
                        }
                        imageStream.close();
                        String oldFileName = FoboApplication.instance.getStringPreference("_BIKE_IMAGE" + bikeId, "");
                        // The new name is bikeId, "_" and the current epoch second, so bike 42 at
                        // second 1000 is saved as "42_1000.png". The preference is updated and the
                        // old file deleted only after the new one is written, and an old name equal
                        // to the new one is not deleted.
                        String fileName = bikeId + "_" + new Date().getTime() / 1000L;
                        // Saved in the app's external files folder, where loadBikeImage and
                        // deleteBikeImage look.
                        File file = new File(FoboApplication.instance.getExternalFilesDir(null), fileName + ".png");
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            // The quality value is ignored for PNG, which is lossless.
                            boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                            if (saved) {
                                FoboApplication.instance.putStringPreference("_BIKE_IMAGE" + bikeId, fileName);
                                if (!oldFileName.equals(fileName)) {
                                    deleteBikeImage(oldFileName);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == locationCheckRequestCode) {
            // locationCheckRequestCode: warn if location is still off, then prompt for Bluetooth
            // if it is off.
            if (!LocationHelper.isLocationAvailable(this)) {
                ToastHelper.showToast(this, getString(2131886553), true);
            }
            if (!BluetoothHelper.isBluetoothEnabled()) {
                requestBluetoothCheck();
            }
        } else if (requestCode == locationSettingsRequestCodeSecond) {
            // The Second location code takes the same steps with the one-shot Bluetooth prompt.
            if (!LocationHelper.isLocationAvailable(this)) {
                ToastHelper.showToast(this, getString(2131886553), true);
            }
            if (!BluetoothHelper.isBluetoothEnabled()) {
                requestBluetoothEnableSecond();
            }
        } else if (requestCode != bluetoothCheckRequestCode && requestCode != bluetoothEnableRequestCodeSecond) {
            // Primary-chain Bluetooth screen: mark as checked and continue the chain only during
            // an install walk with Bluetooth now on.
            if (requestCode == bluetoothEnableRequestCode) {
                bluetoothAdapterChecked = true;
                if (!BluetoothHelper.isBluetoothEnabled()) {
                    ToastHelper.showToast(this, getString(2131886180), true);
                } else if (sensorFlowActive) {
                    checkNextPermission();
                }
            } else if (requestCode == locationSettingsRequestCode) {
                locationServiceChecked = true;
                if (!LocationHelper.isLocationAvailable(this)) {
                    ToastHelper.showToast(this, getString(2131886553), true);
                } else if (sensorFlowActive) {
                    checkNextPermission();
                }
            } else if (requestCode == locationSettingsRequestCodeAlt) {
                // Alt location screen: continue the Alt chain only when location is on and
                // Bluetooth still off.
                locationServiceChecked = true;
                if (!LocationHelper.isLocationAvailable(this)) {
                    ToastHelper.showToast(this, getString(2131886553), true);
                } else if (!BluetoothHelper.isBluetoothEnabled()) {
                    checkNextPermissionRequest();
                }
            } else if (requestCode == bluetoothEnableRequestCodeAlt) {
                bluetoothAdapterChecked = true;
                if (!BluetoothHelper.isBluetoothEnabled()) {
                    ToastHelper.showToast(this, getString(2131886180), true);
                }
            } else if (requestCode == locationSettingsRequestCodeThird) {
                locationServiceChecked = true;
                if (!LocationHelper.isLocationAvailable(this)) {
                    ToastHelper.showToast(this, getString(2131886553), true);
                } else if (!BluetoothHelper.isBluetoothEnabled()) {
                    checkNextPermissionThird();
                }
            } else if (requestCode == bluetoothEnableRequestCodeThird) {
                bluetoothAdapterChecked = true;
                if (!BluetoothHelper.isBluetoothEnabled()) {
                    ToastHelper.showToast(this, getString(2131886180), true);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
            }
        } else if (!BluetoothHelper.isBluetoothEnabled()) {
            // bluetoothCheckRequestCode and bluetoothEnableRequestCodeSecond only warn if
            // Bluetooth is still off.
            ToastHelper.showToast(this, getString(2131886180), true);
        }
    }

    /**
     * Click handler for the toolbar, help and info buttons and the four tiles, told apart by view
     * id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Info dialog with one button and no listeners.
            case 2131296459:
                DialogHelper.showConfirmDialog(this, getString(2131886307), getString(2131887000), getString(2131886782), null, null, null);
                break;
            // The pressure settings open on the current activity's UI thread, for this bike's id.
            case 2131296463:
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showPressureSetting(view.getContext(), NewSensorActivity.this.bikeId);
                    }
                });
                break;
            // Tile cases convert a fixed raw position (1, 4, 3 or 2) to the bike's actual position
            // and open SensorDetailsActivity for the sensor there; sensorPos carries the raw
            // number. An empty tile does nothing.
            case 2131297245:
                {
                    int position = Bike.convertPositionByType(bike.getBikeType(), 1, true);
                    Log.e("SensorActivity", "onClick: fr, actual pos = " + position);
                    if (sensorMap != null && sensorMap.get(position) != null) {
                        Sensor sensor = (Sensor) sensorMap.get(position);
                        if (sensor != null && sensor.getBda() != null) {
                            Intent intent = new Intent(this, SensorDetailsActivity.class);
                            intent.putExtra("bikeId", bikeId);
                            intent.putExtra("bda", sensor.getBda());
                            intent.putExtra("isSharee", isSharee);
                            intent.putExtra("sensorPos", 1);
                            startActivity(intent);
                        }
                    }
                    break;
                }
            // Closes the screen.
            case 2131296720:
                finish();
                break;
            // Opens BikeSettingActivity for this bike as an existing one.
            case 2131296721:
                {
                    Intent settingIntent = new Intent(this, BikeSettingActivity.class);
                    settingIntent.putExtra("isNew", false);
                    settingIntent.putExtra("bikeId", bikeId);
                    settingIntent.putExtra("bikeKey", bikeKey);
                    startActivity(settingIntent);
                    break;
                }
            case 2131297244:
                {
                    int position = Bike.convertPositionByType(bike.getBikeType(), 4, true);
                    Log.e("SensorActivity", "onClick: fr, actual pos = " + position);
                    if (sensorMap != null && sensorMap.get(position) != null) {
                        Sensor sensor = (Sensor) sensorMap.get(position);
                        if (sensor != null && sensor.getBda() != null) {
                            Intent intent = new Intent(this, SensorDetailsActivity.class);
                            intent.putExtra("bikeId", bikeId);
                            intent.putExtra("bda", sensor.getBda());
                            intent.putExtra("isSharee", isSharee);
                            intent.putExtra("sensorPos", 4);
                            startActivity(intent);
                        }
                    }
                    break;
                }
            case 2131297253:
                {
                    int position = Bike.convertPositionByType(bike.getBikeType(), 3, true);
                    Log.e("SensorActivity", "onClick: fr, actual pos = " + position);
                    if (sensorMap != null && sensorMap.get(position) != null) {
                        Sensor sensor = (Sensor) sensorMap.get(position);
                        if (sensor != null && sensor.getBda() != null) {
                            Intent intent = new Intent(this, SensorDetailsActivity.class);
                            intent.putExtra("bikeId", bikeId);
                            intent.putExtra("bda", sensor.getBda());
                            intent.putExtra("isSharee", isSharee);
                            intent.putExtra("sensorPos", 3);
                            startActivity(intent);
                        }
                    }
                    break;
                }
            case 2131297254:
                {
                    int position = Bike.convertPositionByType(bike.getBikeType(), 2, true);
                    Log.e("SensorActivity", "onClick: fr, actual pos = " + position);
                    if (sensorMap != null && sensorMap.get(position) != null) {
                        Sensor sensor = (Sensor) sensorMap.get(position);
                        if (sensor != null && sensor.getBda() != null) {
                            Intent intent = new Intent(this, SensorDetailsActivity.class);
                            intent.putExtra("bikeId", bikeId);
                            intent.putExtra("bda", sensor.getBda());
                            intent.putExtra("isSharee", isSharee);
                            intent.putExtra("sensorPos", 2);
                            startActivity(intent);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Rebuilds the whole layout and reloads the bike on each configuration change delivered here.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        initializeLayout();
    }

    /**
     * On disconnect the activity restarts itself with the same bikeId and isConnectMySpin false,
     * so the phone layout is built from scratch. On connect only landscape is requested; the
     * layout is then rebuilt by onConfigurationChanged or, if the activity is recreated, by
     * onCreate.
     */
    @Override
    public void onConnectionStateChanged(boolean mySpinConnected) {
        if (!mySpinConnected) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            Intent intent = new Intent(this, NewSensorActivity.class);
            Bundle bundle = new Bundle(1);
            bundle.putString("bikeId", bikeId);
            bundle.putBoolean("isConnectMySpin", false);
            intent.putExtras(bundle);
            finish();
            startActivity(intent);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isMySpinConnected()) {
            if (getResources().getConfiguration().orientation == 2) {
                initializeLayout();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            initializeLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFocusControlEvent(MySpinFocusControlEvent focusControlEvent) {
        if (focusControlEvent.getAction() != 1 && focusControlEvent.getAction() != 1011 && focusControlEvent.getAction() != 0) {
            FocusInputHandlerHelper.handleFocusControlEvent(focusControlEvent, getWindow());
        } else {
            int keyCode = focusControlEvent.getKeyCode();
            if (keyCode != 4) {
                if (keyCode == 66 || keyCode == 1003) {
                    return;
                }
                if (keyCode != 21) {
                    if (keyCode != 22) {
                        FocusInputHandlerHelper.handleFocusControlEvent(focusControlEvent, getWindow());
                    }
                    return;
                }
            }
            onBackPressed();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case 2131296868:
            case 2131296870:
                DialogHelper.showPressureSettingsDialog(this, bike.getBikeId(), bikeName, bikeTypeName, isSharee, new PressureSettingsDialogFragment.PressureChangeListener() {
                    @Override
                    public void onShowPressureToggled() {
                        NewSensorActivity.this.showRecommendedPressure();
                    }

                    @Override
                    public void onDoneClicked() {
                        NewSensorActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(NewSensorActivity.this)
                                        .setTitle(NewSensorActivity.this.getString(2131886153))
                                        .setItems(2130903064, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            NewSensorActivity.this.pickBikeImageFromCamera();
                                        } else {
                                            String fileName = FoboApplication.instance.getStringPreference("_BIKE_IMAGE" + NewSensorActivity.this.bikeId,
                                                    "");
                                            NewSensorActivity.this.deleteBikeImage(fileName);
                                            FoboApplication.instance.removePreference("_BIKE_IMAGE" + NewSensorActivity.this.bikeId);
                                            NewSensorActivity.this.forceBikeImageReload = true;
                                            NewSensorActivity.this.resetBikeImage(NewSensorActivity.this.bike.getBikeType());
                                        }
                                    }
                                }).setNegativeButton(2131886204, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                            }
                        });
                    }

                    @Override
                    public void onReferencePressureToggled() {
                        NewSensorActivity.this.showReferencePressure();
                    }
                });
                break;
            case 2131297244:
                {
                    Log.e("SensorActivity", "onLongClick: fl!");
                    int position = Bike.convertPositionByType(bike.getBikeType(), 4, true);
                    String label = Sensor.getLabel(bike.getBikeType(), position, true);
                    if (!isSharee) {
                        if (sensorMap.get(position) != null) {
                            Sensor sensor = (Sensor) sensorMap.get(position);
                            DialogHelper.showBikeAction(this, position, label, getSensorStatusCode(position), bike.getBikeType(),
                                    sensor.getType(), false);
                            break;
                        }
                        DialogHelper.showBikeAction(this, position, label, getSensorStatusCode(position), bike.getBikeType(), "",
                                false);
                    }
                    break;
                }
            case 2131297245:
                {
                    Log.e("SensorActivity", "onLongClick: fr!");
                    int position = Bike.convertPositionByType(bike.getBikeType(), 1, true);
                    String label = Sensor.getLabel(bike.getBikeType(), position, true);
                    if (!isSharee) {
                        if (sensorMap.get(position) != null) {
                            Sensor sensor = (Sensor) sensorMap.get(position);
                            DialogHelper.showBikeAction(this, position, label, getSensorStatusCode(position), bike.getBikeType(),
                                    sensor.getType(), false);
                            break;
                        }
                        DialogHelper.showBikeAction(this, position, label, getSensorStatusCode(position), bike.getBikeType(), "",
                                false);
                    }
                    break;
                }
            case 2131297253:
                {
                    Log.e("SensorActivity", "onLongClick: rl!");
                    Log.e("SensorActivity", "onLongClick: sensorMap = " + sensorMap);
                    int position = Bike.convertPositionByType(bike.getBikeType(), 3, true);
                    String label = Sensor.getLabel(bike.getBikeType(), position, true);
                    Log.e("SensorActivity", "onLongClick: actual pos " + position);
                    if (!isSharee) {
                        if (sensorMap.get(position) != null) {
                            Sensor sensor = (Sensor) sensorMap.get(position);
                            DialogHelper.showBikeAction(this, position, label, getSensorStatusCode(position), bike.getBikeType(),
                                    sensor.getType(), false);
                            break;
                        }
                        DialogHelper.showBikeAction(this, position, label, getSensorStatusCode(position), bike.getBikeType(), "",
                                false);
                    }
                    break;
                }
            case 2131297254:
                {
                    Log.e("SensorActivity", "onLongClick: rr!");
                    int position = Bike.convertPositionByType(bike.getBikeType(), 2, true);
                    String label = Sensor.getLabel(bike.getBikeType(), position, true);
                    if (!isSharee) {
                        if (sensorMap.get(position) != null) {
                            Sensor sensor = (Sensor) sensorMap.get(position);
                            DialogHelper.showBikeAction(this, position, label, getSensorStatusCode(position), bike.getBikeType(),
                                    sensor.getType(), false);
                            break;
                        }
                        DialogHelper.showBikeAction(this, position, label, getSensorStatusCode(position), bike.getBikeType(), "",
                                false);
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onPause() {
        if (FoboApplication.instance.getBooleanPreference("IS_KEEP_SCREEN_ON", false)) {
            getWindow().clearFlags(128);
        }
        stopSyncTask();
        syncTaskPosted = false;
        mySpinActive = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            audioManager.abandonAudioFocus(audioFocusListener);
            audioFocusHelper.release2(audioType);
        }
        MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        MySpinServerSDK.sharedInstance().removeFocusControlListener();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("SensorActivity", "onRequestPermissionsResult: requestCode = " + requestCode + ", grantResults[0] = " + (grantResults.length > 0 ? grantResults[0] : ""));
        if (requestCode == 44) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                requestCameraPermissions();
            } else if (!ConnectivityHelper.hasCameraPermission(this) || !ConnectivityHelper.hasStoragePermission(this)) {
                showDeviceNameDialog();
            }
        } else if (requestCode == permissionRequestCode) {
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                String message = getString(2131887141);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == permissionRecheckRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkMissingPermissions();
            } else {
                String message = getString(2131887141);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == fineLocationRequestCodeSecond) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkMissingPermissions();
            } else {
                String message = getString(2131886554);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == backgroundLocationRequestCodeSecond) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkMissingPermissions();
            } else {
                String message = getString(2131887070);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == bluetoothScanRequestCodeSecond) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkMissingPermissions();
            } else {
                String message = getString(2131886182);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == bluetoothConnectRequestCodeSecond) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkMissingPermissions();
            } else {
                String message = getString(2131886179);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == storageRequestCode) {
            storagePermissionAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermission();
            } else {
                String message = getString(2131887141);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == storageRequestCodeAlt) {
            storagePermissionAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermissionRequest();
            } else {
                resetPermissionFlags();
                String message = getString(2131887141);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == storageRequestCodeThird) {
            storagePermissionAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermissionThird();
            } else {
                resetPermissionFlags();
                String message = getString(2131887141);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == bluetoothScanRequestCodeThird) {
            bluetoothScanAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermissionThird();
            } else {
                resetPermissionFlags();
                String message = getString(2131887141);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == bluetoothConnectRequestCodeThird) {
            bluetoothConnectAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermissionThird();
            } else {
                resetPermissionFlags();
                String message = getString(2131887141);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == fineLocationRequestCode) {
            locationPermissionAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermission();
            } else {
                resetPermissionFlags();
                String message = getString(2131887141);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == fineLocationRequestCodeAlt) {
            locationPermissionAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermissionRequest();
            } else {
                resetPermissionFlags();
                String message = getString(2131887141);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == fineLocationRequestCodeThird) {
            locationPermissionAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermissionThird();
            } else {
                resetPermissionFlags();
                String message = getString(2131887141);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == backgroundLocationRequestCode) {
            backgroundLocationAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermission();
            } else {
                resetPermissionFlags();
                String message = getString(2131887070);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == bluetoothScanRequestCode) {
            bluetoothScanAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermission();
            } else {
                resetPermissionFlags();
                String message = getString(2131886182);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == bluetoothConnectRequestCode) {
            bluetoothConnectAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermission();
            } else {
                resetPermissionFlags();
                String message = getString(2131886179);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == backgroundLocationRequestCodeAlt) {
            backgroundLocationAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermissionRequest();
            } else {
                resetPermissionFlags();
                String message = getString(2131887070);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == backgroundLocationRequestCodeThird) {
            backgroundLocationAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermissionThird();
            } else {
                resetPermissionFlags();
                String message = getString(2131887070);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == bluetoothScanRequestCodeAlt) {
            bluetoothScanAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermissionRequest();
            } else {
                resetPermissionFlags();
                String message = getString(2131886182);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == bluetoothConnectRequestCodeAlt) {
            bluetoothConnectAsked = true;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkNextPermissionRequest();
            } else {
                resetPermissionFlags();
                String message = getString(2131886179);
                showPermissionDeniedDialog(!ConnectivityHelper.getDeniedPermissionMessage(this, false).equals("") ? ConnectivityHelper.getDeniedPermissionMessage(this, false) : message);
            }
        } else if (requestCode == notificationSettingsRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                checkMissingPermissions();
            } else {
                showNotificationSettingsDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bottomNavigation != null) {
            bottomNavigation.getMenu().setGroupCheckable(0, false, true);
        }
        MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        MySpinServerSDK.sharedInstance().setFocusControlListener(this);
        if (!isMySpinConnected()) {
            mySpinActive = false;
            if (bikeId != null) {
                if (FoboApplication.instance.getBooleanPreference("SERVICE_DISABLE", false)) {
                    FoboApplication.instance.removePreference("SERVICE_DISABLE");
                    finish();
                } else if (!sensorFlowActive) {
                    refreshBike();
                }
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    FocusInputHandlerHelper.enableFocusMode(NewSensorActivity.this.getWindow());
                }
            }, 200L);
            mySpinActive = true;
            if (needsLayoutRefresh) {
                refreshBike();
            }
        }
        if (FoboApplication.instance.getBooleanPreference("IS_KEEP_SCREEN_ON", false)) {
            getWindow().addFlags(128);
        }
        BluetoothHelper.startScanContinuous();
        if (!syncTaskPosted) {
            if (syncTask == null) {
                syncTask = new SyncTimeTask();
            }
            handler3.post(syncTask);
            syncTaskPosted = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("serverData");
        filter.addAction("bluetoothSensor");
        LocalBroadcastManager.getInstance(this).registerReceiver(serverReceiver, filter);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverReceiver);
        super.onStop();
    }

    public void viewGone(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void viewInvisible(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void viewVisible(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    // Refreshes the "last seen" texts and alerts every 5 seconds
    private class SyncTimeTask implements Runnable {
        @Override
        public void run() {
            NewSensorActivity.this.refreshSyncTime();
            NewSensorActivity.handler3.postDelayed(NewSensorActivity.syncTask, 5000L);
        }
    }
}
