/*
 * Shows a floating map bubble for a marker with up to four tire sensor readings of a group member.
 * onOpen asks MapActivity to hide info windows, stores the marker id in the
 * MAP_FRAGMENT_OPEN_INFO_WINDOWS preference, binds layout views into fields and then loads the
 * member. loadGroupMember either fills rows through readSensors or hides the bubble and clears
 * that preference. Each tire row's views are found by names built from the tire position, and the
 * state methods set text, battery icon and colours. currentTemperature is shared state:
 * readSensors sets it just before applyTireColors reads it.
 */
package app.map;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.MapActivity;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.Sensor;

import app.document.CrashLogReporter;
import app.document.UnitHelper;

import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Marker;

import org.osmdroid.views.overlay.infowindow.InfoWindow;

import org.osmdroid.views.MapView;

/**
 * Inflation is left to osmdroid's InfoWindow; every view lookup here goes through the inherited
 * mView, so the methods below only work after the superclass has built it.
 */
public class InfoBubble extends InfoWindow {
    String title = "";
    String memberId = "";
    String temperatureUnit = "";
    String defaultLabel = "default";
    /**
     * Raw temperature of the last sensor with status 1; applyTireColors compares it with 70, so it
     * must be set before that call for the same tire.
     */
    int currentTemperature;

    LinearLayout infoLayout;
    LinearLayout windowLayout;

    /**
     * Bound by fixed ids in onOpen, while the per-tire code finds its rows again through
     * floating_sensorView<n> names rather than through these fields.
     */
    RelativeLayout sensorRow1;
    RelativeLayout sensorRow2;
    RelativeLayout sensorRow3;
    RelativeLayout sensorRow4;


    public InfoBubble(MapView mapView) {
        // The floating layout id is passed up so the superclass inflates it against mapView.
        super(R.layout.map_marker_floating, mapView);
    }




    @Override
    public void onClose() {
        // Closing this bubble hides info windows through MapActivity; the stored open-window
        // preference is not touched here.
        MapActivity.hideInfoWindows();
    }

    @Override
    public void onOpen(Object item) {
    MapActivity.hideInfoWindows();

        // item must be a Marker; any other type throws ClassCastException here.
        OverlayWithIW marker = (Marker) item;
        // The marker's id is the key for both GroupMember.getInstance and the preference below.
        title = marker.getTitle();
        memberId = marker.getId();
    MapActivity.hideInfoWindows();

        // Every path ends with the preference holding memberId; the nested check only skips a
        // write that would change nothing. Example: stored "" gets "B", stored "A" gets "B",
        // stored "B" is left alone.
        if (!FoboApplication.instance
                .getStringPreference("MAP_FRAGMENT_OPEN_INFO_WINDOWS", "").equals("")) {
            if (!FoboApplication.instance
                    .getStringPreference("MAP_FRAGMENT_OPEN_INFO_WINDOWS", "").equals(memberId)) {
                FoboApplication.instance.putStringPreference(
                        "MAP_FRAGMENT_OPEN_INFO_WINDOWS", memberId);
            }
        } else {
            FoboApplication.instance.putStringPreference(
                    "MAP_FRAGMENT_OPEN_INFO_WINDOWS", memberId);
        }

        TextView titleTextView = (TextView) mView.findViewById(R.id.floating_titleTextView);

        // These fields must be bound before loadGroupMember, whose fallback branches hide
        // infoLayout and windowLayout.
        infoLayout = (LinearLayout) mView.findViewById(R.id.floating_layout);
        windowLayout = (LinearLayout) mView.findViewById(R.id.floating_windowLayout);
        sensorRow1 = (RelativeLayout) mView.findViewById(R.id.floating_sensorrow1);
        sensorRow2 = (RelativeLayout) mView.findViewById(R.id.floating_sensorrow2);
        sensorRow3 = (RelativeLayout) mView.findViewById(R.id.floating_sensorrow3);
        sensorRow4 = (RelativeLayout) mView.findViewById(R.id.floating_sensorrow4);

        titleTextView.setText(title);

        loadGroupMember();

    }


    /**
     * Only a non-null member with a non-null, non-empty sensor map reaches readSensors; a null
     * member, null sensors or an empty map all hide both layouts, drop the stored id and hide info
     * windows.
     */
    private void loadGroupMember() {
        GroupMember member = GroupMember.getInstance(memberId);
        if (member != null) {
            if (member.getSensors() != null) {
                Map<Integer, Map<String, String>> sensors = member.getSensors();
                if (!sensors.isEmpty()) {
                    readSensors(sensors);
                }else{
                    hide(infoLayout);
                    hide(windowLayout);
                    FoboApplication.instance
                            .removePreference("MAP_FRAGMENT_OPEN_INFO_WINDOWS");
                    MapActivity.hideInfoWindows();
                }
            } else {
                hide(infoLayout);
                hide(windowLayout);
                FoboApplication.instance
                        .removePreference("MAP_FRAGMENT_OPEN_INFO_WINDOWS");
                MapActivity.hideInfoWindows();
            }
        } else {
            hide(infoLayout);
            hide(windowLayout);
            FoboApplication.instance
                    .removePreference("MAP_FRAGMENT_OPEN_INFO_WINDOWS");
            MapActivity.hideInfoWindows();
        }
    }

    /**
     * Looks up keys 1 to 4 as boxed Integers, so a map keyed any other way shows nothing. Each
     * field is a String parsed with Integer.valueOf; a missing or non-numeric value throws, the
     * catch below ends the loop, and later tires keep whatever they showed before.
     */
    private void readSensors(Map sensors) {
        try {
            for (int i = 1; i <= 4; i++) {
                if (sensors.get(i) != null) {
                    Map sensor = (Map) sensors.get(i);
                    int sensorStatus = Integer.valueOf((String) sensor
                            .get("status"));
                    int tirePosition = Integer.valueOf((String) sensor
                            .get("tirePosition"));
                    int pressureVal = Integer.valueOf((String) sensor
                            .get("pressure"));
                    int temperatureVal = Integer.valueOf((String) sensor
                            .get("temperature"));
                    int batteryVal = Integer.valueOf((String) sensor
                            .get("battery"));
                    int alertType = Integer.valueOf((String) sensor
                            .get("alertType"));
                    final String sensorType = (String) sensor
                            .get("sensorType");

                    // Stored positions are one-based and view id names zero-based: tirePosition
                    // "1" selects floating_sensorView0 and its sibling views.
                    tirePosition = tirePosition - 1;

                    final RelativeLayout sensorRow = (RelativeLayout) mView
                            .findViewById(FoboApplication.getResourceId(
                                    "floating_sensorView" + tirePosition, "id"));
                    ImageView batImg = (ImageView) mView
                            .findViewById(FoboApplication.getResourceId(
                                    "floating_batteryImageView" + tirePosition,
                                    "id"));
                    TextView tempTxt = (TextView) mView
                            .findViewById(FoboApplication.getResourceId(
                                    "floating_temperatureView" + tirePosition,
                                    "id"));
                    TextView pressTxt = (TextView) mView
                            .findViewById(FoboApplication.getResourceId(
                                    "floating_pressureTextView" + tirePosition,
                                    "id"));

                    // The row is made visible before the status is checked, so every status path
                    // below starts from a shown row.
                    show(sensorRow);
                    show(batImg);
                    show(tempTxt);
                    show(pressTxt);

                    // Status 1 shows live readings, 0 or 3 the empty state, and any other value,
                    // such as 2, the error state.
                    if (sensorStatus == 1) {
                        pressTxt.setText(UnitHelper
                                .formatPressure(pressureVal));
                        String converted = UnitHelper
                                .convertTemperature(String
                                        .valueOf(temperatureVal));
                        tempTxt.setText(converted + temperatureUnit);
                        boolean isMidgetSensor = Sensor.isMidgetSensor(sensorType);
                        // The drawable name is "ic_batt_" followed by whatever checkBatteryStatus
                        // returns for this battery value, temperature and sensor type.
                        batImg.setImageDrawable(FoboApplication.getDrawableByName("ic_batt_" + Sensor.checkBatteryStatus(batteryVal, temperatureVal, isMidgetSensor)));
                        // Stored before colouring so the temperature threshold in applyTireColors
                        // uses this tire's reading, not the previous one's.
                        currentTemperature = temperatureVal;
                        applyTireColors(alertType, 0L, tirePosition);

                    } else if (sensorStatus == 0 || sensorStatus == 3) {
                        setEmptyState(tirePosition);
                    } else {
                        setErrorState(tirePosition);
                    }
                }

            }
        } catch (Exception e) {
            // A crash report is only sent when there is a current activity; all four listener
            // callbacks are empty, so the outcome is ignored.
            if (FoboApplication.instance.getCurrentActivity() != null) {
                CrashLogReporter.sendCrashReport(FoboApplication.instance.getCurrentActivity(), "MapCustomInfoBubble", "readSensor", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onNoInternetConnection() {
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {
                    }
                });

            }

        }

    }

    /**
     * Temperature and battery become INVISIBLE, keeping their space, while pressure text shows
     * sensor_error on the no_sensor background; it differs from setEmptyState only in that string.
     */
    private void setErrorState(final int tirePosition) {
        final RelativeLayout sensorRow = (RelativeLayout) mView
                .findViewById(FoboApplication.getResourceId(
                        "floating_sensorView" + tirePosition, "id"));
        ImageView batImg = (ImageView) mView.findViewById(FoboApplication
                .getResourceId("floating_batteryImageView" + tirePosition, "id"));
        TextView tempTxt = (TextView) mView.findViewById(FoboApplication
                .getResourceId("floating_temperatureView" + tirePosition, "id"));
        TextView pressTxt = (TextView) mView.findViewById(FoboApplication
                .getResourceId("floating_pressureTextView" + tirePosition,
                        "id"));

        setInvisible(tempTxt);
        setInvisible(batImg);
        show(pressTxt);
        show(sensorRow);

        pressTxt.setText(R.string.sensor_error);

        sensorRow.setBackground(FoboApplication.instance
                .getDrawable(R.drawable.no_sensor));
    }

    /**
     * Same view handling as setErrorState but with the no_sensor string, used for status 0 or 3.
     */
    private void setEmptyState(final int tirePosition) {
        final RelativeLayout sensorRow = (RelativeLayout) mView
                .findViewById(FoboApplication.getResourceId(
                        "floating_sensorView" + tirePosition, "id"));
        ImageView batImg = (ImageView) mView.findViewById(FoboApplication.getResourceId("floating_batteryImageView" + tirePosition,"id"));
        TextView tempTxt = (TextView) mView.findViewById(FoboApplication.getResourceId("floating_temperatureView" + tirePosition,"id"));
        TextView pressTxt = (TextView) mView.findViewById(FoboApplication.getResourceId("floating_pressureTextView" + tirePosition,"id"));

        setInvisible(tempTxt);
        setInvisible(batImg);
        show(pressTxt);
        show(sensorRow);

        pressTxt.setText(R.string.no_sensor);

        sensorRow.setBackground(FoboApplication.instance
                .getDrawable(R.drawable.no_sensor));

    }

    /**
     * alertType 4 gives light text on grey. 10 colors temperature with tititle, 9 colors neither,
     * and 0 colors pressure, and temperature only from 70 up. Any other value uses tititle for
     * pressure, and for temperature only from 70 up.
     */
    private void applyTireColors(final int alertType, long incrementdBy,
                                 final int tirePosition) {
        final RelativeLayout sensorRow = (RelativeLayout) mView.findViewById(FoboApplication.getResourceId("floating_sensorView" + tirePosition, "id"));
        TextView tempTxt = (TextView) mView.findViewById(FoboApplication.getResourceId("floating_temperatureView" + tirePosition, "id"));
        TextView pressTxt = (TextView) mView.findViewById(FoboApplication.getResourceId("floating_pressureTextView" + tirePosition, "id"));

        // The background is grey for alertType 4 and popular in every other branch.
        if (alertType == 4) {
            tempTxt.setTextColor(FoboApplication.instance.getResources()
                    .getColor(R.color.tire_light));
            pressTxt.setTextColor(FoboApplication.instance.getResources()
                    .getColor(R.color.tire_light));
            sensorRow.setBackground(FoboApplication.instance
                    .getDrawable(R.drawable.grey));
        } else if (alertType == 0 || alertType == 10 || alertType == 9) {
            if (alertType == 0) {
                pressTxt.setTextColor(FoboApplication.instance.getResources()
                        .getColor(R.color.tititle));
                // Example: alertType 0 with currentTemperature 72 colours both texts tititle; with
                // 65 the temperature text is tire_light.
                if (currentTemperature >= 70) {
                    tempTxt.setTextColor(FoboApplication.instance
                            .getResources().getColor(R.color.tititle));
                } else {
                    tempTxt.setTextColor(FoboApplication.instance
                            .getResources().getColor(R.color.tire_light));
                }
            } else if (alertType == 10) {
                pressTxt.setTextColor(FoboApplication.instance.getResources()
                        .getColor(R.color.tire_light));
                tempTxt.setTextColor(FoboApplication.instance.getResources()
                        .getColor(R.color.tititle));
            } else if (alertType == 9) {
                pressTxt.setTextColor(FoboApplication.instance.getResources()
                        .getColor(R.color.tire_light));
                tempTxt.setTextColor(FoboApplication.instance.getResources()
                        .getColor(R.color.tire_light));
            }
            sensorRow.setBackground(FoboApplication.instance
                    .getDrawable(R.drawable.popular));

        } else {
            pressTxt.setTextColor(FoboApplication.instance.getResources()
                    .getColor(R.color.tititle));
            if (currentTemperature >= 70) {
                tempTxt.setTextColor(FoboApplication.instance.getResources()
                        .getColor(R.color.tititle));
            } else {
                tempTxt.setTextColor(FoboApplication.instance.getResources()
                        .getColor(R.color.tire_light));
            }
            sensorRow.setBackground(FoboApplication.instance
                    .getDrawable(R.drawable.popular));
        }

    }




    /**
     * INVISIBLE keeps the view's layout space, unlike hide, which uses GONE; all three helpers
     * ignore a null view, so a failed lookup is skipped silently.
     */
    public void setInvisible(View view) {
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }


}
