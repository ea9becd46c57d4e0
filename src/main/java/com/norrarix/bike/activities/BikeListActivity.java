/*
 * Shows the bike list on the watch, built from data items the phone writes. On create it posts an
 * urgent /initWatch item and starts a 15-second timer; unless a /bikeList item arrives first, the
 * timer opens DialogActivity with the login error and finishes this screen. While resumed, a
 * heartbeat writes /watchStatus every 3 seconds. onDataChanged parses /bikeList into four parallel
 * lists shared with the adapter, inflating the list layout the first time and refreshing it
 * afterwards. A recent /warning item replaces this screen with DialogActivity.
 */
package com.norrarix.bike.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.norrarix.bike.adapters.BikeListAdapter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Objects;

import my.com.valletra.fobobike2.R;

public class BikeListActivity extends WearableActivity implements DataClient.OnDataChangedListener {

    private static final String TAG = "BikeListActivity Wear";

    // Declare Variable
    ArrayList<String> bikeID, bikeName, bikeType, bikeStatus;
    /**
     * Field named like its type; BikeListAdapter.getItemCount() and the null checks refer to this
     * field. It stays null until the first /bikeList inflates the list, and onResume uses that to
     * decide whether to restart the countdown.
     */
    BikeListAdapter BikeListAdapter;
    private WearableRecyclerView bikeListView;
    /**
     * False until a /bikeList has inflated the list; the heartbeat also sets it after a restart so
     * the next list only refreshes.
     */
    private boolean createView = false;
    /**
     * Static, so DialogActivity can set it. The heartbeat clears it, then re-sends /initWatch and
     * sets createView, so the next /bikeList refreshes the list, or inflates it when this instance
     * has none yet.
     */
    public static boolean isNeedRestart = false;
    private CountDownTimer connectToMobileCountDown;
    /**
     * Milliseconds the countdown waits for the phone; with the 1000 ms interval onTick fires about
     * 15 times and does nothing.
     */
    private int COUNTDOWN_TOTAL = 15000;
    private int COUNTDOWN_INTERVAL = 1000;
    private TextView empty_text;
    /**
     * Keeps the splash screen up and is cleared one second after onCreate.
     */
    private boolean isStarting = true;
    private Handler handler;
    private HeartbeatRunnable heartbeatRunnable;
    /**
     * In seconds; the heartbeat multiplies it by 1000L because postDelayed takes milliseconds.
     */
    private static final int INTERVAL_HEARTBEAT = 3;
    /**
     * Seconds, compared against the difference of two epoch-second values in onDataChanged.
     */
    private static final long STATUS_TIMEOUT = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Installed before super.onCreate, as the SplashScreen library expects, and kept visible
        // while isStarting is true.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
            @Override
            public boolean shouldKeepOnScreen() {
                return  isStarting;
            }
        });

        super.onCreate(savedInstanceState);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isStarting = false;
            }
        },1000);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The loading layout with its spinning image stays until a /bikeList swaps in
        // activity_bike_list.
        setContentView(R.layout.activity_loading);

        bikeID = new ArrayList<>();
        bikeName = new ArrayList<>();
        bikeType = new ArrayList<>();
        bikeStatus = new ArrayList<>();
        // Created on the main thread, so the heartbeat and its data writes run on the UI thread.
        handler = new Handler();
        heartbeatRunnable = new HeartbeatRunnable();

        setAmbientEnabled();

        //initialise bike list data
        initData();


        // if after 15 seconds, if still cant connect to mobile show alert
        startCountdownForMobileConnection();

        ImageView loading_image_view = findViewById(R.id.loading_image_view);
        loading_image_view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.infinite_rotate));
    }

    /**
     * Reposts itself every 3 seconds while resumed. When DialogActivity has set isNeedRestart, it
     * clears the flag, sets createView and resends /initWatch before the regular status write.
     */
    private class HeartbeatRunnable implements Runnable{
        @Override
        public void run() {
            Log.e("heartbeat", "heartbeat");
            if (isNeedRestart){
                Log.e(TAG,"Need Restart");
                isNeedRestart = false;
                createView = true;
                initData();
            }
            sendBikeData();
            // Reposting this same instance lets removeCallbacks(heartbeatRunnable) stop the loop.
            handler.postDelayed(this, INTERVAL_HEARTBEAT * 1000L);
        }
    }

    /**
     * Starts a timer only when none exists, so the call from onCreate followed by onResume does
     * not create two timers. onPause and a received /bikeList cancel it and null the field so it
     * can be started again.
     */
    private void startCountdownForMobileConnection() {
        if (connectToMobileCountDown == null){
            connectToMobileCountDown = new CountDownTimer(COUNTDOWN_TOTAL, COUNTDOWN_INTERVAL) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // No /bikeList arrived within 15 s. DialogActivity receives the login error
                    // text, treats it as the login case and waits for /bikeList to come back.
                    Intent intent = new Intent(BikeListActivity.this, DialogActivity.class);
                    intent.putExtra("warningMessage", getString(R.string.login_error_wear));
                    startActivity(intent);
                    finish();
                }
            }.start();
        }
    }

    /**
     * Registers for data events and starts the heartbeat at once. The countdown restarts only
     * while no list has been built, because onPause discarded the previous timer.
     */
    protected void onResume() {

        Wearable.getDataClient(this).addListener(this);

        handler.post(heartbeatRunnable);
        if (BikeListAdapter == null) {
            startCountdownForMobileConnection();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {

        // While paused no data events arrive and no status is sent; the countdown is dropped
        // rather than left running.
        Wearable.getDataClient(this).removeListener(this);
        handler.removeCallbacks(heartbeatRunnable);
        if (connectToMobileCountDown != null) {
            connectToMobileCountDown.cancel();
            connectToMobileCountDown = null;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Repeats the onPause cleanup; removeCallbacks on an already removed runnable does
        // nothing.
        super.onStop();
        Wearable.getDataClient(this).removeListener(this);
        handler.removeCallbacks(heartbeatRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(heartbeatRunnable);
        Wearable.getDataClient(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEventBuffer) {
        Log.e(TAG, "OnDataChanged: " + dataEventBuffer);

        // synchronise data array
        if (dataEventBuffer.getStatus().isSuccess()) {
            for (DataEvent event : dataEventBuffer) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    DataItem item = event.getDataItem();
                    String path = item.getUri().getPath();
                    // Each "message" entry is "id:name:type:status"; for example
                    // "B1:Alpha:city:free" splits into B1, Alpha, city, free. Every entry needs at
                    // least four colon-separated fields, fields after the fourth are ignored, and
                    // a colon inside a name shifts the later fields.
                    if(path.equals("/bikeList")) {
                        Log.e(TAG, "found path " + path);
                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        ArrayList<String>  message = dataMapItem.getDataMap().getStringArrayList("message");
                        // Cleared in place so they stay the same list objects handed to the
                        // adapter in getBikeList, which updateBikeList then notifies.
                        bikeID.clear();
                        bikeName.clear();
                        bikeType.clear();
                        bikeStatus.clear();
                        for (int i = 0; i < message.size(); i++) {
                            String[] parts = message.get(i).split(":");
                            // On a freshly cleared list, add at index i is the same as appending.
                            bikeID.add(i, parts[0]);
                            bikeName.add(i, parts[1]);
                            bikeType.add(i, parts[2]);
                            bikeStatus.add(i, parts[3]);

                            Log.e(TAG, "BikeId: " + parts[0]);
                            Log.e(TAG, "BikeName: " + parts[1] + "  Retreat status " +  parts[3] );
                        }

                        // Data from the phone has arrived, so the connection timeout no longer
                        // applies.
                        if (connectToMobileCountDown != null){
                            connectToMobileCountDown.cancel();
                            connectToMobileCountDown = null;
                        }

                        // The first list inflates the list layout; later ones only refresh it. A
                        // restart flagged before this instance had a list still inflates it.
                        if (!createView || BikeListAdapter == null){
                            createView = true;
                            getBikeList();
                        } else {
                            updateBikeList();
                        }
                    } else if (path.equals("/warning")) {
                        Log.e(TAG, "found path " + path);
                        DataMapItem dataMapItem;
                        dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                        final String warningMessage = dataMapItem.getDataMap().getString("message");
                        // A missing timestamp reads as 0. The difference from the current epoch is
                        // then huge, so the warning is ignored.
                        Long timestamp = dataMapItem.getDataMap().getLong("timestamp", 0);

                        // Example: the watch clock reads 1000 s. A timestamp of 995 gives 5, which
                        // is not above 10, so the dialog opens. A timestamp of 985 gives 15, so
                        // the warning is only logged.
                        if (!((getUTCEpoch() - timestamp) > STATUS_TIMEOUT)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(BikeListActivity.this, DialogActivity.class);
                                    intent.putExtra("warningMessage", warningMessage);
                                    // setFlags replaces any earlier flags. Together with NEW_TASK,
                                    // CLEAR_TASK clears the existing task, so the dialog becomes
                                    // its only activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }else {
                            Log.e(TAG,"Not enough status timeout");
                        }

                    } else{
                        Log.e(TAG, "Other path: " + path);
                    }
                } else if (event.getType() == DataEvent.TYPE_DELETED) {
                    Log.v(TAG, "Data deleted : " + event.getDataItem().toString());

                } else {
                    Log.v(TAG, "Unknown data type");
                }
            }
        } else {
            Log.e(TAG, "Error receiving data in onDataChanged.");
        }
    }

    /**
     * Swaps the loading layout for the list layout, configures the view and builds the adapter
     * over the four shared lists. It is called only while createView is false or no adapter
     * exists.
     */
    public void getBikeList() {
        Log.e(TAG, "get bike list");
        setContentView(R.layout.activity_bike_list);

        bikeListView = findViewById(R.id.rv_bike_list);
        bikeListView.setHasFixedSize(true);

        // Lets the first and last rows scroll to the centre of a round screen.
        bikeListView.setEdgeItemsCenteringEnabled(true);

        //New divider when calling list
        DividerItemDecoration itemDecoration = new DividerItemDecoration(BikeListActivity.this,
                DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(Objects.requireNonNull(ContextCompat.getDrawable
                                    (this, R.drawable.bg_line)));
        bikeListView.addItemDecoration(itemDecoration);

        //Scrolling Animation
        BikeListActivity.CustomScrollingLayoutCallback customScrollingLayoutCallback =
                new BikeListActivity.CustomScrollingLayoutCallback();

        bikeListView.setLayoutManager(new WearableLinearLayoutManager(this, customScrollingLayoutCallback));
        empty_text = findViewById(R.id.empty_text);

        //Adding data to Adapter
        BikeListAdapter = new BikeListAdapter(BikeListActivity.this, bikeID, bikeName, bikeType, bikeStatus);

        // Set Adapter to RecycleView
        bikeListView.setAdapter(BikeListAdapter);

        // An empty list hides the recycler and shows empty_text instead.
        if (BikeListAdapter.getItemCount() == 0) {
            bikeListView.setVisibility(View.INVISIBLE);
            empty_text.setVisibility(View.VISIBLE);
        } else {
            bikeListView.setVisibility(View.VISIBLE);
            empty_text.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shrinks each row by its distance from the vertical centre of the list. Rows are at full size
     * in the middle and at no less than 0.35 scale at the edges.
     */
    private class CustomScrollingLayoutCallback extends WearableLinearLayoutManager.LayoutCallback {
        private static final float MAX_ICON_PROGRESS = 0.65f;

        private float progressToCenter;

        @Override
        public void onLayoutFinished(View child, RecyclerView parent) {
            // Example: with a parent 400 px high and a child 100 px high, centerOffset is 0.125. A
            // child at y=150 gives 0.5, progress 0 and scale 1. A child at y=0 gives 0.125,
            // progress 0.375 and scale 0.625.
            float centerOffset = ((float) child.getHeight() / 2.0f) / (float) parent.getHeight();
            float yRelativeToCenterOffset = (child.getY() / parent.getHeight()) + centerOffset;
            progressToCenter = Math.abs(0.5f - yRelativeToCenterOffset);
            progressToCenter = Math.min(progressToCenter, MAX_ICON_PROGRESS);
            child.setScaleX(1 - progressToCenter);
            child.setScaleY(1 - progressToCenter);
        }
    }

    /**
     * Reached only when an adapter exists, so getBikeList has already set bikeListView and
     * empty_text. Visibility follows the new item count before the adapter is told to redraw.
     */
    public void updateBikeList() {

        if (BikeListAdapter.getItemCount() == 0) {
            bikeListView.setVisibility(View.INVISIBLE);
            empty_text.setVisibility(View.VISIBLE);
        } else {
            bikeListView.setVisibility(View.VISIBLE);
            empty_text.setVisibility(View.INVISIBLE);
        }

        BikeListAdapter.notifyDataSetChanged();
    }

    /**
     * Writes an urgent /initWatch item stamped in epoch seconds, so successive requests carry
     * different values. The result is only logged. The heartbeat's restart path is the other place
     * that calls this method again.
     */
    public void initData() {
        Log.e(TAG, "Initialise BikeList Activity in Android wear");

        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/initWatch");

        putDataMapRequest.getDataMap().putLong("timestamp",System.currentTimeMillis()/1000);

        PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();

        // Urgent items are sent to the phone right away instead of being batched.
        putDataRequest.setUrgent();
        Task<DataItem> dataItemTask = Wearable.getDataClient(this).putDataItem(putDataRequest);

        dataItemTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Log.d(TAG, "Sending message was successful: " + dataItem);
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Sending message failed: " + e);
                    }
                });

    }

    /**
     * Writes only a /watchStatus item with the current epoch seconds; the bike lists are not
     * included. Called on every heartbeat.
     */
    public void sendBikeData() {
        Log.e(TAG, "Sending Data to mobile in BikeListActivity");

        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/watchStatus");

        putDataMapRequest.getDataMap().putLong("timestamp",System.currentTimeMillis()/1000);

        PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();

        putDataRequest.setUrgent();
        Task<DataItem> dataItemTask = Wearable.getDataClient(this).putDataItem(putDataRequest);

        dataItemTask.addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem dataItem) {
                Log.e(TAG, "Sending message was successful: " + dataItem);
            }

        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Sending message failed: " + e);
                    }
                });

    }

    //Gets the current UTC epoch in seconds
    public long getUTCEpoch(){
        Log.e(TAG,"Get UTC Epoch");
        long utcEpoch;
        utcEpoch = System.currentTimeMillis()/1000;

        return utcEpoch;
    }


}
