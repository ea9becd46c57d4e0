/*
 * Keeps a paired watch supplied with the user's bikes and their tire sensor readings over the
 * Wearable data layer. On creation it registers itself as a data listener, builds the bike list
 * and pushes it along with a sensor item that holds only a timestamp. After that it answers
 * requests the watch writes to /watchStatus, /sensor and /initWatch, but only when the request's
 * timestamp is at most ten seconds old. loadBikes builds bike summaries into the shared bikeInfos
 * list, which is sent under /bikeList, while loadSensors formats one colon-separated record per
 * sensor and writes it under a path for each bike and tire position. Every send is an urgent put
 * whose success or failure is only logged, with no retry.
 */
package my.com.valletra.fobobike2.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;

import app.document.UnitHelper;
import app.document.UserSession;
import app.document.GaugePressureHelper;

/**
 * Runs as an unbound started service. Its data listener is added in onCreate and removed in
 * onDestroy, so requests from the watch are handled only while an instance exists.
 */
@SuppressWarnings("ALL")
public class WearService extends Service implements DataClient.OnDataChangedListener {

    private static final String TAG = WearService.class.getSimpleName();
    /**
     * Working flags for loadBikes. They are reset at the start of each bike and read once to
     * choose that bike's status code, so after a load they hold only the last bike's result.
     */
    boolean hasGreyout = false;

    boolean hasZeroAlert = false;
    private List<DataEvent> pendingItems;

    private List<Bike> bikes;

    /**
     * Holds one "id:name:type:status" string per named bike. loadBikes clears and refills it, and
     * both bike-list senders read it directly, so any send reflects whatever the last load
     * produced.
     */
    private ArrayList<String> bikeInfos;

    /**
     * The unit label follows the TEMP_UNIT preference, which defaults to celsius. Any stored value
     * other than "celsius" gets the fahrenheit label, and UnitHelper does the numeric conversion.
     */
    private String formatTemperature (int temperature) {
        String temp = FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius");
        String label = temp.equals("celsius") ? getString(R.string.celsius) : getString(R.string.fahrenheit);
        return UnitHelper.convertTemperature(String.valueOf(temperature)) + label;
    }

    /**
     * Adds the gauge offset, rounded up, before formatting. For example, a raw reading of 30 with
     * an offset of 1.2 becomes 30 + 2 = 32.
     */
    private String formatPressure (int pressure) {
        return UnitHelper.formatPressure(pressure + (int)Math.ceil(GaugePressureHelper.getGaugePressure()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public WearService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        pendingItems = new ArrayList<>();
        bikes = new ArrayList<>();
        bikeInfos = new ArrayList<String>();
        // Pairs with removeListener in onDestroy. Without the removal, the data client would keep
        // delivering events to a destroyed service.
        Wearable.getDataClient(this).addListener(this);
        // Loads without sending, so that sendBikeInitData below transmits the list once, together
        // with a timestamp.
        loadBikes(false);
        sendBikeInitData();
        sendSensorInitData();
    }

    @Override
    public void onDestroy() {
        Wearable.getDataClient(this).removeListener(this);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system will not recreate this service until something
        // starts it again.
        return START_NOT_STICKY;
    }


    /**
     * Walks every event in the batch. Type 1 is a changed item and type 2 is a deleted one,
     * matching the data layer's event constants. Changed items are dispatched on their path, and
     * each handled path applies the same ten-second freshness rule before acting.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        Log.e(TAG, "OnDataChanged: " + dataEvents);
        // A failed batch status drops the whole batch, with no per-event handling.
        if(!dataEvents.getStatus().isSuccess()){
            Log.e(TAG, "Error receiving data in onDataChanged.");
            return;
        }
        for (DataEvent dataEvent : dataEvents) {
            if(dataEvent.getType() == 1) {
                switch (dataEvent.getDataItem().getUri().getPath()) {
                    case "/watchStatus":
                        String path = dataEvent.getDataItem().getUri().getPath();
                        Log.e(TAG, "found path " + path );
                        DataMapItem watchStatusMap = DataMapItem.fromDataItem(dataEvent.getDataItem());
                        long timeStamp = watchStatusMap.getDataMap().getLong("timestamp", 0);

                        Log.e(TAG, "Last wrote status time: " + timeStamp);
                        // Both times are in whole seconds. With now = 1000, a stamp of 995 gives 5
                        // and is handled, while a stamp of 985 gives 15 and is ignored. A missing
                        // timestamp defaults to 0, so such a request is always ignored.
                        if (getUtcEpoch() - timeStamp > 10) {
                            Log.e(TAG, "Not enough status timeout");
                        } else {
                            // loadBikes(true) already sends after each bike, but with no bikes its
                            // loop sends nothing, so this call is what delivers an empty list.
                            loadBikes(true);
                            sendBikeList();
                        }
                        break;
                    case "/sensor":
                        path = dataEvent.getDataItem().getUri().getPath();
                        Log.e(TAG, "found path " + path );
                        DataMapItem mapSensor = DataMapItem.fromDataItem(dataEvent.getDataItem());
                        long timeStampSensor = mapSensor.getDataMap().getLong("timestamp", 0);

                        String bikeId = mapSensor.getDataMap().getString("bikeid");
                        Log.e(TAG, "Last wrote status time: " + timeStampSensor);
                        Log.e(TAG, "Bikeid: " + bikeId);
                        if (getUtcEpoch() - timeStampSensor > 10) {
                            Log.e(TAG, "Not enough status timeout");
                        } else {
                            // A missing or empty bikeid does nothing. The item written by
                            // sendSensorInitData carries no bikeid, so it ends here.
                            if (bikeId != null && !bikeId.equals("")) {
                                Bike bike = Bike.getInstance(bikeId);
                                if (bike != null) {
                                    loadSensors(bikeId);
                                } else {
                                    // The id no longer resolves to a bike, so the watch gets a
                                    // warning on /warning instead of sensor data.
                                    sendWarningMessage(FoboApplication.instance.getString(R.string.bike_no_longer_exists_warning));
                                }
                            }
                        }
                        break;
                    case  "/initWatch":
                        //check if the data is new

                        path = dataEvent.getDataItem().getUri().getPath();
                        Log.e(TAG, "found path " + path );
                        mapSensor = DataMapItem.fromDataItem(dataEvent.getDataItem());
                        timeStamp = mapSensor.getDataMap().getLong("timestamp", 0);
                        Log.e(TAG, "Last wrote status time: " + timeStamp);
                        if (getUtcEpoch() - timeStamp > 10) {
                            Log.e(TAG, "Not enough status timeout");

                        } else {
                            // Re-sends the current bikeInfos as they stand, without reloading
                            // them.
                            sendBikeInitData();
                            sendSensorInitData();
                        }
                        break;
                    // Paths outside the three above are only logged.
                    default:
                        path = dataEvent.getDataItem().getUri().getPath();
                        Log.e(TAG, "Other path: " + path);
                }
            } else if (dataEvent.getType() == 2) {
                String uri = dataEvent.getDataItem().toString();
                Log.v(TAG, "Data deleted : " + uri);
            } else {
                Log.v(TAG, "Unknown data type");
            }
        }
    }

    /**
     * Returns seconds since the epoch, truncated by integer division, to match the second-based
     * timestamps the watch writes.
     */
    public long getUtcEpoch() {
        Log.e(TAG, "Get UTC Epoch");
        return System.currentTimeMillis() / 1000;
    }

    public void sendBikeInitData() {
        Log.e(TAG, "Init Bike Data to wear");

        // Uses the same /bikeList path as sendBikeList. The two differ only in that this one adds
        // a timestamp.
        PutDataMapRequest bikeMap = PutDataMapRequest.create("/bikeList");
        bikeMap.getDataMap().putStringArrayList("message", bikeInfos);
        // The changing timestamp makes each put differ from the stored item, so the data layer
        // reports a change even when the bike list itself is the same.
        bikeMap.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000);

        PutDataRequest request = bikeMap.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(FoboApplication.instance)
                .putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem result) {
                Log.d(TAG, "Sending message was successful: " + result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Sending message failed: " + e);
            }
        });


    }

    public void sendSensorInitData() {
        Log.e(TAG, "Init Sensor Data to wear");

        // Carries only a timestamp, with no bikeid or readings.
        PutDataMapRequest sensorMap = PutDataMapRequest.create("/sensor");
        sensorMap.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000);
        PutDataRequest request = sensorMap.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(FoboApplication.instance)
                .putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem result) {
                Log.d(TAG, "Sending message was successful: " + result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Sending message failed: " + e);
            }
        });

    }


    /**
     * Rebuilds bikeInfos from the bike store, giving each bike a status code taken from its
     * sensors. It optionally pushes the list to the watch as it goes.
     */
    public void loadBikes(boolean sendToWear) {

        Log.e(TAG, "load bikes");
        Log.e(TAG, "user: " + UserSession.getUserId());
        bikeInfos.clear();
        // Replaces the bikes list. Each entry is then looked up again by id to read its sensor
        // map.
        bikes = Bike.listby();
        for (Bike bike : bikes) {
            hasGreyout = false;
            hasZeroAlert = false;
            Log.e(TAG, "Start Bike");
            Bike fetchBike = Bike.getInstance(bike.getBikeId());
            if(fetchBike != null) {
                Map<Integer, String> sensorbda = fetchBike.getSensors();

                if (sensorbda != null && !hasZeroAlert) {
                    Log.e(TAG, "sensorbda isnt null");
                    for (String sensorId : sensorbda.values()) {
                        Log.e(TAG, "Sensor: " + sensorId);
                        Sensor sensor = Sensor.getInstance(sensorId);
                        if(sensor != null) {
                            // Alert types 4 and 9 only grey the bike out when the sensor is stale.
                            // The minutes are computed by integer division, so 250 seconds gives 4
                            // and counts, while 239 seconds gives 3 and does not.
                            if(sensor.getAlertType() == 4 || sensor.getAlertType() == 9) {
                                if (((new Date().getTime() / 1000) - sensor.getLastSeenTimestamp())/60 > 3) {
                                    Log.e(TAG, "Discover greyout");
                                    hasGreyout = true;
                                }
                            } else if (sensor.getAlertType() != 0) {
                                hasZeroAlert = true;
                                break;
                            } else {
                                // The bike's zero-alert setting counts only once a readable sensor
                                // with alert type 0 is reached. A bike with no readable sensors
                                // stays at "0".
                                if(fetchBike.isGetZeroAlert()) {
                                    hasZeroAlert = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Status codes: "1" means alerted, "2" means greyed out with no alert, and "0" means
            // neither.
            String temp = "0";
            if(hasZeroAlert)
                temp = "1";
            else if(hasGreyout)
                temp = "2";
            // Bikes without a name are still scanned but left out of the list.
            if (bike.getName() != null) {
                String info = bike.getBikeId() + ":" + bike.getName() + ":" + bike.getBikeType() + ":" + temp;
                bikeInfos.add(info);
                Log.e(TAG, "Bike Info: " + info);
            }
            // When sendToWear is true, the list is sent after every bike, so the watch receives
            // one put per bike, each holding the entries gathered so far.
            if(sendToWear)
                sendBikeList();
        }
    }

    /**
     * Sends one record per readable sensor of the given bike. When the bike has no sensor slots,
     * it sends an empty view reset instead.
     */
    public void loadSensors(String bikeId) {
        Log.e(TAG, "load Sensor");
        String battery;
        String temperature;
        String pressure;
        String sensorDetails;
        int pres;
        String lastSeen;
        if (bikeId != null) {
            Log.e(TAG, "Retreat bike ID successful");
            // Refreshes bikeInfos without sending them to the watch.
            loadBikes(false);
            Bike bike = Bike.getInstance(bikeId);
            if(bike != null) {
                Map<Integer, String> sensorbda = bike.getSensors();
                ArrayList<String> sensorView = new ArrayList<>();
                if (sensorbda != null) {
                    // One label per slot key. This includes slots whose sensor id is empty or
                    // unresolved, so the view can list positions that send no record.
                    for(Integer i : sensorbda.keySet()) {
                        sensorView.add(Sensor.getTirePositionLabel(i));
                    }
                    for (String sensorId : sensorbda.values()) {
                        if (sensorId != null && !sensorId.equals("")) {
                            Log.e(TAG, "Sensor: " + sensorId);
                            Sensor sensor = Sensor.getInstance(sensorId);
                            if(sensor != null) {
                                pres = sensor.getPressure();
                                // Readings from 0 to 9 are flattened to 0, while negative values
                                // pass through. For example, a reading of 5 with an offset of 1.2
                                // is sent as formatPressure(2).
                                if(pres >= 0 && pres <10)
                                    pres = 0;
                                pressure = formatPressure(pres);

                                boolean isMidget = Sensor.isMidgetSensor(sensor.getType());
                                battery = Sensor.checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), isMidget);

                                temperature = formatTemperature(sensor.getTemperature());

                                // The stale flag is "1" after more than 300 seconds. This
                                // threshold is separate from the greyout rule in loadBikes, which
                                // needs at least 240 seconds.
                                long diff = (new Date().getTime() / 1000) - sensor.getLastSeenTimestamp();
                                lastSeen = "0";
                                if(diff > 300) {
                                    lastSeen = "1";
                                }
                                //"status:battery:temperature:pressure:alert:lastSeen"
                                sensorDetails = sensor.getStatus() + ":" + battery + ":" + temperature + ":" + pressure + ":" + sensor.getAlertType() + ":" +lastSeen;
                                Log.e(TAG, "Details " + sensorDetails);
                                String zeroAlert = "0";
                                if(bike.isGetZeroAlert()){
                                    zeroAlert = "1";
                                }
                                Log.e(TAG, "Sending zeroAlert: " + zeroAlert);
                                // The path's position comes from the sensor's own tire position,
                                // not the map key. Every record also carries the bike's full list
                                // of position labels.
                                sendSensorData(sensor.getBikeId(), String.valueOf(sensor.getTirePosition()), sensorDetails, sensorView, zeroAlert);
                            }
                        }
                    }
                }
                // A reset is sent only when the bike has no slots. Otherwise the watch receives
                // the view inside each sensor record.
                if(sensorView.isEmpty()) {
                    Log.e(TAG, "sensorView is empty");
                    Log.e(TAG, "sensorView: " + sensorView.toString());
                    if (bike.getBikeId() != null) {
                        Log.e(TAG, "wheelchair key is not null");
                        sendSensorView(bike.getBikeId(), sensorView);
                    } else {
                        Log.e(TAG, "wheelchair key is null");
                        // String concatenation turns a null id into the path
                        // "/resetSensorView/null".
                        sendSensorView(null, sensorView);
                    }
                } else {
                    Log.e(TAG, "sensorView is not empty");
                    Log.e(TAG, "sensorView: " + sensorView.toString());
                }
            }
        }
    }

    /**
     * Writes the warning text with a timestamp, so that repeating the same warning still changes
     * the item.
     */
    public void sendWarningMessage(String warningMsg) {
        Log.e(TAG, "Update Mobile Data to wear");
        PutDataMapRequest map = PutDataMapRequest.create("/warning");
        map.getDataMap().putString("message", warningMsg);
        map.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000);

        PutDataRequest request = map.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(FoboApplication.instance)
                .putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem result) {
                Log.d(TAG, "Sending message was successful: " + result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Sending message failed: " + e);
            }
        });
    }

    /**
     * The bike id becomes the last path segment, so each bike's reset is a separate data item.
     */
    public void sendSensorView(String bikeId, ArrayList<String> sensorView) {
        Log.e(TAG, "Send Sensor Data to wear");
        PutDataMapRequest map = PutDataMapRequest.create("/resetSensorView/" + bikeId);
        map.getDataMap().putStringArrayList("sensorView", sensorView);
        map.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000);

        PutDataRequest request = map.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(FoboApplication.instance)
                .putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem result) {
                Log.d(TAG, "Sending message was successful: " + result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Sending message failed: " + e);
            }
        });
    }

    /**
     * Writes one item per bike and position. A null bikeId or pos appears as "null" in the path.
     * The timestamp makes each record a new change, even when the readings repeat.
     */
    public void sendSensorData(String bikeId, String pos, String message, ArrayList<String> sensorView, String zeroAlert) {
        Log.e(TAG, "Send Sensor Data to wear");
        PutDataMapRequest map = PutDataMapRequest.create("/sensor/" + bikeId + "/" + pos);
        map.getDataMap().putString("sensor", message);
        map.getDataMap().putStringArrayList("sensorView", sensorView);
        // send the new view too
        map.getDataMap().putString("zeroAlert", zeroAlert);
        map.getDataMap().putLong("timestamp", System.currentTimeMillis() / 1000);

        PutDataRequest request = map.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(FoboApplication.instance)
                .putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem result) {
                Log.d(TAG, "Sending message was successful: " + result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Sending message failed: " + e);
            }
        });
    }


    /**
     * Carries no timestamp, unlike sendBikeInitData, so its content depends on bikeInfos alone.
     */
    public void sendBikeList() {
        Log.e(TAG, "Update Mobile Data to wear");

        PutDataMapRequest bikeMap = PutDataMapRequest.create("/bikeList");
        bikeMap.getDataMap().putStringArrayList("message", bikeInfos);

        PutDataRequest request = bikeMap.asPutDataRequest();
        request.setUrgent();
        Wearable.getDataClient(FoboApplication.instance)
                .putDataItem(request).addOnSuccessListener(new OnSuccessListener<DataItem>() {
            @Override
            public void onSuccess(DataItem result) {
                Log.d(TAG, "Sending message was successful: " + result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Sending message failed: " + e);
            }
        });
    }
}
