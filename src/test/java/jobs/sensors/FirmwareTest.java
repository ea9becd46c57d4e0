package jobs.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.OadActivity;
import stubs.hub.HubStandIn;
import stubs.sensor.SensorStandIn;
import support.Host;

/** Sensor firmware: fetched from the update server at start, then sent to a sensor over the air. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    private static final String FRONT = "AABBCCDDEEFF";
    private static final String TI_VERSION = "FBMSSR_R02.00.00";

    private HubStandIn hub;
    private SensorStandIn sensors;

    @Before
    public void setUp() throws Exception {
        Rig.freshProcess();
        hub = Rig.signedIn();
        sensors = SensorStandIn.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Host.end(hub);
    }

    /** A TI image: 4 bytes, then the header (version, length in 4-byte words, user id), then the body. */
    static byte[] image(int version, int blocks) {
        byte[] image = new byte[blocks * 16];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7 + 1);
        }
        image[4] = (byte) version;
        image[5] = (byte) (version >> 8);
        image[6] = (byte) (blocks * 4);
        image[7] = (byte) ((blocks * 4) >> 8);
        return image;
    }

    static byte[] zip(String entry, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static File file(String name) {
        return new File(FoboApplication.instance.getExternalFilesDir(null), name);
    }

    /**
     * Job 11: the app fetches the new TI firmware at start and unpacks it; "Update firmware" on a midget
     * sensor's tyre sends the image block by block, and the sensor, restarted, is saved with its new revision.
     */
    @Test
    public void downloadsFirmwareAtStartAndUpdatesSensor() throws Exception {
        byte[] image = image(3, 8);
        hub.putFirmware("FB", TI_VERSION, zip(TI_VERSION + ".bin", image));
        JSONObject bike = Rig.bike(hub, "Ducati");
        hub.addSensor(bike.getString("s_n"), FRONT, 2).put("status", 1).put("type", "midget")
                .put("firmware", "FBMSSR_R01.03.04");
        sensors.addSensor(FRONT, SensorStandIn.Kind.MIDGET).setRevisions(TI_VERSION, "M2");

        Activity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        Rig.runUntil(() -> TI_VERSION.equals(FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", "")), 10000);
        assertArrayEquals(image, Files.readAllBytes(file(TI_VERSION + ".bin").toPath()));
        assertTrue(!file(TI_VERSION + ".zip").exists());

        Activity screen = Rig.openBikeFrom(home);
        screen.findViewById(R.id.sensorBottomLImageLayout).performLongClick();
        Rig.run(300);
        Rig.choose("Update firmware");
        Activity oad = Host.followStarted(screen);
        assertTrue(oad instanceof OadActivity);
        Rig.runUntil(() -> Host.visibleTexts(oad.getWindow().getDecorView()).contains("The sensor has been updated."), 20000);

        assertArrayEquals(image, sensors.sensor(FRONT).oadImage());
        assertEquals(3, sensors.sensor(FRONT).imageVersion());
        Rig.runUntil(() -> TI_VERSION.equals(hub.sensors().get(0).optString("firmware")), 5000);
        assertEquals("M2", hub.sensors().get(0).getString("hardware"));
    }

    /**
     * The start's firmware chain: a board missing from the catalogue does not stop the next ones, and a
     * version the app already holds is not fetched again (the stored MLX 900 version is the default one).
     */
    @Test
    public void firmwareChainSkipsMissingBoardsAndKnownVersions() throws Exception {
        hub.putFirmware("FBM3", "MLXAPP_R01.03.04", zip("MLXAPP_R01.03.04.bin", image(1, 2)));
        hub.putFirmware("FBM5", "MLXAPP_R05.04.00", zip("MLXAPP_R05.04.00.bin", image(5, 2)));

        Robolectric.buildActivity(FoboMainActivity.class).setup();
        Rig.runUntil(() -> "MLXAPP_R05.04.00.bin".equals(
                FoboApplication.instance.getStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_1400_FILE", "")), 10000);

        assertArrayEquals(image(5, 2), Files.readAllBytes(file("MLXAPP_R05.04.00.bin").toPath()));
        assertEquals("", FoboApplication.instance.getStringPreference("PREFERENCE_LATEST_TI_FIRMWARE", ""));
        assertEquals("", FoboApplication.instance.getStringPreference("PREFERENCE_FIRMWARE_OAD_MLX_900_FILE", ""));
        assertEquals(1, hub.requests().stream().filter(r -> r.path.equals("/v1/firmware-download")).count());
    }

    /** A sensor that already runs an image of the offered slot refuses it: the update fails with a retry. */
    @Test
    public void sensorRefusesImageForItsRunningSlot() throws Exception {
        hub.putFirmware("FB", TI_VERSION, zip(TI_VERSION + ".bin", image(4, 8)));
        JSONObject bike = Rig.bike(hub, "Ducati");
        hub.addSensor(bike.getString("s_n"), FRONT, 2).put("status", 1).put("type", "midget");
        sensors.addSensor(FRONT, SensorStandIn.Kind.MIDGET).setImageVersion(2);

        Activity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        Rig.runUntil(() -> file(TI_VERSION + ".bin").exists(), 10000);
        Activity screen = Rig.openBikeFrom(home);
        screen.findViewById(R.id.sensorBottomLImageLayout).performLongClick();
        Rig.run(300);
        Rig.choose("Update firmware");
        Activity oad = Host.followStarted(screen);
        Rig.runUntil(() -> Host.visibleTexts(oad.getWindow().getDecorView())
                .contains("The sensor could not be updated: image refused"), 20000);

        assertTrue(Host.visibleTexts(oad.getWindow().getDecorView()).contains("Retry"));
        assertEquals(null, sensors.sensor(FRONT).oadImage());
        assertEquals(2, sensors.sensor(FRONT).imageVersion());
    }
}
