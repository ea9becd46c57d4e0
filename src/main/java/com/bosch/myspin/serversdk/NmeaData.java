package com.bosch.myspin.serversdk;

/**
 * Container object used to store NMEA data
 */
public final class NmeaData {

    /**
     * Numbers default to 0 and strings to ""; a 0 may mean unset, so check the matching has flag
     * where one is set.
     */
    public double latitude;
    public double longitude;
    public double altitude;
    public double speed;
    public double hdop;
    public String utcTime = "";
    public String latitudeHemisphere = "";
    public String longitudeHemisphere = "";
    public String status = "";
    /** Unit of the altitude as the sentence gives it, e.g. "M". */
    public String altitudeUnit = "";
    public boolean hasAltitude;
    public boolean hasSpeed;
    public boolean hasHdop;

    /**
     * Container object used to store NMEA data.
     */
    public NmeaData() {
        super();
    }
}
