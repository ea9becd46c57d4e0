package jobs.bikes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.document.UnitHelper;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.models.Sensor;

/** The unit conversion and pressure-limit rules the bike screens show and save by. */
@RunWith(RobolectricTestRunner.class)
public class PressureRulesTest {

    private static void units(String pressure, String temperature) {
        FoboApplication.instance.putStringPreference("PRESSURE_UNIT", pressure);
        FoboApplication.instance.putStringPreference("TEMP_UNIT", temperature);
    }

    @Test
    public void pressureIsShownInTheRidersUnit() {
        // 250 kPa, as shown (formatPressure) and as offered for input (rounded, last digit zeroed) in each unit.
        String[][] expected = {
                {"kpa", "250", "250"},
                {"psi", "36.3", "36.0"},
                {"bar", "2.50", "2.50"},
                {"ksc", "2.55", "2.50"},
        };
        for (String[] row : expected) {
            units(row[0], "celsius");
            assertEquals(row[0], row[1], UnitHelper.formatPressure(250));
            assertEquals(row[0], row[2], UnitHelper.formatPressureInput(250));
        }
        units("bar", "celsius");
        assertEquals("2.05", UnitHelper.formatPressureRounded(UnitHelper.convertPressure(204)));
        assertEquals(0.0, UnitHelper.convertPressure(0), 0.0);
        units("kpa", "celsius");
        assertEquals("199", UnitHelper.formatPressure(199));
    }

    @Test
    public void unitCodesAndTemperature() {
        for (int code = 1; code <= 4; code++) {
            assertEquals(code, UnitHelper.getUnitCode(UnitHelper.getUnitName(true, code)));
        }
        assertEquals(Arrays.asList("celsius", "fahrenheit"),
                Arrays.asList(UnitHelper.getUnitName(false, 1), UnitHelper.getUnitName(false, 2)));
        assertEquals(2, UnitHelper.getUnitCode("fahrenheit"));
        assertEquals("kpa", UnitHelper.getUnitName(true, 9));

        units("kpa", "fahrenheit");
        assertEquals("77", UnitHelper.convertTemperature("25"));
        assertEquals("14", UnitHelper.convertTemperature("-10"));
        units("kpa", "celsius");
        assertEquals("25", UnitHelper.convertTemperature("25"));
    }

    /** minL2, minL3, maxL2, maxL3 that a range (max, min, rec) saves with. */
    private static List<Integer> levels(int max, int min, int rec) {
        Map<String, Integer> data = new HashMap<>();
        Sensor.calculateAlertLevel(max, min, rec, data);
        return Arrays.asList(data.get("minL2"), data.get("minL3"), data.get("maxL2"), data.get("maxL3"));
    }

    @Test
    public void alertLevelsLieBeyondTheRangeWithinFloorsAndCaps() {
        // The usual range: 85 % / 75 % below and 135 % / 145 % above the recommended pressure.
        assertEquals(Arrays.asList(170, 150, 270, 290), levels(250, 180, 200));
        // A min close under rec, or a max far above it: the levels move out past min and max.
        assertEquals(Arrays.asList(152, 150, 294, 308), levels(280, 160, 200));
        // The lowest range the picker allows (5 and 6 psi): floors of 35 and 30 kPa.
        assertEquals(Arrays.asList(35, 30, 55, 59), levels(48, 34, 41));
        // The highest: caps of 795 and 800 kPa.
        assertEquals(Arrays.asList(663, 585, 795, 800), levels(790, 720, 780));
    }
}
