package com.bosch.myspin.serversdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A fix sentence from the car: position, then the dilution and the altitude with its unit. */
public class NmeaParserTest {

    @Test
    public void fixGivesAltitudeAndDilutionNotSpeed() throws Exception {
        NmeaData fix = NmeaParser.parseNmea("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        assertEquals(48.1173, fix.latitude, 1e-4);
        assertEquals(0.9, fix.hdop, 0);
        assertTrue(fix.hasHdop);
        assertEquals(545.4, fix.altitude, 0);
        assertEquals("M", fix.altitudeUnit);
        assertTrue(fix.hasAltitude);
        assertFalse(fix.hasSpeed);
    }
}
