/*
 * Turns the static altitude into a gauge pressure by piecewise linear interpolation over fixed
 * breakpoints. It returns 0 when the GAUGE_PRESSURE preference is off or the altitude lies outside
 * 0 to 6096. Callers set altitude first and then call getGaugePressure, which reads it without
 * locking.
 */
package app.document;

import android.util.Log;

import my.com.valletra.fobobike2.FoboApplication;

/**
 * Helper class to get Gauge Pressure By altitude.
 */
public abstract class GaugePressureHelper {

    /**
     * Shared input of getGaugePressure that holds whatever was last assigned; it starts at 0,
     * which maps to a pressure of 0.
     */
    public static int altitude;

    /**
     * Each band returns slope × (altitude − band start) + the band's start value, and each slope
     * makes the line meet the next band's start value, e.g. 0.011764705 × (305 − 152) + 1.5 = 3.3.
     */
    public static float getGaugePressure(){
        // The preference defaults to false, so if it was never set the table is skipped.
        if (FoboApplication.instance.getBooleanPreference("GAUGE_PRESSURE",false)) {
            Log.e("GaugePressureHelper", "Gauge Pressure");
            Log.e("GaugePressureHelper", "Gauge Pressure altitude: " + altitude);
            // Bands are closed on the right, so a breakpoint such as 152 belongs to the lower
            // band; both bands give 1.5 there, since 0.009868421 × 152 = 1.5.
            if(altitude >= 0 && altitude <= 152){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.009868421f * (float) (altitude - 0) + 0f));
                return 0.009868421f * (float) (altitude - 0) + 0;
            }else if(altitude > 152 && altitude <= 305){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.011764705f * (float) (altitude - 152) + 1.5f));
                // Example: altitude 200 gives 0.011764705 × 48 + 1.5 ≈ 2.06.
                return 0.011764705f * (float) (altitude - 152) + 1.5f;
            }else if(altitude > 305 && altitude <= 457){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.011184211f * (float) (altitude - 305) + 3.3f));
                return 0.011184211f * (float) (altitude - 305) + 3.3f;
            }else if(altitude > 457 && altitude <= 610){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.011764707f * (float) (altitude - 457) + 5f));
                return 0.011764707f * (float) (altitude - 457) + 5f;
            }else if(altitude > 610 && altitude <= 762){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.011184209f * (float) (altitude - 610) + 6.8f));
                return 0.011184209f * (float) (altitude - 610) + 6.8f;
            }else if(altitude > 762 && altitude <= 914){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.011184209f * (float) (altitude - 762) + 8.5f));
                return 0.011184209f * (float) (altitude - 762) + 8.5f;
            }else if(altitude > 914 && altitude <= 1067){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.011111111f * (float) (altitude - 914) + 10.2f));
                return 0.011111111f * (float) (altitude - 914) + 10.2f;
            }else if(altitude > 1067 && altitude <= 1219){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.010526318f * (float) (altitude - 1067) + 11.9f));
                return 0.010526318f * (float) (altitude - 1067) + 11.9f;
            }else if(altitude > 1219 && altitude <= 1372){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.0104575185f * (float) (altitude - 1219) + 13.5f));
                return 0.0104575185f * (float) (altitude - 1219) + 13.5f;
            }else if(altitude > 1372 && altitude <= 1524){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.010526318f * (float) (altitude - 1372) + 15.1f));
                return 0.010526318f * (float) (altitude - 1372) + 15.1f;
            }else if(altitude > 1524 && altitude <= 1829){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.010163929f * (float) (altitude - 1524) + 16.7f));
                return 0.010163929f * (float) (altitude - 1524) + 16.7f;
            }else if(altitude > 1829 && altitude <= 2134){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.009836066f * (float) (altitude - 1829) + 19.8f));
                return 0.009836066f * (float) (altitude - 1829) + 19.8f;
            }else if(altitude > 2134 && altitude <= 2438){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.009539478f * (float) (altitude - 2134) + 22.8f));
                return 0.009539478f * (float) (altitude - 2134) + 22.8f;
            }else if(altitude > 2438 && altitude <= 2743){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.009508195f * (float) (altitude - 2438) + 25.7f));
                return 0.009508195f * (float) (altitude - 2438) + 25.7f;
            }else if(altitude > 2743 && altitude <= 3048){
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.008852455f * (float) (altitude - 2743) + 28.6f));
                return 0.008852455f * (float) (altitude - 2743) + 28.6f;
            }else if(altitude > 3048 && altitude <= 4572){
                // This band and the last each span 1524, wider than the earlier bands, and have
                // lower slopes: 0.0082021 × 1524 + 31.3 = 43.8, the start of the last band.
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.0082021f * (float) (altitude - 3048) + 31.3f));
                return 0.0082021f * (float) (altitude - 3048) + 31.3f;
            }else if(altitude > 4572 && altitude <= 6096){
                // The top breakpoint 6096 gives 43.8 + 0.006955382 × 1524 ≈ 54.4, the largest
                // value returned.
                Log.e("GaugePressureHelper", "Gauge Pressure return: " + (0.006955382f * (float) (altitude - 4572) + 43.8f));
                return 0.006955382f * (float) (altitude - 4572) + 43.8f;
            }else {
                Log.e("GaugePressureHelper", "Gauge Pressure not turn on");
                return 0f;
            }
        }else {
            Log.e("GaugePressureHelper", "Gauge Pressure not turn on");
            return 0f;
        }
    }

}
