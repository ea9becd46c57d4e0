/*
 * Shows a warning text on the watch while it waits for the phone. The text comes from the
 * "warningMessage" extra, and an empty one falls back to the profile error string. When the text
 * equals the login error string, a later /bikeList item reopens BikeListActivity. Any other text
 * sets BikeListActivity.isNeedRestart, so the list screen resends /initWatch on its next
 * heartbeat. While resumed, a heartbeat writes /watchStatus every 3 seconds.
 */
package com.norrarix.bike.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import my.com.valletra.fobobike2.R;

public class DialogActivity extends WearableActivity implements DataClient.OnDataChangedListener {

    private static final String TAG = "DialogActivity Wear";

    TextView empty_text;
    /**
     * True only when the shown text is the login error; it decides whether a /bikeList item
     * returns to the list.
     */
    private boolean isUserLogin = false;
    private Handler handler = new Handler();
    private HeartbeatRunnable heartbeatRunnable = new HeartbeatRunnable();
    private static final int INTERVAL_HEARTBEAT = 3;
    String warningMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);

        Intent intent = getIntent();
        warningMessage = intent.getStringExtra("warningMessage");

        empty_text = findViewById(R.id.empty_text);

        // An empty extra means no specific warning was given, so the generic profile error text is
        // shown.
        if (warningMessage.equals("")) {
            warningMessage = getString(R.string.profile_error_wear);
        }

        // Login mode is detected by comparing with the login error resource text. Both the
        // countdown in BikeListActivity and a /warning carrying that same text lead here.
        if (warningMessage.equals(getString(R.string.login_error_wear))) {
            isUserLogin = true;
        } else {
            isUserLogin = false;
            // Static flag read by the next BikeListActivity heartbeat, which reinitialises with
            // the phone.
            BikeListActivity.isNeedRestart = true;
        }

        empty_text.setText(warningMessage);

        // Enables Always-on
        setAmbientEnabled();

    }

    /**
     * Reposts itself every 3 seconds from onResume until onPause or onDestroy removes it.
     */
    private class HeartbeatRunnable implements Runnable{
        @Override
        public void run() {
            Log.e("heartbeat", "heartbeat");
            sendStatus();
            handler.postDelayed(this, INTERVAL_HEARTBEAT * 1000L);
        }
    }

    @Override
    protected void onResume() {
        handler.post(heartbeatRunnable);
        Wearable.getDataClient(this).addListener(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(heartbeatRunnable);
        Wearable.getDataClient(this).removeListener(this);
        super.onPause();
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
                    Log.e(TAG, "found path " + path);
                    if(path.equals("/bikeList")) {
                        // Only in login mode does the list reopen. The flag is cleared first so
                        // the new list screen does not send a second /initWatch.
                        if (isUserLogin){
                            BikeListActivity.isNeedRestart = false;
                            Intent intent = new Intent(this, BikeListActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }else if (path.equals("/warning")) {
                        // Recomputes login mode from the text shown at creation, not from the
                        // content of the /warning item.
                        if (warningMessage.equals(getString(R.string.login_error_wear))){
                            isUserLogin = true;
                        }else{
                            isUserLogin = false;
                        }
                    } else {
                        Log.e(TAG, "Dialog Activity Other path: " + path);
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
     * Writes an urgent /watchStatus item with epoch seconds, the same kind of write
     * BikeListActivity's heartbeat makes. The outcome is only logged.
     */
    public void sendStatus(){

        Log.e(TAG, "Sending Data to mobile in DialogActivity");

        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/watchStatus");

        putDataMapRequest.getDataMap().putLong("timestamp",System.currentTimeMillis()/1000);

        PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();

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

    @Override
    public void onBackPressed() {
        // Back opens a new BikeListActivity instead of closing. isNeedRestart keeps the value set
        // in onCreate, so after a non-login warning the list resends /initWatch.
        Intent intent = new Intent(this, BikeListActivity.class);
        startActivity(intent);
        finish();
    }
}
