/*
 * Holds one tire sensor's identity and latest readings, plus a static map of sensors shared by
 * every caller of the static methods. checkAlertType turns a sensor's pressure, temperature and
 * battery into one of the alert codes, using thresholds stored in its Bike's pressure settings.
 * calculateAlertLevel can derive the outer thresholds from a normal, min and max pressure.
 * createNotification reads the alert code already stored on the sensor and posts or removes a
 * notification through NotificationHelper, so a caller classifies first and saves the result with
 * setAlertType. The label and toast methods turn bike model, tire position and alert codes into
 * localized resource text, and getInstance, putSensorList, setSensorList, deleteSensor and logout
 * all change the same static map.
 */
package my.com.valletra.fobobike2.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.UnitHelper;
import app.document.BluetoothHelper;
import app.document.NotificationHelper;

/**
 * Instances are plain data holders filled through setters; the constructor sets nothing, so ints
 * start at 0 and strings at null. A fresh sensor from getInstance therefore has status 0, which
 * checkAlertType treats as NORMAL and createNotification answers with a remove call.
 */
public class Sensor {

    /**
     * Alert codes returned by checkAlertType and kept through setAlertType. The low codes count
     * down from 3 to 1 as they get worse and the high codes count up from 5 to 7 around NORMAL at
     * 4, though the shown code only compares them for equality.
     */
    public static final int ZERO = 0;
    public static final int L3_LOW = 1;
    public static final int L2_LOW = 2;
    public static final int L1_LOW = 3;
    public static final int NORMAL = 4;
    public static final int L1_HIGH = 5;
    public static final int L2_HIGH = 6;
    public static final int L3_HIGH = 7;
    /**
     * MISSING, BAT_LOW and TEMP_HIGH sit after the pressure bands. checkAlertType tests MISSING
     * before any pressure band, but it tests temperature and battery only after every pressure
     * band has failed to match.
     */
    public static final int MISSING = 8;
    public static final int BAT_LOW = 9;
    public static final int TEMP_HIGH = 10;

    private String id;
    /**
     * Passed to NotificationHelper when this sensor's notification is added or removed;
     * deleteSensor takes a value of this name as the map key to remove.
     */
    private String bda;
    private String secretKey;
    private String key;
    /**
     * Resolved with Bike.getInstance to find the bike whose pressure settings and name drive
     * alerts. When no bike is found, checkAlertType returns NORMAL and createNotification removes
     * the notification.
     */
    private String bikeId;
    private String owner;
    private int tireId;
    /**
     * Read by getTirePositionLabel to pick the threshold entry, and by the label methods; values
     * other than 1, 2 and 3 fall into their default branches.
     */
    private int tirePosition;
    private int mode;
    /**
     * Only the value 1 lets checkAlertType classify and createNotification post; any other value
     * gives NORMAL and a remove call.
     */
    private int status;

    /**
     * The last stored alert code. Only setAlertType writes it, and createNotification reads it
     * instead of recomputing it from the readings.
     */
    private int alertType;
    /**
     * Compared directly with the integer thresholds. A value of 1023 or more together with a
     * temperature of 2 or less is read as MISSING.
     */
    private int pressure;
    private int temperature;
    /**
     * Raw battery value, judged by checkBatteryStatus against limits that depend on temperature.
     */
    private int battery;

    private int isRotating;
    private int version;
    private String lastSync;

    private String airpair;
    private String hardware;
    private String firmware;
    /**
     * Only the exact text "midget" switches checkBatteryStatus to its six-range table.
     */
    private String type;

    private long createdTimestamp;
    private long lastSeenTimestamp;

    /**
     * Shared registry of sensors; every static accessor below reads or replaces this one map.
     */
    private static HashMap<String, Sensor> sensorList = new HashMap<>();

    public Sensor() {
    }

    // Derives the level 2 and level 3 thresholds from the normal pressure, kept below min and above max
    public static Map<String, Integer> calculateAlertLevel(int max, int min, int normal, Map<String, Integer> data) {
        // The lower level 2 starts at 85% of normal, truncated by the int cast. If that is not
        // below min, it is pulled to 95% of min instead. Example: normal 100 and min 80 give 85,
        // which is at least 80, so minL2 becomes 76.
        int minL2 = (int) (normal * 0.85);
        if (minL2 >= min) {
            minL2 = (int) (min * 0.95);
        }
        // The floor of 35 applies after the min adjustment. For normal 40 and min 38, the 34
        // computed from normal is raised to 35.
        if (minL2 < 35) {
            minL2 = 35;
        }
        // Level 3 starts at 75% of normal and is pushed to 95% of minL2 if it is not already below
        // it. With normal 100 and minL2 76, the value 75 stays as it is.
        int minL3 = (int) (normal * 0.75);
        if (minL3 >= minL2) {
            minL3 = (int) (minL2 * 0.95);
        }
        // Whenever minL2 ended at or below 35, minL3 is fixed at 30, whatever was computed just
        // above. The floor case therefore always yields 35 and 30.
        if (minL2 <= 35) {
            minL3 = 30;
        }

        // The upper bands mirror the lower ones: maxL2 is 135% of normal, lifted to 105% of max if
        // it is not above it. Example: normal 250 and max 300 give 337, while normal 250 and max
        // 400 give 337, which is lifted to 420.
        int maxL2 = (int) (normal * 1.35);
        if (maxL2 <= max) {
            maxL2 = (int) (max * 1.05);
        }
        // The cap is applied after the max adjustment. Normal 600 gives 810, which is cut to 795.
        if (maxL2 > 795) {
            maxL2 = 795;
        }

        // maxL3 is 145% of normal, lifted to 105% of maxL2 when it is not above it, then capped at
        // 800. Normal 250 with maxL2 337 gives 362. With maxL2 420 the lift gives 441, and normal
        // 600 gives 870, which is cut to 800.
        int maxL3 = (int) (normal * 1.45);
        if (maxL3 <= maxL2) {
            maxL3 = (int) (maxL2 * 1.05);
        }
        if (maxL3 > 800) {
            maxL3 = 800;
        }

        // Results go into the map the caller passed, and that same map is returned. Existing keys
        // with these four names are overwritten, and any other keys are kept.
        data.put("minL2", minL2);
        data.put("minL3", minL3);
        data.put("maxL2", maxL2);
        data.put("maxL3", maxL3);

        return data;
    }

    /**
     * Classifies one reading against the bike's stored thresholds and returns the code without
     * storing it. Any missing piece gives NORMAL: no bike, status other than 1, no pressure
     * settings, or no entry for the tire position.
     */
    public static int checkAlertType(Sensor sensor) {
        int alertType = NORMAL;
        Bike bike = Bike.getInstance(sensor.getBikeId());
        if (bike != null) {
            if (sensor.getStatus() == 1) {

                int min, minL2, minL3, max, maxL2, maxL3;
                Map<String, Object> settings = bike.getPressureSettings();
                if (settings != null) {
                    // Thresholds are looked up under the text from getTirePositionLabel. The
                    // settings map must therefore use those same resource strings as keys, and
                    // every position other than 1 to 3 shares the rear-tire entry.
                    Map<String, Integer> threshold = (Map<String, Integer>) settings.get(getTirePositionLabel(sensor.getTirePosition()));

                    if (threshold != null) {

                        // Each of the six values may hold a decimal even though the map is typed
                        // as Integer. Its text is cut at the first dot and parsed, so 32.0 and
                        // 32.9 both become 32; other values are unboxed as Integer. All six keys
                        // need to be present for this block to yield numbers.
                        if (String.valueOf(threshold.get("min")).contains(".")) {
                            String minString = String.valueOf(threshold.get("min")).substring(0, String.valueOf(threshold.get("min")).indexOf("."));
                            min = Integer.parseInt(minString);
                        } else {
                            min = (int) threshold.get("min");
                        }

                        if (String.valueOf(threshold.get("minL2")).contains(".")) {
                            String minL2String = String.valueOf(threshold.get("minL2")).substring(0, String.valueOf(threshold.get("minL2")).indexOf("."));
                            minL2 = Integer.parseInt(minL2String);
                        } else {
                            minL2 = (int) threshold.get("minL2");
                        }

                        if (String.valueOf(threshold.get("minL3")).contains(".")) {
                            String minL3String = String.valueOf(threshold.get("minL3")).substring(0, String.valueOf(threshold.get("minL3")).indexOf("."));
                            minL3 = Integer.parseInt(minL3String);
                        } else {
                            minL3 = (int) threshold.get("minL3");
                        }

                        if (String.valueOf(threshold.get("max")).contains(".")) {
                            String maxString = String.valueOf(threshold.get("max")).substring(0, String.valueOf(threshold.get("max")).indexOf("."));
                            max = Integer.parseInt(maxString);
                        } else {
                            max = (int) threshold.get("max");
                        }

                        if (String.valueOf(threshold.get("maxL2")).contains(".")) {
                            String maxL2String = String.valueOf(threshold.get("maxL2")).substring(0, String.valueOf(threshold.get("maxL2")).indexOf("."));
                            maxL2 = Integer.parseInt(maxL2String);
                        } else {
                            maxL2 = (int) threshold.get("maxL2");
                        }

                        if (String.valueOf(threshold.get("maxL3")).contains(".")) {
                            String maxL3String = String.valueOf(threshold.get("maxL3")).substring(0, String.valueOf(threshold.get("maxL3")).indexOf("."));
                            maxL3 = Integer.parseInt(maxL3String);
                        } else {
                            maxL3 = (int) threshold.get("maxL3");
                        }

                        if (sensor.getStatus() == 1) {
                            // The first matching test wins. MISSING comes before the pressure
                            // bands, so 1023 at 2 degrees or colder is not called a high alert; at
                            // 25 degrees the same 1023 is treated as a pressure and lands in a
                            // high band.
                            if (sensor.getPressure() >= 1023 && sensor.getTemperature() <= 2) {
                                alertType = MISSING;
                            } else if (sensor.getPressure() < 10) {
                                alertType = ZERO;
                            } else if (sensor.getPressure() < min && sensor.getPressure() > minL2) {
                                alertType = L1_LOW;
                            } else if (sensor.getPressure() <= minL2 && sensor.getPressure() > minL3) {
                                alertType = L2_LOW;
                            } else if (sensor.getPressure() <= minL3) {
                                alertType = L3_LOW;
                            } else if (sensor.getPressure() > max && sensor.getPressure() < maxL2) {
                                alertType = L1_HIGH;
                            } else if (sensor.getPressure() >= maxL2 && sensor.getPressure() < maxL3) {
                                alertType = L2_HIGH;
                            } else if (sensor.getPressure() >= maxL3) {
                                alertType = L3_HIGH;
                            } else if (sensor.getTemperature() >= 70) {
                                alertType = TEMP_HIGH;
                            } else if (checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), isMidgetSensor(sensor.type)).equals("50") || checkBatteryStatus(sensor.getBattery(), sensor.getTemperature(), isMidgetSensor(sensor.type)).equals("25")) {
                                alertType = BAT_LOW;
                            } else {
                                alertType = NORMAL;
                            }
                        }
                    }
                }
            }
        }

        return alertType;
    }

    // Maps the battery reading to a level of "25", "50" or "100", with limits depending on temperature
    public static String checkBatteryStatus(int battery, int temperature, boolean isMidget){
        // Starts at "25" and only moves up when a band matches, so a reading below the lowest
        // limit of its temperature range stays "25".
        String status = "25";
        // The midget table has six temperature ranges covering every integer: up to -10, -9 to 12,
        // 13 to 35, 36 to 55, 56 to 75, and 76 upward, with both limits rising as it gets warmer.
        // Example: 20 degrees and 2500 falls in 13 to 35, below 2552 but at least 2380, so the
        // result is "50".
        if (isMidget) {
            if (temperature <= -10) {
                if (battery >= 2273) {
                    status = "100";
                } else if (battery <= 2272 && battery >= 2269) {
                    status = "50";
                }
            } else if (temperature <= 12 && temperature >= -9) {
                if (battery >= 2426) {
                    status = "100";
                } else if (battery <= 2425 && battery >= 2289) {
                    status = "50";
                }
            } else if (temperature <= 35 && temperature >= 13) {
                if (battery >= 2552) {
                    status = "100";
                } else if (battery <= 2551 && battery >= 2380) {
                    status = "50";
                }
            } else if (temperature <= 55 && temperature >= 36) {
                if (battery >= 2719) {
                    status = "100";
                } else if (battery <= 2718 && battery >= 2557) {
                    status = "50";
                }
            } else if (temperature <= 75 && temperature >= 56) {
                if (battery >= 2816) {
                    status = "100";
                } else if (battery <= 2815 && battery >= 2668) {
                    status = "50";
                }
            } else if (temperature >= 76) {
                if (battery >= 2877) {
                    status = "100";
                } else if (battery <= 2876 && battery >= 2746) {
                    status = "50";
                }
            }
        } else {
            // Other sensors use three ranges: 30 and above, 10 and below, and 11 to 29 in the else
            // branch, each with a 200-wide "50" band. Example: 20 degrees and 2750 land in the
            // else branch, under 2900 but at least 2700, which gives "50"; 2650 there gives "25".
            if (temperature >= 30) {
                if (battery >= 3000) {
                    status = "100";
                } else if (battery < 3000 && battery >= 2800) {
                    status = "50";
                }
            } else if (temperature <= 10) {
                if (battery >= 2800) {
                    status = "100";
                } else if (battery < 2800 && battery >= 2600) {
                    status = "50";
                }
            } else {
                if (battery >= 2900) {
                    status = "100";
                } else if (battery < 2900 && battery >= 2700) {
                    status = "50";
                }
            }
        }

        return status;
    }

    /**
     * Turns the sensor's stored alert code into a notification, or removes one. Because it uses
     * getAlertType, a caller must first save the result of checkAlertType with setAlertType for
     * the text to match the current reading.
     */
    public static void createNotification(Sensor sensor){
        if (sensor.getStatus() == 1) {
            Bike bike = Bike.getInstance(sensor.getBikeId());
            if (bike != null) {
                // A bike with a null or empty name gets neither an add nor a remove call, so any
                // notification already shown for this sensor stays as it was.
                if (bike.getName() != null && !bike.getName().equals("")) {
                    String title = "";
                    String content = "";
                    int severity = 0;

                    // The pressure text is built for every alert but only passed into the level
                    // texts. The unit "kpa" is written as " kPa", and any other unit is appended
                    // as UnitHelper returns it.
                    String inflationPressure = UnitHelper.formatPressure(sensor.getPressure());

                    if (UnitHelper.getPressureUnit().equals("kpa")) {
                        inflationPressure += " kPa";
                    } else {
                        inflationPressure += " " + UnitHelper.getPressureUnit();
                    }

                    String bikeName = bike.getName();
                    String bikeModel = Bike.convertTypeIntToString(bike.getBikeType());

                    if (sensor.getAlertType() == MISSING) {
                        // Each branch fills content from a localized format string with the bike
                        // name and the short position label from getLabelOld. L1 levels get
                        // severity 1; L2 levels, MISSING, ZERO and TEMP_HIGH get 2; L3 levels get
                        // 3.
                        content = String.format(FoboApplication.instance.getString(R.string.notif_content_missing), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false));
                        severity = 2;
                        title = "missing";
                    } else if (sensor.getAlertType() == ZERO) {
                        // A ZERO code gets the zero-pressure text, severity 2 and title "zero"
                        // whichever branch runs here. Whether it is shown is decided by
                        // isGetZeroAlert again at the title check below.
                        if (bike.isGetZeroAlert()) {
                            content = String.format(FoboApplication.instance.getString(R.string.notif_content_0bar), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false));
                            severity = 2;
                            title = "zero";
                        } else if (sensor.getAlertType() == TEMP_HIGH) {
                            content = String.format(FoboApplication.instance.getString(R.string.notif_content_high_temp), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false));
                            severity = 2;
                            title = "temperature";
                        } else {
                            content = String.format(FoboApplication.instance.getString(R.string.notif_content_0bar), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false));
                            severity = 2;
                            title = "zero";
                        }
                    } else if (sensor.getAlertType() == L1_LOW) {
                        // The low and high level texts take a third argument, the formatted
                        // pressure with its unit.
                        content = String.format(FoboApplication.instance.getString(R.string.notif_content_l1_low), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false), inflationPressure);
                        severity = 1;
                        title = "min";
                    } else if (sensor.getAlertType() == L2_LOW) {
                        content = String.format(FoboApplication.instance.getString(R.string.notif_content_l2_low), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false), inflationPressure);
                        severity = 2;
                        title = "min";
                    } else if (sensor.getAlertType() == L3_LOW) {
                        content = String.format(FoboApplication.instance.getString(R.string.notif_content_l3_low), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false), inflationPressure);
                        severity = 3;
                        title = "min";
                    } else if (sensor.getAlertType() == L1_HIGH) {
                        content = String.format(FoboApplication.instance.getString(R.string.notif_content_l1_high), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false), inflationPressure);
                        severity = 1;
                        title = "max";
                    } else if (sensor.getAlertType() == L2_HIGH) {
                        content = String.format(FoboApplication.instance.getString(R.string.notif_content_l2_high), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false), inflationPressure);
                        severity = 2;
                        title = "max";
                    } else if (sensor.getAlertType() == L3_HIGH) {
                        content = String.format(FoboApplication.instance.getString(R.string.notif_content_l3_high), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false), inflationPressure);
                        severity = 3;
                        title = "max";
                    }  else if (sensor.getAlertType() == TEMP_HIGH) {
                        content = String.format(FoboApplication.instance.getString(R.string.notif_content_high_temp), bikeName, getLabelOld(bikeModel, sensor.getTirePosition(), false));
                        severity = 2;
                        title = "temperature";
                    }

                    // NORMAL, BAT_LOW and any unknown code leave content empty, so they reach the
                    // remove call, as does a ZERO reading on a bike with zero alerts turned off.
                    if (!content.equals("") && severity != 0 && !title.equals("")) {
                        if (title.equals("zero")) {
                            if (bike.isGetZeroAlert()) {
                                NotificationHelper.addNotification(content, sensor.bda, sensor.bikeId, severity, title);
                            } else {
                                NotificationHelper.removeNotification(sensor.bda);
                            }
                        } else {
                            NotificationHelper.addNotification(content, sensor.bda, sensor.bikeId, severity, title);
                        }
                    } else {
                        NotificationHelper.removeNotification(sensor.bda);
                    }
                }
            } else {
                NotificationHelper.removeNotification(sensor.bda);
            }
        } else {
            NotificationHelper.removeNotification(sensor.bda);
        }
    }

    /**
     * Removes the entry only if it is present, logs it at error level and tells BluetoothHelper to
     * drop the value from its sensor filter. An unknown key causes no log and no filter update.
     */
    public static void deleteSensor(String bda){
        if (sensorList.get(bda) != null) {
            sensorList.remove(bda);
            Log.e("Delete Sensor", bda);
            BluetoothHelper.updateSensorFilter(bda, false);
        }
    }

    /**
     * Never returns null: an unknown key gets a new empty Sensor stored under it. A lookup with a
     * wrong key therefore leaves an extra entry in the shared map, which listby and getSensorList
     * will then include.
     */
    public static Sensor getInstance(String sensorKey) {
        if (sensorList == null) {
            sensorList = new HashMap<>();
        }
        if (sensorList.get(sensorKey) == null) {
            Sensor sensor = new Sensor();
            sensorList.put(sensorKey, sensor);
        }
        return sensorList.get(sensorKey);
    }

    /**
     * Chooses a localized tire label for a numeric bike model and position; isLongText selects the
     * longer strap-on wording. Within each model the last else catches every position not named,
     * so model 3 with position 5 gets the same label as position 3. Models not listed get the
     * generic tire text.
     */
    public static String getLabel(int bikeModel, int position, boolean isLongText){
        String label = "";
        switch (bikeModel) {
            case 1:
            case 2:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_1);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_1);
                    }
                }
                break;
            case 3:
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_3);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire_3);
                    }
                } else if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_2);
                    }
                }
                break;
            case 4:
            case 17:
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire);
                    }
                } else if (position == 3) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_3);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_3);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire);
                    }
                }
                break;
            case 5:
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_1);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_1);
                    }
                } else if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_4);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_4);
                    }
                }
                break;
            case 6:
                if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_4);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire_4);
                    }
                } else if (position == 3) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_1);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_1);
                    }
                }
                break;
            case 7:
            case 9:
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire);
                    }
                } else if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire_2);
                    }
                } else if (position == 3) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire);
                    }
                }
                break;
            // Model 8 uses the luggage texts for long labels, but the plain second-tire text for
            // the short label at position 2.
            case 8:
                if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_luggage);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_luggage);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_luggage);
                    }
                }
                break;
            case 10:
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire);
                    }
                } else if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_carrier_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_carrier_tire_3);
                    }
                } else if (position == 3) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_3);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_3);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire);
                    }
                }
                break;
            // Model 11 ignores the position and always names the bike itself.
            case 11:
                if (isLongText) {
                    label = FoboApplication.instance.getString(R.string.label_strap_on_bike);
                } else {
                    label = FoboApplication.instance.getString(R.string.label_bike);
                }
                break;
            case 18:
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_1);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_1);
                    }
                } else if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_carrier_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_carrier_tire_3);
                    }
                }
                break;

            default:
                if (isLongText) {
                    label = FoboApplication.instance.getString(R.string.label_strap_on_tire);
                } else {
                    label = FoboApplication.instance.getString(R.string.label_tire);
                }
                break;
        }

        return label;
    }

    /**
     * Does the same kind of lookup, keyed by the model strings that Bike.convertTypeIntToString
     * returns; createNotification uses this variant. Strings not listed fall to the generic tire
     * text.
     */
    public static String getLabelOld(String bikeModel, int position, boolean isLongText){
        String label = "";
        switch (bikeModel) {
            case "fobo_1":
            case "aeon_1":
            case "fobo_2":
            case "aeon_2":
            case "aeon_3":
            case "aeon_4":
            case "aeon_5":
                if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_1);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_1);
                    }
                }
                break;
            case "fobo_4":
            case "aeon_6":
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire);
                    }
                } else if (position == 3) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_3);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_3);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire);
                    }
                }
                break;
            case "fobo_3":
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_3);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire_3);
                    }
                } else if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_2);
                    }
                }
                break;
            case "fobo_5":
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_1);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_1);
                    }
                } else if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_carrier_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_carrier_tire_3);
                    }
                }
                break;
            case "fobo_6":
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire);
                    }
                } else if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_carrier_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_carrier_tire_3);
                    }
                } else if (position == 3) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_3);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_3);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire);
                    }
                }
                break;
            case "fobo_7":
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire);
                    }
                } else if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_4);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_4);
                    }
                }
                break;
            case "fobo_8":
                if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_4);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire_4);
                    }
                } else if (position == 3) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire);
                    }
                }
                break;
            case "fobo_9":
            case "fobo_11":
                if (position == 1) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire);
                    }
                } else if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_front_tire_2);
                    }
                } else if (position == 3) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_2);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire);
                    }
                }
                break;
            case "fobo_10":
                if (position == 2) {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_front_tire_luggage);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_tire_2);
                    }
                } else {
                    if (isLongText) {
                        label = FoboApplication.instance.getString(R.string.label_strap_on_rear_tire_luggage);
                    } else {
                        label = FoboApplication.instance.getString(R.string.label_rear_tire_luggage);
                    }
                }
                break;
            case "fobo_12":
                if (isLongText) {
                    label = FoboApplication.instance.getString(R.string.label_strap_on_bike);
                } else {
                    label = FoboApplication.instance.getString(R.string.label_bike);
                }
                break;

            default:
                if (isLongText) {
                    label = FoboApplication.instance.getString(R.string.label_strap_on_tire);
                } else {
                    label = FoboApplication.instance.getString(R.string.label_tire);
                }
                break;
        }

        return label;
    }

    /**
     * Returns the live map, so changes made through it affect getInstance, listby and
     * deleteSensor.
     */
    public static HashMap<String, Sensor> getSensorList() {
        return sensorList;
    }

    /**
     * Gives the key checkAlertType uses to find a tire's thresholds in the bike's pressure
     * settings. Positions 1 to 3 have their own labels, and every other value, including 0 and 4,
     * maps to the plain rear-tire label.
     */
    public static String getTirePositionLabel(int position) {
        switch (position) {
            case 1:
                return FoboApplication.instance.getString(R.string.label_front_tire);
            case 2:
                return FoboApplication.instance.getString(R.string.label_front_tire_2);
            case 3:
                return FoboApplication.instance.getString(R.string.label_rear_tire_2);
            default:
                return FoboApplication.instance.getString(R.string.label_rear_tire);
        }
    }

    /**
     * Returns an empty string when nothing should be shown: NORMAL, BAT_LOW, unknown codes, and
     * ZERO when the bike has zero alerts off. The bike is only read for ZERO, so it must be
     * non-null in that case. L2 and L3 share one warning text per direction.
     */
    public static String getToastMessage(int alertType, Bike bike) {
        if (alertType == NORMAL || alertType == BAT_LOW) {
            return "";
        } else if (alertType == MISSING) {
            return FoboApplication.instance.getString(R.string.toast_missing);
        } else if (alertType == ZERO) {
            if (bike.isGetZeroAlert()) {
                return FoboApplication.instance.getString(R.string.toast_zero);
            } else {
                return "";
            }
        } else if (alertType == L1_LOW) {
            return FoboApplication.instance.getString(R.string.toast_alert);
        } else if (alertType == L2_LOW) {
            return FoboApplication.instance.getString(R.string.toast_warn);
        } else if (alertType == L3_LOW) {
            return FoboApplication.instance.getString(R.string.toast_warn);
        } else if (alertType == L1_HIGH) {
            return FoboApplication.instance.getString(R.string.toast_alert2);
        } else if (alertType == L2_HIGH) {
            return FoboApplication.instance.getString(R.string.toast_warn2);
        } else if (alertType == L3_HIGH) {
            return FoboApplication.instance.getString(R.string.toast_warn2);
        } else if (alertType == TEMP_HIGH) {
            return FoboApplication.instance.getString(R.string.toast_temperature);
        } else {
            return "";
        }
    }

    /**
     * True only for the exact, case-sensitive text "midget"; null and any other value select the
     * standard battery table.
     */
    public static boolean isMidgetSensor(String sensorType) {
        return sensorType != null && !sensorType.equals("") && sensorType.equals("midget");
    }

    /**
     * Copies the map values into a new list in HashMap iteration order, which is not defined. The
     * list itself can be changed freely, but the Sensor objects in it are the ones held by the
     * map.
     */
    public static List<Sensor> listby() {
        List<Sensor> sortedSensors = new ArrayList<>(sensorList.values());
        return sortedSensors;
    }

    /**
     * Empties the shared map; unlike deleteSensor, it makes no BluetoothHelper call.
     */
    public static void logout() {
        sensorList.clear();
    }

    /**
     * Stores or replaces the entry for the key without touching the Bluetooth filter.
     */
    public static void putSensorList(String sensorKey, Sensor sensor) {
        sensorList.put(sensorKey, sensor);
    }

    /**
     * Copies the given map, so later changes to the caller's map are not seen here, while the
     * Sensor objects themselves stay shared.
     */
    public static void setSensorList(HashMap<String, Sensor> sensorList) {
        Sensor.sensorList = new HashMap<>(sensorList);
    }


    public String getAirpair() {
        return airpair;
    }

    /**
     * Returns whatever was last set; it is not recomputed from the current reading.
     */
    public int getAlertType() {
        return alertType;
    }

    public int getBattery() {
        return battery;
    }

    public String getBda() {
        return bda;
    }

    public String getBikeId() {
        return bikeId;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getHardware() {
        return hardware;
    }

    public String getId() {
        return id;
    }

    public int getIsRotating() {
        return isRotating;
    }

    public String getKey() {
        return key;
    }

    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    public String getLastSync() {
        return lastSync;
    }

    public int getMode() {
        return mode;
    }

    public String getOwner() {
        return owner;
    }

    public int getPressure() {
        return pressure;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public int getStatus() {
        return status;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getTireId() {
        return tireId;
    }

    public int getTirePosition() {
        return tirePosition;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public void setAirpair(String airpair) {
        this.airpair = airpair;
    }

    /**
     * createNotification reads this value, so set it after reclassifying a new reading.
     */
    public void setAlertType(int alertType) {
        this.alertType = alertType;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setBda(String bda) {
        this.bda = bda;
    }

    /**
     * Must be a value Bike.getInstance resolves for any alert or notification to be produced.
     */
    public void setBikeId(String bikeId) {
        this.bikeId = bikeId;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsRotating(int isRotating) {
        this.isRotating = isRotating;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLastSeenTimestamp(long lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Values of 1023 and above, combined with a temperature of 2 or below, are classified as
     * MISSING.
     */
    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Any value other than 1 makes checkAlertType return NORMAL and createNotification remove this
     * sensor's notification.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setTireId(int tireId) {
        this.tireId = tireId;
    }

    /**
     * Changes which threshold entry checkAlertType reads and which label the notification text
     * uses.
     */
    public void setTirePosition(int tirePosition) {
        this.tirePosition = tirePosition;
    }

    /**
     * The exact text "midget" switches battery judging to the six-range table.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
