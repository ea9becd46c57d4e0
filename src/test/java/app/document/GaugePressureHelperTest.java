/*
 * Checks GaugePressureHelper.getGaugePressure against its static altitude. It returns 0 until the
 * GAUGE_PRESSURE preference is on. With the preference on, it gives table values at 200 and 6096,
 * and 0 at 6097 and -1.
 */
package app.document;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.com.valletra.fobobike2.FoboApplication;

/** Gauge pressure from altitude (job 13): the table applies only with the GAUGE_PRESSURE preference on. */
@RunWith(RobolectricTestRunner.class)
public class GaugePressureHelperTest {

    @Test
    public void tableAppliesOnlyWhenPreferenceIsOn() {
        // Set before the preference is written, so this first check sees it off.
        GaugePressureHelper.altitude = 200;
        assertEquals(0f, GaugePressureHelper.getGaugePressure(), 0f);

        FoboApplication.instance.putBooleanPreference("GAUGE_PRESSURE", true);
        // 1.5 plus 48 steps of 0.011764705 is about 2.0647.
        assertEquals(1.5f + 0.011764705f * 48, GaugePressureHelper.getGaugePressure(), 1e-4f);
        GaugePressureHelper.altitude = 6096;
        assertEquals(54.4f, GaugePressureHelper.getGaugePressure(), 1e-3f);
        // One above the highest altitude checked with a value.
        GaugePressureHelper.altitude = 6097;
        assertEquals(0f, GaugePressureHelper.getGaugePressure(), 0f);
        GaugePressureHelper.altitude = -1;
        assertEquals(0f, GaugePressureHelper.getGaugePressure(), 0f);
    }
}
