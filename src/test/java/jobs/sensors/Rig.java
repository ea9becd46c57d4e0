package jobs.sensors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.document.BluetoothHelper;
import app.document.NotificationHelper;
import app.document.UserSession;
import app.document.VibrationHelper;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.NewSensorActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.widgets.BikeWidgetProvider;
import stubs.hub.HubStandIn;
import stubs.sensor.SensorStandIn;
import support.Host;

/**
 * What the sensor tests share: a signed-in rider with Bluetooth and location granted, the app's
 * process-wide state as a fresh process has it, time that moves (scans, GATT time limits and the
 * 5 s refresh run on delayed handlers), and the dialogs on screen.
 */
final class Rig {

    static final String EMAIL = "rider@example.com";

    private Rig() {
    }

    /**
     * Robolectric keeps one class loader for many tests, so the app's static caches outlive a test's
     * application: they are put back as a new process has them.
     */
    static void freshProcess() throws ReflectiveOperationException {
        BluetoothHelper.stopScan2();
        BluetoothHelper.clearScanFilters();
        set(BluetoothHelper.class, "bluetoothAdapter", null);
        set(BluetoothHelper.class, "scanner", null);
        set(NotificationHelper.class, "manager", null);
        NotificationHelper.notifications.clear();
        NotificationHelper.firstAlertList.clear();
        VibrationHelper.stopVibration();
        set(FoboBaseActivity.class, "isFirmwareChecked", false);
        FoboBaseActivity.isInitialised = false;
        Bike.getBikeList().clear();
        Sensor.getSensorList().clear();
        BikeWidgetProvider.stopRefresh();
    }

    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The hub with the rider, signed in as the login screen leaves it, and the permissions the app asks for. */
    static HubStandIn signedIn() throws JSONException {
        HubStandIn hub = Host.startHub();
        hub.addUser(EMAIL, "secret", "Rider");
        hub.user(EMAIL).put("pressureUnit", 2).put("temperatureUnit", 1).put("country", "MY");
        UserSession.setEmail(EMAIL);
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(EMAIL));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS");
        return hub;
    }

    /** A bike of the rider (type 1: front and rear) with kPa limits on every wheel. */
    static JSONObject bike(HubStandIn hub, String name) throws JSONException {
        JSONObject bike = hub.addBike(EMAIL, name, 1);
        JSONObject limits = new JSONObject();
        for (String wheel : new String[]{"FR", "RR", "RL", "FL"}) {
            limits.put(wheel, new JSONObject().put("min", 200).put("minL2", 180).put("minL3", 160)
                    .put("max", 300).put("maxL2", 320).put("maxL3", 340).put("rec", 250));
        }
        bike.put("pressureSettings", limits);
        return bike;
    }

    /** Starts the app at its home screen and opens the first bike there, as the rider taps it. */
    static Activity openFirstBike() {
        Activity home = Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        run(3000);
        return openBikeFrom(home);
    }

    /** Taps the bike shown on the home screen; returns the bike screen. */
    static Activity openBikeFrom(Activity home) {
        home.findViewById(R.id.rlNewSensor).performClick();
        Activity screen = Host.followStarted(home);
        if (!(screen instanceof NewSensorActivity)) {
            throw new AssertionError("the bike screen did not open: " + screen);
        }
        return screen;
    }

    /** Runs the app for a span of its time (delayed work falls due) while replies from the hub come in. */
    static void run(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Host.settle(10);
        }
    }

    /**
     * Runs until the app has stopped talking to the hub (no new request for a while), so that replies still
     * on their way cannot land in the middle of what the rider does next.
     */
    static void quiet(HubStandIn hub) {
        int seen = -1;
        for (int still = 0; still < 3; ) {
            int now = hub.requests().size();
            still = now == seen ? still + 1 : 0;
            seen = now;
            run(200);
            Host.settle(100);
        }
    }

    /**
     * Runs the app until the condition holds, for at most the given span of its time; once that is spent, replies
     * from the hub (on real threads) still get up to 10 s of real time to come in.
     */
    static void runUntil(BooleanSupplier condition, long millis) {
        long realEnd = System.currentTimeMillis() + 10000;
        for (long done = 0; !condition.getAsBoolean(); ) {
            if (done < millis) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                done += 100;
            } else if (System.currentTimeMillis() > realEnd) {
                throw new AssertionError("condition not reached in " + millis + " ms of app time");
            }
            Host.settle(10);
        }
    }

    /**
     * Runs until the condition holds while the sensors in range keep advertising, as real ones do. The app
     * takes a sensor's reading only 5 s after the last one by the wall clock (new Date()), which the host's
     * looper clock does not move: each round first puts the readings it holds 6 s in the past.
     */
    static void advertiseUntil(SensorStandIn sensors, BooleanSupplier condition, long millis) {
        long[] last = {Long.MIN_VALUE / 2};
        runUntil(() -> {
            long now = SystemClock.uptimeMillis();
            if (now - last[0] >= 1000) {
                last[0] = now;
                passReadingGap();
                sensors.advertise();
            }
            return condition.getAsBoolean();
        }, millis);
    }

    /** Runs for a span of app time while the sensors in range keep advertising. */
    static void advertiseFor(SensorStandIn sensors, long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        advertiseUntil(sensors, () -> SystemClock.uptimeMillis() >= end, millis + 1000);
    }

    /** Puts the last reading of every known sensor 6 s back, past the app's 5 s gap between readings. */
    static void passReadingGap() {
        for (Sensor sensor : Sensor.getSensorList().values()) {
            sensor.setLastSeenTimestamp(sensor.getLastSeenTimestamp() - 6);
        }
    }

    /** The dialog in front, if it is showing. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The texts of the dialog in front (title, message, buttons, items), or an empty list. */
    static List<String> dialogTexts() {
        AlertDialog dialog = dialog();
        return dialog == null ? List.of() : Host.visibleTexts(dialog.getWindow().getDecorView());
    }

    /** Runs until a dialog with this text is in front. */
    static AlertDialog awaitDialog(String text, long millis) {
        runUntil(() -> dialogTexts().stream().anyMatch(t -> t.contains(text)), millis);
        return dialog();
    }

    /** Taps the item with this text in the list dialog in front. */
    static void choose(String item) {
        AlertDialog dialog = dialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
                run(200);
                return;
            }
        }
        throw new AssertionError(item + " not offered in " + Arrays.toString(items));
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        run(200);
    }

    static void pressPositive(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The classes of the activities the app has started since the last look. */
    static List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            names.add(next.getComponent() == null ? String.valueOf(next.getAction()) : next.getComponent().getClassName());
        }
        return names;
    }

    /** A server on the hub's port that answers every request with 500 and a JSON error, as a failing hub does. */
    static HttpServer failingHub() throws IOException {
        int port = Uri.parse(FoboApplication.hubBaseUrl).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"success\":false,\"message\":\"Internal error\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
