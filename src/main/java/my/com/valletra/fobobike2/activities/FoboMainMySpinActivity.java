/*
 * Shows the user's bikes in a grid on a mySpin-connected head unit and keeps that grid current.
 * Users who are not logged in are sent to a warning screen. Otherwise onCreate builds the grid and
 * runs a one-time setup that restores stored data, registers a callback that fills the grid,
 * requests the bike list and starts continuous Bluetooth scanning. While the activity is resumed,
 * a handler-driven runnable redraws the grid every five seconds, and "serverData" local broadcasts
 * with certain case values force an immediate redraw and restart that timer. When onResume finds
 * no mySpin connection, or the connection listener reports one lost, the screen switches to
 * FoboMainActivity; audio focus objects are released on pause.
 */
package my.com.valletra.fobobike2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlListener;

import adapters.BikeListAdapter2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.document.AudioFocusHelper;
import app.document.BluetoothHelper;
import app.document.DocumentHelper;
import app.document.FocusInputHandlerHelper;
import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;

/**
 * Registers itself as the mySpin connection and focus-control listener in onResume and removes
 * both in onPause, so those callbacks arrive only while the activity is resumed.
 */
public class FoboMainMySpinActivity extends FoboBaseActivity implements MySpinServerSDK.ConnectionStateListener, MySpinFocusControlListener {
    private String logTag = "FoboMainMySpin";

    private GridView bikeGrid;
    private BikeListAdapter2 adapter;
    private TextView emptyView;
    private ProgressBar progressBar;
    private RefreshRunnable refreshRunnable;

    /**
     * 5 * 1000 = 5000 ms between the end of one refresh and the start of the next.
     */
    private final int refreshDelayMs = 5 * 1000;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so every refresh runs where touching views is allowed.
     */
    private Handler handler2 = new Handler();
    /**
     * Static, so the value is shared by every instance of this activity. It is reset to 0 on
     * pause, resume, item click and disconnect, so the selection normally returns to the first
     * cell.
     */
    private static int selectedPosition;
    /**
     * Makes setupMySpin run its body once per activity instance, even if it is called again.
     */
    private boolean sdkSetupStarted = false;
    private AudioFocusHelper spinController;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    /**
     * The audio type handed back to spinController through release2 whenever playback is stopped.
     */
    private AudioType audioType = AudioType.CriticalAnnouncement;

    /**
     * Scales dp by the display density and truncates the result to an int. For example, 150 dp at
     * density 2.0 gives 300 px, and at density 1.5 gives 225 px.
     */
    public static int dpToPx(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Because the callback is set before the list is requested, any completion that DocumentHelper
     * reports from this point on calls populateBikes. A second call does nothing, because
     * sdkSetupStarted stays true.
     */
    private void setupMySpin() {
        if (!sdkSetupStarted) {
            sdkSetupStarted = true;
            DocumentHelper.restoreFromLocalMemory();
            DocumentHelper.setActionCallback(new DocumentHelper.ActionCallback() {
                @Override
                public void onComplete() {
                    populateBikes();
                }
            });
            // Loads the bike list now, so the grid is built without waiting for another sync.
            DocumentHelper.getBikeList(null);
            BluetoothHelper.startScanContinuous();
        }
    }

    private void populateBikes() {
        // Builds a fresh adapter from Bike.listby() on every call instead of updating the old one.
        // The adapter's click listener is empty; taps are handled by the grid's own item click
        // listener set in onCreate.
        adapter = new BikeListAdapter2(this, Bike.listby(), new BikeListAdapter2.BikeClickListener() {});
        bikeGrid.setAdapter(adapter);

        ViewGroup.LayoutParams layoutParams = bikeGrid.getLayoutParams();
        // Column layout follows the bike count. One bike gives a single 150 dp wide column. Two
        // bikes give two full-width columns. Zero bikes, or three or more, give three full-width
        // columns.
        if(adapter.getCount() == 1) {
            layoutParams.width = dpToPx(150, this);
            bikeGrid.setLayoutParams(layoutParams);

            bikeGrid.setNumColumns(1);
        } else if(adapter.getCount() == 2) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bikeGrid.setLayoutParams(layoutParams);

            bikeGrid.setNumColumns(2);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bikeGrid.setLayoutParams(layoutParams);

            bikeGrid.setNumColumns(3);
        }

        // Re-applies the remembered selection, because replacing the adapter would otherwise leave
        // the grid at its default position.
        bikeGrid.setSelection(selectedPosition);

        // Either branch hides the progress bar that onCreate showed. An empty list shows emptyView
        // in place of the grid.
        if (Bike.listby().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            bikeGrid.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            bikeGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until populateBikes has created an adapter. After that, it notifies the
     * adapter, re-applies the selection and then rebuilds the adapter, so the column layout
     * follows any change in the number of bikes.
     */
    private void refreshBikeList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            bikeGrid.invalidateViews();
            if (bikeGrid != null)
                bikeGrid.setSelection(selectedPosition);
            populateBikes();
        }
    }

    /**
     * Creates the runnable on first use. Removing it before posting leaves a single pending
     * refresh chain. post runs the first refresh on the next loop pass, not after the delay.
     */
    private void scheduleRefresh() {
        if(refreshRunnable == null)
            refreshRunnable = new RefreshRunnable();
        if(refreshRunnable != null) {
            handler2.removeCallbacks(refreshRunnable);
            handler2.post(refreshRunnable);
        }
    }

    // Refreshes the bike list and schedules itself again after refreshDelayMs.
    private class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            // Re-posts the shared refreshRunnable field itself, so the chain continues until
            // cancelRefresh removes the pending post.
            refreshBikeList();
            handler2.postDelayed(refreshRunnable, refreshDelayMs);
        }
    }

    /**
     * Removing the queued run ends the chain, because each run continues only by re-posting
     * itself.
     */
    private void cancelRefresh() {
        if(refreshRunnable != null)
            handler2.removeCallbacks(refreshRunnable);
    }

    /**
     * Any kind of focus loss, including transient and duckable loss, stops playback through
     * stopMedia. Focus gains need no action.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(logTag, "Android Audio Focus changed: " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    stopMedia();
                    break;
            }
        }
    };

    /**
     * Receives callbacks from the AudioFocusHelper started in onCreate and onResume. Only a lost
     * focus acts: it stops the player and abandons platform audio focus, but unlike stopMedia it
     * does not call release2.
     */
    private final AudioFocusHelper.AudioFocusCallback spinListener = new AudioFocusHelper.AudioFocusCallback() {
        @Override
        public void onFocusSuspended() {
            Log.e(logTag, "onSuspend() called");
        }

        @Override
        public void onFocusGained() {
            Log.e(logTag, "onResume() called");
        }

        @Override
        public void onFocusLost() {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
    };

    /**
     * Does nothing when there is no player. Otherwise it stops the player and gives up both
     * platform and mySpin focus. The player is neither released nor set to null here, as onPause
     * does.
     */
    private void stopMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            audioManager.abandonAudioFocus(audioFocusListener);
            spinController.release2(audioType);
        }
    }

    /**
     * Back is ignored while a mySpin connection exists. A back key from the head unit is handled
     * in onFocusControlEvent instead.
     */
    @Override
    public void onBackPressed() {
        if(!MySpinServerSDK.sharedInstance().isConnected()) {
            super.onBackPressed();
        }
    }

    /**
     * Only a disconnect (false) acts: it stops the refresh timer, resets the selection and
     * replaces this screen with FoboMainActivity. A true value is ignored.
     */
    @Override
    public void onConnectionStateChanged(boolean b) {
        if(!b) {
            cancelRefresh();
            selectedPosition = 0;
            startActivity(new Intent(this, FoboMainActivity.class));
            finish();
        }
    }

    /**
     * The night mode is chosen before super.onCreate so that the theme applies to this activity. A
     * logged-out user, or a missing or empty user id, always gets light mode. Otherwise the
     * NEW_DARK_MODE preference decides.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if(!UserSession.isLoggedIn() || UserSession.getUserId() == null || UserSession.getUserId().isEmpty()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            if (FoboApplication.instance.getBooleanPreference("NEW_DARK_MODE", false))
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fobo_main_my_spin);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        spinController = new AudioFocusHelper();
        // The audio helper is started before the login check, so it runs even when the activity is
        // about to redirect.
        spinController.start(MySpinServerSDK.sharedInstance(), spinListener);

        emptyView = findViewById(R.id.updatesnodatatextview);
        bikeGrid = findViewById(R.id.bikealllistview);
        progressBar = findViewById(R.id.bikealllistprogressbar);

        // A logged-out user gets the warning screen with four extras. The return skips the grid
        // listener and setupMySpin.
        if(!UserSession.isLoggedIn()) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.tag_my_spin));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return;
        }

        // The progress bar stays visible until populateBikes first runs and hides it.
        emptyView.setText(getString(R.string.nobikelistreloadsmyspin));
        progressBar.setVisibility(View.VISIBLE);

        // selectedPosition is set to 0 synchronously, so the runnable that fires 150 ms later
        // re-enables focus mode and selects position 0. The tapped cell's Bike then supplies the
        // id and name passed to NewSensorActivity.
        bikeGrid.setOnItemClickListener((parent, view, position, id) -> {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    FocusInputHandlerHelper.enableFocusMode(getWindow());
                    bikeGrid.setSelection(selectedPosition);
                }
            }, 150);
            selectedPosition = 0;

            Bike clickedBike = (Bike) bikeGrid.getItemAtPosition(position);

            Intent intent = new Intent(this, NewSensorActivity.class);
            Bundle args = new Bundle(1);
            args.putString("bikeId", clickedBike.getBikeId());
            args.putString("bikeName", clickedBike.getName());
            intent.putExtras(args);
            startActivity(intent);
        });

        setupMySpin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the release of the back key finishes the activity. A back key press-down and every
     * other event go to FocusInputHandlerHelper to move focus within the window.
     */
    @Override
    public void onFocusControlEvent(@NonNull MySpinFocusControlEvent mySpinFocusControlEvent) {
        if (mySpinFocusControlEvent.getAction() == KeyEvent.ACTION_UP &&
                mySpinFocusControlEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        } else
            FocusInputHandlerHelper.handleFocusControlEvent(mySpinFocusControlEvent, getWindow());
    }

    /**
     * Stops the timer and fully releases any player before detaching the mySpin listeners and
     * stopping the helper, so no callback or refresh arrives while paused.
     */
    @Override
    protected void onPause() {
        cancelRefresh();
        selectedPosition = 0;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            audioManager.abandonAudioFocus(audioFocusListener);
            spinController.release2(audioType);
        }

        MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        MySpinServerSDK.sharedInstance().removeFocusControlListener();
        spinController.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        MySpinServerSDK.sharedInstance().setFocusControlListener(this);

        // The previous helper is stopped before it is replaced, and the new one is started only
        // while connected. A disconnected resume leaves a helper that was created but never
        // started.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (spinController != null)
            spinController.stop();
        spinController = new AudioFocusHelper();
        if (MySpinServerSDK.sharedInstance().isConnected())
            spinController.start(MySpinServerSDK.sharedInstance(), spinListener);

        // The 150 ms delay lets the window settle before focus mode is enabled and the selection
        // is applied.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                FocusInputHandlerHelper.enableFocusMode(getWindow());
                bikeGrid.setSelection(selectedPosition);
            }
        }, 150);

        // When connected, the selection is reset and scheduleRefresh runs the first refresh on the
        // next loop pass.
        if(!MySpinServerSDK.sharedInstance().isConnected()) {
            startActivity(new Intent(this, FoboMainActivity.class));
            finish();
        } else {
            selectedPosition = 0;
            scheduleRefresh();
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so a broadcast that arrives after onPause
     * but before onStop still refreshes and restarts the timer.
     */
    private BroadcastReceiver serverDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("serverData")) {
                Log.e(logTag, "onReceive: serverData channel");
                String serverDataCase = intent.getExtras().getString("case");
                String serverDataBikeId = intent.getExtras().getString("bikeId", "");

                Log.e(logTag, "onReceive: " + serverDataCase);

                // Each listed case cancels any pending refresh, redraws right away and starts a
                // new five-second chain. Any other case value is ignored.
                switch (serverDataCase) {
                    case "b001":
                    case "b002":
                    case "b100":
                    case "b101":
                    case "b102":
                    case "b103":
                    case "b999":
                    case "b998":
                    case "up001":
                    case "f998":
                        cancelRefresh();
                        refreshBikeList();
                        scheduleRefresh();
                        break;
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("serverData");
        LocalBroadcastManager.getInstance(this).registerReceiver(serverDataReceiver, filter);

        // Registers the application with mySpin and locks the screen to landscape each time the
        // activity becomes visible.
        MySpinServerSDK.sharedInstance().registerApplication(getApplication());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // An empty user id sends the user to the same warning screen that onCreate uses for a
        // logged-out session.
        if(UserSession.getUserId().equals("")) {
            Intent intent = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            bundle.putString("mySpin", getString(R.string.tag_my_spin));
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverDataReceiver);
        super.onStop();
    }
}
