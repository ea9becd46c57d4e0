package jobs.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.document.DocumentHelper;
import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.models.Service;
import stubs.hub.HubStandIn;
import support.Host;

/**
 * What the account tests share: a clean start against the hub stand-in, a signed-in user as login leaves
 * one, and the dialogs on screen (read and clicked by their words, as the user does).
 */
final class Account {

    private Account() {
    }

    /**
     * Starts the hub stand-in on a device with Bluetooth LE, after clearing the once-per-process flags of the
     * start chain (they are static, so an earlier test would otherwise have used them up).
     */
    static HubStandIn startHub() {
        newProcess();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return Host.startHub();
    }

    /** Forgets what the app keeps only in memory, as a later start of the app in a new process does. */
    static void newProcess() {
        for (String flag : new String[]{"isInitialised", "isPermissionChecked", "isSavingAppVersion",
                "isFirmwareChecked", "isMigrating", "isBluetoothEnabled", "isLocationEnabled"}) {
            try {
                Field field = FoboBaseActivity.class.getDeclaredField(flag);
                field.setAccessible(true);
                field.setBoolean(null, false);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        Bike.getBikeList().clear();
        Sensor.getSensorList().clear();
        Service.getServiceList().clear();
        GroupRide.getGroupRideList().clear();
        GroupMember.getGroupMemberList().clear();
        DocumentHelper.resetRequests();
        DocumentHelper.isSyncing = DocumentHelper.isLoadingSupport = false;
        DocumentHelper.errorMessage = DocumentHelper.pendingUrl = DocumentHelper.currentEmail = "";
    }

    /** Stops the hub stand-in and leaves no account or bike of this test in the app's memory. */
    static void stop(HubStandIn hub) {
        Host.end(hub);
        newProcess();
    }

    /** Runs the app until the condition holds (replies from the hub arrive on the main looper); fails after 10 s. */
    static void until(BooleanSupplier condition) {
        Host.until(condition, 10000);
    }

    /**
     * Opens home as the launcher does for a signed-in rider whose units and country are known, and runs the
     * start chain until it has read the user's preferences, its last step with the hub.
     */
    static FoboMainActivity home(HubStandIn hub) {
        int before = hub.requests().size();
        FoboMainActivity home =
                Robolectric.buildActivity(FoboMainActivity.class).setup().get();
        until(() -> hub.requests().subList(before, hub.requests().size()).stream()
                .anyMatch(request -> request.method.equals("GET") && request.path.equals("/v1/user")));
        Host.settle(300);
        return home;
    }

    /** Whether a showing dialog has this text somewhere in it. */
    static boolean showing(String text) {
        return dialogText().contains(text);
    }

    /** Leaves the preferences as a finished login and first-run permission screen leave them. */
    static void signIn(HubStandIn hub, String email) {
        UserSession.setEmail(email);
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(email));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
    }

    /** Sets the units and the country the start chain would otherwise ask for. */
    static void unitsAndCountryKnown(HubStandIn hub, String email) {
        try {
            hub.user(email).put("pressureUnit", 2).put("temperatureUnit", 1).put("country", "Malaysia");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The dialogs showing now, newest last. */
    static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /** Every text on the showing dialogs, in one string. */
    static String dialogText() {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder all = new StringBuilder();
        for (Dialog dialog : dialogs()) {
            for (String text : Host.visibleTexts(dialog.getWindow().getDecorView())) {
                all.append(text).append('\n');
            }
        }
        return all.toString();
    }

    /** Clicks the view showing this text on the newest dialog that has one; fails when none does. */
    static void tap(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> showing = dialogs();
        for (int i = showing.size() - 1; i >= 0; i--) {
            View view = find(showing.get(i).getWindow().getDecorView(), text);
            if (view != null) {
                view.performClick();
                Host.settle(300);
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" on the dialogs:\n" + dialogText());
    }

    /** Clicks the view showing this text on the screen. */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + Host.visibleTexts(root));
        }
        view.performClick();
        Host.settle(300);
    }

    /** Types into a field as the user does. */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The visible view showing exactly this text (ignoring case), or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A server at the hub's address that answers every request with this status and a JSON body carrying
     * only a message, as a hub behind a failing gateway does. The hub stand-in must be stopped first.
     */
    static HttpServer failingHub(int status) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Uri.parse(FoboApplication.hubBaseUrl).getPort()), 10);
            server.createContext("/", exchange -> {
                byte[] body = "{\"message\":\"Service unavailable\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
