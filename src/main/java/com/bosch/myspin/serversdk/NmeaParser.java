/*
 * Turns one comma-separated NMEA sentence into an NmeaData, filling the time, signed
 * decimal-degree latitude and longitude, hemispheres, HDOP and altitude. The shape is checked
 * first, and a ParseException is thrown when it fails. Numeric fields that later fail to parse
 * throw NumberFormatException instead.
 */
package com.bosch.myspin.serversdk;

import java.text.ParseException;

/**
 * Parser for NMEA sentences.
 */
public final class NmeaParser {

    public volatile static NmeaParser instance;

    /**
     * @param filteredNmeaSent the NMEA String
     * @return a NmeaData object, never <code>null</code>
     * @throws ParseException if the String could not be parsed
     */
    public static NmeaData parseNmea(final String filteredNmeaSent) throws ParseException {
        // A null or empty sentence is rejected with error offset -1.
        if (filteredNmeaSent == null || filteredNmeaSent.isEmpty()) {
            throw new ParseException("failed to parse NMEA: " + filteredNmeaSent, -1);
        }
        // Drops everything from '*' on, and the -1 limit keeps trailing empty fields so positions
        // stay fixed; ",1,,".split(",", -1) yields four tokens, not two.
        String[] tokens = filteredNmeaSent.split("\\*")[0].split(",", -1);
        // Needs at least 15 fields and rejects a field 6 of exactly "0". The integer part of the
        // latitude must have four digits (ddmm) and the longitude five (dddmm), so an empty
        // latitude, with length 0, is rejected here too.
        if (tokens.length < 15 || tokens[6].equals("0") || tokens[2].split("\\.")[0].length() != 4 || tokens[4].split("\\.")[0].length() != 5) {
            throw new ParseException("failed to parse NMEA: " + filteredNmeaSent, -1);
        }
        NmeaData nmeaData = new NmeaData();
        String nmeaSentence = filteredNmeaSent.split("\\*")[0];

        String[] values = nmeaSentence.split(",", -1);
        nmeaData.utcTime = values[1];
        String latitudeStr = values[2];
        nmeaData.latitudeHemisphere = values[3];
        if (!latitudeStr.equals("") && !values[3].equals("")) {
            String latitudeH = nmeaData.latitudeHemisphere;
            // The first two digits are degrees and the rest are minutes: "4807.038" gives 48 +
            // 7.038/60 ≈ 48.1173, negated for any hemisphere other than "N".
            String latitudeStrTmp = latitudeStr.substring(0, 2);
            String latitudeMinStr = latitudeStr.substring(2);
            double latitudeDeg = Double.parseDouble(latitudeStrTmp);
            double latitudeMin = Double.parseDouble(latitudeMinStr);
            nmeaData.latitude = latitudeDeg + latitudeMin / 60;
            if (!latitudeH.equals("N")) {
                nmeaData.latitude = nmeaData.latitude * -1;
            }
        }
        String longitudeStr = values[4];
        nmeaData.longitudeHemisphere = values[5];
        if (!longitudeStr.equals("") && !values[5].equals("")) {
            String longitudeH = nmeaData.longitudeHemisphere;
            // Longitude uses three degree digits and is parsed as float: "01131.000" gives 11 +
            // 31/60 ≈ 11.5167, negated unless the hemisphere is "E".
            String longitudeStrTmp = longitudeStr.substring(0, 3);
            String longitudeMinStr = longitudeStr.substring(3);
            float longitudeDeg = Float.parseFloat(longitudeStrTmp);
            float longitudeMin = Float.parseFloat(longitudeMinStr);
            nmeaData.longitude = longitudeDeg + longitudeMin / 60;
            if (!longitudeH.equals("E")) {
                nmeaData.longitude = nmeaData.longitude * -1;
            }
        }
        // A non-integer in field 6 or 7 throws NumberFormatException rather than ParseException.
        if (!values[6].equals("")) {
            Integer.parseInt(values[6]);
        }
        if (!values[7].equals("")) {
            Integer.parseInt(values[7]);
        }
        if (!values[8].equals("")) {
            // hasHdop marks that hdop holds a parsed value rather than the default 0.
            nmeaData.hdop = Double.parseDouble(values[8]);
            nmeaData.hasHdop = true;
        }
        if (!values[9].equals("") && !values[10].equals("")) {
            // Field 9 is the altitude and field 10 its unit, e.g. "545.4" and "M".
            nmeaData.altitude = Double.parseDouble(values[9]);
            nmeaData.hasAltitude = true;
            nmeaData.altitudeUnit = values[10];
        }
        if (!values[11].equals("") && !values[12].equals("")) {
            double altitude_ = Double.parseDouble(values[11]);
            final String altitudeUnit_ = values[12];
        }
        if (!values[13].equals("")) {
            Double.parseDouble(values[13]);
        }
        final String navStatus = values[14].toString();
        return nmeaData;
    }
}
