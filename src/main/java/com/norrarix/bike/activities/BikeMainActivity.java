/*
 * Shows, on a watch, the readings of up to four sensor slots for one bike and keeps them in step
 * with a paired device over the Wearable data layer. onCreate reads the bike id and type from the
 * launching intent, binds each slot's pressure, temperature, battery and container views, and
 * hides slots by bike type. While the screen is resumed, a heartbeat puts a "/sensor" item every
 * three seconds carrying the bike id. onDataChanged routes incoming items by path: per-slot
 * readings repaint one slot, a sensor list blanks the slots it leaves out, and warning or error
 * paths open DialogActivity and close this screen.
 */
package com.norrarix.bike.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

import my.com.valletra.fobobike2.R;

public class BikeMainActivity extends WearableActivity implements DataClient.OnDataChangedListener {

  /**
   * Log tag used by every log call in this class except the heartbeat line, which logs under its
   * own tag.
   */
  private static final String TAG = "BikeListActivity Wear";

  /**
   * Maximum age, in seconds, of a "/warning" item for it to be shown; compared with getUTCEpoch()
   * minus the item's timestamp, both in whole seconds.
   */
  private static final long STATUS_TIMEOUT = 10;

  /**
   * Slot views are numbered 1 to 4 while their layout ids run _0 to _3, so slot n binds to the id
   * ending in n-1; each pressure view also shows the slot's status labels such as not synced,
   * error, disabled or not installed.
   */
  TextView pressureTextView1, pressureTextView2, pressureTextView3, pressureTextView4,
          temperatureTextView1, temperatureTextView2, temperatureTextView3, temperatureTextView4;

  /**
   * Battery icons per slot; the drawable is chosen at runtime by name, from a prefix plus the
   * battery field of the reading.
   */
  ImageView batteryImageView1, batteryImageView2, batteryImageView3, batteryImageView4;

  /**
   * Container of each slot; its visibility is set by bike type and its background switches between
   * the grey and black colours according to the reading's mode field.
   */
  RelativeLayout sensorView1, sensorView2, sensorView3, sensorView4;
  /**
   * Set from the "bikeId" extra in onCreate; it forms the suffix of the incoming paths matched in
   * onDataChanged and is sent back in every heartbeat item.
   */
  String bikeid = "";
  /**
   * Created once in onCreate and posted in onResume; the same instance reposts itself, so
   * removeCallbacks with this reference stops the whole loop.
   */
  private HeartbeatRunnable heartbeatRunnable;

  /**
   * Heartbeat period in seconds; multiplied by 1000 where it is posted, giving a 3000 ms delay.
   */
  private static final int INTERVAL_HEARTBEAT = 3;
  /**
   * Built in onCreate on the main thread, so the heartbeat runs on the main looper.
   */
  private Handler handler;
  /**
   * Set from the "bikeType" extra and passed to initSensorUI; it must be non-null because
   * initSensorUI calls equals on it.
   */
  String biketype = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must run before setContentView; Android rejects window feature requests once content has
    // been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_bike_main);

    // These ids stay fixed for the life of the activity, and every path comparison in
    // onDataChanged uses the bike id read here.
    bikeid = getIntent().getStringExtra("bikeId");
    biketype = getIntent().getStringExtra("bikeType");
    Log.e(TAG, "Bike ID Received: " + bikeid);
    Log.e(TAG, "Bike Type Received: " + biketype);

    pressureTextView1 = (TextView)findViewById(R.id.pressureTextView_0);
    pressureTextView2 = (TextView)findViewById(R.id.pressureTextView_1);
    pressureTextView3 = (TextView)findViewById(R.id.pressureTextView_2);
    pressureTextView4 = (TextView)findViewById(R.id.pressureTextView_3);

    temperatureTextView1 = (TextView)findViewById(R.id.temperatureTextView_0);
    temperatureTextView2 = (TextView)findViewById(R.id.temperatureTextView_1);
    temperatureTextView3 = (TextView)findViewById(R.id.temperatureTextView_2);
    temperatureTextView4 = (TextView)findViewById(R.id.temperatureTextView_3);

    batteryImageView1 = (ImageView)findViewById(R.id.batteryImageView_0);
    batteryImageView2 = (ImageView)findViewById(R.id.batteryImageView_1);
    batteryImageView3 = (ImageView)findViewById(R.id.batteryImageView_2);
    batteryImageView4 = (ImageView)findViewById(R.id.batteryImageView_3);

    // Containers are bound last so that initSensorUI, called next, finds all four slots ready.
    sensorView1 = (RelativeLayout) findViewById(R.id.sensorView_0);
    sensorView2 = (RelativeLayout) findViewById(R.id.sensorView_1);
    sensorView3 = (RelativeLayout) findViewById(R.id.sensorView_2);
    sensorView4 = (RelativeLayout) findViewById(R.id.sensorView_3);

    // Runs after every slot container is bound, since it changes their visibility; until this call
    // each slot keeps the visibility set in the layout.
    initSensorUI(biketype);

    // Created here rather than in onResume so the same handler and runnable are used both to post
    // in onResume and to cancel in onPause and onDestroy; a new runnable instance would not be
    // removed by a later removeCallbacks.
    handler = new Handler();
    heartbeatRunnable = new HeartbeatRunnable();

    // Enables Always-on
    setAmbientEnabled();
  }

  @Override
  protected void onResume() {
    // Registers for data-layer changes only while in the foreground, so onDataChanged is not
    // called while the screen is paused.
    Wearable.getDataClient(this).addListener(this);
    // A post with no delay sends the first heartbeat at once; the runnable then reschedules itself
    // every INTERVAL_HEARTBEAT seconds.
    handler.post(heartbeatRunnable);
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Unregisters the listener added in onResume, so each resume and pause pair adds and removes
    // it once.
    Wearable.getDataClient(this).removeListener(this);
    // Cancels the pending heartbeat so no "/sensor" items are put while the activity is paused.
    handler.removeCallbacks(heartbeatRunnable);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Repeats the onPause cleanup; removing a runnable that is not queued does nothing.
    handler.removeCallbacks(heartbeatRunnable);
    Wearable.getDataClient(this).removeListener(this);
    super.onDestroy();
  }

  /**
   * Chooses which of the four slots are visible from the bike type string, with types that share a
   * layout falling through to the same case. INVISIBLE keeps a hidden slot's space, so the visible
   * slots stay in place. For example "6" hides slot 1 and shows slots 2 to 4, while an unlisted
   * type such as "7" reaches default and shows all four.
   */
  private void initSensorUI(String biketype) {
    //check bike type
    if(!biketype.equals("")){
      switch(biketype){
        // These types hide slot 2 and show slots 1, 3 and 4.
        case "17":
        case "4":
          sensorView1.setVisibility(View.VISIBLE);
          sensorView2.setVisibility(View.INVISIBLE);
          sensorView3.setVisibility(View.VISIBLE);
          sensorView4.setVisibility(View.VISIBLE);
          break;
        case "6":
          sensorView1.setVisibility(View.INVISIBLE);
          sensorView2.setVisibility(View.VISIBLE);
          sensorView3.setVisibility(View.VISIBLE);
          sensorView4.setVisibility(View.VISIBLE);
          break;
        // For these types only slot 3 stays visible.
        case "19":
        case "11":
          sensorView1.setVisibility(View.INVISIBLE);
          sensorView2.setVisibility(View.INVISIBLE);
          sensorView3.setVisibility(View.VISIBLE);
          sensorView4.setVisibility(View.INVISIBLE);
          break;
        // These types hide slot 4 and show slots 1 to 3.
        case "18":
        case "5":
        case "3":
          sensorView1.setVisibility(View.VISIBLE);
          sensorView2.setVisibility(View.VISIBLE);
          sensorView3.setVisibility(View.VISIBLE);
          sensorView4.setVisibility(View.INVISIBLE);
          break;
        // These types show only the middle two slots, 2 and 3.
        case "1":
        case "2":
        case "8":
        case "12":
        case "14":
        case "15":
        case "16":
        case "13":
          sensorView1.setVisibility(View.INVISIBLE);
          sensorView2.setVisibility(View.VISIBLE);
          sensorView3.setVisibility(View.VISIBLE);
          sensorView4.setVisibility(View.INVISIBLE);
          break;
        // Any type not listed above shows all four slots.
        default:
          sensorView1.setVisibility(View.VISIBLE);
          sensorView2.setVisibility(View.VISIBLE);
          sensorView3.setVisibility(View.VISIBLE);
          sensorView4.setVisibility(View.VISIBLE);
          break;
      }
    }
  }

  /**********************************
   * REQUEST FROM MOBILE APP
   */
  @Override
  public void onDataChanged(DataEventBuffer dataEvents) {
    // Handles a batch of data-layer events: each changed item is routed by its URI path, matched
    // exactly against paths built from bikeid, and any other path is only logged. Deleted items
    // are logged and leave the views as they are.
    Log.d(TAG, "onDataChanged: " + dataEvents);

    // A failed buffer status skips the whole batch; nothing in it is applied.
    if (dataEvents.getStatus().isSuccess()){ //success, process accordingly
      for (DataEvent event : dataEvents) {
        // Only TYPE_CHANGED items update the screen.
        if ( event.getType() == DataEvent.TYPE_CHANGED ) {
          // Only the path part of the URI is compared, so items with the same path are treated
          // alike whichever node wrote them.
          String path = event.getDataItem().getUri().getPath();

          // The sensor list is applied on its own here, blanking every slot whose label is absent
          // without repainting any reading.
          if (path.equals("/resetSensorView/"+bikeid)){
            // The list comes from the "sensorView" key, the same key the per-slot items carry.
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            ArrayList<String> sensorView = dataMap.getStringArrayList("sensorView");
            resetOtherView(sensorView);
          }else if (path.equals("/resetSensorView/null")){
            DataMapItem.fromDataItem(event.getDataItem());
            final Intent i = new Intent(BikeMainActivity.this, DialogActivity.class);
            // The dialog text here comes from the profile_error_wear resource, not from the item.
            String warningMessage = getString(R.string.profile_error_wear);
            i.putExtra("warningMessage", warningMessage);
            startActivity(i);
            // Calling finish after startActivity leaves the dialog in front, and going back from
            // it does not return to this screen.
            finish();
          }else if (path.equals("/warning")) {
            Log.e(TAG, "found path " + path);
            DataMap warningDataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            // The message text is passed to DialogActivity unchanged.
            final String warningMessage = warningDataMap.getString("message");
            // A missing timestamp reads as 0, so the difference equals the whole epoch value and
            // the warning is only logged.
            Long warningTimestamp = warningDataMap.getLong("timestamp", 0);

            // Example: with now at 1000, a timestamp of 992 gives 8, within 10, so the dialog
            // opens; 985 gives 15 and only logs. A timestamp ahead of the clock gives a negative
            // difference and also passes.
            if (getUTCEpoch() - warningTimestamp <= STATUS_TIMEOUT) {
              // The dialog launch and finish are posted to the UI thread.
              runOnUiThread(new Runnable() {
                public void run() {
                  final Intent i = new Intent(BikeMainActivity.this, DialogActivity.class);
                  i.putExtra("warningMessage", warningMessage);
                  startActivity(i);
                  finish();
                }
              });
            } else {
              Log.e(TAG, "Not enough status timeout");
            }
          }else if (path.equals("/sensor/"+bikeid+"/1")) {
            //CHECK IF SENSOR HAVE ISSUES
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            // Slot 1 readings arrive at "/sensor/<bikeid>/1" with three values: the colon-joined
            // reading, the list of installed sensor labels and a zeroAlert flag.
            String sensor = dataMap.getString("sensor");
            ArrayList<String> sensorView = dataMap.getStringArrayList("sensorView");
            // zeroAlert is read only in the status "0" branch, where "1" forces red pressure text.
            String zeroAlert = dataMap.getString("zeroAlert");
            // fields: state:battery:temperature:pressure:status:mode
            String[] sensorArray = sensor.split(":");
            // An empty reading skips all slot repainting, but resetOtherView below still runs with
            // the list. Past the state checks the reading needs at least six fields; split drops
            // trailing empty strings, so an empty mode field also makes the index 5 access throw.
            if(!sensor.equals("")){
              // State field: "0" and "3" go to the disabled label in the else branch further down,
              // "2" to the not-synced label, and any other value to the full reading.
              if(!sensorArray[0].equals("0") && !sensorArray[0].equals("3")){
                // The not-synced case hides battery and temperature and leaves the slot background
                // as it was.
                if(sensorArray[0].equals("2")){ //IF TIRE IS NOT SYNCED
                  batteryImageView1.setVisibility(View.INVISIBLE);
                  temperatureTextView1.setVisibility(View.INVISIBLE);
                  pressureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                  // Status labels are looked up by resource name at runtime, so the string must
                  // keep exactly this name; the compiler does not check it.
                  int resString = getResources().getIdentifier("label_status_not_synced", "string", getPackageName());
                  pressureTextView1.setText(resString);
                }else{
                  String battery = sensorArray[1];
                  String temperature = sensorArray[2];
                  String pressure = sensorArray[3];
                  String status = sensorArray[4];
                  String mode = sensorArray[5];

                  // Converted once for the threshold checks below, while the raw temperature
                  // string is what gets displayed. Example: "158F" gives 69, under the 70 limit,
                  // while "160F" gives 70 and turns red.
                  int temperatureInt = convertTemperature(temperature);

                  // The battery field is appended to this prefix to name the drawable, e.g. mode
                  // "1" and battery "3" look up ic_batt_grey_3.
                  String prefixIcon = "ic_batt_";
                  if (mode.equals("1")) {
                    prefixIcon = "ic_batt_grey_";
                  }

                  // Status "4" shows both readings in white and never applies the 70 threshold.
                  if(status.equals("4")){
                    batteryImageView1.setVisibility(View.VISIBLE);
                    temperatureTextView1.setVisibility(View.VISIBLE);
                    pressureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                    // A pressure of "-1" replaces both readings with the label_sensor_pressure
                    // text and leaves the background unchanged.
                    if (pressure.equals("-1")) {
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView1.setImageResource(resBatt);
                      // label_sensor_pressure is resolved through R and is checked at build time,
                      // unlike the labels looked up by name.
                      temperatureTextView1.setText(getString(R.string.label_sensor_pressure));
                      pressureTextView1.setText(getString(R.string.label_sensor_pressure));

                    } else {
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView1.setImageResource(resBatt);
                      temperatureTextView1.setText(temperature);
                      pressureTextView1.setText(pressure);
                      // Mode "1" greys the slot and its pressure text; the temperature text stays
                      // white.
                      if (mode.equals("1")) {
                        sensorView1.setBackgroundColor(getColor(R.color.grey));
                        pressureTextView1.setTextColor(getColor(R.color.dark_grey));

                      } else {
                        sensorView1.setBackgroundColor(getColor(R.color.black));

                      }
                    }
                  }else if(status.equals("0")){
                    // Status "0": pressure turns red when zeroAlert is "1" in any mode, otherwise
                    // mode picks dark grey or white. Temperature turns red at 70 or more in both
                    // sub-branches.
                    batteryImageView1.setVisibility(View.VISIBLE);
                    temperatureTextView1.setVisibility(View.VISIBLE);
                    if (zeroAlert.equals("1")) {
                      pressureTextView1.setTextColor(Color.parseColor("#FF0000"));
                      if(temperatureInt >= 70){
                        temperatureTextView1.setTextColor(Color.parseColor("#FF0000"));
                      }else{
                        temperatureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView1.setImageResource(resBatt);
                      temperatureTextView1.setText(temperature);
                      pressureTextView1.setText(pressure);
                    } else {
                      if (mode.equals("1")) {
                        pressureTextView1.setTextColor(getColor(R.color.dark_grey));
                      } else {
                        pressureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      if(temperatureInt >= 70){
                        temperatureTextView1.setTextColor(Color.parseColor("#FF0000"));
                      }else{
                        temperatureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView1.setImageResource(resBatt);
                      temperatureTextView1.setText(temperature);
                      pressureTextView1.setText(pressure);
                    }
                    // The background is set after the sub-branches, so both zeroAlert cases share
                    // it.
                    if (mode.equals("1")) {
                      sensorView1.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView1.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("8")){ //ERROR
                    // The error status hides battery and temperature and shows label_status_err in
                    // red, while still applying the mode background.
                    batteryImageView1.setVisibility(View.INVISIBLE);
                    temperatureTextView1.setVisibility(View.INVISIBLE);
                    pressureTextView1.setTextColor(Color.parseColor("#FF0000"));
                    int resString = getResources().getIdentifier("label_status_err", "string", getPackageName());
                    pressureTextView1.setText(resString);
                    if (mode.equals("1")) {
                      sensorView1.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView1.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("9")){
                    // Status "9" paints both readings white without the temperature threshold;
                    // mode "1" then overrides the pressure colour to dark grey, which is why that
                    // colour is set twice.
                    batteryImageView1.setVisibility(View.VISIBLE);
                    temperatureTextView1.setVisibility(View.VISIBLE);
                    pressureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView1.setImageResource(resBatt);
                    temperatureTextView1.setText(temperature);
                    pressureTextView1.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView1.setBackgroundColor(getColor(R.color.grey));
                      pressureTextView1.setTextColor(getColor(R.color.dark_grey));
                    } else {
                      sensorView1.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("10")){
                    // Status "10" paints temperature red whatever its value, unlike the threshold
                    // used by other statuses.
                    batteryImageView1.setVisibility(View.VISIBLE);
                    temperatureTextView1.setVisibility(View.VISIBLE);
                    pressureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView1.setTextColor(Color.parseColor("#FF0000"));
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView1.setImageResource(resBatt);
                    temperatureTextView1.setText(temperature);
                    pressureTextView1.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView1.setBackgroundColor(getColor(R.color.grey));
                      pressureTextView1.setTextColor(getColor(R.color.dark_grey));
                    } else {
                      sensorView1.setBackgroundColor(getColor(R.color.black));
                    }
                  }else{
                    // Any other status paints pressure red and applies the 70 threshold to
                    // temperature.
                    batteryImageView1.setVisibility(View.VISIBLE);
                    temperatureTextView1.setVisibility(View.VISIBLE);
                    pressureTextView1.setTextColor(Color.parseColor("#FF0000"));
                    if(temperatureInt >= 70){
                      temperatureTextView1.setTextColor(Color.parseColor("#FF0000"));
                    }else{
                      temperatureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView1.setImageResource(resBatt);
                    temperatureTextView1.setText(temperature);
                    pressureTextView1.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView1.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView1.setBackgroundColor(getColor(R.color.black));
                    }
                  }
                }
              }else{ //IF DISABLE
                // The disabled states "0" and "3" hide battery and temperature; as with
                // not-synced, the background keeps its previous colour.
                batteryImageView1.setVisibility(View.INVISIBLE);
                temperatureTextView1.setVisibility(View.INVISIBLE);
                pressureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
                int resString = getResources().getIdentifier("label_status_disable", "string", getPackageName());
                pressureTextView1.setText(resString);
              }
            }
            // Runs after the slot repaint, so if this slot's own label is missing from the list,
            // the slot ends up as not installed instead of showing the reading; the list must be
            // non-null.
            resetOtherView(sensorView);
          }else if (path.equals("/sensor/"+bikeid+"/2")) {
            //CHECK IF SENSOR HAVE ISSUES
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            // The field layout and status handling match slot 1.
            String sensor = dataMap.getString("sensor");
            // Slot 2 writes to the views bound from the _1 ids, and resetOtherView blanks it when
            // "RR" is missing from the list.
            ArrayList<String> sensorView = dataMap.getStringArrayList("sensorView");
            String zeroAlert = dataMap.getString("zeroAlert");
            String[] sensorArray = sensor.split(":");
            if(!sensor.equals("")){
              // The state test is written the other way round from slot 1 but reaches the same
              // branches: "0" or "3" disables, "2" is not synced, anything else is parsed.
              if(sensorArray[0].equals("0") || sensorArray[0].equals("3")){ //IF DISABLE
                batteryImageView2.setVisibility(View.INVISIBLE);
                temperatureTextView2.setVisibility(View.INVISIBLE);
                pressureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                int resString = getResources().getIdentifier("label_status_disable", "string", getPackageName());
                pressureTextView2.setText(resString);
              }else{ //ALL THE OTHER ALARM STATUS EXCEPT STATUS 0
                if(sensorArray[0].equals("2")){ //IF TIRE IS NOT SYNCED
                  batteryImageView2.setVisibility(View.INVISIBLE);
                  temperatureTextView2.setVisibility(View.INVISIBLE);
                  pressureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                  int resString = getResources().getIdentifier("label_status_not_synced", "string", getPackageName());
                  pressureTextView2.setText(resString);
                }else{
                  String battery = sensorArray[1];
                  String temperature = sensorArray[2];
                  String pressure = sensorArray[3];
                  String status = sensorArray[4];
                  String mode = sensorArray[5];

                  // A temperature field with no digits, such as "--", makes this parse throw
                  // NumberFormatException; the exception leaves onDataChanged, so later events in
                  // the buffer are not handled.
                  int temperatureInt = convertTemperature(temperature);

                  String prefixIcon = "ic_batt_";
                  if (mode.equals("1")) {
                    prefixIcon = "ic_batt_grey_";
                  }
                  if(status.equals("4")){
                    batteryImageView2.setVisibility(View.VISIBLE);
                    temperatureTextView2.setVisibility(View.VISIBLE);
                    pressureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                    if(pressure.equals("-1")){
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView2.setImageResource(resBatt);
                      temperatureTextView2.setText(getString(R.string.label_sensor_pressure));
                      pressureTextView2.setText(getString(R.string.label_sensor_pressure));
                    }else{
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView2.setImageResource(resBatt);
                      temperatureTextView2.setText(temperature);
                      pressureTextView2.setText(pressure);
                      if (mode.equals("1")) {
                        sensorView2.setBackgroundColor(getColor(R.color.grey));
                        pressureTextView2.setTextColor(getColor(R.color.dark_grey));
                      } else {
                        sensorView2.setBackgroundColor(getColor(R.color.black));
                      }
                    }
                  }else if(status.equals("0")){
                    batteryImageView2.setVisibility(View.VISIBLE);
                    temperatureTextView2.setVisibility(View.VISIBLE);
                    // zeroAlert must be present in status "0" items, because equals is called on
                    // it directly.
                    if (zeroAlert.equals("1")) {
                      pressureTextView2.setTextColor(Color.parseColor("#FF0000"));
                      if(temperatureInt >= 70){
                        temperatureTextView2.setTextColor(Color.parseColor("#FF0000"));
                      }else{
                        temperatureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView2.setImageResource(resBatt);
                      temperatureTextView2.setText(temperature);
                      pressureTextView2.setText(pressure);
                    } else {
                      if (mode.equals("1")) {
                        pressureTextView2.setTextColor(getColor(R.color.dark_grey));
                      } else {
                        pressureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      if(temperatureInt >= 70){
                        temperatureTextView2.setTextColor(Color.parseColor("#FF0000"));
                      }else{
                        temperatureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView2.setImageResource(resBatt);
                      temperatureTextView2.setText(temperature);
                      pressureTextView2.setText(pressure);
                    }
                    if (mode.equals("1")) {
                      sensorView2.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView2.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("8")){ //ERROR
                    batteryImageView2.setVisibility(View.INVISIBLE);
                    temperatureTextView2.setVisibility(View.INVISIBLE);
                    pressureTextView2.setTextColor(Color.parseColor("#FF0000"));
                    int resString = getResources().getIdentifier("label_status_err", "string", getPackageName());
                    pressureTextView2.setText(resString);
                    if (mode.equals("1")) {
                      sensorView2.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView2.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("9")){
                    batteryImageView2.setVisibility(View.VISIBLE);
                    temperatureTextView2.setVisibility(View.VISIBLE);
                    pressureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView2.setImageResource(resBatt);
                    temperatureTextView2.setText(temperature);
                    pressureTextView2.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView2.setBackgroundColor(getColor(R.color.grey));
                      pressureTextView2.setTextColor(getColor(R.color.dark_grey));
                    } else {
                      sensorView2.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("10")){
                    batteryImageView2.setVisibility(View.VISIBLE);
                    temperatureTextView2.setVisibility(View.VISIBLE);
                    pressureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView2.setTextColor(Color.parseColor("#FF0000"));
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView2.setImageResource(resBatt);
                    temperatureTextView2.setText(temperature);
                    pressureTextView2.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView2.setBackgroundColor(getColor(R.color.grey));
                      pressureTextView2.setTextColor(getColor(R.color.dark_grey));
                    } else {
                      sensorView2.setBackgroundColor(getColor(R.color.black));
                    }
                  }else{
                    batteryImageView2.setVisibility(View.VISIBLE);
                    temperatureTextView2.setVisibility(View.VISIBLE);
                    pressureTextView2.setTextColor(Color.parseColor("#FF0000"));
                    if(temperatureInt >= 70){
                      temperatureTextView2.setTextColor(Color.parseColor("#FF0000"));
                    }else{
                      temperatureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView2.setImageResource(resBatt);
                    temperatureTextView2.setText(temperature);
                    pressureTextView2.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView2.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView2.setBackgroundColor(getColor(R.color.black));
                    }
                  }
                }
              }
            }
            // Applied after every slot update, so each sensor item also refreshes which of the
            // four slots count as installed.
            resetOtherView(sensorView);
          }else if (path.equals("/sensor/"+bikeid+"/3")) {
            //CHECK IF SENSOR HAVE ISSUES
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            // Slot 3 uses the _2 ids and is blanked by resetOtherView when "RL" is absent.
            String sensor = dataMap.getString("sensor");
            ArrayList<String> sensorView = dataMap.getStringArrayList("sensorView");
            String zeroAlert = dataMap.getString("zeroAlert");
            // split takes a regular expression; a colon inside any field would shift every later
            // index.
            String[] sensorArray = sensor.split(":");
            if(!sensor.equals("")){
              if(sensorArray[0].equals("0") || sensorArray[0].equals("3")){ //IF DISABLE
                batteryImageView3.setVisibility(View.INVISIBLE);
                temperatureTextView3.setVisibility(View.INVISIBLE);
                pressureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                int resString = getResources().getIdentifier("label_status_disable", "string", getPackageName());
                pressureTextView3.setText(resString);
              }else{ //ALL THE OTHER ALARM STATUS EXCEPT STATUS 0
                if(sensorArray[0].equals("2")){ //IF TIRE IS NOT SYNCED
                  batteryImageView3.setVisibility(View.INVISIBLE);
                  temperatureTextView3.setVisibility(View.INVISIBLE);
                  pressureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                  int resString = getResources().getIdentifier("label_status_not_synced", "string", getPackageName());
                  pressureTextView3.setText(resString);
                }else{
                  String battery = sensorArray[1];
                  String temperature = sensorArray[2];
                  String pressure = sensorArray[3];
                  String status = sensorArray[4];
                  String mode = sensorArray[5];

                  int temperatureInt = convertTemperature(temperature);

                  String prefixIcon = "ic_batt_";
                  if (mode.equals("1")) {
                    prefixIcon = "ic_batt_grey_";
                  }

                  if(status.equals("4")){
                    batteryImageView3.setVisibility(View.VISIBLE);
                    temperatureTextView3.setVisibility(View.VISIBLE);
                    pressureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                    if(pressure.equals("-1")){
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView3.setImageResource(resBatt);
                      temperatureTextView3.setText(getString(R.string.label_sensor_pressure));
                      pressureTextView3.setText(getString(R.string.label_sensor_pressure));
                    }else{
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView3.setImageResource(resBatt);
                      temperatureTextView3.setText(temperature);
                      pressureTextView3.setText(pressure);
                      if (mode.equals("1")) {
                        sensorView3.setBackgroundColor(getColor(R.color.grey));
                        pressureTextView3.setTextColor(getColor(R.color.dark_grey));
                      } else {
                        sensorView3.setBackgroundColor(getColor(R.color.black));
                      }
                    }
                  }else if(status.equals("0")){
                    batteryImageView3.setVisibility(View.VISIBLE);
                    temperatureTextView3.setVisibility(View.VISIBLE);
                    if (zeroAlert.equals("1")) {
                      pressureTextView3.setTextColor(Color.parseColor("#FF0000"));
                      if(temperatureInt >= 70){
                        temperatureTextView3.setTextColor(Color.parseColor("#FF0000"));
                      }else{
                        temperatureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView3.setImageResource(resBatt);
                      temperatureTextView3.setText(temperature);
                      pressureTextView3.setText(pressure);
                    } else {
                      if (mode.equals("1")) {
                        pressureTextView3.setTextColor(getColor(R.color.dark_grey));
                      } else {
                        pressureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      if(temperatureInt >= 70){
                        temperatureTextView3.setTextColor(Color.parseColor("#FF0000"));
                      }else{
                        temperatureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView3.setImageResource(resBatt);
                      temperatureTextView3.setText(temperature);
                      pressureTextView3.setText(pressure);
                    }
                    if (mode.equals("1")) {
                      sensorView3.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView3.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("8")){ //ERROR
                    batteryImageView3.setVisibility(View.INVISIBLE);
                    temperatureTextView3.setVisibility(View.INVISIBLE);
                    pressureTextView3.setTextColor(Color.parseColor("#FF0000"));
                    int resString = getResources().getIdentifier("label_status_err", "string", getPackageName());
                    pressureTextView3.setText(resString);
                    if (mode.equals("1")) {
                      sensorView3.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView3.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("9")){
                    batteryImageView3.setVisibility(View.VISIBLE);
                    temperatureTextView3.setVisibility(View.VISIBLE);
                    pressureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView3.setImageResource(resBatt);
                    temperatureTextView3.setText(temperature);
                    pressureTextView3.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView3.setBackgroundColor(getColor(R.color.grey));
                      pressureTextView3.setTextColor(getColor(R.color.dark_grey));
                    } else {
                      sensorView3.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("10")){
                    batteryImageView3.setVisibility(View.VISIBLE);
                    temperatureTextView3.setVisibility(View.VISIBLE);
                    pressureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView3.setTextColor(Color.parseColor("#FF0000"));
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView3.setImageResource(resBatt);
                    temperatureTextView3.setText(temperature);
                    pressureTextView3.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView3.setBackgroundColor(getColor(R.color.grey));
                      pressureTextView3.setTextColor(getColor(R.color.dark_grey));
                    } else {
                      sensorView3.setBackgroundColor(getColor(R.color.black));
                    }
                  }else{
                    batteryImageView3.setVisibility(View.VISIBLE);
                    temperatureTextView3.setVisibility(View.VISIBLE);
                    pressureTextView3.setTextColor(Color.parseColor("#FF0000"));
                    if(temperatureInt >= 70){
                      temperatureTextView3.setTextColor(Color.parseColor("#FF0000"));
                    }else{
                      temperatureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView3.setImageResource(resBatt);
                    temperatureTextView3.setText(temperature);
                    pressureTextView3.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView3.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView3.setBackgroundColor(getColor(R.color.black));
                    }
                  }
                }
              }
            }
            // An item for slot 3 changes slots 1, 2 and 4 only through this call.
            resetOtherView(sensorView);
          }else if (path.equals("/sensor/"+bikeid+"/4")) {
            //CHECK IF SENSOR HAVE ISSUES
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            // Slot 4 uses the _3 ids, and resetOtherView maps the "FL" label to it, so label order
            // differs from slot order.
            String sensor = dataMap.getString("sensor");
            ArrayList<String> sensorView = dataMap.getStringArrayList("sensorView");
            String zeroAlert = dataMap.getString("zeroAlert");
            String[] sensorArray = sensor.split(":");
            if(!sensor.equals("")){
              if(sensorArray[0].equals("0") || sensorArray[0].equals("3")){ //IF DISABLE
                batteryImageView4.setVisibility(View.INVISIBLE);
                temperatureTextView4.setVisibility(View.INVISIBLE);
                pressureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                int resString = getResources().getIdentifier("label_status_disable", "string", getPackageName());
                pressureTextView4.setText(resString);
              }else{ //ALL THE OTHER ALARM STATUS EXCEPT STATUS 0
                if(sensorArray[0].equals("2")){ //IF TIRE IS NOT SYNCED
                  batteryImageView4.setVisibility(View.INVISIBLE);
                  temperatureTextView4.setVisibility(View.INVISIBLE);
                  pressureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                  int resString = getResources().getIdentifier("label_status_not_synced", "string", getPackageName());
                  pressureTextView4.setText(resString);
                }else{
                  String battery = sensorArray[1];
                  String temperature = sensorArray[2];
                  String pressure = sensorArray[3];
                  String status = sensorArray[4];
                  String mode = sensorArray[5];

                  int temperatureInt = convertTemperature(temperature);

                  String prefixIcon = "ic_batt_";
                  if (mode.equals("1")) {
                    prefixIcon = "ic_batt_grey_";
                  }

                  if(status.equals("4")){
                    batteryImageView4.setVisibility(View.VISIBLE);
                    temperatureTextView4.setVisibility(View.VISIBLE);
                    pressureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                    if(pressure.equals("-1")){
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView4.setImageResource(resBatt);
                      temperatureTextView4.setText(getString(R.string.label_sensor_pressure));
                      pressureTextView4.setText(getString(R.string.label_sensor_pressure));
                    }else{
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView4.setImageResource(resBatt);
                      temperatureTextView4.setText(temperature);
                      pressureTextView4.setText(pressure);
                      if (mode.equals("1")) {
                        sensorView4.setBackgroundColor(getColor(R.color.grey));
                        pressureTextView4.setTextColor(getColor(R.color.dark_grey));
                      } else {
                        sensorView4.setBackgroundColor(getColor(R.color.black));
                      }
                    }
                  }else if(status.equals("0")){
                    batteryImageView4.setVisibility(View.VISIBLE);
                    temperatureTextView4.setVisibility(View.VISIBLE);
                    if (zeroAlert.equals("1")) {
                      pressureTextView4.setTextColor(Color.parseColor("#FF0000"));
                      if(temperatureInt >= 70){
                        temperatureTextView4.setTextColor(Color.parseColor("#FF0000"));
                      }else{
                        temperatureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView4.setImageResource(resBatt);
                      temperatureTextView4.setText(temperature);
                      pressureTextView4.setText(pressure);
                    } else {
                      if (mode.equals("1")) {
                        pressureTextView4.setTextColor(getColor(R.color.dark_grey));
                      } else {
                        pressureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      if(temperatureInt >= 70){
                        temperatureTextView4.setTextColor(Color.parseColor("#FF0000"));
                      }else{
                        temperatureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                      }
                      int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                      batteryImageView4.setImageResource(resBatt);
                      temperatureTextView4.setText(temperature);
                      pressureTextView4.setText(pressure);
                    }
                    if (mode.equals("1")) {
                      sensorView4.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView4.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("8")){ //ERROR
                    batteryImageView4.setVisibility(View.INVISIBLE);
                    temperatureTextView4.setVisibility(View.INVISIBLE);
                    pressureTextView4.setTextColor(Color.parseColor("#FF0000"));
                    int resString = getResources().getIdentifier("label_status_err", "string", getPackageName());
                    pressureTextView4.setText(resString);
                    if (mode.equals("1")) {
                      sensorView4.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView4.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("9")){
                    batteryImageView4.setVisibility(View.VISIBLE);
                    temperatureTextView4.setVisibility(View.VISIBLE);
                    pressureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView4.setImageResource(resBatt);
                    temperatureTextView4.setText(temperature);
                    pressureTextView4.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView4.setBackgroundColor(getColor(R.color.grey));
                      pressureTextView4.setTextColor(getColor(R.color.dark_grey));
                    } else {
                      sensorView4.setBackgroundColor(getColor(R.color.black));
                    }
                  }else if(status.equals("10")){
                    batteryImageView4.setVisibility(View.VISIBLE);
                    temperatureTextView4.setVisibility(View.VISIBLE);
                    pressureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                    temperatureTextView4.setTextColor(Color.parseColor("#FF0000"));
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView4.setImageResource(resBatt);
                    temperatureTextView4.setText(temperature);
                    pressureTextView4.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView4.setBackgroundColor(getColor(R.color.grey));
                      pressureTextView4.setTextColor(getColor(R.color.dark_grey));
                    } else {
                      sensorView4.setBackgroundColor(getColor(R.color.black));
                    }
                  }else{
                    batteryImageView4.setVisibility(View.VISIBLE);
                    temperatureTextView4.setVisibility(View.VISIBLE);
                    pressureTextView4.setTextColor(Color.parseColor("#FF0000"));
                    if(temperatureInt >= 70){
                      temperatureTextView4.setTextColor(Color.parseColor("#FF0000"));
                    }else{
                      temperatureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
                    }
                    int resBatt = getResources().getIdentifier(prefixIcon + battery, "drawable", getPackageName());
                    batteryImageView4.setImageResource(resBatt);
                    temperatureTextView4.setText(temperature);
                    pressureTextView4.setText(pressure);
                    if (mode.equals("1")) {
                      sensorView4.setBackgroundColor(getColor(R.color.grey));
                    } else {
                      sensorView4.setBackgroundColor(getColor(R.color.black));
                    }
                  }
                }
              }
            }
            resetOtherView(sensorView);
          }else {
            // Items for another bike id, and any unknown path, fall through to here and are only
            // logged.
            Log.e(TAG, "Other path: " + path);
          }
        } else if ( event.getType() == DataEvent.TYPE_DELETED ) {
          // Deletions are logged only; the slots keep their last values.
          Log.v(TAG, "Data deleted : " + event.getDataItem().toString());
        } else {
          Log.v(TAG, "Unknown data type");
        }
      }
    }else{ //error receiving data
      Log.e(TAG, "Error receiving data in onDataChanged.");
    }
  }

  /**
   * Turns a displayed temperature string into a whole number for the 70 threshold. A value ending
   * in "F" keeps digits and dots, subtracts 32 and scales by 0.55: "104F" gives 72 × 0.55 = 39.6,
   * cast to 39. Any other value keeps only its digits, so "38C" gives 38. An empty string throws
   * at the substring call, and a value left with no digits throws NumberFormatException.
   */
  private int convertTemperature(String temperature) {
    String lastCharacter = temperature.substring(temperature.length() - 1);
    if(lastCharacter.equals("F")) {
      String degree = temperature.replaceAll("[^\\d.]", "");
      double tempDegree = Double.parseDouble(degree);
      double convertDegree = tempDegree - 32;
      // The cast truncates toward zero, so a negative product moves up: 30F gives -2 × 0.55 =
      // -1.1, cast to -1.
      int finalDegree = (int) (convertDegree * 0.55);
      return finalDegree;
    }
    // Every non-digit character is removed before parsing.
    int temperatureInt = Integer.valueOf(temperature.replaceAll("[^0-9]", ""));
    return temperatureInt;
  }

  /**
   * Blanks each slot whose label is missing from the list: the background turns black, battery and
   * temperature are hidden, and pressure shows label_status_no_install in white. Labels map to
   * slots as "FL" to 4, "FR" to 1, "RL" to 3 and "RR" to 2. Slots whose label is present are left
   * untouched, so an empty list blanks all four, and matching is by exact string.
   */
  private void resetOtherView(ArrayList<String> sensor){
    if(!sensor.contains("FL")){
      sensorView4.setBackgroundColor(getColor(R.color.black));
      batteryImageView4.setVisibility(View.INVISIBLE);
      temperatureTextView4.setVisibility(View.INVISIBLE);
      pressureTextView4.setTextColor(Color.parseColor("#FFFFFF"));
      int resString = getResources().getIdentifier("label_status_no_install", "string", getPackageName());
      pressureTextView4.setText(resString);
    }

    if(!sensor.contains("FR")){
      sensorView1.setBackgroundColor(getColor(R.color.black));
      batteryImageView1.setVisibility(View.INVISIBLE);
      temperatureTextView1.setVisibility(View.INVISIBLE);
      pressureTextView1.setTextColor(Color.parseColor("#FFFFFF"));
      int resString = getResources().getIdentifier("label_status_no_install", "string", getPackageName());
      pressureTextView1.setText(resString);
    }

    if(!sensor.contains("RL")){
      sensorView3.setBackgroundColor(getColor(R.color.black));
      batteryImageView3.setVisibility(View.INVISIBLE);
      temperatureTextView3.setVisibility(View.INVISIBLE);
      pressureTextView3.setTextColor(Color.parseColor("#FFFFFF"));
      int resString = getResources().getIdentifier("label_status_no_install", "string", getPackageName());
      pressureTextView3.setText(resString);
    }

    // Each check is independent, so duplicates in the list change nothing and several slots can be
    // blanked in one call.
    if(!sensor.contains("RR")){
      sensorView2.setBackgroundColor(getColor(R.color.black));
      batteryImageView2.setVisibility(View.INVISIBLE);
      temperatureTextView2.setVisibility(View.INVISIBLE);
      pressureTextView2.setTextColor(Color.parseColor("#FFFFFF"));
      int resString = getResources().getIdentifier("label_status_no_install", "string", getPackageName());
      pressureTextView2.setText(resString);
    }
  }

  /**
   * Puts one data item for the paired device, called by the heartbeat every INTERVAL_HEARTBEAT
   * seconds while the screen is resumed. The outcome is only logged; a failed put is not retried
   * except by the next heartbeat.
   */
  public void sendSensorData() {
    Log.e(TAG, "Sending Data to mobile in BikeMainActivity");
    // Every heartbeat writes the same path, so each put replaces the previous item, and the
    // timestamp makes consecutive contents differ.
    PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/sensor");

    // Add data to map
    putDataMapRequest.getDataMap().putLong("timestamp", System.currentTimeMillis()/1000);
    putDataMapRequest.getDataMap().putString("bikeid", bikeid);

    PutDataRequest request = putDataMapRequest.asPutDataRequest();
    // Urgent requests are synced right away instead of being batched by the data layer.
    request.setUrgent();

    // The put is asynchronous; the listeners below run after this method has returned.
    Wearable.getDataClient(this).putDataItem(request)
            .addOnSuccessListener(new OnSuccessListener<DataItem>() {
              @Override
              public void onSuccess(DataItem dataItem) {
                Log.d(TAG, "Sending message was successful: " + dataItem);
              }
            })
            .addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(Exception e) {
                Log.e(TAG, "Sending message failed: " + e);
              }
            });
  }

  /**
   * Current time in whole seconds since the epoch; the division truncates, so 1500 ms gives 1.
   * Used by the warning freshness check in onDataChanged.
   */
  public long getUTCEpoch() {
    Log.e(TAG, "Get UTC Epoch");
    return System.currentTimeMillis() / 1000;
  }

  /**
   * Self-rescheduling loop: each run sends one item and posts itself again after 3000 ms. Only
   * removeCallbacks in onPause or onDestroy stops it, and posting it a second time without removal
   * would run two loops at once.
   */
  private class HeartbeatRunnable implements Runnable {
    @Override
    public void run() {
      Log.e("heartbeat", "heartbeat");
      sendSensorData();
      // Rescheduling right after the asynchronous put means the next run is timed from the start
      // of this one, not from when the put completes.
      handler.postDelayed(this, INTERVAL_HEARTBEAT * 1000);
    }
  }
}
