/*
 * Converts tyre pressure and temperature readings into the units chosen in the PRESSURE_UNIT and
 * TEMP_UNIT preferences and formats them for display and input. Pressures arrive in kPa and are
 * multiplied by a fixed factor per unit. Temperatures arrive as Celsius strings and change only
 * for fahrenheit. The format methods take already converted values, and formatPressure,
 * formatPressureValue and the input variants chain conversion and formatting. getUnitName and
 * getUnitCode map the codes 1 to 4 to unit names.
 */
package app.document;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import my.com.valletra.fobobike2.FoboApplication;

public abstract class UnitHelper {

    /**
     * Codes 1 and 2 depend on isPressure, but 3 and 4 always give pressure names, even when
     * isPressure is false. Any other code falls back to kpa or celsius.
     */
    public static String getUnitName(boolean isPressure, int unitCode) {

        switch (unitCode) {

            case 1:

                return isPressure ? "kpa" : "celsius";

            case 2:

                return isPressure ? "psi" : "fahrenheit";

            case 3:

                return "bar";

            case 4:

                return "ksc";

            default:

                return isPressure ? "kpa" : "celsius";
        }
    }

    /**
     * Switching on a null String throws NullPointerException, and any unknown name maps to 1. For
     * example, "bar" gives 3, and getUnitName(true, 3) gives "bar" back.
     */
    public static int getUnitCode(String unitName) {

        switch (unitName) {

            case "kpa":
            case "celsius":

                return 1;

            case "psi":
            case "fahrenheit":

                return 2;

            case "bar":

                return 3;

            case "ksc":

                return 4;

            default:

                return 1;
        }
    }

    /**
     * Zero returns early. An unknown preference value leaves the kPa number unchanged. For 220
     * kPa, psi gives 31.908, bar gives 2.2 and ksc gives about 2.243.
     */
    public static double convertPressure(int actualPressure) {

        String unit;
        unit = getPressureUnit();

        if (actualPressure == 0) {
            return 0.0;
        }

        if (unit.equals("kpa")) {
            return actualPressure;
        } else if (unit.equals("psi")) {
            return actualPressure * 0.145038;
        } else if (unit.equals("bar")) {
            return actualPressure * 0.01;
        } else if (unit.equals("ksc")) {
            return actualPressure * 0.0101972;
        } else {
            return actualPressure;
        }
    }

    /**
     * This is the float counterpart of convertPressure, with the same factors and the same zero
     * and fallback rules.
     */
    public static double convertPressureValue(float actualPressure) {

        String unit;
        unit = getPressureUnit();

        if (actualPressure == 0) {
            return 0.0;
        }

        if (unit.equals("kpa")) {
            return actualPressure;
        } else if (unit.equals("psi")) {
            return actualPressure * 0.145038;
        } else if (unit.equals("bar")) {
            return actualPressure * 0.01;
        } else if (unit.equals("ksc")) {
            return actualPressure * 0.0101972;
        } else {
            return actualPressure;
        }
    }

    /**
     * The string "0" is returned unchanged, not converted to 32. Other values go through
     * parseDouble, which throws NumberFormatException on non-numeric text, and are rounded to a
     * whole number. For example, "30.5" becomes 86.9 and is shown as "87".
     */
    public static String convertTemperature(String actualTemperature) {

        String unit;
        unit = getTemperatureUnit();
        NumberFormat numberFormat = new DecimalFormat("0");

        switch (unit) {

            case "fahrenheit":

                if(actualTemperature.equals("0")) {
                    return actualTemperature;
                }
                else {
                    return numberFormat.format((Double.parseDouble(actualTemperature) * 1.8) + 32.0);
                }

            default:

                return actualTemperature;

        }
    }

    /**
     * Returns an empty label when the stored unit is not one of the four known names.
     */
    public static String getPressureUnitLabel() {

        switch (getPressureUnit()) {

            case "kpa":
                return "kPa";

            case "psi":
                return "psi";

            case "bar":
                return "bar";

            case "ksc":
                return "ksc";

            default:
                return "";
        }
    }

    /**
     * Bar and ksc are shown with two decimals, so 2.2 shows as "2.20". psi keeps one decimal, so
     * 31.908 shows as "31.9". kPa and any unknown unit are truncated toward zero by the int cast.
     */
    public static String formatPressureDisplay(double actualPressure) {

        String unit;
        unit = getPressureUnit();
        NumberFormat numberFormat = new DecimalFormat("0.00");

        switch (unit) {

            case "bar":
                actualPressure = actualPressure * 0.05;
                actualPressure = actualPressure / 0.05;
                return numberFormat.format(actualPressure);

            case "ksc":
                actualPressure = actualPressure * 0.05;
                actualPressure = actualPressure / 0.05;
                return numberFormat.format(actualPressure);

            case "psi":
                return new DecimalFormat("0.0").format(actualPressure);

            case "kpa":
            default:
                return String.valueOf((int) actualPressure);

        }
    }

    /**
     * Bar and ksc are snapped to the nearest 0.05: 2.243 / 0.05 = 44.86, rounded to 45, giving
     * "2.25". psi is rounded to a whole number and then printed with one decimal, so 31.908 gives
     * "32.0".
     */
    public static String formatPressureRounded(double actualPressure) {

        String unit = getPressureUnit();
        NumberFormat numberFormat = new DecimalFormat("0.00");

        switch (unit) {

            case "bar":
                double temp = actualPressure / 0.05;
                temp = Math.round(temp);
                return numberFormat.format(temp * 0.05);

            case "ksc":
                temp = actualPressure / 0.05;
                temp = Math.round(temp);
                return numberFormat.format(temp * 0.05);

            case "psi":
                return new DecimalFormat("0.0").format(Math.round(actualPressure));

            case "kpa":
            default:
                return String.valueOf((int) actualPressure);

        }
    }

    public static String formatPressure(int actualPressure) {

        double newPressure = convertPressure(actualPressure);

        return formatPressureDisplay(newPressure);

    }

    public static String formatPressureValue(float actualPressure) {

        double newPressure = convertPressureValue(actualPressure);

        return formatPressureDisplay(newPressure);

    }

    /**
     * For units other than kPa, the last digit is forced to '0'. In ksc, 220 kPa becomes "2.25"
     * and then "2.20", while psi "32.0" stays the same.
     */
    public static String formatPressureInput(int actualPressure) {

        double newPressure = convertPressure(actualPressure);

        StringBuilder newPressureString = new StringBuilder(formatPressureRounded(newPressure));

        if (!getPressureUnit().equals("kpa")) {
            newPressureString.setCharAt(newPressureString.length() - 1, '0');
        }

        return newPressureString.toString();
    }

    public static String formatPressureInputString(String actualPressure) {

        // parseInt throws NumberFormatException for non-integer text such as "220.5" or an empty
        // string.
        double newPressure = convertPressure(Integer.parseInt(actualPressure));

        StringBuilder newPressureString = new StringBuilder(formatPressureRounded(newPressure));

        if (!getPressureUnit().equals("kpa")) {
            newPressureString.setCharAt(newPressureString.length() - 1, '0');
        }

        return newPressureString.toString();
    }

    /**
     * Defaults to kpa when the preference is unset, which matches the fallback branches of the
     * converters.
     */
    public static String getPressureUnit() {

        return FoboApplication.instance.getStringPreference("PRESSURE_UNIT", "kpa");
    }

    public static String getTemperatureUnit() {

        return FoboApplication.instance.getStringPreference("TEMP_UNIT", "celsius");
    }

    /**
     * 273.15 is added in double arithmetic, so 20 returns "293.15".
     */
    public static String toKelvinString(int celsius) {
        double kelvin = celsius + 273.15;
        return String.valueOf(kelvin);
    }
}
