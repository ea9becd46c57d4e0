package suntimes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import sunevents.SunEvent;

/**
 * Sunrise and sunset for a day and place, from the sunrise equation (solar transit and the hour
 * angle at which the sun reaches a given altitude). Good to about a minute away from the poles.
 */
public abstract class SunTimesCalculator {

    /** Altitude of the sun's centre when its upper edge touches the horizon, refraction included. */
    private static final double UPPER_EDGE = -0.833;
    /** Altitude of the sun's centre when its lower edge touches the horizon. */
    private static final double LOWER_EDGE = -0.3;

    private static final double J2000 = 2451545.0;
    private static final double UNIX_EPOCH_JULIAN = 2440587.5;

    /**
     * The sunrise (upper edge appears until the whole disc is up) and the sunset (lower edge
     * touches until the disc is gone) of the day's date, in the day's time zone. Latitude and
     * longitude are in degrees, east and north positive. A day with polar day or night has no
     * such event and the list leaves it out.
     */
    public static List<SunEvent> getEvents(Calendar day, double latitude, double longitude) {
        Calendar utcDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcDate.clear();
        utcDate.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        long epochDay = Math.floorDiv(utcDate.getTimeInMillis(), 86400000L);

        // Days since J2000 at noon of the date, then the mean solar noon at this longitude.
        double n = epochDay + UNIX_EPOCH_JULIAN + 0.5 - J2000;
        double meanNoon = n - longitude / 360.0;
        double anomaly = normalize(357.5291 + 0.98560028 * meanNoon);
        double m = Math.toRadians(anomaly);
        double center = 1.9148 * Math.sin(m) + 0.0200 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double eclipticLongitude = Math.toRadians(normalize(anomaly + center + 180.0 + 102.9372));
        double transit = J2000 + meanNoon + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * eclipticLongitude);
        double declination = Math.asin(Math.sin(eclipticLongitude) * Math.sin(Math.toRadians(23.4397)));
        double phi = Math.toRadians(latitude);

        List<SunEvent> events = new ArrayList<>();
        double riseStart = hourAngle(UPPER_EDGE, phi, declination);
        double riseEnd = hourAngle(LOWER_EDGE, phi, declination);
        if (!Double.isNaN(riseStart) && !Double.isNaN(riseEnd)) {
            events.add(new SunEvent(SunEvent.Type.SUNRISE,
                    toCalendar(transit - riseStart / 360.0, day.getTimeZone()),
                    toCalendar(transit - riseEnd / 360.0, day.getTimeZone()),
                    UPPER_EDGE, LOWER_EDGE));
            events.add(new SunEvent(SunEvent.Type.SUNSET,
                    toCalendar(transit + riseEnd / 360.0, day.getTimeZone()),
                    toCalendar(transit + riseStart / 360.0, day.getTimeZone()),
                    LOWER_EDGE, UPPER_EDGE));
        }
        return events;
    }

    /** Hour angle in degrees at which the sun's centre is at the altitude; NaN if it never is. */
    private static double hourAngle(double altitude, double phi, double declination) {
        double cos = (Math.sin(Math.toRadians(altitude)) - Math.sin(phi) * Math.sin(declination))
                / (Math.cos(phi) * Math.cos(declination));
        if (cos < -1 || cos > 1) {
            return Double.NaN;
        }
        return Math.toDegrees(Math.acos(cos));
    }

    private static double normalize(double degrees) {
        double result = degrees % 360.0;
        return result < 0 ? result + 360.0 : result;
    }

    private static Calendar toCalendar(double julianDate, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(Math.round((julianDate - UNIX_EPOCH_JULIAN) * 86400000.0));
        return calendar;
    }
}
