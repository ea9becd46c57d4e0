package com.bosch.myspin.serversdk;

import java.text.ParseException;

/**
 * Helper class to parse NMEA strings.
 */
public final class NmeaParser2 {

    /** Singleton instance. */
    public static volatile NmeaParser2 instance;

    /**
     * Parses a NMEA String.
     * @param nmea NMEA String
     * @return a NmeaData class containing the relevant values
     * @throws ParseException if parsing is not successful
     */
    @SuppressWarnings("magicnumber")
    public static NmeaData parse(final String nmea) throws ParseException {
        if (nmea == null || nmea.isEmpty()) {
            throw new ParseException("failed to parse NMEA: " + nmea, -1);
        }

        // check for validity (checksum matching is not performed)
        String[] split = nmea.split("\\*")[0].split(",", -1);
        // Needs at least 12 fields and status A. The integer part of latitude must have 4 digits
        // and longitude 5. Empty coordinates fail this check, so below only an empty hemisphere
        // skips them. The checksum after '*' is dropped.
        if (split.length < 12 || !"A".equalsIgnoreCase(split[2])
                || (split[3].split("\\.")[0].length() != 4)
                || (split[5].split("\\.")[0].length() != 5)) {
            throw new ParseException("failed to parse NMEA: " + nmea, -1);
        }

        final NmeaData nmeaData = new NmeaData();
        // Repeats the split above and gives the same array.
        split = nmea.split("\\*")[0].split(",", -1);

        // field 1: UTC time hhmmss.ss
        nmeaData.utcTime = split[1];

        // field 2: Status, A = active, V = void
        String status = split[2];

        // field 3 and 4: latitude
        String latitude = split[3];
        nmeaData.latitudeHemisphere = split[4];
        if (!latitude.equals("") && !split[4].equals("")) {
            double latitudeDeg = Double.parseDouble(latitude.substring(0, 2));
            double latitudeMin = Double.parseDouble(latitude.substring(2));
            // Example: "4807.038" gives 48 + 7.038/60 = 48.1173 degrees.
            nmeaData.latitude = latitudeDeg + latitudeMin / 60;
            // Any value other than "N", including lowercase "n", is treated as south and negated.
            if (!nmeaData.latitudeHemisphere.equals("N")) {
                nmeaData.latitude *= -1;
            }
        }

        // field 5 and 6: longitude
        String longitude = split[5];
        nmeaData.longitudeHemisphere = split[6];
        if (!longitude.equals("") && !split[6].equals("")) {
            // Parsed as float, so longitude keeps less precision than latitude. Example:
            // "01131.000" gives 11 + 31/60 = 11.5167.
            float longitudeDeg = Float.parseFloat(longitude.substring(0, 3));
            float longitudeMin = Float.parseFloat(longitude.substring(3));
            nmeaData.longitude = longitudeDeg + longitudeMin / 60;
            if (!nmeaData.longitudeHemisphere.equals("E")) {
                nmeaData.longitude *= -1;
            }
        }

        if (!split[7].equals("")) {
            // A malformed number throws an unchecked NumberFormatException here, not
            // ParseException.
            nmeaData.hdop = Double.parseDouble(split[7]);
            nmeaData.hasHdop = true;
        }

        if (!split[8].equals("")) {
            nmeaData.altitude = Double.parseDouble(split[8]);
            nmeaData.hasAltitude = true;
        }
        nmeaData.altitudeUnit = split[9];

        // fields 10 and 11 are only validated, not stored
        String geoidHeight = split[10];
        String geoidHeightUnit = split[11];
        if (!geoidHeight.equals("") && !geoidHeightUnit.equals("")) {
            // Parsed only so that a malformed value throws; the result is discarded.
            Double.parseDouble(geoidHeight);
        }

        return nmeaData;
    }
}
