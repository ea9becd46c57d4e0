package my.com.valletra.fobobike2;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * The application: the one place that holds the preferences, the server addresses and which activity
 * is in front.
 */
public class FoboApplication extends Application {

    private static final String TAG = "FoboApplication";
    private static final String PREFERENCES_NAME = "fobo_preferences";

    /** The running application, set in onCreate. */
    public static FoboApplication instance;
    /** The same object as {@link #instance}, under the name the hub code uses. */
    public static FoboApplication hubInstance;

    /** The hub's REST base; baseUrl is the same server. */
    public static String hubBaseUrl;
    public static String baseUrl;
    /** The account server's bases. */
    public static String authUrl;
    public static String authUrlAlt;
    /** The advertisement to show (a whole URL). */
    public static String authV3Url;
    /** The firmware catalogue and downloads. */
    public static String otaUrl;
    /** The server time and system log upload. */
    public static String logUrl;
    /** The answer to an advertisement (a whole URL). */
    public static String adUrl;
    /** The legacy server that old accounts' bikes are migrated from. */
    public static String legacyUrl;

    private SharedPreferences preferences;
    private Activity currentActivity;
    private boolean activityResumed;
    private boolean activityCreated;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        hubInstance = this;
        preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        String server = getString(R.string.hub_base_url);
        hubBaseUrl = server;
        baseUrl = server;
        authUrl = server;
        authUrlAlt = server;
        otaUrl = server;
        logUrl = server;
        authV3Url = server + "/v3/advertisement";
        adUrl = server + "/v3/advertisement-response";
        legacyUrl = server;
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /** Follows the activities so that the one in front can be asked for. */
    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
            activityCreated = true;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
            activityResumed = true;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == currentActivity) {
                activityResumed = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == currentActivity) {
                currentActivity = null;
                activityCreated = false;
                activityResumed = false;
            }
        }
    }

    /** The activity in front, or null when none is. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    public boolean isActivityCreated() {
        return activityCreated;
    }

    /** A release build talks to the production servers. */
    public boolean isProductionBuild() {
        return "release".equals(BuildConfig.BUILD_TYPE);
    }

    /** A debug build may take limits from the preferences. */
    public static boolean isTestEnvironment() {
        return BuildConfig.DEBUG;
    }

    /** The id of the app's resource of the given name and type, 0 when there is none. */
    public static int getResourceId(String name, String type) {
        return instance.getResources().getIdentifier(name, type, instance.getPackageName());
    }

    /** The app's drawable of the given name, null when there is none. */
    public static Drawable getDrawableByName(String name) {
        int id = getResourceId(name, "drawable");
        return id == 0 ? null : ContextCompat.getDrawable(instance, id);
    }

    public String getStringPreference(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putStringPreference(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBooleanPreference(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getIntPreference(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putIntPreference(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLongPreference(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLongPreference(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void removePreference(String key) {
        preferences.edit().remove(key).apply();
    }
}
