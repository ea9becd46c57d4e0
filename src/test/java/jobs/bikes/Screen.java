package jobs.bikes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import app.bikelist.BikeListPagerFragment;
import app.document.DocumentHelper;
import app.document.UserSession;
import cache.ObjectCache;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.activities.ImagePickerActivity;
import my.com.valletra.fobobike2.models.Bike;
import stubs.hub.HubStandIn;
import support.Host;

/** What the bike tests do as a signed-in rider does: the session login leaves, the dialogs and pages on screen. */
final class Screen {

    private Screen() {
    }

    /**
     * Leaves the preferences a password login writes for an account the hub holds (its units already chosen, so
     * no unit picker opens; the new-app notice already seen), as a returning rider's phone has them; the phone has
     * Bluetooth LE, as every phone the app runs on.
     */
    static void signIn(HubStandIn hub, String email) {
        freshProcess();
        try {
            hub.user(email).put("pressureUnit", 1).put("temperatureUnit", 1).put("country", "MY");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        UserSession.setEmail(email);
        FoboApplication.instance.putStringPreference("APP_TOKEN", hub.issueToken(email));
        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
        FoboApplication.instance.putBooleanPreference("NEW_APP_FIRST", false);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * The app's process-wide state as a newly started process has it: Robolectric runs every test in one process,
     * so the flags and caches the previous test's app left would otherwise carry over.
     */
    static void freshProcess() {
        FoboBaseActivity.isInitialised = false;
        FoboBaseActivity.isPermissionChecked = false;
        FoboBaseActivity.isMigrating = false;
        DocumentHelper.errorMessage = "";
        DocumentHelper.pendingUrl = "";
        DocumentHelper.isSyncing = false;
        DocumentHelper.isLoading = false;
        Bike.getBikeList().clear();
        ObjectCache.clear();
    }

    /**
     * Ends a test's app as the process ending would: cancels the requests still under way, so that no reply is
     * handed to the next test's main looper (the app's request queue outlives the test), and forgets the app's
     * process-wide state.
     */
    static void quiet() {
        Host.cancelRequests();
        freshProcess();
    }

    /** Gives a hub bike the same pressure range on all four wheels, as a saved bike has. */
    static void setPressure(JSONObject bike, int min, int rec, int max) throws JSONException {
        JSONObject settings = new JSONObject();
        for (String wheel : new String[]{"FR", "RR", "RL", "FL"}) {
            settings.put(wheel, new JSONObject().put("min", min).put("rec", rec).put("max", max)
                    .put("minL2", 0).put("minL3", 0).put("maxL2", 0).put("maxL3", 0));
        }
        bike.put("pressureSettings", settings);
    }

    /**
     * Delivers the system's connectivity broadcast (sticky on a phone, so a screen that registers for it hears it
     * at once) and waits until the bike settings screen has taken it in.
     */
    static void online(Activity settings) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Clock.until(() -> {
            try {
                java.lang.reflect.Field connected = settings.getClass().getDeclaredField("isNetworkConnected");
                connected.setAccessible(true);
                return connected.getBoolean(settings);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }, 5000);
    }

    /** The dialog that DialogHelper shows under this tag (e.g. "ConfirmDialog"), or null. */
    static Dialog dialog(Activity activity, String tag) {
        Fragment f = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return f instanceof DialogFragment && f.isAdded() ? ((DialogFragment) f).getDialog() : null;
    }

    /** The texts a dialog shows, title and buttons included. */
    static List<String> texts(Dialog dialog) {
        return Host.visibleTexts(dialog.getWindow().getDecorView());
    }

    /**
     * Waits until a dialog showing this text has been shown. The app keeps one dialog at a time, so a message can
     * give way to the next dialog of the start before the test looks.
     */
    static void untilShown(String text) {
        Clock.until(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.getWindow() != null && texts(shown).contains(text)) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    /** Taps one of the dialog's buttons (DialogInterface.BUTTON_POSITIVE...); the dialog hands the tap on by message. */
    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        Clock.settle(100);
    }

    /** Waits for the dialog under the tag, then taps its positive button. */
    static void confirm(Activity activity, String tag) {
        Clock.until(() -> dialog(activity, tag) != null, 5000);
        press(dialog(activity, tag), DialogInterface.BUTTON_POSITIVE);
    }

    /** The pressure range dialog, once shown and laid out. */
    static Dialog picker(Activity activity) {
        Clock.until(() -> {
            Dialog d = dialog(activity, "PressurePickerDialog");
            return d != null && d.findViewById(R.id.pressure_picker_recommended).getHeight() > 0;
        }, 5000);
        return dialog(activity, "PressurePickerDialog");
    }

    /**
     * Drags a number picker's wheel by whole rows as a finger does: up (positive steps) brings higher values, down
     * lower ones. Slow moves, so the wheel does not fling.
     */
    static void drag(NumberPicker picker, int steps) {
        int row = picker.getHeight() / 3;
        float x = picker.getWidth() / 2f;
        float y = picker.getHeight() / 2f;
        float sign = steps > 0 ? -1 : 1;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        y += sign * (ViewConfiguration.get(picker.getContext()).getScaledTouchSlop() + 1);
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t += 1000, MotionEvent.ACTION_MOVE, x, y, 0));
        for (int i = 0; i < Math.abs(steps); i++) {
            y += sign * row;
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t += 1000, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Taps the bike photo and picks one from the gallery (the rider allowed camera and images before): the picker
     * screen is started, and its result comes back as ImagePickerActivity gives it, a file Uri in "path".
     */
    static void pickPhoto(Activity activity, int photoView) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
        activity.findViewById(photoView).performClick();
        Clock.until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        Assert.assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        File photo = new File(activity.getCacheDir(), "cropped.png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("path", Uri.fromFile(photo)));
        Clock.settle(5500);
    }

    /** The bike pages the home pager holds (the add page included), as laid out. */
    static List<View> pages(FragmentActivity home) {
        List<View> pages = new ArrayList<>();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof BikeListPagerFragment && f.getView() != null) {
                pages.add(f.getView());
            }
        }
        return pages;
    }

    /** The page that shows this bike name, or null. */
    static View page(FragmentActivity home, String bikeName) {
        for (View page : pages(home)) {
            TextView name = page.findViewById(R.id.tvBikeName);
            if (name.getVisibility() == View.VISIBLE && bikeName.contentEquals(name.getText())
                    && page.findViewById(R.id.rlNewSensor).getVisibility() == View.VISIBLE) {
                return page;
            }
        }
        return null;
    }
}
