package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import stubs.hub.HubStandIn;
import support.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the host starts the app: the launcher activity from the manifest, created through the application.
 * Run by the README's command (not part of `mvn test`): -Dstart=phone|watch, and optionally -Demail=... -Dpassword=...
 * to sign in on the phone a user that the hub stand-in holds with one bike.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String form = System.getProperty("start", "phone");
        String email = System.getProperty("email", "");
        String password = System.getProperty("password", "");
        HubStandIn hub = Host.startHub();
        try {
            if (!email.isEmpty()) {
                // The rider allows the permissions that the app asks for.
                shadowOf(FoboApplication.instance).grantPermissions(FoboApplication.instance.getPackageManager()
                        .getPackageInfo(FoboApplication.instance.getPackageName(), PackageManager.GET_PERMISSIONS)
                        .requestedPermissions);
                hub.addUser(email, password, email);
                hub.addBike(email, "My bike", 1);
            }
            Activity activity = Robolectric.buildActivity(launcherActivity("phone"), launcherIntent("phone")).setup().get();
            Host.settle(2000);
            activity = Host.followStarted(activity);
            if (!email.isEmpty()) {
                ((EditText) activity.findViewById(R.id.email_textInputEditText)).setText(email);
                ((EditText) activity.findViewById(R.id.password_textInputEditText)).setText(password);
                activity.findViewById(R.id.login_button).performClick();
                Host.settle(3000);
                activity = Host.followStarted(activity);
                if (activity.findViewById(R.id.buttonContinue) != null) {
                    // The first-run permission screen, with all that the app asks for allowed.
                    activity.findViewById(R.id.buttonContinue).performClick();
                    Host.settle(1000);
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog instanceof AlertDialog && dialog.isShowing()) {
                        // What the app still misses (e.g. the battery and alarm settings) is left for later: OK.
                        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        Host.settle(500);
                    }
                    activity = Host.followStarted(activity);
                }
                Host.settle(3000);
            }
            if (form.equals("watch")) {
                // The phone app's services (the watch link among them) run, and the watch's launcher starts.
                Host.startStartedServices();
                activity = Robolectric.buildActivity(launcherActivity(form), launcherIntent(form)).setup().get();
                Host.settle(3000);
            }
            print(activity);
            File png = new File("target/start-" + form + ".png");
            Host.screenshot(activity, png);
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            hub.stop();
        }
    }

    private static Intent launcherIntent(String form) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(FoboApplication.instance, launcherActivity(form).getName());
        return intent;
    }

    /** The manifest's MAIN/LAUNCHER activity of the phone app, or the watch UI's. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherActivity(String form) {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(FoboApplication.instance.getPackageName());
        List<ResolveInfo> launchers = FoboApplication.instance.getPackageManager().queryIntentActivities(query, 0);
        for (ResolveInfo info : launchers) {
            boolean watch = info.activityInfo.name.startsWith("com.norrarix.");
            if (watch == form.equals("watch")) {
                try {
                    return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no launcher activity for " + form);
    }

    private static void print(Activity activity) {
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        for (String text : Host.visibleTexts(root)) {
            System.out.println("  " + text);
        }
    }
}
