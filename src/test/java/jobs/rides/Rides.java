package jobs.rides;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.LoginActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.models.Service;
import my.com.valletra.fobobike2.services.GroupRideService;
import stubs.hub.HubStandIn;
import support.Host;

/** What the group-ride and service-record tests share: a signed-in rider, the map kept offline, dialogs. */
final class Rides {

    private Rides() {
    }

    /**
     * Starts the hub and readies the host as a rider's phone: location on and granted, exact alarms allowed,
     * and osmdroid caching under the test's files with every tile fetch sent to a closed loopback port, so that
     * no map ever reaches the network.
     */
    static HubStandIn start() {
        freshProcess();
        HubStandIn hub = Host.startHub();
        Context app = RuntimeEnvironment.getApplication();
        File osm = new File(app.getCacheDir(), "osmdroid");
        Configuration.getInstance().setOsmdroidBasePath(osm);
        Configuration.getInstance().setOsmdroidTileCache(new File(osm, "tiles"));
        Configuration.getInstance().setHttpProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return hub;
    }

    /**
     * Robolectric gives each test a new application but keeps the app's static state: the model caches, the
     * group-ride tracking (its location manager is the first screen's) and the local broadcast manager with the
     * listeners of screens from earlier tests. A rider's phone starts a new process with none of these.
     */
    private static void freshProcess() {
        GroupRideService.stopTracking();
        setStatic(GroupRideService.class, "locationManager", null);
        GroupRideService.alarmManager = null;
        GroupRideService.lastAcceptedLocation = null;
        GroupRideService.latitude = 0;
        GroupRideService.longitude = 0;
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        Bike.getBikeList().clear();
        Sensor.getSensorList().clear();
        Service.getServiceList().clear();
        GroupRide.getGroupRideList().clear();
        GroupMember.getGroupMemberList().clear();
        OPEN.clear();
    }

    private static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes every screen the test opened (their listeners go with them) and stops the hub. */
    static void finish(HubStandIn hub) {
        for (Screens screens : OPEN) {
            screens.closeAll();
        }
        OPEN.clear();
        GroupRideService.stopTracking();
        Host.end(hub);
    }

    private static final List<Screens> OPEN = new ArrayList<>();

    /** An account the hub holds, with its units and country set, signed in as login leaves it. */
    static void signIn(HubStandIn hub, String email, String name) {
        hub.addUser(email, "secret1", name);
        try {
            hub.user(email).put("pressureUnit", 1).put("temperatureUnit", 1).put("country", "Malaysia");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        useAccount(hub, email);
    }

    /** Makes the app's stored session that of this account. */
    static void useAccount(HubStandIn hub, String email) {
        UserSession.setEmail(email);
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(email));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
    }

    /** A motorbike of the account as the add-bike screen leaves it on the hub: named, with its pressure limits. */
    static String bike(HubStandIn hub, String email, String name) {
        try {
            JSONObject bike = hub.addBike(email, name, 1);
            JSONObject limits = new JSONObject();
            for (String wheel : new String[]{"FR", "RR", "RL", "FL"}) {
                limits.put(wheel, new JSONObject().put("max", 250).put("maxL2", 260).put("maxL3", 270)
                        .put("min", 180).put("minL2", 170).put("minL3", 160).put("rec", 200));
            }
            bike.put("pressureSettings", limits);
            return bike.getString("s_n");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The rider's screens as the system keeps them: a stack of activities, the top one in front. Starting one
     * pauses and stops the one below; finishing one brings the one below back.
     */
    static final class Screens {
        private final Deque<ActivityController<? extends Activity>> stack =
                new ArrayDeque<>();
        private final Deque<Intent> intents = new ArrayDeque<>();

        /** Opens the first screen with this intent (null: the screen's plain launch) and lets it settle. */
        Screens(Class<? extends Activity> first, Intent intent) {
            OPEN.add(this);
            intents.push(intent == null ? new Intent() : intent);
            stack.push(intent == null ? Robolectric.buildActivity(first) : Robolectric.buildActivity(first, intent));
            stack.peek().setup();
            Host.settle(2500);
        }

        /** The screen in front. */
        Activity top() {
            return stack.peek().get();
        }

        /** Brings up the screen the one in front started last, as the system does, and returns it. */
        Activity follow() {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                throw new AssertionError("no screen was started from " + top().getClass().getSimpleName());
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.peek().pause().stop();
                intents.push(next);
                stack.push(Robolectric.buildActivity(type, next));
                stack.peek().setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Host.settle(1500);
            return top();
        }

        /** Closes every screen in front that finished itself, bringing back the one below, and settles. */
        Activity settle() {
            Host.settle(500);
            while (stack.size() > 1 && top().isFinishing()) {
                Activity done = top();
                Intent started = intents.pop();
                stack.pop().pause().stop().destroy();
                // The screen below gets the result when it started this one for a result.
                try {
                    shadowOf(top()).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // Started without asking for a result.
                }
                stack.peek().restart().resume();
                Host.settle(1500);
            }
            return top();
        }

        /** Destroys every screen still open, the one in front first. */
        void closeAll() {
            boolean front = true;
            while (!stack.isEmpty()) {
                ActivityController<? extends Activity> c = stack.pop();
                if (!c.get().isDestroyed()) {
                    if (front) {
                        c.pause().stop();
                    }
                    c.destroy();
                }
                front = false;
            }
        }

        /** Turns the screen in front, as the system recreates it with its saved state, and settles. */
        Activity recreate() {
            stack.peek().recreate();
            Host.settle(1000);
            return top();
        }

        /** Presses back on the screen in front and returns the one now in front. */
        Activity back() {
            top().onBackPressed();
            return settle();
        }
    }

    /**
     * What another rider's phone sends the hub: a POST of the JSON body to the path under that rider's session.
     * Returns the reply's body.
     */
    static String post(HubStandIn hub, String email, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new java.net.URL(
                    hub.baseUrl() + path + "?token=" + hub.issueToken(email)).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Turns home to its group rides (the toggle) and lets the group cards load. */
    static void showGroupRides(Activity home) {
        home.findViewById(R.id.modeToggleButton).performClick();
        Host.settle(2000);
    }

    /** Swipes home's group pager to the card of the named group and returns that card; fails when none shows it. */
    static View groupCard(Activity home, String name) {
        ViewPager2 pager = home.findViewById(R.id.viewPagerGroupRide);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        for (int i = 0; i < pager.getAdapter().getItemCount(); i++) {
            pager.setCurrentItem(i, false);
            Host.settle(200);
            View card = pages.getLayoutManager().findViewByPosition(i);
            TextView title = card == null ? null : card.findViewById(R.id.tv_group_name);
            if (title != null && title.isShown() && name.equals(title.getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no group card shows " + name + ": " + Host.visibleTexts(pager));
    }

    /** Answers, as the system app would, what the screen in front asked another app for (a picture, a share). */
    static Intent answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " asked no app for a result");
        }
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
        return asked.intent;
    }

    /**
     * Picks a day in the material date picker in front the way a user can type it (the picker's keyboard
     * mode), then takes the time picker's preset time (12:00 AM).
     */
    static void pickDay(FragmentActivity activity, Calendar day) {
        Host.settle(300);
        Dialog date = shownDialog(activity, "DATE_PICKER");
        date.findViewById(R.id.mtrl_picker_header_toggle).performClick();
        Host.settle(200);
        type(firstEditText(date.getWindow().getDecorView()),
                new java.text.SimpleDateFormat("MM/dd/yyyy", Locale.US).format(day.getTime()));
        date.findViewById(R.id.confirm_button).performClick();
        Host.settle(300);
        shownDialog(activity, "TIME_PICKER").findViewById(R.id.material_timepicker_ok_button)
                .performClick();
        Host.settle(300);
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Today plus the given days, at midnight (the time the pickers preset). */
    static Calendar midnightIn(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** Starts the stopped hub again at the app's address, with what it held. */
    static void restart(HubStandIn hub) {
        try {
            hub.start(Uri.parse(FoboApplication.hubBaseUrl).getPort());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** An ended session: the app says so, and OK takes the rider to the login screen with the session gone. */
    static void expectLoggedOut(Activity activity) {
        String signedOut = activity.getString(R.string.msg_signed_out);
        Host.until(() -> dialogText().contains(signedOut), 5000);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !LoginActivity.class.getName()
                .equals(next.getComponent().getClassName())) {
            throw new AssertionError("not sent to login: " + next);
        }
        if (UserSession.isLoggedIn()) {
            throw new AssertionError("still signed in");
        }
    }

    /** The rider's phone joins the group with the bike, as accepting an invitation does. */
    static void join(HubStandIn hub, String email, String groupId, String bikeId) {
        post(hub, email, "/v1/bike/group-ride-member", "{\"action\":1,\"groupId\":\"" + groupId + "\",\"bike\":\""
                + bikeId + "\",\"name\":\"" + hub.user(email).optString("name") + "\"}");
    }

    /** The owner's phone starts the group's event and rides in it. */
    static void startEvent(HubStandIn hub, String owner, String groupId) {
        post(hub, owner, "/v1/bike/group-ride", "{\"action\":4,\"groupId\":\"" + groupId + "\",\"eventActive\":true}");
        post(hub, owner, "/v1/bike/group-ride/member", "{\"action\":1,\"groupId\":\"" + groupId + "\"}");
    }

    /** Home with group rides on (as the profile's switch leaves them), turned to the group cards. */
    static Screens groupHome() {
        FoboApplication.instance.putBooleanPreference("GROUP_RIDE", true);
        Screens screens = home();
        showGroupRides(screens.top());
        return screens;
    }

    /** Opens home as the launcher does and lets its start chain and lists arrive. */
    static Screens home() {
        return new Screens(FoboMainActivity.class, null);
    }

    /** The dialog in front (android.app.AlertDialog or any other), or null. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts the dialog in front shows. */
    static String dialogText() {
        Dialog d = dialog();
        return d == null || !d.isShowing() ? "" : String.join(" | ", Host.visibleTexts(d.getWindow().getDecorView()));
    }

    /** Presses a button of the alert in front (AlertDialog.BUTTON_POSITIVE / NEGATIVE). */
    static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        Host.settle(300);
    }

    /** Types into a text view as the keyboard would leave it. */
    static void type(TextView field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    /** The window of the dialog fragment shown under a tag in the activity; fails when none is. */
    static Dialog shownDialog(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (!(f instanceof DialogFragment) || !f.isAdded() || ((DialogFragment) f).getDialog() == null) {
            throw new AssertionError("no dialog " + tag + " is shown");
        }
        return ((DialogFragment) f).getDialog();
    }
}
