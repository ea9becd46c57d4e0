package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests and the start need of the host: letting the main looper run, and reading the screen. */
public final class Host {

    private Host() {
    }

    /** Starts the hub stand-in at the address the app's setting names. */
    public static stubs.hub.HubStandIn startHub() {
        try {
            return new stubs.hub.HubStandIn().start(
                    android.net.Uri.parse(my.com.valletra.fobobike2.FoboApplication.hubBaseUrl).getPort());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends a test's app as the process ending would: cancels the app's requests still under way, so that no
     * reply is handed to the next test's main looper (the app's request queue outlives the test), and stops
     * the hub stand-in.
     */
    public static void end(stubs.hub.HubStandIn hub) {
        cancelRequests();
        hub.stop();
    }

    /** Cancels the app's requests still under way, so that no reply reaches the main looper any more. */
    public static void cancelRequests() {
        com.android.volley.RequestQueue queue = app.document.VolleyRequestHelper.getRequestQueue(null);
        if (queue != null) {
            queue.cancelAll(request -> true);
        }
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the app until the hub has had no request for a second, as a rider waits for the screen to settle:
     * the start asks for some things on several paths (the user's preferences twice, each answer opening the
     * unit picker anew; the bike list once per page), and an answer still on its way would otherwise land
     * after what the rider does next.
     */
    public static void untilQuiet(stubs.hub.HubStandIn hub) {
        long end = System.currentTimeMillis() + 10000;
        int seen = -1;
        long since = 0;
        while (System.currentTimeMillis() < end) {
            settle(100);
            int now = hub.requests().size();
            if (now != seen) {
                seen = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since >= 1000) {
                return;
            }
        }
        throw new AssertionError("the app kept asking the hub for 10 s");
    }

    /** Runs the main looper for a while, so that replies and posted work arrive. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Does what the system does with the activities the app started: launches each in turn (up to a few, so that
     * two screens that start each other can't loop) and returns the last one, or the given one when none was started.
     */
    public static Activity followStarted(Activity current) {
        Activity activity = current;
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            try {
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = org.robolectric.Robolectric.buildActivity(type, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            settle(500);
        }
        return activity;
    }

    /** Does what the system does with the services the app started: creates and starts each. */
    public static void startStartedServices() {
        Intent next;
        while ((next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class);
                org.robolectric.Robolectric.buildService(type, next).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            settle(200);
        }
    }

    /** The texts of the visible text views (buttons included) under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Whether an image view shows in its window: it and its parents visible, laid out with a size, holding an image. */
    public static boolean showsImage(View view) {
        for (View shown = view; shown != null; shown = shown.getParent() instanceof View ? (View) shown.getParent() : null) {
            if (shown.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return view.getWidth() > 0 && view.getHeight() > 0 && ((ImageView) view).getDrawable() != null;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
